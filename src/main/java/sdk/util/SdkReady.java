package sdk.util;

/** Set once the SDK has started and a job ran on it. */
public class SdkReady {

    public static volatile boolean ready;

    public static void markReady() {
        ready = true;
    }
}
