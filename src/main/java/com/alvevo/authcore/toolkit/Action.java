package com.alvevo.authcore.toolkit;

/**
 * A named action with a tick age and a serial that increases each time an
 * action begins. An empty name means no action is running.
 */
public final class Action {
    private String name = "";
    private int age;
    private int serial;

    public void begin(String action) {
        name = action;
        age = 0;
        // The serial rises even when the same name restarts, so callers can tell a restart apart
        // from a continuing action.
        serial++;
    }

    /** Ends the current action. */
    public void clear() {
        // The serial is kept, so the last action's serial stays readable after it ends.
        name = "";
        age = 0;
    }

    public void load(String action, int actionAge, int actionSerial) {
        name = action;
        age = actionAge;
        serial = actionSerial;
    }

    public boolean active() {
        return !name.isEmpty();
    }

    public boolean is(String action) {
        return name.equals(action);
    }

    public String name() {
        return name;
    }

    public int age() {
        return age;
    }

    public int serial() {
        return serial;
    }

    /** @return true exactly when this tick completes the action */
    public boolean tick(int clipTicks) {
        if (!active()) {
            return false;
        }
        age++;

        // Age counts ticks since begin. With clipTicks 10, the tenth tick returns true. With
        // clipTicks of 1 or less, the first tick does.
        if (age >= clipTicks) {
            clear();
            return true;
        }
        return false;
    }

    public boolean at(int tick) {
        return active() && age == tick;
    }

    public boolean within(int from, int to) {
        return active() && age >= from && age <= to;
    }
}
