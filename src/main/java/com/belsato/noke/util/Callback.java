package com.belsato.noke.util;

/**
 * call() takes and returns nothing, so any data it needs must be held by the implementing object.
 */
public interface Callback {
    /**
     * A Callback runs the method that the implementing class defines
     * in call().
     */

    public abstract void call();
}
