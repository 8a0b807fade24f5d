package com.alvevo.authcore;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.WitchReachedEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;

/**
 * The witches.
 *
 * Each sin has a witch. A player carries at most one sin as a seed in
 * their persistent data, and completes the witch's requirements to earn
 * its moveset. Each witch is claimed by one player at a time.
 *
 *   greed    -> echidna
 *   gluttony -> daphne
 *   wrath    -> minerva
 *   sloth    -> sekhmet
 *   lust     -> carmilla
 *   pride    -> typhon
 *   envy     -> satella
 */
@EventBusSubscriber(modid = "reauthcore")
public final class Witches {
    /**
     * Compatibility value that plants a seed in reached(), or compatibility's own cap where that is lower.
     * A born witch is set straight to it, and forget() pulls anything above 100 back to 100.
     */
    public static final int CAP = 200;
    private static final String ROOT = "ReAuthWitch";

    // Sin path -> witch name.
    private static final Map<String, String> WITCH_OF = new LinkedHashMap<>(Map.of(
        "greed",   "echidna",
        "gluttony","daphne",
        "wrath",   "minerva",
        "sloth",   "sekhmet",
        "lust",    "carmilla",
        "pride",   "typhon",
        "envy",    "satella"));

    public record Requirement(String id, int needed) {}

    /**
     * A command action run for a player, such as binding or unbinding.
     */
    @FunctionalInterface public interface Act {
        int run(CommandContext<CommandSourceStack> ctx, ServerPlayer player)
                throws CommandSyntaxException;
    }

    private static final Map<String, List<Requirement>> REQUIREMENTS = new LinkedHashMap<>();

    private Witches() {}

    public static boolean on() { return CoreConfig.WITCHES.get(); }

    /**
     * Looked up by path alone, so sins from different namespaces with the same path share a witch.
     * Null where the sin has no witch.
     */
    public static String witchOf(ResourceLocation sin) { return WITCH_OF.get(sin.getPath()); }

    /**
     * Names the witch of a sin.
     */
    public static void name(ResourceLocation sin, String witch) {
        // Replaces any witch already named for that path.
        WITCH_OF.put(sin.getPath(), witch);
    }

    /**
     * Sets the requirements a witch's seed must complete.
     */
    public static void register(String witch, List<Requirement> requirements) {
        // Copied, so later changes to the caller's list do not change what is asked. A second
        // register for the same witch replaces the first.
        REQUIREMENTS.put(witch, List.copyOf(requirements));
    }

    private static CompoundTag root(Player p) {
        CompoundTag data = p.getPersistentData();
        // Even a read creates an empty root in persistent data, so later writes through the
        // returned tag are kept.
        if (!data.contains(ROOT)) data.put(ROOT, new CompoundTag());
        return data.getCompound(ROOT);
    }

    public static ResourceLocation seed(Player p) {
        String s = root(p).getString("Sin");
        // No stored sin means no seed, and text that does not parse also reads as no seed.
        return s.isEmpty() ? null : ResourceLocation.tryParse(s);
    }

    /** Witches are enabled and this player carries a seed. */
    public static boolean hasSeed(Player p) { return on() && seed(p) != null; }

    /** Whether the seed was planted as born rather than reached. */
    public static boolean born(Player p) {
        return root(p).getBoolean("Born");
    }

    /** Carries a seed and has completed its witch's requirements. */
    public static boolean hasMoveset(Player p) {
        return hasSeed(p) && root(p).getBoolean("Done");
    }

    /** Progress recorded on one requirement. */
    public static int progress(Player p, String requirement) {
        // A requirement with no recorded progress reads as 0.
        return root(p).getCompound("Progress").getInt(requirement);
    }

    /**
     * Adds progress to a requirement of the player's witch, and marks the
     * seed done once every requirement is met.
     */
    public static void progress(ServerPlayer p, String requirement, int amount) {
        // Progress stops once the seed is done. Zero or negative amounts never lower a counter.
        if (!hasSeed(p) || hasMoveset(p) || amount <= 0) return;
        List<Requirement> asked = REQUIREMENTS.get(witchOf(seed(p)));
        // Progress on a requirement this witch does not ask for is dropped, as is everything for a
        // witch with no registered requirements.
        if (asked == null || asked.stream().noneMatch(r -> r.id().equals(requirement))) return;

        CompoundTag prog = root(p).getCompound("Progress");
        // Not clamped at the needed value. Counts keep climbing past their bar.
        prog.putInt(requirement, prog.getInt(requirement) + amount);
        // Put back because a missing "Progress" comes back as a new tag that is not yet attached.
        root(p).put("Progress", prog);

        if (complete(asked, prog)) root(p).putBoolean("Done", true);
    }

