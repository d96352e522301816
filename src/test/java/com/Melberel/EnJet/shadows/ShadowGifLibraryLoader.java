package com.Melberel.EnJet.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * android-gif-drawable loads libpl_droidsonroids_gif.so (an Android-only ELF) through ReLinker;
 * on the JVM that throws and poisons GifInfoHandle for the rest of the sandbox. With the package
 * instrumented (robolectric.properties: instrumentedPackages) this no-op replaces the loading,
 * and Robolectric turns the library's native methods into no-ops that return 0/null.
 */
@Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
public class ShadowGifLibraryLoader {
    @Implementation
    protected static void loadLibrary() {
        // nothing to load on the JVM
    }
}
