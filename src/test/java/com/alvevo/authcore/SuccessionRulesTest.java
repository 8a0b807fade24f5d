/*
 * Checks the outcome SuccessionRules.decide picks for four combinations of its flags.
 */
package com.alvevo.authcore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvevo.authcore.SuccessionRules.Outcome;
import org.junit.jupiter.api.Test;

class SuccessionRulesTest {

  @Test
  void virtueRouteWinsUnlessTheBearerHoldsItAlready() {
    assertEquals(Outcome.TO_VIRTUE, SuccessionRules.decide(true, true, false, true));
    // Only the third flag differs from the call above, and it turns TO_VIRTUE into TO_HEIR.
    assertEquals(Outcome.TO_HEIR, SuccessionRules.decide(true, true, true, true));
    assertEquals(Outcome.TO_HEIR, SuccessionRules.decide(true, false, false, true));
    assertEquals(Outcome.LOST, SuccessionRules.decide(false, true, false, false));
  }
}
