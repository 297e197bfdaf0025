/*
 * Loads the engine's native library once, from the path in colorchain.nativeLib, and reads back
 * the compliance results it queued.
 */
package io.github.soldavia.colorchain;

/** The engine's native stand-in (stubs/native/colorchain_engine.c), loaded once per JVM. */
final class EngineNative {
    private static boolean loaded;

    static synchronized void load() {
        if (!loaded) System.load(System.getProperty("colorchain.nativeLib"));
        loaded = true;
    }

    /** The compliance results received since the last call: "CODE EXTRA_JSON" lines. */
    static native String takeComplianceEvents();
}
