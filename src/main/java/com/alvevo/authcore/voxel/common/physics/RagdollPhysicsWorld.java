package com.alvevo.authcore.voxel.common.physics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * One simulation per dimension. Stepping it once per tick steps every body in that dimension
 * against the level's terrain.
 */
public final class RagdollPhysicsWorld {
    private final ServerLevel level;
    /** The bodies, stepped every tick. */
    private final List<SimpleBody> bodies = new ArrayList<>();

    public RagdollPhysicsWorld(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    void add(SimpleBody body) {
        bodies.add(body);
    }

    /**
     * Only the first matching entry is dropped; a body that was never added is ignored.
     */
    void remove(SimpleBody body) {
        bodies.remove(body);
    }

    /**
     * Step everything one tick. {@code rigs} is currently unused; each body only collides with
     * the terrain.
     */
    public void simulate(Collection<? extends PhysicsBoundsProvider> rigs) {
        // ArrayList's iterator fails fast, so a body must not be added or removed while this loop
        // runs. Bodies step in the order they were added.
        for (SimpleBody body : bodies) {
            body.step(level);
        }
    }

    /** Drop every body. */
    public void destroy() {
        bodies.clear();
    }
}
