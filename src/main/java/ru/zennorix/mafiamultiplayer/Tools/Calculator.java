/*
 * Game arithmetic over the shared DataCollection: finding the most-voted players and checking a
 * role's share of all players. One lazily created instance keeps the DataCollection it found on
 * first use.
 */
package ru.zennorix.mafiamultiplayer.Tools;

import android.util.Log;

import java.util.ArrayList;

import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;

public class Calculator {

    private static Calculator mCalculator;

    private DataCollection dataCollection;

    private Calculator() {
        dataCollection = DataCollection.getDataCollection();
    }

    public static Calculator getCalculator() {
        if (mCalculator == null) {
            mCalculator = new Calculator();
        }
        return mCalculator;
    }

    public ArrayList<Player> calculateVotesAgainstMafia() {

        int i;
        ArrayList<Player> mafias = new ArrayList<>();
        ArrayList<Player> players = dataCollection.getRolePlayerList(RoleMasks.ALL_EXCEPT_WATCHERS, Player.Condition.ALL);
        // Mafia and citizen players of any condition are considered; the list must be non-empty,
        // since get(0) throws otherwise.
        Player mafia = players.get(0);
        Player player;
        for (i = 0; i < players.size(); i++) {
            player = players.get(i);
            // A tie also replaces the leader, so the last player with the top count wins. Example:
            // A=2, B=3, C=3 leaves C, and the second loop adds B, giving [C, B].
            if (player.getVotesAgainst() > mafia.getVotesAgainst() ||
                    player.getVotesAgainst() == mafia.getVotesAgainst()) {
                mafia = player;
            }
        }
        mafias.add(mafia);
        for (i = 0; i < players.size(); i++) {
            if (mafia.getVotesAgainst() == players.get(i).getVotesAgainst() &&
                    !mafia.getName().equals(players.get(i).getName())) {
                mafias.add(players.get(i));
            }
        }
        return mafias;
    }

    public boolean canAddMoreRoleItems(int roleMask, int percentage) {
        boolean canAdd = true;
        int playersCount = dataCollection.getPlayerList().size();
        int dependentItemsCount = dataCollection.getRoleItemAmountByMask(roleMask);
        dependentItemsCount++;
        if (dependentItemsCount != 0) {
            // This is the role's whole-percent share with the new item counted. Example: 6 players
            // with 1 existing item gives 200/6 = 33, which is not above 33, so the item can be
            // added; 2 existing gives 300/6 = 50, which refuses. An empty player list divides by
            // zero.
            int result = (dependentItemsCount * 100) / playersCount;
            Log.d("addMoreRoles", "Result is = " + String.valueOf(result));
            if (result > percentage) {
                canAdd = false;
            }
        }
        return canAdd;
    }

}
