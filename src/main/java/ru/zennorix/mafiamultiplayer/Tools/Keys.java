/*
 * String and integer constants shared across the app: preference and account keys, role codes and
 * English role names, game state codes, broadcast names, text tags and a zero marker. Nothing here
 * is computed; other code compares against these exact values.
 */
package ru.zennorix.mafiamultiplayer.Tools;

public class Keys {

    public final static String PREFS = "prefs";
    public final static String ACCOUNT_TYPE = "account_type";
    public final static String USER_NICKNAME = "nickname";
    public final static String USER_EMAIL = "email";
    public final static String NEED_AUTO_LOGIN = "need_login";
    public final static String ERROR = "999";
    public final static String MAFIA_TAG = "mafia main";
    /**
     * These are plain codes, not bit masks: RoleMasks gives mafia 1 and citizen 2, so the two sets
     * must not be mixed.
     */
    public final static int ROLE_MAFIA = 0;
    public final static int ROLE_CITIZEN = 1;
    public final static int ROLE_HACKER = 3;
    /**
     * Fixed English names, unlike the no-role name that Player reads from localized resources.
     */
    public final static String ROLE_NAME_MAFIA = "Mafia";
    public final static String ROLE_NAME_CITIZEN = "Citizen";
    public final static String ROLE_NAME_HACKER = "Hacker";

    public final static String ROLE_NAME_NONE = "No role";
    /**
     * The game states use the distinct codes 199 to 203 (start, default, night, voting, after
     * game), so plain integer comparison tells them apart.
     */
    public final static int STATE_DEFAULT = 200;
    public final static int STATE_START = 199;

    // Broadcast names
    public final static String CONNECTED_TO_SERVER_BROADCAST = "connectedToServer";
    /**
     * Only each string value exists at runtime, so no two of these names may share a value.
     */
    public final static String PEER_FOUND_BROADCAST = "peer has been detected";
    public final static String SERVICE_RESOLVED_BROADCAST = "service_resolved";
    public final static String PLAYER_CHOSEN_BROADCAST = "identityRevealed";
    public final static String ROLE_BROADCAST = "roleReceived";
    public final static String PLAYER_STATUS_CHANGED_BROADCAST = "player_has_been_found";
    public final static String START_CARD_ACTIVITY_BROADCAST = "startCard";
    public final static String START_VOTE_BROADCAST = "startVote";
    public final static String REVOTE_PLAYERS_BROADCAST = "revote";
    public final static String GAME_OVER_CITIZENS_WON_BROADCAST = "citizens_won";
    public final static String GAME_OVER_MAFIA_WON_BROADCAST = "mafia_won";
    public final static String DISCONNECTED_FROM_SERVER_BROADCAST = "disconnected";
    public final static String YOU_WERE_CHOSEN_BROADCAST = "you_were_chosen";
    public final static String PLAYER_RECONNECTED_BROADCAST = "player_reconnected";
    public final static String CONFIRM_NAME = "confirm_your_device_name";
    public final static String ROOM_CREATOR = "room_creator";
    public final static String NEW_PLAYER_ADDED = "new_name";
    public final static String RECONNECT_SUCCESSFUL = "you_reconnected";
    public final static String CONNECTION_LOST_RECONNECT_ATTEMPT = "trying_to_reconnect";
    public final static String WAIT_PLAYER_RECONNECT_BROADCAST = "wait_reconnect";
    public final static String START_NIGHT_BROADCAST = "start_night";
    public final static String YOU_WERE_KILLED_BROADCAST = "you_were_killed";
    public final static String PLAYER_WAS_KILLED_BROADCAST = "player_killed";

    // Tags
    public final static String UNREGISTER_TAG = "unregister";
    /**
     * The trailing space is part of the tag, so text built or matched with it must include that
     * space.
     */
    public final static String NAME_START_TAG = "Device name is: ";

    // Numerical keys
    public final static int INVALID_ZERO = 0;
    public static final int STATE_AFTER_GAME = 203;
    public static final int STATE_VOTING = 202;
    public static final int STATE_NIGHT = 201;

}
