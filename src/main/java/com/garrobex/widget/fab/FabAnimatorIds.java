/*
 * Holds integer animator resource IDs; the button constructor loads stateAnimator as its state
 * list animator.
 */
package com.garrobex.widget.fab;

/**
 * The list of FAB animator IDs.
 */

public final class FabAnimatorIds {

    public static final int stateAnimator = 2130837504;
    public static final int disabledAnimator = 2130837505;
    public static final int normalAnimator = 2130837518;
    public static final int pressedAnimator = 2130837519;
}
