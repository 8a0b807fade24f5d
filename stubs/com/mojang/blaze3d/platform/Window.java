// Stand-in for Mojang's Window (com.mojang.blaze3d.platform): a headless window of a fixed size (854x480, gui scale 2).
package com.mojang.blaze3d.platform;

public final class Window {
  private int width = 854, height = 480;
  private double guiScale = 2;

  public long getWindow() { return 1L; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
  public int getScreenWidth() { return width; }
  public int getScreenHeight() { return height; }
  public double getGuiScale() { return guiScale; }
  public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
  public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

  // SRG names (1.20.1)
  public long m_85439_() { return getWindow(); }
  public int m_85445_() { return getGuiScaledWidth(); }
  public int m_85446_() { return getGuiScaledHeight(); }
}
