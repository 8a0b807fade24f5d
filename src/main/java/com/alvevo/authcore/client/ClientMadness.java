package com.alvevo.authcore.client;

import com.alvevo.authcore.Abilities;
import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.Madness;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.Variant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** What the server last told us, held client-side. */
public final class ClientMadness {

    private ClientMadness() {}

    private static Authority sin = null;
    private static int madness = 0;
    private static boolean rbdHolder = false;
    private static boolean virtue = false;

    /** The wheel entries as the server sent them; null stands for the virtues. */
    private static List<Authority> wheel = List.of();
    /** Which of them is showing, by index. */
    private static int active = 0;

    /** The variant showing for each authority, empty when none is. */
    private static Map<Authority, Variant> faces = Map.of();

    public static Map<Authority, Variant> faces() { return faces; }

    public static List<Authority> wheel() { return wheel; }

    public static int active() { return active; }

    public static int activeColour() {
        // the active wheel entry's colour, else the sin's
        if (active >= 0 && active < wheel.size()) {
            Authority a = wheel.get(active);
            return a == null ? 0xE8D8A0 : a.hudColour();
        }
        return sin == null ? 0x9A3CFF : sin.hudColour();
    }

    public static void accept(AuthNetwork.SyncMsg msg) {
        // An empty id means no sin.
        sin = msg.sinId().isEmpty() ? null
                : AuthorityRegistry.get(ResourceLocation.m_135820_(msg.sinId()));
        madness = msg.madness();
        rbdHolder = msg.rbdHolder();
        virtue = msg.virtue();
        var w = new ArrayList<Authority>();
        int shown = msg.active();
        int i = 0;
        for (String id : msg.wheel()) {
            int idx = i++;
            // the virtues have no authority of their own, so they take a null entry
            if (Abilities.VIRTUES_ENTRY.equals(id)) { w.add(null); continue; }
            Authority a = AuthorityRegistry.get(ResourceLocation.m_135820_(id));
            // Ids that do not resolve are dropped. The list can then be shorter than the one sent,
            // and later entries move up one.
            if (a != null) w.add(a);
            else if (idx < msg.active()) shown--;
        }
        wheel = w;
        // Moved up by the entries dropped before it, so it indexes the wheel built above.
        active = shown;
        var f = new LinkedHashMap<Authority, Variant>();
        for (String s : msg.faces()) {
            // Each entry reads authority=variant. Entries without '=', or whose authority does not
            // resolve, are skipped. The LinkedHashMap keeps the order sent.
            int at = s.indexOf('=');
            Authority a = at < 0 ? null
                    : AuthorityRegistry.get(ResourceLocation.m_135820_(s.substring(0, at)));
            if (a == null) continue;
            Variant v = a.variant(
                    ResourceLocation.m_135820_(s.substring(at + 1)));
            if (v != null) f.put(a, v);
        }
        faces = f;
    }

    public static int madness() { return madness; }

    public static int stage() {
        // Without a sin the stage is 0, whatever the madness count.
        return sin == null ? 0 : Madness.stageOf(madness);
    }

    public static boolean carries() { return sin != null || virtue; }

    public static boolean showHud() {
        // carrying a sin always shows the HUD
        if (sin != null) return true;
        // otherwise a Return by Death holder sees it only when the config allows
        return !rbdHolder || CoreConfig.SHOW_HUD_TO_RBD.get();
    }

    /**
     * Return by Death alone is enough to see the unseen, even without carrying anything.
     */
    public static boolean canSeeUnseen() { return carries() || rbdHolder; }

    /** Whether this client carries a sin. */
    public static boolean hasSin() { return sin != null; }

    public static Authority sin() { return sin == null ? null : sin; }
}
