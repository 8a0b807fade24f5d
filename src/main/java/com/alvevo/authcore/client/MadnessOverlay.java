package com.alvevo.authcore.client;

import com.mojang.math.Axis;
import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.client.fx.GraphicsConfig;
import com.alvevo.authcore.client.madness.MadnessLooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The madness overlay: a sin-tinted screen edge from stage 2, a faint wash
 * over the whole screen at stage 3, and the sin's sayings scattered over the
 * screen from stage 1.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class MadnessOverlay {

    private MadnessOverlay() {}

    private static final class Word {
        final Component text;
        final int rgb;
        final float scale;
        final float xFrac, yFrac, angle;
        final int life;
        float age = 0;

        Word(Component text, int rgb, float scale, float xFrac, float yFrac, float angle, int life) {
            this.text = text;
            this.rgb = rgb;
            this.scale = scale;
            this.xFrac = xFrac;
            this.yFrac = yFrac;
            this.angle = angle;
            this.life = life;
        }
    }

    private static final List<Word> WORDS = new ArrayList<>();
    private static final Random RNG = new Random();
    private static int lastSpawnTick = 0;

    /** Ticks between two sayings, by stage. */
    private static int spawnInterval(int stage) {
        return switch (stage) {
            case 1 -> 220;
            case 2 -> 90;
            default -> 35;
        };
    }

    /**
     * Nothing is added for a stage with no sayings. Each word lives 70–119 age units.
     */
    private static void spawn(Authority sin, int stage) {
        List<String> pool = sin.voices(stage);
        if (pool.isEmpty()) return;
        String key = pool.get(RNG.nextInt(pool.size()));
        // the loud stage (3 and up) takes the sin's own colour; quieter
        // stages stay near-white
        boolean loud = stage >= 3;
        Integer sinRgb = sin.colour().m_126665_();
        // A sin with no colour falls back to the near-white used for the quieter stages.
        int rgb = loud && sinRgb != null ? sinRgb : 0xF2F2F2;
        float scale = loud ? 2.2F + RNG.nextFloat() * 1.1F : 1.0F + RNG.nextFloat() * 0.5F;
        // tilted 8–48° either way
        float angle = (8.0F + RNG.nextFloat() * 40.0F) * (RNG.nextBoolean() ? 1 : -1);
        // scattered over 10–90% of the width and 12–84% of the height
        WORDS.add(new Word(Component.m_237115_(key),
                rgb, scale,
                0.10F + RNG.nextFloat() * 0.80F, 0.12F + RNG.nextFloat() * 0.72F,
                angle,
                70 + RNG.nextInt(50)));
    }

    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (!com.alvevo.authcore.client.ClientMadness.showHud()) return;
        // the whispers config toggle
        if (!CoreConfig.WHISPERS.get()) return;

        Authority sin = ClientMadness.sin();
        int stage = ClientMadness.stage();
        // Words already on screen keep fading out after the stage drops to 0. The early returns
        // above freeze them instead, since their age only advances here.
        if (stage <= 0 && WORDS.isEmpty()) return;
        // A sin with its own look draws that instead, where the look replaces this overlay.
        var look = GraphicsConfig.madnessLooks() ? MadnessLooks.of(sin) : null;
        if (look != null && look.replacesGeneric(stage)) return;

        var g = event.getGuiGraphics();
        int w = event.getWindow().m_85445_();
        int h = event.getWindow().m_85446_();

        // --- the sin-coloured edge ---
        if (sin != null && stage >= 2) {
            Integer col = sin.colour().m_126665_();
            int rgb = col != null ? col : 0x808080;
            int maxAlpha = stage >= 3 ? 0x88 : 0x44;
            int band = h / 3; // a third of the screen height
            // The top band fades from maxAlpha at the edge to transparent a third of the way in;
            // the bottom band is mirrored. This assumes rgb has no alpha bits of its own. Example:
            // at stage 2 with h 240, the bands are 80 pixels and start at alpha 0x44.
            g.m_280024_(0, 0, w, band, (maxAlpha << 24) | rgb, rgb & 0xFFFFFF);
            g.m_280024_(0, h - band, w, h, rgb & 0xFFFFFF, (maxAlpha << 24) | rgb);
            if (stage >= 3) {
                // the faintest wash through the whole screen at stage 3
                g.m_280509_(0, 0, w, h, 0x30000000 | rgb);
            }
        }

        // --- the sayings ---
        if (sin != null && sin.hasVoices() && stage >= 1) {
            int tick = mc.f_91074_.f_19797_;
            // Spawns are timed in ticks from f_19797_, not in frames. Stages 3 and above share the
            // 35-tick default.
            // A new player (a respawn, another world) counts its ticks from 0 again.
            if (tick != lastSpawnTick && (tick < lastSpawnTick || tick - lastSpawnTick >= spawnInterval(stage))) {
                lastSpawnTick = tick;
                spawn(sin, stage);
            }
        }

        float delta = mc.m_91297_();
        var it = WORDS.iterator();
        while (it.hasNext()) {
            Word word = it.next();
            word.age += delta;
            if (word.age >= word.life) {
                it.remove();
                continue;
            }
            // fade in at the start of its life, out near the end
            float in = Math.min(1F, word.age / 14F);
            float out = Math.min(1F, (word.life - word.age) / 22F);
            // Example: with life 100 at age 7, in is 0.5 and out is 1, so alpha is 92. At age 89,
            // out is 0.5 and alpha is again 92.
            int alpha = (int) (in * out * 184); // 0–184
            // Near-invisible text is skipped, because the font renderer draws colours with alpha
            // below 4 at full strength.
            if (alpha < 6) continue;
            // resolved in the player's current language
            String shown = word.text.getString();
            // Every push here is matched by the pop below, and every continue comes before the
            // push.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(word.xFrac * w, word.yFrac * h, 0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(word.angle));
            g.m_280168_().m_85841_(word.scale, word.scale, 1F);
            // The text is centred horizontally on the point; -4 lifts it by about half a line.
            g.m_280056_(mc.f_91062_, shown, -mc.f_91062_.m_92895_(shown) / 2, -4,
                    (alpha << 24) | word.rgb, false);
            g.m_280168_().m_85849_();
        }
    }
}
