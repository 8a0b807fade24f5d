package com.alvevo.authcore.divine;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A divine protection: its id, its default rarity, whether it is canon, and
 * whether the random roll may draw it.
 */
public record DivineProtection(
        ResourceLocation id,

        DivineRarity defaultRarity,

        boolean canon,

        boolean rollable) {

    /** A rollable protection. */
    public DivineProtection(ResourceLocation id, DivineRarity defaultRarity, boolean canon) {
        // Shorthand that always sets rollable to true.
        this(id, defaultRarity, canon, true);
    }

    /** The rarity the registry assigns this protection. */
    public DivineRarity rarity() {
        // Looked up in the registry on every call, so it may differ from defaultRarity.
        // DivineClaims.governs depends on this value.
        return DivineRegistry.rarityOf(this);
    }

    /** Its translated name. */
    public Component name() {
        return Component.m_237115_(key(""));
    }

    /** Its translated description. */
    public Component description() {
        return Component.m_237115_(key(".desc"));
    }

    private String key(String suffix) {
        // Name and description keys share one prefix and differ only by the .desc suffix.
        return "divine." + id.m_135827_() + "." + id.m_135815_() + suffix;
    }
}
