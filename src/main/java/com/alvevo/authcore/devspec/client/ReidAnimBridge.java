package com.alvevo.authcore.devspec.client;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

/**
 * Optional PlayerAnimator bridge: calls reach {@link ReidAnim} only when
 * the library is loaded, and do nothing otherwise.
 */
public final class ReidAnimBridge {

    private ReidAnimBridge() {}

    /**
     * Checked once when the class loads. ReidAnim is only reached when this is true.
     */
    static final boolean PRESENT =
            ModList.get().isLoaded("playeranimator");

    /** Plays a player animation on entity {@code entityId}. */
    public static void play(int entityId, String name) {
        if (PRESENT) ReidAnim.play(entityId, name);
    }

    /** Fades PlayerAnimator's layer out for the entity. */
    public static void stop(int entityId) {
        if (PRESENT) ReidAnim.stop(entityId);
    }

    /** Whether {@code e} is a player whose current clip runs without its
     *  leg tracks ({@link ReidAnim#legsFree}). */
    public static boolean legsFree(Entity e) {
        // Without the library this is always false.
        return PRESENT && e instanceof AbstractClientPlayer p
                && ReidAnim.legsFree(p);
    }

    /** Whether {@code e} is a player whose animation layer is still
     *  playing ({@link ReidAnim#moving}). */
    public static boolean moving(Entity e) {
        return PRESENT && e instanceof AbstractClientPlayer p
                && ReidAnim.moving(p);
    }
}
