// Stand-in for the Google Play Billing Library, which is not served here: only what Billing.java calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
