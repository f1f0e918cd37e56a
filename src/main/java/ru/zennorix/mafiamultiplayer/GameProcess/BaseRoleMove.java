/*
 * Template for one role's night turn: preparationStep runs the opening sound and then the start
 * notification, and actionStep collects each target that role's players choose. Once the number of
 * collected choices equals that role's player count, one choice is drawn at random and handed to
 * the GameActionProcessor singleton, which continues the night.
 */
package ru.zennorix.mafiamultiplayer.GameProcess;

import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

import ru.zennorix.mafiamultiplayer.Core.SignalSender;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.Tools.SoundManager;

public abstract class BaseRoleMove {
	
	/**
	 * Choices gathered for the current turn; emptied after each hand-off so the next turn starts
	 * from nothing.
	 */
	private ArrayList<Player> mPlayersAffected = new ArrayList<Player>();
	
	protected DataCollection dataCollection = DataCollection.getDataCollection();
	protected SoundManager mSoundManager = SoundManager.getSoundManager();
	protected SignalSender mSignalSender = SignalSender.getSender();
	
	
	protected abstract int getRoleMask();
	
	
	protected abstract void beforeStartSound();

	protected abstract void sendStartActionNotification();
	
	protected abstract void onVictimAction(Player victim);
	
	protected abstract void afterActionSound();
	
	
	public final void preparationStep() {
		beforeStartSound();
		sendStartActionNotification();
	}
	
	public final void actionStep(Player victim) {
		mPlayersAffected.add(victim);
		Log.d("actionStep", "mPlayersAffected size = " + String.valueOf(mPlayersAffected.size()) + " rolePlayerList size = " + String.valueOf(dataCollection.getRolePlayerList(getRoleMask(), Player.Condition.ALL).size()));
		// Когда все живые игроки роли сделали выбор, берётся случайный из выбранных
		if(mPlayersAffected.size() == dataCollection.getRolePlayerList(getRoleMask(), Player.Condition.ALL).size()) {
			Random ran = new Random();
			// Every entry has the same weight, so a player picked by two of three voters is drawn
			// with a chance of two in three.
			Player affectedPlayer = mPlayersAffected.get(mPlayersAffected.size() <= 1 ? 0 : ran.nextInt(mPlayersAffected.size()));
			GameActionProcessor.getGameActionProcessor().onRoleActionEnd(affectedPlayer);
			mPlayersAffected.clear();
		}
	}

}
