/*
 * Models one game participant: a name, a role and a condition bit marking a real player or a bot.
 * The condition bits sit above the role bits, so getMask can OR them into one value that message
 * routing tests against a message's role mask. Vote and suspicion counters track round results.
 * The profile picture is kept as raw bytes and decoded only on request. Equality uses only the
 * name.
 */
package ru.zennorix.mafiamultiplayer.PlayerRoles;

import android.graphics.Bitmap;

import java.io.ObjectOutputStream;
import java.io.Serializable;

import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.ImageManager;

public class Player implements Serializable, Cloneable{
    static final long serialVersionUID = -8178766815070192317L;
    private String mName;
    private Role mRole;
    private Bitmap mProfilePicBitmap;
    private byte[] mProfilePicByteArray;
    private int mConditionMask;
    private boolean mIsRoomCreator;
    private int votesAgainst;
    private int suspectedCount;

    public Player(String name, int conditionMask) {
        suspectedCount = 0;
        votesAgainst = 0;
        mName = name;
        mConditionMask = conditionMask;
        // Every new player starts as NO_ROLE, with a display name read from app resources, so the
        // application object must already exist.
        mRole = new Role(RoleMasks.NO_ROLE, BossApplication.boss().getString(R.string.no_role));
    }

    public void setRoomCreator(boolean value){
        mIsRoomCreator = value;
    }

    public boolean isRoomCreator(){
        return mIsRoomCreator;
    }

    public void setProfilePicByteArray(byte[] array) {
        mProfilePicByteArray = array;
    }

    public byte[] getProfilePicByteArray() {
        return mProfilePicByteArray;
    }

    /**
     * The bytes are decoded again on every call; the result is null when no bytes were set or when
     * BitmapFactory cannot decode them.
     */
    public Bitmap getProfilePicBitmap() {
        Bitmap bitmap = null;
        if (null != mProfilePicByteArray) {
            bitmap = ImageManager.convertByteArrayToBitmap(mProfilePicByteArray);
        }
        return bitmap;
    }

    public void setRole(Role role) {
            mRole = role;
    }

    public int getVotesAgainst() {
        return votesAgainst;
    }

    public void resetVotesAgainst() {
        votesAgainst = 0;
    }

    public void incrementVotesAgainst() {
        votesAgainst++;
    }

    public Role getRole() {
        return mRole;
    }

    public void incrementSuspectedCount() {
        suspectedCount++;
    }

    public int getSuspectedCount() {
        return suspectedCount;
    }

    /**
     * Example: a real citizen has mask 16|2 = 18, and against ALL_EXCEPT_WATCHERS (3) 18 & 3 = 2 >
     * 0, so it qualifies. A condition mask exactly equal to IS_BOT is always excluded.
     */
    public boolean isEligibleToReceiveMessage(MessageMask messageMask) {
        return ((getMask() & messageMask.getRoleMask()) > 0) && (mConditionMask != Condition.IS_BOT);
    }

    /**
     * Condition bits (16, 32) do not overlap the role bits (1 to 8), so the OR loses nothing.
     */
    public int getMask() {
        return (mRole != null) ? (mConditionMask | mRole.getMask()) : mConditionMask;
    }

    public String getName() {
        return mName;
    }

    public ObjectOutputStream getOutputStream() {
        return DataCollection.getDataCollection().getPlayerOOS(mName);
    }

    public Object clone() throws CloneNotSupportedException {

        // This builds a fresh player, so vote and suspicion counts, the picture and the
        // room-creator flag return to their defaults; only the role is copied as a new Role.
        Player player = new Player(getName(), mConditionMask);
        player.setRole(new Role(this.mRole.getMask(), this.mRole.getName()));

        return player;
    }

    public boolean equals(Object o) {
        Player playerToCompareWith = (Player) o;
        return (this.mName.equals(playerToCompareWith.getName()));
    }

    public static class Condition {

        public final static int IS_REAL_PLAYER = 16;

        public final static int IS_BOT = 32;

        public final static int ALL = IS_BOT | IS_REAL_PLAYER;

    }

}
