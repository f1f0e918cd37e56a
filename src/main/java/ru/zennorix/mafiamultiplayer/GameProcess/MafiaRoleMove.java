/*
 * Mafia's night turn. preparationStep waits six seconds and plays the wake sound, then waits five
 * more and sends the start signal to mafia players, to the room creator when the local role is
 * mafia, and to bot mafias, whose random picks go straight into actionStep. afterActionSound plays
 * the fall-asleep sound between pauses. onVictimAction later either declares a mafia win or, after
 * ten seconds, announces and removes the killed player. Every pause blocks the calling thread on
 * this object's monitor.
 */
package ru.zennorix.mafiamultiplayer.GameProcess;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Random;

import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.Tools.Keys;
import ru.zennorix.mafiamultiplayer.Tools.SoundManager;

public class MafiaRoleMove extends BaseRoleMove {
	
	protected void beforeStartSound() {
		waitForAction(6000);
		mSoundManager.playSound(SoundManager.INDEX_MAFIA_AWAKES_REC);
	}

	protected void sendStartActionNotification() {
		waitForAction(5000);
		onStartMafiaAction();
	}

	protected int getRoleMask() {
		return RoleMasks.MASK_MAFIA;
	}

	protected void onVictimAction(Player victim) {
		if (isMafiaWon()) {
			sendSignal(new MessagePack(null,
					Keys.GAME_OVER_MAFIA_WON_BROADCAST, new MessageMask(RoleMasks.ALL_ROLES,
							MessageMask.GAME_OVER_MAFIA_WON)));
		} else {

			synchronized (this) {
				try {

					wait(10000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}

			mafiaActionResults(victim);
		
		}
	}

	protected void afterActionSound() {
		waitForAction(4000);
		mSoundManager.playSound(SoundManager.INDEX_MAFIA_FALLS_ASLEEP);
		waitForAction(3000);
	}
	
	
	private void onStartMafiaAction() {
		mSignalSender.sendMessage(new MessagePack(null, Keys.START_NIGHT_BROADCAST, new MessageMask(RoleMasks.MASK_MAFIA, MessageMask.START_NIGHT)));
		if(dataCollection.getRole().getMask() == RoleMasks.MASK_MAFIA) {
			sendStartMafiaActionSignalToRoomCreator();
		}
		sendStartMafiaActionSignalToBots();
	}
	
	/**
	 * Each bot mafia draws a random player from the citizen list, which is fetched again on each
	 * pass; a bot that draws itself makes no choice this turn.
	 */
	private void sendStartMafiaActionSignalToBots() {
		ArrayList<Player> mafiaBots = dataCollection.getRolePlayerList(RoleMasks.MASK_MAFIA, Player.Condition.IS_BOT);
		int numberOfPlayers = dataCollection.getRolePlayerList(RoleMasks.MASK_CITIZEN, Player.Condition.ALL).size();
		Random random = new Random();
		for(int i = 0; i < mafiaBots.size(); i++) {
			 int indexOfPlayerToKill = random.nextInt(numberOfPlayers);
			 Player playerToKill = dataCollection.getRolePlayerList(RoleMasks.MASK_CITIZEN, Player.Condition.ALL).get(indexOfPlayerToKill);
			 if(playerToKill.equals(mafiaBots.get(i))) {
				continue;
			 } else {
				actionStep(playerToKill);
			 }
		}	
	}
	
	
	private void sendStartMafiaActionSignalToRoomCreator() {
		mSignalSender.sendMessageToRoomCreator(new MessagePack(null, Keys.START_NIGHT_BROADCAST, new MessageMask(RoleMasks.MASK_MAFIA, MessageMask.START_NIGHT)));
	}
	
	
	/**
	 * Uses the citizen count from before the victim is removed, and is true when one fewer is no
	 * more than half under integer division. With 2 citizens, 1 <= 1 is true; with 3, 2 <= 1 is
	 * false.
	 */
	private boolean isMafiaWon() {
		int harmlessPlayerCount = dataCollection.getRolePlayerList(RoleMasks.MASK_CITIZEN, Player.Condition.ALL).size();
		return harmlessPlayerCount - 1 <= harmlessPlayerCount / 2;
	}

	
	private void sendSignal(MessagePack msgPck) {
		mSignalSender.sendMessage(msgPck);
		BossApplication.boss().sendBroadcast(new Intent(msgPck.getBroadcast()));
	}
	
	private void onPlayerRemove(Player playerToRemove) {
		dataCollection.removePlayer(playerToRemove);
		BossApplication.boss().sendBroadcast(new Intent(Keys.PLAYER_STATUS_CHANGED_BROADCAST));
	}
	
	
	/**
	 * The room creator gets a personal message if the killed player is the local account and a
	 * general one otherwise, and only the general case stores the killed name. Removal comes last,
	 * after both messages are sent.
	 */
	private void mafiaActionResults(Player killedPlayer) {
		String intentForRoomCreator;
		if (AccountManager.getInstance().getAccount()
				.isMe(killedPlayer.getName())) {
			intentForRoomCreator = Keys.YOU_WERE_KILLED_BROADCAST;
		} else {
			intentForRoomCreator = Keys.PLAYER_WAS_KILLED_BROADCAST;
			dataCollection.setKilledPlayer(killedPlayer.getName());
		}
		
		sendSignal(new MessagePack(killedPlayer.getName(), null,
				new MessageMask(RoleMasks.ALL_ROLES, MessageMask.PLAYER_KILLED_TAG)));
		
		mSignalSender.sendMessageToRoomCreator(new MessagePack(null,
				 intentForRoomCreator, new MessageMask(RoleMasks.ALL_ROLES,
						MessageMask.PLAYER_KILLED_TAG)));
		
		onPlayerRemove(killedPlayer);
	}
	
	private void waitForAction(long ms) {
		try {
			synchronized (this) {
				wait(ms);
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}
	
}
