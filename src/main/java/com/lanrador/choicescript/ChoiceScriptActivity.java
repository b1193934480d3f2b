/*
 * Sets up the game screen: a WebView with JavaScript on that loads the bundled index.html, an ad
 * view, and a Billing object the page reaches as "billing". The billing object is made before the
 * page loads and is told of the activity's start, stop and destroy. callback is how Java code runs
 * a named page function. manageAdPurchase and maybeNag read billing's answer for "adfree" to hide
 * the ad, or to offer that product once per activity instance.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lanrador.starsarisen.R;

import java.util.Arrays;

/** Shows the game page in a WebView and hands it the in-app purchase bridge. */
public class ChoiceScriptActivity extends Activity {
  final String LOG_TAG = "ChoiceScript";
  WebView appView;
  String pendingProductList;
  /**
   * Read from resources in onCreate before billing is built.
   */
  String[] prePurchasedProductList;
  long lastPurchaseChange;
  private View adView;
  private IBilling billing;
  /**
   * Set when the nag is shown, so maybeNag offers adfree at most once per activity instance.
   */
  private boolean nagged;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    appView = findViewById(R.id.appView);
    adView = findViewById(R.id.ad);
    appView.getSettings().setJavaScriptEnabled(true);
    prePurchasedProductList = prePurchasedProducts();
    billing = new Billing(this, "8");
    // Registered before loadUrl so the interface is injected into that first page load.
    appView.addJavascriptInterface(billing, "billing");
    appView.loadUrl("file:///android_asset/index.html");
    // Runs once the bridge exists, so the ad's first state comes from billing; a fresh install
    // shows it.
    manageAdPurchase();
  }

  @Override
  protected void onStart() {
    super.onStart();
    billing.onStart();
  }

  @Override
  protected void onStop() {
    billing.onStop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    billing.onDestroy();
    super.onDestroy();
  }

  String[] knownProducts() {
    return getResources().getStringArray(R.array.knownProducts);
  }

  String[] prePurchasedProducts() {
    return getResources().getStringArray(R.array.prePurchasedProducts);
  }

  /** Runs name(args...) as JavaScript in the game page. */
  void callback(String name, String... args) {
    // Arguments are joined raw, so each must already be JavaScript source:
    // callback("priceCallback", "'$1.99'") gives priceCallback('$1.99'), and no arguments give
    // name().
    String script = name + "(" + String.join(",", args) + ")";
    // evaluateJavascript needs the UI thread; runOnUiThread runs at once there and posts
    // otherwise.
    runOnUiThread(() -> appView.evaluateJavascript(script, null));
  }

  void manageAdPurchase() {
    // GONE rather than INVISIBLE, so a hidden ad leaves no blank space.
    adView.setVisibility(billing.alreadyPurchased("adfree") ? View.GONE : View.VISIBLE);
  }

  boolean isSecondaryActivity() {
    return !isTaskRoot();
  }

  void maybeNag() {
    if (nagged || !Arrays.asList(knownProducts()).contains("adfree") || billing.alreadyPurchased("adfree")) {
      return;
    }
    // Set before the dialog shows, so a second call during it returns early.
    nagged = true;
    new AlertDialog.Builder(this)
        .setMessage(R.string.nag)
        .setPositiveButton(R.string.nag_yes, (dialog, which) -> billing.purchase("adfree"))
        .show();
  }
}
