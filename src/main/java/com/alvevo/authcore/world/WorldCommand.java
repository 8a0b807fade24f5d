/*
 * Registers an operator-only /coreworld command and animates lifted blocks on server ticks. lift
 * hands a disc of positions under the player to ReversibleBlocks.lift and records the accepted
 * ones as a Show in the shared SHOWS list. onTick moves those blocks every other tick until the
 * Show's life has passed. carve gathers non-air blocks in a sphere ahead of the player's eyes and
 * passes them to PlannedCarve, whose removal callback thins the result through sendSome before
 * sending debris. restore calls ReversibleBlocks.restoreAll and drops that dimension's Shows.
 */
package com.alvevo.authcore.world;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Quaternionf;

/**
 * OP 専用の {@code /coreworld} コマンド: 足元のブロックを浮かせる {@code lift}、
 * 目の前を削る {@code carve}、リフトを全部戻す {@code restore}。
 */
@EventBusSubscriber(modid = "reauthcore")
public final class WorldCommand {

    private WorldCommand() {
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // The permission check on the root node gates all three subcommands. When ticks is
        // omitted, lift uses 20 * 8 = 160 ticks.
        event.getDispatcher().register(Commands.literal("coreworld")
                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                // 足元の円盤状のブロックを一定時間浮かせる
                .then(Commands.literal("lift")
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 12))
                                .executes(c -> lift(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "radius"), 20 * 8))
                                .then(Commands.argument("ticks", IntegerArgumentType.integer(20, 1200))
                                        .executes(c -> lift(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "radius"),
                                                IntegerArgumentType.getInteger(c, "ticks"))))))
                // 目の前の球を削る
                .then(Commands.literal("carve")
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 24))
                                .executes(c -> carve(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "radius")))))
                // このディメンションのリフトを全部戻す
                .then(Commands.literal("restore")
                        .executes(c -> {
                            ServerLevel level = c.getSource().getLevel();
                            int n = ReversibleBlocks.restoreAll(level);
                            // Dropping this level's Shows stops onTick from moving blocks that
                            // restoreAll has just put back. Shows in other dimensions keep
                            // running.
                            SHOWS.removeIf(s -> s.level == level);
                            c.getSource().sendSuccess(() -> Component.literal(n + " blocks put back"), true);
                            return n;
                        })));
    }

    private static int lift(CommandSourceStack src, int radius, int life) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        ServerLevel level = p.serverLevel();
        // The disc is centred on the block directly under the player's feet, one level below their
        // position.
        BlockPos c = p.blockPosition().below();
        List<BlockPos> lifted = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Keeps the disc round rather than square. With radius 2, (2,1) gives 5 > 4 and is
                // skipped, while (2,0) gives 4 and is kept.
                if (dx * dx + dz * dz > radius * radius) continue;
                // プレイヤーの立つ中央 3×3 は残す
                if (Math.abs(dx) < 2 && Math.abs(dz) < 2) continue;
                BlockPos pos = c.offset(dx, 0, dz);
                // 寿命は演出より少し長く取り、所有者はコマンドを打ったプレイヤー
                if (ReversibleBlocks.lift(level, pos, life + 20, p.getUUID(), true) != null) {
                    // Only positions that lift accepted with a non-null result are animated later,
                    // so rejected blocks are never passed to move.
                    lifted.add(pos);
                }
            }
        }
        // A Show is added even when nothing was lifted. Its start is the current game time, so
        // onTick's age begins at 0.
        SHOWS.add(new Show(level, lifted, level.getGameTime(), life));
        src.sendSuccess(() -> Component.literal(lifted.size() + " blocks lifted for " + life + " ticks"), true);
        return lifted.size();
    }

    /** 視線の先にある球の中の空気でないブロックを {@link PlannedCarve} で削る。 */
    private static int carve(CommandSourceStack src, int radius) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        ServerLevel level = p.serverLevel();
        Vec3 look = p.getLookAngle();
        // The centre lies radius + 4 blocks along the look direction, which keeps the sphere's
        // near edge about 4 blocks from the eyes. With radius 5 it is 9 blocks ahead.
        Vec3 centre = p.getEyePosition().add(look.scale(radius + 4.0));
        BlockPos cp = BlockPos.containing(centre);
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(
                cp.offset(-radius, -radius, -radius), cp.offset(radius, radius, radius))) {
            if (pos.distSqr(cp) > radius * radius) continue;
            if (level.getBlockState(pos).isAir()) continue;
            // immutable() is needed because betweenClosed yields a reused mutable position that
            // would otherwise change under the list.
            blocks.add(pos.immutable());
        }
        Vec3 target = Vec3.atCenterOf(cp);
        // The allow filter drops every position for which Bulwark.spares returns true at the block
        // centre. Because of this, the reported count can include blocks that are never removed.
        PlannedCarve.fromCentre(level, blocks, target)
                .allow(pos -> !com.alvevo.authcore.api.Bulwark.spares(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5))
                .onRemoved((positions, states) -> sendSome(level, positions, states, target))
                .start();
        src.sendSuccess(() -> Component.literal(blocks.size() + " blocks planned"), true);
        return blocks.size();
    }

    /** 負荷を抑えるため、削ったブロックの 4 つに 1 つだけを破片として送る。 */
    private static void sendSome(ServerLevel level, List<BlockPos> positions,
                                 List<BlockState> states, Vec3 centre) {
        List<BlockPos> p = new ArrayList<>();
        List<BlockState> s = new ArrayList<>();
        // Takes indices 0, 4, 8 and so on. For 10 removed blocks that is 0, 4 and 8, so 3 are
        // sent. positions and states are read as parallel lists.
        for (int i = 0; i < positions.size(); i += 4) {
            p.add(positions.get(i));
            s.add(states.get(i));
        }
        if (!p.isEmpty()) {
            FxNetwork.sendDebris(level, p, s, centre, 128.0, FxNetwork.EXPLODE, centre,
                    0.7f, 0.4f, 0.9f, 70, 0, false);
        }
    }

    /** 実行中の lift 演出。 */
    private static final List<Show> SHOWS = new ArrayList<>();

    private record Show(ServerLevel level, List<BlockPos> blocks, long start, int life) {}

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Work is done once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || SHOWS.isEmpty()) return;
        for (var it = SHOWS.iterator(); it.hasNext(); ) {
            Show s = it.next();
            long age = s.level.getGameTime() - s.start;
            // The last frame is drawn at age == life. Removing the Show only stops the move calls
            // made here.
            if (age > s.life) {
                it.remove();
                continue;
            }
            if (age % 2 != 0) continue;   // 2 tick 毎に更新し、間はクライアントの補間に任せる
            // k runs from 0 to 1 over the Show's life.
            float k = (float) age / s.life;
            // 前半で 4 ブロックまで上がり、最後の 1/4 で下りる
            double rise = 4.0 * Math.sin(Math.min(1.0, k * 1.5) * Math.PI * 0.5)
                    * (1.0 - Math.max(0.0, (k - 0.75) * 4.0));
            for (BlockPos pos : s.blocks) {
                // 位置から作るブロック毎のばらつき
                double h = (Math.abs(pos.hashCode()) % 100) / 100.0;
                // Yaw grows with age at a per-block speed, while the tilt is fixed per block.
                Quaternionf rot = new Quaternionf()
                        .rotateY((float) (age * 0.10 * (0.5 + h)))
                        .rotateX((float) (0.4 * h));
                // The offset is vertical only and clamped at 0, so a block is never pushed below
                // its original position.
                ReversibleBlocks.move(s.level, pos, new Vec3(
                        0, Math.max(0, rise * (0.5 + h)), 0), rot, 1.0f, 2);
            }
        }
    }
}
