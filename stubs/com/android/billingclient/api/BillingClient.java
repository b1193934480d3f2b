// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
// One store for the app, shared by every client: a catalog and the purchases the player owns.
// It starts empty, answers straight back on the caller's thread, and leaves every purchase
// flow unpaid unless a test approves the next one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Its own builder. */
public class BillingClient {
  private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
  private static final List<Purchase> owned = new ArrayList<>();
  private static boolean approveNextPurchase;

  private PurchasesUpdatedListener listener;
  private boolean ready;

  public static final class BillingResponseCode {
    public static final int SERVICE_TIMEOUT = -3;
    public static final int FEATURE_NOT_SUPPORTED = -2;
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;
    public static final int NETWORK_ERROR = 12;
  }

  public static final class ProductType {
    public static final String INAPP = "inapp";
  }

  public static BillingClient newBuilder(Context context) {
    return new BillingClient();
  }

  public BillingClient setListener(PurchasesUpdatedListener listener) {
    this.listener = listener;
    return this;
  }

  public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
    return this;
  }

  public BillingClient build() {
    return this;
  }

  /**
   * Succeeds at once on the caller's thread and never reports a disconnect, unlike the real
   * client, which connects asynchronously.
   */
  public void startConnection(BillingClientStateListener stateListener) {
    ready = true;
    stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
  }

  public void endConnection() {
    ready = false;
  }

  public boolean isReady() {
    return ready;
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.productList) {
      if (catalog.containsKey(product.productId)) {
        found.add(catalog.get(product.productId));
      }
    }
    responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found));
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
    responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
  }

  /**
   * Calls the listener before returning, and an unapproved flow cancels at once, unlike the real
   * flow, which shows Play's purchase screen.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!approveNextPurchase) {
      BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED);
      listener.onPurchasesUpdated(canceled, null);
      return canceled;
    }
    approveNextPurchase = false;
    Purchase purchase = new Purchase(params.productDetailsParamsList.get(0).productDetails.getProductId(),
        UUID.randomUUID().toString());
    owned.add(purchase);
    BillingResult ok = new BillingResult(BillingResponseCode.OK);
    listener.onPurchasesUpdated(ok, List.of(purchase));
    return ok;
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
    Purchase purchase = find(params.purchaseToken);
    if (purchase != null) {
      purchase.acknowledged = true;
    }
    responseListener.onAcknowledgePurchaseResponse(new BillingResult(
        purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
    Purchase purchase = find(params.purchaseToken);
    responseListener.onConsumeResponse(new BillingResult(
        owned.remove(purchase) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
  }

  private static Purchase find(String purchaseToken) {
    for (Purchase purchase : owned) {
      if (purchase.getPurchaseToken().equals(purchaseToken)) {
        return purchase;
      }
    }
    return null;
  }

  /** For tests only: offers the product at that price, beside any offers it already has. */
  public static void addProductForTesting(String productId, String formattedPrice, long priceAmountMicros) {
    catalog.computeIfAbsent(productId, ProductDetails::new).offers.add(
        new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, UUID.randomUUID().toString()));
  }

  /** For tests only: the next purchase flow is paid. */
  public static void approveNextPurchaseForTesting() {
    approveNextPurchase = true;
  }

  /** For tests only: empties the catalog and the player's purchases. */
  public static void resetForTesting() {
    catalog.clear();
    owned.clear();
    approveNextPurchase = false;
  }
}
