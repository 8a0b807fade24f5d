package com.alvevo.authcore;

import com.alvevo.authcore.api.Ability;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.Variant;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

// Server-side ability engine.
//   * find()          turn a saved id (may belong to any of the player's faces) into an Ability
//   * activate()      THE single activation path — cooldown, owner-aware action, madness cost
//   * setSlot/select  change the hotbar loadout or the active wheel tab
//   * variantOf()     the shared multi-sin resolver
public final class Abilities {

	public static final int DEFAULT_SLOTS = 3;
	public static final int MAX_SLOTS = 7;
	/** fixed length of every loadout. */
	public static final int LOADOUT_SLOTS = 7;

	/** which hotbar slot each player is HOLDING for a hold-based ability — server side, tick-driven. */
	private static final java.util.Map<java.util.UUID, Integer> HELD =
			new java.util.HashMap<>();

	/** ability id -> toggle predicate. */
	private static final java.util.Map<net.minecraft.resources.ResourceLocation,
			java.util.function.BooleanSupplier> TOGGLES = new java.util.HashMap<>();

	public static final String VIRTUES_ENTRY = "reauthcore:virtues";
	public static final int VIRTUES_COLOUR = 15259808;

	/** register the toggle that decides whether an ability is enabled. */
	public static void registerToggle(net.minecraft.resources.ResourceLocation actionKey,
			java.util.function.BooleanSupplier on) {
		TOGGLES.put(actionKey, on);
	}

	/** @return whether the ability with this id is currently enabled. Unknown ids are enabled —
	 *          suppression only ever comes from an explicit, loaded toggle. */
	public static boolean isEnabled(net.minecraft.resources.ResourceLocation actionKey) {
		java.util.function.BooleanSupplier toggle = TOGGLES.get(actionKey);
		try {
			// A later registerToggle for the same key replaces the earlier predicate.
			return toggle == null || toggle.getAsBoolean();
		} catch (RuntimeException tierNotLoadedYet) {
			return true; // a toggle that can't be read yet counts as enabled
		}
	}

	private Abilities() {}

	/** key press records the held slot; release clears it if it is still that slot. */
	public static void setHeld(ServerPlayer player, int slot, boolean down) {
		// Release clears only a matching slot, so releasing an older key after pressing a new one
		// keeps the newer hold.
		if (down) HELD.put(player.m_20148_(), slot);
		else if (HELD.containsKey(player.m_20148_())
				&& HELD.get(player.m_20148_()) == slot) HELD.remove(player.m_20148_());
	}

	/** clear any hold state for this player. */
	public static void forget(ServerPlayer player) {
		HELD.remove(player.m_20148_());
	}

	/** drive hold-based abilities every server tick. A player without any face can't hold. */
	public static void tickHeld(ServerPlayer player) {
		Integer slot = HELD.get(player.m_20148_());
		if (slot == null) return;
		// a busy player (cinema interaction) holds nothing this tick
		if (com.alvevo.authcore.cinema.Interactive.busy(player)) return;
		java.util.List<Variant> faces = faces(player);
		if (faces.isEmpty()) {
			HELD.remove(player.m_20148_()); // no faces — drop the hold
			return;
		}
		Ability a = find(player, AuthData.getSlot(player, slot));
		// A hold on an empty, disabled or non-hold slot is kept and rechecked each tick, not
		// dropped.
		if (a == null || !a.holdBased() || !isEnabled(a.id())) return;
		Authority holderSin = ownerOf(player, a);
		Variant owner = holderSin == null ? null : variantOf(player, holderSin);
		// If no owning authority resolves, the first face is used: the main sin's when present.
		a.heldTick().run(player, owner == null ? faces.get(0) : owner);
	}

	// =====================================================================================
	// MULTI-SIN RESOLUTION
	// =====================================================================================

