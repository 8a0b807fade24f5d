package com.alvevo.authcore.client.pack;

/**
 * Soft dependency on a shaderpack mod.
 *
 * <p>This bridge answers exactly two questions: whether a pack is in use, and
 * its name.
 */
public interface ShaderPackBridge {
    /**
     * Used when no shaderpack mod is present: never in use, and always an empty name.
     */
    ShaderPackBridge NOOP = new ShaderPackBridge() {
        @Override
        public boolean inUse() {
            return false;
        }

        @Override
        public String packName() {
            return "";
        }
    };

    /** Whether a shaderpack is applying programs right now. */
    boolean inUse();

    /** Display name of the active pack; empty when vanilla or no API exposes it. */
    String packName();
}
