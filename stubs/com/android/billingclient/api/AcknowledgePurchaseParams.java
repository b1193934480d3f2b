// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
package com.android.billingclient.api;

/** Its own builder. */
public class AcknowledgePurchaseParams {
  String purchaseToken;

  public static AcknowledgePurchaseParams newBuilder() {
    return new AcknowledgePurchaseParams();
  }

  public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
    this.purchaseToken = purchaseToken;
    return this;
  }

  public AcknowledgePurchaseParams build() {
    return this;
  }
}