	/** every face's Variant, order-stable: main sin, then extras, then virtues. */
	public static java.util.List<Variant> faces(Player player) {
		java.util.List<Variant> out = new java.util.ArrayList<>();
		Variant main = AuthData.getVariant(player);
		if (main != null) out.add(main);
		for (Authority s : AuthData.getExtraSins(player)) {
			Variant v = AuthData.getExtraSinVariant(player, s);
			if (v != null) out.add(v);
		}
		for (Authority v : AuthData.getVirtues(player)) {
			Variant vr = AuthData.getVirtueVariant(player, v);
			if (vr != null) out.add(vr);
		}
		return out;
	}

	/** look an ability up across every face the player holds. */
	public static Ability find(Player player, net.minecraft.resources.ResourceLocation id) {
		if (id == null) return null;
		// Faces are checked in faces() order, so when two faces share an id, the earlier face's
		// ability wins.
		for (Variant v : faces(player)) {
			Ability a = v.byId(id);
			if (a != null) return a;
		}
		return null;
	}

	public static Ability[] loadout(Player player) {
		// Ids the player no longer has give null entries; the array length always equals the slot
		// count.
		Ability[] out = new Ability[AuthData.getSlotCount(player)];
		for (int i = 0; i < out.length; i++) {
			out[i] = find(player, AuthData.getSlot(player, i));
		}
		return out;
	}

	// =====================================================================================
	// THE WHEEL — every wheel sin plus one virtues tab
	// =====================================================================================

	/** virtues listed here come first, in this order; all others follow. */
	private static final java.util.List<String> VIRTUE_ORDER = java.util.List.of("reauthsloth:providence_hand", "reauthgreed:cor_leonis");

	/** how many tabs the wheel has: the wheel sins plus one for the virtues. */
	public static int wheelEntries(Player player) {
		// All virtues together add one tab, not one per virtue.
		return AuthData.wheel(player).size()
				+ (AuthData.getVirtues(player).isEmpty() ? 0 : 1);
	}

	/** whether the wheel drives the slots: two or more tabs, or a lone virtues tab. */
	public static boolean wheelManaged(Player player) {
		int entries = wheelEntries(player);
		// One tab that is a sin is not wheel-managed; the slots then grow to fit via ensureSlots.
		// A single virtues tab is.
		return entries >= 2
				|| (entries == 1 && AuthData.wheel(player).isEmpty());
	}

	/** outside the wheel, grow the slot count to fit every face's abilities, then fill empty slots. */
	public static void ensureSlots(Player player) {
		if (wheelManaged(player)) { applyWheel(player); return; }
		int needed = 0;
		for (Variant v : faces(player))
			needed += v.abilities().size();
		// The count only ever grows. Example: faces with 2 and 3 abilities need 5 slots, and a
		// count of 7 stays 7.
		if (AuthData.getSlotCount(player) < needed)
			AuthData.setSlotCount(player, needed);
		fillDefaultSlots(player);
	}

	/** fill EMPTY slots from the face defaults — player edits are never touched. */
	public static void fillDefaultSlots(Player player) {
		if (wheelManaged(player)) { applyWheel(player); return; }
		java.util.List<Ability> defaults = new java.util.ArrayList<>();
		for (Variant v : faces(player))
			defaults.addAll(v.abilities());
		int count = AuthData.getSlotCount(player);
		// Defaults match by position only. Slot i gets the i-th default when empty, even if that
		// ability is already bound in another slot.
		for (int i = 0; i < count && i < defaults.size(); i++) {
			if (AuthData.getSlot(player, i) == null)
				AuthData.setSlot(player, i, defaults.get(i).id());
		}
	}

	/** switch the wheel's active tab — a sin, or the virtues. Needs at least two tabs. */
	public static void select(ServerPlayer player, int index) {
		int count = wheelEntries(player);
		if (count < 2 || index < 0 || index >= count) return;
		AuthData.setWheelActive(player, index);
		applyWheel(player);
		List<Authority> sins = AuthData.wheel(player);
		// Indices past the sins can only be the virtues tab, which is always last.
		Component shown = index < sins.size()
				? Component.m_237115_(sins.get(index).nameKey()).m_130940_(sins.get(index).colour())
				: Component.m_237115_("reauthcore.wheel.virtues").m_130938_(style -> style.m_178520_(VIRTUES_COLOUR));
		player.m_5661_(Component.m_237110_("reauthcore.wheel.active", shown), true);
		AuthNetwork.sync(player);
		AuthNetwork.syncSlots(player);
	}

