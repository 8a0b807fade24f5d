// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.renderer.entity): renderers by entity type (players get the wide/slim PlayerRenderer); render draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
  private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
  private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
  private Map<String, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers;
  private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
  private boolean renderHitBoxes;
  private boolean shouldRenderShadow = true;

  /** Registers a factory (Forge's EntityRenderersEvent.RegisterRenderers ends here). */
  public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
    providers.put(type, provider);
    renderers.remove(type);
  }

  /** Launcher entry point: registers what Forge's EntityRenderersEvent.RegisterRenderers collected. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void registerAll(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
    providers.forEach((type, p) -> register((EntityType) type, (EntityRendererProvider) p));
  }

  /** Launcher entry point: builds every registered renderer now (as the game does on resource load), for Forge's AddLayers. */
  public Map<EntityType<?>, EntityRenderer<?>> createRenderers() {
    providers.forEach((type, p) -> renderers.computeIfAbsent(type, t -> p.create(context())));
    return renderers;
  }

  public EntityRendererProvider.Context context() {
    Minecraft mc = Minecraft.getInstance();
    return new EntityRendererProvider.Context(this, mc.getItemRenderer(), itemInHandRenderer, mc.getEntityModels(), mc.font);
  }

  public Map<String, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> getSkinMap() {
    if (playerRenderers == null) {
      playerRenderers = new HashMap<>();
      playerRenderers.put("default", new PlayerRenderer(context(), false));
      playerRenderers.put("slim", new PlayerRenderer(context(), true));
    }
    return playerRenderers;
  }

  @SuppressWarnings("unchecked")
  public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
    if (entity instanceof AbstractClientPlayer p) {
      EntityRenderer<?> r = getSkinMap().get(p.getModelName());
      return (EntityRenderer<? super T>) (r != null ? r : getSkinMap().get("default"));
    }
    EntityType<?> type = entity.getType();
    EntityRenderer<?> r = renderers.get(type);
    if (r == null && providers.containsKey(type)) {
      r = providers.get(type).create(context());
      renderers.put(type, r);
    }
    return (EntityRenderer<? super T>) r;
  }

  public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partial, PoseStack pose,
                                        MultiBufferSource buffers, int light) {}

  public <E extends Entity> int getPackedLightCoords(E entity, float partial) { return LightTexture.FULL_BRIGHT; }

  public boolean shouldRenderHitBoxes() { return renderHitBoxes; }
  public void setRenderHitBoxes(boolean b) { renderHitBoxes = b; }
  public void setRenderShadow(boolean b) { shouldRenderShadow = b; }
  public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }

  // SRG names (1.20.1)
  public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) { return getRenderer(entity); }
  public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partial, PoseStack pose,
                                           MultiBufferSource buffers, int light) {
    render(entity, x, y, z, yaw, partial, pose, buffers, light);
  }
  public <E extends Entity> int m_114394_(E entity, float partial) { return getPackedLightCoords(entity, partial); }
  public boolean m_114377_() { return shouldRenderHitBoxes(); }
  public ItemInHandRenderer m_234586_() { return itemInHandRenderer; }
}
