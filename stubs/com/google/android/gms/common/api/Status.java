// Stand-in for Google Play services: acts like a phone without them.
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;

    public Status(int statusCode) { this.statusCode = statusCode; }
    public int getStatusCode() { return statusCode; }

    @Override
    public String toString() {
        String name = statusCode == 0 ? "SUCCESS" : String.valueOf(statusCode);
        return "Status{statusCode=" + name + "}";
    }
}
