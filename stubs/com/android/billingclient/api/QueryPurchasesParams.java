// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
package com.android.billingclient.api;

/** Its own builder. Only one-time products exist here. */
public class QueryPurchasesParams {
  public static QueryPurchasesParams newBuilder() {
    return new QueryPurchasesParams();
  }

  /**
   * Ignored in this stub.
   */
  public QueryPurchasesParams setProductType(String productType) {
    return this;
  }

  public QueryPurchasesParams build() {
    return this;
  }
}
