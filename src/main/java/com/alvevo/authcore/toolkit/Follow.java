package com.alvevo.authcore.toolkit;

/**
 * <b>A chain of springs, each following the one above it</b>. Each segment is a
 * {@link Spring} chasing the value of the segment above (the first chases the parent),
 * so motion ripples down the chain toward the tip.
 *
 * <p>It is stateful: keep an instance for the holder's whole lifetime and update it
 * once per frame.
 */
public final class Follow {

    private final Spring[] seg;
    private final float[] rel;

    /**
     * @param segments  chain length
     * @param root      the first segment's first spring parameter
     * @param k         second spring parameter, shared by every segment
     * @param falloff   multiplier applied to the first parameter for each deeper segment
     */
    public Follow(int segments, float root, float k, float falloff) {
        seg = new Spring[segments];
        rel = new float[segments];
        // The first parameter shrinks geometrically. root 10 with falloff 0.5 gives 10, 5, 2.5.
        float f = root;
        for (int i = 0; i < segments; i++) {
            seg[i] = new Spring(f, k, 0f);
            f *= falloff;
        }
    }

    /** Hard-snaps every segment onto {@code root}. */
    public void set(float root) {
        // rel is not cleared here, so extra keeps the last update's values until the next update.
        for (Spring s : seg) s.set(root);
    }

    /** Advances root-outward: each segment chases the one above, the first chases {@code root}. */
    public void update(float root, float dt) {
        float prev = root;
        for (int i = 0; i < seg.length; i++) {
            // Going root-outward means each segment chases the value its parent already reached
            // this frame.
            float v = seg[i].update(prev, dt);
            // extra(0) is relative to root itself.
            rel[i] = v - prev;
            prev = v;
        }
    }

    /** Segment {@code i}'s value relative to the one above it, as of the last update. */
    public float extra(int i) {
        return rel[i];
    }

    public int size() {
        return seg.length;
    }
}
