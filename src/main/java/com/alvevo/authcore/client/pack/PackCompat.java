package com.alvevo.authcore.client.pack;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Keeps the rest of the mod from ever touching a shaderpack mod.
 *
 * <p>When a pack is active, every effect that cannot work says so here once,
 * instead of each call site re-deciding.
 */
public final class PackCompat {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Insertion order keeps degradations() in first-report order.
     */
    private static final Map<String, String> DEGRADED = new LinkedHashMap<>();

    private static ShaderPackBridge bridge;

    private static String lastPack = "";

    private PackCompat() {
    }

    public static ShaderPackBridge bridge() {
        // Resolved once; when Iris is absent NOOP stays for the session and loading is never
        // retried.
        if (bridge == null) {
            IrisPackBridge loaded = IrisPackBridge.load();
            bridge = loaded != null ? loaded : ShaderPackBridge.NOOP;
        }
        return bridge;
    }

    /** Called when the pack becomes active or inactive. */
    public static void packChanged(boolean nowActive) {
        // Clearing lets every function warn again under the new pack.
        DEGRADED.clear();
        lastPack = nowActive ? bridge().packName() : "";
    }

    /** Record (once) one specific function that degrades under this pack. */
    public static void degrade(String id, String reason) {
        // putIfAbsent returns null only for the first report of an id, so later reasons for it are
        // dropped unlogged.
        if (DEGRADED.putIfAbsent(id, reason) == null) {
            LOG.warn("[ReAuthCore] shaderpack \"{}\": {} - {}", lastPack, id, reason);
        }
    }

    public static List<String> degradations() {
        List<String> out = new ArrayList<>();
        DEGRADED.forEach((id, reason) -> out.add(id + ": " + reason));
        return out;
    }
}