	/** the active tab, clamped — index sins, then the virtues tab if any are held. */
	public static int activeIndex(Player player) {
		int count = wheelEntries(player);
		if (count == 0) return 0;
		// A stale stored index is clamped. Example: 5 with 3 tabs gives 2, and a negative index
		// gives 0.
		return Math.min(Math.max(0, AuthData.getWheelActive(player)), count - 1);
	}

	/** resolve THIS authority's Variant regardless of which sin is currently active. */
	public static Variant variantOf(Player player, Authority sin) {
		if (sin.isVirtue()) return AuthData.getVirtueVariant(player, sin);
		Authority current = AuthData.getSin(player);
		// The main sin is matched by id, not identity, and resolves to the main Variant rather
		// than an extra-sin entry.
		if (current != null && current.id().equals(sin.id())) return AuthData.getVariant(player);
		return AuthData.getExtraSinVariant(player, sin);
	}

	/** @return the authority whose face contains this ability, or null. */
	private static Authority ownerOf(Player player, Ability a) {
		for (Authority s : AuthData.all(player)) {
			Variant v = variantOf(player, s);
			if (v != null && v.byId(a.id()) != null) {
				return s;
			}
		}
		return null;
	}

	/** the virtues tab: each virtue's first ability (virtues sorted by VIRTUE_ORDER), then all
	 *  their remaining abilities. */
	private static java.util.List<Ability> virtueBar(Player player) {
		java.util.List<Authority> vs = new java.util.ArrayList<>(AuthData.getVirtues(player));
		// Ids missing from VIRTUE_ORDER rank as VIRTUE_ORDER.size(), after every listed one.
		// List.sort is stable, so unlisted virtues keep their held order.
		vs.sort(java.util.Comparator.comparingInt(a -> { int i = VIRTUE_ORDER.indexOf(a.id().toString()); return i < 0 ? VIRTUE_ORDER.size() : i; }));
			java.util.List<Ability> firstSlots = new java.util.ArrayList<>();
			java.util.List<Ability> rest = new java.util.ArrayList<>();
			for (Authority virtue : vs) {
				Variant v = variantOf(player, virtue); if (v == null) continue;
				java.util.List<Ability> abilities = v.abilities();
				// Example: virtues P [p1, p2] and C [c1] give firstSlots [p1, c1] and rest [p2],
				// which join to [p1, c1, p2].
				for (int index = 0; index < abilities.size(); index++) (index == 0 ? firstSlots : rest).add(abilities.get(index));
			}
			firstSlots.addAll(rest);
		// the first ability pinned to X that isn't already at index 1 moves there; any further
		// pinned abilities keep their place.
			for (int marked = 0; marked < firstSlots.size(); marked++) {
				Ability candidate = firstSlots.get(marked);
				if (candidate == null || !candidate.isPinnedToX() || marked == 1) continue;
				firstSlots.remove(marked);
				while (firstSlots.size() < 1) firstSlots.add(null);
				firstSlots.add(1, candidate);
				break;
			}
		return firstSlots;
	}

	/** materialise the active tab (or the active loadout, when loadouts are on) into the slots. */
	private static void applyWheel(Player player) {
		List<Authority> sins = AuthData.wheel(player);
		int at = activeIndex(player);
		// with loadouts on, the slots come from the active loadout's saved ids
		java.util.List<Ability> resolved = new java.util.ArrayList<>();
		if (AuthData.loadoutsOn(player)) {
			int active = AuthData.activeLoadout(player);
			// With loadouts on, they override the tab. Saved ids the player no longer has resolve
			// to null and clear their slot.
			for (int i = 0; i < LOADOUT_SLOTS; i++)
				resolved.add(find(player,
						AuthData.loadoutSlot(player, active, i)));
		} else if (at < sins.size()) {
			Variant pickedTab = variantOf(player, sins.get(at));
			if (pickedTab != null) {
				resolved.addAll(pickedTab.abilities());
			}
		} else {
			resolved.addAll(virtueBar(player));
		}
		// at least one slot, even for an empty tab
		AuthData.setSlotCount(player, Math.max(1, resolved.size()));
		for (int i = 0; i < LOADOUT_SLOTS; i++) {
			Ability source = i < resolved.size() ? resolved.get(i) : null;
			AuthData.setSlot(player, i, source == null ? null : source.id());
		}
	}

