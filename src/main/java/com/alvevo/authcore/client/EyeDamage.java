package com.alvevo.authcore.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;
import com.alvevo.authcore.voxel.common.VoxelEyes;
import com.alvevo.authcore.voxel.mixin.client.PostChainAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.opengl.GL11;

/**
 * The damage shown in the eyes.
 *
 * <p>The post chain (post/eyes.json) receives one level per eye.
 * The levels come from two voices:
 * <ul>
 *   <li>the addons, through {@link #set(float, float)};</li>
 *   <li>the voxels - the fraction of each eye's skin pixels that is damaged,
 *       read from the player's own voxel damage state.</li>
 * </ul>
 * The larger of the two wins.
 *
 * <p>A manual {@code /authview eyes} command takes over the levels until {@code reset}.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class EyeDamage {

    /**
     * Loaded again after every close, because the chain is closed whenever both eyes are healthy
     * or the target size changes.
     */
    private static final ResourceLocation CHAIN =
            new ResourceLocation("reauthcore", "shaders/post/eyes.json");

    /** Per-tick easing factor toward the target: the damage does not click on and off. */
    private static final float EASE = 0.07F;

    // The target, what is shown, and the two sources the target is built from.
    // While a test owns the numbers, the sources no longer change the target.
    private static float wantLeft, wantRight;
    /**
     * The eased values that the shader and the getters read. They move toward wantLeft and
     * wantRight by EASE each tick.
     */
    private static float left, right;
    /**
     * Kept separate from the voxel values so either source can be replaced without losing the
     * other when decide() runs.
     */
    private static float addonLeft, addonRight;
    private static float voxelLeft, voxelRight;     // read from the voxel damage
    private static boolean manual;                  // a test owns the numbers

    private static PostChain chain;
    private static int width;
    private static int height;
    private static boolean broken;

    private EyeDamage() {}

    /** The addon's voice. Combined with the voxels, unless a test took over. */
    public static void set(float leftEye, float rightEye) {
        addonLeft = clamp(leftEye);
        addonRight = clamp(rightEye);
        decide();
    }

    /** The larger of addon and voxel damage wins, per eye. */
    private static void decide() {
        if (manual) return;
        wantLeft = Math.max(addonLeft, voxelLeft);
        wantRight = Math.max(addonRight, voxelRight);
    }

    /** What is shown this tick, already eased toward the target. */
    public static float left() { return left; }
    public static float right() { return right; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Easing runs on every end tick, even with a manual target. From 0 toward 1, the first
        // tick gives 0.07, the next 0.1351, and so on.
        left = ease(left, wantLeft);
        right = ease(right, wantRight);

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // No world: every reading is dropped and the chain is closed.
            wantLeft = wantRight = left = right = 0.0F;
            // Clearing manual as well means a new world always starts from the addon and voxel
            // sources.
            addonLeft = addonRight = voxelLeft = voxelRight = 0.0F;
            manual = false;
            close();
            return;
        }
        // Only reached with both the player and the world present.
        readVoxels(mc);
    }

    /** Every 5 ticks: which part of each eye is damaged, pixel by pixel. */
    private static void readVoxels(Minecraft mc) {
        // The skin scan and damage measure run only every 5th tick. Between scans the last voxel
        // values stay in force.
        if (mc.f_91074_.f_19797_ % 5 != 0) return;
        VoxelDamageState state = VoxelDamageManager.clientState(mc.f_91074_.m_20148_());
        float l = 0F, r = 0F;
        // With no damage both values stay 0, so healed eyes fall back to the addon level on the
        // next decide().
        if (state.hasDamage()) {
            // The eye pixels come from the player's own skin; the damage is
            // measured on those.
            EyeFinder.Eyes eyes = SkinEyes.of(mc.f_91074_.m_108560_());
            // A skin that cannot be read yet counts as undamaged for both eyes.
            if (eyes != null) {
                l = VoxelEyes.damage(state, eyes.left());
                r = VoxelEyes.damage(state, eyes.right());
            }
        }
        voxelLeft = l;
        voxelRight = r;
        // Ignored while a command owns the numbers, but the voxel values are still updated so
        // "info" shows them.
        decide();
    }

    @SubscribeEvent
    public static void onGuiPre(RenderGuiEvent.Pre event) {
        if (broken) return;
        // ease() snaps to the target within 0.002, so both eyes do reach 0 and the chain is
        // released rather than run at an invisible level.
        if (left < 0.003F && right < 0.003F) {
            close();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        RenderTarget target = mc.m_91385_();
        // A resize rebuilds the chain at the new size, because a chain built for the old target
        // cannot be reused.
        if (chain == null || width != target.f_83915_ || height != target.f_83916_) {
            close();
            try {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(),
                        target, CHAIN);
                chain.m_110025_(target.f_83915_, target.f_83916_);
                width = target.f_83915_;
                height = target.f_83916_;
            } catch (Exception e) {
                // A chain that does not load is logged and never tried again.
                ReAuthCore.LOGGER.error("[AuthCore] la catena degli occhi non si carica", e);
                close();
                // Nothing shown here clears this flag, so after one failure the effect stays off
                // for the rest of the session.
                broken = true;
                return;
            }
        }
        // Game time plus the partial tick, in seconds.
        float clock = (mc.f_91073_.m_46467_() + event.getPartialTick()) * 0.05F;
        for (PostPass pass : ((PostChainAccessor) chain).reauthcore$passes()) {
            EffectInstance fx = pass.m_110074_();
            if (fx.m_108952_("LeftEye") == null) continue; // pass-through
            fx.m_108960_("LeftEye").m_5985_(left);
            fx.m_108960_("RightEye").m_5985_(right);
            fx.m_108960_("EyeClock").m_5985_(clock);
        }
        // Reset the state the 3D frame may leave behind before the chain runs.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        chain.m_110023_(event.getPartialTick());
        // Put a GUI shader back before the HUD draws.
        ShaderInstance hud = GameRenderer.m_172811_();
        if (hud != null) hud.m_173362_();
        // Depth is cleared after the chain so the HUD is not depth-tested against the 3D frame.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        target.m_83947_(true);
    }

    /** /authview eyes <left|right|both> <ok|half|full|0..1>, /authview eyes info and /authview eyes reset */
    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
            net.minecraft.commands.Commands.m_82127_("authview")
                .then(net.minecraft.commands.Commands.m_82127_("eyes")
                    .then(net.minecraft.commands.Commands.m_82129_("eye",
                            com.mojang.brigadier.arguments.StringArgumentType.word())
                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider
                            .m_82967_(new String[]{"left", "right", "both"}, b))
                        .then(net.minecraft.commands.Commands.m_82129_("damage",
                                com.mojang.brigadier.arguments.StringArgumentType.word())
                            .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider
                                .m_82967_(new String[]{"ok", "half", "full", "0.25", "0.75"}, b))
                            .executes(c -> {
                                String eye = com.mojang.brigadier.arguments.StringArgumentType
                                        .getString(c, "eye");
                                float d = parse(com.mojang.brigadier.arguments.StringArgumentType
                                        .getString(c, "damage"));
                                // parse() returns -1 for text that is not a number, and that is
                                // the only negative it gives, so this catches bad damage words as
                                // well as bad eye names.
                                if (d < 0F || !(eye.equals("left") || eye.equals("right")
                                        || eye.equals("both"))) {
                                    c.getSource().m_81352_(net.minecraft.network.chat.Component
                                        .m_237113_("/authview eyes <left|right|both> <ok|half|full|0..1>"));
                                    return 0;
                                }
                                // Set before the target is written, so the next readVoxels()
                                // cannot overwrite it through decide().
                                manual = true;
                                // "left" changes only the left target, "right" only the right, and
                                // "both" changes both.
                                wantLeft = eye.equals("right") ? wantLeft : d;
                                wantRight = eye.equals("left") ? wantRight : d;
                                c.getSource().m_243053_(net.minecraft.network.chat.Component
                                    .m_237113_("[occhi] sinistro " + fmt(wantLeft)
                                        + ", destro " + fmt(wantRight)));
                                return 1;
                            })))
                    // Reports what was read from this player's skin.
                    .then(net.minecraft.commands.Commands.m_82127_("info")
                        .executes(c -> {
                            Minecraft mc = Minecraft.m_91087_();
                            EyeFinder.Eyes eyes = mc.f_91074_ == null ? null
                                    : SkinEyes.of(mc.f_91074_.m_108560_());
                            c.getSource().m_243053_(net.minecraft.network.chat.Component
                                .m_237113_(eyes == null
                                    ? "[occhi] la skin non e' ancora leggibile"
                                    : "[occhi] " + (eyes.eyeHead()
                                            ? "TESTA-OCCHIO" : "occhi normali")
                                        + ": destro " + eyes.right().size()
                                        + " pixel, sinistro " + eyes.left().size()
                                        + " pixel, iridi " + eyes.irises().size()
                                        + " | voxel: sinistro " + fmt(voxelLeft)
                                        + ", destro " + fmt(voxelRight)));
                            return 1;
                        }))
                    // Hands the numbers back to the addon and voxel readings.
                    .then(net.minecraft.commands.Commands.m_82127_("reset")
                        .executes(c -> {
                            manual = false;
                            // The sources are combined again at once, without waiting for the next
                            // voxel read.
                            decide();
                            c.getSource().m_243053_(net.minecraft.network.chat.Component
                                .m_237113_("[occhi] tornano a seguire i voxel"));
                            return 1;
                        }))
                ));
    }

    private static float parse(String s) {
        return switch (s) {
            case "ok" -> 0F;
            case "half" -> 0.5F;
            case "full" -> 1F;
            // Numbers are clamped, so "2" means 1 and "-3" means 0. Only text that cannot be
            // parsed yields -1.
            default -> { try { yield clamp(Float.parseFloat(s)); } catch (NumberFormatException e) { yield -1F; } }
        };
    }

    private static String fmt(float v) {
        if (v < 0.01F) return "sano";
        if (v > 0.99F) return "perso";
        // 0.456 prints as "46%". Values below 0.01 or above 0.99 are printed as words instead.
        return String.format("%.0f%%", v * 100F);
    }

    private static float ease(float shown, float want) {
        float n = shown + (want - shown) * EASE;
        // Without the snap, the eased value would only approach the target and never reach it
        // exactly.
        return Math.abs(want - n) < 0.002F ? want : n;
    }

    private static float clamp(float v) {
        return Math.max(0F, Math.min(1F, v));
    }

    private static void close() {
        if (chain != null) chain.close();
        chain = null;
    }
}
