package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.talrolio.engine.library.googlePlayBilling3.IabResult;
import com.talrolio.engine.library.googlePlayBilling3.Inventory;
import com.talrolio.engine.library.googlePlayBilling3.Purchase;
import com.talrolio.engine.library.googlePlayBilling3.SkuDetails;
import com.talrolio.engine.stub.EngineCalls;
import com.talrolio.engine.stub.PlayStoreBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGoogleTest {

	private static final IabResult OK = new IabResult(0, "ok");

	private static PurchaseManagerGoogle start(PlayStoreBilling store, String publicKey)
	{
		libActivity activity = ActivityFixture.create();
		if (store != null)
			shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "Billing"), store);
		libActivity.purchaseStart("com.android.vending", publicKey);
		shadowOf(Looper.getMainLooper()).idle();
		return libActivity.purchaseManager_.purchaseManagerGoogle_;
	}

	private static String purchaseData(String sku, String payload)
	{
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\",\"developerPayload\":\"" + payload + "\"}";
	}

	// the helper's queries run on a thread and answer on the main looper
	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void withoutPlayStorePurchasesAreUnsupportedAndFail()
	{
		start(null, "key");
		assertFalse(libActivity.purchaseIsSupported());
		assertFalse(libActivity.purchaseQueryItemListDetails());
		libActivity.purchaseItem("coins");
		assertEquals(List.of("nativePurchaseResponse coins false"), EngineCalls.LINES);
	}

	@Test
	public void ownedPurchaseWithWrongSignatureIsRefused() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(generator.generateKeyPair().getPrivate());
		String data = purchaseData("coins", PurchaseManagerGoogle.GOOGLE_PAYLOAD);
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		PlayStoreBilling store = new PlayStoreBilling();
		store.addOwnedPurchase(data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
		start(store, Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
		assertTrue(libActivity.purchaseIsSupported());

		libActivity.purchaseRestoreMissingPurchases();
		waitFor(() -> !EngineCalls.LINES.isEmpty());
		assertEquals(List.of("nativeRestoreDone false"), EngineCalls.LINES);
	}

	@Test
	public void purchaseWithOurPayloadIsBoughtAndConsumedOtherPayloadFails() throws Exception
	{
		String data = purchaseData("coins", PurchaseManagerGoogle.GOOGLE_PAYLOAD);
		PlayStoreBilling store = new PlayStoreBilling();
		store.addOwnedPurchase(data, "");
		PurchaseManagerGoogle google = start(store, "key");
		libActivity.purchaseItem("coins");	// the stand-in answers the buy as unavailable
		EngineCalls.clear();

		google.googlePurchaseFinishedListener_.onIabPurchaseFinished(OK, new Purchase(data));
		google.googlePurchaseFinishedListener_.onIabPurchaseFinished(OK, new Purchase(purchaseData("coins", "other")));
		assertEquals(List.of("nativePurchaseResponse coins true", "nativePurchaseResponse coins false"), EngineCalls.LINES);

		libActivity.purchaseConsumeItem("coins");
		BooleanSupplier consumed = () -> store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
		waitFor(consumed);
		assertTrue(consumed.getAsBoolean());
	}

	@Test
	public void restoreReportsEachItemThenDone() throws Exception
	{
		PurchaseManagerGoogle google = start(null, "key");
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase(purchaseData("coins", PurchaseManagerGoogle.GOOGLE_PAYLOAD)));
		inventory.addPurchase(new Purchase(purchaseData("gems", PurchaseManagerGoogle.GOOGLE_PAYLOAD)));
		google.googleRestoreInventoryListener_.onQueryInventoryFinished(OK, inventory);
		assertEquals(List.of("nativeRestorePurchase coins", "nativeRestorePurchase gems", "nativeRestoreDone true"), EngineCalls.LINES);
	}

	@Test
	public void detailsGiveThePrice() throws Exception
	{
		PurchaseManagerGoogle google = start(null, "key");
		Inventory inventory = new Inventory();
		inventory.addSkuDetails(new SkuDetails("{\"productId\":\"coins\",\"price\":\"$0.99\"}"));
		google.googleDetailsInventoryListener_.onQueryInventoryFinished(OK, inventory);
		assertEquals(List.of("nativeQueryItemListDone true"), EngineCalls.LINES);
		assertEquals("$0.99", libActivity.purchaseGetItemPrice("coins"));
	}

	@Test
	public void helperTakesTheBuyRequestResultOnly()
	{
		PlayStoreBilling store = new PlayStoreBilling();
		store.setBuyIntent(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		start(store, "key");
		libActivity.purchaseItem("coins");
		assertFalse(libActivity.purchaseManager_.onActivityResult(7, Activity.RESULT_OK, null));
		assertTrue(libActivity.purchaseManager_.onActivityResult(PurchaseManagerGoogle.GOOGLE_RC_REQUEST, Activity.RESULT_CANCELED, null));
		assertEquals(List.of("nativePurchaseResponse coins false"), EngineCalls.LINES);
	}
}
