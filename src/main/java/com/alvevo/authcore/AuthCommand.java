/*
 * Builds the /auth command tree, gated by one requires predicate on its root, and implements each
 * subcommand as a static handler that reads or changes one player's Authority state. Handlers take
 * the command source plus parsed arguments and work through AuthData, Compatibility, Binding,
 * AuthorityClaims and FreeUse. Handlers that change state push it to the client through
 * AuthNetwork before reporting a chat line. Most handlers that take an Authority id resolve it
 * through AuthorityRegistry first and return 0 when nothing is installed under it. The int a
 * handler returns becomes the command's result, so several return the resulting value instead of
 * 1.
 */
package com.alvevo.authcore;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.CooldownsResetEvent;
import com.alvevo.authcore.api.FreeUse;
import com.alvevo.authcore.divine.DivineData;
import com.alvevo.authcore.item.AuthorityBoxItem;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

public final class AuthCommand {
	/**
	 * Private so the class, a holder of static command handlers, cannot be instantiated.
	 */
	private AuthCommand() {
	}

	/** Suggests the id of every installed Authority. */
	private static final SuggestionProvider<CommandSourceStack> INSTALLED = (ctx, builder) ->
			SharedSuggestionProvider.m_82957_(
					AuthorityRegistry.all().stream()
							.map(Authority::id),
					builder);

