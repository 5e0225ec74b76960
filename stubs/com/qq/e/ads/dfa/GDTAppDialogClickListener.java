package com.qq.e.ads.dfa;

/**
 * Stand-in for the ad network's install-dialog listener (its SDK is not served by any registry).
 */
public interface GDTAppDialogClickListener {
    void onButtonClick(int index);
}
