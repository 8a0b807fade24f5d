package com.alvevo.authcore.toolkit;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class ReadyBarrier {

    private final Set<UUID> expected = new HashSet<UUID>();
    private final Set<UUID> ready = new HashSet<UUID>();
    private final int notBefore;
    private final int timeout;
    private boolean released;

    /**
     * @param notBeforeTick earliest release
     * @param timeoutTick  the barrier stops waiting at this tick regardless of who is ready
     */
    public ReadyBarrier(Iterable<UUID> participants, int notBeforeTick, int timeoutTick) {
        for (UUID id : participants) {
            this.expected.add(id);
        }
        this.notBefore = notBeforeTick;
        // A timeout earlier than notBefore is raised to it, so release never happens before
        // notBefore.
        this.timeout = Math.max(timeoutTick, notBeforeTick);
    }

    public void ready(UUID id) {
        // Ready calls from ids that are not expected, or have been dropped, are ignored.
        if (expected.contains(id)) {
            ready.add(id);
        }
    }

    public void drop(UUID id) {
        expected.remove(id);
        ready.remove(id);
    }

    /** {@code true} at the tick the barrier releases; every call after returns {@code false}. */
    public boolean open(int tick) {
        if (released || tick < notBefore) {
            return false;
        }
        // Once every participant is dropped, containsAll is trivially true and the barrier
        // releases at notBefore.
        if (tick >= timeout || ready.containsAll(expected)) {
            released = true;
            return true;
        }
        return false;
    }

    public int waiting() {
        return expected.size() - ready.size();
    }
}