	/**
	 * Registers a single root literal, auth, with the requires predicate on that root, so
	 * brigadier applies it to every subcommand beneath. Forms that omit a player argument target
	 * the player taken from the source through m_81375_.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Brigadier enforces the argument ranges before any handler runs: compat delta -100..100,
		// affinity value 0..Compatibility.MAX, slots count 1..Abilities.MAX_SLOTS, madness values
		// at least 0. Under madness, a bare number after the player adds to the gauge, set
		// replaces it and clear zeroes it. Under affinity the value comes before the sin, and the
		// player is optional and last.
		dispatcher.register(Commands.<CommandSourceStack>m_82127_("auth")
				.requires(s -> s.m_6761_(2))
				.then(Commands.<CommandSourceStack>m_82127_("info")
						.executes(c -> info(c.getSource(), c.getSource().m_81375_()))
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(c -> info(c.getSource(), EntityArgument.m_91474_(c, "player")))))
				// who holds what - every Authority, held by whom (or still out there)
				.then(Commands.<CommandSourceStack>m_82127_("claims")
						.executes(c -> claims(c.getSource()))
						.then(Commands.m_82127_("release")
								.then(Commands.m_82129_("sin", ResourceLocationArgument.m_106984_())
										.suggests(INSTALLED)
										.executes(c -> release(c.getSource(),
												ResourceLocationArgument.m_107011_(c, "sin"))))))
				// every Authority the installed addons offer
				.then(Commands.m_82127_("list")
						.executes(c -> list(c.getSource())))
				// binds a sin to the carrier
				.then(Commands.<CommandSourceStack>m_82127_("bind")
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.then(Commands.m_82129_("sin", ResourceLocationArgument.m_106984_())
										.suggests(INSTALLED)
										.executes(c -> bind(c.getSource(),
												EntityArgument.m_91474_(c, "player"),
												ResourceLocationArgument.m_107011_(c, "sin"))))))
				.then(Commands.m_82127_("unbind")
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(c -> unbind(c.getSource(), EntityArgument.m_91474_(c, "player")))
								.then(Commands.m_82129_("authority", ResourceLocationArgument.m_106984_())
										.suggests(INSTALLED)
										.executes(c -> unbindOne(c.getSource(),
												EntityArgument.m_91474_(c, "player"),
												ResourceLocationArgument.m_107011_(c, "authority"))))))
				.then(Commands.m_82127_("compat")
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.then(Commands.m_82129_("sin", ResourceLocationArgument.m_106984_())
										.suggests(INSTALLED)
										.then(Commands.m_82129_("delta", IntegerArgumentType.integer(-100, 100))
												.executes(c -> compat(c.getSource(),
														EntityArgument.m_91474_(c, "player"),
														ResourceLocationArgument.m_107011_(c, "sin"),
														IntegerArgumentType.getInteger(c, "delta")))))))
				// sets the affinity gauge itself
				.then(Commands.<CommandSourceStack>m_82127_("affinity")
						.then(Commands.m_82129_("value", IntegerArgumentType.integer(0, Compatibility.MAX))
								.then(Commands.m_82129_("sin", ResourceLocationArgument.m_106984_())
										.suggests(INSTALLED)
										.executes(c -> affinity(c.getSource(),
												c.getSource().m_81375_(),
												ResourceLocationArgument.m_107011_(c, "sin"),
												IntegerArgumentType.getInteger(c, "value")))
										.then(Commands.m_82129_("player", EntityArgument.m_91466_())
												.executes(c -> affinity(c.getSource(),
														EntityArgument.m_91474_(c, "player"),
														ResourceLocationArgument.m_107011_(c, "sin"),
														IntegerArgumentType.getInteger(c, "value")))))))
				.then(Commands.m_82127_("box")
						.then(Commands.m_82129_("sin", ResourceLocationArgument.m_106984_())
								.suggests(INSTALLED)
								.executes(c -> box(c.getSource(), c.getSource().m_81375_(),
										ResourceLocationArgument.m_107011_(c, "sin"), null))
								.then(Commands.m_82127_("fit")
										.executes(c -> box(c.getSource(), c.getSource().m_81375_(),
												ResourceLocationArgument.m_107011_(c, "sin"), true)))
								.then(Commands.m_82127_("unfit")
										.executes(c -> box(c.getSource(), c.getSource().m_81375_(),
												ResourceLocationArgument.m_107011_(c, "sin"), false)))))
				.then(Commands.<CommandSourceStack>m_82127_("slots")
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.then(Commands.m_82129_("count", IntegerArgumentType.integer(1, Abilities.MAX_SLOTS))
										.executes(c -> slots(c.getSource(),
												EntityArgument.m_91474_(c, "player"),
												IntegerArgumentType.getInteger(c, "count"))))))
				// move cooldown - /auth cd reset, /auth cd off /on
				.then(Commands.<CommandSourceStack>m_82127_("cd")
						.then(Commands.<CommandSourceStack>m_82127_("reset")
								.executes(c -> resetCooldowns(c.getSource(), c.getSource().m_81375_()))
								.then(Commands.m_82129_("player", EntityArgument.m_91466_())
										.executes(c -> resetCooldowns(c.getSource(), EntityArgument.m_91474_(c, "player")))))
						// free use - /auth cd off, until relog: move cooldowns, resource gauges, or both
						.then(freeUse("off", true))
						.then(freeUse("on", false)))
				// madness - /auth madness set / clear
				.then(Commands.<CommandSourceStack>m_82127_("madness")
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(c -> showMadness(c.getSource(), EntityArgument.m_91474_(c, "player")))
								.then(Commands.m_82127_("set")
										.then(Commands.m_82129_("value", IntegerArgumentType.integer(0))
												.executes(c -> setMadness(c.getSource(),
														EntityArgument.m_91474_(c, "player"),
														IntegerArgumentType.getInteger(c, "value")))))
								.then(Commands.m_82127_("clear")
										.executes(c -> clearMadness(c.getSource(),
												EntityArgument.m_91474_(c, "player"))))
								.then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
										.executes(c -> madness(c.getSource(),
												EntityArgument.m_91474_(c, "player"),
												IntegerArgumentType.getInteger(c, "amount")))))));
	}

	/** Resolves a command id to its Authority, or null when none is installed under it. */
	private static Authority resolve(ResourceLocation id) {
		return AuthorityRegistry.get(id);
	}

