// Stand-in for Minecraft's LivingEntityRenderer (net.minecraft.client.renderer.entity): a model plus layers; overlay/pose helpers are
// real; render runs Forge's RenderLivingEvent Pre and Post around the model's vertices, the layers and the name tag (nothing is rasterised).
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The pose here only turns, flips and lifts the model. Minecraft also applies the entity's scale,
 * the sleeping, death and upside-down rotations and the shaking. It draws an invisible entity that
 * the player can still see as translucent, where this stub skips it.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
    implements RenderLayerParent<T, M> {
  protected M model;
  protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

  public LivingEntityRenderer(EntityRendererProvider.Context ctx, M model, float shadow) {
    super(ctx);
    this.model = model;
    this.shadowRadius = this.f_114477_ = shadow;
  }

  public final boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

  public M getModel() { return model; }

  @SuppressWarnings("unchecked")
  @Override
  public void render(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
    if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partial, pose, buffers, light))) return;
    pose.pushPose();
    if (!entity.isSpectator()) {
      float bodyYaw = Mth.lerp(partial, entity.yBodyRotO, entity.yBodyRot);
      float headYaw = Mth.lerp(partial, entity.yHeadRotO, entity.yHeadRot);
      float age = entity.tickCount + partial;
      float limbSwing = entity.walkAnimation.position(partial), limbAmount = entity.walkAnimation.speed(partial);
      // the model's space: turned to the body's yaw, y down, feet at the entity's position
      pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
      pose.scale(-1.0F, -1.0F, 1.0F);
      pose.translate(0.0F, -1.501F, 0.0F);
      model.m_6839_(entity, limbSwing, limbAmount, partial);
      model.m_6973_(entity, limbSwing, limbAmount, age, headYaw - bodyYaw, entity.getViewXRot(partial));
      if (!entity.isInvisible()) {
        model.renderToBuffer(pose, buffers.getBuffer(model.renderType(getTextureLocation(entity))), light,
            getOverlayCoords(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
      }
      for (RenderLayer<T, M> layer : layers) {
        layer.m_6494_(pose, buffers, light, entity, limbSwing, limbAmount, partial, age, headYaw - bodyYaw,
            entity.getViewXRot(partial));
      }
    }
    pose.popPose();
    super.render(entity, yaw, partial, pose, buffers, light);
    MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partial, pose, buffers, light));
  }

  @Override
  protected boolean shouldShowName(T entity) {
    Minecraft mc = Minecraft.getInstance();
    return entity != mc.getCameraEntity() && !entity.isInvisibleTo(mc.player)
        && (entity instanceof Player || super.shouldShowName(entity));
  }

  public ResourceLocation getTextureLocation(T entity) { return super.getTextureLocation(entity); }

  public static int getOverlayCoords(LivingEntity e, float whiteOverlay) {
    return OverlayTexture.pack(OverlayTexture.u(whiteOverlay), OverlayTexture.v(e.hurtTime > 0 || e.deathTime > 0));
  }

  public static boolean isEntityUpsideDown(LivingEntity e) {
    if (e instanceof Player || e.hasCustomName()) {
      String s = e instanceof Player p ? p.getGameProfile().getName()
          : net.minecraft.ChatFormatting.stripFormatting(e.getName().getString());
      return "Dinnerbone".equals(s) || "Grumm".equals(s);
    }
    return false;
  }

  // SRG names (1.20.1)
  public M m_7200_() { return getModel(); }
  public static int m_115338_(LivingEntity e, float whiteOverlay) { return getOverlayCoords(e, whiteOverlay); }
  public static boolean m_194453_(LivingEntity e) { return isEntityUpsideDown(e); }
}
