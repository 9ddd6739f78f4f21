/*
 * Holds one process-wide native crypto context. getInstance lazily loads the native library, reads
 * the crypto.jni.memory.detect system property and creates the context through a native call that
 * fills ctx and isGSE. getContext hands out the native handle. The context is released from
 * finalize or, when memory detection is on, from a shutdown hook that then checks the value
 * reported by getMemorySizeLeft.
 */
package com.garrobex.security.crypto.provider.context;

import com.garrobex.security.crypto.provider.BlackBerryJCA;
import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.random.EntropySeeder;

public class GlobalContext {

    private static GlobalContext instance;
    /**
     * Serves only as the monitor that guards getInstance's lazy creation.
     */
    private static Boolean lock = new Boolean(true);

    // set by native code
    private long ctx;
    private long isGSE;

    private static boolean memoryDetectEnabled;
    private static int memorySizeAtStart;
    
    private static int seedSource;
    
    public static int getSeedSource() {
		return seedSource;
	}
    
    public static void setSeedSource(int newSeedSource) {
		seedSource = newSeedSource;
	}

    private GlobalContext() {

        if (memoryDetectEnabled) {
            // register shutdown hook
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    // wait a bit for gc and finalizers
                    for (int i = 0; i < 10; ++i) {
                        try {
                            Thread.sleep(500);
                            System.runFinalization();
                            System.gc();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    EntropySeeder.shutdown();
                    releaseContext();

                    System.out.println("Memory size after creating GlobalContext: " + memorySizeAtStart
                            + " (2264-2868, register system seed: 8, global seed source: 484)");
                    System.out.println("Memory size left: " + getLeftMemory());

                    if (getLeftMemory() > 0) {
                        System.err.println("Memory leak with size left: " + getLeftMemory());
                        throw new RuntimeException("Memory leak with size left: " + getLeftMemory());
                    }
                }
            });
        }
        // The native create sets ctx; a zero handle counts as failure even after the status has
        // passed NativeStatus.check.
        NativeStatus.check(globalContextCreate(memoryDetectEnabled));
        if (ctx == 0) {
            throw new IllegalStateException("Could not create GlobalContext");
        }
    }

    public static GlobalContext getInstance() {
        synchronized (lock) {
            if (instance == null) {
                BlackBerryJCA.loadLibrary();
                // Must be read before construction, since the constructor decides from it whether
                // to add the shutdown hook; Boolean.getBoolean is true only for the text "true",
                // ignoring case.
                memoryDetectEnabled = Boolean.getBoolean("crypto.jni.memory.detect");
                instance = new GlobalContext();
            }
        }
        return instance;
    }

    public static long getContext() {
        // Records the remaining size once, on the first call that finds detection enabled and the
        // stored value still 0; the shutdown hook prints it later.
        if (memoryDetectEnabled && memorySizeAtStart == 0) {
            memorySizeAtStart = getMemorySizeLeft();
        }
        return getInstance().getContextHandle();
    }

    public long getContextHandle() {
        if (ctx == 0) {
            // no native handle
            throw new IllegalStateException("This object has been destroyed.");
        }
        return ctx;
    }

    public boolean isGse() {
        return (isGSE != 0);
    }

    protected void finalize() throws Throwable {
        releaseContext();
        super.finalize();
    }

    private void releaseContext() {
        // Zeroing ctx makes the release run only once even if both the hook and finalize reach it;
        // after that, getContextHandle throws.
        if (ctx != 0) {
            NativeStatus.check(globalContextDestroy(ctx));
            ctx = 0;
        }
    }

    public static int getLeftMemory() {
        return getMemorySizeLeft();
    }

    private native int globalContextCreate(boolean memoryDetect);

    private native int globalContextDestroy(long ctx);

    private static native int getMemorySizeLeft();

}