	private static int info(CommandSourceStack source, ServerPlayer target) {
		// A null sin does not mean no sin: the branches below separate a recorded id whose addon
		// is absent from an empty record.
		Authority sin = AuthData.getSin(target);
		int madness = AuthData.getMadness(target);
		StringBuilder text = new StringBuilder("§5").append(target.m_36316_().getName()).append("§7 - sin: ");
		if (sin != null) {
			text.append("§d").append(sin.id());
		} else {
			// Example: a stored id that resolves to nothing above is still non-empty here, so it
			// is shown in red as a missing addon.
			String raw = AuthData.getRawSinId(target);
			if (!raw.isEmpty()) {
				// a sin is recorded, but the addon that provides it is not installed
				text.append("§cmissing addon (").append(raw).append(")");
			} else {
				// With no id recorded, a Return by Death holder is still shown as envy instead of
				// none.
				text.append(AuthData.isRbdHolder(target) ? "§5envy §7(Return by Death)" : "§7none");
			}
		}
		// Extra sins follow the primary one, each joined with a plus sign.
		for (Authority extra : AuthData.getExtraSins(target)) {
			text.append("§7 + §d").append(extra.id());
		}
		text.append("§7, madness: §d").append(madness)
				.append("§7 (stage ").append(Madness.stageOf(madness)).append(")");
		if (AuthData.isRbdHolder(target)) {
			text.append("§7, §5holds Return by Death");
		}
		// One line per installed Authority, carried or not: stored compatibility over that
		// Authority's threshold, then the gain scale as a percent, e.g. 42/60 (gains at 100%).
		for (Authority authority : AuthorityRegistry.all()) {
			text.append("\n§7  ").append(authority.id()).append(": §f")
					.append(Compatibility.get(target, authority.id()))
					.append("§7/").append(authority.threshold())
					.append(" §8(gains at ").append(Compatibility.gainScale(target, authority.id())).append("%)");
		}
		String line = text.toString();
		source.m_288197_(() -> Component.m_237113_(line), false);
		return 1;
	}

	private static int claims(CommandSourceStack source) {
		AuthorityClaims claims = AuthorityClaims.of(source.m_81372_());
		// No claims object for the source's level gives result 0 and sends no chat line at all.
		if (claims == null) {
			return 0;
		}
		StringBuilder text = new StringBuilder("§5Who holds what:");
		for (Authority authority : AuthorityRegistry.all()) {
			// Three cases: null means unclaimed, the NOT_A_PLAYER sentinel means a non-player
			// holds it, and any other UUID is a player.
			UUID holder = claims.holderOf(authority);
			text.append("\n§7  ").append(authority.id()).append(": ");
			if (holder == null) {
				text.append("§8still out there");
			} else if (AuthorityClaims.NOT_A_PLAYER.equals(holder)) {
				text.append("§dsomething that is not a player");
			} else {
				// Only players currently in the player list resolve here; for anyone else owner is
				// null and the raw UUID is printed.
				ServerPlayer owner =
						source.m_81377_().m_6846_().m_11259_(holder);
				// The (Object) casts give both ternary arms the type Object, so append(Object)
				// prints either the profile name or the UUID's text.
				text.append("§d").append(owner != null ? (Object) owner.m_36316_().getName() : (Object) holder);
			}
		}
		String line = text.toString();
		source.m_288197_(() -> Component.m_237113_(line), false);
		return 1;
	}

	private static int release(CommandSourceStack source, ResourceLocation id) {
		Authority authority = resolve(id);
		if (authority == null) {
			source.m_81352_(Component.m_237113_("§cNo such Authority: " + id));
			return 0;
		}
		// Without a claims object nothing is released, yet the success line is still sent and the
		// result is 1.
		AuthorityClaims claims = AuthorityClaims.of(source.m_81372_());
		if (claims != null) {
			claims.release(authority);
		}
		source.m_288197_(() -> Component.m_237113_("§5" + id + " is out there again."), true);
		return 1;
	}

