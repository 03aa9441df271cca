package com.google.android.play.corecommon;

/**
 * Wrapper class for read-only supported resource IDs.
 */
public final class R {

  private R() {}

  /** Wrapper class for read-only supported style resource IDs. */
  public static final class style {

    private style() {}

    public static final int Theme_PlayCore_Transparent = 2131558667;
  }
}
