// Stand-in for Crosswalk's XWalkViewDelegate (org.xwalk.core.internal): SoFile sets its flag by reflection.
package org.xwalk.core.internal;

/**
 * Nothing in this stub loads a native library or sets the flag, unlike Crosswalk.
 */
public class XWalkViewDelegate {

    /** Whether the native core is loaded. */
    private static boolean sLibraryLoaded = false;
}