    /** Every counter reached its bar. An empty list of requirements never
     * counts as complete. */
    static boolean complete(List<Requirement> asked, CompoundTag prog) {
        // Without this, the loop would pass an empty list straight away and mark the seed done.
        if (asked.isEmpty()) return false;
        for (Requirement r : asked)
            if (prog.getInt(r.id()) < r.needed()) return false;
        return true;
    }

    /**
     * The player already carries one of our authorities.
     */
    public static boolean blockedByAuthority(Player p) {
        return AuthData.carriesOurs(p);
    }

    public static boolean isWitch(Player p) { return seed(p) != null; }

    private static boolean taken(Player p, ResourceLocation sin) {
        AuthorityClaims claims = AuthorityClaims.of(p.level());
        String witch = witchOf(sin);
        // With no claim store for the level, or a sin with no witch, nothing counts as taken.
        return claims != null && witch != null && claims.witchTakenBy(witch, p.getUUID());
    }

    /**
     * Not blocked by an authority, and the sin's witch isn't claimed by
     * someone else.
     */
    public static boolean canBecome(Player p, ResourceLocation sin) {
        return !blockedByAuthority(p) && !taken(p, sin);
    }

    /**
     * Plants the seed, moving the witch claim from any previous witch to
     * the new one.
     */
    private static boolean plant(Player p, ResourceLocation sin, boolean born) {
        // Checked before any claim changes, so a refused plant leaves the old seed and its claim
        // as they were.
        if (!canBecome(p, sin)) return false;
        AuthorityClaims claims = AuthorityClaims.of(p.level());
        String witch = witchOf(sin);
        // With no claim store the seed is still planted, just unclaimed.
        if (claims != null && witch != null) {
            ResourceLocation old = seed(p);
            String oldWitch = old == null ? null : witchOf(old);
            // The old claim is released only when the witch changes. Planting again with the same
            // witch just claims it again.
            if (oldWitch != null && !oldWitch.equals(witch))
                claims.releaseWitch(oldWitch, p.getUUID());
            claims.claimWitch(witch, p.getUUID());
        }
        CompoundTag r = root(p);
        r.putString("Sin", sin.toString());
        r.putBoolean("Born", born);
        // A new seed starts with no progress.
        r.remove("Progress");
        r.remove("Done");
        return true;
    }

    /**
     * Re-claims the witch a player already holds, then rolls once per
     * player for a born seed.
     */
    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // With witches off, even an existing claim is not restored.
        if (!on() || !(event.getEntity() instanceof ServerPlayer p)) return;
        CompoundTag r = root(p);
        // Claim the witch this player already holds.
        ResourceLocation had = seed(p);
        // Claims are taken again on every login for a seed whose sin still has a witch.
        if (had != null && witchOf(had) != null) {
            AuthorityClaims c = AuthorityClaims.of(p.level());
            if (c != null) c.claimWitch(witchOf(had), p.getUUID());
        }
        // Rolled is set before the chance test, so a failed roll is never retried for this player.
        if (r.getBoolean("Rolled")) return;
        r.putBoolean("Rolled", true);
        // nextDouble is in [0, 1): a chance of 0 never plants, 1 always does, and 0.05 plants
        // about 1 login in 20.
        if (p.getRandom().nextDouble() >= CoreConfig.WITCH_CHANCE.get()) return;

        List<Authority> withWitch = new ArrayList<>();
        for (Authority a : AuthorityRegistry.all())
            if (witchOf(a.id()) != null && canBecome(p, a.id())) withWitch.add(a);
        // Rolled stays set even when no sin was open, so the player gets no second chance later.
        if (withWitch.isEmpty()) return;

