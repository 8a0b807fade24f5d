package com.alvevo.authcore.anim;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Adattamento delle caviglie al terreno, indifferente al modello: ogni
 * gamba è un offset nel piano (avanti/laterale, in scala modello)
 * rispetto al bacino, più uno scostamento verticale massimo {@code range}.
 * Lo scostamento viene calcolato nello spazio mondo, scendendo dall'altezza
 * della caviglia fino alla prima superficie solida entro pochi blocchi, e
 * avvicinato a ogni tick di al più {@code riseSpeed} in salita e
 * {@code fallSpeed} in discesa.
 */
public final class LegSolver {
    /** Un'articolazione di gamba: offset rispetto al bacino. */
    public static final class Leg {
        public final float forward;
        public final float side;
        /** Quanto si può spostare in verticale l'articolazione in assoluto. */
        public final float range;

        private float lift;
        private float prev;

        public Leg(float forward, float side, float range) {
            this.forward = forward;
            this.side = side;
            this.range = range;
        }

        /** Sollevamento corrente, interpolato al tempo animato. */
        public float lift(float partialTick) {
            return prev + (lift - prev) * partialTick;
        }
    }

    private final Leg[] legs;
    private final float rise;
    private final float fall;

    public LegSolver(float riseSpeed, float fallSpeed, Leg... legs) {
        this.legs = legs;
        this.rise = riseSpeed;
        this.fall = fallSpeed;
    }

    public Leg[] legs() {
        return legs;
    }

    /**
     * Un tick: per ogni gamba, cerca il terreno sotto la caviglia nel
     * riferimento ruotato di {@code yawDeg}, e solleva o scende verso di esso.
     *
     * @param yawDeg   yaw del riferimento delle offset
     * @param onGround se i piedi poggiano: in volo le gambe tornano verso zero
     * @param scale    scala del modello
     */
    public void tick(BlockGetter level, double x, double y, double z,
                     float yawDeg, boolean onGround, float scale) {
        double th = Math.toRadians(yawDeg);
        // Forward and right unit vectors on the XZ plane for yawDeg. At yaw 0, forward is +Z and
        // the side axis is -X.
        double fx = -Math.sin(th);
        double fz = Math.cos(th);
        double rx = -Math.cos(th);
        double rz = -Math.sin(th);
        for (Leg l : legs) {
            // prev is saved before lift moves, so lift(partialTick) blends between consecutive
            // ticks.
            l.prev = l.lift;
            double px = x + fx * l.forward * scale + rx * l.side * scale;
            double pz = z + fz * l.forward * scale + rz * l.side * scale;
            float want = 0.0F;
            if (onGround) {
                double ground = groundTop(level, px, y, pz);
                // dislivello fra il terreno sotto la caviglia e la pianta dei piedi
                want = (float) (ground - y);
            }
            // range, rise and fall are all multiplied by scale, so a model at scale 2 reaches
            // twice as far and moves twice as fast.
            float max = l.range * scale;
            want = Math.max(-max, Math.min(max, want));
            // Moves toward want by at most rise per tick upward and fall per tick downward,
            // without overshooting. For example, lift 0, want 0.3 and rise 0.1 take three ticks.
            if (want > l.lift) {
                l.lift = Math.min(l.lift + rise * scale, want);
            } else {
                l.lift = Math.max(l.lift - fall * scale, want);
            }
        }
    }

    /** Y del top del primo blocco solido sotto {@code y}, o {@code y} se vuoto. */
    static double groundTop(BlockGetter level, double px, double y, double pz) {
        int bx = (int) Math.floor(px);
        int bz = (int) Math.floor(pz);
        // The scan starts one block above the feet so that higher ground can be found, and it
        // checks five rows, from top down to top-4.
        int top = (int) Math.floor(y + 1.0);
        for (int by = top; by >= top - 4; by--) {
            BlockPos pos = new BlockPos(bx, by, bz);
            BlockState st = level.m_8055_(pos);
            VoxelShape shape = st.m_60742_(level, pos, CollisionContext.m_82749_());
            if (!shape.m_83281_()) {
                // The shape's Y value is added to the block row to get a world height.
                return by + shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
            }
        }
        // If nothing is found in the five rows, the result is y, so the caller's want becomes 0.
        return y;
    }
}
