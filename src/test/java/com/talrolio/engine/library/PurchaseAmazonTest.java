/*
 * Checks how the Amazon purchasing listener turns store responses into native calls. start()
 * creates the activity, selects the Amazon store and takes its listener. Each test then builds
 * responses with the SDK's builders and hands them straight to that listener. Assertions compare
 * the recorded native lines in order.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.talrolio.engine.stub.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAmazonTest {

	/**
	 * One user is shared by every response, so the listener always sees the same user id and
	 * marketplace.
	 */
	private static final UserData USER = new UserDataBuilder().setUserId("user").setMarketplace("US").build();

	// Amazon's SDK finds no store under Robolectric and answers nothing: the test hands the responses
	private static AmazonPurchasingListener start()
	{
		ActivityFixture.create();
		libActivity.purchaseStart("com.amazon.venezia", "");
		return libActivity.purchaseManager_.purchaseManagerAmazon_.purchasingListener_;
	}

	private static Receipt receipt(String sku, Date cancelDate)
	{
		// A non-null cancel date makes restore skip the receipt, as the last test shows.
		return new ReceiptBuilder().setReceiptId("r-" + sku).setSku(sku).setProductType(ProductType.CONSUMABLE)
				.setPurchaseDate(new Date()).setCancelDate(cancelDate).build();
	}

	private static ProductDataResponseBuilder productData(ProductDataResponse.RequestStatus status)
	{
		// Empty unavailable SKUs and empty product data are defaults that a test can override
		// before build().
		return new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
				.setUnavailableSkus(Set.of()).setProductData(Map.of());
	}

	private static PurchaseResponse purchase(PurchaseResponse.RequestStatus status, Receipt receipt)
	{
		return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
				.setUserData(USER).setReceipt(receipt).build();
	}

	private static PurchaseUpdatesResponse updates(boolean hasMore, Receipt... receipts)
	{
		return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
				.setUserData(USER).setReceipts(List.of(receipts)).setHasMore(hasMore).build();
	}

	@Test
	public void productDataGivesPricesAndQueryDoneOnce()
	{
		AmazonPurchasingListener listener = start();
		// Support stays false until a successful user data response arrives.
		assertFalse(libActivity.purchaseIsSupported());
		listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(USER).build());
		assertTrue(libActivity.purchaseIsSupported());

		listener.onProductDataResponse(productData(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(Map.of("coins",
				new ProductBuilder().setSku("coins").setProductType(ProductType.CONSUMABLE).setPrice("$0.99")
						.setTitle("Coins").setDescription("").setSmallIconUrl("").build())).build());
		// A failed response still reports done, with false, and the price from the earlier
		// response remains available.
		listener.onProductDataResponse(productData(ProductDataResponse.RequestStatus.FAILED).build());
		assertEquals(List.of("nativeQueryItemListDone true", "nativeQueryItemListDone false"), EngineCalls.LINES);
		assertEquals("$0.99", libActivity.purchaseGetItemPrice("coins"));
	}

	@Test
	public void purchaseIsBoughtOnSuccessAndFailsOtherwise()
	{
		AmazonPurchasingListener listener = start();
		libActivity.purchaseItem("coins");
		listener.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("coins", null)));
		// These failures carry no receipt, yet native still hears "coins", so the sku cannot come
		// from the response.
		listener.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.INVALID_SKU, null));
		listener.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.FAILED, null));
		assertEquals(List.of("nativePurchaseResponse coins true", "nativePurchaseResponse coins false",
				"nativePurchaseResponse coins false"), EngineCalls.LINES);
	}

	@Test
	public void restoreReportsEachReceiptThenDoneAfterLastPage()
	{
		AmazonPurchasingListener listener = start();
		libActivity.purchaseRestoreMissingPurchases();
		// With hasMore true, the receipt is reported but done is held back.
		listener.onPurchaseUpdatesResponse(updates(true, receipt("coins", null)));
		// The last page reports gems, skips the receipt with a cancel date, and then sends done.
		listener.onPurchaseUpdatesResponse(updates(false, receipt("gems", null), receipt("refunded", new Date())));
		assertEquals(List.of("nativeRestorePurchase coins", "nativeRestorePurchase gems", "nativeRestoreDone true"), EngineCalls.LINES);
	}
}
