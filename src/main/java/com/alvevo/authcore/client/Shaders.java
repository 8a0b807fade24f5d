/*
 * Reports whether an Iris/Oculus shaderpack is active by reaching the Iris API through reflection,
 * so the code loads without that API present. The first call looks up the API instance and its
 * method once and caches them. Every later call only invokes the cached method and logs each
 * change of state. Once the lookup or a call has failed, it returns false for good.
 */
package com.alvevo.authcore.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * Optional Iris/Oculus detection, made of reflection so the core never needs them.
 */
public final class Shaders {
    private static boolean looked;
    private static Object api;
    private static Method inUse;
    /**
     * Starts false, so nothing is logged until a pack is first seen on.
     */
    private static boolean lastState;

    private static final Logger LOG = LogUtils.getLogger();

    private Shaders() {}

    /** True when a shaderpack is in use. False when none is, or Iris/Oculus is not installed. */
    public static boolean inUse() {
        if (!looked) {
            looked = true;
            try {
                Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = apiClass.getMethod("getInstance").invoke(null);
                inUse = apiClass.getMethod("isShaderPackInUse");
            } catch (Throwable notInstalled) {
                api = null;
                inUse = null;
            }
        }
        if (api == null || inUse == null) {
            return false;
        }
        try {
            boolean now = Boolean.TRUE.equals(inUse.invoke(api));
            if (now != lastState) {
                lastState = now;
                LOG.info("[ReAuthCore] Shaderpack {} (Iris/Oculus): post effects {}.",
                        now ? "ON" : "OFF",
                        now ? "run on their own chain, vanilla currentEffect() stays null"
                            : "back on vanilla's chain");
            }
            return now;
        } catch (Throwable broken) {
            // Clearing api makes every later call return false without trying again.
            api = null;
            return false;
        }
    }
}
