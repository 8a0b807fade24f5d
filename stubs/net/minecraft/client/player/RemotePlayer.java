// Stand-in for Minecraft's RemotePlayer (net.minecraft.client.player): another player as the client sees it, mirrored from the server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
  public RemotePlayer(ClientLevel level, GameProfile profile) {
    super(level, profile);
  }
}
