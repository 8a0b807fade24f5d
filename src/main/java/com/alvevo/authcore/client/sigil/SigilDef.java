package com.alvevo.authcore.client.sigil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public record SigilDef(ResourceLocation id, List<SigilDef.Layer> layers) {

    /**
     * One layer of a sigil: a texture or a nested sigil, with its placement, motion, colour
     * and timing.
     */
    public record Layer(
            ResourceLocation tex,    // texture to draw
            ResourceLocation sigil, // a whole inner sigil (recursive); drawn instead of {@code tex} when set
            double size,             // this layer's own size, in whole-sigil radii
            double ax, double ay,    // offset within the face, in radii
            double z,                // offset along the face normal, in radii
            double tilt,             // degrees off the face (0 = flat, 90 = on its edge)
            double rate, double step, double move, double every, double phase,
            String colour,     // "line" | "words" | "white" | "#rrggbb"
            double alpha, boolean additive,
            double rev0, double rev1,                  // this layer draws between these two reveal values
            double minCharge, double chargeFade,       // shown once the charge reaches minCharge
            double spin0,
            double pop) {}

    /**
     * Also holds EMPTY for missing or broken files, so a bad file is logged once and not retried
     * until clear().
     */
    private static final Map<ResourceLocation, SigilDef> CACHE = new HashMap<>();
    /**
     * No layers, so drawing it emits no quads.
     */
    private static final SigilDef EMPTY = new SigilDef(ResourceLocation.fromNamespaceAndPath("reauthcore", "empty"), List.of());

    /** Cached. Cleared on resource reload, so editing a {@code sigils/} json file hot-reloads. */
    public static SigilDef get(ResourceLocation id) {
        return CACHE.computeIfAbsent(id, SigilDef::load);
    }

    public static void clear() {
        CACHE.clear();
    }

    private static SigilDef load(ResourceLocation id) {
        // For example "reauthcore:ring" reads "reauthcore:sigils/ring.json".
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "sigils/" + id.getPath() + ".json");
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(file);
            if (res.isEmpty()) {
                LogUtils.getLogger().warn("[sigil] missing {}", file);
                return EMPTY;
            }
            try (InputStreamReader in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                // Any parse or type error in the JSON, including an absent "layers" array, lands
                // in the catch below and the whole file becomes EMPTY.
                return parse(id, JsonParser.parseReader(in).getAsJsonObject());
            }
        } catch (Exception e) {
            // Degrade, never crash the render loop.
            LogUtils.getLogger().warn("[sigil] bad {}: {}", file, e.toString());
            return EMPTY;
        }
    }

    static SigilDef parse(ResourceLocation id, JsonObject o) {
        List<Layer> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("layers")) {
            JsonObject l = e.getAsJsonObject();
            // A tex or sigil without a namespace resolves to "minecraft". A layer with neither is
            // kept but draws nothing.
            ResourceLocation tex = l.has("tex") ? ResourceLocation.parse(l.get("tex").getAsString()) : null;
            ResourceLocation sub = l.has("sigil") ? ResourceLocation.parse(l.get("sigil").getAsString()) : null;
            double[] at = pair(l, "at", 0, 0);
            double[] rev = pair(l, "reveal", 0, 1);
            // With the default [0, 0], the layer is gated at zero charge.
            double[] ch = pair(l, "charge", 0, 0);
            out.add(new Layer(
                    tex, sub,
                    num(l, "size", 1.0),
                    at[0], at[1],
                    num(l, "z", 0),
                    num(l, "tilt", 0),
                    num(l, "rate", 0), num(l, "step", 0), num(l, "move", 0), num(l, "every", 0), num(l, "phase", 0),
                    l.has("colour") ? l.get("colour").getAsString() : "line",
                    num(l, "alpha", 1.0),
                    !l.has("blend") || !"alpha".equals(l.get("blend").getAsString()),
                    rev[0], rev[1],
                    ch[0], ch[1],
                    num(l, "spin", 0),
                    num(l, "pop", 0)));
        }
        // Immutable copy, so cached definitions can't be altered through layers().
        return new SigilDef(id, List.copyOf(out));
    }

    private static double num(JsonObject o, String k, double d) {
        return o.has(k) ? o.get(k).getAsDouble() : d;
    }

    /** A one- or two-element array; a missing second element falls back to {@code b}. */
    private static double[] pair(JsonObject o, String k, double a, double b) {
        if (!o.has(k)) return new double[] {a, b};
        JsonArray arr = o.getAsJsonArray(k);
        // An empty array throws on get(0) and fails the file. "reveal": [0.5] becomes [0.5, 1].
        return new double[] {arr.get(0).getAsDouble(), arr.size() > 1 ? arr.get(1).getAsDouble() : b};
    }
}
