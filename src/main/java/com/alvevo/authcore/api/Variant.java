package com.alvevo.authcore.api;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * One shape an {@link Authority} can take, with its own abilities.
 */
public final class Variant {

    private final ResourceLocation id;
    private final String nameKey;
    private final int weight;
    private final List<Ability> abilities;

    private Variant(ResourceLocation id, String nameKey, int weight, List<Ability> abilities) {
        this.id = id;
        this.nameKey = nameKey;
        this.weight = weight;
        // Later changes to the caller's list are not seen here. A null list or null element
        // throws.
        this.abilities = List.copyOf(abilities);
    }

    /**
     * @param weight this shape's weight; must be positive
     */
    public static Variant of(ResourceLocation id, String nameKey, int weight, List<Ability> abilities) {
        // Zero is rejected as well as negatives. The check runs before the copy, so a bad weight
        // reports IllegalArgumentException even with a null list.
        if (weight <= 0) throw new IllegalArgumentException("weight must be positive: " + id);
        return new Variant(id, nameKey, weight, abilities);
    }

    public ResourceLocation id() {
        return id;
    }

    public String nameKey() {
        return nameKey;
    }

    public int weight() {
        return weight;
    }

    public List<Ability> abilities() {
        return abilities;
    }

    /** An ability of this shape by id, or null. */
    public Ability byId(ResourceLocation abilityId) {
        // If two abilities share an id, the first listed wins.
        for (Ability a : abilities) if (a.id().equals(abilityId)) return a;
        return null;
    }
}
