/*
 * Registers the op-only /authvoxel command tree and implements each branch as a static handler.
 * The branches change the voxel config flags, fire test arrows, spawn and list dummies, edit a
 * voxel damage state, drive regeneration and print diagnostics. Most damage, heal, regen and state
 * handlers first resolve a target id through bersaglio(), so a player's own dummy takes the hits
 * instead of the player. After a handler edits a VoxelDamageState directly, it calls sync() so
 * VoxelDamageManager can propagate the change. Handlers return 1 on success, or the number of
 * entities or entries touched for the list-style commands.
 */
package com.alvevo.authcore.voxel;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.voxel.common.ServerRagdollManager;
import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;

/**
 * /authvoxel — gate, damage tests, dummies, regeneration and diagnostics.
 *
 * Requires op level 2.
 */
public final class VoxelCommand {

    /**
     * Offers every VoxelBodyPart name in lower case as a tab suggestion. parte() upper-cases the
     * typed word, so the lower-case suggestions resolve to the enum constants.
     */
    private static final SuggestionProvider<CommandSourceStack> PARTI =
            (ctx, builder) -> SharedSuggestionProvider.m_82981_(
                    Arrays.stream(VoxelBodyPart.values()).map(p -> p.name().toLowerCase()), builder);

    /**
     * Builds a syntax error for a bad part name. The message echoes the raw input and lists every
     * valid part in lower case, joined by commas.
     */
    private static final DynamicCommandExceptionType PARTE_SCONOSCIUTA =
            new DynamicCommandExceptionType(
                    (Object name) -> Component.m_237113_("Unknown body part: '" + name + "'. Valid parts: "
                            + Arrays.stream(VoxelBodyPart.values())
                            .map(p -> p.name().toLowerCase()).collect(Collectors.joining(", "))));

    /**
     * Static-only holder; it is never instantiated.
     */
    private VoxelCommand() {}

    /**
     * Must be called with the server's dispatcher to make /authvoxel available. Every subcommand
     * hangs off the single root literal, so the permission check on the root covers all of them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // The requirement check runs on the root, so players below level 2 cannot see or run any
        // branch.
        dispatcher.register(Commands.m_82127_("authvoxel").requires(cs -> cs.m_6761_(2))

                /* ===== 1. GATE ===== */
                // Runtime override of the voxel configuration. It is not persisted: a restart
                // brings back the base rule (voxel only for Lust).
                .then(Commands.m_82127_("on").executes(c -> setModes(c.getSource(), true, true)))
                .then(Commands.m_82127_("off").executes(c -> setModes(c.getSource(), false, false)))
                .then(Commands.m_82127_("everyone")
                        .then(Commands.m_82127_("on").executes(c -> setModes(c.getSource(), true, null)))
                        .then(Commands.m_82127_("off").executes(c -> setModes(c.getSource(), false, null))))
                .then(Commands.m_82127_("entities")
                        .then(Commands.m_82127_("on").executes(c -> setModes(c.getSource(), null, true)))
                        .then(Commands.m_82127_("off").executes(c -> setModes(c.getSource(), null, false))))

