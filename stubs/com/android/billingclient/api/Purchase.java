// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
  private final String productId;
  private final String purchaseToken;
  boolean acknowledged;

  Purchase(String productId, String purchaseToken) {
    this.productId = productId;
    this.purchaseToken = purchaseToken;
  }

  /**
   * Never PENDING here, unlike real purchases.
   */
  public int getPurchaseState() {
    return PurchaseState.PURCHASED;
  }

  public List<String> getProducts() {
    return List.of(productId);
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }

  public static final class PurchaseState {
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;
  }
}
