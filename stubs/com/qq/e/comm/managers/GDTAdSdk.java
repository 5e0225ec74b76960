package com.qq.e.comm.managers;

import com.qq.e.ads.dfa.GDTAppDialogClickListener;

/**
 * Stand-in for the ad network's SDK entry (not served by any registry). It holds no downloaded
 * apps, so its install dialog has nothing to show: each request is counted and answered with 0.
 */
public class GDTAdSdk {

    public static final GDTAdSdk manager = new GDTAdSdk();

    public int dialogRequests;

    public static GDTAdSdk getGDTAdManger() {
        return manager;
    }

    /** Returns how many apps the dialog lists: none here. */
    public int showOpenOrInstallAppDialog(GDTAppDialogClickListener listener) {
        dialogRequests++;
        return 0;
    }
}
