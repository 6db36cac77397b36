// Stand-in for Chromium's LibraryLoader (org.chromium.base.library_loader), as used by Crosswalk.
package org.chromium.base.library_loader;

public class LibraryLoader {

    private static LibraryLoader sInstance;

    /** Whether the native library is loaded; SoFile sets it by reflection. */
    private boolean mLoaded;

    private LibraryLoader() {
    }

    /**
     * libraryProcessType is ignored here, unlike Chromium, which checks it.
     */
    public static synchronized LibraryLoader get(int libraryProcessType) {
        if (sInstance == null) {
            sInstance = new LibraryLoader();
        }
        return sInstance;
    }
}
