// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
package com.android.billingclient.api;

import java.util.List;

/** Its own builder. */
public class BillingFlowParams {
  List<ProductDetailsParams> productDetailsParamsList;

  public static BillingFlowParams newBuilder() {
    return new BillingFlowParams();
  }

  public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
    this.productDetailsParamsList = productDetailsParamsList;
    return this;
  }

  public BillingFlowParams build() {
    return this;
  }

  public static class ProductDetailsParams {
    ProductDetails productDetails;

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private final ProductDetailsParams params = new ProductDetailsParams();

      public Builder setProductDetails(ProductDetails productDetails) {
        params.productDetails = productDetails;
        return this;
      }

      /**
       * Dropped in this stub, while the real builder passes the offer token to the flow.
       */
      public Builder setOfferToken(String offerToken) {
        return this;
      }

      public ProductDetailsParams build() {
        return params;
      }
    }
  }
}