                /* ===== 2. DAMAGE ===== */
                .then(Commands.m_82127_("shoot")
                        .then(Commands.m_82129_("side", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                        new String[]{"front", "back", "left", "right", "top"}, b))
                                .executes(c -> shoot(c.getSource(), StringArgumentType.getString(c, "side"), "head", 9f))
                                .then(Commands.m_82129_("where", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"head", "body"}, b))
                                        .executes(c -> shoot(c.getSource(), StringArgumentType.getString(c, "side"),
                                                StringArgumentType.getString(c, "where"), 9f))
                                        .then(Commands.m_82129_("damage", FloatArgumentType.floatArg(1f, 40f))
                                                .executes(c -> shoot(c.getSource(), StringArgumentType.getString(c, "side"),
                                                        StringArgumentType.getString(c, "where"),
                                                        FloatArgumentType.getFloat(c, "damage")))))))
                // Dummy: while the player has one, the damage, heal and regeneration
                // commands target it instead of the player.
                .then(Commands.m_82127_("dummy")
                        .then(Commands.m_82127_("spawn")
                                .executes(c -> dummySpawn(c.getSource(), "dummy"))
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> dummySpawn(c.getSource(), StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("clear").executes(c -> dummyClear(c.getSource())))
                        .then(Commands.m_82127_("clearall").executes(c -> dummyClearAll(c.getSource())))
                        .then(Commands.m_82127_("list").executes(c -> dummyList(c.getSource()))))

                .then(Commands.m_82127_("damage")
                        .then(Commands.m_82127_("carve")
                                .then(Commands.m_82129_("part", StringArgumentType.word()).suggests(PARTI)
                                        .executes(c -> carve(c.getSource(), parte(c, "part"), 40))
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 4000))
                                                .executes(c -> carve(c.getSource(), parte(c, "part"),
                                                        IntegerArgumentType.getInteger(c, "n"))))))
                        .then(Commands.m_82127_("strip")
                                .then(Commands.m_82129_("part", StringArgumentType.word()).suggests(PARTI)
                                        .executes(c -> strip(c.getSource(), parte(c, "part")))))
                        // Rips everything to the bone: skin and flesh of every limb.
                        .then(Commands.m_82127_("skeleton")
                                .executes(c -> skeleton(c.getSource())))
                        .then(Commands.m_82127_("tear")
                                .then(Commands.m_82129_("part", StringArgumentType.word()).suggests(PARTI)
                                        .executes(c -> tear(c.getSource(), parte(c, "part")))))
                        .then(Commands.m_82127_("heal")
                                .executes(c -> heal(c.getSource()))))

                /* ===== 3. REGENERATION ===== */
                // Gradual regeneration at the given speed, unlike the instant heal.
                .then(Commands.m_82127_("regen")
                        .then(Commands.m_82127_("start")
                                .executes(c -> regenStart(c.getSource(), 1f))
                                .then(Commands.m_82129_("speed", FloatArgumentType.floatArg(0.1f, 8f))
                                        .executes(c -> regenStart(c.getSource(), FloatArgumentType.getFloat(c, "speed")))))
                        // Start regeneration for ALL dummies around (at the given pace).
                        .then(Commands.m_82127_("all")
                                .executes(c -> regenAll(c.getSource(), 1f))
                                .then(Commands.m_82129_("speed", FloatArgumentType.floatArg(0.1f, 8f))
                                        .executes(c -> regenAll(c.getSource(), FloatArgumentType.getFloat(c, "speed")))))
                        .then(Commands.m_82127_("stop")
                                .executes(c -> regenStop(c.getSource())))
                        .then(Commands.m_82127_("status")
                                .executes(c -> regenStatus(c.getSource()))))

                /* ===== 4. INFO ===== */
                .then(Commands.m_82127_("info")
                        // Why the voxel body is or is not enabled for you, and what can wound Lust.
                        .then(Commands.m_82127_("gate")
                                .executes(c -> infoGate(c.getSource())))
                        .then(Commands.m_82127_("state")
                                .executes(c -> infoState(c.getSource(), null))
                                .then(Commands.m_82129_("part", StringArgumentType.word()).suggests(PARTI)
                                        .executes(c -> infoState(c.getSource(), parte(c, "part"))))))
        );
    }

    /* ---------- helper ---------- */

    private static VoxelBodyPart parte(CommandContext<CommandSourceStack> c, String nome)
            throws CommandSyntaxException {
        // Reads the raw word for the named argument. Suggestions are only hints, so any word can
        // arrive here.
        String input = StringArgumentType.getString(c, nome);
        try {
            // Matching is case-insensitive because the input is upper-cased before the enum
            // lookup.
            return VoxelBodyPart.valueOf(input.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Converts the enum lookup failure into a Brigadier syntax error, so the player gets
            // the part list instead of a stack trace.
            throw PARTE_SCONOSCIUTA.create(input);
        }
    }

    /**
     * The target of a command: the player's dummy, if present, otherwise the player.
     */
    private static java.util.UUID bersaglio(ServerPlayer player) {
        // A non-null result means the player currently owns a dummy, and that dummy's state
        // becomes the target.
        PlayerRagdollEntity dummy = DummyRegistry.of(player);
        // The dummy's damage-state id and the player's UUID both work as keys for
        // VoxelDamageManager.serverState and Regeneration.
        return dummy != null ? dummy.damageStateId() : player.m_20148_();
    }

    /** All the living dummies in every level of the server. */
    private static java.util.List<PlayerRagdollEntity> tuttiIDummy(MinecraftServer server) {
        // Scans every entity in every loaded level, with no distance limit, despite the "around"
        // wording in the messages.
        java.util.List<PlayerRagdollEntity> trovati = new java.util.ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_142646_().m_142273_()) {
                // Keeps only ragdolls flagged as dummies that are still alive. Other ragdolls and
                // dead dummies are left out of clear, list and regen-all.
                if (entity instanceof PlayerRagdollEntity ragdoll
                        && ragdoll.isDummy() && ragdoll.m_6084_()) {
                    trovati.add(ragdoll);
                }
            }
        }
        return trovati;
    }

    /**
     * Each handler that edits a state directly calls this with the same id it edited. regen and
     * tear do not call it.
     */
    private static void sync(ServerPlayer player, java.util.UUID id) {
        VoxelDamageManager.syncByAnyId(player.m_20194_(), id);
    }

    /* ---------- 1. gate ---------- */

    private static int setModes(CommandSourceStack source, Boolean everyone, Boolean entities) {
        // Each subcommand passes null for the flag it does not address. For example, "everyone on"
        // passes (true, null) and "on" passes (true, true).
        CoreConfig.overrideVoxel(everyone, entities);
        // The message reads both flags back from CoreConfig after the override, so it shows the
        // resulting state rather than the arguments.
        source.m_288197_(() -> Component.m_237113_("voxel (solo questa sessione): tutti i giocatori "
                + (CoreConfig.voxelForEveryone() ? "SI" : "no")
                + ", corpo voxel delle entita' (Todd) "
                + (CoreConfig.voxelEntityBodies() ? "SI" : "no")
                + " - al riavvio torna la regola di base: voxel solo per Lust"), true);
        return 1;
    }

    /* ---------- 2. damage ---------- */

    private static int shoot(CommandSourceStack source, String side, String where, float damage)
            throws CommandSyntaxException {
        // Throws if the source is not a player, such as the console. That surfaces as a command
        // error.
        ServerPlayer player = source.m_81375_();
        // Any word other than exactly "body" counts as a head shot, including unsuggested values.
        boolean head = !where.equals("body");
        // Head shots take their aim from one rotation value and body shots from another. The
        // factor converts degrees to radians, so 90 degrees becomes about 1.5708.
        float yaw = (head ? player.m_6080_() : player.f_20883_) * 0.017453292F;
        // The direction of the shot (the player's yaw: -sin = forward).
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // For yaw 0, forward is (0,0,1) and right is (-1,0,0). Negating them gives back and left.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // The chosen vector is where the arrow starts relative to the target, not the direction it
        // flies.
        Vec3 from = switch (side) {
            case "front" -> forward;
            case "back" -> forward.m_82490_(-1);
            case "left" -> right.m_82490_(-1);
            case "right" -> right;
            // The zero vector for "top" is only a placeholder, because the origin is later built
            // straight above the target instead.
            case "top" -> new Vec3(0, 0, 0); // vertical: origin above
            // An unknown side sends an error to the source and yields null. The null makes the
            // handler return 0 without firing.
            default -> {
                source.m_81352_(Component.m_237113_("side: front, back, left, right, top"));
                yield null;
            }
        };
        if (from == null) return 0;

        // Lifts the aim point to head height (1.75) or chest height (1.15) above the player's
        // position.
        Vec3 target = player.m_20182_().m_82520_(0, head ? 1.75 : 1.15, 0);
        // A real arrow launched 3 blocks from the target along the chosen side, with
        // pickup disabled. From the top: from above, aimed straight downwards.
        Vec3 origin = side.equals("top")
                ? target.m_82520_(0, 3, 0)
                : target.m_82549_(from.m_82490_(3));
        // The unit vector from origin to target. For yaw 0, side front and a player at y 64, the
        // origin is (x, 65.75, z+3) and dir is (0,0,-1).
        Vec3 dir = target.m_82546_(origin).m_82541_();
        Arrow arrow = new Arrow(player.m_9236_(), origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // Scales the requested damage down by 3; for example, 9 gives 3.0. The arrow is then
        // launched with speed argument 3, so the damage the player takes is only approximately the
        // requested value, hence the "~" in the message.
        double vanillaDamage = damage / 3.0;
        arrow.m_36781_(vanillaDamage);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        // The last argument is 0, so the arrow has no random spread and always travels along dir.
        arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 3f, 0f);
        // The arrow only exists once it is added to the world. Without this call, nothing is
        // fired.
        player.m_9236_().m_7967_(arrow);
        // The reply is sent only to the caller, because the broadcast flag is false. Only setModes
        // sets the flag to true.
        source.m_288197_(() -> Component.m_237113_(
                "freccia da " + side + " alla " + (head ? "testa" : "al petto") + ", danno ~" + damage), false);
        return 1;
    }

    private static int dummySpawn(CommandSourceStack source, String nome) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Clearing first keeps the registry at one dummy per player. Spawning again replaces the
        // old dummy with a new one.
        DummyRegistry.clear(player);
        DummyRegistry.spawn(player, nome);
        source.m_288197_(() -> Component.m_237113_(
                "dummy '" + nome + "' created, it does not age"), false);
        return 1;
    }

    private static int dummyClear(CommandSourceStack source) throws CommandSyntaxException {
        // This only affects the caller's own registered dummy. Use clearall to remove everyone's
        // dummies.
        DummyRegistry.clear(source.m_81375_());
        source.m_288197_(() -> Component.m_237113_("dummy removed"), false);
        return 1;
    }

    /** Removes all the dummies around, not only the player's own. */
    private static int dummyClearAll(CommandSourceStack source) {
        // Collects every living dummy on the server, whoever owns it.
        java.util.List<PlayerRagdollEntity> dummies = tuttiIDummy(source.m_81377_());
        for (PlayerRagdollEntity ragdoll : dummies) {
            // Each ragdoll is untracked from ServerRagdollManager before the entity is removed, so
            // the manager's bookkeeping and the world stay in step.
            ServerRagdollManager.untrack(ragdoll);
            ragdoll.m_146870_();
        }
        int n = dummies.size();
        source.m_288197_(() -> Component.m_237113_("removed " + n + " dummies"), false);
        // The command result is the count, so it is 0 when no dummies existed.
        return n;
    }

    private static int dummyList(CommandSourceStack source) {
        java.util.List<PlayerRagdollEntity> dummies = tuttiIDummy(source.m_81377_());
        // Each entry shows the custom name, or "unnamed" if there is none, plus the owning
        // player's id.
        source.m_288197_(() -> Component.m_237113_(dummies.isEmpty()
                ? "no dummies around"
                : dummies.size() + " dummies: " + dummies.stream()
                .map(d -> (d.m_7770_() != null ? d.m_7770_().getString() : "unnamed")
                        + " (owner " + d.playerId() + ")")
                .collect(Collectors.joining(", "))), false);
        return dummies.size();
    }

    private static int carve(CommandSourceStack source, VoxelBodyPart parte, int n) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Resolves to the dummy's state if the player has a dummy, otherwise the player's own
        // state.
        java.util.UUID id = bersaglio(player);
        VoxelDamageState state = VoxelDamageManager.serverState(id);
        // Asks VoxelSurgery to remove up to n voxels from the part; n defaults to 40 and the
        // argument accepts 1 to 4000. The reply reports the count VoxelSurgery returns, while the
        // handler still returns 1.
        int spenti = VoxelSurgery.carve(state, parte, n);
        sync(player, id);
        source.m_288197_(() -> Component.m_237113_("carved " + spenti + " voxels on " + parte), false);
        return 1;
    }

    private static int strip(CommandSourceStack source, VoxelBodyPart parte) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        java.util.UUID id = bersaglio(player);
        VoxelDamageState state = VoxelDamageManager.serverState(id);
        // Only skin (shell) and flesh are cleared. The skeleton set stays intact, which is why
        // info state then shows zero skin and flesh with bone unchanged.
        state.shell(parte).clear();
        state.flesh(parte).clear();
        sync(player, id);
        source.m_288197_(() -> Component.m_237113_(parte + " stripped to the bone"), false);
        return 1;
    }

    private static int skeleton(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        java.util.UUID id = bersaglio(player);
        VoxelDamageState state = VoxelDamageManager.serverState(id);
        // Same clearing as strip, applied to every part in turn, followed by a single sync at the
        // end.
        for (VoxelBodyPart parte : VoxelBodyPart.values()) {
            state.shell(parte).clear();
            state.flesh(parte).clear();
        }
        sync(player, id);
        source.m_288197_(() -> Component.m_237113_("whole body stripped to the bone"), false);
        return 1;
    }

    private static int tear(CommandSourceStack source, VoxelBodyPart parte) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The torn part is pushed towards where you look.
        Vec3 spinta = player.m_20154_().m_82490_(0.6);
        // tear needs an entity rather than a state id, so it checks the registry directly instead
        // of using bersaglio(). It detaches the part from the dummy if one exists, otherwise from
        // the player.
        PlayerRagdollEntity dummy = DummyRegistry.of(player);
        if (dummy != null) {
            LimbLoss.detach(dummy, parte, spinta);
        } else {
            LimbLoss.detach(player, parte, spinta);
        }
        source.m_288197_(() -> Component.m_237113_(parte + " torn off"), false);
        return 1;
    }

    private static int heal(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        java.util.UUID id = bersaglio(player);
        // Resets the whole state at once. In contrast, regen start restores it gradually through
        // Regeneration.
        VoxelDamageManager.serverState(id).reset();
        sync(player, id);
        source.m_288197_(() -> Component.m_237113_("restored instantly"), false);
        return 1;
    }

    /* ---------- 3. regeneration ---------- */

    private static int regenStart(CommandSourceStack source, float velocita) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Speed defaults to 1 and the argument accepts 0.1 to 8. The target id follows the same
        // dummy-first rule as the damage commands.
        Regeneration.start(bersaglio(player), velocita);
        source.m_288197_(() -> Component.m_237113_(
                "regeneration started at " + velocita + "x"), false);
        return 1;
    }

    private static int regenAll(CommandSourceStack source, float velocita) {
        // Starts regeneration on every living dummy on the server, keyed by each dummy's
        // damage-state id, not just on the caller's own dummy.
        java.util.List<PlayerRagdollEntity> dummies = tuttiIDummy(source.m_81377_());
        for (PlayerRagdollEntity ragdoll : dummies) {
            Regeneration.start(ragdoll.damageStateId(), velocita);
        }
        int n = dummies.size();
        source.m_288197_(() -> Component.m_237113_(
                "rigenerazione avviata a " + velocita + "x on " + n + " dummies"), false);
        return n;
    }

    private static int regenStop(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Cancels only the caller's current target. Other running regenerations continue.
        Regeneration.cancel(bersaglio(player));
        source.m_288197_(() -> Component.m_237113_("regeneration stopped"), false);
        return 1;
    }

    private static int regenStatus(CommandSourceStack source) {
        // Takes one snapshot up front, so the count and the listed entries come from the same view
        // of Regeneration.
        java.util.Map<java.util.UUID, Integer> snapshot = Regeneration.statusSnapshot();
        source.m_288197_(() -> Component.m_237113_(snapshot.isEmpty()
                ? "no regeneration running"
                : snapshot.size() + " running: " + snapshot.entrySet().stream()
                .map(e -> e.getKey() + "@tick " + e.getValue()
                        + " (" + RegenSchedule.layerAt(e.getValue()) + ")")
                .collect(Collectors.joining(", "))), false);
        // The command result is the number of running regenerations, so it is 0 when none is
        // active.
        return snapshot.size();
    }

    /* ---------- 4. info ---------- */

    /**
     * Diagnostic of the gate: why you have / do not have the body, which Authorities are
     * enabled and whether anything can wound Lust.
     */
    private static int infoGate(CommandSourceStack source) throws CommandSyntaxException {
        boolean tutti = CoreConfig.voxelForEveryone();
        // Keeps only the toggle keys that CoreConfig reports as enabled, joined with commas. The
        // result is an empty bracket pair if none are enabled.
        String accese = CoreConfig.voxelToggleKeys().stream()
                .filter(CoreConfig::isVoxelEnabledFor).collect(Collectors.joining(", "));
        ServerPlayer player = source.m_81375_();
        // VoxelGate supplies the per-player facts: carried authority keys, holder status, whether
        // the body is enabled, and the Lust flag used in the reply.
        VoxelGate.PlayerGateInfo info = VoxelGate.infoFor(player);
        source.m_288197_(() -> Component.m_237113_("voxelForEveryone=" + tutti
                + " | enabled Authorities: [" + accese + "]"
                + " | you carry: " + info.authorityKeys() + (info.isRbdHolder() ? " + rbd" : "")
                + " -> body " + (info.enabled() ? "enabled" : "not enabled")
                + (info.anythingCanWoundLust() ? " | Lust active: anything can cut you" : "")), false);
        return 1;
    }

    private static int infoState(CommandSourceStack source, VoxelBodyPart parteFiltro)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        java.util.UUID id = bersaglio(player);
        VoxelDamageState state = VoxelDamageManager.serverState(id);
        // A null filter means the bare "info state" form, which reports every part.
        List<VoxelBodyPart> parti = parteFiltro != null
                ? List.of(parteFiltro)
                : Arrays.asList(VoxelBodyPart.values());
        // Builds one line per part with the set counts over the part's total voxelCount for bone,
        // flesh and skin, then joins the lines with " | ". Freshly stripped parts show 0 for flesh
        // and skin.
        String riga = parti.stream().map(p -> p
                + " bone=" + state.skeleton(p).cardinality() + "/" + p.voxelCount()
                + " flesh=" + state.flesh(p).cardinality() + "/" + p.voxelCount()
                + " skin=" + state.shell(p).cardinality() + "/" + p.voxelCount())
                .collect(Collectors.joining(" | "));
        // The reply is sent only to the caller, and the handler always returns 1 no matter how
        // many parts are listed.
        source.m_288197_(() -> Component.m_237113_(riga), false);
        return 1;
    }
}