	// =====================================================================================
	// LOADOUTS — two loadouts (A and B) of LOADOUT_SLOTS binds each
	// =====================================================================================

	/** apply a loadout-editing request: 0 binds/clears a loadout slot, 1 picks the active loadout,
	 *  2 switches loadouts on or off, 3 flips between A and B. */
	public static void editLoadout(ServerPlayer player, int action, int loadout, int slot, net.minecraft.resources.ResourceLocation abilityId) {
		switch (action) {
			case 0 -> { // bind / clear one slot — only abilities the player has
				// Bounds are checked against LOADOUT_SLOTS, not the current slot count.
				if (slot < 0 || slot >= LOADOUT_SLOTS) return;
				if (abilityId != null && find(player, abilityId) == null) return;
				// Any loadout value other than 1 writes loadout A (0). A null abilityId clears the
				// slot.
				AuthData.setLoadoutSlot(player, loadout == 1 ? 1 : 0, slot, abilityId);
			}
			case 1 -> AuthData.setActiveLoadout(player, loadout);
			case 2 -> AuthData.setLoadoutsOn(player, slot == 1);
			case 3 -> { // switch loadouts on the fly
				if (!AuthData.loadoutsOn(player)) return;
				// Flips 0 to 1 and 1 to 0.
				int next = 1 - AuthData.activeLoadout(player);
				AuthData.setActiveLoadout(player, next);
				player.m_5661_(
						Component.m_237110_("reauthcore.loadout.active",
								AuthData.activeLoadout(player) == 0 ? "A" : "B"), true);
			}
			default -> { return; }
		}
		// Reapplies the slots so a loadout change shows at once. Unknown actions return earlier
		// with no sync.
		ensureSlots(player);
		AuthNetwork.syncSlots(player);
		AuthNetwork.syncLoadouts(player);
	}

	// =====================================================================================
	// SLOTS
	// =====================================================================================

	/** rebind one slot — must be an ability the player currently has. */
	public static boolean setSlot(Player player, int index, net.minecraft.resources.ResourceLocation id) {
		if (index < 0 || index >= AuthData.getSlotCount(player)) {
			return false;
		}
		if (id != null && find(player, id) == null) {
			return false;
		}
		AuthData.setSlot(player, index, id);
		return true;
	}

	/** outcome of activate(). */
	public enum Result { FIRED, EMPTY, COOLING }

	// =====================================================================================
	// ACTIVATION
	// =====================================================================================

