// Stand-in for the Google Play Billing Library, which is not served here: only what Billing.java calls.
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