	/** Every Authority the installed addons offer. */
	private static int list(CommandSourceStack source) {
		// With nothing installed the result is 0, so the command counts as having found nothing.
		if (AuthorityRegistry.all().isEmpty()) {
			source.m_288197_(() -> Component.m_237113_("§7No Authority addons installed."), false);
			return 0;
		}
		StringBuilder text = new StringBuilder("§5Authorities installed:");
		for (Authority authority : AuthorityRegistry.all()) {
			text.append("\n§7  ").append(authority.id())
					.append(" §8(threshold ").append(authority.threshold())
					.append(", ").append(authority.madnessPerUse()).append(" madness/use)");
		}
		String line = text.toString();
		source.m_288197_(() -> Component.m_237113_(line), false);
		// The result is the number of installed Authorities, e.g. three addons give 3.
		return AuthorityRegistry.all().size();
	}

	private static int bind(CommandSourceStack source, ServerPlayer target, ResourceLocation id) {
		Authority authority = resolve(id);
		if (authority == null) {
			source.m_81352_(Component.m_237113_("§cNo such Authority: " + id));
			return 0;
		}
		// a carrier already holding this sin cannot receive it again
		if (AuthData.carries(target, authority.id())) {
			source.m_81352_(Component.m_237113_("§c" + target.m_36316_().getName()
					+ " already carries " + authority.id()));
			return 0;
		}
		// a Blessed One refuses every Authority, virtues too (Binding.take binds nothing)
		if (CoreConfig.DIVINE_BLESSED_REFUSES_WITCH.get() && DivineData.isBlessed(target)) {
			source.m_81352_(Component.m_237113_("§c" + target.m_36316_().getName() + " is blessed: no Authority takes root"));
			return 0;
		}
		// virtues always fit; sins only while the carrier has room
		if (!authority.isVirtue() && !AuthData.hasRoomFor(target, authority)) {
			source.m_81352_(Component.m_237113_("§c" + target.m_36316_().getName()
					+ " already carries " + AuthData.getRawSinId(target)));
			return 0;
		}
		// Binding happens first, then both syncs, so the client receives the new sin and its slot
		// layout together.
		Binding.take(target, authority);
		AuthNetwork.sync(target);
		AuthNetwork.syncSlots(target);
		source.m_288197_(() -> Component.m_237113_("§5Bound " + authority.id()
				+ " to " + target.m_36316_().getName()), true);
		return 1;
	}

	/** /auth cd off|on [player] [move|gauge|all]: free use until relog. */
	private static LiteralArgumentBuilder<CommandSourceStack> freeUse(String word, boolean free) {
		// The bare word, with no player and no kind, defaults to all for the source's player.
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.<CommandSourceStack>m_82127_(word)
				.executes(c -> freeUse(c.getSource(), c.getSource().m_81375_(), "all", free));
		RequiredArgumentBuilder<CommandSourceStack, EntitySelector> target =
				Commands.m_82129_("player", EntityArgument.m_91466_())
						.executes(c -> freeUse(c.getSource(), EntityArgument.m_91474_(c, "player"), "all", free));
		// Each kind literal is added under both the bare word and the player node; every lambda
		// captures its own iteration's kind.
		for (String kind : new String[] {"move", "gauge", "all"}) {
			root.then(Commands.m_82127_(kind)
					.executes(c -> freeUse(c.getSource(), c.getSource().m_81375_(), kind, free)));
			target.then(Commands.m_82127_(kind)
					.executes(c -> freeUse(c.getSource(), EntityArgument.m_91474_(c, "player"), kind, free)));
		}
		// Brigadier builds a child node at the moment then is called, so target must already hold
		// its kind literals before it is attached here.
		return root.then(target);
	}

