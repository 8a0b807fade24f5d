package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * What happens to a bearer's sins and virtues when they die.
 *
 * Virtues are always lost. Each sin goes, in turn, to a nearby Return by Death
 * bearer as its virtue, to the most compatible nearby heir, or is lost; the
 * choice itself is {@link SuccessionRules#decide}.
 */
public final class Succession {
  private Succession() {
  }

  // Radius within which a Return by Death bearer or an heir can take part.
  private static final double EARSHOT = 16.0;

  /**
   * Passes on every sin this bearer carried, in order, and returns the
   * outcome of the last one; null if there was nothing to pass on.
   */
  public static SuccessionRules.Outcome onDeath(Player victim, Player killer) {
    // Both lists are read before unbinding, which strips the victim.
    List<Authority> sins = AuthData.getSins(victim);
    List<Authority> virtues = AuthData.getVirtues(victim);
    if (sins.isEmpty() && virtues.isEmpty()) {
      return null;
    }

    // Strip everything from the victim before anything is handed on.
    Binding.unbind(victim);

    // Virtues are never passed on.
    for (var virtue : virtues) {
      say(victim, "reauthcore.succession.lost", virtue);
    }

    // A bearer with only virtues still reports LOST, so the caller resyncs players.
    if (sins.isEmpty()) {
      return SuccessionRules.Outcome.LOST;
    }
    // Each sin is decided on its own.
    SuccessionRules.Outcome last = null;
    // Sins are decided one after another, so each decision sees what earlier ones already gave to
    // a taker or heir. Only the last outcome is returned.
    for (var sin : sins) {
      last = pass(victim, killer, sin);
    }
    return last;
  }

  /**
   * Decides and carries out where one sin goes.
   */
  private static SuccessionRules.Outcome pass(Player victim, Player killer, Authority sin) {
    // Null when the sin has no virtue id or that id is not registered.
    Authority virtue = sin.virtue() == null ? null
        : AuthorityRegistry.get(sin.virtue());
    // With the succession config off, nobody takes it: it goes back into the world.
    boolean handOn = CoreConfig.SUCCESSION.get();
    Player taker = handOn ? rbdNear(victim, killer) : null;
    Player heir = handOn ? fittest(victim, sin) : null;

    SuccessionRules.Outcome outcome = SuccessionRules.decide(
        taker != null, virtue != null,
        taker != null && virtue != null && AuthData.hasVirtue(taker, virtue),
        heir != null);

    // May be null, in which case no claims are recorded.
    AuthorityClaims claims = AuthorityClaims.of(victim.m_9236_());
    // The dead bearer's claim is dropped first, so the sin can be claimed anew below.
    if (claims != null) claims.release(sin);

    switch (outcome) {
      case TO_VIRTUE -> {
        Binding.take(taker, virtue);
        // The sin itself is held by no player here; only its virtue went to the taker.
        if (claims != null) claims.claim(sin, AuthorityClaims.NOT_A_PLAYER);
        say(taker, "reauthcore.succession.captured", virtue);
        taker.m_6330_(SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 0.8F);
        say(victim, "reauthcore.inherit.lost", sin);
      }
      case TO_HEIR -> {
        // The claim is recorded before the heir takes the sin.
        if (claims != null) claims.claim(sin, heir.m_20148_());
        Binding.take(heir, sin);
        say(heir, "reauthcore.succession.passed", sin);
        heir.m_6330_(SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 0.7F);
        say(victim, "reauthcore.inherit.lost", sin);
      }
      case LOST -> {
        // Released, so no claim on it is left behind.
        if (claims != null) claims.release(sin);
        say(victim, "reauthcore.succession.lost", sin);
      }
    }
    return outcome;
  }

  /**
   * The Return by Death bearer to hand a virtue to: the killer if it is one,
   * otherwise the nearest living one in earshot.
   */
  private static Player rbdNear(Player victim, Player killer) {
    // A qualifying killer wins regardless of distance or whether they are still alive.
    if (killer != null && killer != victim && AuthData.isRbdHolder(killer)) {
      return killer;
    }
    Player best = null;
    // Squared distances are compared. With strict less-than, a bearer at exactly 16 blocks is out,
    // and a tie keeps the first one found.
    double bestDistance = EARSHOT * EARSHOT;
    for (var candidate : victim.m_9236_().m_6907_()) {
      if (candidate == victim || !AuthData.isRbdHolder(candidate) || !candidate.m_6084_()) continue;
      double d = candidate.m_20280_(victim);
      if (d < bestDistance) {
        bestDistance = d;
        best = candidate;
      }
    }
    return best;
  }

  /**
   * The most compatible living candidate in earshot who has room for the sin
   * and is not unfit for it.
   */
  private static Player fittest(Player victim, Authority sin) {
    Player best = null;
    // Starting at -1 lets a compatibility of 0 still qualify. A tie keeps the earlier candidate.
    int bestFit = -1;
    for (var candidate : victim.m_9236_().m_6907_()) {
      if (candidate == victim || !candidate.m_6084_()) continue;
      // Here a candidate at exactly 16 blocks is still in range.
      if (candidate.m_20280_(victim) > EARSHOT * EARSHOT) continue;
      if (!AuthData.hasRoomFor(candidate, sin)) continue;
      if (Compatibility.isUnfit(candidate, sin)) continue;
      int fit = Compatibility.get(candidate, sin.id());
      if (fit > bestFit) {
        bestFit = fit;
        best = candidate;
      }
    }
    return best;
  }

  private static void say(Player who, String key, Authority authority) {
    who.m_213846_(Component.m_237110_(key,
        Component.m_237115_(authority.nameKey()).m_130940_(authority.colour())));
  }
}
