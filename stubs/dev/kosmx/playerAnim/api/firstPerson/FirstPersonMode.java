// Stand-in for playerAnimator's FirstPersonMode (dev.kosmx.playerAnim.api.firstPerson): no first-person render pass runs headless.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
  NONE, VANILLA, THIRD_PERSON_MODEL, DISABLED;

  private static boolean firstPersonPass;

  public static boolean isFirstPersonPass() { return firstPersonPass; }
  public static void setFirstPersonPass(boolean pass) { firstPersonPass = pass; }
}
