// Stand-in for playerAnimator's FirstPersonConfiguration (dev.kosmx.playerAnim.api.firstPerson): which arms/items show in first person.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonConfiguration {
  boolean showRightArm, showLeftArm, showRightItem = true, showLeftItem = true;

  public FirstPersonConfiguration setShowRightArm(boolean v) { showRightArm = v; return this; }
  public FirstPersonConfiguration setShowLeftArm(boolean v) { showLeftArm = v; return this; }
  public FirstPersonConfiguration setShowRightItem(boolean v) { showRightItem = v; return this; }
  public FirstPersonConfiguration setShowLeftItem(boolean v) { showLeftItem = v; return this; }
  public boolean isShowRightArm() { return showRightArm; }
  public boolean isShowLeftArm() { return showLeftArm; }
  public boolean isShowRightItem() { return showRightItem; }
  public boolean isShowLeftItem() { return showLeftItem; }
}
