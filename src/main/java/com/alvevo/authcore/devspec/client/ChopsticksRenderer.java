package com.alvevo.authcore.devspec.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alvevo.authcore.devspec.ChopsticksItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Vector3f;

/** Item renderer for the chopsticks: two sticks, parted around the entity they hold. */
public final class ChopsticksRenderer extends BlockEntityWithoutLevelRenderer {

    public static final ChopsticksRenderer INSTANCE = new ChopsticksRenderer();

    private static final ResourceLocation CHOPSTICK_A =
            ResourceLocation.fromNamespaceAndPath("reauthcore", "item/chopstick_a");
    private static final ResourceLocation CHOPSTICK_B =
            ResourceLocation.fromNamespaceAndPath("reauthcore", "item/chopstick_b");

    /** Length of a stick along its diagonal, in block units. */
    private static final float LENGTH = 1.18f;
    /**
     * About 0.707, one component of a unit vector along the x = y diagonal the sticks lie on.
     */
    private static final float SQRT_HALF = (float) Math.sqrt(0.5);
    /** Axis the sticks tilt about. */
    private static final Vector3f AXIS = new Vector3f(SQRT_HALF, -SQRT_HALF, 0);
    /** Pivot of each stick at its tail end. */
    private static final Vector3f TAIL_A = new Vector3f(
            0.5f - SQRT_HALF * LENGTH / 2, 0.5f - SQRT_HALF * LENGTH / 2, 0.464f);
    /**
     * Offset slightly from A in x and y, and mirrored about z = 0.5 (0.464 and 0.536), so the two
     * sticks never share a plane. For A, 0.5 - 0.707 * 1.18 / 2 is about 0.083.
     */
    private static final Vector3f TAIL_B = new Vector3f(
            0.506f - SQRT_HALF * LENGTH / 2, 0.494f - SQRT_HALF * LENGTH / 2, 0.536f);

    /** Gap between the stick tips as a fraction of the held entity's width, clamped. */
    private static final float GAP_PER_WIDTH = 0.14f;
    private static final float GAP_MIN = 0.04f;
    private static final float GAP_MAX = 0.14f;

    /**
     * One dummy entity per type, reused for every stack and frame in the same level; emptied when
     * the client level changes. If create returns null, nothing
     * is stored and the sticks draw closed.
     */
    private static final Map<EntityType<?>, Entity> SHOWN = new HashMap<>();

    private ChopsticksRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        EntityType<?> held = ChopsticksItem.heldType(stack);
        if (mc.level == null || !SHOWN.isEmpty() && SHOWN.values().iterator().next().level() != mc.level) {
            SHOWN.clear();
        }
        // Example: a held type 0.6 wide gives 0.6 * 0.14 = 0.084, inside [0.04, 0.14]. Each stick
        // then turns atan2(0.042, 1.18), about 0.036 rad (2 degrees).
        Entity shown = held != null && mc.level != null
                ? SHOWN.computeIfAbsent(held, t -> t.create(mc.level)) : null;
        // Closed when nothing is held.
        float gap = shown == null ? 0 : Math.max(GAP_MIN, Math.min(GAP_MAX, held.getWidth() * GAP_PER_WIDTH));
        // Each stick turns about its tail, mirrored so the two part evenly.
        float angle = (float) Math.atan2(gap / 2, LENGTH);

        stick(mc, CHOPSTICK_A, TAIL_A, -angle, stack, pose, buffers, light, overlay);
        stick(mc, CHOPSTICK_B, TAIL_B, angle, stack, pose, buffers, light, overlay);

        if (shown == null) {
            return;
        }
        // Hold the entity between the sticks, toward their tips.
        pose.pushPose();
        // About 0.832 along the diagonal, short of the tips at 0.5 + 0.417 = 0.917.
        pose.translate(0.5f + SQRT_HALF * 0.46999997f, 0.5f + SQRT_HALF * 0.46999997f, 0.5f);
        // Turns the entity's up axis to point back along the diagonal, toward the tails.
        pose.mulPose(Axis.ZP.rotationDegrees(135));
        pose.scale(0.6f, 0.6f, 0.6f);

        // Current and previous rotations are both set, because the shared entity may have been
        // left turned by another frame.
        shown.setYRot(90);
        shown.yRotO = 90;
        shown.setXRot(0);
        shown.xRotO = 0;

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // Shadows are off because there is no ground here. They are restored in finally so a
        // throwing renderer cannot leave world shadows disabled.
        dispatcher.setRenderShadow(false);
        try {
            dispatcher.render(shown, 0, 0, 0, 0, 0, pose, buffers, light);
        } catch (RuntimeException e) {
            // Some entity renderers assume a real, ticked, attached entity.
            SHOWN.remove(held);
        } finally {
            dispatcher.setRenderShadow(true);
        }
        // Runs on the failure path too, so the pose stack stays balanced.
        pose.popPose();
    }

    /** Draws one stick, tilted by {@code angle} about its tail. */
    private static void stick(Minecraft mc, ResourceLocation id, Vector3f tail, float angle,
                              ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // This model is baked only because Models.onRegister registers it.
        BakedModel model = mc.getModelManager().getModel(ModelResourceLocation.standalone(id));
        pose.pushPose();
        // An angle of zero leaves the stick where it is and skips the pivot.
        if (angle != 0) {
            // Translate, rotate, translate back: the stick turns about its tail, not about the
            // origin.
            pose.translate(tail.x, tail.y, tail.z);
            pose.mulPose(Axis.of(AXIS).rotation(angle));
            pose.translate(-tail.x, -tail.y, -tail.z);
        }
        // Cutout, so fully transparent texels of the stick texture are discarded.
        mc.getItemRenderer().renderModelLists(model, stack, light, overlay, pose,
                buffers.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)));
        pose.popPose();
    }

    /**
     * Runs on the mod bus, client side only.
     */
    @EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Models {

        private Models() {
        }

        @SubscribeEvent
        public static void onRegister(ModelEvent.RegisterAdditional event) {
            event.register(ModelResourceLocation.standalone(CHOPSTICK_A));
            event.register(ModelResourceLocation.standalone(CHOPSTICK_B));
        }

        /** From ChopsticksItem.initializeClient, as Forge 1.20.1 hands an item its client extensions. */
        public static void onClientExtensions(java.util.function.Consumer<IClientItemExtensions> event) {
            event.accept(new IClientItemExtensions() {
                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    return INSTANCE;
                }
            });
        }
    }
}
