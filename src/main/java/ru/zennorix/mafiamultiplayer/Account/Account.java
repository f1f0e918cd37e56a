/*
 * Holds a user's email, nickname, account type and two pictures, backed by the app's private
 * shared preferences and images in internal storage. The string and type getters re-read
 * preferences on every call and overwrite the matching field, so they return the stored value
 * rather than what a constructor was given. The pictures are loaded once and then cached. The
 * no-argument constructor fills every field through those getters.
 */
package ru.zennorix.mafiamultiplayer.Account;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.Tools.ImageManager;
import ru.zennorix.mafiamultiplayer.Tools.Keys;

public class Account {


    public static final int TYPE_FACEBOOK = 0;
    public static final int TYPE_GOOGLE = 1;
    public static final int TYPE_LOCAL = 2;

    private Drawable mCoverPicture;
    private Drawable mProfilePicture;
    private String mEmail;
    private String mUserName;
    private int mType;

    public Account(){
        mEmail = getEmail();
        mUserName = getUserName();
        mCoverPicture = getCoverPicture();
        mProfilePicture = getProfilePicture();
        mType = getType();
    }

    public Account(String email, String userName, Drawable coverPicture, Drawable profilePic, int type) {
        mEmail = email;
        mUserName = userName;
        mCoverPicture = coverPicture;
        mProfilePicture = profilePic;
        mType = type;
    }

    public String getEmail() {
        mEmail = getInfoFromSharedPreferences(Keys.USER_EMAIL);
        return mEmail;
    }

    public String getUserName() {
        mUserName = getInfoFromSharedPreferences(Keys.USER_NICKNAME);
        return mUserName;
    }

    /**
     * Strips every whitespace character, so a nickname "Red Fox" becomes "RedFox"; it reads
     * preferences directly and leaves mUserName unchanged.
     */
    public String getUserNameForNsdService(){
        return getInfoFromSharedPreferences(Keys.USER_NICKNAME).replaceAll("\\s","");
    }

    public byte[] getProfilePicBytes() {
        return ImageManager.convertUserPictureToByteArray();
    }

    /**
     * Loads from internal storage only while the field is null, so a picture passed to the
     * constructor is kept.
     */
    public Drawable getProfilePicture() {
        if (mProfilePicture == null)
        mProfilePicture = new ImageManager().getUserPicFromInternalStorage("profile_picture.jpg");
        return mProfilePicture;
    }

    /**
     * Returns Keys.ERROR when the key has never been stored.
     */
    private String getInfoFromSharedPreferences(String where) {
        return BossApplication.boss().getSharedPreferences(Keys.PREFS, Context.MODE_PRIVATE).
                getString(where, Keys.ERROR);
    }

    public Drawable getCoverPicture() {
        if (mCoverPicture == null)
        mCoverPicture = new ImageManager().getUserPicFromInternalStorage("cover_picture.jpg");
        return mCoverPicture;
    }

    /**
     * Compares against the cached field without re-reading preferences, so mUserName must be
     * non-null before this call.
     */
    public boolean isMe(String name) {
        return mUserName.equals(name);
    }

    public int getType() {
        // Integer.parseInt throws NumberFormatException when the stored text, or the Keys.ERROR
        // default, is not a decimal integer.
        mType = Integer.parseInt(getInfoFromSharedPreferences(Keys.ACCOUNT_TYPE));
        return mType;
    }
}
