package com.alvevo.authcore.devspec.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alvevo.authcore.client.AnimationPass;
import com.alvevo.authcore.client.FiguraCompat;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/**
 * Draws the player's arms and legs as separate upper and lower halves so the animation can
 * bend them at the elbow and knee. {@link #onPre} hides the vanilla limbs; this layer draws
 * the skinned limbs instead, with the main-hand item held in the right hand.
 * <p>
 * Each half is posed on the real {@link ModelPart}, the lower half is rotated by the
 * animation's bend (an {@link Axis} rotation about the limb's midpoint), and the boxes are
 * written straight to a {@link VertexConsumer} from the {@link MultiBufferSource}.
 * <p>
 * Skipped in first person and whenever Figura hides the limbs. Arm width follows the
 * skin's SLIM or WIDE model, like vanilla.
 */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class ReidLimbs extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	public ReidLimbs(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	/** Whether this layer draws the arms in place of the vanilla ones (see {@link #onPre}). */
	public static boolean drawsHands(LivingEntity e) {
		// This check leaves out whether Figura hides the legs, while ours also tests that.
		return ReidAnimBridge.moving(e) && !AnimationPass.firstPerson() && !FiguraCompat.hidesArms(e);
	}

	private static boolean ours(AbstractClientPlayer p) {
		return ReidAnimBridge.moving(p)
				&& !AnimationPass.firstPerson()       // never first person
				&& !FiguraCompat.hidesArms(p)         // Figura owns the arms
				&& !FiguraCompat.hidesLegs(p);        // Figura owns the legs
	}

	/**
	 * Hides the vanilla arms and sleeves, and also the legs and pants unless the animation
	 * leaves the legs free.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPre(RenderLivingEvent.Pre<?, ?> event) {
		if (!(event.getEntity() instanceof AbstractClientPlayer p)
				|| !(event.getRenderer().getModel() instanceof PlayerModel<?> m) || !ours(p)) return;
		// The model parts still carry their pose while hidden, and render reads that pose through
		// translateAndRotate.
		m.rightArm.visible = m.rightSleeve.visible = m.leftArm.visible = m.leftSleeve.visible = false;
		if (!ReidAnimBridge.legsFree(p)) {
			m.rightLeg.visible = m.rightPants.visible = m.leftLeg.visible = m.leftPants.visible = false;
		}
	}

	@Override
	public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing,
					   float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
		// Limbs hidden in onPre are not redrawn for invisible players.
		if (!ours(player) || player.isInvisible()) return;
		PlayerModel<AbstractClientPlayer> m = getParentModel();
		boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
		// For a slim right arm, x moves from -3 to -2, so the inner edge stays at x 1 for both
		// widths.
		float aw = slim ? 3f : 4f;

		// A white-flash fraction of 0 keeps only the hurt tint in the overlay.
		int overlay = LivingEntityRenderer.getOverlayCoords(player, 0f);
		AnimationApplier anim = ((IAnimatedPlayer) player).playerAnimator_getAnimation();

		limb(pose, buffers, light, overlay, m.rightArm, anim.getBend("rightArm"), player, new Limb(
				// u, v, x, z, w, d, top, u2, v2, sleeve layer
				40, 16, slim ? -2f : -3f, -2f, aw, 4f, -2f, 40, 32, PlayerModelPart.RIGHT_SLEEVE),
				player.getMainHandItem());   // the main-hand item is drawn in the right hand
		limb(pose, buffers, light, overlay, m.leftArm, anim.getBend("leftArm"), player, new Limb(
				32, 48, -1f, -2f, aw, 4f, -2f, 48, 48, PlayerModelPart.LEFT_SLEEVE),
				ItemStack.EMPTY);
		// legs are drawn here only when the animation does not leave them free
		if (ReidAnimBridge.legsFree(player)) return;
		limb(pose, buffers, light, overlay, m.rightLeg, anim.getBend("rightLeg"), player, new Limb(
				0, 16, -2f, -2f, 4f, 4f, 0f, 0, 32, PlayerModelPart.RIGHT_PANTS_LEG),
				ItemStack.EMPTY);
		limb(pose, buffers, light, overlay, m.leftLeg, anim.getBend("leftLeg"), player, new Limb(
				16, 48, -2f, -2f, 4f, 4f, 0f, 0, 48, PlayerModelPart.LEFT_PANTS_LEG),
				ItemStack.EMPTY);
	}

	/** Limb box in body pixels + texture origins; {@code x/w/z/d/top} are the base-layer geometry. */
	private record Limb(int u, int v, float x, float z, float w, float d, float top, int u2, int v2,
						PlayerModelPart layer) {
	}

	/** One limb: pivot transform, upper half, angle-axis bend at the midpoint, lower half, held item. */
	private static void limb(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
							 ModelPart part, Pair<Float, Float> bend, AbstractClientPlayer player,
							 Limb l, ItemStack held) {
		// A limb is 12 pixels tall. An arm (top -2) bends at 4 and a leg (top 0) bends at 6.
		float mid = l.top() + 6f;                                // bend at the elbow/knee midpoint
		VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(player.getSkin().texture()));
		pose.pushPose();
		part.translateAndRotate(pose);     // posed like the vanilla part
		// the outer skin layer is drawn only when the player shows that model part
		boolean layer = player.isModelPartShown(l.layer());
		// upper half, unbent
		box(pose, vc, light, overlay, l.u(), l.v(), l, l.top(), mid + 0.5f, 0f, true, false);
		// Both halves run half a pixel past mid (4 to 4.5 on an arm), so the upper and lower boxes
		// overlap at the joint.
		if (layer) {
			box(pose, vc, light, overlay, l.u2(), l.v2(), l, l.top(), mid + 0.5f, LAYER, true, false);
		}
		// lower half, bent about the elbow/knee
		float axis = bend == null ? 0f : bend.getLeft(), angle = bend == null ? 0f : bend.getRight();
		// With no bend data or a near-zero angle, the lower half stays in line with the upper
		// half.
		if (Math.abs(angle) > 1e-4f) {
			// Moves the pivot to the centre of the limb's cross-section at the joint height,
			// rotates, then moves back. Pixels are divided by 16 to get block units.
			pose.translate((l.x() + l.w() / 2f) / 16f, mid / 16f, (l.z() + l.d() / 2f) / 16f);
			// The axis lies in the horizontal plane at angle axis from +X. An axis of 0 bends
			// about X.
			pose.mulPose(Axis.of(new Vector3f((float) Math.cos(axis), 0f, (float) Math.sin(axis)))
					.rotation(angle));
			pose.translate(-(l.x() + l.w() / 2f) / 16f, -mid / 16f, -(l.z() + l.d() / 2f) / 16f);
		}
		// Only the bottom face is drawn here. The joint ends of both halves stay open.
		box(pose, vc, light, overlay, l.u(), l.v(), l, mid, l.top() + H, 0f, false, true);
		if (layer) {
			box(pose, vc, light, overlay, l.u2(), l.v2(), l, mid, l.top() + H, LAYER, false, true);
		}
		// the item is drawn in the lower half's frame, so it follows the limb's bend and swing
		if (!held.isEmpty()) {
			// The item transform stacks on the bent frame and is undone only by the pop below. The
			// offsets come to 0.0625, 0.125 and -0.625 blocks.
			pose.mulPose(Axis.XP.rotationDegrees(-90f));
			pose.mulPose(Axis.YP.rotationDegrees(180f));
			pose.translate(1f / 16f, 0.5f / 4f, -10f / 16f);
			Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer()
					.renderItem(player, held, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
							false, pose, buffers, light);
		}
		// Balances the push above and also drops the item transforms.
		pose.popPose();
	}

	/**
	 * One box from {@code y0} to {@code y1}, grown by {@code grow} on each side, textured with the
	 * player-skin UV layout. Top and bottom faces are drawn only when asked for.
	 */
	private static void box(PoseStack pose, VertexConsumer vc, int light, int overlay, int u,
							int v, Limb l, float y0, float y1, float grow, boolean top,
							boolean bottom) {
		float w = l.w(), d = l.d();
		float x0 = l.x() - grow, x1 = l.x() + w + grow, z0 = l.z() - grow,
				z1 = l.z() + d + grow;
		// Growth extends only the ends that get a face, so the outer layer's open ends stop at the
		// joint.
		float ya = y0 - (top ? grow : 0), yb = y1 + (bottom ? grow : 0);
		// vanilla player-model UV layout
		float tu0 = u, tu1 = u + d, tu2 = u + d + w, tu3 = u + d + w + w, tu4 = u + d + w + d,
				tu5 = u + d + w + d + w;
		// Side rows are offset by the half's distance from the limb top, so each half samples its
		// own part of the skin. For the right arm (v 16, d 4, top -2), the upper half reads rows
		// 20 to 26.5 and the lower half reads rows 26 to 32. Growth never shifts the UVs.
		float vStart = v + d + (y0 - l.top()), vEnd = v + d + (y1 - l.top()); // side rows follow the box
		Matrix4f m = pose.last().pose();
		Matrix3f n = pose.last().normal();
		if (top) quad(vc, m, n, light, overlay, 0, -1, 0, tu1, v, tu2, v + d, x1, ya, z1, x0,
				ya, z1, x0, ya, z0, x1, ya, z0);
		if (bottom) quad(vc, m, n, light, overlay, 0, 1, 0, tu2, v + d, tu3, v, x1, yb, z0, x0, yb,
				z0, x0, yb, z1, x1, yb, z1);
		quad(vc, m, n, light, overlay, -1, 0, 0, tu0, vStart, tu1, vEnd, x0, ya, z0, x0, ya, z1, x0, yb, z1,
				x0, yb, z0);
		quad(vc, m, n, light, overlay, 0, 0, -1, tu1, vStart, tu2, vEnd, x1, ya, z0, x0, ya, z0, x0, yb, z0,
				x1, yb, z0);
		quad(vc, m, n, light, overlay, 1, 0, 0, tu2, vStart, tu4, vEnd, x1, ya, z1, x1, ya, z0, x1, yb, z0,
				x1, yb, z1);
		quad(vc, m, n, light, overlay, 0, 0, 1, tu4, vStart, tu5, vEnd, x0, ya, z1, x1, ya, z1, x1, yb, z1,
				x0, yb, z1);
	}

	/** Outward growth of the outer skin layer, in pixels. */
	private static final float LAYER = 0.25f;

	private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n, int light, int overlay,
							 float nx, float ny, float nz, float u1, float v1, float u2, float v2,
							 float ax, float ay, float az, float bx, float by, float bz, float cx,
							 float cy, float cz, float dx, float dy, float dz) {
		// The normal goes through the pose's normal matrix, so shading follows the bend.
		Vector3f normal = n.transform(new Vector3f(nx, ny, nz));
		// Corners a and d take u2, and b and c take u1. The argument order in box decides which
		// way each face's texture runs.
		vertex(vc, m, normal, light, overlay, ax, ay, az, u2, v1);
		vertex(vc, m, normal, light, overlay, bx, by, bz, u1, v1);
		vertex(vc, m, normal, light, overlay, cx, cy, cz, u1, v2);
		vertex(vc, m, normal, light, overlay, dx, dy, dz, u2, v2);
	}

	private static void vertex(VertexConsumer vc, Matrix4f m, Vector3f normal, int light,
							   int overlay, float x, float y, float z, float u, float v) {
		// Box coordinates are in pixels, and 16 pixels make one block.
		Vector4f p = m.transform(new Vector4f(x / 16f, y / 16f, z / 16f, 1f));
		// The skin is a 64 by 64 texture, so pixel UVs are divided by 64. The colour is opaque
		// white.
		vc.addVertex(p.x(), p.y(), p.z(), 0xFFFFFFFF, u / 64f, v / 64f, overlay, light, normal.x(),
				normal.y(), normal.z());
	}

	private static final float H = 12f;

	// VOICE key bindings (default I, O, P, [, ])
	@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class Setup {
		private Setup() {
		}

		@SubscribeEvent
		public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
			int[] defaults = {GLFW.GLFW_KEY_I, GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_P,
					GLFW.GLFW_KEY_LEFT_BRACKET, GLFW.GLFW_KEY_RIGHT_BRACKET};
			for (int i = 0; i < defaults.length; i++) {
				// VOICE needs at least five slots. The mappings are named rva_voice_1 to
				// rva_voice_5.
				ReidClient.VOICE[i] = new KeyMapping("key.reauthcore.rva_voice_" + (i + 1),
						KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, defaults[i],
						"key.categories.reauthcore");
				event.register(ReidClient.VOICE[i]);
			}
		}

		@SubscribeEvent
		public static void onClientSetup(FMLClientSetupEvent event) {
			// Slot keys 1-4 are Reid's moves while he is armed.
			com.alvevo.authcore.client.SlotTakers.register("reauthcore:rva", com.alvevo.authcore.client.SlotTakers.SPEC,
					0b1111, ReidClient::takesSlots, ReidClient::slot);
			// animations are registered only when the animation library is present
			if (ReidAnimBridge.PRESENT) {
				// enqueueWork runs ReidAnim.register on the main thread instead of the parallel
				// setup thread.
				event.enqueueWork(ReidAnim::register);
			}
		}

		@SubscribeEvent
		@SuppressWarnings({"unchecked", "rawtypes"})
		public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
			// Each skin model has its own renderer, so the wide and the slim renderer each get the
			// layer.
			for (PlayerSkin.Model skin : event.getSkins()) {
				// The layer is added only with the animation library present, because render casts
				// the player to IAnimatedPlayer.
				if (event.getSkin(skin) instanceof PlayerRenderer r && ReidAnimBridge.PRESENT)
					r.addLayer(new ReidLimbs((RenderLayerParent) r));
			}
		}
	}
}
