/*
 * Builds ChoiceScriptActivity under Robolectric, takes the Billing object it put on the WebView,
 * and calls it as the page would. Each test then checks the JavaScript evaluated, the ad's
 * visibility, dialogs and the store's purchases. The stub BillingClient keeps one static store and
 * answers on the calling thread, so a check can follow its call directly. create can register a
 * Play Store billing service; launch carries the activity through start, resume and visible.
 * lastScript holds only the latest script, so each check comes right after the call it tests.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lanrador.starsarisen.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each job of the purchase bridge from the app's start, as the game page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  private ChoiceScriptActivity activity;
  private Billing billing;

  /**
   * The store is static and shared by every client, so each test starts by emptying it.
   */
  @Before
  public void emptyStore() {
    BillingClient.resetForTesting();
  }

  private ActivityController<ChoiceScriptActivity> create(boolean storeInstalled) {
    // With no entry, no service resolves for the billing intent; withoutAStoreNothingIsSupported
    // depends on this.
    if (storeInstalled) {
      ResolveInfo store = new ResolveInfo();
      store.serviceInfo = new ServiceInfo();
      store.serviceInfo.packageName = "com.android.vending";
      store.serviceInfo.name = "InAppBillingService";
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
          new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), store);
    }
    ActivityController<ChoiceScriptActivity> controller = Robolectric.buildActivity(ChoiceScriptActivity.class).create();
    activity = controller.get();
    // Fetched by the name onCreate registered it under, and cast because tests call methods
    // outside IBilling.
    billing = (Billing) shadowOf(activity.appView).getJavascriptInterface("billing");
    return controller;
  }

  private ActivityController<ChoiceScriptActivity> launch() {
    return create(true).start().resume().visible();
  }

  /**
   * Null until some script has been evaluated.
   */
  private String lastScript() {
    return shadowOf(activity.appView).getLastEvaluatedJavascript();
  }

  private void waitTwoSeconds() {
    // Advances the main looper clock, running tasks posted with delays of up to two seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  private boolean adShowing() {
    return activity.findViewById(R.id.ad).getVisibility() == View.VISIBLE;
  }

  private void buy(String product) {
    // Lists the product, then approves the next flow, so the purchase is paid and stays owned.
    BillingClient.addProductForTesting(product, "$1.99", 1990000);
    BillingClient.approveNextPurchaseForTesting();
    billing.purchase(product);
  }

  /** The purchases the store holds, as any client of it sees them. */
  private List<Purchase> storePurchases() {
    List<Purchase> held = new ArrayList<>();
    // The stub answers synchronously, so held is filled before the return, and a fresh client sees
    // the same static store.
    BillingClient.newBuilder(activity).build()
        .queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> held.addAll(purchases));
    return held;
  }

  @Test
  public void startShowsTheGameWithTheBridgeAndRestores() {
    launch();
    assertNotNull(billing);
    assertEquals("file:///android_asset/index.html", shadowOf(activity.appView).getLastLoadedUrl());
    assertTrue(adShowing());
    assertEquals("restoreCallback()", lastScript());
  }

  @Test
  public void checkPurchaseWaitsForTheStartsRestore() {
    ActivityController<ChoiceScriptActivity> controller = create(true);
    // Asked before start, the answer waits; start then sends one value per space-separated
    // product.
    billing.checkPurchase("adfree skiponce");
    assertNull(lastScript());
    controller.start();
    assertEquals("checkPurchaseCallback({\"billingSupported\":true,\"adfree\":false,\"skiponce\":false})", lastScript());

    buy("adfree");
    billing.checkPurchase("adfree");
    assertEquals("checkPurchaseCallback({\"billingSupported\":true,\"adfree\":true})", lastScript());
  }

  @Test
  public void getPriceAnswersTheCheapestOfferOrAGuess() {
    launch();
    BillingClient.addProductForTesting("adfree", "$1.99", 1990000);
    BillingClient.addProductForTesting("adfree", "$2.99", 2990000);
    // The catalog quotes the formatted price; for a product it lacks, the literal 'guess' is sent.
    billing.getPrice("adfree");
    assertEquals("priceCallback('$1.99')", lastScript());
    billing.getPrice("skiponce");
    assertEquals("priceCallback('guess')", lastScript());
  }

  @Test
  public void purchaseIsUnpaidUntilApproved() {
    launch();
    BillingClient.addProductForTesting("adfree", "$1.99", 1990000);
    // Without approval the stub cancels the flow: purchase gives null and nothing is owned.
    assertNull(billing.purchase("adfree"));
    assertTrue(storePurchases().isEmpty());
    assertFalse(billing.alreadyPurchased("adfree"));

    BillingClient.approveNextPurchaseForTesting();
    billing.purchase("adfree");
    // An approved purchase ends up acknowledged, hides the ad and reloads the page once, and no
    // nag follows within two seconds.
    assertTrue(storePurchases().get(0).isAcknowledged());
    assertTrue(billing.alreadyPurchased("adfree"));
    assertNotEquals(0, activity.lastPurchaseChange);
    assertFalse(adShowing());
    assertEquals(1, shadowOf(activity.appView).getReloadInvocations());
    waitTwoSeconds();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void skiponceIsConsumedAndReported() {
    launch();
    // skiponce is consumed: the store no longer holds it and it is not reported as owned.
    buy("skiponce");
    assertEquals("purchaseCallback()", lastScript());
    assertTrue(storePurchases().isEmpty());
    assertFalse(billing.alreadyPurchased("skiponce"));
  }

  @Test
  public void restoreStoresWhatTheStoreHoldsAndTheNagSellsAdfree() {
    launch();
    // The nag appears within two seconds; its positive button buys adfree, and idle runs the
    // queued work.
    waitTwoSeconds();
    BillingClient.addProductForTesting("adfree", "$1.99", 1990000);
    BillingClient.approveNextPurchaseForTesting();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, storePurchases().size());

    // Clearing the local "purchases" record shows that restore rebuilds it from the store.
    activity.getSharedPreferences("purchases", 0).edit().clear().commit();
    billing.forceRestoreTransactions();
    assertTrue(billing.alreadyPurchased("adfree"));
  }

  @Test
  public void consumedPurchaseIsRevokedAndTheGameRestarts() {
    launch();
    buy("adfree");
    // Revoking brings the ad back, and restartGame() runs two seconds later.
    billing.consumePurchaseForTesting("adfree");
    assertTrue(storePurchases().isEmpty());
    assertFalse(billing.alreadyPurchased("adfree"));
    assertTrue(adShowing());
    waitTwoSeconds();
    assertEquals("restartGame()", lastScript());
  }

  @Test
  public void restoreWithoutConnectionReportsAnError() {
    // After destroy the connection is gone, so a restore reports 'error'.
    launch().pause().stop().destroy();
    billing.forceRestoreTransactions();
    assertEquals("restoreCallback('error')", lastScript());
  }

  @Test
  public void updateAdfreeOverridesTheAd() {
    launch();
    // The override sets both the ad and checkPurchase's answer, whichever way the store stands.
    billing.updateAdfree(true);
    assertFalse(adShowing());
    billing.checkPurchase("adfree");
    assertEquals("checkPurchaseCallback({\"billingSupported\":true,\"adfree\":true})", lastScript());
    billing.updateAdfree(false);
    assertTrue(adShowing());
    billing.checkPurchase("adfree");
    assertEquals("checkPurchaseCallback({\"billingSupported\":true,\"adfree\":false})", lastScript());
  }

  @Test
  public void requestReceiptsSendsThePurchaseTokens() throws Exception {
    launch();
    buy("adfree");
    billing.requestReceipts();
    String script = lastScript();
    assertTrue(script.startsWith("submitReceipts("));
    // Strips "submitReceipts(" and the closing parenthesis to parse the JSON argument.
    JSONObject receipts = new JSONObject(script.substring("submitReceipts(".length(), script.length() - 1));
    assertEquals("com.lanrador.starsarisen", receipts.getString("appId"));
    assertEquals("cog", receipts.getString("company"));
    assertEquals(storePurchases().get(0).getPurchaseToken(), receipts.getJSONObject("iaps").getString("adfree"));
  }

  @Test
  public void withoutAStoreNothingIsSupported() {
    // No store service is registered, so billing is unsupported and purchase gives null.
    create(false).start();
    billing.checkPurchase("adfree skiponce");
    assertEquals("checkPurchaseCallback({\"billingSupported\":false,\"adfree\":false,\"skiponce\":false})", lastScript());
    assertNull(billing.purchase("adfree"));
  }
}
