/*
 * Pure integer arithmetic that turns a compatibility value, read against a threshold and a max,
 * into percentages or a strain multiplier, plus a gain damper driven by how far a rival value
 * leads. Every compatibility curve returns a fixed constant for a value below the threshold.
 * Otherwise it clamps the value's depth above the threshold into 0..max−threshold before scaling
 * it. damageScale and cooldownScale share lerpUp, while strainFactor uses its own rounding-up
 * division. main asserts the expected shapes and stops at the first check that fails.
 */
package com.alvevo.authcore;

/**
 * The arithmetic behind gain, strain, damage and cooldowns, with no Minecraft
 * dependencies so it can be checked by running {@link #main} rather than
 * playing.
 *
 * Each curve reads a compatibility value against a Threshold and a Max.
 */
public final class Curves {
  private Curves() {
  }

  // ── Potency ─────────────────────────────────────────────────────────────
  // Damage runs from this base at the threshold to this ceiling at max.
  public static final int BASE_DAMAGE_PERCENT = 100;
  public static final int TOP_DAMAGE_PERCENT = 175;

  // ── Gain ────────────────────────────────────────────────────────────────
  // Gain is damped by how far a rival value leads this one, down to a floor.
  public static final int MIN_GAIN_PERCENT = 15;
  public static final int DAMP_PER_POINT = 2;

  public static int gainScale(int own, int bestRival) {
    // Lead is how far the rival is ahead, and each point of lead costs DAMP_PER_POINT percent. For
    // example, own 40 against rival 50 gives lead 10, so 100 − 20 = 80.
    int lead = bestRival - own;
    if (lead <= 0) {
      return 100;
    }
    // From lead 43 onward, 100 − 86 = 14 falls below the floor, so the result stays at 15 however
    // large the lead grows.
    return Math.max(MIN_GAIN_PERCENT, 100 - DAMP_PER_POINT * lead);
  }

  // ── Madness accrual: strain ──────────────────────────────────────────────

  public static final int MAX_STRAIN = 3;
  public static final int UNFIT_STRAIN = 4;

  public static int strainFactor(int value, int threshold, int max) {
    if (value < threshold) {
      // An unfit value returns 4, which is more than the 3 of a value that only just reaches the
      // threshold.
      return UNFIT_STRAIN;
    }
    int range = max - threshold;
    // A max at or below the threshold leaves no span, so any fit value pays the base strain of 1;
    // this early return also keeps the division below from dividing by zero.
    if (range <= 0) {
      return 1;
    }
    // Values above max clamp to max. With threshold 60 and max 100, value 80 gives depth 20, then
    // (2·20 + 39)/40 = 1, so strain is 2. Any remainder rounds up, so only depth equal to range
    // reaches 1.
    int depth = Math.max(0, Math.min(range, value - threshold));
    // Ceiling division: from MAX_STRAIN at the threshold down to 1 at max.
    return 1 + ((MAX_STRAIN - 1) * (range - depth) + range - 1) / range;
  }

  // ── Damage ──────────────────────────────────────────────────────────────

  public static final int UNFIT_DAMAGE_PERCENT = 200;

  public static int damageScale(int value, int threshold, int max) {
    if (value < threshold) {
      // Unfit gives 200%, more than the 100% at the threshold, so damage dips when a value just
      // reaches the threshold.
      return UNFIT_DAMAGE_PERCENT;
    }
    return lerpUp(value, threshold, max, BASE_DAMAGE_PERCENT, TOP_DAMAGE_PERCENT);
  }

  // ── Recovery: cooldowns ──────────────────────────────────────────────────
  // Unfit pays the plain cooldown.
  public static final int SLOW_COOLDOWN_PERCENT = 160;
  public static final int UNFIT_COOLDOWN_PERCENT = 100;
  public static final int FAST_COOLDOWN_PERCENT = 55;

  public static int cooldownScale(int value, int threshold, int max) {
    if (value < threshold) {
      // Unfit pays 100%, shorter than the 160% a value exactly at the threshold pays.
      return UNFIT_COOLDOWN_PERCENT;
    }
    return lerpUp(value, threshold, max, SLOW_COOLDOWN_PERCENT, FAST_COOLDOWN_PERCENT);
  }

