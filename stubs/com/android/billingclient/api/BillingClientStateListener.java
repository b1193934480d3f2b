// Stand-in for the Google Play Billing Library, which is not served here: only what Billing.java calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(BillingResult billingResult);

  void onBillingServiceDisconnected();
}
