/*
 * Connects the game's JavaScript layer to the Play Billing Library and mirrors what the store
 * reports as owned into the "purchases" SharedPreferences as purchase_<id> booleans. The
 * constructor decides which known products need real purchases and whether the store's billing
 * service exists, and builds a BillingClient only when both hold. After a successful connection or
 * on start, forceRestoreTransactions fetches product details into productDetailsMap and queries
 * owned purchases. onQueryPurchasesResponse then records new purchases, revokes stored ones the
 * store no longer reports, and sets isInitialized; until then checkPurchase parks its request in
 * activity.pendingProductList. Results reach the game through activity.callback, and new purchases
 * arrive through onPurchasesUpdated, which shares handlePurchase with the restore path.
 */
package com.lanrador.choicescript;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lanrador.starsarisen.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as connection listener, purchase-update listener and purchase-query
 * listener, which is why `this` is passed to startConnection and queryPurchasesAsync throughout.
 */
@SuppressWarnings("deprecation")
class Billing implements IBilling, BillingClientStateListener, PurchasesUpdatedListener,
    PurchasesResponseListener {
  private final String LOG_TAG;
  private final ChoiceScriptActivity activity;
  private final SharedPreferences purchases;
  private final SharedPreferences settings;
  private final BillingClient billingClient;
  /**
   * Known products minus pre-purchased ones; only these are queried from the store, and an empty
   * list means no BillingClient is ever created.
   */
  private final ArrayList<String> realProducts = new ArrayList<>();
  /**
   * Stays null until the first successful product-details response; forceRestoreTransactions
   * replaces it wholesale, while purchase and getPrice merge single products into it, always keyed
   * by product id.
   */
  private Map<String, ProductDetails> productDetailsMap = null;
  /**
   * Product id to purchase token for each purchase handled in this process; it lives only in
   * memory and is sent to the game by requestReceipts.
   */
  private final JSONObject receipts = new JSONObject();
  /**
   * isInitialized becomes true only after a purchase query succeeds; billingSupported stays false
   * when there are no real products.
   */
  private boolean billingSupported, isInitialized = false;
  /**
   * While true, checkPurchase answers from stored preferences instead of deferring, so the game is
   * not left waiting during reconnect attempts.
   */
  private boolean isConnectionFailing = false; // Tracks connection failures
  public Billing(ChoiceScriptActivity activity, String apiVersion) {
    this.activity = activity;
    LOG_TAG = activity.LOG_TAG + ".Billing";

    purchases = activity.getSharedPreferences("purchases", 0);
    settings = activity.getSharedPreferences("settings", 0);

    // Products listed as pre-purchased are never sold through the store, so they are excluded
    // here.
    Set<String> prePurchased = new HashSet<>(Arrays.asList(activity.prePurchasedProducts()));
    for (String product : activity.knownProducts()) {
      if (!prePurchased.contains(product)) {
        realProducts.add(product);
      }
    }

    // With nothing to sell there is no client; every method guarded by a null check then becomes a
    // no-op and checkPurchase reports billingSupported false.
    if (realProducts.isEmpty()) {
      billingClient = null;
      return;
    }

    // Probes whether the store's in-app billing service can be resolved on this device; when it
    // cannot, the check is recorded in settings and no client is built.
    final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(serviceIntent, 0);
    if (services == null || services.isEmpty()) {
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean("alreadyCheckedBillingSupported", true);
      editor.commit();

      billingClient = null;
      // Without the store, billing counts as supported only for the freebie flavor, where
      // alreadyPurchased returns true for every product.
      billingSupported = Flavor.currentFlavor().isFreebie();
      return;
    }

    billingSupported = true;

    // One-time purchases may be pending, and purchase results go to onPurchasesUpdated on this
    // instance; the connection itself is started in onStart.
    billingClient = BillingClient.newBuilder(activity.getApplicationContext())
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build();
  }

  /**
   * Marking the connection as failing makes checkPurchase answer immediately instead of deferring;
   * the outcome of the reconnect arrives in onBillingSetupFinished.
   */
  public void onBillingServiceDisconnected() {
    Log.v(LOG_TAG, "onBillingServiceDisconnected");
    isConnectionFailing = true;
    // Try to reconnect
    billingClient.startConnection(this);
  }

  private boolean isOk(BillingResult result) {
    return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
  }

  /**
   * Builds a log string from the symbolic response name plus the debug message; a code not listed
   * falls to its decimal value, e.g. a code 99 gives "99 " followed by the message.
   */
  private String describeResult(BillingResult result) {
    String reason;
    switch (result.getResponseCode()) {
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
        reason = "BILLING_UNAVAILABLE";
        break;
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
        reason = "DEVELOPER_ERROR";
        break;
      case BillingClient.BillingResponseCode.ERROR:
        reason = "ERROR";
        break;
      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
        reason = "FEATURE_NOT_SUPPORTED";
        break;
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        reason = "ITEM_ALREADY_OWNED";
        break;
      case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
        reason = "ITEM_NOT_OWNED";
        break;
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        reason = "ITEM_UNAVAILABLE";
        break;
      case BillingClient.BillingResponseCode.NETWORK_ERROR:
        reason = "NETWORK_ERROR";
        break;
      case BillingClient.BillingResponseCode.OK:
        reason = "OK";
        break;
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
        reason = "SERVICE_DISCONNECTED";
        break;
      case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
        reason = "SERVICE_TIMEOUT";
        break;
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
        reason = "SERVICE_UNAVAILABLE";
        break;
      case BillingClient.BillingResponseCode.USER_CANCELED:
        reason = "USER_CANCELED";
        break;
      default:
        reason = result.getResponseCode() + "";
    }
    return reason + " " + result.getDebugMessage();
  }

  @Override
  public void onBillingSetupFinished(BillingResult result) {
    Log.v(LOG_TAG, "onBillingSetupFinished " + describeResult(result));

    // Success starts the restore; failure retries every second, each retry landing back here,
    // until a setup succeeds.
    if (isOk(result)) {
      isConnectionFailing = false;
      forceRestoreTransactions();
    } else {
      isConnectionFailing = true;
      new Handler().postDelayed(() -> billingClient.startConnection(Billing.this), 1000);
    }
  }

  public void maybeCheckBillingSupported() {
  }

  @Override
  public void onStart() {
    Log.v(LOG_TAG, "onStart");

    // A connected client restores directly; otherwise the restore is triggered from
    // onBillingSetupFinished once the connection comes up.
    if (billingClient != null) {
      if (!billingClient.isReady()) {
        billingClient.startConnection(this);
      } else {
        forceRestoreTransactions();
      }
    }
  }

  @Override
  public void onDestroy() {
    Log.v(LOG_TAG, "onDestroy");

    if (billingClient != null) {
      billingClient.endConnection();
    }
  }

  @Override
  public void onStop() {
    Log.v(LOG_TAG, "onStop");
  }

  /**
   * Always false, since purchase results come through onPurchasesUpdated rather than activity
   * results.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  /**
   * Builds the preference key, e.g. "adfree" gives "purchase_adfree"; onQueryPurchasesResponse
   * finds stored purchases by this prefix.
   */
  private String purchaseKey(String product) {
    return "purchase_" + product;
  }

  /**
   * Returns the offer with the smallest getPriceAmountMicros, keeping the first on ties; e.g.
   * offers of 4990000 and 2990000 micros select the second. Returns null for a null or empty list.
   */
  private ProductDetails.OneTimePurchaseOfferDetails getBestOfferDetails(ProductDetails productDetails) {
    List<ProductDetails.OneTimePurchaseOfferDetails> offers =
        productDetails.getOneTimePurchaseOfferDetailsList();

    if (offers == null || offers.isEmpty()) {
      return null;
    }

    // Prefer the offer with the lowest price among available offers
    ProductDetails.OneTimePurchaseOfferDetails bestOffer = null;

    for (ProductDetails.OneTimePurchaseOfferDetails offer : offers) {
      if (bestOffer == null || offer.getPriceAmountMicros() < bestOffer.getPriceAmountMicros()) {
        bestOffer = offer;
      }
    }

    if (bestOffer != null) {
      Log.v(LOG_TAG, "Selected offer token for product " + productDetails.getProductId() +
          ": price=" + bestOffer.getFormattedPrice() +
          ", token=" + bestOffer.getOfferToken());
    }

    return bestOffer;
  }

  @JavascriptInterface
  public void forceRestoreTransactions() {
    if (billingClient != null) {
      if (!billingClient.isReady()) {
        activity.callback("restoreCallback", "'error'");
        return;
      }

      List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
      for (String product : realProducts) {
        productList.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(product)
            .setProductType(BillingClient.ProductType.INAPP)
            .build());
      }

      QueryProductDetailsParams queryProductDetailsParams =
          QueryProductDetailsParams.newBuilder()
              .setProductList(productList)
              .build();

      billingClient.queryProductDetailsAsync(queryProductDetailsParams,
          new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 QueryProductDetailsResult queryProductDetailsResult) {
              Log.v(LOG_TAG, "onProductDetailsResponse " + describeResult(billingResult));
              List<ProductDetails> productDetailsList =
                  queryProductDetailsResult.getProductDetailsList();
              // A failed details query keeps the previous map instead of clearing it.
              if (isOk(billingResult) && productDetailsList != null) {
                productDetailsMap = new HashMap<>();
                for (ProductDetails productDetails : productDetailsList) {
                  productDetailsMap.put(productDetails.getProductId(), productDetails);
                }

                // The deferred check runs here only when the purchase query has already finished;
                // otherwise onQueryPurchasesResponse handles it.
                if (isInitialized && activity.pendingProductList != null) {
                  Log.v(LOG_TAG, "checkPurchase: running now that we're initialized");
                  checkPurchase(activity.pendingProductList);
                  activity.pendingProductList = null;
                }
              }
            }
          });

      QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
          .setProductType(BillingClient.ProductType.INAPP)
          .build();
      billingClient.queryPurchasesAsync(queryPurchasesParams, this);
    }
  }

  /**
   * Set by the first successful purchase query and never cleared here.
   */
  public boolean alreadyRestoredTransactions() {
    return settings.getBoolean("alreadyRestored", false);
  }

  public void maybeRestoreTransactions() {
    forceRestoreTransactions();
  }

  public boolean alreadyCheckedBillingSupported() {
    return settings.getBoolean("alreadyCheckedBillingSupported", false);
  }

  /**
   * Checks in order the pre-purchased list, the freebie flavor, the adfree override and finally
   * the stored flag; an unknown product with no stored key gives false.
   */
  public boolean alreadyPurchased(String product) {
    for (String prePurchasedProduct : activity.prePurchasedProductList) {
      if (prePurchasedProduct != null && prePurchasedProduct.equals(product)) {
        return true;
      }
    }
    if (Flavor.currentFlavor().isFreebie()) return true;
    if ("adfree".equals(product) && settings.getBoolean("adfreeOverride", false)) {
      return true;
    }

    return purchases.contains(purchaseKey(product)) && purchases.getBoolean(purchaseKey(product), false);
  }

  public long getLastPurchaseChange() {
    return purchases.getLong("lastPurchaseChange", 0);
  }

  @JavascriptInterface
  public void checkPurchase(String productList) {
    Log.v(LOG_TAG, "checkPurchase: " + productList);
    // Defers only while a store client exists, no purchase query has succeeded and the connection
    // is not failing; the field is overwritten, so only the latest deferred list is kept.
    if (billingSupported && billingClient != null && !isInitialized && !isConnectionFailing) {
      Log.v(LOG_TAG, "checkPurchase: billing supported but not initialized, try again later");
      activity.pendingProductList = productList;
      return;
    }

    // Builds the JSON by hand from a space-separated list, e.g. "adfree skiponce" with nothing
    // owned gives {"billingSupported":true,"adfree":false,"skiponce":false}.
    StringBuilder ret = new StringBuilder("{\"billingSupported\":");
    ret.append(billingSupported);
    String[] split = productList.split(" ");
    for (String product : split) {
      ret.append(",\"");
      boolean alreadyPurchased = alreadyPurchased(product);
      ret.append(product).append("\":").append(alreadyPurchased);
    }
    ret.append("}");
    activity.callback("checkPurchaseCallback", ret.toString());
  }

  @JavascriptInterface
  public String purchase(String product) {
    if (billingClient == null) return null;

    try {
      // A product already stored as owned is not bought again; the page is reloaded on the UI
      // thread instead.
      if (purchases.contains(purchaseKey(product)) && purchases.getBoolean(purchaseKey(product), false)) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.appView.reload();
          }
        });
        return null;
      }

      // Cached details launch the flow directly; otherwise only this product is queried and the
      // flow is launched from that response.
      ProductDetails productDetails = productDetailsMap == null ? null : productDetailsMap.get(product);

      if (productDetails == null) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(product)
            .setProductType(BillingClient.ProductType.INAPP)
            .build());

        QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
            new ProductDetailsResponseListener() {
              @Override
              public void onProductDetailsResponse(BillingResult billingResult,
                                                   QueryProductDetailsResult queryProductDetailsResult) {
                Log.v(LOG_TAG, "purchase onProductDetailsResponse " + describeResult(billingResult));
                List<ProductDetails> productDetailsList =
                    queryProductDetailsResult.getProductDetailsList();
                // A failed query reports purchaseCallback with no arguments so the game stops
                // waiting.
                if (!isOk(billingResult) || productDetailsList == null) {
                  activity.callback("purchaseCallback");
                  return;
                }

                // Merges rather than replaces, so details cached by earlier queries survive.
                if (productDetailsMap == null) {
                  productDetailsMap = new HashMap<>();
                }
                for (ProductDetails productDetails : productDetailsList) {
                  productDetailsMap.put(productDetails.getProductId(), productDetails);
                }

                ProductDetails productDetails = productDetailsMap.get(product);
                // When the store does not return the requested id, the flow is not launched and no
                // callback is made.
                if (productDetails == null) {
                  Log.e(LOG_TAG, "Missing product " + product);
                  return;
                }

                ProductDetails.OneTimePurchaseOfferDetails offerDetails = getBestOfferDetails(productDetails);
                String offerToken = offerDetails != null ? offerDetails.getOfferToken() : null;

                BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);

                // The offer token is set only when the details carry a one-time offer list.
                if (offerToken != null) {
                  paramsBuilder.setOfferToken(offerToken);
                }

                BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(paramsBuilder.build())).build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
              }
            });
      } else {
        // Same flow construction as in the query callback, using the cached details.
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = getBestOfferDetails(productDetails);
        String offerToken = offerDetails != null ? offerDetails.getOfferToken() : null;

        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

        if (offerToken != null) {
          paramsBuilder.setOfferToken(offerToken);
        }

        BillingFlowParams billingFlowParams =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(paramsBuilder.build())).build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
      }

      return null;
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error purchasing product " + product, e);
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      return sw.toString();
    }
  }

  @JavascriptInterface
  public void getPrice(String product) {
    Log.v(LOG_TAG, "getPrice: " + product);

    ProductDetails productDetails = productDetailsMap == null ? null : productDetailsMap.get(product);

    if (productDetails != null) {
      // Use the best offer for pricing
      ProductDetails.OneTimePurchaseOfferDetails offerDetails = getBestOfferDetails(productDetails);
      if (offerDetails != null) {
        String price = offerDetails.getFormattedPrice();
        activity.callback("priceCallback", "'" + price + "'");
      } else {
        // Fall back to the single one-time offer if no offer list is available
        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer =
            productDetails.getOneTimePurchaseOfferDetails();
        if (oneTimeOffer != null) {
          String price = oneTimeOffer.getFormattedPrice();
          activity.callback("priceCallback", "'" + price + "'");
        } else {
          activity.callback("priceCallback", "'guess'");
        }
      }
    } else {
      List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
      productList.add(QueryProductDetailsParams.Product.newBuilder()
          .setProductId(product)
          .setProductType(BillingClient.ProductType.INAPP)
          .build());

      QueryProductDetailsParams queryProductDetailsParams =
          QueryProductDetailsParams.newBuilder()
              .setProductList(productList)
              .build();

      // Queries only this product and merges the result into the cache, so a later purchase call
      // can use it without another query.
      billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, queryProductDetailsResult) -> {
        Log.v(LOG_TAG, "getPrice onProductDetailsResponse " + describeResult(billingResult));
        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

        if (isOk(billingResult) && productDetailsList != null) {
          if (productDetailsMap == null) {
            productDetailsMap = new HashMap<>();
          }
          for (ProductDetails details : productDetailsList) {
            productDetailsMap.put(details.getProductId(), details);
          }

          ProductDetails queriedDetails = productDetailsMap.get(product);
          if (queriedDetails == null) {
            Log.e(LOG_TAG, "Missing product " + product);
            activity.callback("priceCallback", "'guess'");
            return;
          }

          // Use the best offer for pricing
          ProductDetails.OneTimePurchaseOfferDetails offerDetails = getBestOfferDetails(queriedDetails);
          if (offerDetails != null) {
            String price = offerDetails.getFormattedPrice();
            activity.callback("priceCallback", "'" + price + "'");
          } else {
            // Fall back to the single one-time offer if no offer list is available
            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer =
                queriedDetails.getOneTimePurchaseOfferDetails();
            if (oneTimeOffer != null) {
              String price = oneTimeOffer.getFormattedPrice();
              activity.callback("priceCallback", "'" + price + "'");
            } else {
              activity.callback("priceCallback", "'guess'");
            }
          }
        } else {
          // A failed response or a null details list also answers 'guess', so the game always gets
          // a price reply from this path.
          activity.callback("priceCallback", "'guess'");
        }
      });
    }
  }

  /**
   * Returns true only when a purchase was recorded as owned; any state other than PURCHASED, such
   * as pending, returns false without touching preferences or receipts.
   */
  private boolean handlePurchase(Purchase purchase) {
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return false;

    List<String> products = purchase.getProducts();
    // A purchase consisting of only skiponce is consumed so it can be bought again, and returning
    // false keeps it out of the owned set built by onQueryPurchasesResponse.
    if (products.size() == 1 && "skiponce".equals(products.get(0))) {
      ConsumeParams consumeParams =
          ConsumeParams.newBuilder()
              .setPurchaseToken(purchase.getPurchaseToken())
              .build();
      billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken) {
          Log.v(LOG_TAG, "onConsumeResponse " + describeResult(billingResult));
        }
      });

      // The skiponce pack is consumed right away and only reported back to the game
      activity.callback("purchaseCallback");

      return false;
    }

    // The stored flag below is written whatever the acknowledgement outcome turns out to be.
    if (!purchase.isAcknowledged()) {
      // Acknowledge the purchase; the response is only logged
      Log.v(LOG_TAG, "acknowledging purchase " + purchase.getProducts());
      AcknowledgePurchaseParams acknowledgePurchaseParams =
          AcknowledgePurchaseParams.newBuilder()
              .setPurchaseToken(purchase.getPurchaseToken())
              .build();
      billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
          Log.v(LOG_TAG, "onAcknowledgePurchaseResponse " + describeResult(billingResult));
        }
      });
    }

    SharedPreferences.Editor editor = purchases.edit();
    // For each product, records the token in receipts, sets its preference flag and stamps
    // lastPurchaseChange with the current time on both the activity and preferences; everything
    // commits once after the loop.
    for (String productId : purchase.getProducts()) {
      try {
        receipts.put(productId, purchase.getPurchaseToken());
      } catch (JSONException e) {
        // JSONException is checked, so it is rethrown unchecked; a non-null string key with a
        // string value is not expected to raise it.
        throw new RuntimeException(e);
      }

      editor.putBoolean(purchaseKey(productId), true);
      activity.lastPurchaseChange = System.currentTimeMillis();
      editor.putLong("lastPurchaseChange", activity.lastPurchaseChange);
    }
    editor.commit();

    return true;
  }

  /**
   * Non-OK results, including a user cancel, and a null list are ignored; each purchased item
   * records itself, refreshes ad state and reloads the page, so a batch of several reloads once
   * per item.
   */
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    Log.v(LOG_TAG, "onPurchasesUpdated " + describeResult(billingResult));
    if (!isOk(billingResult) || purchases == null) return;

    for (Purchase purchase : purchases) {
      if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
      // Allow new purchases to take effect immediately
      handlePurchase(purchase);
      activity.manageAdPurchase();

      activity.appView.reload();
    }
  }

  /**
   * A failed query reports 'error' to restoreCallback on the UI thread and leaves isInitialized
   * false, so checkPurchase keeps deferring until a later query succeeds.
   */
  public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    Log.v(LOG_TAG, "onQueryPurchasesResponse " + describeResult(billingResult));
    if (!isOk(billingResult)) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.callback("restoreCallback", "'error'");
        }
      });
      return;
    }

    // Mark ourselves as initialized first so checkPurchase() below answers
    // right away instead of deferring again
    isInitialized = true;
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("alreadyRestored", true);
    editor.commit();

    // Collects preference keys for products the store reports as owned. Any stored true key not in
    // this set is revoked, e.g. stored purchase_adfree=true with no adfree purchase returned
    // becomes false; a pending purchase returns false from handlePurchase, so its key is revoked
    // too.
    Set<String> remaining = new HashSet<>();

    // handlePurchase commits its own editor first, so getAll below already sees the flags it set.
    SharedPreferences.Editor purchasesEditor = this.purchases.edit();
    boolean actuallyAddedPurchase = false;
    for (Purchase purchase : purchases) {
      if (handlePurchase(purchase)) {
        for (String product : purchase.getProducts()) {
          remaining.add(purchaseKey(product));
        }

        actuallyAddedPurchase = true;
      }
    }

    boolean actuallyRevokedPurchase = false;
    Map<String, ?> storedPurchases = this.purchases.getAll();
    for (String key : storedPurchases.keySet()) {
      if (key.startsWith("purchase_") &&
          this.purchases.getBoolean(key, false) &&
          !remaining.contains(key)) {
        Log.v(LOG_TAG, "Revoking: " + key);
        purchasesEditor.putBoolean(key, false);
        actuallyRevokedPurchase = true;
      }
    }
    purchasesEditor.commit();

    SharedPreferences.Editor settingsEditor = this.settings.edit();
    settingsEditor.putBoolean("alreadyRestored", true);
    settingsEditor.commit();

    // Final copies let the anonymous Runnable capture the flags.
    final boolean actuallyRevokedPurchase2 = actuallyRevokedPurchase;
    final boolean actuallyAddedPurchase2 = actuallyAddedPurchase;

    // UI work runs on the main thread: ad state is refreshed, a revocation reloads or restarts the
    // game, an addition reloads, and a nag check follows two seconds later in every case.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.manageAdPurchase();

        if (actuallyRevokedPurchase2) {
          // A purchase was revoked: reload or restart the game
          if (activity.isSecondaryActivity()) {
            // Secondary activities just reload
            activity.appView.reload();
          } else {
            // The main activity restarts the game after a short delay
            activity.appView.postDelayed(new Runnable() {
              @Override
              public void run() {
                activity.callback("restartGame");
              }
            }, 2000);
          }
        } else if (actuallyAddedPurchase2) {
          activity.appView.reload();
        }

        // Give the game a moment before possibly nagging
        activity.appView.postDelayed(new Runnable() {
          @Override
          public void run() {
            activity.maybeNag();
          }
        }, 2000);

        // restoreCallback is sent only when nothing changed; in the other cases the game instead
        // gets a reload or a restart.
        if (!actuallyRevokedPurchase2 && !actuallyAddedPurchase2) {
          activity.callback("restoreCallback");
        }
      }
    });

    // Clearing the list after use stops the product-details response from answering the same
    // request a second time.
    if (activity.pendingProductList != null) {
      Log.v(LOG_TAG, "checkPurchase: running now that we're initialized");
      checkPurchase(activity.pendingProductList);
      activity.pendingProductList = null;
    }

    // Each product listed in the resource has every matching owned purchase consumed; each consume
    // triggers a fresh purchase query that lands back here and revokes the stored flag.
    String[] consumeOnStartupForTesting =
        activity.getResources().getStringArray(R.array.consumeOnStartupForTesting);
    if (consumeOnStartupForTesting != null) {
      for (String product : consumeOnStartupForTesting) {
        for (Purchase purchase : purchases) {
          if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
          List<String> prodsInPurchase = purchase.getProducts();
          if (prodsInPurchase == null || !prodsInPurchase.contains(product)) continue;
          Log.v(LOG_TAG, "Consuming " + product + " for testing");
          ConsumeParams consumeParams =
              ConsumeParams.newBuilder()
                  .setPurchaseToken(purchase.getPurchaseToken())
                  .build();
          billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
              Log.v(LOG_TAG, "consumeOnStartupForTesting onConsumeResponse " + describeResult(billingResult));

              QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                  .setProductType(BillingClient.ProductType.INAPP)
                  .build();
              billingClient.queryPurchasesAsync(queryPurchasesParams, Billing.this);
            }
          });
        }
      }
    }
  }

  @JavascriptInterface
  public void updateAdfree(boolean adfree) {
    settings.edit().putBoolean("adfreeOverride", adfree).commit();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.manageAdPurchase();
      }
    });
  }

  @JavascriptInterface
  public void requestReceipts() {
    JSONObject result = new JSONObject();
    try {
      String packageName = activity.getPackageName();
      String domain = packageName.split("\\.")[1];

      String company = null;
      if ("lanrador".equals(domain)) {
        company = "cog";
      } else if ("hostedgames".equals(domain)) {
        company = "hg";
      } else if ("heartschoice".equals(domain)) {
        company = "hc";
      }

      result.put("appId", packageName);
      result.put("company", company);
      // The live receipts object is embedded, so the output holds every token handled so far in
      // this process.
      result.put("iaps", receipts);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    activity.callback("submitReceipts", result.toString());
  }

  @Override
  public void consumePurchaseForTesting(final String product) {
    Log.v(LOG_TAG, "consumePurchaseForTesting " + product);
    final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build();

    billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
      public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        Log.v(LOG_TAG, "consumePurchaseForTesting onQueryPurchasesResponse " + describeResult(billingResult));

        if (!isOk(billingResult)) return;

        Purchase p = null;
        for (Purchase purchase : purchases) {
          if (purchase.getProducts().contains(product)) {
            p = purchase;
            break;
          }
        }

        if (p == null) {
          Log.v(LOG_TAG, "consumePurchaseForTesting couldn't find product " + product);
          return;
        }

        ConsumeParams consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(p.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
          @Override
          public void onConsumeResponse(BillingResult billingResult, String outToken) {
            Log.v(LOG_TAG, "consumePurchaseForTesting onConsumeResponse " + describeResult(billingResult));

            billingClient.queryPurchasesAsync(queryPurchasesParams, Billing.this);
          }
        });
      }
    });
  }
}
