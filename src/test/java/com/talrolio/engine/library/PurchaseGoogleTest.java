/*
 * Checks the Google Play billing path against a stub billing service that the test binds in the
 * store's place. start() registers that stub for the billing bind intent, starts purchases with a
 * public key and idles so the bind completes; with a null store nothing binds. Purchases are
 * signed with fresh RSA keys. The tests expect native success only for data signed by the key
 * passed at start that also carries GOOGLE_PAYLOAD. Store queries answer from another thread, so
 * waitFor polls and idles until the expected state appears.
 */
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

import com.talrolio.engine.stub.EngineCalls;
import com.talrolio.engine.stub.PlayStoreBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGoogleTest {

	private static libActivity start(PlayStoreBilling store, String publicKey)
	{
		libActivity activity = ActivityFixture.create();
		// Without this registration the bind finds no service, which is the no-store case.
		if (store != null)
			shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "Billing"), store);
		libActivity.purchaseStart("com.android.vending", publicKey);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static KeyPair keys() throws Exception
	{
		// Each call makes a new pair, so a second keys() call gives a key that cannot verify
		// signatures made with the first.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static String publicKey(KeyPair keys)
	{
		// The X.509-encoded public key in Base64 without line breaks, the form handed to
		// purchaseStart.
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private static String sign(KeyPair keys, String data) throws Exception
	{
		// SHA1withRSA over the UTF-8 bytes of the purchase JSON.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	private static String purchaseData(String sku, String payload)
	{
		// The token is "t-" plus the sku; the payload decides whether the purchase counts as the
		// game's own.
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\",\"developerPayload\":\"" + payload + "\"}";
	}

	private static PendingIntent buyIntent()
	{
		// An empty immutable intent that the stub hands back as the buy screen.
		return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
	}

	// the helper's queries run on a thread and answer on the main looper
	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// At most 500 rounds of 10 ms, about five seconds, then it returns even if the condition
		// never held, so callers assert afterwards.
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
		// With no billing service the buy fails at once and native hears false.
		assertEquals(List.of("nativePurchaseResponse coins false"), EngineCalls.LINES);
	}

	@Test
	public void ownedPurchaseWithWrongSignatureIsRefused() throws Exception
	{
		String data = purchaseData("coins", PurchaseManagerGoogle.GOOGLE_PAYLOAD);
		PlayStoreBilling store = new PlayStoreBilling();
		// The purchase is signed with one fresh key while start() publishes another, so
		// verification fails.
		store.addOwnedPurchase(data, sign(keys(), data));
		start(store, publicKey(keys()));
		assertTrue(libActivity.purchaseIsSupported());

		libActivity.purchaseRestoreMissingPurchases();
		waitFor(() -> !EngineCalls.LINES.isEmpty());
		// A bad signature fails the whole restore: no item is reported, only done with false.
		assertEquals(List.of("nativeRestoreDone false"), EngineCalls.LINES);
	}

	@Test
	public void buyIsBoughtOnlyWithTheKeysSignatureAndOurPayload() throws Exception
	{
		KeyPair keys = keys();
		PlayStoreBilling store = new PlayStoreBilling();
		store.setBuyIntent(buyIntent());
		libActivity activity = start(store, publicKey(keys));
		String ours = purchaseData("coins", PurchaseManagerGoogle.GOOGLE_PAYLOAD);
		String theirs = purchaseData("coins", "other");
		// Right key and our payload gives true; a different key gives false; the right key over
		// another payload gives false.
		String[][] results = {{ours, sign(keys, ours)}, {ours, sign(keys(), ours)}, {theirs, sign(keys, theirs)}};
		for (String[] result : results) {
			libActivity.purchaseItem("coins");
			// Response code 0 is success, so only the signature and the payload decide the
			// outcome.
			activity.onActivityResult(PurchaseManagerGoogle.GOOGLE_RC_REQUEST, Activity.RESULT_OK, new Intent()
					.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", result[0]).putExtra("INAPP_DATA_SIGNATURE", result[1]));
		}
		assertEquals(List.of("nativePurchaseResponse coins true", "nativePurchaseResponse coins false",
				"nativePurchaseResponse coins false"), EngineCalls.LINES);
	}

	@Test
	public void restoreReportsEachOwnedItemThenDoneAndConsumeRemovesOne() throws Exception
	{
		KeyPair keys = keys();
		PlayStoreBilling store = new PlayStoreBilling();
		for (String sku : new String[] {"coins", "gems"}) {
			String data = purchaseData(sku, PurchaseManagerGoogle.GOOGLE_PAYLOAD);
			store.addOwnedPurchase(data, sign(keys, data));
		}
		start(store, publicKey(keys));
		libActivity.purchaseRestoreMissingPurchases();
		waitFor(() -> !EngineCalls.LINES.isEmpty());
		assertEquals(List.of("nativeRestorePurchase coins", "nativeRestorePurchase gems", "nativeRestoreDone true"), EngineCalls.LINES);

		libActivity.purchaseConsumeItem("coins");
		// getPurchases with API version 3, an empty package name, type inapp and no continuation
		// token. One item left means coins was consumed.
		BooleanSupplier consumed = () -> store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size() == 1;
		waitFor(consumed);
		// waitFor gives up silently, so the condition is checked again here.
		assertTrue(consumed.getAsBoolean());
	}

	@Test
	public void detailsFromTheStoreGiveThePrices() throws Exception
	{
		PlayStoreBilling store = new PlayStoreBilling();
		store.addSkuDetails("{\"productId\":\"coins\",\"price\":\"$0.99\"}");
		store.addSkuDetails("{\"productId\":\"gems\",\"price\":\"$4.99\"}");
		start(store, "key");
		for (String sku : new String[] {"coins", "gems", "stars"})
			libActivity.purchaseAddItemToList(sku);
		assertTrue(libActivity.purchaseQueryItemListDetails());
		waitFor(() -> !EngineCalls.LINES.isEmpty());
		assertEquals(List.of("nativeQueryItemListDone true"), EngineCalls.LINES);
		assertEquals("$0.99", libActivity.purchaseGetItemPrice("coins"));
		assertEquals("$4.99", libActivity.purchaseGetItemPrice("gems"));
		// A sku the store does not know gets an empty price.
		assertEquals("", libActivity.purchaseGetItemPrice("stars"));
	}

	@Test
	public void helperTakesTheBuyRequestResultOnly()
	{
		PlayStoreBilling store = new PlayStoreBilling();
		store.setBuyIntent(buyIntent());
		start(store, "key");
		libActivity.purchaseItem("coins");
		// Request code 7 is not the buy request, so the manager leaves it unhandled.
		assertFalse(libActivity.purchaseManager_.onActivityResult(7, Activity.RESULT_OK, null));
		// A cancelled buy result is still handled, and it reports false for the pending sku.
		assertTrue(libActivity.purchaseManager_.onActivityResult(PurchaseManagerGoogle.GOOGLE_RC_REQUEST, Activity.RESULT_CANCELED, null));
		assertEquals(List.of("nativePurchaseResponse coins false"), EngineCalls.LINES);
	}
}
