// Stand-in for Google Play services: acts like a phone without them.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

/**
 * Unlike the real Plus, this stub holds the signed-in person in a static field that tests set, and
 * clearDefaultAccount only forgets that person.
 */
public class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("profile");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("login");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();
    private static volatile Person signedInPerson;

    /** Only tests call this: who connect() signs in as (null, the default: connect fails). */
    public static void setSignedInPerson(Person person) { signedInPerson = person; }

    public static Person getSignedInPerson() { return signedInPerson; }

    public static class Account {
        Account() {}
        public String getAccountName(GoogleApiClient client) {
            Person p = signedInPerson;
            return p == null ? null : p.getEmail();
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient must be connected.");
            signedInPerson = null;
        }
    }
}
