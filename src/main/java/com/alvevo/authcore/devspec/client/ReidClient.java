/*
 * Client half of a held-weapon moveset. Each client tick it reads the attack, use, voice and slot
 * keys straight from GLFW, turns tap, hold and release timings into ReidNet.key messages, and
 * moves the local player for blinks and rushes. The server's replies come back through fx, which
 * dispatches on a kind string to helpers that draw cut lines, screen effects and block debris.
 * Static state links the two halves: left and right count held ticks, and rushBroken and
 * pendingBlink carry a rush from charge to release across ticks. AURA, FLUNG and silentUntil are
 * filled by fx and read by later ticks and by the sound hook. Vanilla attack and use are cancelled
 * at highest priority while armed, so only onTick acts on those clicks.
 */
package com.alvevo.authcore.devspec.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.alvevo.authcore.ModItems;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.client.fx.CoreFx;
import com.alvevo.authcore.client.fx.PostPass;
import com.alvevo.authcore.client.slice.SlicedBodies;
import com.alvevo.authcore.devspec.ReidNet;
import com.alvevo.authcore.toolkit.Fracture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;

import org.lwjgl.glfw.GLFW;

/** Client side of Reid's kit: reads the held keys, sends them to the server and draws
  * the effects the server sends back. */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class ReidClient {

    /**
     * Colours are packed 0xRRGGBB ints handed to CutLines and CoreFx. NONE (-1) fills colour
     * slots, entity-id slots and the empty argument of ReidNet.key, and idOf also maps a null
     * entity to it.
     */
    static final int INK = 0x0B0202;
    static final int BLOOD = 0xA72018;
    static final int CRIMSON = 0xE0171D;
    static final int HOT = 0xF2933D;
    static final int WHITE = 0xFEFCFD;
    static final int CYAN_DEEP = 0x46AAB2;
    static final int CYAN = 0x64DDF3;
    static final int CYAN_PALE = 0x8DF1F5;
    static final int SKY_WHITE = 0xFAFEFE;
    static final int EMBER = 0xC52517;
    static final int DUST = 0x8A7A62;
    static final int AIR = 0xD8DCE0;
    static final int SMOKE = 0x2E2E2E;
    static final int NONE = -1;

    /** Ticks to hold before a click becomes a held art instead of a tap. */
    private static final int HOLD = 9;

    /** Ticks slot 3 must be held before it sends the grant. */
    private static final int YIELD_HOLD = 60;

    /**
     * RANGE is the pick distance for blinkstep and sever, and it is doubled for throws, the
     * hundred release and the sky release. BLINK is the free blink length, and ARM is the reach
     * inside which blinkstep strikes instead of moving.
     */
    private static final double RANGE = 24.0;
    private static final double BLINK = 8.0;
    private static final double ARM = 3.4;
    /** Rush distance with no charge. */
    private static final double RUSH_MIN_DIST = 4.0;
    /** Extra rush distance for each tick the attack key is held. */
    private static final double RUSH_PER_TICK = 0.45;
    /** Hard ceiling on the rush distance. */
    private static final double RUSH_MAX_DIST = 24.0;

    /**
     * Consecutive ticks the attack and use keys have been held, where 0 means not held. left
     * reaching THROW_ALL_HOLD turns a blink into a rush, and right reaching HOLD turns a stab into
     * a sky charge.
     */
    private static int left;
    private static int right;

    /**
     * One threshold with three uses: the attack hold that starts a rush, the slot 3 hold that
     * turns a throw into a throw-all, and the point from which onMoveInput freezes movement.
     */
    private static final int THROW_ALL_HOLD = 9;

    /** How long each slot key has been held, in ticks. */
    private static final int[] SLOT_DOWN = new int[4];

    /**
     * Game time up to which a short slot 3 release answers as YIELD_CONFIRM. It is set 100 ticks
     * past the YIELD_ASK send.
     */
    private static long yieldArmedUntil;

    /**
     * Set when fx receives "stop" during a charge, and cleared only when a new charge begins (held
     * == 0). While it is set, rushCharge stops previewing, rushRelease sends nothing and
     * onMoveInput lets movement through again.
     */
    private static boolean rushBroken;

    /** What is left of a rush still to be moved, served a step per tick. */
    private static Vec3 pendingBlink;

    /** Voice keybinds, sent to the server by index. */
    static final KeyMapping[] VOICE = new KeyMapping[5];

    /** Entity ids whose aura is lit. */
    static final Set<Integer> AURA = new HashSet<>();

    /**
     * Static holder only, never instantiated.
     */
    private ReidClient() {}

    /** True while the chopsticks are in the main hand and no screen is open; sneaking at a
      * block hands the clicks back to vanilla. */
    public static boolean armed() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.screen != null) return false;
        if (!p.getMainHandItem().is(ModItems.CHOPSTICKS.get())) return false;
        // When not sneaking, the player is armed whatever the crosshair is on. When sneaking, the
        // player is armed only when the crosshair is not on a block.
        if (!p.isShiftKeyDown()) return true;
        return mc.hitResult == null || mc.hitResult.getType() != HitResult.Type.BLOCK;
    }

    /**
     * Delegates to armed, so slot keys are taken under exactly the same conditions as clicks.
     */
    public static boolean takesSlots() {
        return armed();
    }

    /** Armed clicks are handled in onTick, so vanilla's attack and use are cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        // Pick-block is left alone. Turning off the swing stops the arm animation that a cancelled
        // interaction would otherwise still show.
        if (!armed() || event.isPickBlock()) return;
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /** Keeps mouse presses bound to attack or use from reaching vanilla while armed. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        // Only presses are filtered, and only for mouse-bound attack or use; keyboard bindings for
        // those actions are left to onClick.
        if (event.getAction() != GLFW.GLFW_PRESS || !armed()) return;
        Minecraft mc = Minecraft.getInstance();
        if (onButton(mc.options.keyAttack, event.getButton())
                || onButton(mc.options.keyUse, event.getButton())) {
            event.setCanceled(true);
        }
    }

    /**
     * True only when the mapping is bound to a mouse button and that button is the one in the
     * event; a keyboard binding always gives false.
     */
    private static boolean onButton(KeyMapping k, int button) {
        return k.getKey().getType() == InputConstants.Type.MOUSE
                && k.getKey().getValue() == button;
    }

    /** Read straight from GLFW, so holds still show after the click was cancelled. */
    private static boolean held(KeyMapping k) {
        Minecraft mc = Minecraft.getInstance();
        // Any open screen counts as released, so opening a menu mid-hold reaches onTick as a
        // release.
        if (mc.screen != null) return false;
        long w = mc.getWindow().getWindow();
        InputConstants.Key key = k.getKey();
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(w, key.getValue()) == GLFW.GLFW_PRESS;
        }
        // Negative key codes, such as an unbound key, count as not held instead of being passed to
        // GLFW.
        return key.getValue() >= 0 && InputConstants.isKeyDown(w, key.getValue());
    }

    /** Holds the local player still while the rush charges. */
    @SubscribeEvent
    public static void onMoveInput(MovementInputUpdateEvent event) {
        // The freeze starts on the same held tick at which onTick begins calling rushCharge, and
        // it ends if a stop broke the rush. Events for other entities are ignored.
        if (left < THROW_ALL_HOLD || rushBroken) return;
        if (event.getEntity() != Minecraft.getInstance().player) return;
        // Every impulse and direction flag is zeroed, so both walking and jumping stop; rushCharge
        // separately clamps vertical motion.
        Input in = event.getInput();
        in.leftImpulse = 0;
        in.forwardImpulse = 0;
        in.jumping = false;
        in.right = false;
        in.left = false;
        in.down = false;
        in.up = false;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Works only in the END phase, so it runs once per tick, and it does nothing while paused
        // or with no player.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.isPaused()) return;
        // Aura, trails and any leftover blink step run before the keys are read, so a rush
        // released last tick keeps moving this tick.
        aura(mc);
        flung(mc);
        blinkOn(p);

        for (int i = 0; i < VOICE.length; i++)
            while (VOICE[i] != null && VOICE[i].consumeClick()) ReidNet.key(ReidNet.VOICE, i);

        boolean armed = armed();
        // Receives the plain chopstick test, without the screen and sneak conditions of armed.
        EpicFightStepAside.tick(
            p.getMainHandItem().is(ModItems.CHOPSTICKS.get()));
        // Disarming clears the slot hold counters, so a hold cannot carry into the next armed
        // period.
        if (!armed) Arrays.fill(SLOT_DOWN, 0);

        /* Attack: a tap blinks, a hold charges the rush and letting go fires it. */
        if (held(mc.options.keyAttack) && (left > 0 || armed)) {
            if (++left >= THROW_ALL_HOLD) rushCharge(p, left - THROW_ALL_HOLD);
        } else {
            if (left > 0) {
                if (left < THROW_ALL_HOLD) blinkstep(p);
                else rushRelease(p, left - THROW_ALL_HOLD);
            }
            left = 0;
        }

        /* Use: a tap stabs (or fans while sneaking), a hold is sent on reaching HOLD and
          * again on release with the aimed target. */
        if (held(mc.options.keyUse) && (right > 0 || armed)) {
            // Because the test is == rather than >=, SKY_CHARGE is sent exactly once per hold, on
            // tick 9.
            if (++right == HOLD) ReidNet.key(ReidNet.SKY_CHARGE, NONE);
        } else {
            if (right > 0) {
                // A hold of 9 or more ticks sends the target up to 48 blocks away with the
                // release. A shorter press sends DISCHARGE when sneaking and otherwise stabs.
                if (right >= HOLD) ReidNet.key(ReidNet.SKY_RELEASE, idOf(pick(p, RANGE * 2)));
                else if (p.isShiftKeyDown()) ReidNet.key(ReidNet.DISCHARGE, NONE);
                else stab(p);
            }
            right = 0;
        }
    }

    /** A slot key while armed: clicks is how many presses arrived, held whether it is down. */
    public static void slot(int slot, int clicks, boolean held) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        /* A press, or a hold seen for the first time, starts the key; a hold already
          * counted does not start it again. */
        boolean began = (clicks > 0 || held) && SLOT_DOWN[slot] == 0;
        // slot must be 0 to 3, since SLOT_DOWN has four entries. was is the count before this
        // call.
        int was = SLOT_DOWN[slot];
        // Each call with held true adds one, and a call with held false resets the count to 0, so
        // the count is the number of calls in a row that saw the key down.
        SLOT_DOWN[slot] = held ? was + 1 : 0;
        switch (slot) {
            case 0 -> {
                // Slots 0 to 2 act once per press, on the call where the count starts from zero.
                if (began) ReidNet.key(ReidNet.SEVER, idOf(pick(p, RANGE)));
            }
            case 1 -> {
                if (began) ReidNet.key(ReidNet.HUNDRED_RELEASE, idOf(pick(p, RANGE * 2)));
            }
            case 2 -> {
                if (began) ReidNet.key(ReidNet.AURA, NONE);
            }
            case 3 -> {
                /* Held long enough it sends the grant and opens a short window in which a
                  * quick press answers it instead of striking. */
                if (held && SLOT_DOWN[slot] == YIELD_HOLD) {
                    ReidNet.key(ReidNet.YIELD_ASK, NONE);
                    // The window is in world ticks: 100 of them, five seconds at 20 ticks per
                    // second.
                    yieldArmedUntil = p.level().getGameTime() + 100L;
                } else if (!held && (was > 0 || clicks > 0) && was < YIELD_HOLD) {
                    if (p.level().getGameTime() <= yieldArmedUntil) {
                        ReidNet.key(ReidNet.YIELD_CONFIRM, NONE);
                    } else {
                        ReidNet.key(was >= THROW_ALL_HOLD ? ReidNet.THROW_ALL
                            : ReidNet.THROW, idOf(pick(p, RANGE * 2)));
                    }
                }
            }
            default -> {}
        }
    }

    /**
     * Maps a missing entity to NONE so it can go out as an int id.
     */
    private static int idOf(Entity e) {
        return e == null ? NONE : e.getId();
    }

    /** Closes on the aimed target. With nothing aimed at, or already within arm's reach,
      * it strikes instead. */
    private static void blinkstep(LocalPlayer p) {
        Vec3 from = p.position();
        Entity t = pick(p, RANGE);
        // The distance is eye to box centre minus half the box width, which approximates the gap
        // to the box surface. Example: centre 4.0 away with width 0.6 gives 3.7, which is more
        // than ARM, so the player moves.
        if (t == null || p.getEyePosition().distanceTo(
                t.getBoundingBox().getCenter()) - t.getBbWidth() / 2 <= ARM) {
            ReidNet.key(ReidNet.CHAIN, idOf(t));
            return;
        }
        Vec3 look = p.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0, look.z).normalize();
        Vec3 delta;
        if (t != null) {
            Vec3 to = t.position().subtract(from);
            Vec3 flat = new Vec3(to.x, 0, to.z);
            // Stops 1.1 blocks beyond the target's half width so the player lands beside it. Only
            // the horizontal part is scaled, and height change is clamped to ±2. Example: 6 blocks
            // away flat with width 0.6 gives a stop of 1.4 and a 4.6-block move.
            double stop = t.getBbWidth() / 2 + 1.1;
            delta = flat.length() <= stop ? Vec3.ZERO
                    : flat.normalize().scale(flat.length() - stop)
                        .add(0, Mth.clamp(to.y, -2, 2), 0);
        } else {
            delta = flatLook.scale(BLINK).add(0, Mth.clamp(look.y * BLINK, -2, 2), 0);
        }
        // Caps any single blink at 9.5 blocks.
        if (delta.length() > 9.5) delta = delta.normalize().scale(9.5);
        // DASH goes out before the move and CHAIN after turning, so the server gets the dash and
        // then the strike.
        ReidNet.key(ReidNet.DASH, idOf(t));
        // A SELF move is blocked by collision, so walls cut the blink short. Velocity and fall
        // distance are then cleared so no momentum or fall carries over.
        p.move(MoverType.SELF, delta);
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        CoreFx.zoomBlur(0.5f, 4);
        if (t != null) {
            face(p, t.getEyePosition());
            ReidNet.key(ReidNet.CHAIN, t.getId());
        } else {
            ReidAnimBridge.play(p.getId(), "rva_blink");
        }
    }

    /** Where a rush charged for {@code held} ticks ends: straight ahead on the level,
      * stopped short of the first wall. */
    static Vec3 rushLanding(LocalPlayer p, int held) {
        // Example: held 10 gives 4 + 4.5 = 8.5 blocks. The 24-block cap is reached from held 45.
        double dist = Math.min(RUSH_MAX_DIST, RUSH_MIN_DIST + held * RUSH_PER_TICK);
        Vec3 look = p.getLookAngle();
        // Vec3.normalize returns zero for a near-zero vector, so looking straight up or down lands
        // in place.
        Vec3 dir = new Vec3(look.x, 0, look.z).normalize();
        // The ray runs 0.6 above the feet. On a hit, the end backs off 0.6 from the wall, and the
        // lift is removed again, so the result is at foot height.
        Vec3 from = p.position().add(0, 0.6, 0);
        Vec3 to = from.add(dir.scale(dist));
        HitResult wall = p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        Vec3 end = wall.getType() == HitResult.Type.MISS ? to
                : wall.getLocation().subtract(dir.scale(0.6));
        return end.add(0, -0.6, 0);
    }

    /** Shows where the rush will land while it charges and holds the player in place. */
    private static void rushCharge(LocalPlayer p, int held) {
        // held 0 is the first charge tick. It resets rushBroken and sends RUSH once.
        if (held == 0) {
            rushBroken = false;
            ReidNet.key(ReidNet.RUSH, NONE);
        }
        if (rushBroken) return;
        ReidAfterimage.preview(p, rushLanding(p, held));
        // Keeps only downward vertical motion, cancelling horizontal drift and any rise, so the
        // player stays put or falls.
        p.setDeltaMovement(0, Math.min(0, p.getDeltaMovement().y), 0);
    }

    private static void rushRelease(LocalPlayer p, int held) {
        // The preview is cleared even when the rush was broken.
        ReidAfterimage.preview(p, null);
        if (rushBroken) return;
        Vec3 land = rushLanding(p, held);
        /* The distance travels in tenths of a block. */
        ReidNet.key(ReidNet.RUSH_END, (int) Math.round(land.distanceTo(p.position()) * 10));
        // The whole offset is handed to blinkOn, which moves the first step now and the rest on
        // later ticks. Example: a 24-block rush moves 9 blocks now, 9 next tick and 6 the tick
        // after.
        pendingBlink = land.subtract(p.position());
        blinkOn(p);
        CoreFx.zoomBlur(0.7f, 5);
        ReidAnimBridge.play(p.getId(), "rva_blink");
    }

    /** Moves the player up to nine blocks of the pending blink each tick. */
    private static void blinkOn(LocalPlayer p) {
        if (pendingBlink == null) return;
        // Each step is at most 9 blocks. A remainder under 0.01 blocks (squared length below 1e-4)
        // is dropped, which ends the blink.
        Vec3 step = pendingBlink.length() > 9.0
            ? pendingBlink.normalize().scale(9.0) : pendingBlink;
        pendingBlink = pendingBlink.subtract(step);
        if (pendingBlink.lengthSqr() < 1.0e-4) pendingBlink = null;
        p.move(MoverType.SELF, step);
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
    }

    private static void stab(LocalPlayer p) {
        // Picks within 6 blocks and faces the target's box centre. STAB goes out with the target's
        // id, or NONE when nothing was picked.
        Entity t = pick(p, 6.0);
        if (t != null) face(p, t.getBoundingBox().getCenter());
        ReidNet.key(ReidNet.STAB, idOf(t));
    }

    /** Turns the player's yaw toward a point. */
    private static void face(LocalPlayer p, Vec3 at) {
        Vec3 to = at.subtract(p.getEyePosition());
        // atan2(-x, z) follows Minecraft's yaw: 0 faces +Z, and a point due east (+X) gives -90.
        // yRotO is set too, so there is no interpolation from the old yaw. Pitch is untouched.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        p.setYRot(yaw);
        p.yRotO = yaw;
        p.setYHeadRot(yaw);
        p.setYBodyRot(yaw);
    }

    /** A basis about {@code dir}, rolled about it. Roll 0 has {@code side} level. */
    static Vec3[] basis(Vec3 dir, double roll) {
        // A near-zero dir falls back to +Z.
        Vec3 f = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 side = f.cross(new Vec3(0, 1, 0));
        // For a vertical dir the cross with world up vanishes, so side falls back to +X.
        if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(f).normalize();
        double r = Math.toRadians(roll);
        // Roll turns side toward up. Example: roll 90 gives s2 = up. The third vector f × s2
        // completes a right-handed orthonormal triple.
        Vec3 s2 = side.scale(Math.cos(r)).add(up.scale(Math.sin(r)));
        return new Vec3[] { f, s2, f.cross(s2).normalize() };
    }

    /** The cross sweep: a crescent swung about the direction of the blow. */
    static void sweep(Vec3 at, Vec3 look, float roll, boolean heavy) {
        Vec3[] b = basis(look, roll);
        // from lies 82 degrees off forward toward -side, and to is from turned 90 degrees, which
        // puts it 8 degrees toward +side. The crescent centre is pulled 0.6 back along forward.
        double cos = Math.cos(Math.toRadians(-82)), sin = Math.sin(Math.toRadians(-82));
        Vec3 from = b[0].scale(cos).add(b[1].scale(sin)).normalize();
        Vec3 to = b[0].scale(-sin).add(b[1].scale(cos)).normalize();
        // heavy raises the size, radius and width arguments together.
        int size = heavy ? 11 : 8;
        CutLines.crescent(at.subtract(b[0].scale(0.6)), from, to, heavy ? 2.8f : 2.4f,
            (float) Math.toRadians(164), heavy ? 0.70f : 0.45f, INK, CRIMSON, 0, size, 0.95f,
            Math.max(2, size / 3), NONE, 1);
    }

    /** The cut drawn across a body that was hit. */
    private static void bodyCut(Vec3 at, Vec3 dir, float roll, int rgb, boolean heavy) {
        Vec3[] b = basis(dir, roll);
        // across is b[2] tilted back against forward by 0.35 before normalizing. The crescent
        // centre is shifted 0.9 along -b[1].
        Vec3 across = b[0].scale(-0.35).add(b[2]).normalize();
        CutLines.crescent(at.subtract(b[1].scale(0.9)), b[1], across, heavy ? 1.35f : 1.15f,
            (float) Math.toRadians(150), heavy ? 0.42f : 0.34f, INK, rgb, 0, heavy ? 9 : 7, 0.85f,
            3, NONE, 1);
    }

    /** The slashes filling the rush corridor from {@code from} to {@code to}. */
    private static void rushField(Minecraft mc, Vec3 from, Vec3 to, long seed, int reidId, boolean mine) {
        Vec3 line = to.subtract(from);
        // Corridors shorter than 0.5 blocks (squared length 0.25) return here, before any slashes,
        // sound muting or screen effects.
        if (line.lengthSqr() < 0.25) return;
        Vec3[] b = basis(line, 0);
        // The seed comes from the server, so every client draws the same 64 slashes.
        Random r = new Random(seed);
        int land = 16;
        for (int i = 0; i < 64; i++) {
            // along is the position on the line. The offsets put each slash within ±2 blocks
            // sideways and ±1.5 vertically in the corridor basis. The size runs from 0.6 to 2.6,
            // skewed small by the product of two uniform draws.
            float along = r.nextFloat();
            float ox = (r.nextFloat() - 0.5f) * 4f;
            float oy = (r.nextFloat() - 0.5f) * 3f;
            float roll = r.nextFloat() * 6.283f;
            float size = 0.6f + r.nextFloat() * r.nextFloat() * 2f;
            float tilt = (r.nextFloat() - 0.5f) * 1.4f;
            float late = r.nextFloat();
            // Even slashes are crimson with an INK edge; odd ones are AIR with NONE there.
            boolean red = i % 2 == 0;
            // The delay grows along the line, and delay + lands always equals round(16 + late *
            // 2.5), so slashes appear from start to end but all land around tick 16. Example:
            // along 0.5 and late 0.2 give a delay of 4 and lands of 13.
            int delay = Math.round(along * 7f + late * 1.5f);
            int lands = Math.round(land + late * 2.5f) - delay;
            Vec3 c = from.add(line.scale(along)).add(b[1].scale(ox)).add(b[2].scale(oy));
            Vec3 u = b[1].scale(Math.cos(roll)).add(b[2].scale(Math.sin(roll))).normalize();
            Vec3 w = b[0].scale(tilt).add(u.cross(b[0])).normalize();
            Vec3 dirA = u.scale(0.7).add(w.scale(0.7)).normalize();
            Vec3 dirB = dirA.cross(u.cross(w)).normalize();
            // Thickness grows with size: size 1 gives 0.054 * 2.2, about 0.12.
            float thick = (0.045f + 0.009f * size) * 2.2f;
            CutLines.crescent(c.subtract(w.scale(size * 0.8f)), dirA, dirB, size, 1.9f, thick,
                red ? INK : NONE, red ? CRIMSON : AIR, delay, lands + 7 + Math.round(late * 5f),
                red ? 0.8f : 1f, 2, lands, 3.4f);
        }
        CutLines.add(from, to, 0.025f, NONE, AIR, 0, 8, 0.7f);
        // Debris at six evenly spaced points, k from 0 to 5, 0.9 below the line.
        for (int k = 0; k <= 5; k++)
            ground(mc, from.lerp(to, k / 5.0).add(0, -0.9, 0), 4, 0.2);
        if (mc.level.getEntity(reidId) instanceof AbstractClientPlayer body)
            ReidAfterimage.line(body, from.add(0, -0.9, 0), to.add(0, -0.9, 0), 10);
        if (mine) {
            CoreFx.zoomBlur(0.7f, 4);
            CoreFx.desaturate(0.9f, land);
            CoreFx.vignette(INK, 0.45f, land);
            CoreFx.speedLines(0.6f, AIR, 6);
            // silentUntil is in wall-clock milliseconds: land * 50 = 800 ms, the length of 16
            // ticks. onSound compares it with currentTimeMillis.
            silentUntil = System.currentTimeMillis() + land * 50L;
        } else if (mc.player.position().distanceTo(from.lerp(to, 0.5)) < 20) {
            CoreFx.shake(from.lerp(to, 0.5), 0.3f, 20);
            CoreFx.speedLines(0.35f, AIR, 4);
        }
    }

    private static void rushLand(Minecraft mc, Vec3 at, boolean mine) {
        // The owner gets the full impact. Others within 40 blocks get a positional shake and a
        // softer flash.
        if (mine) {
            CoreFx.impact(1, 2, at);
            CoreFx.flash(WHITE, 0.3f, 3);
            CoreFx.zoomBlur(0.45f, 7);
            CoreFx.aberration(0.6f, 7);
            CoreFx.shake(0.65f);
        } else if (mc.player.position().distanceTo(at) < 40) {
            CoreFx.shake(at, 0.55f, 40);
            CoreFx.flash(WHITE, 0.15f, 3);
        }
    }

    /** A thrust: a short air line in the open, a cut with a flare when it meets a body. */
    private static void thrust(Vec3 at, Vec3 dir, boolean onBody) {
        Vec3 d = dir.normalize();
        // In open air there is only a 2.6-block line ahead. On a body there is a 1.8-block cut
        // centred on the point, a trailing air line from 0.3 to 2.2, a flare just behind, and a
        // puff.
        if (!onBody) {
            CutLines.add(at, at.add(d.scale(2.6)), 0.02f, NONE, AIR, 0, 4, 0.6f);
            return;
        }
        CutLines.add(at.subtract(d.scale(0.9)), at.add(d.scale(0.9)),
            0.07f, INK, CRIMSON, 0, 7, 0.9f);
        CutLines.add(at.add(d.scale(0.3)), at.add(d.scale(2.2)), 0.02f, NONE, AIR, 1, 4, 0.5f);
        star(at.subtract(d.scale(0.25)), 0.3f, 0, 3);
        puff(at.add(d.scale(0.5)), 0.6, 4);
    }

    /** A ring of air pushed along {@code dir}. */
    private static void airBurst(Vec3 at, Vec3 dir, float size) {
        Vec3[] b = basis(dir, 0);
        // The crescent lies in the plane across dir with a 200-degree arc, pushed 0.35 forward.
        CutLines.crescent(at.add(b[0].scale(0.35)), b[1], b[2], size,
            (float) Math.toRadians(200), 0.16f, NONE, AIR, 0, 6, 0.5f, 2, NONE, 1);
        puff(at.add(b[0].scale(0.4)), 0.9, 6);
    }

    /** Cuts the body along the actor's swing plane, plus {@code planes - 1} random cuts. */
    private static void slice(Entity actor, Entity body, float roll, int planes) {
        // Does nothing for a non-living body or a missing actor.
        if (!(body instanceof LivingEntity l) || actor == null) return;
        Vec3 f = actor.getLookAngle();
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0e-4) right = new Vec3(1, 0, 0);
        right = right.normalize();
        Vec3 up = right.cross(f).normalize();
        double r = Math.toRadians(roll);
        // The cut plane holds the look direction and the rolled side vector. Example: looking
        // along +Z, roll 0 gives normal (0,-1,0), a level cut, and roll 90 gives (-1,0,0), an
        // upright cut.
        Vec3 n = f.cross(right.scale(Math.cos(r)).add(up.scale(Math.sin(r)))).normalize();
        Vec3 c = l.getBoundingBox().getCenter();
        List<float[]> list = new ArrayList<>();
        // Each plane is packed as six floats: the normal x, y, z, then a point on the plane.
        list.add(new float[] {(float) n.x, (float) n.y, (float) n.z,
            (float) c.x, (float) c.y, (float) c.z});
        /* Seeded from the body, so every client cuts it the same way. */
        Random rnd = new Random(body.getId() * 31L + body.tickCount);
        // Extra planes get random normals through points offset from the centre along the normal
        // by up to ±35% of the body height.
        for (int i = 1; i < planes; i++) {
            Vec3 m = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).normalize();
            double off = (rnd.nextDouble() - 0.5) * l.getBbHeight() * 0.7;
            list.add(new float[] {(float) m.x, (float) m.y, (float) m.z,
                (float) (c.x + m.x * off), (float) (c.y + m.y * off), (float) (c.z + m.z * off)});
        }
        // The third argument is 3 with several planes and 2 with one. The fourth grows 0.02 a
        // plane, so one plane gives 0.09.
        SlicedBodies.cut(l, list, planes > 1 ? 3 : 2, 0.07f + planes * 0.02f, 900);
    }

    /** Ground cracks spreading from {@code at}, grown over {@code grow} ticks. */
    static void cracks(Vec3 at, double reach, long seed, int branches, int grow, int life) {
        // Tree points are horizontal (x, z) offsets from at. Lines sit 0.03 above at.y so they
        // show over the surface.
        Fracture.Branch[] tree = Fracture.tree(seed, branches, 6, reach, 0.42,
            new int[] { 2, 4 }, 25.0, 30.0, 2);
        double y = at.y + 0.03;
        for (Fracture.Branch br : tree) {
            for (int i = 0; i + 1 < br.points.length; i++) {
                Vec3 a = new Vec3(at.x + br.points[i][0], y, at.z + br.points[i][1]);
                Vec3 b = new Vec3(at.x + br.points[i + 1][0], y, at.z + br.points[i + 1][1]);
                // Width tapers along a branch. Example: for a 6-point branch, segment 0 is 0.09
                // wide and segment 4 about 0.043.
                float w = 0.07f * (1 - (float) i / br.points.length) + 0.02f;
                // Each segment's start delay is its threshold scaled by grow and rounded, so the
                // cracks appear in steps across the grow window.
                CutLines.add(a, b, w, INK, 0, (int) Math.round(br.threshold[i] * grow), life, 0f);
            }
            for (Fracture.Sub sub : br.subs) {
                for (int i = 0; i + 1 < sub.points.length; i++) {
                    Vec3 a = new Vec3(at.x + sub.points[i][0], y, at.z + sub.points[i][1]);
                    Vec3 b = new Vec3(at.x + sub.points[i + 1][0], y, at.z + sub.points[i + 1][1]);
                    CutLines.add(a, b, 0.025f, INK, 0, (int) Math.round(sub.threshold * grow), life, 0f);
                }
            }
        }
    }

    /** Threads radiating from a point; snapped ones break and droop. */
    private static void threads(Vec3 at, long seed, boolean snap) {
        // Seven directions spaced 2.3 radians apart plus up to 1 radian of jitter, each with a
        // vertical part up to ±0.4 before normalizing.
        Random r = new Random(seed);
        for (int i = 0; i < 7; i++) {
            double ang = i * 2.3 + r.nextDouble();
            Vec3 dir = new Vec3(Math.cos(ang), (r.nextDouble() * 2 - 1) * 0.4,
                Math.sin(ang)).normalize();
            if (snap) {
                // A snapped thread is a stub from 0.3 to 0.8 plus an outer piece from 1.6 out to
                // 4.0 dropped by 1.2, leaving a gap between them.
                CutLines.add(at.add(dir.scale(0.3)), at.add(dir.scale(0.8)),
                    0.012f, NONE, CYAN_PALE, 0, 5, 0.4f);
                CutLines.add(at.add(dir.scale(1.6)), at.add(dir.scale(4.0))
                    .add(0, -1.2, 0), 0.012f, NONE, CYAN_PALE, 0, 6, 0.2f);
            } else {
                CutLines.add(at.add(dir.scale(0.3)), at.add(dir.scale(4.0)),
                    0.012f, NONE, CYAN_PALE, 0, 4, 0.4f);
            }
        }
    }

    /** Flung entities and the ticks left to trail them. */
    private static final Map<Integer, Integer> FLUNG = new HashMap<>();

    /** Last trail point of each flung entity. */
    private static final Map<Integer, Vec3> FLUNG_AT = new HashMap<>();

    /** Until this time, sounds outside this mod's rva set are muted. */
    static long silentUntil;

    /**
     * Counts client ticks while any aura is lit and is never reset. Debris cadence, heartbeat
     * timing and the fear pulse all read it.
     */
    private static int auraTick;

    /** Aura tick of the last heartbeat, for the dread pulse. */
    private static int lastBeat;

    private static void flung(Minecraft mc) {
        if (FLUNG.isEmpty()) return;
        for (var it = FLUNG.entrySet().iterator(); it.hasNext();) {
            var en = it.next();
            Entity e = mc.level.getEntity(en.getKey());
            // An entry ends when its entity is gone from the level or its count reaches zero, and
            // its last trail point is dropped with it.
            if (e == null || en.getValue() <= 0) {
                it.remove();
                FLUNG_AT.remove(en.getKey());
                continue;
            }
            en.setValue(en.getValue() - 1);
            Vec3 now = e.getBoundingBox().getCenter();
            // put returns the previous point. On the first tick after a fling there is none,
            // because fx cleared it, so that tick only records.
            Vec3 was = FLUNG_AT.put(en.getKey(), now);
            // Moves shorter than 0.2 blocks (squared 0.04) draw nothing, but the stored point
            // still advances.
            if (was != null && was.distanceToSqr(now) > 0.04)
                CutLines.add(was, now, 0.06f, NONE, AIR, 0, 7, 0.3f);
        }
    }

    /** Mutes every other sound while a rush plays. */
    @SubscribeEvent
    public static void onSound(PlaySoundEvent event) {
        // Outside the window, or for a null sound, the event is left alone.
        if (System.currentTimeMillis() >= silentUntil || event.getSound() == null) return;
        ResourceLocation id = event.getSound().getLocation();
        // Only sounds in the reauthcore namespace whose path starts with "rva" survive. Setting
        // the sound to null drops all others.
        if (!id.getNamespace().equals("reauthcore")
                || !id.getPath().startsWith("rva"))
            event.setSound(null);
    }

    /** Ray, then body: the first living entity along the view, with blocks cutting the
      * ray short. */
    static Entity pick(LocalPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1);
        Vec3 end = eye.add(look.scale(range));
        HitResult wall = p.level().clip(new ClipContext(eye, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A block hit shortens the entity search to the wall, so bodies behind it are not picked.
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
        // The search box is the player box stretched along the look by range and grown by 1.5. The
        // last argument is the squared range, and the closest entity whose box the eye-to-end
        // segment crosses is returned.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, end,
            p.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5),
            e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && e != p,
            range * range);
        return hit == null ? null : hit.getEntity();
    }

    /** Plays an effect the server sent for {@code entity}. */
    public static void fx(String kind, int entity, int other, double[] d) {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing without a level or a player.
        if (mc.level == null || mc.player == null) return;
        Entity e = mc.level.getEntity(entity);
        LocalPlayer me = mc.player;
        // mine is true when the effect belongs to the local player.
        boolean mine = entity == me.getId();

        if (kind.startsWith("cd_")) {
            // The rest of the kind names the entry, so "cd_sever" gives "sever", and other carries
            // the value.
            ReidBar.cooldown(kind.substring(3), other);
            return;
        }

        if (kind.startsWith("pose")) {
            /* The owner already plays the dash locally. */
            String name = kind.length() > 5 ? kind.substring(5) : "rva_dash";
            if (!mine || !name.equals("rva_dash"))
                ReidAnimBridge.play(entity, name);
            return;
        }

        // The position comes from d[0..2] when given, otherwise from the entity, otherwise from
        // the local player.
        Vec3 at = d.length >= 3 ? new Vec3(d[0], d[1], d[2])
            : e != null ? e.position() : me.position();
        double near = at.distanceTo(me.position());

        switch (kind) {
            case "stop" -> {
                ReidAnimBridge.stop(entity);
                /* A stop during the charge breaks the rush. */
                if (mine && left >= THROW_ALL_HOLD) {
                    rushBroken = true;
                    ReidAfterimage.preview(me, null);
                }
            }
            case "test_blitz" -> {
                // Runs the tap path locally for the player's own entity only.
                if (mine) blinkstep(me);
            }
            // d[0] is cast to int and shown in the action bar.
            case "arrows" -> me.displayClientMessage(Component.translatable(
                "reauthcore.rva.arrows", (int) d[0]).withStyle(ChatFormatting.GRAY), true);
            case "turn" -> {
                // d[0] and d[1] are a world x and z to face, using the same yaw formula as face.
                double yaw = Math.toDegrees(Math.atan2(-(d[0] - me.getX()), d[1] - me.getZ()));
                me.setYRot((float) yaw);
                me.yRotO = me.getYRot();
                me.setYBodyRot((float) yaw);
                me.setYHeadRot((float) yaw);
            }
            case "dodge" -> {
                // d[0] and d[1] are horizontal velocity scaled by 0.95, with a fixed lift of 0.12.
                me.setDeltaMovement(d[0] * 0.95, 0.12, d[1] * 0.95);
            }
            case "hop" -> me.setDeltaMovement(me.getDeltaMovement().x, 0.45,
                me.getDeltaMovement().z);
            case "sweep" -> {
                // Expects d to hold at least five values: d[3] is the roll and d[4] > 0 means
                // heavy.
                sweep(at, e != null ? e.getLookAngle() : me.getLookAngle(), (float) d[3], d[4] > 0);
                if (mine) CoreFx.zoomBlur(d[4] > 0 ? 0.16f : 0.07f, 3);
            }
            case "hit" -> {
                Entity by = other >= 0 ? mc.level.getEntity(other) : null;
                // The cut runs from the attacker's eyes to the hit point, or along the local look
                // when the attacker is unknown. When the local player is the one hit, they get a
                // shake.
                Vec3 dir = by != null ? at.subtract(by.getEyePosition()) : me.getLookAngle();
                boolean heavy = d.length > 4 && d[4] > 0;
                bodyCut(at, dir, (float) d[3], CRIMSON, heavy);
                puff(at, 0.6, 3);
                if (mine) hitFeel(heavy ? 0.6f : 0.45f);
                else if (other == me.getId()) CoreFx.shake(heavy ? 0.22f : 0.13f);
            }
            case "thrust" -> {
                // d[3..5] is the direction, and d[6] > 0 means the thrust met a body.
                boolean onBody = d.length > 6 && d[6] > 0;
                thrust(at, new Vec3(d[3], d[4], d[5]), onBody);
                if (onBody && mine) hitFeel(0.35f);
                else if (onBody && other == me.getId()) CoreFx.shake(0.1f);
            }
            case "air" -> {
                airBurst(at, new Vec3(d[3], d[4], d[5]), 0.75f);
                CoreFx.shockwave(at, 1.6f, DUST, 0.5f, 8);
                if (mine) hitFeel(0.45f);
                else if (other == me.getId()) CoreFx.shake(0.14f);
            }
            case "kick" -> {
                // Falls back to the local look when fewer than six values arrive.
                airBurst(at, d.length > 5 ? new Vec3(d[3], d[4], d[5]) : me.getLookAngle(), 1.3f);
                CoreFx.shockwave(at, 3.2f, DUST, 0.9f, 12);
                puff(at, 1.4, 8);
                CoreFx.shake(at, 0.35f, 24);
                if (mine) hitFeel(0.6f);
            }
            // other is the actor whose look sets the cut plane. d[0] is the roll and d[1] the
            // plane count.
            case "slice" -> slice(other >= 0 ? mc.level.getEntity(other) : null, e,
                (float) d[0], (int) d[1]);
            case "rush" -> {
                // d[3..5] is the corridor end and d[6] the seed.
                rushField(mc, at, new Vec3(d[3], d[4], d[5]), (long) d[6], entity, mine);
            }
            case "rush_land" -> {
                rushLand(mc, at, mine);
            }
            case "throw" -> {
                Vec3 dir = new Vec3(d[3], d[4], d[5]).normalize();
                CutLines.add(at.add(dir.scale(0.6)), at.add(dir.scale(16)), 0.03f, NONE, WHITE, 0, 5, 0.8f);
                airBurst(at.add(dir.scale(0.5)), dir, 0.45f);
            }
            case "grab" -> {
                puff(at, 0.5, 5);
                if (mine) CoreFx.shake(0.25f);
                else if (other == me.getId()) CoreFx.shake(0.12f);
            }
            case "slam" -> {
                // The crack seed comes from the position, so every client draws the same cracks at
                // the same point.
                cracks(at, 2.6, (long) (at.x * 73 + at.z * 31), 9, 4, 50);
                CoreFx.shockwave(at, 4.5f, DUST, 1.0f, 14);
                ground(mc, at, 40, 0.6);
                CoreFx.shake(at, 0.7f, 32);
                // The actor and the struck player also get impact, freeze and aberration.
                if (mine || other == me.getId()) {
                    CoreFx.impact(0, 2, at);
                    CoreFx.freeze(2);
                    CoreFx.aberration(0.5f, 6);
                }
            }
            case "fling" -> {
                // The direction takes d[3] and d[4] with a fixed 0.15 rise. Clearing FLUNG_AT
                // makes the 22-tick trail start fresh.
                Vec3 dir = new Vec3(d[3], 0.15, d[4]).normalize();
                airBurst(at, dir, 1.6f);
                CoreFx.shockwave(at, 2.6f, DUST, 0.7f, 10);
                if (e != null) {
                    FLUNG.put(e.getId(), 22);
                    FLUNG_AT.remove(e.getId());
                }
                if (mine) CoreFx.zoomBlur(0.35f, 5);
            }
            case "grant_rise" -> grantRise(mc, at, entity, mine);
            case "sky" -> sky(mc, at, new Vec3(d[3], d[4], d[5]), other);
            case "blink" -> {
                CutLines.add(at, new Vec3(d[3], d[4], d[5]), 0.03f, NONE, WHITE, 0, 5, 0.9f);
                if (mine) CoreFx.zoomBlur(0.6f, 6);
            }
            case "discharge" -> discharge(mc, at, (float) d[3]);
            case "blinkstep" -> blinkFx(mc, at, entity, mine);
            case "sever_see" -> {
                // Both kinds seed the threads with d[3] * 7919. sever_see draws them whole, and
                // sever snaps them and adds the line from the hand.
                threads(at, (long) d[3] * 7919, false);
            }
            case "sever" -> {
                threads(at, (long) d[3] * 7919, true);
                sever(mc, at, other);
            }
            case "refuse" -> {
                Entity by = other >= 0 ? mc.level.getEntity(other) : null;
                // The slash size is 0.6 of the other entity's height with a floor of 0.6, or 0.8
                // when that entity is unknown.
                double h = by == null ? 0.8 : Math.max(0.6, by.getBbHeight() * 0.6);
                CutLines.add(at.add(-h * 0.7, h, 0.2), at.add(h * 0.7, -h, -0.2),
                    0.03f, NONE, WHITE, 0, 6, 1f);
                if (other == me.getId()) hitFeel(0.4f);
                // The hand line starts from this effect's own entity, not from other.
                sever(mc, at, entity);
            }
            case "hundred" -> Hundred.start(mc, at, (float) d[3], (long) d[4], other);
            case "hundred_charge" -> {
                if (mine) CoreFx.vignette(INK, 0.35f, 30);
            }
            case "aura_on" -> {
                // AURA is a set, so a repeated aura_on adds nothing; aura reads it every tick.
                AURA.add(entity);
                /* A positive d[0] lights the aura with a burst. */
                if (d.length > 0 && d[0] > 0) {
                    RageAura.lit(entity);
                    if (near < 48) {
                        CoreFx.shockwave(at, 10f, DUST, 1.0f, 22);
                        CoreFx.shake(at, 0.6f, 48);
                        if (!mine) CoreFx.desaturate(0.7f, 16);
                        ground(mc, at, 50, 0.7);
                    }
                }
            }
            case "aura_off" -> {
                AURA.remove(entity);
                RageAura.out(entity);
            }
            case "parry", "catch_arrow" -> {
                spark(at, kind.equals("parry"));
                if (mine) CoreFx.flash(WHITE, 0.06f, 3);
            }
            case "catch_sword" -> {
                spark(at, true);
                // Only bystanders within 24 blocks get the impact.
                if (!mine && other != me.getId() && near < 24) CoreFx.impact(40, 3, at);
            }
            case "channel" -> channel(mc, at);
            case "echo" -> {
                star(at, 0.5f, 0, 4);
                // Ten frames share one id: the third argument grows from 0.3 to 1.56 while the
                // strength fades from 0.7 to 0.07. Example: frame 5 has k 0.5, giving 1.0 and
                // 0.35.
                for (int f = 0; f < 10; f++) {
                    float k = 1 - f / 10f;
                    final int frame = f;
                    CoreFx.after(frame, () -> CoreFx.refractionAt("rva_echo_" + entity,
                        () -> at, 0.3f + 1.4f * (1 - k), 1.2f, 0.7f * k));
                }
            }
            case "grant" -> {
                // The +1 keeps this seed apart from grantRise, which uses the same 37/11 formula
                // at the same spot.
                cracks(at, 6.5, (long) (at.x * 37 + at.z * 11) + 1, 12, 5, 80);
                CoreFx.shockwave(at, 12f, DUST, 1.0f, 22);
                ground(mc, at, 70, 0.8);
                CoreFx.shake(at, 0.8f, 48);
                if (near < 48) {
                    CoreFx.flash(WHITE, mine ? 0.35f : 0.2f, 4);
                    CoreFx.aberration(0.6f, 8);
                    if (mine) CoreFx.zoomBlur(0.5f, 8);
                    else CoreFx.desaturate(0.7f, 16);
                }
                for (int f = 0; f < 10; f++) {
                    float k = 1 - f / 10f;
                    final int frame = f;
                    CoreFx.after(frame, () -> CoreFx.refractionAt("rva_grant_" + entity,
                        () -> at, 1.0f + 3.0f * (1 - k), 2.6f, 0.9f * k));
                }
            }
            case "dodge_fx" -> {
                // The line runs from chest height back along three ticks' worth of the entity's
                // velocity.
                if (e != null) CutLines.add(e.position().add(0, 1, 0),
                    e.position().add(0, 1, 0).add(e.getDeltaMovement().scale(-3)),
                    0.05f, SMOKE, AIR, 0, 4, 0f);
            }
            // Unknown kinds are only logged at debug level.
            default -> ReAuthCore.LOGGER.debug("[rva] fx {}?", kind);
        }
    }

    private static void grantRise(Minecraft mc, Vec3 feet, int id, boolean mine) {
        // The crack delays are scaled over 30 ticks and last 84. Every third tick from 0 to 33 (12
        // steps) schedules debris and a growing refraction. Example: f 18 gives k of about 0.53
        // and 5 debris particles.
        int rise = 34;
        cracks(feet, 2.4, (long) (feet.x * 37 + feet.z * 11), 7, rise - 4, rise + 50);
        for (int f = 0; f < rise; f += 3) {
            float k = (float) f / rise;
            CoreFx.after(f, () -> {
                lift(mc, feet, 2 + (int) (6 * k));
                CoreFx.refractionAt("rva_rise_" + id, () -> feet,
                    0.6f + 0.6f * k, 2.4f, 0.3f + 0.6f * k);
            });
        }
        // Bystanders within 40 blocks get the vignette and desaturation from tick 17, for 17
        // ticks.
        if (!mine && mc.player.position().distanceTo(feet) < 40) {
            CoreFx.after(rise / 2, () -> CoreFx.vignette(INK, 0.35f, rise / 2));
            CoreFx.after(rise / 2, () -> CoreFx.desaturate(0.4f, rise / 2));
        }
    }

    static void hitFeel(float weight) {
        // Every hit weight in this class goes through here to CoreFx.hit.
        CoreFx.hit(weight);
    }

    /** Short motion lines around a point, seeded from it. */
    private static void puff(Vec3 at, double reach, int n) {
        // The seed comes from the position, so a puff at the same spot repeats its pattern.
        // Vertical spread is halved, and each line runs from 0.3 of reach out to 0.6 to 1.0 of
        // reach, starting after 0 or 1 ticks.
        RandomSource r = RandomSource.create((long) (at.x * 13 + at.y * 7 + at.z * 3));
        for (int k = 0; k < n; k++) {
            Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.5, r.nextGaussian()).normalize();
            Vec3 a = at.add(d.scale(reach * 0.3));
            Vec3 b = at.add(d.scale(reach * (0.6 + 0.4 * r.nextDouble())));
            CutLines.add(a, b, 0.018f, NONE, AIR, r.nextInt(2), 3, 0f);
        }
    }

    /** A flare facing the camera: a long bar, a short cross bar and a soft glow behind them. */
    private static void star(Vec3 at, float size, int delay, int life) {
        Vec3 cam = CoreFx.camera();
        Vec3 view = at.subtract(cam).normalize();
        Vec3 side = view.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross vanish, so side falls back to +X.
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(view).normalize();
        // The long bar spans 2 * size. The cross bar is 0.45 of that, and the glow is 0.35 of it
        // but five times as thick.
        CutLines.add(at.subtract(side.scale(size)), at.add(side.scale(size)), 0.05f * size,
            NONE, SKY_WHITE, delay, life, 1f);
        CutLines.add(at.subtract(up.scale(size * 0.45f)), at.add(up.scale(size * 0.45f)),
            0.04f * size, NONE, SKY_WHITE, delay, life, 1f);
        CutLines.add(at.subtract(side.scale(size * 0.35f)), at.add(side.scale(size * 0.35f)),
            0.25f * size, NONE, CYAN_PALE, delay, life, 0f);
    }

    /** The sky cut from {@code from} to {@code to}; {@code first} is the entity it struck first. */
    private static void sky(Minecraft mc, Vec3 from, Vec3 to, int first) {
        double near = mc.player.position().distanceTo(from.lerp(to, 0.5));
        Entity t = first >= 0 ? mc.level.getEntity(first) : null;
        // The bite point is the first struck entity's centre, or 30% along the cut when there is
        // none.
        Vec3 bite = t != null ? t.getBoundingBox().getCenter() : from.lerp(to, 0.3);

        Vec3 look = to.subtract(from).normalize();
        Vec3[] b = basis(look, 90);
        double cos = Math.cos(Math.toRadians(-82)), sin = Math.sin(Math.toRadians(-82));
        CutLines.crescent(from.add(look.scale(0.8)),
            b[0].scale(cos).add(b[1].scale(sin)).normalize(),
            b[0].scale(-sin).add(b[1].scale(cos)).normalize(),
            3.4f, (float) Math.toRadians(164), 1.2f, NONE, CYAN, 0, 12, 1f, 3, NONE, 1);

        /* Parallel strokes fanning out from the centre line, thinner and later further out. */
        Vec3 across = b[2];
        // Nine strokes, k from -4 to 4, 0.32 apart along b[2]. |k| sets the width (0.30 down to
        // 0.14), the delay and the life (10 - |k|). Only the centre stroke is SKY_WHITE.
        for (int k = -4; k <= 4; k++) {
            Vec3 off = across.scale(k * 0.32);
            int a = Math.abs(k);
            CutLines.add(from.add(off), to.add(off), 0.3f - 0.04f * a, NONE,
                a == 0 ? SKY_WHITE : CYAN_PALE, a, 10 - a, a == 0 ? 1f : 0f);
        }
        CutLines.add(from, to, 0.45f, NONE, CYAN_DEEP, 0, 12, 0f);
        CutLines.add(from, to, 0.08f, NONE, SKY_WHITE, 0, 16, 1f);
        /* A column straight up from where it bit. */
        CutLines.add(bite, bite.add(0, 48, 0), 0.3f, NONE, CYAN_DEEP, 1, 12, 0f);
        CutLines.add(bite, bite.add(0, 48, 0), 0.05f, NONE, SKY_WHITE, 1, 14, 1f);
        star(bite, 1.6f, 0, 8);
        if (first == mc.player.getId()) hitFeel(1.0f);

        // Refraction, flash, bloom and shake happen only within 64 blocks of the midpoint.
        if (near < 64) {
            for (int k = 0; k < 5; k++) {
                // Five refraction spots at 10%, 30%, 50%, 70% and 90% along the cut, one block
                // lower, each with its own id and fading over 16 frames.
                final Vec3 at = from.lerp(to, 0.1 + 0.2 * k).add(0, -1, 0);
                final String id = "rva_sky_" + k;
                for (int f = 0; f < 16; f++) {
                    final float a = 0.9f * (1 - f / 16f);
                    CoreFx.after(f, () -> CoreFx.refractionAt(id, () -> at, 0.9f, 2.4f, a));
                }
            }

            float[] ua = CoreFx.uv(from), ub = CoreFx.uv(to);
            Window win = mc.getWindow();
            // The x difference is scaled by the aspect so the angle matches on a non-square
            // window. Math.max(1, ...) keeps a zero-height window from dividing by zero.
            float aspect = (float) win.getWidth() / Math.max(1, win.getHeight());
            float angle = (float) Math.atan2(ub[1] - ua[1], (ub[0] - ua[0]) * aspect);
            CoreFx.basic(14, 1f, SKY_WHITE, INK, angle, 0f, bite, 18);
            CoreFx.flash(SKY_WHITE, 0.85f, 10);
            CoreFx.bloom(1.0f, 14);
            CoreFx.shockwave(t != null ? t.position() : from.lerp(to, 0.3), 6f, DUST, 0.9f, 16);
            CoreFx.shake(from, 0.6f, 48);
        }
    }

    /** Ground discharge around the feet: cracks, two shockwaves and debris. */
    private static void discharge(Minecraft mc, Vec3 feet, float radius) {
        // The cracks reach 0.75 of the radius, and the shake range is three times the radius.
        cracks(feet, radius * 0.75, (long) (feet.x * 53 + feet.z * 29), 9, 6, 60);
        CoreFx.shockwave(feet, radius, DUST, 1.0f, 14);
        CoreFx.shockwave(feet, radius * 0.45f, DUST, 0.7f, 8);
        CoreFx.shake(feet, 0.45f, radius * 3);
        ground(mc, feet, 60, 0.6);
    }

    /** A line from Reid's hand to the severed point. */
    private static void sever(Minecraft mc, Vec3 at, int reidId) {
        /* The hand sits a little ahead of and below the eyes. */
        Entity reid = mc.level.getEntity(reidId);
        // When the entity is not loaded, the line starts and ends at the same point.
        Vec3 hand = reid == null ? at
            : reid.getEyePosition().add(reid.getLookAngle().scale(0.6)).add(0, -0.3, 0);
        CutLines.add(hand, at, 0.02f, NONE, WHITE, 0, 6, 1f);
        // Desaturation only within 24 blocks.
        if (mc.player.position().distanceTo(at) < 24) CoreFx.desaturate(0.85f, 8);
    }

    /** A clash: a flare and sparks where a blade or arrow was met. */
    private static void spark(Vec3 at, boolean steel) {
        // Steel gets a larger flare and 18 sparks; an arrow gets 8.
        star(at, steel ? 0.6f : 0.4f, 0, 4);
        CutLines.sparks(at, (long) (at.x * 97 + at.y * 31 + at.z * 13), steel ? 18 : 8, HOT, 0);
        puff(at, 0.7, 4);
    }

    private static void blinkFx(Minecraft mc, Vec3 from, int id, boolean mine) {
        // Afterimages are drawn only for player entities.
        if (mc.level.getEntity(id) instanceof AbstractClientPlayer body)
            ReidAfterimage.add(body, from);
        final String key = "rva_blink_" + id;
        // Six frames under one key, fading from 0.8 to about 0.13.
        for (int f = 0; f < 6; f++) {
            final float a = 0.8f * (1 - f / 6f);
            CoreFx.after(f, () -> CoreFx.refractionAt(key, () -> from, 0.45f, 1.9f, a));
        }
        if (!mine) {
            // Other viewers see four smoke streaks at the departure point, seeded from the id and
            // x.
            RandomSource r = RandomSource.create(id * 131L + (long) (from.x * 7));
            for (int k = 0; k < 4; k++) {
                Vec3 base = from.add(r.nextGaussian() * 0.2, 0.1 + r.nextDouble() * 0.4,
                    r.nextGaussian() * 0.2);
                CutLines.add(base, base.add(0, 1.0 + r.nextDouble() * 0.6, 0),
                    0.03f, SMOKE, AIR, 0, 4, 0f);
            }
        }
        ground(mc, from, 10, 0.25);
    }

    private static void channel(Minecraft mc, Vec3 feet) {
        // Game time is in the seed, so repeated channels at one spot crack differently.
        cracks(feet, 1.8, (long) (feet.x * 41 + feet.z * 23 + mc.level.getGameTime()), 6, 3, 40);
        CoreFx.shockwave(feet, 4f, DUST, 0.6f, 12);
        ground(mc, feet, 20, 0.3);
    }

    /** Block debris kicked out from the block under {@code at}. */
    static void ground(Minecraft mc, Vec3 at, int n, double up) {
        // Reads the block 0.2 below at. Air gives no debris.
        BlockPos below = BlockPos.containing(at.x, at.y - 0.2, at.z);
        BlockState state = mc.level.getBlockState(below);
        if (state.isAir()) return;
        RandomSource r = mc.level.random;
        for (int k = 0; k < n; k++) {
            // Each particle starts on a 0.6-block ring, moves outward at 0.15 to 0.5 and rises at
            // up times 0.5 to 1.5. level.random makes the pattern differ between clients.
            double a = r.nextDouble() * Math.PI * 2, s = 0.15 + r.nextDouble() * 0.35;
            mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                at.x + Math.cos(a) * 0.6, at.y + 0.1, at.z + Math.sin(a) * 0.6,
                Math.cos(a) * s, up * (0.5 + r.nextDouble()), Math.sin(a) * s);
        }
    }

    /** Block debris rising from the ground in a ring around {@code at}. */
    private static void lift(Minecraft mc, Vec3 at, int n) {
        RandomSource r = mc.level.random;
        for (int k = 0; k < n; k++) {
            // Each sample is a point 1 to 4.5 blocks out, and it is skipped when air lies under
            // it, so fewer than n particles may appear.
            double a = r.nextDouble() * Math.PI * 2, d = 1.0 + r.nextDouble() * 3.5;
            BlockPos below = BlockPos.containing(at.x + Math.cos(a) * d, at.y - 0.2,
                at.z + Math.sin(a) * d);
            BlockState state = mc.level.getBlockState(below);
            if (!state.isAir())
                mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.x + Math.cos(a) * d, at.y + 0.05, at.z + Math.sin(a) * d,
                    0, 0.25 + r.nextDouble() * 0.35, 0);
        }
    }

    /** Lit auras kick up debris; a near one brings a heartbeat, shake and the dread overlay. */
    private static void aura(Minecraft mc) {
        if (AURA.isEmpty()) return;
        auraTick++;
        LocalPlayer me = mc.player;
        float fear = 0;
        boolean staring = false;
        Entity dread = null;
        for (int id : AURA) {
            Entity reid = mc.level.getEntity(id);
            if (!(reid instanceof LivingEntity body) || !reid.isAlive()) continue;
            // Every fourth aura tick each lit aura, the local player's own included, kicks up
            // debris.
            if (auraTick % 4 == 0) lift(mc, body.position(), 2);
            // The player's own aura never feeds their fear.
            if (id == me.getId()) continue;
            double d = reid.distanceTo(me);
            if (d > 40) continue;
            // Fear runs from 1 at contact to 0 at 40 blocks, and the nearest aura wins. Example:
            // 10 blocks gives 0.75.
            float f = (float) (1 - d / 40);
            if (f > fear) {
                fear = f;
                dread = reid;
            }
            Vec3 to = reid.getEyePosition().subtract(me.getEyePosition()).normalize();
            // Staring means the view is within about 14 degrees (dot above 0.97) and the distance
            // is under 32.
            if (to.dot(me.getViewVector(1)) > 0.97 && d < 32) staring = true;
        }
        // With nobody in range, no beat and no overlay are added this tick.
        if (fear <= 0 || dread == null) return;
        /* Looking at the nearest one quickens the beat. */
        int beat = staring ? 12 : 26 - (int) (10 * fear);
        // Beats fall on multiples of the interval, with a floor of 8. Example: fear 0.75 without
        // staring gives 26 - 7 = 19 ticks.
        if (auraTick % Math.max(8, beat) == 0) {
            lastBeat = auraTick;
            // Volume runs from 0.5 to 1.1 with fear, and pitch rises to 1.2 while staring.
            me.playSound(SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("reauthcore", "rva.sfx.heart")),
                0.5f + 0.6f * fear, staring ? 1.2f : 1f);
            CoreFx.shake(0.05f + 0.08f * fear);
        }
        final float f = fear;
        final float stare = staring ? 1f : 0f;
        final Entity him = dread;
        /* INK and BLOOD as 0..1 channels. */
        final float[] ink = { 0.043137256f, 0.007843138f, 0.007843138f };
        final float[] red = { 0.654902f, 0.1254902f, 0.09411765f };
        // The closure reads auraTick and lastBeat live, so the pulse is exp(-0.35 * ticks since
        // the beat): 1 at the beat and about 0.17 five ticks later.
        CoreFx.sustain("rva_fear", (t, s, passes) -> {
            float partial = CoreFx.partial();
            float pulse = (float) Math.exp(-(auraTick - lastBeat + partial) * 0.35f);
            // The chest is at 60% of the body height, interpolated by partial tick and made
            // relative to the camera.
            Vec3 chest = him.getPosition(partial).add(0, him.getBbHeight() * 0.6, 0)
                .subtract(CoreFx.camera());
            // Game time converted to seconds.
            float time = (mc.level.getGameTime() + partial) / 20f;
            passes.add(new PostPass("rva_dread", u -> {
                u.v3("Target", chest);
                u.f4("P0", f, pulse, time, stare);
                u.f4("P1", ink[0], ink[1], ink[2], 0f);
                u.f4("P2", red[0], red[1], red[2], 0f);
            }));
        });
    }
}
