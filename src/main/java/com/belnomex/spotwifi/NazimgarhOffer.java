/*
 * Holds one mutable long click count, set by the constructor and read or replaced through a plain
 * getter and setter.
 */
package com.belnomex.spotwifi;

public class NazimgarhOffer {

    long callClickCount;

    public NazimgarhOffer(long clickCount) {
        this.callClickCount = clickCount;
    }

    public long getCallClickCount() {
        return callClickCount;
    }

    public void setCallClickCount(long callClickCount) {
        this.callClickCount = callClickCount;
    }
}
