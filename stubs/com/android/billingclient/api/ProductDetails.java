// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {
  private final String productId;
  final List<OneTimePurchaseOfferDetails> offers = new ArrayList<>();

  ProductDetails(String productId) {
    this.productId = productId;
  }

  public String getProductId() {
    return productId;
  }

  public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
    return offers;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return offers.isEmpty() ? null : offers.get(0);
  }

  public static class OneTimePurchaseOfferDetails {
    private final String formattedPrice;
    private final long priceAmountMicros;
    private final String offerToken;

    OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String offerToken) {
      this.formattedPrice = formattedPrice;
      this.priceAmountMicros = priceAmountMicros;
      this.offerToken = offerToken;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public long getPriceAmountMicros() {
      return priceAmountMicros;
    }

    public String getOfferToken() {
      return offerToken;
    }
  }
}
