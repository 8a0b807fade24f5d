/*
 * Builds the /divine command tree and routes each branch to the divine services: DivineData to
 * read ownership and the blessed flag, DivineRoll to grant, revoke, reroll, bless and record
 * discoveries, DivineClaims for the one-holder ledger, and DivineRegistry for what is installed.
 * Each handler returns an int result, with 0 marking a failure or nothing to show. Every
 * subcommand needs permission level 2; only the bare form can be opened wider by config.
 */
package com.alvevo.authcore.divine;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.devspec.ReidMoves;
import com.alvevo.authcore.devspec.ReidSpec;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/** {@code /divine …} — admin controls, and open viewing once configured. */
public final class DivineCommand {

    private DivineCommand() {}

    /**
     * Offers the id of every registered protection for the protection argument of give, take and
     * remove; the argument still accepts any id, so the handlers check it themselves.
     */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> INSTALLED =
            (ctx, builder) -> SharedSuggestionProvider.m_82957_(
                    DivineRegistry.all().stream().map(DivineProtection::id), builder);

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Non-operators can see and run the bare command only while the config flag is on; the
        // lambda reads it on each check rather than once at registration. The bare form runs info
        // for the sender, which must be a player.
        dispatcher.register(Commands.m_82127_("divine")
                // The bare `/divine` may be opened to everyone by config; every
                // subcommand still carries its own operator check below.
                .requires(s -> s.m_6761_(2) || CoreConfig.DIVINE_COMMAND_FOR_EVERYONE.get())
                .executes(ctx -> info(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("list").requires(s -> s.m_6761_(2))
                        .executes(ctx -> list(ctx.getSource())))
                .then(Commands.m_82127_("claims").requires(s -> s.m_6761_(2))
                        .executes(ctx -> claims(ctx.getSource())))
                .then(Commands.m_82127_("info").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> info(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("protection", ResourceLocationArgument.m_106984_())
                                        .suggests(INSTALLED)
                                        .executes(ctx -> give(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                ResourceLocationArgument.m_107011_(ctx, "protection"))))))
                .then(Commands.m_82127_("take").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("protection", ResourceLocationArgument.m_106984_())
                                        .suggests(INSTALLED)
                                        .executes(ctx -> take(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                ResourceLocationArgument.m_107011_(ctx, "protection"))))))
                // `remove <player>` strips every protection at once; naming
                // one behaves like `take`.
                .then(Commands.m_82127_("remove").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> removeAll(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player")))
                                .then(Commands.m_82129_("protection", ResourceLocationArgument.m_106984_())
                                        .suggests(INSTALLED)
                                        .executes(ctx -> take(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                ResourceLocationArgument.m_107011_(ctx, "protection"))))))
                .then(Commands.m_82127_("reroll").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> reroll(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player"))))) // reports the result itself
                // `blessed` also moves the blessed claim and may grant a born-with protection.
                .then(Commands.m_82127_("blessed").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                        .executes(ctx -> blessed(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                BoolArgumentType.getBool(ctx, "value"))))))
                // `reid <move>` plays one of Reid's moves at once; only Reid sees it.
                .then(Commands.m_82127_("reid")
                        .requires(s -> s.m_6761_(2) && s.m_81373_() instanceof ServerPlayer p && ReidSpec.is(p))
                        .then(Commands.m_82129_("move", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(ReidMoves.TESTS, builder))
                                .executes(ctx -> reid(ctx.getSource(), StringArgumentType.getString(ctx, "move"))))));
    }

    /** One of Reid's test moves, cooldowns cleared; the move's own message when it can't run. */
    private static int reid(CommandSourceStack source, String move) throws CommandSyntaxException {
        // ReidMoves.test returns null when the move ran and otherwise the text to show; the sender
        // is a player, as the reid requirement already demands.
        String error = ReidMoves.test(source.m_81375_(), move);
        if (error == null) return 1;
        source.m_81352_(Component.m_237113_(error));
        return 0;
    }

    /** Who holds every one-of-a-kind protection right now. */
    private static int claims(CommandSourceStack source) {
        // all() hands back a copy, so the loop below reads a fixed set of claims.
        java.util.Map<ResourceLocation, java.util.UUID> held =
                DivineClaims.of(source.m_81377_()).all();
        // An empty ledger gives result 0.
        if (held.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("divine.command.no_claims"), false);
            return 0;
        }
        held.forEach((id, uuid) -> {
            // Translate the UUID to a name through the profile cache; an
            // uncached id shows raw.
            Optional<GameProfile> profile = source.m_81377_().m_129927_() == null
                    ? Optional.empty()
                    : source.m_81377_().m_129927_().m_11002_(uuid);
            String who = profile.map(GameProfile::getName).orElse(uuid.toString());
            source.m_288197_(() -> Component.m_237113_(id + " -> " + who)
                    .m_130940_(ChatFormatting.GOLD), false);
        });
        // The result is the number of claims listed.
        return held.size();
    }

    /** What the whole world could roll, grouped by tier. */
    private static int list(CommandSourceStack source) {
        // Each tier's share is taken over the weights of all non-empty tiers.
        double total = 0.0;
        // First pass only sums weights; tiers with no protections add nothing, so they don't
        // shrink the others' shares.
        for (DivineRarity tier : DivineRarity.values()) {
            if (!DivineRegistry.ofRarity(tier).isEmpty()) total += tier.weight();
        }
        // Second pass skips empty tiers entirely, so they get no line.
        for (DivineRarity tier : DivineRarity.values()) {
            List<DivineProtection> ofTier = DivineRegistry.ofRarity(tier);
            if (ofTier.isEmpty()) continue;
            // Names are joined with commas in the order ofRarity returns them.
            StringBuilder names = new StringBuilder();
            for (DivineProtection p : ofTier) {
                if (names.length() > 0) names.append(", ");
                names.append(p.id().m_135815_());
            }
            // Copied into effectively final locals so the feedback supplier can capture them.
            String line = names.toString();
            // With two non-empty tiers weighing 3 and 1, total is 4 and the lines read ~75/100 and
            // ~25/100; %.0f rounds, so shares need not sum to 100 (three equal tiers each show
            // ~33/100). A total of zero or less prints no share.
            final String share = total <= 0.0 ? ""
                    : String.format(" ~%.0f/100", 100.0 * tier.weight() / total);
            // Tier name plus share in the tier's colour, then the count in dark gray and the names
            // in gray.
            source.m_288197_(() -> Component.m_237115_("divine.rarity." + tier.key)
                    .m_130946_(share)
                    .m_130940_(tier.format)
                    .m_7220_(Component.m_237113_(" (" + ofTier.size() + "): ")
                            .m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY)), false);
        }
        // The result is the number of registered protections, not the number of tiers printed.
        return DivineRegistry.all().size();
    }

    /**
     * Serves both the bare command for the sender and info for a named player.
     */
    private static int info(CommandSourceStack source, ServerPlayer player) {
        List<DivineProtection> owned = DivineData.owned(player);
        // A player with no resolvable protections gets the gray none message and result 0.
        if (owned.isEmpty()) {
            source.m_288197_(() -> Component.m_237110_("divine.command.none", player.m_7755_())
                    .m_130940_(ChatFormatting.GRAY), false);
            return 0;
        }
        // The blessed banner comes before the protection lines.
        if (DivineData.isBlessed(player)) {
            source.m_288197_(() -> Component.m_237115_("divine.command.blessed")
                    .m_130940_(ChatFormatting.GOLD), false);
        }
        // This also holds when an operator views another player: the discoveries are recorded on
        // the viewed player, not on the sender.
        for (DivineProtection protection : owned) {
            // Showing a protection here marks it discovered.
            DivineRoll.discover(player, protection);
            source.m_288197_(() -> Component.m_237119_()
                    .m_7220_(DivineRoll.describe(protection))
                    .m_7220_(Component.m_237113_(" - ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(protection.description().m_6881_().m_130940_(ChatFormatting.GRAY)), false);
        }
        // The result is the number of protections shown.
        return owned.size();
    }

    private static int give(CommandSourceStack source, ServerPlayer player, ResourceLocation id) {
        DivineProtection protection = DivineRegistry.get(id);
        // Only installed protections can be given; an unknown id stops here with result 0.
        if (protection == null) {
            source.m_81352_(Component.m_237110_("divine.command.unknown", id.toString()));
            return 0;
        }
        // Checked before any revoking, so a duplicate request leaves the player's protections
        // untouched.
        if (DivineData.has(player, id)) {
            source.m_81352_(Component.m_237110_("divine.command.already", player.m_7755_()));
            return 0;
        }
        // An unblessed player's existing protections are replaced rather than
        // stacked; a blessed player keeps them all.
        if (!DivineData.isBlessed(player)) {
            // owned() builds a new list, so revoking inside the loop doesn't disturb the
            // iteration; ids the registry no longer defines are not in that list and stay.
            for (DivineProtection held : DivineData.owned(player)) {
                DivineRoll.revoke(player, held.id());
            }
        }
        // A false return from grant is reported with the same already message and result 0.
        if (!DivineRoll.grant(player, protection, false, true)) {
            source.m_81352_(Component.m_237110_("divine.command.already", player.m_7755_()));
            return 0;
        }
        // Passing true also sends this success to other operators.
        source.m_288197_(() -> Component.m_237110_("divine.command.gave",
                protection.name(), player.m_7755_()), true);
        return 1;
    }

    /**
     * The id is not looked up in the registry first; revoke's boolean alone decides between the
     * took and doesnt_have messages.
     */
    private static int take(CommandSourceStack source, ServerPlayer player, ResourceLocation id) {
        if (!DivineRoll.revoke(player, id)) {
            source.m_81352_(Component.m_237110_("divine.command.doesnt_have", player.m_7755_()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("divine.command.took", id.toString(), player.m_7755_()), true);
        return 1;
    }

    private static int removeAll(CommandSourceStack source, ServerPlayer player) {
        // owned() resolves through the registry, so stored ids it no longer defines are neither
        // counted nor removed here.
        List<DivineProtection> owned = DivineData.owned(player);
        if (owned.isEmpty()) {
            source.m_81352_(Component.m_237110_("divine.command.none", player.m_7755_()));
            return 0;
        }
        // Walks the list fetched above, so the count reported below is the count before removal.
        for (DivineProtection held : owned) {
            DivineRoll.revoke(player, held.id());
        }
        source.m_288197_(() -> Component.m_237110_("divine.command.removed_all",
                owned.size(), player.m_7755_()), true);
        // The result is how many protections were stripped.
        return owned.size();
    }

    private static int reroll(CommandSourceStack source, ServerPlayer player) {
        // The rerolled message is sent first, then info lists the new set.
        DivineRoll.reroll(player);
        source.m_288197_(() -> Component.m_237110_("divine.command.rerolled", player.m_7755_()), true);
        // So the result is how many protections the player holds after the reroll, and each of
        // them is marked discovered.
        return info(source, player); // show what the dice dealt
    }

    private static int blessed(CommandSourceStack source, ServerPlayer player, boolean blessed) {
        if (blessed) {
            // The blessed claim has a single holder: free it from anyone else
            // before blessing this player.
            java.util.UUID heldBy = DivineClaims.of(player.f_8924_).holderOf(DivineRoll.BLESSED_CLAIM);
            // Nothing needs freeing when the claim is free or already belongs to this player.
            if (heldBy != null && !heldBy.equals(player.m_20148_())) {
                ServerPlayer formerBearer = player.f_8924_.m_6846_().m_11259_(heldBy);
                // Null here means the holder was not found among the players on this server.
                if (formerBearer != null) {
                    // An online holder is unblessed through DivineRoll, the same path the false
                    // branch uses.
                    DivineRoll.unbless(formerBearer);
                } else {
                    // For a holder not on the server only the ledger entry is freed; that player's
                    // stored blessed flag is not touched here.
                    DivineClaims.of(player.f_8924_).releaseAny(DivineRoll.BLESSED_CLAIM);
                }
            }
            // Blessing comes before the event, so listeners run after the player has been blessed.
            DivineRoll.bless(player);
            DivineEvent.Blessed event = new DivineEvent.Blessed(player);
            MinecraftForge.EVENT_BUS.post(event);
            // A listener may name a protection the newly blessed player is born with.
            if (event.bornWith() != null) {
                // The born-with grant's boolean result is not checked.
                DivineRoll.grant(player, event.bornWith(), true, true);
            }
        } else {
            // Unblessing needs no ledger lookup; it acts on this player alone.
            DivineRoll.unbless(player);
        }
        // Feedback is sent in both branches and the result is always 1.
        source.m_288197_(() -> Component.m_237110_(
                blessed ? "divine.command.now_blessed" : "divine.command.no_longer_blessed",
                player.m_7755_()), true);
        return 1;
    }
}
