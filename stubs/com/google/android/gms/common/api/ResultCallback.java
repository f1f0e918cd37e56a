// Stand-in for Google Play services: acts like a phone without them.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
