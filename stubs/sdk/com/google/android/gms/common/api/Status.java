// Stand-in for Google Play services' Status (a host program these machines lack): the result of a call.
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(0, null);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
