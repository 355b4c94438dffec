package com.vellario.dreamtree.app;

/**
 * Constraints for creating password.
 */
public class Password {
  /**
   * Allowed password length bounds in characters, inclusive range 6 to 20.
   */
  public static final int MIN_LENGTH = 6;
  public static final int MAX_LENGTH = 20;
}
