/*
 * Draws players, ragdolls and detached limbs as voxel grids, reading shell, flesh, skeleton and
 * blood masks from the client damage state found by the entity's UUID. Each drawing entry point
 * sets the blood tint in shared static state and builds a buffer source over four static builders.
 * It then brings the pose stack into each bone's space, either from the live model posed here or
 * from a stored snapshot matrix, and hands every part to one common stage: flesh and bone cubes,
 * then skin or blood faces, the skin overlay and an optional debug box. Exposed shell faces are
 * cached per damage state and part, and the same cache shapes the voxel armour, which grows in
 * from the middle of each side. Camera distance picks a detail level that drops interior geometry,
 * blood colour and overlays, while render and poseOnBone also lower the body toward missing leg
 * rows and smooth that offset per player over time.
 */
package com.alvevo.authcore.voxel.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.cinema.client.CinemaPoses;
import com.alvevo.authcore.voxel.BloodShades;
import com.alvevo.authcore.voxel.client.ClientVoxelModelManager;
import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;
import com.alvevo.authcore.voxel.common.VoxelPoseSnapshot;
import com.alvevo.authcore.voxel.common.VoxelSkeletonData;
import com.alvevo.authcore.voxel.common.entity.DetachedBodyPartEntity;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ForgeHooksClient;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renderer voxel del giocatore danneggiato. Ogni parte resta nella transform della sua bone e
 * disegna carne, ossa, pelle e sangue a partire dai mask del damage state.
 */
public final class VoxelPlayerRenderer {
    /**
     * Flat texture for every untextured voxel: bone and blood faces sample it with UVs 0..1, and
     * the vertex colour carries the per-voxel colour computed in this class.
     */
    private static final ResourceLocation VOXEL_TEXTURE =
            new ResourceLocation("reauthcore:textures/misc/voxel_white.png");
    /** Lato dell'atlante skin, in texel. */
    private static final float SKIN_ATLAS_SIZE = 64.0F;
    /** Espansione del layer esterno dello skin, in pixel del modello. */
    private static final float OUTER_LAYER_EXPANSION = 0.25F;

    /**
     * Progresso di crescita per la corazza voxel di uno slot, 0 nulla e 1 completamente chiusa.
     * Di default vale 1, quindi la corazza e' pienamente costruita.
     */
    public static ArmorGrowth armorGrowth = (player, slot, partialTick) -> 1.0F;

    /** Predicato per forzare il rendering voxel di un giocatore a prescindere dal suo stato. */
    public static Predicate<AbstractClientPlayer> forceVoxel = player -> false;
    /**
     * Espansione della corazza voxel sopra skin e overlay, in pixel: esterna per elmo, petto e
     * stivali, interna per i gambali.
     */
    private static final float ARMOR_OUTER_EXPANSION = 0.75F;
    /**
     * Leggings are drawn at this offset and every other slot at ARMOR_OUTER_EXPANSION, both in
     * model pixels. Leggings and boots both cover the legs, so boots at 0.75 sit outside leggings
     * at 0.5, and the chest piece sits outside leggings on the body.
     */
    private static final float ARMOR_INNER_EXPANSION = 0.5F;

    /**
     * Builder dedicati al voxel renderer, separati da quelli del client. Sono condivisi
     * staticamente fra tutte le chiamate.
     */
    private static final BufferBuilder BONE_BUILDER = new BufferBuilder(256);
    /**
     * Gets the skin faces for the texture passed to ownBuffers. A new map is built on each call,
     * but these same builder instances are reused every time.
     */
    private static final BufferBuilder SKIN_BUILDER = new BufferBuilder(256);
    /**
     * Gets the solid blood faces, which use the flat voxel texture with per-vertex colour and
     * alpha.
     */
    private static final BufferBuilder BLOOD_BUILDER = new BufferBuilder(256);
    /**
     * Fallback passed to the buffer source for any render type other than the three fixed ones.
     */
    private static final BufferBuilder SPARE_BUILDER = new BufferBuilder(256);

    /**
     * Squared, so detailFor can compare against a squared distance without a square root: 144
     * means 12 blocks.
     */
    private static final double MEDIUM_DETAIL_DISTANCE_SQR = 12.0D * 12.0D;
    /**
     * 576 means 24 blocks; at or beyond it detail drops to LOW.
     */
    private static final double LOW_DETAIL_DISTANCE_SQR = 24.0D * 24.0D;
    /**
     * Source di buffer proprio delle parti voxel, distinto da quello vanilla: bone, skin e sangue
     * hanno ciascuno il proprio builder.
     */
    private static MultiBufferSource.BufferSource ownBuffers(ResourceLocation skinTexture) {
        // A LinkedHashMap keeps the fixed render types in insertion order: bone, skin, blood. The
        // callers ask for exactly these three types, so each consumer they get back writes into
        // its own static builder.
        Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
        fixed.put(RenderType.m_110458_(VOXEL_TEXTURE), BONE_BUILDER);
        fixed.put(RenderType.m_110473_(skinTexture), SKIN_BUILDER);
        fixed.put(RenderType.m_110473_(VOXEL_TEXTURE), BLOOD_BUILDER);
        return MultiBufferSource.m_109900_(fixed, SPARE_BUILDER);
    }

    /**
     * Cache delle facce esposte dello shell per parte, keyata su {@link VoxelDamageState} con
     * riferimenti deboli. Viene ricostruita quando cambia l'hash dello shell.
     */
    private static final WeakHashMap<VoxelDamageState, SkinGeometryCache[]> SKIN_GEOMETRY_CACHE =
            new WeakHashMap<>();

    /**
     * Tinta del sangue per il pass corrente, letta da {@code bloodColor(byte)} e
     * {@code boneBloodColor(byte, int)} e ripristinata all'uscita. rowMin e rowMax limitano le
     * righe disegnate.
     */
    private static int currentTint = 0;
    /**
     * Inclusive y range read by renderSolidMask and renderSkinMaskCached. Only renderEntityBone
     * narrows it, and it resets both in its finally block, so every other path draws every row.
     */
    private static int rowMin = 0;
    /**
     * Integer.MAX_VALUE means no upper limit; renderSolidMask clamps it to sizeY - 1.
     */
    private static int rowMax = Integer.MAX_VALUE;

    /**
     * Private, so the class is used only through its static members.
     */
    private VoxelPlayerRenderer() {
    }