        Authority sin = withWitch.get(p.getRandom().nextInt(withWitch.size()));
        // A refused plant leaves compatibility as it was.
        if (!plant(p, sin.id(), true)) return;
        // A born witch starts at full compatibility.
        Compatibility.set(p, sin.id(), CAP);
    }

    /**
     * Compatibility with a sin reached a value. At the cap, plants a seed
     * if the player has none and posts a {@link WitchReachedEvent}.
     */
    static void reached(Player p, ResourceLocation sin, int value) {
        if (!on() || value < Math.min(CAP, Compatibility.MAX) || witchOf(sin) == null) return;
        boolean rbd = AuthData.isRbdHolder(p);
        // An RBD holder never gets a seed planted here but still gets the event. A player who
        // already has a seed keeps it, and the event names this sin anyway.
        if (seed(p) == null && !rbd) {
            // Reaching the cap plants the seed; the requirements come after.
            if (!plant(p, sin, false)) return;
        }
        // No event is posted when the plant is refused, because the method returned above.
        if (p instanceof ServerPlayer sp)
            MinecraftForge.EVENT_BUS.post(new WitchReachedEvent(sp, sin, witchOf(sin), rbd));
    }

    // -- giving and taking ------------------------------------------------

    /** Plants a seed without the login roll. */
    public static boolean give(Player p, ResourceLocation sin, boolean born) {
        return plant(p, sin, born);
    }

    /** Removes the seed and its progress, and gives the witch back. */
    public static void take(Player p) {
        // Read before "Sin" is removed below, or forget() would never run.
        ResourceLocation sin = seed(p);
        CompoundTag r = root(p);
        r.remove("Sin");
        r.remove("Born");
        r.remove("Progress");
        r.remove("Done");
        if (sin != null) forget(p, sin);
    }

    /** Releases the witch claim and caps compatibility with the sin at 100. */
    private static void forget(Player p, ResourceLocation sin) {
        String witch = witchOf(sin);
        AuthorityClaims claims = AuthorityClaims.of(p.level());
        if (claims != null && witch != null) claims.releaseWitch(witch, p.getUUID());
        // Only lowers: a value of 100 or less is left alone. For example, 200 becomes 100.
        if (Compatibility.get(p, sin) > Compatibility.MAX) Compatibility.set(p, sin, Compatibility.MAX);
    }

    // -- who keeps an unfinished seed -------------------------------------
    /**
     * Whether a player keeps an unfinished seed through death when death
     * wipes are on. Keeps nobody by default.
     */
    public static Predicate<Player> KEEPS_PROGRESS = p -> false;

    /**
     * Copies the witch data to the respawned player. With death wipes on,
     * an unfinished seed is lost on death unless {@link #KEEPS_PROGRESS}
     * says otherwise.
     */
    static void copyOnRespawn(Player original, Player clone, boolean wasDeath) {
        // With no witch data on the original, the clone keeps whatever it already has.
        if (!(original.getPersistentData().contains(ROOT))) return;
        // A copy, so the clone and the original never share one tag.
        CompoundTag copy = original.getPersistentData().getCompound(ROOT).copy();
        ResourceLocation sin = ResourceLocation.tryParse(copy.getString("Sin"));
        // A done seed, a kept one, or a copy that is not from a death always carries over whole.
        boolean inTransition = wasDeath && sin != null && !copy.getBoolean("Done") && !KEEPS_PROGRESS.test(original);
        if (inTransition && CoreConfig.WITCH_DEATH_WIPES.get()) {
            // Only the roll survives; the seed and its claim are dropped.
            CompoundTag lost = new CompoundTag();
            // The roll is kept so the login roll does not happen again after a wiped death.
            lost.putBoolean("Rolled", copy.getBoolean("Rolled"));
            clone.getPersistentData().put(ROOT, lost);
            // Run on the clone: it releases the claim and caps the clone's compatibility with the
            // sin.
            forget(clone, sin);
            return;
        }
        clone.getPersistentData().put(ROOT, copy);
    }

    // -- self-check -------------------------------------------------------

    public static void main(String[] args) {
        // Exercises complete() with counters at, below and missing against a two-requirement list,
        // plus the empty-list rule.
        List<Requirement> asked = List.of(new Requirement("a", 2), new Requirement("b", 1));
        CompoundTag prog = new CompoundTag();
        check(!complete(asked, prog), "nothing done");
        prog.putInt("a", 2);
        check(!complete(asked, prog), "half done");
        prog.putInt("b", 1);
        check(complete(asked, prog), "all done");
        check(!complete(List.of(), prog), "no requirements never completes");
        System.out.println("Witches OK");
    }

    private static void check(boolean ok, String what) {
        if (!ok) throw new AssertionError(what);
    }

    /** Bind and unbind commands, registered under an authority's id. */
    public record Binder(ResourceLocation id, Act bind, Act unbind) {}
    private static final Map<String, Binder> BINDERS = new LinkedHashMap<>();

    /** Registers bind and unbind for {@code id}'s authority, keyed by its
     * path; a later registration on the same path replaces the earlier one. */
    public static void bindable(ResourceLocation id, Act bind, Act unbind) {
        // Keyed by path, so two authorities sharing a path overwrite each other.
        BINDERS.put(id.getPath(), new Binder(id, bind, unbind));
    }

    public static Binder binder(ResourceLocation id) {
        Binder b = BINDERS.get(id.getPath());
        // Found by path but returned only on a full id match, or for any query in the minecraft
        // namespace. An id written without a namespace therefore finds whichever binder holds that
        // path.
        return b != null && (b.id().equals(id) || "minecraft".equals(id.getNamespace())) ? b : null;
    }

    public static Binder binderOf(Player p) {
        ResourceLocation s = seed(p);
        String witch = s == null ? null : witchOf(s);
        // Looked up by witch name, so this finds only a binder whose authority path equals that
        // name.
        return witch == null ? null : BINDERS.get(witch);
    }

    public static Stream<ResourceLocation> bindables() {
        // In registration order.
        return BINDERS.values().stream().map(Binder::id);
    }
}