	private static int freeUse(CommandSourceStack source, ServerPlayer target, String kind, boolean free) {
		// The kind maps to two flags: move gives moves only, gauge gives gauges only, and all
		// gives both.
		boolean moves = !kind.equals("gauge");
		boolean gauges = !kind.equals("move");
		FreeUse.set(target, moves, gauges, free);
		// Only turning free use on for moves clears cooldowns; resetCooldowns sends its own
		// feedback line, so this path reports twice.
		if (free && moves) {
			resetCooldowns(source, target); // free use starts with clean cooldowns
		}
		source.m_288197_(() -> Component.m_237113_("§5" + (free ? "No " : "Back to normal: ")
				+ (moves && gauges ? "cooldowns and gauges" : moves ? "cooldowns" : "gauges")
				+ (free ? " until relog" : "") + " for " + target.m_36316_().getName()), true);
		return 1;
	}

	private static int resetCooldowns(CommandSourceStack source, ServerPlayer target) {
		// Core cooldowns are cleared first, then the event lets addons clear theirs; Forge's bus
		// runs listeners inside post, so the slot sync below comes after every listener has run.
		AuthData.clearCooldowns(target);
		// lets the addons reset their own cooldowns
		MinecraftForge.EVENT_BUS
				.post(new CooldownsResetEvent(target));
		AuthNetwork.syncSlots(target);
		source.m_288197_(() -> Component.m_237113_("§5Cooldowns reset for "
				+ target.m_36316_().getName()), true);
		return 1;
	}

	private static int unbind(CommandSourceStack source, ServerPlayer target) {
		// Unlike unbindOne, this form reports success without checking whether anything was bound.
		Binding.unbind(target);
		AuthNetwork.sync(target);
		AuthNetwork.syncSlots(target);
		source.m_288197_(() -> Component.m_237113_("§5The sin has left "
				+ target.m_36316_().getName() + ". §7The madness has not."), true);
		return 1;
	}

	private static int unbindOne(CommandSourceStack source, ServerPlayer target, ResourceLocation id) {
		Authority authority = resolve(id);
		if (authority == null) {
			source.m_81352_(Component.m_237113_("§cNo such Authority: " + id));
			return 0;
		}
		// A false return means the player does not carry that Authority; nothing is synced in that
		// case.
		if (!Binding.unbind(target, authority)) {
			source.m_81352_(Component.m_237113_("§c" + target.m_36316_().getName()
					+ " does not carry " + authority.id()));
			return 0;
		}
		AuthNetwork.sync(target);
		AuthNetwork.syncSlots(target);
		source.m_288197_(() -> Component.m_237113_("§5" + authority.id() + " has left "
				+ target.m_36316_().getName() + "."), true);
		return 1;
	}

	/**
	 * Gives a box marked with the sin. With "fit"/"unfit" it first sets the affinity
	 * for that sin to 100 or 0.
	 */
	private static int box(CommandSourceStack source, ServerPlayer target, ResourceLocation id, Boolean fit) {
		Authority authority = resolve(id);
		// The family branch is tried only when no single Authority resolves, so an id that
		// resolves always gets a single-Authority box even if it also names a family.
		if (authority == null && AuthorityBoxItem.isFamily(id)) {
			// no single Authority under this id: a box marked with the whole family
			ItemStack box = AuthorityBoxItem.markedFamily(
					new ItemStack(ModItems.AUTHORITY_BOX.get()), id);
			// When the inventory cannot take the box, it is dropped at the player instead.
			if (!target.m_150109_().m_36054_(box)) {
				target.m_36176_(box, false);
			}
			source.m_288197_(() -> Component.m_237113_("§5A box of the " + id + " family for "
					+ target.m_36316_().getName() + "§5. Use it twice."), true);
			return 1;
		}
		if (authority == null) {
			source.m_81352_(Component.m_237113_("§cNo such Authority: " + id));
			return 0;
		}
		// A null fit leaves affinity untouched; true sets it to Compatibility.MAX and false sets
		// it to 0 before the box is made.
		if (fit != null) {
			Compatibility.set(target, authority.id(), fit ? Compatibility.MAX : 0);
		}
		ItemStack box = AuthorityBoxItem.marked(
				new ItemStack(ModItems.AUTHORITY_BOX.get()), authority);
		if (!target.m_150109_().m_36054_(box)) {
			target.m_36176_(box, false);
		}
		source.m_288197_(() -> Component.m_237113_("§5A box of " + authority.id() + " for "
				+ target.m_36316_().getName()
				+ (fit == null ? "" : fit
						? " §8(affinity at max: it fits)" : " §8(affinity at 0: it will open by force)") + "§5. Use it twice."), true);
		return 1;
	}