    /**
     * Renderizza una singola parte voxel su un'entita' qualsiasi, limitata alle righe fromRow..toRow.
     * Restituisce false se l'entita' non ha danni.
     */
    public static boolean renderEntityBone(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int overlay,
                                               LivingEntity entity, ResourceLocation skin,
                                               VoxelBodyPart part, int fromRow, int toRow,
                                               float pivotDx, float pivotDy) {
        // State is looked up by the entity's UUID. When it reports no damage nothing is drawn, no
        // static state is touched, and the false return leaves the entity to the caller.
        VoxelDamageState state = VoxelDamageManager.clientState(entity.m_20148_());
        if (!state.hasDamage()) return false;
        // The tint is saved and restored in finally, so a call made while another voxel render is
        // running leaves the outer tint intact.
        int previousTint = currentTint;
        currentTint = state.bloodTint();
        MultiBufferSource.BufferSource own = ownBuffers(skin);
        try {
            // Each consumer is requested with the same render type that ownBuffers registered, so
            // it writes into the matching static builder.
            VertexConsumer boneConsumer = own.m_6299_(RenderType.m_110458_(VOXEL_TEXTURE));
            VertexConsumer skinConsumer = own.m_6299_(RenderType.m_110473_(skin));
            VertexConsumer bloodConsumer = own.m_6299_(RenderType.m_110473_(VOXEL_TEXTURE));
            // Narrows the rows drawn. A range of 4..7, for example, makes renderSolidMask loop y
            // only over 4, 5, 6 and 7, and makes renderSkinMaskCached drop faces whose y lies
            // outside it.
            rowMin = fromRow;
            rowMax = toRow;
            poseStack.m_85836_();
            // Flips X and Y as the player root transform does, so voxel coordinates keep the
            // orientation they have on the live model.
            poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
            // Pivot offsets are in model pixels and dividing by 16 turns them into blocks. This
            // translate comes after the flip, so -pivotDx/16 moves the part by +pivotDx/16 along
            // the caller's X axis, and likewise for Y.
            poseStack.m_252880_(-pivotDx / 16.0F, -pivotDy / 16.0F, 0.0F);
            // No line consumer is passed, so this path never draws the debug hitbox. Skin layers
            // use the wide arm and the fixed mask 127, and the detail level follows the entity's
            // distance from the camera.
            renderCurrentTransformedPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, null, packedLight, overlay, part,
                    state.shell(part), state.flesh(part), state.skeleton(part), state.blood(part),
                    skinLayers(false, 127, part),
                    detailFor(entity.m_20182_()), state);
            poseStack.m_85849_();
        } finally {
            // Runs even if drawing throws: the full row range comes back, the own buffers are
            // flushed and the previous tint is restored.
            rowMin = 0;
            rowMax = Integer.MAX_VALUE;
            own.m_109911_();
            currentTint = previousTint;
        }
        // True means the part was drawn into the own buffers, which were flushed before returning.
        return true;
    }

    /**
     * Renderizza il player usando il damage state sincronizzato dal server.
     */
    public static void render(AbstractClientPlayer player, PlayerRenderer renderer,
                              float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        VoxelDamageState state = VoxelDamageManager.clientState(player.m_20148_());
        render(player, renderer, partialTick, poseStack, bufferSource, packedLight, state);
    }

    /**
     * Renderizza il player passando un damage state esplicito.
     */
    public static void render(AbstractClientPlayer player, PlayerRenderer renderer,
                              float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                              VoxelDamageState state) {
        // The tint is saved before anything else so the finally block can restore it; a null state
        // gives tint 0.
        int previousTint = currentTint;
        currentTint = state == null ? 0 : state.bloodTint();
        // The player's texture from m_108560_ is bound to the skin builder, and the skin consumer
        // below requests that same type.
        MultiBufferSource.BufferSource own = ownBuffers(player.m_108560_());
        try {
            // prepareModel writes visibility, arm poses and rotations straight into the renderer's
            // own model, and every bone transform below reads those values.
            PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
            ModelAnimation animation = prepareModel(model, player, partialTick);
            // Detail is decided once per call from the entity position and applies to all six
            // parts and to the armour.
            RenderDetail detail = detailFor(player.m_20182_());
            VertexConsumer boneConsumer = own.m_6299_(RenderType.m_110458_(VOXEL_TEXTURE));
            VertexConsumer skinConsumer = own.m_6299_(RenderType.m_110473_(player.m_108560_()));
            VertexConsumer bloodConsumer = own.m_6299_(RenderType.m_110473_(VOXEL_TEXTURE));
            // Debug lines go to the caller's buffer source rather than the own one, and only when
            // the dispatcher's hitbox flag is on. Otherwise null makes the common stage skip them.
            VertexConsumer lineConsumer = Minecraft.m_91087_().m_91290_().m_114377_()
                    ? bufferSource.m_6299_(RenderType.m_110504_()) : null;
            // Overlay value from the vanilla living-entity helper with 0 as its second argument;
            // flesh, bone and skin faces all carry it.
            int overlay = LivingEntityRenderer.m_115338_(player, 0.0F);

            // One push covers the root transform, the lowering offset and every part, armour piece
            // and item below, so all of them move together.
            poseStack.m_85836_();
            // The root transform uses the interpolated body yaw and age from the animation, so the
            // parts line up with the pose prepareModel just set.
            applyRootTransform(player, partialTick, poseStack, animation.bodyRot, animation.ageInTicks);
            // appoggio gives the target from the empty bottom rows of the legs, and
            // appoggioMorbido moves the applied value toward it by at most 0.07 per tick.
            float posa = appoggioMorbido(player, appoggio(state, player), partialTick);
            // Model +Y points down after the root flip, and dividing by 0.9375 cancels the root
            // scale. A target of 1/16 block becomes 0.0667 model units, which scale back to
            // exactly 0.0625 blocks.
            if (posa > 0.0F) poseStack.m_252880_(0.0F, posa / 0.9375F, 0.0F);
            // Each part gets its own bone transform and its own four masks from the state, in the
            // same order the ragdoll path uses: head, body, right arm, left arm, right leg, left
            // leg.
            renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay,
                    model.f_102808_, VoxelBodyPart.HEAD, state.shell(VoxelBodyPart.HEAD), state.flesh(VoxelBodyPart.HEAD),
                    state.skeleton(VoxelBodyPart.HEAD), state.blood(VoxelBodyPart.HEAD),
                    skinLayers(player, VoxelBodyPart.HEAD), detail, state);
            renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay,
                    model.f_102810_, VoxelBodyPart.BODY, state.shell(VoxelBodyPart.BODY), state.flesh(VoxelBodyPart.BODY),
                    state.skeleton(VoxelBodyPart.BODY), state.blood(VoxelBodyPart.BODY),
                    skinLayers(player, VoxelBodyPart.BODY), detail, state);
            renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay,
                    model.f_102811_, VoxelBodyPart.RIGHT_ARM, state.shell(VoxelBodyPart.RIGHT_ARM), state.flesh(VoxelBodyPart.RIGHT_ARM),
                    state.skeleton(VoxelBodyPart.RIGHT_ARM), state.blood(VoxelBodyPart.RIGHT_ARM),
                    skinLayers(player, VoxelBodyPart.RIGHT_ARM), detail, state);
            renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay,
                    model.f_102812_, VoxelBodyPart.LEFT_ARM, state.shell(VoxelBodyPart.LEFT_ARM), state.flesh(VoxelBodyPart.LEFT_ARM),
                    state.skeleton(VoxelBodyPart.LEFT_ARM), state.blood(VoxelBodyPart.LEFT_ARM),
                    skinLayers(player, VoxelBodyPart.LEFT_ARM), detail, state);
            renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay,
                    model.f_102813_, VoxelBodyPart.RIGHT_LEG, state.shell(VoxelBodyPart.RIGHT_LEG), state.flesh(VoxelBodyPart.RIGHT_LEG),
                    state.skeleton(VoxelBodyPart.RIGHT_LEG), state.blood(VoxelBodyPart.RIGHT_LEG),
                    skinLayers(player, VoxelBodyPart.RIGHT_LEG), detail, state);
            renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay,
                    model.f_102814_, VoxelBodyPart.LEFT_LEG, state.shell(VoxelBodyPart.LEFT_LEG), state.flesh(VoxelBodyPart.LEFT_LEG),
                    state.skeleton(VoxelBodyPart.LEFT_LEG), state.blood(VoxelBodyPart.LEFT_LEG),
                    skinLayers(player, VoxelBodyPart.LEFT_LEG), detail, state);
            // Armour and held items go to the caller's vanilla buffer source instead of the own
            // builders, and they are drawn under the same lowered root pose.
            renderArmor(player, model, poseStack, bufferSource, packedLight, overlay, state, detail, partialTick);
            renderHeldItems(player, model, poseStack, bufferSource, packedLight);
            poseStack.m_85849_();
        } finally {
            own.m_109911_();
            currentTint = previousTint;
        }
    }

    /**
     * Renderizza il ragdoll voxel usando lo snapshot interpolato client-side.
     *
     * <p>Le parti usano direttamente le matrici dello snapshot, senza la root transform del player.
     * Le parti non visibili del ragdoll vengono saltate.</p>
     */
    public static void renderRagdoll(PlayerRagdollEntity ragdoll, float partialTick,
                                     ResourceLocation skinTexture, boolean slim, int modelPartMask,
                                     PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The snapshot is interpolated for this frame. When none is available nothing is drawn and
        // no static state is touched.
        VoxelPoseSnapshot snapshot = ragdoll.interpolatedPose(partialTick);
        if (snapshot == null) return;
        // Damage is looked up by the ragdoll entity's own UUID.
        VoxelDamageState state = VoxelDamageManager.clientState(ragdoll.m_20148_());
        int previousTint = currentTint;
        currentTint = state == null ? 0 : state.bloodTint();
        MultiBufferSource.BufferSource own = ownBuffers(skinTexture);
        try {
            RenderDetail detail = detailFor(ragdoll.m_20182_());
            VertexConsumer boneConsumer = own.m_6299_(RenderType.m_110458_(VOXEL_TEXTURE));
            VertexConsumer skinConsumer = own.m_6299_(RenderType.m_110473_(skinTexture));
            VertexConsumer bloodConsumer = own.m_6299_(RenderType.m_110473_(VOXEL_TEXTURE));
            VertexConsumer lineConsumer = Minecraft.m_91087_().m_91290_().m_114377_()
                    ? bufferSource.m_6299_(RenderType.m_110504_()) : null;
            // Ragdolls and detached parts use the fixed overlay constant, not one computed for the
            // entity.
            int overlay = OverlayTexture.f_118083_;
            // Each call checks the ragdoll's visibility for its part first, so a part that is not
            // visible costs nothing.
            renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer,
                    packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.HEAD, detail);
            renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer,
                    packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.BODY, detail);
            renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer,
                    packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.RIGHT_ARM, detail);
            renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer,
                    packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.LEFT_ARM, detail);
            renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer,
                    packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.RIGHT_LEG, detail);
            renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer,
                    packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.LEFT_LEG, detail);
        } finally {
            own.m_109911_();
            currentTint = previousTint;
        }
    }

    /**
     * Renderizza un segmento staccato nel suo spazio snapshot, con la stessa pipeline delle parti
     * del ragdoll.
     */
    public static void renderDetachedBodyPart(DetachedBodyPartEntity bodyPart, float partialTick,
                                              ResourceLocation skinTexture, boolean slim, int modelPartMask,
                                              PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // A null snapshot draws nothing. Otherwise only the part returned by bodyPart() is read,
        // from both the snapshot and the damage state.
        VoxelPoseSnapshot snapshot = bodyPart.interpolatedPose(partialTick);
        if (snapshot == null) return;
        VoxelDamageState state = VoxelDamageManager.clientState(bodyPart.m_20148_());
        int previousTint = currentTint;
        currentTint = state == null ? 0 : state.bloodTint();
        MultiBufferSource.BufferSource own = ownBuffers(skinTexture);
        try {
            RenderDetail detail = detailFor(bodyPart.m_20182_());
            VertexConsumer boneConsumer = own.m_6299_(RenderType.m_110458_(VOXEL_TEXTURE));
            VertexConsumer skinConsumer = own.m_6299_(RenderType.m_110473_(skinTexture));
            VertexConsumer bloodConsumer = own.m_6299_(RenderType.m_110473_(VOXEL_TEXTURE));
            VertexConsumer lineConsumer = Minecraft.m_91087_().m_91290_().m_114377_()
                    ? bufferSource.m_6299_(RenderType.m_110504_()) : null;
            int overlay = OverlayTexture.f_118083_;
            VoxelBodyPart part = bodyPart.bodyPart();
            // renderSnapshotPart returns early when the snapshot holds no data for this part.
            renderSnapshotPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay,
                    snapshot.part(part), part, state.shell(part), state.flesh(part),
                    state.skeleton(part), state.blood(part),
                            skinLayers(slim, modelPartMask, part), detail, state);
        } finally {
            own.m_109911_();
            currentTint = previousTint;
        }
    }

    /**
     * Se vero, l'appoggio sulle gambe non viene calcolato per questo giocatore. Di default falso.
     */
    public static Predicate<AbstractClientPlayer> gambeAltrui = player -> false;

    /** Passo massimo dell'appoggio morbido per tick. */
    private static final float VELOCITA_APPOGGIO = 0.07F;

    /**
     * Porta il PoseStack nello spazio di una singola bone del player, con la stessa pipeline di
     * root transform e appoggio usata dal renderer.
     */
    public static void poseOnBone(AbstractClientPlayer player, PlayerRenderer renderer, float partialTick,
                                       PoseStack poseStack, VoxelBodyPart part) {
        // The model is animated exactly as render does it, so the bone transform obtained here
        // matches the drawn voxel part.
        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
        ModelAnimation animation = prepareModel(model, player, partialTick);
        // No push is made: the root transform, the lowering offset and the bone transform all stay
        // on the caller's stack, so the caller must push before and pop after.
        applyRootTransform(player, partialTick, poseStack, animation.bodyRot, animation.ageInTicks);
        // Calling this and render in the same frame advances the shared smoothing state only once,
        // because the second call sees zero elapsed ticks.
        float posa = appoggioMorbido(player, appoggio(VoxelDamageManager.clientState(player.m_20148_()), player), partialTick);
        if (posa > 0.0F) poseStack.m_252880_(0.0F, posa / 0.9375F, 0.0F);
        // Maps the part to its model bone; the switch has no default, so it covers each of the six
        // parts.
        ModelPart bone = switch (part) {
            case HEAD -> model.f_102808_;
            case BODY -> model.f_102810_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_LEG -> model.f_102813_;
            case LEFT_LEG -> model.f_102814_;
        };
        // The bone's own transform is applied last, leaving the stack in bone space.
        bone.m_104299_(poseStack);
    }

    /**
     * Cattura il pose snapshot con la stessa animation pipeline del renderer. L'output
     * corrisponde alla transform di ogni bone, inclusa root e scala 0.9375F.
     *
     * @param player il client player sorgente
     * @param renderer il renderer del player da cui prendere il modello
     * @param partialTick il partial tick della frame di rendering corrente
     * @return snapshot delle matrici delle sei parti
     */
    public static VoxelPoseSnapshot captureRenderedPose(AbstractClientPlayer player,
                                                        PlayerRenderer renderer,
                                                        float partialTick) {
        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
        ModelAnimation animation = prepareModel(model, player, partialTick);
        // A fresh stack starts from identity, so the captured matrices are relative to the entity
        // origin and include neither the camera nor the caller's transforms.
        PoseStack poseStack = new PoseStack();
        // Unlike render and poseOnBone, no lowering offset from appoggio is added, so snapshots
        // hold the unlowered body.
        applyRootTransform(player, partialTick, poseStack, animation.bodyRot, animation.ageInTicks);
        // Indexed by part ordinal and sized to the number of parts; each slot is filled below.
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        // capturePart pushes and pops around each bone, so every bone is captured over the same
        // root transform rather than nested in the previous one.
        parts[VoxelBodyPart.HEAD.ordinal()] = capturePart(poseStack, model.f_102808_);
        parts[VoxelBodyPart.BODY.ordinal()] = capturePart(poseStack, model.f_102810_);
        parts[VoxelBodyPart.RIGHT_ARM.ordinal()] = capturePart(poseStack, model.f_102811_);
        parts[VoxelBodyPart.LEFT_ARM.ordinal()] = capturePart(poseStack, model.f_102812_);
        parts[VoxelBodyPart.RIGHT_LEG.ordinal()] = capturePart(poseStack, model.f_102813_);
        parts[VoxelBodyPart.LEFT_LEG.ordinal()] = capturePart(poseStack, model.f_102814_);
        // Body yaw is stored alongside the six matrices.
        return new VoxelPoseSnapshot(animation.bodyRot, parts);
    }

    /**
     * Render di una parte player nello spazio della sua bone del modello.
     */
    private static void renderPart(PoseStack poseStack, VertexConsumer boneConsumer, VertexConsumer skinConsumer,
            VertexConsumer bloodConsumer, VertexConsumer lineConsumer, int packedLight, int overlay,
            ModelPart modelPart, VoxelBodyPart part, BitSet shellMask, BitSet fleshMask, BitSet skeletonMask,
            byte[] bloodMask, SkinLayers skinLayers, RenderDetail detail, VoxelDamageState damageState) {
        // The push limits the bone transform to this part, and the pop restores root space for the
        // next part.
        poseStack.m_85836_();
        modelPart.m_104299_(poseStack);
        renderCurrentTransformedPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay,
                part, shellMask, fleshMask, skeletonMask, bloodMask, skinLayers, detail, damageState);
        poseStack.m_85849_();
    }

    /**
     * Render di una parte voxel dallo snapshot: la matrice salvata sostituisce la transform della
     * bone. Non fa nulla se la parte manca dallo snapshot.
     */
    private static void renderSnapshotPart(PoseStack poseStack, VertexConsumer boneConsumer, VertexConsumer skinConsumer,
            VertexConsumer bloodConsumer, VertexConsumer lineConsumer, int packedLight, int overlay,
            VoxelPoseSnapshot.PartData partData, VoxelBodyPart part, BitSet shellMask, BitSet fleshMask, BitSet skeletonMask,
            byte[] bloodMask, SkinLayers skinLayers, RenderDetail detail, VoxelDamageState damageState) {
        // A missing part is skipped before any push, so the stack is left untouched.
        if (partData == null) return;
        poseStack.m_85836_();
        // The stored floats are copied into a new Matrix4f and applied onto the current pose, so
        // whatever transform the caller set up stays underneath.
        poseStack.m_252931_(new Matrix4f().set(partData.matrixCopy()));
        renderCurrentTransformedPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay,
                part, shellMask, fleshMask, skeletonMask, bloodMask, skinLayers, detail, damageState);
        poseStack.m_85849_();
    }

    /**
     * Ragdoll-only wrapper: after a visibility check it reads the part's matrix and masks from the
     * snapshot and the state, and delegates.
     */
    private static void renderVisibleSnapshotPart(PlayerRagdollEntity ragdoll, PoseStack poseStack, VertexConsumer boneConsumer,
            VertexConsumer skinConsumer, VertexConsumer bloodConsumer, VertexConsumer lineConsumer,
            int packedLight, int overlay, boolean slim, int modelPartMask, VoxelPoseSnapshot snapshot,
            VoxelDamageState state, VoxelBodyPart part, RenderDetail detail) {
        if (!ragdoll.isPartVisible(part)) return;
        renderSnapshotPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer,
                packedLight, overlay, snapshot.part(part), part, state.shell(part),
                state.flesh(part), state.skeleton(part), state.blood(part),
                skinLayers(slim, modelPartMask, part), detail, state);
    }

    /**
     * Stage di rendering comune a {@link #renderPart} e {@link #renderSnapshotPart}, con il PoseStack
     * gia' nello spazio della parte.
     *
     * <p>Carne e ossa solo se lo shell non e' intatto e il dettaglio non e' LOW, poi skin o sangue,
     * l'overlay skin in HIGH e infine l'hitbox di debug.</p>
     *
     * @param lineConsumer opzionale, null salta l'hitbox
     */
    private static void renderCurrentTransformedPart(PoseStack poseStack, VertexConsumer boneConsumer, VertexConsumer skinConsumer,
            VertexConsumer bloodConsumer, VertexConsumer lineConsumer, int packedLight, int overlay, VoxelBodyPart part,
            BitSet shellMask, BitSet fleshMask, BitSet skeletonMask, byte[] bloodMask, SkinLayers skinLayers,
            RenderDetail detail, VoxelDamageState damageState) {
        // Per-part skeleton data supplies bone colours by voxel index. It is fetched even when the
        // bone pass below is skipped.
        VoxelSkeletonData skeletonData = ClientVoxelModelManager.modelFor(part);
        // An intact shell hides everything inside, so flesh and bone are drawn only when some
        // shell voxel is missing and detail is HIGH or MEDIUM. Flesh faces are hidden by
        // neighbouring flesh, shell or skeleton voxels, and both passes write to the bone
        // consumer.
        if (detail != RenderDetail.LOW && !part.isShellIntact(shellMask)) {
            // Livello 1 flesh. La funzione di colore consulta il blood mask
            // localmente per ogni voxel.
            renderSolidMask(poseStack, boneConsumer, packedLight, overlay,
                    part, fleshMask, (bodyPart, x, y, z, index) -> fleshColor(bodyPart, x, y, z, index, bloodMask),
                            1.0F, 0.0F, shellMask, skeletonMask);
            // Bone faces are hidden by neighbouring bone and flesh, but not by the shell. Colours
            // come from the skeleton data, with VoxelBodyPart.BONE_COLOR as its second argument,
            // and blood is then splashed onto a subset of voxels.
            renderSolidMask(poseStack, boneConsumer, packedLight, overlay,
                    part, skeletonMask, (bodyPart, x, y, z, index) -> bloodyBoneColor(skeletonData.colorAt(index, VoxelBodyPart.BONE_COLOR), bodyPart, x, y, z, index, bloodMask),
                    1.0F, 0.0F, fleshMask);
        }

        // Blood replaces the skin colour only at HIGH detail; at MEDIUM and LOW, bloodied shell
        // faces keep the skin texture.
        boolean applyBlood = detail == RenderDetail.HIGH;
        // The base pass never hides bloodied voxels; only the overlay pass below does.
        boolean hideBloodVoxels = false;
        // Base skin layer with zero expansion, so each exposed shell face sits flush with its
        // voxel.
        renderSkinMaskCached(poseStack, skinConsumer, bloodConsumer, packedLight, overlay, damageState, part, shellMask, bloodMask,
                skinLayers.base(), applyBlood, hideBloodVoxels, 1.0F, 0.0F, detail);
        // The overlay needs HIGH detail and an enabled model part. It reuses the same exposed-face
        // cache pushed 0.25 pixel outward, and it skips voxels with blood so the blood on the base
        // layer stays visible.
        if (detail == RenderDetail.HIGH && skinLayers.overlay() != null) {
            // Overlay skin espanso, senza i voxel insanguinati.
            renderSkinMaskCached(poseStack, skinConsumer, bloodConsumer, packedLight, overlay, damageState, part, shellMask, bloodMask,
                    skinLayers.overlay(),
                    false, true, 1.0F,
                    OUTER_LAYER_EXPANSION, detail);
        }

        // Hitbox di debug, solo se attive nel dispatcher.
        if (lineConsumer != null && detail != RenderDetail.LOW) renderPartHitbox(poseStack, lineConsumer, part);
    }

    /**
     * Cattura la matrice della bone sopra la transform corrente, senza alterare il PoseStack.
     */
    private static VoxelPoseSnapshot.PartData capturePart(PoseStack poseStack, ModelPart modelPart) {
        // The push and pop around the bone transform return the caller's stack unchanged after the
        // capture.
        poseStack.m_85836_();
        modelPart.m_104299_(poseStack);
        float[] matrix = new float[16];
        // The current pose matrix is copied into a new Matrix4f and written out as 16 floats in
        // JOML's column-major order.
        new Matrix4f(poseStack.m_85850_().m_252922_()).get(matrix);
        poseStack.m_85849_();
        return new VoxelPoseSnapshot.PartData(matrix);
    }

    /**
     * Livello di dettaglio in base alla distanza dalla camera; sempre HIGH se il config lo rende
     * illimitato.
     */
    private static RenderDetail detailFor(Vec3 entityPos) {
        // With the unlimited option every entity is drawn at HIGH, whatever its distance.
        if (CoreConfig.voxelUnlimited()) return RenderDetail.HIGH;
        Vec3 cameraPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Squared distance from camera to entity. At 15 blocks it is 225, which is at least 144
        // but below 576, so MEDIUM is returned.
        double distanceSqr = cameraPos.m_82557_(entityPos);
        if (distanceSqr >= LOW_DETAIL_DISTANCE_SQR) return RenderDetail.LOW;
        if (distanceSqr >= MEDIUM_DETAIL_DISTANCE_SQR) return RenderDetail.MEDIUM;
        return RenderDetail.HIGH;
    }

    /**
     * Renderizza gli item in mano destra e sinistra in terza persona, dopo le bone, con il modello
     * gia' in posa.
     */
    private static void renderHeldItems(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                                         PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The right and left arms get the main-hand or off-hand stack depending on the main arm,
        // so a left-handed player shows the main-hand item on the left.
        boolean rightMainArm = player.m_5737_() == HumanoidArm.RIGHT;
        ItemStack leftHandItem = rightMainArm ? player.m_21206_() : player.m_21205_();
        ItemStack rightHandItem = rightMainArm ? player.m_21205_() : player.m_21206_();
        // When both hands are empty nothing is drawn, so no push is made.
        if (leftHandItem.m_41619_() && rightHandItem.m_41619_()) return;

        poseStack.m_85836_();
        // For a young model, items are moved down 0.75 and halved in size.
        if (model.f_102610_) {
            poseStack.m_252880_(0.0F, 0.75F, 0.0F);
            poseStack.m_85841_(0.5F, 0.5F, 0.5F);
        }

        renderArmWithItem(player, model, rightHandItem, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, bufferSource, packedLight);
        renderArmWithItem(player, model, leftHandItem, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, bufferSource, packedLight);

        poseStack.m_85849_();
    }

    /**
     * Draws one stack at the end of the given arm. An empty stack returns before any push.
     */
    private static void renderArmWithItem(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                                           ItemStack itemStack, ItemDisplayContext displayContext, HumanoidArm arm,
                                           PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (itemStack.m_41619_()) return;
        poseStack.m_85836_();
        // The model moves the stack to the hand position of the arm, using the pose set by
        // prepareModel.
        model.m_6002_(arm, poseStack);
        // These rotations and the small offset turn hand space into the item's display frame. The
        // X offset is mirrored: -1/16 for the left arm and +1/16 for the right.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        boolean leftArm = arm == HumanoidArm.LEFT;
        poseStack.m_252880_((leftArm ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        // leftArm is passed on as the left-hand flag of the item renderer.
        Minecraft.m_91087_().m_91290_().m_234586_()
                .m_269530_(player, itemStack, displayContext, leftArm, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Disegna le facce esposte dei voxel del mask, occluse dal mask stesso e dagli occluders,
     * limitate alle righe rowMin..rowMax.
     */
    private static void renderSolidMask(PoseStack poseStack, VertexConsumer consumer, int packedLight, int overlay,
            VoxelBodyPart part, BitSet mask, MaskColorResolver colorResolver, float alpha, float expansion, BitSet... occluders) {
        // Walks every voxel of the part, but only the rows inside rowMin..rowMax clamped to
        // 0..sizeY-1. For a set voxel, each face is emitted only when the neighbour across it lies
        // outside the part or is absent from both the mask and every occluder, so no face between
        // two filled voxels is produced.
        for (int x = 0; x < part.sizeX(); x++) {
            for (int y = Math.max(0, rowMin); y <= Math.min(part.sizeY() - 1, rowMax); y++) {
                for (int z = 0; z < part.sizeZ(); z++) {
                    int index = part.index(x, y, z);
                    if (!mask.get(index)) {
                        continue;
                    }
                    // The colour is resolved once per voxel and shared by its faces; only the
                    // per-face brightness differs.
                    int color = colorResolver.colorAt(part, x, y, z, index);
                    // Shifted by the part's render origin, giving a 1x1x1 cube in model pixels.
                    float minX = part.renderMinX() + x;
                    float minY = part.renderMinY() + y;
                    float minZ = part.renderMinZ() + z;
                    float maxX = minX + 1.0F;
                    float maxY = minY + 1.0F;
                    float maxZ = minZ + 1.0F;
                    // TOP checks y - 1 because model Y grows downward after the root flip. These
                    // brightness values match those in renderSkinMaskCached and armorFaces,
                    // keeping flesh, skin and armour lit the same way.
                    if (!isOccupied(part, x, y - 1, z, mask, occluders)) emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.TOP, 0.62F, expansion);
                    if (!isOccupied(part, x, y + 1, z, mask, occluders)) emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.BOTTOM, 1.0F, expansion);
                    if (!isOccupied(part, x - 1, y, z, mask, occluders)) emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.RIGHT, 0.78F, expansion);
                    if (!isOccupied(part, x + 1, y, z, mask, occluders)) emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.LEFT, 0.84F, expansion);
                    if (!isOccupied(part, x, y, z - 1, mask, occluders)) emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.FRONT, 0.90F, expansion);
                    if (!isOccupied(part, x, y, z + 1, mask, occluders)) emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.BACK, 0.72F, expansion);
                }
            }
        }
    }

    /**
     * Coordinates outside the part count as empty, so faces on the part's outer boundary are
     * exposed.
     */
    private static boolean hasNeighbor(BitSet mask, VoxelBodyPart part, int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= part.sizeX() || y >= part.sizeY() || z >= part.sizeZ()) return false;
        return mask.get(part.index(x, y, z));
    }

    /**
     * true se c'e' un vicino nel mask o in qualsiasi mask occlusore.
     */
    private static boolean isOccupied(VoxelBodyPart part, int x, int y, int z, BitSet mask, BitSet... occluders) {
        // The mask itself is checked first, then each occluder; null entries in occluders are
        // skipped.
        if (hasNeighbor(mask, part, x, y, z)) return true;
        for (BitSet occluder : occluders) {
            if (occluder != null && hasNeighbor(occluder, part, x, y, z)) return true;
        }
        return false;
    }

    /**
     * Maps shades 1, 2 and 3 to palette slots 0, 1 and 2; any other value, including 0 or a
     * negative byte, falls to slot 3. The colour comes from BloodShades for the tint set by the
     * current entry point.
     */
    private static int bloodColor(byte shade) {
        int paletteIndex = switch (shade) {
            case 1 -> 0;
            case 2 -> 1;
            case 3 -> 2;
            default -> 3;
        };
        return BloodShades.blood(currentTint, paletteIndex);
    }

    /**
     * Uses the same grouping as bloodColor: 0.90, 0.96 and 1.0 for shades 1 to 3, and 0.92
     * otherwise. Solid blood faces are emitted with this alpha.
     */
    private static float bloodAlpha(byte shade) {
        return switch (shade) {
            case 1 -> 0.90F;
            case 2 -> 0.96F;
            case 3 -> 1.0F;
            default -> 0.92F;
        };
    }

    /**
     * Picks one of five base colours by a fixed hash of part, position and index, so the speckle
     * pattern stays the same from frame to frame.
     */
    private static int fleshColor(VoxelBodyPart part, int x, int y, int z, int index, byte[] bloodMask) {
        int variant = Math.floorMod(part.ordinal() * 37 + x * 19 + y * 11 + z * 7 + index * 3, 5);
        int baseColor = switch (variant) {
            case 0 -> 0x8A4346;
            case 1 -> 0x944A4A;
            case 2 -> 0x7B373B;
            case 3 -> 0xA25355;
            default -> 0x873C41;
        };
        // Shade is the strongest blood among the voxel itself and its six neighbours.
        byte bloodShade = sampleBloodShade(part, bloodMask, x, y, z, index);
        if (bloodShade == 0) return baseColor;
        // Blend weight grows with shade and variant and is clamped to 0.38..0.80. For shade 2 and
        // variant 3 it is 0.34 + 0.22 + 0.09 = 0.65; for shade 1 and variant 0 it is 0.45.
        float blend = Mth.m_14036_(0.34F + bloodShade * 0.11F + variant * 0.03F, 0.38F, 0.80F);
        return mixColor(baseColor, bloodColor(bloodShade), blend);
    }

    private static int bloodyBoneColor(int baseColor, VoxelBodyPart part, int x, int y, int z, int index, byte[] bloodMask) {
        // Blood on the voxel counts in full, while blood on a neighbour spreads only sometimes;
        // see sampleBoneBloodShade.
        byte bloodShade = sampleBoneBloodShade(part, bloodMask, x, y, z, index);
        // Computed before the no-blood exit, but used only when blood is present: once in the
        // threshold and once as the palette offset.
        int variant = Math.floorMod(part.ordinal() * 31 + x * 13 + y * 7 + z * 17 + index * 5, 4);
        if (bloodShade == 0) return baseColor;
        // A seed in 0..99 must not exceed 18 + shade*8 + variant*4. With shade 2 and variant 1 the
        // threshold is 38, so seeds 0..38 (39 of 100 values) show blood and the rest keep the
        // skeleton colour.
        int coverageSeed = Math.floorMod(part.ordinal() * 67 + x * 19 + y * 23 + z * 11 + index * 5, 100);
        int coverageThreshold = 18 + bloodShade * 8 + variant * 4;
        if (coverageSeed > coverageThreshold) return baseColor;
        return boneBloodColor(bloodShade, variant);
    }

    /**
     * Blood shade della carne: il massimo fra il voxel stesso e i sei vicini nella parte,
     * cosi' il contorno fra carne e sangue non e' netto.
     */
    private static byte sampleBloodShade(VoxelBodyPart part, byte[] bloodMask, int x, int y, int z, int index) {
        // A null or empty mask means no blood anywhere.
        if (bloodMask == null || bloodMask.length == 0) return 0;
        // Starts from the voxel's own shade and raises it to the largest neighbour shade;
        // neighbours outside the part read as 0.
        byte shade = bloodMask[index];
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x + 1, y, z));
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x - 1, y, z));
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x, y + 1, z));
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x, y - 1, z));
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x, y, z + 1));
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x, y, z - 1));
        return shade;
    }

    private static byte sampleBoneBloodShade(VoxelBodyPart part, byte[] bloodMask, int x, int y, int z, int index) {
        // A null or empty mask gives 0.
        if (bloodMask == null || bloodMask.length == 0) return 0;
        // A voxel with its own blood keeps that shade unchanged.
        byte direct = bloodMask[index];
        if (direct != 0) return direct;

        // Otherwise the largest shade among the six neighbours is found.
        byte adjacent = 0;
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x + 1, y, z));
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x - 1, y, z));
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x, y + 1, z));
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x, y - 1, z));
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x, y, z + 1));
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x, y, z - 1));
        if (adjacent == 0) return 0;

        // Neighbouring blood spreads onto a bone voxel only when a seed in 0..99 is at most 22 +
        // shade*8. For neighbour shade 1 that bound is 30, so 31 of 100 seed values take the shade
        // and the rest stay clean.
        int bleedSeed = Math.floorMod(part.ordinal() * 41 + x * 17 + y * 31 + z * 13 + index * 7, 100);
        int spreadChance = 22 + adjacent * 8;
        return bleedSeed <= spreadChance ? adjacent : (byte) 0;
    }

    /**
     * Bounds-checked read: coordinates outside the part return 0 instead of indexing the mask.
     */
    private static byte bloodShadeAt(VoxelBodyPart part, byte[] bloodMask, int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= part.sizeX() || y >= part.sizeY() || z >= part.sizeZ()) return 0;
        return bloodMask[part.index(x, y, z)];
    }

    private static byte maxShade(byte current, byte candidate) {
        // Compares as unsigned bytes, so a shade with the high bit set counts as 128..255 rather
        // than negative; the result is cast back to byte.
        return (byte) Math.max(current & 0xFF, candidate & 0xFF);
    }

    private static int boneBloodColor(byte shade, int variant) {
        // The palette slot rotates with variant: shade 2 with variant 3 gives floorMod(4, 4) = 0.
        // floorMod keeps the slot in 0..3 for any shade.
        return BloodShades.bone(currentTint, java.lang.Math.floorMod(shade - 1 + variant, 4));
    }

    /**
     * Linear blend per channel of two 0xRRGGBB colours, and any alpha byte is dropped. A factor of
     * 0 returns the base and 1 returns the tint; a channel of 128 blended toward 200 at 0.5 gives
     * 128 + 72 * 0.5 = 164.
     */
    private static int mixColor(int baseColor, int tintColor, float factor) {
        float clamped = Mth.m_14036_(factor, 0.0F, 1.0F);
        int baseR = (baseColor >> 16) & 0xFF;
        int baseG = (baseColor >> 8) & 0xFF;
        int baseB = baseColor & 0xFF;
        int tintR = (tintColor >> 16) & 0xFF;
        int tintG = (tintColor >> 8) & 0xFF;
        int tintB = tintColor & 0xFF;
        // Each result lies between its two input channels, so after conversion back to an integer
        // it stays in 0..255.
        int r = Mth.m_14143_(baseR + (tintR - baseR) * clamped);
        int g = Mth.m_14143_(baseG + (tintG - baseG) * clamped);
        int b = Mth.m_14143_(baseB + (tintB - baseB) * clamped);
        return (r << 16) | (g << 8) | b;
    }

    private static void emitSkinOrBloodFace(PoseStack poseStack, VertexConsumer skinConsumer, VertexConsumer bloodConsumer,
            int packedLight, int overlay,
            float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
            Face face, TextureQuad quad, float brightness, float alpha, float expansion, byte bloodShade) {
        // A face with blood is drawn in the blood builder as a solid colour whose alpha depends on
        // the shade, and the skin alpha argument is not used for it. Otherwise the face is a
        // textured skin face.
        if (bloodShade != 0) {
            emitSolidFace(poseStack, bloodConsumer, packedLight, overlay, bloodColor(bloodShade), bloodAlpha(bloodShade),
                    minX, minY, minZ, maxX, maxY, maxZ, face, brightness, expansion);
            return;
        }
        emitTexturedFace(poseStack, skinConsumer, packedLight, overlay, minX, minY, minZ, maxX, maxY, maxZ, face, quad, brightness, alpha, expansion);
    }

    /**
     * Faccia a colore pieno, scurita da brightness.
     */
    private static void emitSolidFace(PoseStack poseStack, VertexConsumer consumer, int packedLight, int overlay,
                                      int color, float alpha,
                                      float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                                      Face face, float brightness, float expansion) {
        // Each colour channel is scaled by the face brightness, so a TOP face at 0.62 shows 62% of
        // each channel; alpha is passed through unchanged.
        float red = ((color >> 16) & 0xFF) / 255.0F * brightness;
        float green = ((color >> 8) & 0xFF) / 255.0F * brightness;
        float blue = (color & 0xFF) / 255.0F * brightness;
        // Pose and normal matrices are read once and shared by the four vertices.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // Corner positions of the face, pushed outward by expansion along its normal.
        FaceVertices vertices = face.vertices(minX, minY, minZ, maxX, maxY, maxZ, expansion);
        // UVs span the whole flat texture in the order (0,0), (0,1), (1,1), (1,0), following the
        // corner order of FaceVertices.
        putVertex(consumer, pose, normal, vertices.x1, vertices.y1, vertices.z1, red, green, blue, alpha,
                0.0F, 0.0F, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x2, vertices.y2, vertices.z2, red, green, blue, alpha,
                0.0F, 1.0F, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x3, vertices.y3, vertices.z3, red, green, blue, alpha,
                1.0F, 1.0F, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x4, vertices.y4, vertices.z4, red, green, blue, alpha,
                1.0F, 0.0F, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
    }

    private static void emitTexturedFace(PoseStack poseStack, VertexConsumer consumer, int packedLight, int overlay,
                                         float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                                         Face face, TextureQuad quad, float brightness, float alpha, float expansion) {
        // The vertex colour is a grey equal to the face brightness, so the skin texture is
        // darkened per side; the UVs come from the atlas quad for this voxel.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        FaceVertices vertices = face.vertices(minX, minY, minZ, maxX, maxY, maxZ, expansion);
        putVertex(consumer, pose, normal, vertices.x1, vertices.y1, vertices.z1, brightness, brightness, brightness, alpha,
                quad.u1, quad.v1, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x2, vertices.y2, vertices.z2, brightness, brightness, brightness, alpha,
                quad.u2, quad.v2, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x3, vertices.y3, vertices.z3, brightness, brightness, brightness, alpha,
                quad.u3, quad.v3, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x4, vertices.y4, vertices.z4, brightness, brightness, brightness, alpha,
                quad.u4, quad.v4, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
    }

    private static void putVertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normalMatrix,
                                  float x, float y, float z,
                                  float red, float green, float blue, float alpha,
                                  float u, float v, int packedLight, int overlay,
                                  float normalX, float normalY, float normalZ) {
        // Positions arrive in model pixels and are divided by 16 into block units before the pose
        // matrix is applied; the normal goes through the normal matrix.
        consumer.m_252986_(pose, x / 16.0F, y / 16.0F, z / 16.0F)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(packedLight)
                .m_252939_(normalMatrix, normalX, normalY, normalZ)
                .m_5752_();
    }

    /**
     * Prepara {@link PlayerModel} con lo stato corrente del player: visibilita' dei layer, sneak,
     * riding, young, arm poses e animazione.
     */
    private static ModelAnimation prepareModel(PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer player,
                                               float partialTick) {
        // The first branch hides every part through the all-visible setter and then shows only the
        // head and hat. The else branch shows everything and takes each outer layer from the
        // player's model-part settings.
        if (player.m_5833_()) {
            model.m_8009_(false);
            model.f_102808_.f_104207_ = true;
            model.f_102809_.f_104207_ = true;
        } else {
            model.m_8009_(true);
            model.f_102809_.f_104207_ = player.m_36170_(PlayerModelPart.HAT);
            model.f_103378_.f_104207_ = player.m_36170_(PlayerModelPart.JACKET);
            model.f_103376_.f_104207_ = player.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
            model.f_103377_.f_104207_ = player.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
            model.f_103374_.f_104207_ = player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
            model.f_103375_.f_104207_ = player.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
            model.f_102817_ = player.m_6047_();

            HumanoidModel.ArmPose mainPose = getArmPose(player, InteractionHand.MAIN_HAND);
            HumanoidModel.ArmPose offPose = getArmPose(player, InteractionHand.OFF_HAND);
            // When the main-hand pose is two-handed, the off-hand pose is replaced: EMPTY for an
            // empty off-hand stack and ITEM otherwise.
            if (mainPose.m_102897_()) {
                offPose = player.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
            }
            // Main and off poses go to the right and left arm fields according to the main arm, so
            // a left-handed player gets the main pose in the left field.
            if (player.m_5737_() == HumanoidArm.RIGHT) {
                model.f_102816_ = mainPose;
                model.f_102815_ = offPose;
            } else {
                model.f_102816_ = offPose;
                model.f_102815_ = mainPose;
            }
        }

        model.f_102608_ = player.m_21324_(partialTick);
        model.f_102609_ = player.m_20159_();
        model.f_102610_ = player.m_6162_();

        // Body and head yaw are interpolated between the previous and current tick values, and
        // netHeadYaw is the head's yaw relative to the body.
        float bodyRot = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        float headRot = Mth.m_14189_(partialTick, player.f_20886_, player.f_20885_);
        float netHeadYaw = headRot - bodyRot;
        // On a living vehicle the body takes the vehicle's yaw and the head is kept within 85
        // degrees of it; beyond 50 degrees (50 squared is 2500) the body turns a further 20% of
        // the offset. With head yaw 100 and vehicle yaw 0, wrapped is clamped to 85, bodyRot
        // becomes 15 and then 15 + 17 = 32, so netHeadYaw ends at 68.
        if (player.m_20159_() && player.m_20202_() instanceof LivingEntity vehicle) {
            bodyRot = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            netHeadYaw = headRot - bodyRot;
            float wrapped = Mth.m_14177_(netHeadYaw);
            wrapped = Mth.m_14036_(wrapped, -85.0F, 85.0F);
            bodyRot = headRot - wrapped;
            if (wrapped * wrapped > 2500.0F) {
                bodyRot += wrapped * 0.2F;
            }
            netHeadYaw = headRot - bodyRot;
        }

        // Pitch is interpolated the same way. For an upside-down entity, pitch and relative yaw
        // are both negated.
        float headPitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
        if (LivingEntityRenderer.m_194453_(player)) {
            headPitch *= -1.0F;
            netHeadYaw *= -1.0F;
        }

        float ageInTicks = player.f_19797_ + partialTick;
        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        // Limb swing stays 0 while riding or when the entity is not alive. Young players swing
        // three times faster, and the amount is capped at 1.
        if (!player.m_20159_() && player.m_6084_()) {
            limbSwingAmount = player.f_267362_.m_267711_(partialTick);
            limbSwing = player.f_267362_.m_267590_(partialTick);
            if (player.m_6162_()) {
                limbSwing *= 3.0F;
            }
            limbSwingAmount = Math.min(limbSwingAmount, 1.0F);
        }

        // Both model calls run before any bone transform is read, so every later m_104299_ sees
        // this frame's pose.
        model.m_6839_(player, limbSwing, limbSwingAmount, partialTick);
        model.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Only body yaw and age are returned, because the root transform needs them and everything
        // else is already stored in the model.
        return new ModelAnimation(bodyRot, ageInTicks);
    }

    /**
     * Di quanto spostare il corpo verso terra: le righe vuote in fondo alla gamba meno consumata,
     * in blocchi. Zero senza stato o se {@link #gambeAltrui} e' vero per il giocatore.
     *
     * @return lo spostamento in blocchi
     */
    private static float appoggio(VoxelDamageState state, AbstractClientPlayer player) {
        if (state == null || gambeAltrui.test(player)) return 0.0F;
        // For each leg, counts empty rows starting from the largest y, which is the foot after the
        // root flip, and stops at the first row with a solid voxel. The smaller count of the two
        // legs is kept.
        int migliore = Integer.MAX_VALUE;
        for (VoxelBodyPart gamba : new VoxelBodyPart[]{VoxelBodyPart.RIGHT_LEG, VoxelBodyPart.LEFT_LEG}) {
            int vuote = 0;
            while (vuote < gamba.sizeY() && rigaVuota(state, gamba, gamba.sizeY() - 1 - vuote)) vuote++;
            migliore = Math.min(migliore, vuote);
        }
        // Rows are model pixels, so dividing by 16 gives blocks. 3 empty rows on the right leg and
        // 1 on the left give 1/16 = 0.0625, and two legs empty in every row give sizeY/16.
        return migliore == Integer.MAX_VALUE ? 0.0F : migliore / 16.0F;
    }

    /**
     * Per giocatore: valore di appoggio gia' applicato e ora dell'ultimo aggiornamento.
     */
    private static final Map<UUID, float[]> APPOGGIO_ORA = new WeakHashMap<>();

    /**
     * Avvicina l'appoggio al bersaglio di al piu' {@link #VELOCITA_APPOGGIO} per tick trascorso
     * (contati fino a 20), cosi' il corpo non scatta quando i voxel cambiano.
     */
    private static float appoggioMorbido(AbstractClientPlayer player, float bersaglio, float partialTick) {
        // Time is in ticks with the partial tick added, so it also advances between ticks.
        float adesso = player.f_19797_ + partialTick;
        // APPOGGIO_ORA holds a pair per UUID: slot 0 is the offset now applied and slot 1 the time
        // of the last call. The first call for a player seeds slot 0 with the target, so there is
        // no initial slide.
        float[] stato = APPOGGIO_ORA.computeIfAbsent(player.m_20148_(), id -> new float[]{bersaglio, adesso});
        // Elapsed time is clamped to 0..20 ticks. Time going backwards moves nothing, and a long
        // gap moves at most 20 * 0.07 = 1.4 blocks.
        float passati = Math.max(0.0F, Math.min(20.0F, adesso - stato[1]));
        stato[1] = adesso;
        float quanto = VELOCITA_APPOGGIO * passati;
        // Snaps to the target when it is within reach, else steps toward it. From 0 toward 0.25
        // with 2 ticks elapsed the step is 0.14, giving 0.14; one more tick gives 0.21, and the
        // next reaches 0.25.
        if (Math.abs(bersaglio - stato[0]) <= quanto) stato[0] = bersaglio;
        else stato[0] += Math.signum(bersaglio - stato[0]) * quanto;
        return stato[0];
    }

    /** true se in questo piano orizzontale non c'e' piu' un voxel vivo. */
    private static boolean rigaVuota(VoxelDamageState state, VoxelBodyPart part, int y) {
        // A row is empty only when no voxel in its whole x-z plane is solid according to the
        // state.
        for (int x = 0; x < part.sizeX(); x++) {
            for (int z = 0; z < part.sizeZ(); z++) {
                if (state.hasSolidVoxel(part, part.index(x, y, z))) return false;
            }
        }
        return true;
    }

    /**
     * Root transform come nel renderer vanilla del player: offset da letto, rotazioni, flip del
     * segno e scala 0.9375.
     */
    private static void applyRootTransform(AbstractClientPlayer player, float partialTick, PoseStack poseStack,
                                           float bodyRot, float ageInTicks) {
        // For a sleeping player with a known bed direction, the body is shifted against that
        // direction by the standing-pose value of m_20236_ minus 0.1.
        if (player.m_217003_(Pose.SLEEPING)) {
            Direction direction = player.m_21259_();
            if (direction != null) {
                float offset = player.m_20236_(Pose.STANDING) - 0.1F;
                poseStack.m_252880_(-direction.m_122429_() * offset, 0.0F, -direction.m_122431_() * offset);
            }
        }
        // Rotations are applied before the flip and scale, so they act in world orientation around
        // the entity origin.
        setupRotations(player, poseStack, ageInTicks, bodyRot, partialTick);
        // The flip makes model +Y point down and mirrors X, then the 0.9375 scale and the -1.501
        // shift place the model. In world units the shift is 1.501 * 0.9375 ≈ 1.407 blocks upward.
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
    }

    private static void setupRotations(AbstractClientPlayer player, PoseStack poseStack, float ageInTicks,
                                       float bodyRot, float partialTick) {
        // When CinemaPoses applies its own rotation it returns true, and every built-in rotation
        // here is skipped.
        if (CinemaPoses.rotate(player, poseStack, partialTick)) {
            return;
        }
        float swimAmount = player.m_20998_(partialTick);
        // The m_21255_ branch applies the base rotations, then a pitch tilt scaled by t =
        // flightTicks^2 / 100 clamped to 1, so 5 ticks give 0.25 and 10 or more give the full
        // tilt. The tilt is left out while m_21209_ is true.
        if (player.m_21255_()) {
            baseSetupRotations(player, poseStack, ageInTicks, bodyRot, partialTick);
            float flightTicks = player.m_21256_() + partialTick;
            float t = Mth.m_14036_(flightTicks * flightTicks / 100.0F, 0.0F, 1.0F);
            if (!player.m_21209_()) {
                poseStack.m_252781_(Axis.f_252529_.m_252977_(t * (-90.0F - player.m_146909_())));
            }
            // The body then yaws toward the horizontal motion: acos of the normalised dot product
            // gives the angle between motion and view, and the sign of their cross product gives
            // the side. When either vector has zero horizontal length no yaw is added, which also
            // avoids dividing by zero.
            Vec3 view = player.m_20252_(partialTick);
            Vec3 motion = player.m_272267_(partialTick);
            double motionHorizontal = motion.m_165925_();
            double viewHorizontal = view.m_165925_();
            if (motionHorizontal > 0.0D && viewHorizontal > 0.0D) {
                double dot = (motion.f_82479_ * view.f_82479_ + motion.f_82481_ * view.f_82481_) / Math.sqrt(motionHorizontal * viewHorizontal);
                double cross = motion.f_82479_ * view.f_82481_ - motion.f_82481_ * view.f_82479_;
                poseStack.m_252781_(Axis.f_252436_.m_252961_((float) (Math.signum(cross) * Math.acos(dot))));
            }
        } else if (swimAmount > 0.0F) {
            baseSetupRotations(player, poseStack, ageInTicks, bodyRot, partialTick);
            float xRot = player.m_20069_() ? -90.0F - player.m_146909_() : -90.0F;
            poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(swimAmount, 0.0F, xRot)));
            if (player.m_6067_()) poseStack.m_252880_(0.0F, -1.0F, 0.3F);
        } else {
            baseSetupRotations(player, poseStack, ageInTicks, bodyRot, partialTick);
        }
    }

    /**
     * Rotazioni base: tremito da congelamento, yaw del corpo, spin attack, letto e capovolgimento.
     */
    private static void baseSetupRotations(AbstractClientPlayer player, PoseStack poseStack, float ageInTicks,
                                           float bodyRot, float partialTick) {
        // While m_146890_ is true the yaw shakes with the tick count: cos(tick * 3.25) * pi * 0.4
        // adds at most about 1.26 degrees.
        if (player.m_146890_()) {
            bodyRot += (float)(Math.cos((double)player.f_19797_ * 3.25D) * Math.PI * 0.4F);
        }
        // Body yaw applies to every pose except sleeping, where the bed direction supplies it
        // below.
        if (!player.m_217003_(Pose.SLEEPING)) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
        }
        // The m_21209_ branch pitches the body along the view and spins it by -75 degrees per
        // tick.
        if (player.m_21209_()) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F - player.m_146909_()));
            poseStack.m_252781_(Axis.f_252436_.m_252977_((player.f_19797_ + partialTick) * -75.0F));
        } else if (player.m_217003_(Pose.SLEEPING)) {
            Direction direction = player.m_21259_();
            float sleepYaw;
            if (direction != null) {
                sleepYaw = switch (direction) {
                    case SOUTH -> 90.0F;
                    case WEST -> 0.0F;
                    case NORTH -> 270.0F;
                    case EAST -> 180.0F;
                    default -> bodyRot;
                };
            } else {
                sleepYaw = bodyRot;
            }
            poseStack.m_252781_(Axis.f_252436_.m_252977_(sleepYaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(270.0F));
        } else if (LivingEntityRenderer.m_194453_(player)) {
            poseStack.m_252880_(0.0F, player.m_20206_() + 0.1F, 0.0F);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        }
    }

    /** Arm pose della mano data, come nel renderer vanilla del player. */
    private static HumanoidModel.ArmPose getArmPose(AbstractClientPlayer player, InteractionHand hand) {
        // An empty hand gives EMPTY. While that hand is in use with time left, the pose follows
        // the stack's use animation, and any animation not listed gives ITEM.
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) return HumanoidModel.ArmPose.EMPTY;
        if (player.m_7655_() == hand && player.m_21212_() > 0) {
            UseAnim anim = stack.m_41780_();
            return switch (anim) {
                case BLOCK -> HumanoidModel.ArmPose.BLOCK;
                case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
                case SPEAR -> HumanoidModel.ArmPose.THROW_SPEAR;
                case CROSSBOW -> hand == player.m_7655_() ? HumanoidModel.ArmPose.CROSSBOW_CHARGE : HumanoidModel.ArmPose.ITEM;
                case SPYGLASS -> HumanoidModel.ArmPose.SPYGLASS;
                case TOOT_HORN -> HumanoidModel.ArmPose.TOOT_HORN;
                case BRUSH -> HumanoidModel.ArmPose.BRUSH;
                default -> HumanoidModel.ArmPose.ITEM;
            };
        }
        // Outside use, a stack matching Items.f_42717_ that passes CrossbowItem's check gets
        // CROSSBOW_HOLD unless f_20911_ is set; every other stack gets ITEM.
        if (!player.f_20911_ && stack.m_150930_(Items.f_42717_) && CrossbowItem.m_40932_(stack)) {
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
        return HumanoidModel.ArmPose.ITEM;
    }

    /**
     * Debug outline of the part's full voxel box, coloured per part with both legs sharing one
     * colour. It ignores damage and covers the whole grid.
     */
    private static void renderPartHitbox(PoseStack poseStack, VertexConsumer lineConsumer, VoxelBodyPart part) {
        float red = switch (part) {
            case HEAD -> 1.0F;
            case BODY -> 0.92F;
            case RIGHT_ARM -> 1.0F;
            case LEFT_ARM -> 0.25F;
            case RIGHT_LEG, LEFT_LEG -> 0.42F;
        };
        float green = switch (part) {
            case HEAD -> 0.82F;
            case BODY -> 0.92F;
            case RIGHT_ARM -> 0.25F;
            case LEFT_ARM -> 0.65F;
            case RIGHT_LEG, LEFT_LEG -> 1.0F;
        };
        float blue = switch (part) {
            case HEAD -> 0.25F;
            case BODY -> 0.92F;
            case RIGHT_ARM -> 0.25F;
            case LEFT_ARM -> 1.0F;
            case RIGHT_LEG, LEFT_LEG -> 0.42F;
        };

        // Corners are the render origin and origin plus size, divided by 16 to turn model pixels
        // into blocks, in the part's own bone space.
        AABB box = new AABB(
                part.renderMinX() / 16.0F,
                part.renderMinY() / 16.0F,
                part.renderMinZ() / 16.0F,
                (part.renderMinX() + part.sizeX()) / 16.0F,
                (part.renderMinY() + part.sizeY()) / 16.0F,
                (part.renderMinZ() + part.sizeZ()) / 16.0F
        );
        LevelRenderer.m_109646_(poseStack, lineConsumer, box, red, green, blue, 1.0F);
    }

    private static SkinLayers skinLayers(AbstractClientPlayer player, VoxelBodyPart part) {
        // Collects the bits of every model part the player has enabled into one mask, then
        // delegates with the slim flag taken from the model name.
        int modelPartMask = 0;
        for (PlayerModelPart modelPart : PlayerModelPart.values()) {
            if (player.m_36170_(modelPart)) {
                modelPartMask |= modelPart.m_36445_();
            }
        }
        return skinLayers("slim".equals(player.m_108564_()), modelPartMask, part);
    }

    private static SkinLayers skinLayers(boolean slim, int modelPartMask, VoxelBodyPart part) {
        // Slim models use 3-texel arms instead of 4. Base boxes always exist; an overlay box is
        // set only when its model-part bit is in the mask, and a null overlay makes the overlay
        // pass skip the part.
        int armWidth = slim ? 3 : 4;
        return switch (part) {
            case HEAD -> new SkinLayers(
                    new SkinBox(0, 0, 8, 8, 8),
                    hasModelPart(modelPartMask, PlayerModelPart.HAT) ? new SkinBox(32, 0, 8, 8, 8) : null);
            case BODY -> new SkinLayers(
                    new SkinBox(16, 16, 8, 12, 4),
                    hasModelPart(modelPartMask, PlayerModelPart.JACKET) ? new SkinBox(16, 32, 8, 12, 4) : null);
            case RIGHT_ARM -> new SkinLayers(
                    new SkinBox(40, 16, armWidth, 12, 4),
                    hasModelPart(modelPartMask, PlayerModelPart.RIGHT_SLEEVE) ? new SkinBox(40, 32, armWidth, 12, 4) : null);
            case LEFT_ARM -> new SkinLayers(
                    new SkinBox(32, 48, armWidth, 12, 4),
                    hasModelPart(modelPartMask, PlayerModelPart.LEFT_SLEEVE) ? new SkinBox(48, 48, armWidth, 12, 4) : null);
            case RIGHT_LEG -> new SkinLayers(
                    new SkinBox(0, 16, 4, 12, 4),
                    hasModelPart(modelPartMask, PlayerModelPart.RIGHT_PANTS_LEG) ? new SkinBox(0, 32, 4, 12, 4) : null);
            case LEFT_LEG -> new SkinLayers(
                    new SkinBox(16, 48, 4, 12, 4),
                    hasModelPart(modelPartMask, PlayerModelPart.LEFT_PANTS_LEG) ? new SkinBox(0, 48, 4, 12, 4) : null);
        };
    }

    /**
     * True only when every bit of the part's mask is set.
     */
    private static boolean hasModelPart(int modelPartMask, PlayerModelPart part) {
        return (modelPartMask & part.m_36445_()) == part.m_36445_();
    }

    /**
     * Turns texel coordinates into 0..1 UVs for a 64-texel atlas side; 40 becomes 0.625.
     */
    private static float normalizeTexture(float value) {
        return value / SKIN_ATLAS_SIZE;
    }
    /**
     * Base layer is always set; overlay may be null.
     */
    private record SkinLayers(SkinBox base, SkinBox overlay) {
    }
    /**
     * UV box in texels for one cuboid, laid out as a cube net. Top and bottom sit in the first
     * depth-tall row, and right, front, left and back sit side by side below it; each method maps
     * one voxel face to its slice of the matching rectangle.
     */
    private record SkinBox(int texU, int texV, int textureWidth, int textureHeight, int textureDepth) {
        /**
         * The top rectangle starts at texU + depth. x picks the column and z is reversed, so z = 0
         * lands on the last depth slice.
         */
        TextureQuad top(VoxelBodyPart part, int x, int z) {
            float u0 = normalizeTexture(texU + textureDepth + scale(textureWidth, x, part.sizeX()));
            float u1 = normalizeTexture(texU + textureDepth + scale(textureWidth, x + 1, part.sizeX()));
            float v0 = normalizeTexture(texV + scale(textureDepth, part.sizeZ() - z - 1, part.sizeZ()));
            float v1 = normalizeTexture(texV + scale(textureDepth, part.sizeZ() - z, part.sizeZ()));
            return new TextureQuad(u1, v0, u0, v0, u0, v1, u1, v1);
        }

        /**
         * The bottom rectangle sits right of the top one, at texU + depth + width. It uses the
         * same x and reversed z, with its V corners swapped relative to top.
         */
        TextureQuad bottom(VoxelBodyPart part, int x, int z) {
            float u0 = normalizeTexture(texU + textureDepth + textureWidth + scale(textureWidth, x, part.sizeX()));
            float u1 = normalizeTexture(texU + textureDepth + textureWidth + scale(textureWidth, x + 1, part.sizeX()));
            float v0 = normalizeTexture(texV + scale(textureDepth, part.sizeZ() - z - 1, part.sizeZ()));
            float v1 = normalizeTexture(texV + scale(textureDepth, part.sizeZ() - z, part.sizeZ()));
            return new TextureQuad(u1, v1, u0, v1, u0, v0, u1, v0);
        }

        /**
         * The right side is the first rectangle of the lower row, at texU. Its column comes from
         * reversed z and its row from y scaled to the texture height.
         */
        TextureQuad right(VoxelBodyPart part, int y, int z) {
            float u0 = normalizeTexture(texU + scale(textureDepth, part.sizeZ() - z - 1, part.sizeZ()));
            float u1 = normalizeTexture(texU + scale(textureDepth, part.sizeZ() - z, part.sizeZ()));
            float v0 = normalizeTexture(texV + textureDepth + scale(textureHeight, y, part.sizeY()));
            float v1 = normalizeTexture(texV + textureDepth + scale(textureHeight, y + 1, part.sizeY()));
            return new TextureQuad(u1, v0, u0, v0, u0, v1, u1, v1);
        }

        /**
         * The left side sits at texU + depth + width, with z increasing along U.
         */
        TextureQuad left(VoxelBodyPart part, int y, int z) {
            float u0 = normalizeTexture(texU + textureDepth + textureWidth + scale(textureDepth, z, part.sizeZ()));
            float u1 = normalizeTexture(texU + textureDepth + textureWidth + scale(textureDepth, z + 1, part.sizeZ()));
            float v0 = normalizeTexture(texV + textureDepth + scale(textureHeight, y, part.sizeY()));
            float v1 = normalizeTexture(texV + textureDepth + scale(textureHeight, y + 1, part.sizeY()));
            return new TextureQuad(u1, v0, u0, v0, u0, v1, u1, v1);
        }

        /**
         * Front uses the same columns as top and takes its rows from y.
         */
        TextureQuad front(VoxelBodyPart part, int x, int y) {
            float u0 = normalizeTexture(texU + textureDepth + scale(textureWidth, x, part.sizeX()));
            float u1 = normalizeTexture(texU + textureDepth + scale(textureWidth, x + 1, part.sizeX()));
            float v0 = normalizeTexture(texV + textureDepth + scale(textureHeight, y, part.sizeY()));
            float v1 = normalizeTexture(texV + textureDepth + scale(textureHeight, y + 1, part.sizeY()));
            return new TextureQuad(u1, v0, u0, v0, u0, v1, u1, v1);
        }

        /**
         * Back is the last rectangle, at texU + 2*depth + width, with x reversed.
         */
        TextureQuad back(VoxelBodyPart part, int x, int y) {
            float u0 = normalizeTexture(texU + textureDepth + textureWidth + textureDepth + scale(textureWidth, part.sizeX() - x - 1, part.sizeX()));
            float u1 = normalizeTexture(texU + textureDepth + textureWidth + textureDepth + scale(textureWidth, part.sizeX() - x, part.sizeX()));
            float v0 = normalizeTexture(texV + textureDepth + scale(textureHeight, y, part.sizeY()));
            float v1 = normalizeTexture(texV + textureDepth + scale(textureHeight, y + 1, part.sizeY()));
            return new TextureQuad(u1, v0, u0, v0, u0, v1, u1, v1);
        }

        /**
         * Maps a voxel boundary to texels as textureSize * position / renderSize. With a 3-texel
         * slim arm over a 4-voxel grid, x = 1 spans 0.75 to 1.5 texels; equal sizes give one texel
         * per voxel.
         */
        private static float scale(int textureSize, int position, int renderSize) {
            return textureSize * ((float) position / (float) renderSize);
        }
    }
    /**
     * UVs of the four corners, in the same order as FaceVertices.
     */
    private record TextureQuad(float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4) {
    }

    /**
     * Four corners of one face in emission order, in model pixels.
     */
    private record FaceVertices(float x1, float y1, float z1,
                                float x2, float y2, float z2,
                                float x3, float y3, float z3,
                                float x4, float y4, float z4) {
    }

    /**
     * Six voxel faces in model space, where Y grows downward: TOP is the minY plane with normal
     * -Y, and BOTTOM the maxY plane. Each constant builds its quad on the matching cube side and
     * moves it outward by expansion along its normal.
     */
    private enum Face {
        TOP(0.0F, -1.0F, 0.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float y = minY - expansion;
                return new FaceVertices(maxX, y, maxZ, minX, y, maxZ, minX, y, minZ, maxX, y, minZ);
            }
        },
        BOTTOM(0.0F, 1.0F, 0.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float y = maxY + expansion;
                return new FaceVertices(maxX, y, minZ, minX, y, minZ, minX, y, maxZ, maxX, y, maxZ);
            }
        },
        RIGHT(-1.0F, 0.0F, 0.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float x = minX - expansion;
                return new FaceVertices(x, minY, minZ, x, minY, maxZ, x, maxY, maxZ, x, maxY, minZ);
            }
        },
        LEFT(1.0F, 0.0F, 0.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float x = maxX + expansion;
                return new FaceVertices(x, minY, maxZ, x, minY, minZ, x, maxY, minZ, x, maxY, maxZ);
            }
        },
        FRONT(0.0F, 0.0F, -1.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float z = minZ - expansion;
                return new FaceVertices(maxX, minY, z, minX, minY, z, minX, maxY, z, maxX, maxY, z);
            }
        },
        BACK(0.0F, 0.0F, 1.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float z = maxZ + expansion;
                return new FaceVertices(minX, minY, z, maxX, minY, z, maxX, maxY, z, minX, maxY, z);
            }
        };

        /**
         * Unit normal along the face's outward axis, passed with every vertex of the face.
         */
        private final float normalX;
        private final float normalY;
        private final float normalZ;

        Face(float normalX, float normalY, float normalZ) {
            this.normalX = normalX;
            this.normalY = normalY;
            this.normalZ = normalZ;
        }

        /**
         * Returns the four corners of this face for the cube from min to max, offset outward by
         * expansion.
         */
        abstract FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion);
    }

    /**
     * Values from prepareModel that the root transform still needs.
     */
    private record ModelAnimation(float bodyRot, float ageInTicks) {
    }

    /**
     * Colour source for renderSolidMask, called once per set voxel with its coordinates and flat
     * index; returns 0xRRGGBB.
     */
    @FunctionalInterface
    private interface MaskColorResolver {
        int colorAt(VoxelBodyPart part, int x, int y, int z, int index);
    }

    /**
     * Chosen by camera distance in detailFor and compared by equality. HIGH draws everything;
     * MEDIUM drops blood colour on skin and the overlay; LOW also drops flesh, bone, armour and
     * debug lines and subsamples skin faces.
     */
    private enum RenderDetail {
        HIGH,
        MEDIUM,
        LOW
    }

    /**
     * Progresso di crescita della corazza voxel per slot, fra 0 (nulla) e 1 (chiusa).
     */
    @FunctionalInterface
    public interface ArmorGrowth {
        /**
         * renderArmor clamps the result to 0..1, and a value of 0 or less draws nothing for that
         * slot.
         */
        float of(AbstractClientPlayer player, EquipmentSlot slot, float partialTick);
    }

    /**
     * Slots checked for armour, in drawing order.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private static void renderArmor(AbstractClientPlayer player,
                                    PlayerModel<AbstractClientPlayer> model,
                                    PoseStack poseStack,
                                    MultiBufferSource buffers,
                                    int light,
                                    int overlay,
                                    VoxelDamageState state,
                                    RenderDetail detail,
                                    float partialTick) {
        // No armour is drawn without a damage state or at LOW detail.
        if (state == null || detail == RenderDetail.LOW) return;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = player.m_6844_(slot);
            // Drawn only for an armour item whose own slot matches the slot it is worn in.
            if (!(stack.m_41720_() instanceof ArmorItem item) || item.m_40402_() != slot) continue;
            // Growth is read from the armorGrowth hook on each frame and clamped.
            float crescita = Mth.m_14036_(armorGrowth.of(player, slot, partialTick), 0.0F, 1.0F);
            if (crescita <= 0.0F) continue;
            // Leggings use the second texture layer and the smaller expansion.
            boolean inner = slot == EquipmentSlot.LEGS;
            // Dyeable items are tinted with the colour from m_41121_. Others use 0xFFFFFF, which
            // leaves the texture colours unchanged.
            int colore = item instanceof DyeableLeatherItem cuoio ? cuoio.m_41121_(stack) : 0xFFFFFF;
            armorPass(player, model, poseStack, buffers, light, overlay, state, detail, slot,
                    armorTexture(player, stack, item, slot, inner, null, null), colore, crescita);
            // Dyeable items get a second, untinted pass over the same faces, using the overlay
            // texture type.
            if (item instanceof DyeableLeatherItem) {
                armorPass(player, model, poseStack, buffers, light, overlay, state, detail, slot,
                        armorTexture(player, stack, item, slot, inner, "overlay", null), 0xFFFFFF, crescita);
            }
        }
    }

    /**
     * Texture della corazza nel formato vanilla
     * {@code <namespace>:textures/models/armor/<material>_layer_<n>[_<type>].png},
     * passata da Forge per eventuali texture personalizzate.
     */
    private static ResourceLocation armorTexture(AbstractClientPlayer player, ItemStack stack, ArmorItem item, EquipmentSlot slot,
                                                 boolean inner, String type, Object layer) {
        // The material name may carry a namespace before a colon; without one the namespace is
        // minecraft.
        String materiale = item.m_40401_().m_6082_(); // "namespace:nome"
        String dominio = "minecraft";
        int due = materiale.indexOf(':');
        if (due != -1) {
            dominio = materiale.substring(0, due);
            materiale = materiale.substring(due + 1);
        }
        // Builds the default path. Material mod:steel on leggings with type overlay gives
        // mod:textures/models/armor/steel_layer_2_overlay.png, and plain iron on another slot with
        // no type gives minecraft:textures/models/armor/iron_layer_1.png.
        String base = String.format(Locale.ROOT, "%s:textures/models/armor/%s_layer_%d%s.png",
                dominio, materiale, inner ? 2 : 1, type == null ? "" : "_" + type);
        // Forge may replace the path before it is parsed into a location; armorPass returns early
        // if the result is null.
        return ResourceLocation.m_135820_(ForgeHooksClient.getArmorTexture(player, stack, base, slot, type));
    }

    /** Disegna la corazza di uno slot sulle parti che copre e che sono visibili. */
    private static void armorPass(AbstractClientPlayer player,
                                  PlayerModel<AbstractClientPlayer> model,
                                  PoseStack poseStack,
                                  MultiBufferSource buffers,
                                  int light,
                                  int overlay,
                                  VoxelDamageState state,
                                  RenderDetail detail,
                                  EquipmentSlot slot,
                                  ResourceLocation texture,
                                  int colore,
                                  float crescita) {
        if (texture == null) return;
        // One consumer for this texture serves every part the slot covers.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110431_(texture));
        float expansion = slot == EquipmentSlot.LEGS ? ARMOR_INNER_EXPANSION : ARMOR_OUTER_EXPANSION;
        for (VoxelBodyPart part : armorParts(slot)) {
            ModelPart modelPart = switch (part) {
                case HEAD -> model.f_102808_;
                case BODY -> model.f_102810_;
                case RIGHT_ARM -> model.f_102811_;
                case LEFT_ARM -> model.f_102812_;
                case RIGHT_LEG -> model.f_102813_;
                case LEFT_LEG -> model.f_102814_;
            };
            // Each covered part is posed with its own bone transform, and a bone that prepareModel
            // hid gets no armour.
            if (!modelPart.f_104207_) continue; // parte nascosta, niente corazza
            poseStack.m_85836_();
            modelPart.m_104299_(poseStack);
            armorFaces(poseStack, consumer, light, overlay, state, part, armorBox(part), expansion, colore, crescita);
            poseStack.m_85849_();
        }
    }

    /**
     * Chest covers the body and both arms, leggings cover the body and both legs, and boots cover
     * both legs; any other slot covers nothing.
     */
    private static VoxelBodyPart[] armorParts(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> new VoxelBodyPart[]{VoxelBodyPart.HEAD};
            case CHEST -> new VoxelBodyPart[]{VoxelBodyPart.BODY, VoxelBodyPart.RIGHT_ARM, VoxelBodyPart.LEFT_ARM};
            case LEGS -> new VoxelBodyPart[]{VoxelBodyPart.BODY, VoxelBodyPart.RIGHT_LEG, VoxelBodyPart.LEFT_LEG};
            case FEET -> new VoxelBodyPart[]{VoxelBodyPart.RIGHT_LEG, VoxelBodyPart.LEFT_LEG};
            default -> new VoxelBodyPart[0];
        };
    }

    /** Box UV del layout corazza vanilla per ogni parte. */
    private static SkinBox armorBox(VoxelBodyPart part) {
        // Arms use the same 4-wide box whatever the skin's arm width.
        return switch (part) {
            case HEAD -> new SkinBox(0, 0, 8, 8, 8);
            case BODY -> new SkinBox(16, 16, 8, 12, 4);
            case RIGHT_ARM, LEFT_ARM -> new SkinBox(40, 16, 4, 12, 4);
            case RIGHT_LEG, LEFT_LEG -> new SkinBox(0, 16, 4, 12, 4);
        };
    }

    private static void armorFaces(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
            VoxelDamageState state, VoxelBodyPart part, SkinBox box, float expansion, int colore, float crescita) {
        // Armour follows the current shell. It shares the skin's exposed-face cache, rebuilt when
        // the shell hash changes, and only faces on the part's outer boundary are covered, so
        // holes in the shell leave gaps in the armour.
        BitSet shellMask = state.shell(part);
        SkinGeometryCache cache = cacheForSkinPart(state, part);
        if (cache.lastShellHash != shellMask.hashCode()) cache.rebuild(part, shellMask);
        // Tint split into 0..1 channels, each multiplied by the face brightness at every vertex.
        float r = ((colore >> 16) & 0xFF) / 255.0F;
        float g = ((colore >> 8) & 0xFF) / 255.0F;
        float b = (colore & 0xFF) / 255.0F;
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        for (SkinExposedFace face : cache.exposedFaces) {
            if (!sulBordo(part, face)) continue;
            // While growth is below 1, faces whose lateness exceeds it are held back, so coverage
            // spreads from the middle of each side toward its edges and corners.
            if (crescita < 1.0F && armorLateness(part, face) > crescita) continue;
            TextureQuad quad = switch (face.face) {
                case TOP -> box.top(part, face.x, face.z);
                case BOTTOM -> box.bottom(part, face.x, face.z);
                case RIGHT -> box.right(part, face.y, face.z);
                case LEFT -> box.left(part, face.y, face.z);
                case FRONT -> box.front(part, face.x, face.y);
                case BACK -> box.back(part, face.x, face.y);
            };
            // Same brightness per side as the flesh and skin passes.
            float faceBrightness = switch (face.face) {
                case TOP -> 0.62F;
                case BOTTOM -> 1.0F;
                case RIGHT -> 0.78F;
                case LEFT -> 0.84F;
                case FRONT -> 0.90F;
                case BACK -> 0.72F;
            };
            float luce = faceBrightness;
            float minX = part.renderMinX() + face.x;
            float minY = part.renderMinY() + face.y;
            float minZ = part.renderMinZ() + face.z;
            // Unit cube at the voxel, expanded outward so the armour sits above skin and overlay.
            FaceVertices v = face.face.vertices(minX, minY, minZ, minX + 1.0F, minY + 1.0F, minZ + 1.0F, expansion);
            // la texture della corazza e' alta meta' dell'atlante skin, quindi v raddoppia
            Face vf = face.face;
            putVertex(consumer, pose, normal, v.x1, v.y1, v.z1, r * luce, g * luce, b * luce, 1.0F, quad.u1, quad.v1 * 2, light, overlay, vf.normalX, vf.normalY, vf.normalZ);
            putVertex(consumer, pose, normal, v.x2, v.y2, v.z2, r * luce, g * luce, b * luce, 1.0F, quad.u2, quad.v2 * 2, light, overlay, vf.normalX, vf.normalY, vf.normalZ);
            putVertex(consumer, pose, normal, v.x3, v.y3, v.z3, r * luce, g * luce, b * luce, 1.0F, quad.u3, quad.v3 * 2, light, overlay, vf.normalX, vf.normalY, vf.normalZ);
            putVertex(consumer, pose, normal, v.x4, v.y4, v.z4, r * luce, g * luce, b * luce, 1.0F, quad.u4, quad.v4 * 2, light, overlay, vf.normalX, vf.normalY, vf.normalZ);
        }
    }

    /**
     * True when the face lies on the part grid's outer surface on its own side, for example a TOP
     * face at y = 0 or a LEFT face at x = sizeX - 1.
     */
    private static boolean sulBordo(VoxelBodyPart part, SkinExposedFace face) {
        return switch (face.face) {
            case TOP -> face.y == 0;
            case BOTTOM -> face.y == part.sizeY() - 1;
            case RIGHT -> face.x == 0;
            case LEFT -> face.x == part.sizeX() - 1;
            case FRONT -> face.z == 0;
            case BACK -> face.z == part.sizeZ() - 1;
        };
    }

    /** Ora di ricoprimento di un voxel, 0 al centro e 1 al bordo, con qualche increspatura deterministica. */
    private static float armorLateness(VoxelBodyPart part, SkinExposedFace face) {
        // Offset of the voxel centre from the part centre in size-normalised units. Each component
        // lies within -0.5..0.5, so the length is at most sqrt(0.75) ≈ 0.866, which the divisor
        // maps to 1.
        float dx = (face.x + 0.5F) / part.sizeX() - 0.5F;
        float dy = (face.y + 0.5F) / part.sizeY() - 0.5F;
        float dz = (face.z + 0.5F) / part.sizeZ() - 0.5F;
        float distanza = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.8660254F; // 0 al centro, 1 al vertice
        // Noise from bits 8..15 of a hash of index and face, mapped to -0.5..0.5 and weighted
        // 0.30, shifts lateness by at most 0.15. For a face at the middle of a side of an
        // 8-voxel-wide part, dx is -0.4375 and the others are near 0, so distance is about 0.51
        // and lateness about 0.44, or 0.29 to 0.59 with noise.
        int h = face.index * 73856093 ^ face.face.ordinal() * 19349663;
        float rumore = ((h >>> 8) & 0xFF) / 255.0F - 0.5F; // -0.5..0.5
        return Mth.m_14036_(distanza * 0.85F + rumore * 0.30F, 0.0F, 1.0F);
    }

    /**
     * Faccia esposta di un voxel dello shell: indice nel mask, coordinate locali e direzione.
     */
    private record SkinExposedFace(int index, int x, int y, int z, Face face) {
    }
    /**
     * Holds, per damage state and part, the exposed shell faces and the shell hash they were built
     * from. lastShellHash starts at Integer.MIN_VALUE with an empty face list until the first
     * rebuild.
     */
    private static final class SkinGeometryCache {
        private int lastShellHash = Integer.MIN_VALUE;
        private List<SkinExposedFace> exposedFaces = List.of();

        /**
         * Stores the new hash and replaces the list. renderSkinMaskCached and armorFaces both call
         * it when the current shell hash differs from lastShellHash.
         */
        private void rebuild(VoxelBodyPart part, BitSet shellMask) {
            lastShellHash = shellMask.hashCode();
            exposedFaces = computeExposedSkinFaces(part, shellMask);
        }
    }
    /**
     * Lists every face of a set shell voxel whose neighbour across it is absent or outside the
     * part, in x, y, z order. Flesh and skeleton do not occlude here, so a shell face next to
     * exposed flesh still counts as exposed.
     */
    private static List<SkinExposedFace> computeExposedSkinFaces(VoxelBodyPart part, BitSet shellMask) {
        ArrayList<SkinExposedFace> faces = new ArrayList<>();
        for (int x = 0; x < part.sizeX(); x++)
            for (int y = 0; y < part.sizeY(); y++)
                for (int z = 0; z < part.sizeZ(); z++) {
                    int index = part.index(x, y, z);
                    if (!shellMask.get(index)) continue;
                    if (!hasNeighbor(shellMask, part, x, y - 1, z)) faces.add(new SkinExposedFace(index, x, y, z, Face.TOP));
                    if (!hasNeighbor(shellMask, part, x, y + 1, z)) faces.add(new SkinExposedFace(index, x, y, z, Face.BOTTOM));
                    if (!hasNeighbor(shellMask, part, x - 1, y, z)) faces.add(new SkinExposedFace(index, x, y, z, Face.RIGHT));
                    if (!hasNeighbor(shellMask, part, x + 1, y, z)) faces.add(new SkinExposedFace(index, x, y, z, Face.LEFT));
                    if (!hasNeighbor(shellMask, part, x, y, z - 1)) faces.add(new SkinExposedFace(index, x, y, z, Face.FRONT));
                    if (!hasNeighbor(shellMask, part, x, y, z + 1)) faces.add(new SkinExposedFace(index, x, y, z, Face.BACK));
                }
        return faces;
    }
    /**
     * Lazily creates one cache array per damage state, sized to the number of parts, and one cache
     * per part slot. The WeakHashMap holds states weakly, so an array can be dropped once its
     * state is no longer referenced elsewhere.
     */
    private static SkinGeometryCache cacheForSkinPart(VoxelDamageState damageState, VoxelBodyPart part) {
        SkinGeometryCache[] caches = SKIN_GEOMETRY_CACHE.get(damageState);
        if (caches == null) {
            caches = new SkinGeometryCache[com.alvevo.authcore.voxel.common.VoxelBodyPart.values().length];
            SKIN_GEOMETRY_CACHE.put(damageState, caches);
        }
        int idx = part.ordinal();
        SkinGeometryCache cache = caches[idx];
        if (cache == null) { cache = new SkinGeometryCache(); caches[idx] = cache; }
        return cache;
    }

    /**
     * Subsampling per LOD LOW: salta le facce che hanno dispari una delle due coordinate del
     * proprio piano.
     */
    private static boolean shouldSubsampleLowLOD(SkinExposedFace face) {
        // Keeps only faces whose two in-plane coordinates are both even, about one in four. On a
        // TOP face, x = 2, z = 4 is kept and x = 3, z = 4 is skipped.
        return switch (face.face) {
            case TOP, BOTTOM -> ((face.x & 1) != 0) || ((face.z & 1) != 0);
            case RIGHT, LEFT -> ((face.y & 1) != 0) || ((face.z & 1) != 0);
            case FRONT, BACK -> ((face.x & 1) != 0) || ((face.y & 1) != 0);
        };
    }

    private static void renderSkinMaskCached(PoseStack poseStack, VertexConsumer skinConsumer, VertexConsumer bloodConsumer,
            int packedLight, int overlay,
            VoxelDamageState damageState, VoxelBodyPart part, BitSet shellMask, byte[] bloodMask,
            SkinBox skinBox,
            boolean applyBlood, boolean hideBloodVoxels, float alpha, float expansion, RenderDetail detail) {
        // Faces come from the cache, rebuilt first if the shell hash changed, so the full grid is
        // scanned only when the shell changes.
        SkinGeometryCache cache = cacheForSkinPart(damageState, part);
        if (cache.lastShellHash != shellMask.hashCode()) cache.rebuild(part, shellMask);
        for (SkinExposedFace face : cache.exposedFaces) {
            // Row limits set by renderEntityBone apply here through each face's y.
            if (face.y < rowMin || face.y > rowMax) continue;
            if (detail == RenderDetail.LOW && shouldSubsampleLowLOD(face)) continue;
            // hideBloodVoxels drops faces of voxels with any blood. applyBlood decides whether a
            // shade is passed on, so when it is false every remaining face is textured.
            if (hideBloodVoxels && bloodMask != null && bloodMask[face.index] != 0) continue;
            byte bloodShade = applyBlood && bloodMask != null ? bloodMask[face.index] : (byte) 0;
            // UV quad from the given layer, so the base and overlay passes share geometry but
            // sample different atlas boxes.
            TextureQuad quad = switch (face.face) {
                case TOP -> skinBox.top(part, face.x, face.z);
                case BOTTOM -> skinBox.bottom(part, face.x, face.z);
                case RIGHT -> skinBox.right(part, face.y, face.z);
                case LEFT -> skinBox.left(part, face.y, face.z);
                case FRONT -> skinBox.front(part, face.x, face.y);
                case BACK -> skinBox.back(part, face.x, face.y);
            };
            float minX = part.renderMinX() + face.x;
            float minY = part.renderMinY() + face.y;
            float minZ = part.renderMinZ() + face.z;
            float maxX = minX + 1.0F;
            float maxY = minY + 1.0F;
            float maxZ = minZ + 1.0F;
            float brightness = switch (face.face) {
                case TOP -> 0.62F;
                case BOTTOM -> 1.0F;
                case RIGHT -> 0.78F;
                case LEFT -> 0.84F;
                case FRONT -> 0.90F;
                case BACK -> 0.72F;
            };
            // The shade decides in emitSkinOrBloodFace whether the face goes to the blood builder
            // or the skin builder.
            emitSkinOrBloodFace(poseStack, skinConsumer, bloodConsumer, packedLight, overlay, minX, minY, minZ, maxX, maxY, maxZ,
                    face.face, quad, brightness, alpha, expansion, bloodShade);
        }
    }
}
