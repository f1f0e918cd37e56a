// Stand-in for Google Play services: acts like a phone without them.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real client, this stub connects on the main looper and succeeds only when a test has
 * set a signed-in person. It ignores the APIs, scopes and context it is given, and it never calls
 * onConnectionSuspended.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle hint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {}

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            client.callbacks.add(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            client.failed.add(l);
            return this;
        }

        public Builder addApi(Api api) { return this; }
        public Builder addScope(Scope scope) { return this; }
        public GoogleApiClient build() { return client; }
    }

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failed = new ArrayList<>();
    private volatile boolean connected;

    /** Later, on the main looper; succeeds only if a test set a signed-in person. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (Plus.getSignedInPerson() != null) {
                connected = true;
                for (ConnectionCallbacks c : callbacks) c.onConnected(null);
            } else {
                ConnectionResult r = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
                for (OnConnectionFailedListener l : failed) l.onConnectionFailed(r);
            }
        });
    }

    public void disconnect() { connected = false; }
    public boolean isConnected() { return connected; }
}
