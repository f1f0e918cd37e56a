package ru.zennorix.mafiamultiplayer.Data;

import android.content.Intent;
import android.content.res.Resources;
import android.net.nsd.NsdServiceInfo;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Adapters.AdapterItems.RoleItem;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Master;
import ru.zennorix.mafiamultiplayer.PlayerRoles.MyDevice;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Role;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.Keys;

/**
 * Lazily created singleton holding game state: peers, players, role items, suspects and this
 * device's role.
 */
public class DataCollection {
    public static DataCollection mDataColl; //instance of DataCollection

    /**
     * Indices into mCheckedItems. changeCheckedItemsList() and getRoleItemsWithoutCitizen() use
     * them.
     */
    private final int ROLE_MAFIA = 0;       //role of mafia
    private final int ROLE_CITIZEN = 1;     //role of citizen
    private final int ROLE_HACKER = 2;      //role of hacker/detective
    private int mRoleMoveIndex = 0;         //keeps number of active role
    private boolean[] mCheckedItems;        //checked states of role chooser items
    private Role mRole;                     //keeps current role
    private Player chosenPlayer;

    private ObjectOutputStream serverOutStream; //client's output stream to the room creator
    private MessagePack mMessagePack;
    private HashMap<String, ObjectOutputStream> playerOOS = new HashMap<>();    //room creator's players output streams

    private ArrayList<Master> masterList;           //peer list
    private ArrayList<Player> playerList;           //player list
    private ArrayList<RoleItem> roleItems;          //list of adapter items
    private ArrayList<Player> suspects;             //list of players being under suspect of day's revote

    private BossApplication app;                    //this application

    private NsdServiceInfo mServiceInfo;
    private Master mConnectedRoomMaster;            //connected room creator
    private ArrayList<String> revoteNames;          //list of names of players in revote


    private Player killedPlayer; //killed player

    //Constructor
    private DataCollection(){
        app = BossApplication.boss();
        masterList = new ArrayList<>();
        playerList = new ArrayList<>();
        roleItems = new ArrayList<>();
        suspects = new ArrayList<>();
        revoteNames = new ArrayList<>();
        // One checked flag per entry of the role chooser array. boss() must already be set when
        // this runs.
        mCheckedItems = new boolean[app.getResources().getStringArray(R.array.role_chooser_array).length];

    }

    //                            Methods

    public static DataCollection getDataCollection(){
        if(mDataColl == null){
            mDataColl = new DataCollection();
        }

        return mDataColl;
    }

    public Player getChosenPlayer() {
        return chosenPlayer;
    }

    public ArrayList<String> getRevoteNames(){
        return revoteNames;
    }

