/*
 * Fills an attack slot with a length of 45 and does nothing on each tick.
 */
package com.alvevo.authcore.devspec.knight.attack;

import com.alvevo.authcore.devspec.knight.RkAttack;
import com.alvevo.authcore.devspec.knight.RkBoard;

/**
 * Dummy move that does nothing.
 */
public final class Nothing extends RkAttack {
    @Override public int length() { return 45; }

    @Override
    protected void tick(RkBoard b, int t) {

    }
}
