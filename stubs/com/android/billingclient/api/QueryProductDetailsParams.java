// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
package com.android.billingclient.api;

import java.util.List;

/** Its own builder, as is Product. Only one-time products exist here. */
public class QueryProductDetailsParams {
  List<Product> productList;

  public static QueryProductDetailsParams newBuilder() {
    return new QueryProductDetailsParams();
  }

  public QueryProductDetailsParams setProductList(List<Product> productList) {
    this.productList = productList;
    return this;
  }

  public QueryProductDetailsParams build() {
    return this;
  }

  public static class Product {
    String productId;

    public static Product newBuilder() {
      return new Product();
    }

    public Product setProductId(String productId) {
      this.productId = productId;
      return this;
    }

    /**
     * Ignored here, while the real query uses the type.
     */
    public Product setProductType(String productType) {
      return this;
    }

    public Product build() {
      return this;
    }
  }
}
