/*
 * Keeps one process-wide instance, created lazily on the first getInstance call, holding the
 * current in-memory Account. Callers set or clear that account. One existence check looks at
 * stored preferences and the other at the held account.
 */
package ru.zennorix.mafiamultiplayer.Account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.Tools.Keys;

public class AccountManager {

    private static AccountManager mAccountManager;
    private Account mAccount;

    private AccountManager() {

    }

    public static AccountManager getInstance() {
        if (mAccountManager == null) {
            mAccountManager = new AccountManager();
        }
        return mAccountManager;
    }

    public void deleteCurrentAccount(){
        mAccount = null;
    }

    public void createAccount(Account account) {
        mAccount = account;
    }

    public Account getAccount() {
        return mAccount;
    }

    /**
     * Checks only preferences: an account counts as existing once a nickname other than the
     * Keys.ERROR default is stored.
     */
    public boolean isAccountExists() {
        SharedPreferences sharedPreferences = BossApplication.boss().getSharedPreferences(Keys.PREFS, Context.MODE_PRIVATE);
        String name = sharedPreferences.getString(Keys.USER_NICKNAME, Keys.ERROR);
        Log.d("ACCOUNT INITIALIZATION", "User nickname = " + name);

        return !name.equals(Keys.ERROR);
    }

    /**
     * Compares against getType, which re-reads the stored type; a null account yields false
     * without any read.
     */
    public boolean isAccountExists(int type){
        return mAccount != null && type == mAccount.getType();
    }
}
