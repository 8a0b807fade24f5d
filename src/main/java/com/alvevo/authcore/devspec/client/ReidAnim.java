/*
 * Plays keyframe move animations on players through one registered modifier layer, and tracks
 * which players are mid-move by entity id. register() must run first so each player gets the
 * layer. play() looks up the named animation, swaps in a leg-disabled copy when a move outside
 * LEG_MOVES starts while walking, and fades it in over two ticks. stop() fades the layer out over
 * five ticks. moving() and legsFree() read the shared id sets, and moving() drops ids whose
 * animation has already ended.
 */
package com.alvevo.authcore.devspec.client;

import com.alvevo.authcore.ReAuthCore;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

final class ReidAnim {
    private ReidAnim() {}

    private static final ResourceLocation LAYER = ResourceLocation.fromNamespaceAndPath("reauthcore", "rva_layer");
    private static final int PRIORITY = 1150;

    // Entities with a move animation started on this client.
    private static final Set<Integer> MOVING = new HashSet<>();
    // Players whose current move plays without its legs because they were walking.
    private static final Set<Integer> LEGS_FREE = new HashSet<>();
    /**
     * Moves that keep their legs even while walking; any other move has its legs stripped when
     * walk speed exceeds 0.15.
     */
    private static final Set<String> LEG_MOVES = Set.of(
            "rva_kick", "rva_knee", "rva_stomp",
            "rva_dodge_hop", "rva_dodge_step_l", "rva_dodge_step_r",
            "rva_dash", "rva_blink", "rva_rush_charge", "rva_sky_charge",
            "rva_hundred_charge", "rva_yield", "rva_grant", "rva_frisbee",
            "rva_arrive");
    /**
     * Cache of legless copies keyed by animation name, built on the first walking play of that
     * name and reused afterwards.
     */
    private static final Map<String, KeyframeAnimation> WALKING = new HashMap<>();

    /**
     * Must run before any play() or stop(): both return silently when the player has no
     * ModifierLayer under LAYER.
     */
    static void register() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LAYER, PRIORITY, player -> new ModifierLayer<>());
    }

    private static AbstractFadeModifier fade(int ticks) {
        return AbstractFadeModifier.standardFadeIn(ticks, Ease.INOUTSINE);
    }

    /**
     * True only while the id is in MOVING and the layer is still active; otherwise the id is
     * removed so later calls answer false without a second check.
     */
    static boolean moving(AbstractClientPlayer p) {
        if (!MOVING.contains(p.getId())) return false;
        if (PlayerAnimationAccess.getPlayerAssociatedData(p).get(LAYER) instanceof ModifierLayer<?> l && l.isActive()) return true;
        MOVING.remove(p.getId()); // lazy self-heal — animation already ended
        return false;
    }

    /** Plays the named move animation on the player with the given entity id. */
    static void play(int entityId, String name) {
        Minecraft mc = Minecraft.getInstance();
        // Ignores the call with no loaded world or when the id does not resolve to a client
        // player.
        if (mc.level == null || !(mc.level.getEntity(entityId) instanceof AbstractClientPlayer p)) return;
        if (!(PlayerAnimationAccess.getPlayerAssociatedData(p).get(LAYER) instanceof ModifierLayer layer)) return;
        if (!(PlayerAnimationRegistry.getAnimation(
                ResourceLocation.fromNamespaceAndPath("reauthcore", name))
                instanceof KeyframeAnimation anim)) {
            ReAuthCore.LOGGER.warn("[rva] no player animation called {}", name);
            return;
        }
        MOVING.add(entityId);
        // Example: a move not in LEG_MOVES at walk speed 0.3 plays legless and marks the player
        // legs-free, while "rva_kick" at the same speed keeps its legs and clears the mark.
        boolean walking = !LEG_MOVES.contains(name) && p.walkAnimation.speed() > 0.15f;
        if (walking) {
            LEGS_FREE.add(entityId);
            // Copied into a local because anim is reassigned, so the lambda needs an effectively
            // final reference.
            KeyframeAnimation big = anim; // full animation → legless twin
            anim = WALKING.computeIfAbsent(name, k -> legless(big));
        } else {
            LEGS_FREE.remove(entityId);
        }
        // With the firstperson mod loaded, first-person rendering of the animation is disabled.
        layer.replaceAnimationWithFade(fade(2), new KeyframeAnimationPlayer(anim)
                .setFirstPersonMode(ModList.get().isLoaded("firstperson")
                        ? FirstPersonMode.DISABLED : FirstPersonMode.THIRD_PERSON_MODEL)
                .setFirstPersonConfiguration(new FirstPersonConfiguration()
                        .setShowRightArm(true).setShowLeftArm(true)
                        .setShowRightItem(true).setShowLeftItem(false)));
    }

    /** A copy of {@code anim} with both legs disabled. */
    private static KeyframeAnimation legless(KeyframeAnimation anim) {
        KeyframeAnimation.AnimationBuilder b = anim.mutableCopy();
        b.rightLeg.setEnabled(false);
        b.leftLeg.setEnabled(false);
        return b.build();
    }

    static boolean legsFree(AbstractClientPlayer p) { return LEGS_FREE.contains(p.getId()); }

    /**
     * Does not touch MOVING; moving() clears the id once the fade-out leaves the layer inactive.
     */
    static void stop(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(entityId) instanceof AbstractClientPlayer p)) return;
        if (PlayerAnimationAccess.getPlayerAssociatedData(p).get(LAYER) instanceof ModifierLayer<?> layer)
            layer.replaceAnimationWithFade(fade(5), null); // limbs ease back to vanilla
    }
}
