// Stand-in for Minecraft's MultiPlayerGameMode (net.minecraft.client.multiplayer): the client's game mode (survival reach).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
  private final Minecraft minecraft;
  private final ClientPacketListener connection;
  private GameType localPlayerMode = GameType.SURVIVAL;

  public MultiPlayerGameMode(Minecraft mc, ClientPacketListener connection) {
    this.minecraft = mc;
    this.connection = connection;
  }

  /**
   * Only stores the mode in this stub; the game's version also updates the local player's
   * abilities for the new mode.
   */
  public void setLocalMode(GameType t) { localPlayerMode = t; }
  public GameType getPlayerMode() { return localPlayerMode; }
  public float getPickRange() { return localPlayerMode == GameType.CREATIVE ? 5.0F : 4.5F; }
  public boolean hasFarPickRange() { return localPlayerMode == GameType.CREATIVE; }

  // SRG names (1.20.1)
  public float m_105286_() { return getPickRange(); }
  public boolean m_105291_() { return hasFarPickRange(); }
}
