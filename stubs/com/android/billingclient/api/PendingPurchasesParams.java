// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
package com.android.billingclient.api;

/** Its own builder. */
public class PendingPurchasesParams {
  public static PendingPurchasesParams newBuilder() {
    return new PendingPurchasesParams();
  }

  public PendingPurchasesParams enableOneTimeProducts() {
    return this;
  }

  public PendingPurchasesParams build() {
    return this;
  }
}
