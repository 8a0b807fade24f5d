package com.alvevo.authcore.api;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * One move an {@link Authority} can use.
 *
 * <p>An ability is either an instant action or a <b>held</b> one, which also has a {@linkplain #heldTick held
 * tick}. Pass the held tick to {@link #held}.</p>
 */
public final class Ability {

    /** What an ability does. Runs on the server. */
    @FunctionalInterface
    public interface Action {
        void run(ServerPlayer player, Variant variant);
    }

    /**
     * Set true only by selfCharged; every other factory leaves it false. This class records the
     * flag but charges nothing itself.
     */
    private final boolean chargedByOwner;

    private final ResourceLocation id;
    private final String nameKey;
    private final ResourceLocation cooldownId;
    private final int cooldownTicks;
    private final int madnessCost;
    private final Action action;
    private final Action heldTick;
    /**
     * These four are set by the fluent calls after construction, so an Ability is not fully fixed
     * once built.
     */
    private Supplier<Float> damageHp;
    private String damageNote;
    private boolean damageDeclared;
    private boolean pinnedToX;

    private Ability(ResourceLocation id, String nameKey, int cooldownTicks, int madnessCost,
                    Action action, Action heldTick, ResourceLocation cooldownId, boolean chargedByOwner) {
        this.chargedByOwner = chargedByOwner;
        this.cooldownId = cooldownId;
        this.id = id;
        this.nameKey = nameKey;
        this.cooldownTicks = cooldownTicks;
        this.madnessCost = madnessCost;
        this.action = action;
        this.heldTick = heldTick;
    }

    /** An instant ability. */
    public static Ability of(ResourceLocation id, String nameKey, int cooldownTicks, int madnessCost,
                             Action action) {
        // A null held tick is what makes holdBased() false.
        return held(id, nameKey, cooldownTicks, madnessCost, action, null);
    }

    /** A held ability, with {@code heldTick} run while it is held. */
    public static Ability held(ResourceLocation id, String nameKey, int cooldownTicks, int madnessCost,
                               Action action, Action heldTick) {
        // Uses its own id as the cooldown id, so it keeps a clock of its own.
        return sharing(id, id, nameKey, cooldownTicks, madnessCost, action, heldTick);
    }

    /**
     * An ability whose cooldown is kept under <b>{@code cooldownId} rather than its own id</b>, for moves that
     * share one clock.
     */
    public static Ability sharing(ResourceLocation cooldownId, ResourceLocation id, String nameKey,
                                  int cooldownTicks, int madnessCost, Action action, Action heldTick) {
        // Zero cooldown and zero cost are allowed. selfCharged repeats these checks, so keep the
        // two in step.
        if (cooldownTicks < 0) throw new IllegalArgumentException("negative cooldown: " + id);
        if (madnessCost < 0) throw new IllegalArgumentException("negative madness cost: " + id);
        return new Ability(id, nameKey, cooldownTicks, madnessCost, action, heldTick, cooldownId, false);
    }

    /** An ability flagged as charging its own cooldown and madness, see {@link #chargedByOwner()}. */
    public static Ability selfCharged(ResourceLocation id, String nameKey, int cooldownTicks, int madnessCost,
                                      Action action, Action heldTick) {
        if (cooldownTicks < 0) throw new IllegalArgumentException("negative cooldown: " + id);
        if (madnessCost < 0) throw new IllegalArgumentException("negative madness cost: " + id);
        // Always its own id as cooldown id: a self-charged ability cannot share a clock.
        return new Ability(id, nameKey, cooldownTicks, madnessCost, action, heldTick, id, true);
    }

    /** Whether this ability pays for itself. */
    public boolean chargedByOwner() {
        return chargedByOwner;
    }

    public ResourceLocation id() {
        return id;
    }

    public String nameKey() {
        return nameKey;
    }

    /** The id the cooldown is kept under: this ability's own, or the one it shares with. */
    public ResourceLocation cooldownId() {
        return cooldownId;
    }

    public int cooldownTicks() {
        return cooldownTicks;
    }

    public int madnessCost() {
        return madnessCost;
    }

    public Action action() {
        return action;
    }

    public Action heldTick() {
        return heldTick;
    }

    public boolean holdBased() {
        return heldTick != null;
    }

    /**
     * Declares this ability's damage in HP, with {@code note} a translatable key describing it.
     */
    public Ability damage(Supplier<Float> hp, String note) {
        // A later call replaces the earlier supplier and note.
        this.damageDeclared = true;
        this.damageHp = hp;
        this.damageNote = note;
        return this;
    }

    /** Declares a fixed damage value. */
    public Ability damage(float hp, String note) {
        return damage(() -> hp, note);
    }

    /** Declares that this ability has no damage value. */
    public Ability noDamage() {
        // Clears any earlier supplier and note, so calling damage() first and then noDamage()
        // reports no damage.
        this.damageDeclared = true;
        this.damageHp = null;
        this.damageNote = null;
        return this;
    }

    /** Whether {@link #damage} or {@link #noDamage} has been called. */
    public boolean damageDeclared() {
        return damageDeclared;
    }

    /** The declared damage, or {@code -1} if there is none or it cannot be read. */
    public float damageHp() {
        // No supplier, a null result and a RuntimeException from the supplier all give the same
        // -1.
        if (damageHp == null) return -1f;
        try {
            // Evaluated on every call; the value is not cached.
            Float h = damageHp.get();
            return h == null ? -1f : h;
        } catch (RuntimeException notReadableYet) {
            return -1f;
        }
    }

    /** Translatable key describing the {@linkplain #damageHp() damage}, or {@code null}. */
    public String damageNote() {
        return damageNote;
    }

    /** Pins this ability to the <b>X</b> key. */
    public Ability pinnedToX() {
        this.pinnedToX = true;
        return this;
    }

    public boolean isPinnedToX() {
        return pinnedToX;
    }

}
