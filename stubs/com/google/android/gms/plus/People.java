// Stand-in for Google Play services: acts like a phone without them.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

/**
 * Unlike the real API, this stub makes no request: loadVisible always succeeds with an empty
 * result.
 */
public class People {
    public static class LoadPeopleResult {
        public Status getStatus() { return new Status(0); }
        public void release() {}
    }

    People() {}

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        return new PendingResult<>(new LoadPeopleResult());
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        return client.isConnected() ? Plus.getSignedInPerson() : null;
    }
}
