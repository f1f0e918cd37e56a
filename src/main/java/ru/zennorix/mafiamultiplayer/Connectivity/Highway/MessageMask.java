/*
 * Describes how a message is addressed: a role mask saying which roles it is for, and an integer
 * code saying what kind of message it is. The static constants are the message codes, and every
 * one of them is distinct. Senders build one mask per pack, and receivers switch on
 * getMessageCode() to choose a handler. The class is Serializable because it travels inside
 * MessagePack over object streams.
 */
package ru.zennorix.mafiamultiplayer.Connectivity.Highway;

import java.io.Serializable;

public class MessageMask implements Serializable {
    /**
     * Both ends must have this same value, or deserializing a mask fails with
     * InvalidClassException.
     */
    static final long serialVersionUID = -8178768375070192317L;

    public static final int START_NIGHT = 25;
    public static final int START_VOTE = 31;
    public static final int REVOTE_PLAYERS = 29;
    public static final int START_CARD_ACTIVITY = 30;
    public static final int DISCONNECTED_FROM_SERVER = 24;
    public static final int PLAYER_RECONNECTED = 36;
    public static final int PLAYER_KILLED_TAG = 35;
    public static final int YOU_WERE_KILLED = 22;
    public static final int PLAYER_ROLE_UPDATE = 34;
    /*
    Navigation
     */
    public static final int WAIT_PLAYER_RECONNECT = 39;
    public static final int GAME_OVER_MAFIA_WON = 33;
    public static final int GAME_OVER_CITIZENS_WON = 27;

    /*
    Player roles
     */
    public static final int ROLE = 28;

    /*
        Msg masks
     */
    public static final int NAME_REQUEST = 17;
    public static final int PLAYER_NAME = 18;
    public static final int PLAYER_CHOSEN = 19;
    public static final int PLAYER_DELETED = 20;
    public static final int PLAYER_PROFILE_PIC = 40;
    public static final int MAFIA_VOTE_TAG = 23;
    public static final int MAFIA_KILL_TAG = 44;

    /**
     * Boxed fields, so either may be null. A switch on a null code throws NullPointerException
     * when it unboxes.
     */
    private Integer mRoleMask;
    private Integer mMsgCode;

    /**
     * Stores both values as given, without any check. roleTag is held as the role mask.
     */
    public MessageMask(Integer roleTag, Integer msgCode){
        mRoleMask = roleTag;
        mMsgCode = msgCode;
    }

    public Integer getRoleMask(){
        return mRoleMask;
    }

    public Integer getMessageCode(){
        return mMsgCode;
    }
}
