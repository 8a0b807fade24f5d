// Stand-in for Minecraft's Tutorial (net.minecraft.client.tutorial): the current step only.
package net.minecraft.client.tutorial;

public class Tutorial {
  private TutorialSteps step = TutorialSteps.NONE;

  public void setStep(TutorialSteps s) { step = s; }
  public TutorialSteps getStep() { return step; }
  public void m_120588_(TutorialSteps s) { setStep(s); }
}
