package com.inmobi.androidsdk;

/**
 * Stand-in for the InMobi ad request (com.inmobi.androidsdk.IMAdRequest) and its error codes.
 */
public class IMAdRequest {
    public enum ErrorCode {
        NO_FILL
    }

    private boolean testMode;

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }
}
