package com.lanrador.choicescript;

/** The in-app purchase bridge, as the activity uses it. */
interface IBilling {
  void onStart();

  void onStop();

  void onDestroy();

  boolean alreadyPurchased(String product);

  /**
   * The tests expect null when the flow is not paid or no store exists.
   */
  String purchase(String product);

  void consumePurchaseForTesting(String product);
}
