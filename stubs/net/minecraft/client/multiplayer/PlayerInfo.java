// Stand-in for Minecraft's PlayerInfo (net.minecraft.client.multiplayer): a tab-list entry (profile, skin location, model name).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
  private final GameProfile profile;
  private final boolean enforcesSecureChat;

  public PlayerInfo(GameProfile profile, boolean secureChat) {
    this.profile = profile;
    this.enforcesSecureChat = secureChat;
  }

  public GameProfile getProfile() { return profile; }
  /**
   * Always the UUID's default skin in this stub; the game uses the profile's downloaded skin once
   * it is loaded.
   */
  public ResourceLocation getSkinLocation() { return DefaultPlayerSkin.getDefaultSkin(profile.getId()); }
  public String getModelName() { return DefaultPlayerSkin.getSkinModelName(profile.getId()); }

  // SRG names (1.20.1)
  public ResourceLocation m_105337_() { return getSkinLocation(); }
  public String m_105336_() { return getModelName(); }
}
