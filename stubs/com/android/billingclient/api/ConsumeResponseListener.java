// Stand-in for the Google Play Billing Library and the Play Store behind it, which this machine lacks: only what Billing.java calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
  void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