	private static int affinity(CommandSourceStack source, ServerPlayer target, ResourceLocation id, int value) {
		Authority authority = resolve(id);
		if (authority == null) {
			source.m_81352_(Component.m_237113_("§cNo such Authority: " + id));
			return 0;
		}
		// The value is read back after set, so the message and result show what is stored rather
		// than echoing the argument. Example: stored 75 against threshold 60 reports cleared and
		// returns 75.
		Compatibility.set(target, id, value);
		int now = Compatibility.get(target, id);
		source.m_288197_(() -> Component.m_237113_("§7" + id + " = §f" + now + "§7/100 §8(threshold "
				+ authority.threshold() + " - " + (now >= authority.threshold() ? "§acleared§8" : "§cnot met§8") + ") for "
				+ target.m_36316_().getName()), false);
		return now;
	}

	private static int compat(CommandSourceStack source, ServerPlayer target, ResourceLocation id, int delta) {
		Authority authority = resolve(id);
		if (authority == null) {
			source.m_81352_(Component.m_237113_("§cNo such Authority: " + id));
			return 0;
		}
		// Shifts relative to the stored value and reads it back. Example: 40 with delta 30 becomes
		// 70, reported as cleared against a threshold of 60, and 70 is the result.
		Compatibility.shift(target, authority.id(), delta);
		int now = Compatibility.get(target, authority.id());
		source.m_288197_(() -> Component.m_237113_("§7" + authority.id() + " -> §f" + now + "§7/100 §8(threshold "
				+ authority.threshold() + " - " + (now >= authority.threshold() ? "§acleared§8" : "§cnot met§8") + ")"), false);
		return now;
	}

	private static int slots(CommandSourceStack source, ServerPlayer target, int count) {
		// The slot count is set before the default moves are filled, so filling sees the new
		// count. The message reads the stored count, while the result is the requested count.
		AuthData.setSlotCount(target, count);
		Abilities.fillDefaultSlots(target);
		source.m_288197_(() -> Component.m_237113_("§5" + target.m_36316_().getName()
				+ " now carries " + AuthData.getSlotCount(target) + " moves."), true);
		return count;
	}

	private static int madness(CommandSourceStack source, ServerPlayer target, int amount) {
		// Adds to the gauge and syncs before reading it back, so the stage shown is computed from
		// the stored total.
		AuthData.addMadness(target, amount);
		AuthNetwork.sync(target);
		int now = AuthData.getMadness(target);
		source.m_288197_(() -> Component.m_237113_("§5Madness: §d" + now + " §7(stage "
				+ Madness.stageOf(now) + ")"), true);
		return now;
	}

	private static int showMadness(CommandSourceStack source, ServerPlayer target) {
		int now = AuthData.getMadness(target);
		source.m_288197_(() -> Component.m_237113_("§5Madness of " + target.m_36316_().getName()
				+ ": §d" + now + " §7(stage " + Madness.stageOf(now) + ")"), false);
		return now;
	}

	private static int setMadness(CommandSourceStack source, ServerPlayer target, int value) {
		// Overwrites the gauge, syncs, then delegates to showMadness, whose result is the new
		// value.
		AuthData.setMadnessForDebug(target, value);
		AuthNetwork.sync(target);
		return showMadness(source, target);
	}

	private static int clearMadness(CommandSourceStack source, ServerPlayer target) {
		// The result 0 matches the value just stored.
		AuthData.setMadnessForDebug(target, 0);
		AuthNetwork.sync(target);
		source.m_288197_(() -> Component.m_237113_("§5Madness of " + target.m_36316_().getName()
				+ " cleared."), true);
		return 0;
	}
}