  private static int lerpUp(int value, int threshold, int max, int atThreshold, int atMax) {
    int range = max - threshold;
    if (range <= 0) {
      // With no span, a fit value gets the top-of-curve value directly, which also avoids dividing
      // by zero.
      return atMax;
    }
    int depth = Math.max(0, Math.min(range, value - threshold));
    // Multiplying before dividing keeps precision, and Java truncates toward zero, so results lean
    // toward atThreshold. Damage at 80 within 60..100 is 100 + 1500/40 = 137, and the cooldown
    // there is 160 − 2100/40 = 108.
    return atThreshold + (atMax - atThreshold) * depth / range;
  }

  // ── self-test ────────────────────────────────────────────────────────────

  public static void main(String[] args) {
    // — gain ———————————————————————————————————————————————————
    check(gainScale(0, 0) == 100, "blank slate gains fully");
    check(gainScale(50, 50) == 100, "a tie is not damping");
    check(gainScale(80, 10) == 100, "the sin you lead with is never damped");
    check(gainScale(40, 50) == 80, "10 behind means 80%");
    check(gainScale(20, 50) == 40, "30 behind means 40%");
    check(gainScale(0, 100) == 15, "fully committed elsewhere still creeps");
    check(gainScale(0, 43) == 15, "the floor holds before the lead maxes out");
    for (int lead = 1; lead <= 100; lead++) {
      check(gainScale(0, lead) >= MIN_GAIN_PERCENT, "gain never drops below the floor");
      // Leads 1 to 100 are checked against the floor and for gain never rising as the lead grows.
      check(gainScale(0, lead) <= gainScale(0, lead - 1), "more lead is never a better gain");
    }

    // — strain ———————————————————————————————————————————————
    check(strainFactor(0, 60, 100) == UNFIT_STRAIN, "an Authority you never fit burns worst");
    check(strainFactor(59, 60, 100) == UNFIT_STRAIN, "one point short is still unfit");
    check(strainFactor(60, 60, 100) == 3, "scraping in burns fastest of the fit");
    check(UNFIT_STRAIN > 3, "forcing a sin must cost more than barely fitting it");
    check(strainFactor(100, 60, 100) == 1, "a perfect fit pays base cost");
    check(strainFactor(80, 60, 100) == 2, "halfway up is halfway down");
    check(strainFactor(30, 60, 100) == UNFIT_STRAIN, "below the threshold is worse than at it");
    check(strainFactor(100, 100, 100) == 1, "a threshold of max leaves no room to strain");
    for (int value = 60; value <= 100; value++) {
      int strain = strainFactor(value, 60, 100);
      check(strain >= 1 && strain <= 3, "strain stays in range");
      check(strain <= strainFactor(value - 1, 60, 100), "more compatibility never strains more");
    }

    // — potency ———————————————————————————————————————————————
    check(damageScale(0, 60, 100) == UNFIT_DAMAGE_PERCENT, "an unfit bearer hits hardest");
    check(damageScale(59, 60, 100) == UNFIT_DAMAGE_PERCENT, "one point short is still unfit");
    check(damageScale(60, 60, 100) == 100, "scraping in is the weakest bearer");
    check(damageScale(100, 60, 100) == 175, "a perfect fit is strong");
    check(damageScale(80, 60, 100) > damageScale(60, 60, 100), "damage climbs with compatibility");
    // The dip: the unfit bearer out-hits the one who barely qualifies.
    check(damageScale(60, 60, 100) < damageScale(59, 60, 100),
        "the dip exists: qualifying barely is weaker than not qualifying");

    // — recovery ——————————————————————————————————————————————
    check(cooldownScale(60, 60, 100) == SLOW_COOLDOWN_PERCENT, "scraping in waits longest");
    check(cooldownScale(100, 60, 100) == FAST_COOLDOWN_PERCENT, "a perfect fit waits least");
    check(cooldownScale(0, 60, 100) == UNFIT_COOLDOWN_PERCENT, "an unfit bearer pays plain time");
    for (int value = 60; value < 100; value++) {
      check(cooldownScale(value, 60, 100) >= cooldownScale(value + 1, 60, 100),
          "cooldowns never lengthen as compatibility rises");
      check(damageScale(value, 60, 100) <= damageScale(value + 1, 60, 100),
          "damage never drops as compatibility rises");
    }
    // This checks that 50, which is unfit, pays 100%, while 60, at the threshold, pays 160%.
    check(cooldownScale(50, 60, 100) < cooldownScale(60, 60, 100),
        "the unfit bearer is not also punished with the long cooldowns");

    System.out.println("Curves: all checks passed.");
  }

  private static void check(boolean condition, String what) {
    if (!condition) {
      // The AssertionError is thrown directly, so the checks run even without assertions enabled;
      // the first failure ends main before the success message prints.
      throw new AssertionError(what);
    }
  }
}
