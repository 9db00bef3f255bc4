package com.valtavio.BibleNIVStudyFree;

/**
 * Stand-in for the ad service's options (the ad service is not part of this build): only the
 * placement that the screens name.
 */
public class AdOptions {

    /** Where on a screen an ad goes. */
    public enum Placement {
        CONTENT
    }
}
