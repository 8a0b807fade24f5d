// Stand-in for playerAnimator's Ease (dev.kosmx.playerAnim.core.util): easing curves.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
  /**
   * Lacks the library's quart, quint, expo, circ, back, elastic and bounce curves.
   */
  LINEAR, CONSTANT, INSINE, OUTSINE, INOUTSINE, INQUAD, OUTQUAD, INOUTQUAD, INCUBIC, OUTCUBIC, INOUTCUBIC;

  public float invoke(float t) {
    return switch (this) {
      case CONSTANT -> 0f;
      case INSINE -> 1f - (float) Math.cos(t * Math.PI / 2);
      case OUTSINE -> (float) Math.sin(t * Math.PI / 2);
      case INOUTSINE -> -((float) Math.cos(Math.PI * t) - 1f) / 2f;
      case INQUAD -> t * t;
      case OUTQUAD -> 1f - (1f - t) * (1f - t);
      case INOUTQUAD -> t < 0.5f ? 2f * t * t : 1f - (float) Math.pow(-2f * t + 2f, 2) / 2f;
      case INCUBIC -> t * t * t;
      case OUTCUBIC -> 1f - (float) Math.pow(1f - t, 3);
      case INOUTCUBIC -> t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
      default -> t;
    };
  }
}
