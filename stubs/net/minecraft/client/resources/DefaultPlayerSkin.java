// Stand-in for Minecraft's DefaultPlayerSkin (net.minecraft.client.resources): steve or alex by UUID parity, as the game does.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
  private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/player/wide/steve.png");
  private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/player/slim/alex.png");

  /**
   * Only two skins here, picked by the low bit of the UUID's hash; the game picks among more
   * default skins by that hash.
   */
  private static boolean slim(UUID id) { return (id.hashCode() & 1) == 1; }

  public static ResourceLocation getDefaultSkin() { return STEVE; }
  public static ResourceLocation getDefaultSkin(UUID id) { return slim(id) ? ALEX : STEVE; }
  public static String getSkinModelName(UUID id) { return slim(id) ? "slim" : "default"; }

  public static ResourceLocation m_118627_(UUID id) { return getDefaultSkin(id); }
  public static String m_118629_(UUID id) { return getSkinModelName(id); }
}
