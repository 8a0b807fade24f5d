package com.alvevo.authcore.api;

import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.toolkit.FilmClock;
import com.alvevo.authcore.world.FxNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.TickEvent;

/**
 * A timed sequence with a server half and an optional client half, advanced once per tick by its clock.
 */
@EventBusSubscriber(modid = "reauthcore")
public abstract class Film {

    protected Film(int duration, float speed) { this.clock = new FilmClock(duration, speed); }

    public final FilmClock clock;

    /** Runs one step of the film. */
    protected abstract void step(int tick);

    /** Registers the factory that builds the client half of the named film. */
    public static void onClient(String name, Factory factory) { CLIENT_HALVES.put(name, factory); }

    /** Starts the server half and tells nearby clients to start the client half registered under the name. */
    public static void cast(ServerLevel level, Film server, String name, Vec3 at, Vec3 look, int seed, double range) {
        ADDED.add(server);
        // The int seed travels as the bits of a float and clientStart reads it back with
        // floatToRawIntBits; both ends must change together. The parameters go as seed, speed,
        // then look as an offset from at.
        FxNetwork.sendNamed(level, "film:" + name, at, range, Float.intBitsToFloat(seed), server.clock.speed(),
            (float)(look.x - at.x), (float)(look.y - at.y), (float)(look.z - at.z));
    }

    /** A film that runs only on the server. */
    public static void run(Film server) { ADDED.add(server); }

    public static void clientStart(FxNetwork.Named n) {
        // The id is assumed to start with "film:", as cast builds it.
        String name = n.id().substring("film:".length());
        Factory f = CLIENT_HALVES.get(name);
        float[] p = n.p();
        // An unknown name or fewer than five parameters is ignored.
        if (f == null || p.length < 5) return;
        Vec3 at = new Vec3(n.x(), n.y(), n.z());
        // The target is rebuilt as origin plus the sent offset; p[2..4] are that offset.
        CLIENT.add(f.create(new Start(name, at, at.add(p[2], p[3], p[4]), Float.floatToRawIntBits(p[0]), p[1])));
    }

    /** Advances the client-side films. */
    public static void tickClient() { run(CLIENT); }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Films cast while another film steps are buffered, so SERVER is never added to while
        // removeIf runs over it.
        SERVER.addAll(ADDED);             // films started since the last tick join now
        ADDED.clear();
        run(SERVER);
    }

    public record Start(String name, Vec3 origin, Vec3 target, int seed, float speed) {}

    @FunctionalInterface
    public interface Factory { Film create(Start start); }

    private static void run(List<Film> films) {
        // Nothing to advance, so skip removeIf.
        if (films.isEmpty()) return;
        films.removeIf(f -> {
            try {
                // A film is dropped as soon as its clock reports that it did not advance.
                return !f.clock.advance(f::step);
            } catch (RuntimeException broken) {
                // A failing film is logged and dropped so the others keep running.
                ReAuthCore.LOGGER.error("Film failed, the rest go on", broken);
                return true;
            }
        });
    }

    private static final List<Film> SERVER = new ArrayList<>();
    private static final List<Film> CLIENT = new ArrayList<>();
    /** Server films started since the last server tick. */
    private static final List<Film> ADDED = new ArrayList<>();
    private static final Map<String, Factory> CLIENT_HALVES = new HashMap<>();
}
