// Stand-in for Minecraft's AbstractClientPlayer (net.minecraft.client.player): a client-side player with the default skin for its UUID; carries playerAnimator's stack and data (the IAnimatedPlayer methods; the library's mixin, stubs' AnimatedPlayerMixin, adds the interface).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractClientPlayer extends Player {
  public final ClientLevel clientLevel;
  private final AnimationStack animationStack = new AnimationStack();
  private final AnimationApplier animationApplier = new AnimationApplier(animationStack);
  private final Map<ResourceLocation, Object> animationData = new HashMap<>();
  private Vec3 deltaMovementOnPreviousTick = Vec3.ZERO;

  public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
    super(level, profile);
    this.clientLevel = level;
    PlayerAnimationFactory.ANIMATION_DATA_FACTORY.prepareAnimations(this, animationStack);
  }

  public void m_8119_() {
    deltaMovementOnPreviousTick = getDeltaMovement();
    super.m_8119_();
    animationStack.tick();
  }

  public AnimationStack getAnimationStack() { return animationStack; }
  public AnimationApplier playerAnimator_getAnimation() { return animationApplier; }
  public Object playerAnimator_getData(ResourceLocation id) { return animationData.get(id); }
  public void playerAnimator_setData(ResourceLocation id, Object data) { animationData.put(id, data); }

  /**
   * Looks the entry up on every call in this stub; the game's version keeps the first entry it
   * finds.
   */
  protected PlayerInfo getPlayerInfo() {
    Minecraft mc = Minecraft.getInstance();
    return mc == null || mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(getUUID());
  }

  /**
   * Always false in this stub; the game reads spectator or creative from the player's tab-list
   * entry.
   */
  public boolean isSpectator() { return false; }
  public boolean isCreative() { return false; }

  public ResourceLocation getSkinTextureLocation() {
    PlayerInfo info = getPlayerInfo();
    return info == null ? DefaultPlayerSkin.getDefaultSkin(getUUID()) : info.getSkinLocation();
  }

  public String getModelName() {
    PlayerInfo info = getPlayerInfo();
    return info == null ? DefaultPlayerSkin.getSkinModelName(getUUID()) : info.getModelName();
  }

  public Vec3 getDeltaMovementLerped(float partial) {
    Vec3 now = getDeltaMovement();
    Vec3 was = deltaMovementOnPreviousTick;
    return new Vec3(was.x + (now.x - was.x) * partial, was.y + (now.y - was.y) * partial, was.z + (now.z - was.z) * partial);
  }

  // 1.20.2+ form, for the version-B files
  public net.minecraft.client.resources.PlayerSkin getSkin() {
    // Carries no cape, elytra texture or texture URL here, so a profile's cape never comes through
    // this method.
    return new net.minecraft.client.resources.PlayerSkin(getSkinTextureLocation(), null, null, null,
        net.minecraft.client.resources.PlayerSkin.Model.byName(getModelName()), false);
  }

  // SRG names (1.20.1)
  public Vec3 m_272267_(float partial) { return getDeltaMovementLerped(partial); }
  public ResourceLocation m_108560_() { return getSkinTextureLocation(); }
  public String m_108564_() { return getModelName(); }
}
