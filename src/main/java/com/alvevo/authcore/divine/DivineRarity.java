package com.alvevo.authcore.divine;

import com.alvevo.authcore.CoreConfig;

import net.minecraft.ChatFormatting;

/**
 * <p>The five tiers of the Divine Protections, from the most common to the
 * rarest. Each tier has a {@link #key}, a second {@link #canonKey} and its
 * enum name, all three accepted by {@link #byKey}.</p>
 *
 * <p>{@link #defaultWeight} is the tier's roll weight when the config has
 * not loaded yet.</p>
 */
public enum DivineRarity {

    /**
     * Declaration order matters: values() and the EnumMap in DivineRoll.roll walk tiers from
     * COMMON to DIVINE, and the draw subtracts weights in that order. The defaults add up to 100
     * (55+28+12+4+1), so each reads as a percentage.
     */
    COMMON("common",         "useless",       55.0, ChatFormatting.GRAY,         0xCFC9BC),
    UNCOMMON("uncommon",     "useful",        28.0, ChatFormatting.GREEN,        0x8FE3A0),
    RARE("rare",             "somewhat_rare", 12.0, ChatFormatting.AQUA,         0x6FC8FF),
    LEGENDARY("legendary",   "really_useful",  4.0, ChatFormatting.LIGHT_PURPLE, 0xC58BFF),
    DIVINE("divine",         "unique",         1.0, ChatFormatting.GOLD,         0xFFC94A);

    /** lookup key + translation segment ({@code divine.rarity.<key>}). */
    public final String key;

    /** alternative key, also accepted by {@link #byKey}. */
    public final String canonKey;

    public final double defaultWeight;

    /** chat colour of the tier */
    public final ChatFormatting format;

    /** the tier's colour as an RGB int */
    public final int rgb;

    DivineRarity(String key, String canonKey, double defaultWeight, ChatFormatting format, int rgb) {
        this.key = key;
        this.canonKey = canonKey;
        this.defaultWeight = defaultWeight;
        this.format = format;
        this.rgb = rgb;
    }

    /**
     * The tier's current roll weight; from the config once it has loaded,
     * otherwise the compiled-in default.
     */
    public double weight() {
        try {
            return CoreConfig.DIVINE_WEIGHTS.get(this).get();
        } catch (RuntimeException notLoaded) {
            return defaultWeight;
        }
    }

    /** reverse lookup by key, canon key or enum name, ignoring case: null on miss. */
    public static DivineRarity byKey(String key) {
        // The first match in declaration order wins. A null key matches nothing, since
        // equalsIgnoreCase(null) is false, so null comes back.
        for (DivineRarity r : values())
            if (r.key.equalsIgnoreCase(key) || r.canonKey.equalsIgnoreCase(key)
                    || r.name().equalsIgnoreCase(key))
                return r;
        return null;
    }
}
