package com.alvevo.authcore.cinema.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alvevo.authcore.cinema.CinemaMath;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * POSIZIONI FISSE DEL GIOCATORE (comando "pose"). Il corpo si porta dalla posa
 * corrente a quella nuova nel tempo indicato e ci resta, finché non si passa a
 * un'altra posa o la si toglie.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class CinemaPoses {

    private CinemaPoses() {}

    /**
     * All'uscita dal mondo si dimenticano tutte le pose.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        POSED.clear();
    }

    // {inclinazione, rotazione, braccio sx x,y,z, braccio dx x,y,z, testa}
    private static final Map<String, float[]> PRESETS = Map.of(
            "prone",  new float[]{ 90, 180, 0, 0, -6,  0, 0, 6, -90 },
            "prop",   new float[]{ 50, 0,  45, 0, -20, 20,  0, 14, -15 },
            "reach",  new float[]{ 50, 0,  45, 0, -20, -55, 0, -6, -15 },
            "guard",  new float[]{ 50, 0,  45, 0, -20, -100, 0, -20, -40 });

    /**
     * One blend between two nine-value poses laid out like PRESETS. start is the tick the blend
     * began, and dur is at least 1, so now() never divides by zero.
     */
    private record State(float[] from, float[] to, long start, int dur, int face) {

        float[] now(float partial) {
            Minecraft mc = Minecraft.m_91087_();
            // With no level the blend counts as finished. Otherwise t is clamped to 0..1, so after
            // dur ticks the pose holds at 'to'. For example, with dur 20 and 10 ticks plus partial
            // 0.5 elapsed, t = 0.525.
            float t = mc.f_91073_ == null ? 1
                    : Mth.m_14036_((mc.f_91073_.m_46467_() - start + partial) / dur, 0, 1);
            float k = (float) CinemaMath.ease("inOutSine", t);
            float[] v = new float[to.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = Mth.m_14179_(k, from[i], to[i]);
            }
            return v;
        }
    }

    /** Pose attive, per id dell'entità. */
    private static final Map<Integer, State> POSED = new HashMap<>();

    /**
     * A name not in PRESETS removes the entity's pose. Re-posing mid-blend starts from the current
     * blended values, so the body does not jump. A first pose has from = to and takes effect at
     * once.
     */
    public static void set(int entity, String pose, int face, int dur) {
        float[] to = PRESETS.get(pose);
        if (to == null) {
            POSED.remove(entity);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        State old = POSED.get(entity);
        float[] from = old != null ? old.now(0) : to;
        POSED.put(entity, new State(from, to, mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_(),
                Math.max(1, dur), face));
    }

    public static boolean posed(int entity) {
        return POSED.containsKey(entity);
    }

    /** Ruota il busto e poi stende il corpo. Restituisce false se non ha una posa. */
    public static boolean rotate(Player p, PoseStack pose, float partial) {
        State s = POSED.get(p.m_19879_());
        if (s == null) {
            return false;
        }
        float[] v = s.now(partial);
        float yaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        Entity face = p.m_9236_().m_6815_(s.face());
        if (face != null) {
            // Guarda il bersaglio.
            double dx = face.m_20185_() - p.m_20185_();
            double dz = face.m_20189_() - p.m_20189_();
            // Only the horizontal offset counts; the height difference to the target is ignored.
            yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        }
        // The order matters: turn to yaw, raise the pivot, tilt, spin, then lower the body. Moving
        // a translate past a rotation shifts where the body bends.
        pose.m_252781_(Axis.f_252436_.m_252977_(180 - yaw));
        // Alza il perno prima di inclinare il corpo.
        pose.m_252880_(0.0F, 0.13F, 0.0F);
        pose.m_252781_(Axis.f_252529_.m_252977_(v[0]));
        pose.m_252781_(Axis.f_252436_.m_252977_(v[1]));
        // Riporta giù il corpo dopo la rotazione.
        pose.m_252880_(0.0F, -0.75F, 0.0F);
        return true;
    }

    /**
     * Orienta braccia, gambe e testa secondo la posa.
     */
    public static void limbs(Player p, PlayerModel<?> m, float ageInTicks) {
        // Con ageInTicks a zero il modello non va messo in posa.
        if (ageInTicks == 0) {
            return;
        }
        State s = POSED.get(p.m_19879_());
        if (s == null) {
            return;
        }
        float[] v = s.now(Minecraft.m_91087_().m_91296_());
        final float r = (float) Math.PI / 180F;
        // The body part stays unrotated because rotate() already tilts the whole model on the pose
        // stack.
        m.f_102810_.m_171327_(0, 0, 0);
        m.f_102812_.m_171327_(v[2] * r, v[3] * r, v[4] * r);
        m.f_102811_.m_171327_(v[5] * r, v[6] * r, v[7] * r);

        // Legs cancel part of the tilt. A tilt of 90 gives 0; a tilt of 50 gives -40 degrees, in
        // radians.
        float legs = -(90F - v[0]) * r;
        m.f_102814_.m_171327_(legs, 0, -0.12F);
        m.f_102813_.m_171327_(legs, 0, 0.12F);
        // The head takes the tilt plus its own value, so "prone" (90 + -90) ends at 0.
        m.f_102808_.m_171327_((v[0] + v[8]) * r, 0, 0);
        // The outer layers copy their base parts so they follow the pose.
        m.f_102809_.m_104315_(m.f_102808_);
        m.f_103378_.m_104315_(m.f_102810_);
        m.f_103374_.m_104315_(m.f_102812_);
        m.f_103375_.m_104315_(m.f_102811_);
        m.f_103376_.m_104315_(m.f_102814_);
        m.f_103377_.m_104315_(m.f_102813_);
    }
}
