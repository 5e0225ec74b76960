/*
 * The kinds of connection that NetworkMonitor.getType() returns; NONE means no connected network.
 */
package com.mob.adsdk.util.net;

public enum NetworkType {
    NONE, WIFI, MOBILE, OTHER
}
