/*
 * A boolean holder whose writes are seen across threads, so a flag changed on one thread reaches a
 * periodic action running on another.
 */
package com.landavik;

/**
 * A flag shared between the app and a periodic action: clearing it pauses the action.
 */
public class MutableBool {
    /**
     * volatile makes every write visible to the next read on any thread.
     */
    private volatile boolean value;

    public MutableBool(boolean value) {
        this.value = value;
    }

    public boolean isTrue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
