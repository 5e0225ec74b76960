package com.mob.adsdk;

/** An ad error with its code. */
public class AdException extends Exception {

    public final int code;

    public AdException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
