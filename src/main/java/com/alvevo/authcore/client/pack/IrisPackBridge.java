package com.alvevo.authcore.client.pack;

import java.lang.reflect.Method;

/** Iris's public API, reached purely by reflection so it is an optional dep. */
final class IrisPackBridge implements ShaderPackBridge {
    private final Object api;
    private final Method inUse;
    private final Method packName;
    /**
     * Latched by the first throwing call and never reset.
     */
    private boolean broken;

    private IrisPackBridge(Object api, Method inUse, Method packName) {
        this.api = api;
        this.inUse = inUse;
        this.packName = packName;
    }

    /** {@code null} when Iris is not installed. */
    static IrisPackBridge load() {
        // Throwable is caught so missing classes or linkage errors all mean "not installed".
        try {
            Class<?> irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = irisApi.getMethod("getInstance").invoke(null);
            Method inUse = irisApi.getMethod("isShaderPackInUse");
            // Non-API helper for the pack name; may be missing.
            Method name = null;
            try {
                Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
                // When this lookup fails, name stays null and packName() answers "".
                name = iris.getMethod("getCurrentPackName");
            } catch (Throwable ignored) {
            }
            return new IrisPackBridge(instance, inUse, name);
        } catch (Throwable notInstalled) {
            return null;
        }
    }

    @Override
    public boolean inUse() {
        if (broken) {
            return false;
        }
        try {
            // Any null or non-Boolean result counts as not in use.
            return Boolean.TRUE.equals(inUse.invoke(api));
        } catch (Throwable any) {
            broken = true; // an API that throws is treated as absent, for good
            return false;
        }
    }

    @Override
    public String packName() {
        if (packName == null) {
            return "";
        }
        try {
            // Invoked as a static method; a null result becomes the text "null".
            return String.valueOf(packName.invoke(null));
        } catch (Throwable any) {
            return "";
        }
    }
}
