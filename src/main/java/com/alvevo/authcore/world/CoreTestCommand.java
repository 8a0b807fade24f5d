package com.alvevo.authcore.world;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.alvevo.authcore.api.Bulwark;
import com.alvevo.authcore.api.Doom;
import com.alvevo.authcore.api.Film;
import com.alvevo.authcore.toolkit.WardShape;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * In-game checks of the core systems, run by a player in a real world.
 *
 * <pre>/coretest hit &lt;damage&gt;          the hit effect for that much damage, with its weight
 * /coretest ward [radius]          hold a dome ward at your feet for 10 s
 * /coretest blast [nodome]         a warned blast 1 s away, under a dome of radius 5; nodome to compare
 * /coretest doom [swallowed|forever] doom yourself; swallowed cancels your death for 2 s, forever for 22 s
 * /coretest film &lt;speed&gt;           run a 100-tick film and report how many ticks it stepped
 * /coretest shaped install         write the shaped test dimension as a datapack into this world
 * /coretest shaped go              teleport into the shaped test dimension
 * </pre>
 */
@EventBusSubscriber(modid = "reauthcore")
public final class CoreTestCommand {

    private CoreTestCommand() {}

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Only sources with gamemaster permission see the command. Fixed values: ward runs 200
        // ticks (10 s) at radius 6 by default, swallowed is 40 ticks (2 s), forever is 20 * 22 =
        // 440 ticks (22 s).
        event.getDispatcher().register(
            Commands.literal("coretest").requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("hit").then(Commands.argument("damage", FloatArgumentType.floatArg(0.0F, 100.0F))
                    .executes(c -> hit(c.getSource(), FloatArgumentType.getFloat(c, "damage")))))
                .then(Commands.literal("ward").executes(c -> ward(c.getSource(), 6, 200))
                    .then(Commands.argument("radius", IntegerArgumentType.integer(1, 32))
                        .executes(c -> ward(c.getSource(), IntegerArgumentType.getInteger(c, "radius"), 200))))
                .then(Commands.literal("blast").executes(c -> blast(c.getSource(), true))
                    .then(Commands.literal("nodome").executes(c -> blast(c.getSource(), false))))
                .then(Commands.literal("doom").executes(c -> doom(c.getSource(), 0))
                    .then(Commands.literal("swallowed").executes(c -> doom(c.getSource(), 40)))
                    .then(Commands.literal("forever").executes(c -> doom(c.getSource(), 20 * 22))))
                .then(Commands.literal("film").then(Commands.argument("speed", FloatArgumentType.floatArg(0.1F, 5.0F))
                    .executes(c -> film(c.getSource(), FloatArgumentType.getFloat(c, "speed")))))
                .then(Commands.literal("shaped")
                    .then(Commands.literal("install").executes(c -> install(c.getSource())))
                    .then(Commands.literal("go").executes(c -> go(c.getSource())))));
    }

    /**
     * Returns 1, the success count Brigadier reports; false keeps the message from being broadcast
     * to other operators.
     */
    private static int say(CommandSourceStack src, String text) {
        src.sendSuccess(() -> Component.literal("[coretest] " + text), false);
        return 1;
    }

    // -- hit: the hit effect for a given damage ------------------------------------------

    private static int hit(CommandSourceStack src, float damage) {
        ServerPlayer player = src.getPlayer();
        // A source with no player, such as the console, gets 0, which counts as a failed command.
        if (player == null) return 0;
        // For example, 17 damage gives (17 - 4) / 26 = 0.5, and 4 or less gives 0, which sends
        // nothing.
        float weight = HitFeel.weight(damage);
        if (weight > 0) FxNetwork.sendNamedTo(player, "hit", player.position(), weight);
        return say(src, damage + " damage = weight " + weight
            + (weight <= 0 ? " (too light: nothing)" : weight >= 0.6F ? " (with held picture)" : ""));
    }

    // -- ward: a dome held over the player's feet, drawn for the clients near it ----------

    private static int ward(CommandSourceStack src, int radius, int ticks) {
        ServerPlayer player = src.getPlayer();
        if (player == null) return 0;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        WardShape dome = WardShape.dome(radius);
        // The server side holds the ward; the two packets below only draw it for clients within
        // 512 blocks.
        Bulwark.hold(level, at, dome, ticks);
        FxNetwork.sendNamed(level, "ward", at, 512, dome.kind(),
            (float) dome.a(), (float) dome.b(), (float) dome.c(), (float) dome.d(), ticks);
        FxNetwork.sendNamed(level, "wave", at, 512, 3.0F,
            radius * 4.0F, 4.0F, 3.0F, 1.0F, 60.0F);
        return say(src, "dome radius " + radius + " here for " + (ticks / 20)
            + " s; /rezero core dev world carve near it must leave it alone");
    }

    // -- blast: a warned explosion after 1 s, with or without a dome ward over it --------

    private static int blast(CommandSourceStack src, boolean dome) {
        ServerPlayer player = src.getPlayer();
        if (player == null) return 0;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        float before = player.getHealth();
        // The dome is raised only when asked for, and is lowered in the delayed step after the
        // explosion, so it is still up when the blast lands.
        Bulwark.Ward ward = dome ? Bulwark.raise(level, player.getUUID(), "coretest_ward",
            () -> at, 16.0, (w, t) -> WardShape.dome(5.0)) : null;
        Bulwark.warn(level, new Bulwark.Threat("coretest", Bulwark.Kind.BLAST, at, Vec3.ZERO, 8, 20, 10));
        // Health is read before the delay so it can be compared with the health after the blast,
        // 20 ticks (1 s) later.
        Film.run(new Later(20, () -> {
            // A null source, no fire, and mob-level block interaction.
            level.explode(null, at.x, at.y, at.z, 6.0F, false, Level.ExplosionInteraction.MOB);
            if (ward != null) Bulwark.lower(level, ward);
            say(src, "health " + before + " -> " + player.getHealth()
                + (dome ? " (should not change)" : " (should drop)"));
        }));
        return say(src, dome ? "dome radius 5, blast in 1 s" : "no dome, blast in 1 s");
    }

    /** A film of {@code at} ticks that runs {@code run} once, at its last tick. */
    private static final class Later extends Film {
        private final int at;
        private final Runnable run;
        /**
         * Runs at speed 1 and fires only when the step number equals at, its last tick, so run
         * happens once.
         */
        Later(int at, Runnable run) { super(at, 1); this.at = at; this.run = run; }
        @Override protected void step(int tick) { if (tick == at) run.run(); }
    }

    // -- doom: cancel the player's death for a while, then let it through.

    private static UUID swallowing;
    private static int swallowGen;

    /**
     * Only one player can be swallowing at a time; a later call replaces the stored player.
     */
    private static int doom(CommandSourceStack src, int swallowTicks) {
        ServerPlayer player = src.getPlayer();
        if (player == null) return 0;
        // With 0, nothing is stored, so the death goes through at once.
        if (swallowTicks > 0) {
            // This is set before Doom.must, so a death raised during that call is already caught
            // by onDeath.
            swallowing = player.getUUID();
            int gen = ++swallowGen;
            Film.run(new Later(swallowTicks, () -> { if (gen == swallowGen) swallowing = null; }));
        }
        Doom.must(player, player.damageSources().magic());
        return say(src, swallowTicks > 0
            ? "doomed; your death is cancelled for " + (swallowTicks / 20)
              + " s, then the death screen must come"
            : "doomed");
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // While swallowing, the doomed player's death is cancelled and they are left at 1 health.
        if (swallowing != null && swallowing.equals(e.getEntity().getUUID())) {
            // Cancelling alone would leave the player at the health they died with; setting it to
            // 1 keeps them alive until the timer clears swallowing.
            e.setCanceled(true);
            e.getEntity().setHealth(1);
        }
    }

    // -- film: step a real film across real ticks and report how many ticks it stepped ---

    public static final int FILM_TICKS = 100;

    /**
     * Counts its own steps so the report can compare film ticks with game ticks elapsed at the
     * given speed.
     */
    private static final class ServerHalf extends Film {
        private final CommandSourceStack src;
        private final long started;
        private final ServerLevel level;
        private int steps;

        ServerHalf(CommandSourceStack src, ServerLevel level, float speed) {
            super(FILM_TICKS, speed);
            this.src = src;
            this.level = level;
            // The start is read when the film is built, so any wait before its first step is
            // counted.
            this.started = level.getGameTime();
        }

        @Override protected void step(int tick) {
            steps++;
            if (tick == FILM_TICKS) say(src, steps + " film ticks stepped (must be 101) in "
                + (level.getGameTime() - started) + " game ticks");
        }
    }

    private static int film(CommandSourceStack src, float speed) {
        ServerPlayer player = src.getPlayer();
        if (player == null) return 0;
        Vec3 at = player.position().add(player.getLookAngle().scale(6));
        Film.cast(player.serverLevel(), new ServerHalf(src, player.serverLevel(), speed),
            "coretest", at, player.position(), 12345, 128);
        return say(src, "film at " + speed + "x");
    }

    // -- the shaped test world: a datapack written to this world's datapacks/ folder adds a
    //    dimension whose generator uses the test shaper. ----------------------------------

    private static final String SHAPER = "reauthcore:test";
    private static final ResourceKey<Level> TEST_WORLD = ResourceKey.create(Registries.DIMENSION,
        ResourceLocation.tryParse("reauthcore:shaped_test"));

    static {
        // A checkerboard of 4x4 squares at y 60..63: stone and, by seed, quartz or smooth stone.
        ShapedChunkGenerator.register(SHAPER, new ChunkShaper() {
            // The bounds are ignored: only y 60..63 is written, and every other block stays as the
            // chunk already had it.
            @Override public void shape(ChunkAccess chunk, int from, int to, long seed) {
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                var a = Blocks.STONE.defaultBlockState();
                var b = (seed & 1) == 0 ? Blocks.QUARTZ_BLOCK.defaultBlockState()
                                        : Blocks.SMOOTH_STONE.defaultBlockState();
                int cx = chunk.getPos().getMinBlockX(), cz = chunk.getPos().getMinBlockZ();
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // The shift floors, so squares stay 4 wide across zero, for example x
                        // -4..-1 >> 2 = -1 and x 0..3 >> 2 = 0. Addition binds tighter than &, so
                        // the parity is taken of the sum, and & 1 also gives 0 or 1 for negative
                        // sums.
                        var state = (((cx + x) >> 2) + ((cz + z) >> 2) & 1) == 0 ? a : b;
                        for (int y = 60; y < 64; y++) chunk.setBlockState(pos.set(cx + x, y, cz + z), state, false);
                    }
                }
            }
            // 64 is the top of the y 63 layer, which matches the teleport in go to y 65.
            @Override public int height(int x, int z, int yMin, int yMax) { return 64; }
        });
    }

    private static int install(CommandSourceStack src) {
        // The folder name is the undo handle: deleting it removes the dimension.
        Path root = src.getServer().getWorldPath(LevelResource.DATAPACK_DIR).resolve("coretest_shaped");
        try {
            Files.createDirectories(root.resolve("data/reauthcore/dimension"));
            Files.writeString(root.resolve("pack.mcmeta"),
                "{\"pack\":{\"pack_format\":" + SharedConstants.getCurrentVersion().getPackVersion(PackType.SERVER_DATA)
                + ",\"description\":\"Re:AuthCore test: shaped generator\"}}");
            // The file path gives the id reauthcore:shaped_test, which TEST_WORLD looks up. The
            // generator picks its shaper by the SHAPER id registered above.
            Files.writeString(root.resolve("data/reauthcore/dimension/shaped_test.json"),
                "{\"type\":\"minecraft:overworld\",\"generator\":{\"type\":\"reauthcore:shaped"
                + "\",\"shaper\":\"" + SHAPER + "\",\"biome_source\":{\"type\":\"minecraft:fixed\","
                + "\"biome\":\"minecraft:plains\"}}}");
        } catch (IOException e) {
            src.sendFailure(Component.literal("[coretest] " + e.getMessage()));
            return 0;
        }
        return say(src, "pack written to this world. Save, reopen the world, then "
            + "/rezero core dev test shaped go. To undo: delete datapacks/coretest_shaped");
    }

    private static int go(CommandSourceStack src) {
        ServerPlayer player = src.getPlayer();
        // This stays null until the world has been reopened with the pack installed, because the
        // dimension is read when the world loads.
        ServerLevel level = src.getServer().getLevel(TEST_WORLD);
        if (player == null || level == null) {
            src.sendFailure(Component.literal("[coretest] no test dimension: /rezero core dev test shaped install, then reopen the world"));
            return 0;
        }
        // The 0.5 offsets centre the player on the block; y 65 is one above the surface height of
        // 64.
        player.teleportTo(level, 0.5, 65, 0.5, player.getYRot(), player.getXRot());
        return say(src, "a flat checkerboard at y 60..63 and nothing else: the shaper ran");
    }
}
