package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityLapseEvent;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.authcore.api.MadnessStageEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToDoubleFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

/**
 * Madness stages, their symptoms, and Lapses.
 *
 * Madness is read against three fixed thresholds; each one crossed is a stage.
 */
public final class Madness {
  private Madness() {
  }

  /** Stage 1. */
  public static final int WHISPERS = 50;

  /** Stage 2. */
  public static final int TREMOR = 200;

  /** Stage 3: Lapses become possible. */
  public static final int PASSENGER = 500;

  /** At stage 3, one roll in this many triggers a Lapse. */
  static final int LAPSE_CHANCE_IN = 50;

  // ── Resistance ──────────────────────────────────────────────────────────

  private static final List<ToDoubleFunction<Player>>
      LAPSE_RESISTANCE = new CopyOnWriteArrayList<>();

  /**
   * One more thing that weakens a Lapse. Each source answers a factor from 0
   * to 1; the factors multiply.
   */
  public static void registerLapseResistance(ToDoubleFunction<Player> factor) {
    // The list is copy-on-write, so a source added while a roll is iterating does not disturb that
    // roll.
    LAPSE_RESISTANCE.add(factor);
  }

  private static double lapseFactor(Player player) {
    // With no sources the factor stays 1.0.
    double factor = 1.0;
    for (var source : LAPSE_RESISTANCE) {
      try {
        // Each answer is clamped to 0..1 before multiplying. Two sources at 0.5 give 0.25, and any
        // source at 0 zeroes the whole product.
        factor *= Math.max(0.0, Math.min(1.0, source.applyAsDouble(player)));
      } catch (RuntimeException ignored) {
        // A failing source is skipped rather than breaking the others.
      }
    }
    return factor;
  }

  /**
   * Thresholds are inclusive: 50 is stage 1, 499 is still stage 2.
   */
  public static int stageOf(int madness) {
    if (madness >= PASSENGER) return 3;
    if (madness >= TREMOR) return 2;
    if (madness >= WHISPERS) return 1;
    return 0;
  }

  // ── Stages crossed, downwards included ──────────────────────────────────

  static void onCrossed(Player player, int before, int after) {
    // Fires on any change of stage, up or down. A jump over several stages reports only the stage
    // reached.
    int stage = stageOf(after);
    if (stage == stageOf(before)) {
      return;
    }
    if (stage > 0) {
      AutoLogs.chat(player,
          Component.m_237113_(message(stage))
              .m_130940_(ChatFormatting.DARK_PURPLE));
      player.m_6330_(SoundEvents.f_215762_, SoundSource.PLAYERS, 1.0F, 0.6F);
    }
    MinecraftForge.EVENT_BUS.post(
        new MadnessStageEvent(player, stage));
  }

  private static String message(int stage) {
    return switch (stage) {
      case 1 -> "\u00A7oSomething is speaking, just under your own thoughts.";
      case 2 -> "\u00A7oYour hands will not keep still.";
      case 3 -> "\u00A7oYou are no longer the only one deciding what they do.";
      default -> "";
    };
  }

  /**
   * Physical symptoms of the higher stages, reapplied on each slow tick while
   * the stage lasts.
   */
  static void tickSymptoms(Player player, int madness) {
    if (!CoreConfig.MADNESS_SYMPTOMS.get()) return;
    int stage = stageOf(madness);
    // One effect from stage 2, a second added at stage 3.
    if (stage >= 2) {
      // The 140-tick duration outlasts the 100-tick sweep in CoreEvents, so the effect is renewed
      // before it runs out.
      player.m_7292_(new MobEffectInstance(
          MobEffects.f_19599_, 140, 0, true, false));
    }
    if (stage >= 3) {
      player.m_7292_(new MobEffectInstance(
          MobEffects.f_19604_, 140, 0, true, false));
    }
  }

  /**
   * At stage 3, and only when Lapses are enabled in the config, rolls for a
   * Lapse and posts it as an event.
   */
  static void rollLapse(Player player, int madness,
      Authority sin) {
    if (stageOf(madness) < 3 || !CoreConfig.LAPSES.get()) return;
    // The resistance factor is checked only after this roll passes. A lower factor means more
    // Lapses are resisted.
    if (player.m_217043_().m_188503_(LAPSE_CHANCE_IN) != 0) return;
    if (player.m_217043_().m_188500_() > lapseFactor(player)) return; // resisted

    MinecraftForge.EVENT_BUS.post(
        new AuthorityLapseEvent(player, sin));
  }
}
