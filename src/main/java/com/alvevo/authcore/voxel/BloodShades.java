package com.alvevo.authcore.voxel;

/**
 * Tavolozza a 4 gradazioni di rosso per il sangue voxel: {@link #blood} (sulla pelle) e {@link #bone}
 * (sull'osso). Con la tinta {@link #DEFAULT} si usano le tabelle fisse; con una tinta diversa ogni
 * gradazione e' la tinta stessa scalata canale per canale dal fattore del suo slot.
 */
public final class BloodShades {
    /** Tinta neutra: nessuna scala, si usano le tabelle fisse {@link #RED}/{@link #RED_ON_BONE}. */
    public static final int DEFAULT = 0;

    /**
     * Fixed skin shades for the neutral tint, one per slot, indexed like SCALE.
     */
    private static final int[] RED = {
            0x8C171B,   // slot 0: piu' scuro
            0xA3171D,
            0xBC1C23,
            0xD4292A    // slot 3: piu' chiaro/vivo
    };

    /** Gradazioni fisse sull'osso per la tinta neutra. */
    private static final int[] RED_ON_BONE = {
            0x5A0A0C,   // slot 0: piu' scuro
            0x6C1013,
            0x7A171A,
            0x8A2325
    };

    /** Gradazione "sulla pelle" per lo slot (0..3, dal piu' scuro al piu' chiaro; fuori range viene limitato). */
    public static int blood(int skinTint, int slot) {
        int s = clampSlot(slot);
        // Any tint other than DEFAULT is scaled, so a tint equal to DEFAULT always gets the fixed
        // table. SCALE slot 3 is 1.0, so blood(tint, 3) returns the tint's RGB unchanged.
        return skinTint == DEFAULT ? RED[s] : scale(skinTint, SCALE[s]);
    }

    /** Gradazione "sull'osso" per lo slot (0..3, dal piu' scuro al piu' chiaro; fuori range viene limitato). */
    public static int bone(int skinTint, int slot) {
        int s = clampSlot(slot);
        return skinTint == DEFAULT ? RED_ON_BONE[s] : scale(skinTint, SCALE_ON_BONE[s]);
    }

    private static int clampSlot(int slot) {
        // Out-of-range slots are clamped, not rejected: -5 gives 0 and 9 gives 3.
        return Math.max(0, Math.min(3, slot));
    }

    private BloodShades() {}

    /** Fattori per slot applicati alla tinta: SCALE per {@link #blood}, SCALE_ON_BONE per {@link #bone}. */
    private static final float[] SCALE = {
            0.6603774f, 0.7688679f, 0.8867925f, 1.0f
    };

    private static final float[] SCALE_ON_BONE = {
            0.4245283f, 0.509434f, 0.5754717f, 0.6509434f
    };

    /** Applica un fattore a ogni canale RGB della tinta. */
    private static int scale(int skinTint, float f) {
        // Only the low 24 bits are read, so alpha is dropped. With factors of at most 1 each
        // channel stays within 0..255. Example: 0x804020 with factor 0.5 gives 0x402010.
        int r = Math.round(((skinTint >> 16) & 0xFF) * f);
        int g = Math.round(((skinTint >> 8) & 0xFF) * f);
        int b = Math.round((skinTint & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }
}
