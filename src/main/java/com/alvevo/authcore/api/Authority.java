/*
 * Holds the fixed settings of one authority: name key and colours, a threshold percentage, madness
 * per use, message keys, staged voice lines, an optional paired Virtue and its variants. Instances
 * are made only through Builder, which starts from defaults, lets each setter overwrite one field,
 * and checks the numeric ranges and the Virtue pairing in build() before the constructor copies
 * its lists. Lookups such as voices(stage) and variant(id) only read those copied lists.
 */
package com.alvevo.authcore.api;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/**
 * An authority, with its messages, voices, variants and the Virtue it is paired with.
 */
public final class Authority {

    private final ResourceLocation id;
    private final String nameKey;
    private final ChatFormatting colour;
    private final int hudColour;
    private final int threshold;
    private final int madnessPerUse;
    private final String refusalKey;
    private final String fitsKey;
    private final String againKey;
    private final List<List<String>> voices;
    private final ResourceLocation virtue;
    private final boolean isVirtue;
    private final List<Variant> variants;

    private Authority(Builder b) {
        this.id = b.id;
        this.nameKey = b.nameKey;
        this.colour = b.colour;
        this.hudColour = b.hudColour;
        this.threshold = b.threshold;
        this.madnessPerUse = b.madnessPerUse;
        this.refusalKey = b.refusalKey;
        this.fitsKey = b.fitsKey;
        this.againKey = b.againKey;
        // List.copyOf makes an unmodifiable copy, so later Builder calls cannot change this
        // Authority, and it throws if any stage list or variant is null.
        this.voices = List.copyOf(b.voices);
        this.virtue = b.virtue;
        this.isVirtue = b.isVirtue;
        this.variants = List.copyOf(b.variants);
    }

    /** This authority's own RGB colour on the HUD. */
    public int hudColour() {
        return hudColour;
    }

    public ResourceLocation id() {
        return id;
    }

    public String nameKey() {
        return nameKey;
    }

    public ChatFormatting colour() {
        return colour;
    }

    /** A percentage from 0 to 100. */
    public int threshold() {
        return threshold;
    }

    public int madnessPerUse() {
        return madnessPerUse;
    }

    public String refusalKey() {
        return refusalKey;
    }

    public String fitsKey() {
        return fitsKey;
    }

    public String againKey() {
        return againKey;
    }

    /**
     * The lines for a stage, or an empty list if this Authority has none.
     *
     * @param stage 1 to however many stages the builder gave; clamped into that range rather than failed
     */
    public List<String> voices(int stage) {
        if (voices.isEmpty()) return List.of();
        // Clamped before indexing: with three stages, stage 0 or -5 reads stage 1, stage 7 reads
        // stage 3, and stage 2 stays 2; the list itself is indexed from zero, hence s - 1.
        int s = Math.max(1, Math.min(voices.size(), stage));
        return voices.get(s - 1);
    }

    public boolean hasVoices() {
        return !voices.isEmpty();
    }

    /** The Virtue this Authority is paired with, or {@code null} if it has none. */
    public ResourceLocation virtue() {
        return virtue;
    }

    public boolean isVirtue() {
        return isVirtue;
    }

    /** The shapes this Authority can take. */
    public List<Variant> variants() {
        return variants;
    }

    /** A shape by id, or null if the Authority has no such shape. */
    public Variant variant(ResourceLocation variantId) {
        // Linear scan in the order given to the builder, returning the first match, so if two
        // variants share an id the later one is never found here.
        for (Variant v : variants) if (v.id().equals(variantId)) return v;
        return null;
    }

    public static Builder builder(ResourceLocation id, String nameKey) {
        return new Builder(id, nameKey);
    }

    public static final class Builder {

        private final ResourceLocation id;
        private final String nameKey;
        /**
         * Defaults used when a setter is not called: dark purple chat colour, HUD colour 0x9A3CFF,
         * threshold 60, one madness per use, the shared reauthcore box message keys, no voices, no
         * Virtue and no variants.
         */
        private ChatFormatting colour = ChatFormatting.DARK_PURPLE;
        private int hudColour = 0x9A3CFF;
        private int threshold = 60;
        private int madnessPerUse = 1;
        private String refusalKey = "reauthcore.box.refused";
        private String fitsKey = "reauthcore.box.fits";
        private String againKey = "reauthcore.box.again.fit";
        private List<List<String>> voices = List.of();
        private ResourceLocation virtue = null;
        private boolean isVirtue = false;
        private List<Variant> variants = List.of();

        private Builder(ResourceLocation id, String nameKey) {
            this.id = id;
            this.nameKey = nameKey;
        }

        public Builder colour(ChatFormatting colour) {
            this.colour = colour;
            return this;
        }

        public Builder hud(int rgb) {
            // Keeps only the low 24 bits, so an alpha byte is dropped: 0xFF9A3CFF is stored as
            // 0x9A3CFF.
            this.hudColour = rgb & 0xFFFFFF;
            return this;
        }

        public Builder hudColour(int argb) {
            // Same masking as hud(), so either setter may be used; the last one called wins.
            this.hudColour = argb & 0xFFFFFF;
            return this;
        }

        public Builder threshold(int percent) {
            // Not range-checked here; build() rejects anything outside 0 to 100.
            this.threshold = percent;
            return this;
        }

        public Builder madnessPerUse(int madnessPerUse) {
            this.madnessPerUse = madnessPerUse;
            return this;
        }

        public Builder refusal(String key) {
            this.refusalKey = key;
            return this;
        }

        public Builder confirm(String firstKey, String againKey) {
            this.fitsKey = firstKey;
            this.againKey = againKey;
            return this;
        }

        /** One list of lines per stage, in order. */
        @SafeVarargs
        public final Builder voices(List<String>... atStage) {
            // The first argument becomes stage 1; calling with no arguments leaves an empty list,
            // so hasVoices() is false and voices(stage) returns an empty list.
            this.voices = List.of(atStage);
            return this;
        }

        public Builder virtue(ResourceLocation virtue) {
            this.virtue = virtue;
            return this;
        }

        public Builder variants(Variant... variants) {
            // Order is kept, which is the order variant(id) searches; List.of throws on a null
            // element.
            this.variants = List.of(variants);
            return this;
        }

        public Builder asVirtue() {
            this.isVirtue = true;
            return this;
        }

        public Authority build() {
            // All checks run only here, so setters can be called in any order and an invalid
            // Builder fails at build time rather than at the setter.
            if (threshold < 0 || threshold > 100)
                throw new IllegalArgumentException("threshold must be 0-100: " + id);
            if (madnessPerUse < 0)
                throw new IllegalArgumentException("madnessPerUse must not be negative: " + id);
            // A Virtue may not itself point at a Virtue; this holds whether asVirtue() or virtue()
            // was called first.
            if (isVirtue && virtue != null)
                throw new IllegalArgumentException("a Virtue has no Virtue of its own: " + id);
            return new Authority(this);
        }
    }
}
