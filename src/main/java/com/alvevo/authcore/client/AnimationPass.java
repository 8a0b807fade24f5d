package com.alvevo.authcore.client;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;

/**
 * Probe for PlayerAnimator's first-person render pass; answers false when the library
 * is missing.
 */
public final class AnimationPass {
    private AnimationPass() {}

    private static boolean noAnimator;

    /** First-person pass probe — true only inside a first-person limb render. */
    public static boolean firstPerson() {
        // After the first LinkageError this answers false without trying again.
        if (noAnimator) {
            return false;
        }
        try {
            return Animator.pass();
        } catch (LinkageError absent) {
            noAnimator = true;
            return false;
        }
    }

    /** The only class that names PlayerAnimator — it links or it does not. */
    private static final class Animator {
        /**
         * Nested so that the PlayerAnimator reference links only when pass() first runs, inside
         * the caller's try.
         */
        static boolean pass() {
            return FirstPersonMode.isFirstPersonPass();
        }
    }
}