    /**
     * Stores a clone, so later changes to the caller's Player do not reach chosenPlayer. If
     * cloning fails, the previous value stays.
     */
    public void setChosenPlayer(Player chosenPlayer) {
        if(chosenPlayer == null){
            this.chosenPlayer = null;
        } else {
            try {
                this.chosenPlayer = (Player) chosenPlayer.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveServerOS(ObjectOutputStream os){
        this.serverOutStream = os;
    }

    public ArrayList<Player> getSuspects(){
        return suspects;

    }

    public ObjectOutputStream getServerOutStream(){
        return serverOutStream;
    }

    /**
     * Adds peer to the list of peers. It also notifies listeners after adding.
     * @param master found peer or room creator
     */
    public void addToMasters(Master master){
        // A duplicate name is skipped unless the master is reconnecting. A reconnect is added
        // anyway, so two entries can share a name.
        if(!isMasterAlreadyExists(master.getMasterName()) || master.isReconnect()) {
            masterList.add(master);
            sendInformingIntent(Keys.PEER_FOUND_BROADCAST);
        }
    }

    public boolean isMasterAlreadyExists(String masterName){
        for (Master master : masterList){
            if(master.getMasterName().equals(masterName)){
                return true;
            }
        }
        return false;
    }

    /**
     * put() replaces any stream stored earlier under the same name.
     */
    public void savePlayerOOS(String playerName, ObjectOutputStream playerOOS){
        this.playerOOS.put(playerName, playerOOS);
    }

    public ObjectOutputStream getPlayerOOS(String playerName){
        return playerOOS.get(playerName);
    }

    public void resetPlayerOutputStream(String playerName, ObjectOutputStream oos) {
        this.playerOOS.put(playerName, oos);
    }

    /**
     * Gets players whose mask matches both the role flag and the player flag
     * @param roleFlag bit mask of roles
     * @param playerFlag bit mask of player states
     * @return players with specified role flag
     *
     */
    public ArrayList<Player> getRolePlayerList(int roleFlag, int playerFlag){
        ArrayList<Player> players = new ArrayList<>();
        for (Player p :
                playerList) {
            // A player must share a bit with each flag. Example with flags 3 and 48: mask 0x12
            // passes (3&0x12=2, 48&0x12=16), while mask 0x03 fails the second test.
            if((roleFlag & p.getMask()) > 0 && (playerFlag & p.getMask()) > 0){
                players.add(p);
            }
        }

        return players;
    }

    public ArrayList<Player> getPlayerListWithoutCreator(){
        ArrayList<Player> players = new ArrayList<>();
        for (Player p :
                getRolePlayerList(RoleMasks.ALL_EXCEPT_WATCHERS, Player.Condition.ALL)) {
            if(!p.isRoomCreator()){
                players.add(p);
            }
        }

        return players;
    }

    public void saveMaster(Master master){
        this.mConnectedRoomMaster = master;
    }

    public Master getSavedMaster(){
        return mConnectedRoomMaster;
    }

    /**
     * Adds player into list
     * @param player specified player for adding
     */
    public void addToPlayers(Player player){
        playerList.add(player);
        sendInformingIntent(Keys.PLAYER_STATUS_CHANGED_BROADCAST);

    }

    public void addToSuspects(String name, boolean byOne){
        suspects.add(new Player(name, -1));
    }

    public void onRolesSent(ArrayList<Role> roles){
        // Roles are matched to players by position. roles needs at least playerList.size() entries
        // in player order, and the account must be loaded.
        for (int i = 0; i < playerList.size(); i++) {
            Player p = playerList.get(i);
            p.setRole(roles.get(i));
            if(p.getName().equals(AccountManager.getInstance().getAccount().getUserName())){
                // saveRole() also broadcasts "startCard" on non-creator devices.
                saveRole(roles.get(i));
            }
        }
    }

    /**
     * Simply changes a player role in data arrayList
     * @param player with new role
     */
    public void setPlayerRole(Player player){
        // Every entry with that name is updated, not just the first.
        for (Player p :
                playerList) {
            if(p.getName().equals(player.getName())){
                p.setRole(player.getRole());
            }
        }
    }

    /**
     * Gets peer list
     * @return peer list of maintainers
     */
    public ArrayList<Master> getMasterList(){
        return masterList;
    }

    /**
     * Gets player list
     * @return list of players
     */
    public ArrayList<Player> getPlayerList(){
        return playerList;
    }

    /**
     * Removes specified peer if there is such in master list and notifies listeners
     * @param master room maintainer to delete
     */
    public void removeFromMasterList(Master master){
        if(masterList.remove(master)){
            sendInformingIntent(Keys.PEER_FOUND_BROADCAST);
        }

    }

    /**
     * Turns specified player into a watcher if there is such in player list
     * @param playerToRemove player to turn into a watcher
     */
    public void removePlayer(Player playerToRemove){
        // The player stays in the list, matched by equals(), and only gets role mask 4 (watcher).
        int removedPlayerIndex = playerList.indexOf(playerToRemove);

        if(removedPlayerIndex != -1){
            playerList.get(removedPlayerIndex).setRole(new Role(RoleMasks.WATCHER,
                    app.getString(R.string.watcher)));
        }
    }

    public void deletePlayer(Player player){
        // Unlike removePlayer(Player), this drops the entry and broadcasts the same action as
        // addToPlayers().
        playerList.remove(player);
        app.sendBroadcast(new Intent(Keys.PLAYER_STATUS_CHANGED_BROADCAST));
    }

    public void saveSuspects(ArrayList<Player> players){
        // Replaces the list reference. A list got earlier from getSuspects() is no longer the one
        // stored.
        this.suspects = players;
    }

    /**
     * Clears all collected data
     */
    public void clear(){
        // The current role, chosen and killed players, server stream and move index are kept.
        getPlayerList().clear();
        getRevoteNames().clear();
        getSuspects().clear();
        masterList.clear();
        mConnectedRoomMaster = null;
        roleItems.clear();
        resetRoleItems();
        playerOOS.clear();
    }

    /**
     * Adds selected role item to items
     * @param item role item
     */
    public void addRoleItem(RoleItem item){
        roleItems.add(item);
    }

    public ArrayList<RoleItem> getRoleItems() {
        return roleItems;
    }

    public int getRoleItemAmountByMask(int flag){
        int roleItemAmount = 0;
        for (RoleItem item :
                roleItems) {
            if((item.getMask() & flag) > 0){
                // Returns the amount of the first matching item only, not a sum. Returns 0 when
                // nothing matches.
                roleItemAmount = item.getAmount();
                break;
            }
        }

        return roleItemAmount;

    }

    public ArrayList<RoleItem> getRoleItemsWithoutCitizen(){
        ArrayList<RoleItem> roleItemArray = new ArrayList<>();
        for (RoleItem item : roleItems) {
            if(item.getType() != ROLE_CITIZEN){
                roleItemArray.add(item);
            }
        }

        return roleItemArray;

    }

    public void removeFromRoleItems(int type){
        // Matches are collected first, because removing during the first loop would throw
        // ConcurrentModificationException. One broadcast is sent per removed item.
        ArrayList<RoleItem> roleItemsToDestroy = new ArrayList<>();
        for (RoleItem item :
                roleItems) {
            if(item.getType() == type){
                roleItemsToDestroy.add(item);
            }
        }
        for (RoleItem itemToDestroy :
                roleItemsToDestroy) {
            if(roleItems.remove(itemToDestroy)){
                sendInformingIntent(Keys.PLAYER_STATUS_CHANGED_BROADCAST);
            }
        }
    }

    public void saveRole(Role role) {
        mRole = role;
        if(!MyDevice.getInstance().isRoomCreator()){
            sendInformingIntent(Keys.START_CARD_ACTIVITY_BROADCAST);
        }
    }

    public Role getRole(){
        return mRole;
    }

    public void setRole(Role role){
        mRole = role;
    }

    /**
     * Broadcasts an intent with the given action so that interested
     *   receivers learn about new data arrival
     * @param intentAction action of the broadcast intent
     */
    public void sendInformingIntent(String intentAction){
        Intent intent = new Intent(intentAction);

        app.sendBroadcast(intent);
    }

    /**
     * Searches player by name in playerList
     * @param name of the player to find
     * @return specified player or null if there is no such
     */
    public Player findPlayerByName(String name){
        for (Player player :
                playerList) {
            if(player.getName().equals(name)){
                return player;
            }
        }

        return null;
    }

    public int getRolePictureId(){
        int roleImgResourceId;

        // Needs a role set via saveRole() or setRole(). Masks other than 1 and 2 get the fallback
        // image.
        switch (getRole().getMask()){
            case RoleMasks.MASK_MAFIA:
                roleImgResourceId = R.drawable.mafia_card_cover;
                break;
            case RoleMasks.MASK_CITIZEN:
                roleImgResourceId = R.drawable.civilian_card_cover;
                break;
            default:
                roleImgResourceId = R.drawable.androidlogo;
                break;
        }

        return roleImgResourceId;
    }

    public int getNumberOfRoles() {
        int counter = 0;
        for (RoleItem item :
                roleItems) {
            // Sums over all items. Amounts 2 and 5 give 7.
            counter += item.getAmount();
        }

        return counter;
    }

    public void resetRoleMoveIndex(){
        mRoleMoveIndex = 0;
    }

    public void incrementRoleMoveIndex(){
        mRoleMoveIndex++;
    }

    /**
     * Gets index of the role making its night move
     * @return current role move index
     */
    public int getRoleMoveIndex(){
        return mRoleMoveIndex;
    }

    public Player getKilledPlayer(){
        return killedPlayer;
    }

    public void setKilledPlayer(Player killedPlayer){
        this.killedPlayer = killedPlayer;
    }

    public void setKilledPlayer(String name){
        // Stores null when no player has that name.
        setKilledPlayer(findPlayerByName(name));
    }

    public void removePlayer(String name){
        // An unknown name passes null to remove(), which changes nothing.
        playerList.remove(findPlayerByName(name));
    }

    public void resetRoleItems() {
        for (int i = 0; i < mCheckedItems.length; i++) {
            mCheckedItems[i] = false;
        }

        roleItems.clear();
    }

    public boolean[] getCheckedItems(){
        return mCheckedItems;
    }

    public void changeCheckedItemsList(boolean isChecked, int which) {
        // Only indices ROLE_MAFIA and ROLE_CITIZEN are stored. Any other index is ignored.
        switch (which) {
            case ROLE_MAFIA:
                mCheckedItems[ROLE_MAFIA] = isChecked;
                break;
            case ROLE_CITIZEN:
                mCheckedItems[ROLE_CITIZEN] = isChecked;
                break;
        }
    }

    private Resources getResources(){
        return BossApplication.boss().getResources();
    }

    public String getRandomBotName() {
        // Numbered from the current count: two matching players give "Bot 3". After a removal a
        // name can repeat.
        int number = getRolePlayerList(RoleMasks.ALL, Player.Condition.IS_BOT).size() + 1;
        return "Bot " + number;
    }
}
