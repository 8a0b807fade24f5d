package com.alvevo.authcore.anim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stati di un'animazione per finestre di tempo, separati dal timeline: la
 * posa sa come si muove l'arto, non cosa blocca. Ogni finestra espone i suoi
 * stati come chiavi tipate. Se più finestre che contengono il tempo settano
 * lo stesso stato, vince l'ultima aggiunta; fuori da ogni finestra vale il
 * valore {@code idle} della chiave.
 *
 * <pre>{@code
 * StateSpectrum spec = StateSpectrum.build()
 *     .window(0.0F, 0.2F).set(StateSpectrum.MOVEMENT_LOCKED, true)
 *     .window(0.1F, 0.7F).set(StateSpectrum.INVULNERABLE, true)
 *     .phase(new StateSpectrum.Phase(0.0F, 0.2F, 0.7F, 0.8F, 1.0F))
 *     .done();
 * }</pre>
 *
 * Query:
 * <pre>{@code
 * if (!spec.is(CAN_ACT, t)) return;
 * if (spec.is(INVULNERABLE, t)) return;
 * if (spec.is(ATTACKING, t)) queueAttack();
 * }</pre>
 */
public final class StateSpectrum {

    /** Chiave tipata di uno stato animazione. */
    public static final class Key<T> {
        public final String name;
        /** Valore quando niente lo setta. */
        public final T idle;

        public Key(String name, T idle) {
            this.name = name;
            this.idle = idle;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final Key<Boolean> MOVEMENT_LOCKED = new Key<>("movementLocked", false);
    public static final Key<Boolean> TURNING_LOCKED = new Key<>("turningLocked", false);
    public static final Key<Boolean> CAN_ACT = new Key<>("canAct", true);

    public static final Key<Boolean> ATTACKING = new Key<>("attacking", false);
    public static final Key<Boolean> INVULNERABLE = new Key<>("invulnerable", false);
    public static final Key<Boolean> PARRYING = new Key<>("parrying", false);
    public static final Key<Boolean> HIDDEN = new Key<>("hidden", false);

    public static final Key<Boolean> LOCK_ON = new Key<>("lockOn", false);

    /** Indice di fase; {@link Builder#phase(Phase)} lo porta a 1 dall'inizio dell'attacco. */
    public static final Key<Integer> PHASE = new Key<>("phase", 0);

    /**
     * from is inclusive and to is exclusive. A window with equal bounds never matches, and
     * back-to-back windows do not overlap.
     */
    private record Window(float from, float to, Map<Key<?>, Object> states) {
        boolean in(float t) {
            return t >= from && t < to;
        }
    }

    private final List<Window> windows;

    private StateSpectrum(List<Window> windows) {
        this.windows = windows;
    }

    public static Builder build() {
        return new Builder();
    }

    /** Stato al tempo animato, l'ultima finestra che lo contiene vince. */
    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key, float time) {
        // Scanning from the end makes the last-added window win when several windows contain the
        // time.
        for (int i = windows.size() - 1; i >= 0; i--) {
            Window w = windows.get(i);
            // A window that contains the time but does not set this key is skipped, so an earlier
            // window can still answer.
            if (w.in(time) && w.states.containsKey(key)) {
                // The cast is unchecked, but set() ties each value to its key's type parameter.
                return (T) w.states.get(key);
            }
        }
        return key.idle;
    }

    public boolean is(Key<Boolean> key, float time) {
        return get(key, time);
    }

    /**
     * I tempi di un attacco: inizio, inizio e fine della parte attiva,
     * recovery e fine. Devono essere in ordine non decrescente.
     */
    public record Phase(float start, float activeFrom, float activeTo,
                        float recovery, float end) {
        public Phase {
            // Equal neighbours are allowed, so an attack whose active part ends at recovery is
            // valid.
            if (!(start <= activeFrom && activeFrom <= activeTo
                    && activeTo <= recovery && recovery <= end)) {
                throw new IllegalArgumentException("fasi fuori ordine: "
                        + start + " " + activeFrom + " " + activeTo + " "
                        + recovery + " " + end);
            }
        }
    }

    public static final class Builder {
        private final List<Window> list = new ArrayList<>();
        private Window current;

        /** Apre una finestra: i {@link #set} che seguono la riempiono, fino al prossimo {@code window}. */
        public Builder window(float from, float to) {
            if (to < from) throw new IllegalArgumentException("finestra al contrario: " + from + ".." + to);
            // Each window gets its own map, and set() writes only into the newest one.
            current = new Window(from, to, new HashMap<>());
            list.add(current);
            return this;
        }

        public <T> Builder set(Key<T> key, T value) {
            // set() with no open window has nowhere to store the value.
            if (current == null) throw new IllegalStateException("prima window(da, a)");
            current.states.put(key, value);
            return this;
        }

        /**
         * Finestre di un attacco: niente azioni fino alla fine della parte
         * attiva, fase 1 dall'inizio della parte attiva alla fine, attacco
         * durante la parte attiva.
         */
        public Builder phase(Phase p) {
            // Order matters, because windows added later win for the same key. With Phase(0, 0.2,
            // 0.7, 0.8, 1): CAN_ACT is false on [0, 0.7), PHASE is 1 on [0.2, 1), and ATTACKING is
            // true on [0.2, 0.7). A window() added after phase() overrides these.
            window(p.start(), p.activeTo()).set(CAN_ACT, false);
            window(p.activeFrom(), p.end()).set(PHASE, 1);
            window(p.activeFrom(), p.activeTo()).set(ATTACKING, true);
            return this;
        }

        public StateSpectrum done() {
            // The window list is copied unmodifiable, but the maps inside the windows are not
            // copied.
            return new StateSpectrum(List.copyOf(list));
        }
    }
}
