package com.alvevo.authcore;

/**
 * Where an Authority goes when someone with it dies.
 *
 * Pure, so the decision has exactly one source and can be driven through
 * every case without booting a game.
 */
public final class SuccessionRules {

  public enum Outcome {
    /**
     * A Return by Death bearer nearby takes the sin's virtue.
     */
    TO_VIRTUE,
    /**
     * A fit heir takes up the Authority itself.
     */
    TO_HEIR,
    /**
     * Neither applies. The Authority is gone.
     */
    LOST
  }

  private SuccessionRules() {
  }

  public static Outcome decide(boolean rbdNearby, boolean hasVirtueFace,
                               boolean rbdAlreadyHasVirtue, boolean heirAboveThreshold) {
    // The virtue route wins over an heir. If the nearby bearer already has that virtue, the sin
    // falls through to the heir check.
    if (rbdNearby && hasVirtueFace && !rbdAlreadyHasVirtue) {
      return Outcome.TO_VIRTUE;
    }
    // Callers pass whether any eligible heir was found.
    if (heirAboveThreshold) {
      return Outcome.TO_HEIR;
    }
    return Outcome.LOST;
  }
}
