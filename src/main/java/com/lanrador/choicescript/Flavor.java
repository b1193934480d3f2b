package com.lanrador.choicescript;

/** The app's build flavor. A freebie build treats every product as bought; this app is not one. */
enum Flavor {
  FULL, FREEBIE;

  /**
   * Always FULL here, so isFreebie() is false.
   */
  static Flavor currentFlavor() {
    return FULL;
  }

  boolean isFreebie() {
    return this == FREEBIE;
  }
}
