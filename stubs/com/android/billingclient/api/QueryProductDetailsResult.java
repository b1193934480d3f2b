// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {
  private final List<ProductDetails> productDetailsList;

  QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
    this.productDetailsList = productDetailsList;
  }

  public List<ProductDetails> getProductDetailsList() {
    return productDetailsList;
  }
}
