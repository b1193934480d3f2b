// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
package com.android.billingclient.api;

/** Its own builder. */
public class ConsumeParams {
  String purchaseToken;

  public static ConsumeParams newBuilder() {
    return new ConsumeParams();
  }

  public ConsumeParams setPurchaseToken(String purchaseToken) {
    this.purchaseToken = purchaseToken;
    return this;
  }

  public ConsumeParams build() {
    return this;
  }
}
