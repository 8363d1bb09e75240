/*
 * Loads the native smoker library through ReLinker and declares the JNI methods it provides;
 * wasErrorWhenLoadLib records whether loading failed, so it can be checked before the native
 * methods are called.
 */
package com.jaltatec.wasel.managers;

import com.getkeepsafe.relinker.ReLinker;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.utils.LogWriter;

public class SmokeNDKManager {

    /**
     * Implemented in the smoker library; calling any of these when it is not loaded throws
     * UnsatisfiedLinkError.
     */
    public native String create(SmokeSynchronize smokeSynchronize);
    public native String close();
    public native String init();
    public native String config(String[] conf,
                                int type, int maxDetections, int maxConnects, int maxChecks, int statInterval, int connectTimeout, boolean nonblock, boolean ipv6, int siockAddrSize, boolean traceForce,
                                int trace_v6_step,int trace_v6_last,int trace_v6_hold,int trace_v6_timer,boolean trace_icmpv6_force,int timerPrecision);
    public native String test_log();

    public static final int SMOKE_LOCLA_PORT = 4987;

    /**
     * Set by the load listener or the catch below; it starts out false.
     */
    public boolean wasErrorWhenLoadLib = false;

    public SmokeNDKManager(){
        wasErrorWhenLoadLib = false;
        try {
            // force() extracts the library again even if it was extracted before, and
            // recursively() also loads its native dependencies; ReLinker's messages go to
            // LogWriter.
            ReLinker.log(message -> LogWriter.write(message,true)).
                    force().
                    recursively().
                    loadLibrary(App.getInstance().getApplicationContext(), "smoker", new ReLinker.LoadListener() {
                @Override
                public void success() {
                    LogWriter.write("Smoker success",true);
                    wasErrorWhenLoadLib = false;

                }
                @Override
                public void failure(Throwable t) {
                    LogWriter.write(String.format("Smoker error: %s", t.getLocalizedMessage()),true);
                    wasErrorWhenLoadLib = true;
                }
            });

        } catch (Exception | UnsatisfiedLinkError e){
            // Covers errors thrown while the load is being started, including a missing native
            // library.
            wasErrorWhenLoadLib = true;
        }

    }

}