	/** the ONE activation path for a slot. */
	public static Result activate(ServerPlayer player, int index) {
		if (index < 0 || index >= AuthData.getSlotCount(player)) {
			return Result.EMPTY;
		}
		if (com.alvevo.authcore.cinema.Interactive.busy(player)) return Result.EMPTY;
		Ability a = find(player, AuthData.getSlot(player, index));
		if (a == null) {
			return Result.EMPTY;
		}
		// disabled by its toggle
		if (!isEnabled(a.id())) {
			player.m_5661_(
					Component.m_237115_("reauthcore.ability.disabled")
							.m_130940_(net.minecraft.ChatFormatting.DARK_GRAY), true);
			return Result.EMPTY;
		}
		// the action runs with the variant of the authority that owns the ability
		Authority owner = ownerOf(player, a);
		Variant active = owner == null ? null : variantOf(player, owner);
		// An ability that find() sees but no authority owns never fires or charges.
		if (owner == null || active == null) {
			return Result.EMPTY;
		}

		long now = player.m_9236_().m_46467_();
		// Cooldowns are keyed by cooldownId, so abilities sharing one share a cooldown.
		long readyAt = AuthData.getCooldown(player, a.cooldownId());
		// Ready from exactly readyAt onward. COOLING charges nothing and runs nothing.
		if (now < readyAt) {
			return Result.COOLING;
		}
		// The action runs before the event and the charge. If it throws, no cooldown or madness is
		// applied.
		a.action().run(player, active);
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
				new com.alvevo.authcore.api.AbilityUsedEvent(player, a, owner));
		// abilities that charge themselves are not charged again here
		if (!a.chargedByOwner()) {
			charge(player, a, a.cooldownTicks(), a.madnessCost());
		}
		AuthNetwork.sync(player);
		AuthNetwork.syncSlots(player);
		return Result.FIRED;
	}

	/** charge a fixed cooldown + flat madness, scaled by the global cooldown multiplier and
	 *  quickening, but not by the owner's cooldown scale. */
	public static void chargeFixed(ServerPlayer player, Ability ability, int ticks, int madness) {
		// Same scaling as charge() minus the owner's percent scale. Example: 40 ticks, multiplier
		// 1.0, quickening 0.5 gives 20.
		int cd = (int) Math.round(ticks * CoreConfig.COOLDOWN_MULTIPLIER.get() * quickened(player));
		AuthData.setCooldown(player, ability.cooldownId(), player.m_9236_().m_46467_() + cd);
		AuthData.addMadness(player, madness);
		AuthNetwork.sync(player);
		AuthNetwork.syncSlots(player);
	}

	/** start an ability's cooldown and add its flat madness cost. The owning authority (or the main
	 *  sin) scales the cooldown in percent, then the global multiplier and quickening apply. */
	public static void charge(ServerPlayer player, Ability ability, int ticks, int madness) {
		Authority owner = ownerOf(player, ability);
		if (owner == null) {
			// An ability no face owns still gets the main sin's scale. With no main sin either, it
			// goes unscaled.
			owner = AuthData.getSin(player);
		}
		if (owner != null) {
			// Integer division truncates before the multiplier applies. Example: 10 ticks at scale
			// 33 gives 3; 100 ticks at scale 150 gives 150, and quickening 0.5 then makes 75.
			ticks = ticks
					* Compatibility.cooldownScale(player, owner) / 100;
		}
		// global multiplier, then quickening
		int cd = (int) Math.round(ticks * CoreConfig.COOLDOWN_MULTIPLIER.get()
				* quickened(player));
		AuthData.setCooldown(player, ability.cooldownId(), player.m_9236_().m_46467_() + cd);
		AuthData.addMadness(player, madness);
		AuthNetwork.sync(player);
		AuthNetwork.syncSlots(player);
	}

	/** for {@code ticks}, every cooldown this player starts shrinks to {@code scale} of its length
	 *  (clamped to 0.05–1; the STRONGEST active quickening wins). */
	public static void quicken(Player player, float scale, int ticks) {
		net.minecraft.nbt.CompoundTag d = player.getPersistentData();
		long now = player.m_9236_().m_46467_();
		float s = Math.max(0.05F, Math.min(1F, scale));
		// A weaker request during a stronger unexpired one keeps the stronger scale and can still
		// push the expiry later. Example: 0.5 until tick 200, then quicken(0.8, 50) at tick 100
		// leaves 0.5 until 200.
		if (d.m_128454_(QUICK_UNTIL) > now && d.m_128457_(QUICK) < s) s = d.m_128457_(QUICK); // keep the stronger
		d.m_128350_(QUICK, s);
		d.m_128356_(QUICK_UNTIL, Math.max(d.m_128454_(QUICK_UNTIL), now + ticks));
	}

	/** current cooldown scale from quickening — 1 = no quickening in effect. */
	public static float quickened(Player player) {
		net.minecraft.nbt.CompoundTag d = player.getPersistentData();
		// An expired or never-set quickening reads as 1.
		return d.m_128454_(QUICK_UNTIL) > player.m_9236_().m_46467_() ? d.m_128457_(QUICK) : 1F;
	}

	private static final String QUICK = "reauthcore_quicken";
	private static final String QUICK_UNTIL = "reauthcore_quickenUntil";

}
