/*
 * Runs the host's side of voting and of the night. Voting starts with onStartVote, and every vote,
 * from a person or a bot, then calls calculateVotes. After one call per non-watcher,
 * calculateVotes asks the Calculator for the leading suspects and branches into a revote, the
 * removal of a player or a game-over broadcast. The night runs on background threads. PreNight
 * opens the first role move, and that role move reports its target through onRoleActionEnd.
 * NightSecondPart then records the target as a Victim, advances the role-move index shared in
 * DataCollection, and either opens the next role or applies every recorded victim action.
 */
package ru.zennorix.mafiamultiplayer.GameProcess;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.Core.SignalSender;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Role;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.Calculator;
import ru.zennorix.mafiamultiplayer.Tools.Keys;
import ru.zennorix.mafiamultiplayer.Tools.SoundManager;

public class GameActionProcessor {

	/**
	 * Leaders from the last count; kept so that onPlayerChosen can reset their votes and onRevote
	 * can resend them.
	 */
	private ArrayList<Player> mSuspects;
	private static GameActionProcessor gameActionProcessor;
	private Player mMainSuspect;
	/**
	 * Votes counted so far in the current round; set to zero by onStartVote and whenever a round
	 * ends.
	 */
	private int playersVoted;
	private Calculator calculator = Calculator.getCalculator();
	private SignalSender signalSender = SignalSender.getSender();
	private DataCollection dataCollection = DataCollection.getDataCollection();
	private BossApplication app =  BossApplication.boss();
	private ArrayList<BaseRoleMove> mRoleMoves = new ArrayList<BaseRoleMove>();
	private SoundManager mSoundManager = SoundManager.getSoundManager();
	/**
	 * Targets recorded during the current night, in role-move order; cleared when PreNight starts
	 * and applied only after the last role move.
	 */
	private ArrayList<Victim> mVictims = new ArrayList<Victim>();
	
	
	private GameActionProcessor() {
		initRoleMoves();
	}
	

	/**
	 * The single instance is created on the first call and reused afterwards; its constructor
	 * fills the role-move list.
	 */
	public static GameActionProcessor getGameActionProcessor() {
		if (gameActionProcessor == null) {
			gameActionProcessor = new GameActionProcessor();
		}
		return gameActionProcessor;
	}
	
	public ArrayList<Victim> getVictims() {
		return mVictims;
	}
	
	
	public ArrayList<BaseRoleMove> getRoleMoves() {
		return mRoleMoves;
	}
	
	
	private void initRoleMoves() {
		mRoleMoves.add(new MafiaRoleMove());
		mRoleMoves.add(null);
	}
	
	
	/**
	 * Called once per vote. With N non-watchers, the first N-1 calls only increment the counter
	 * and call N ends the round: for N = 5, playersVoted goes from 0 to 4, then the fifth call
	 * finds 4 not below 4, resets it and evaluates the result.
	 */
	public void calculateVotes() {
		if (playersVoted < dataCollection.getRolePlayerList(RoleMasks.ALL_EXCEPT_WATCHERS, Player.Condition.ALL)
				.size() - 1) {
			playersVoted++; 	
		} else {
			playersVoted = 0;
			onVotingEnded(calculateResult());
		}
	}

	private boolean isMafiaDetected(Player suspect) {
		return suspect.getRole().getMask() == RoleMasks.MASK_MAFIA;
	}

	/**
	 * Returns citizens-won only when the suspect is mafia and exactly one mafia remains; in every
	 * other case the suspect is simply chosen.
	 */
	private int isLastMafiaDetected(Player suspect, int mafiasLeft) {
		return suspect.getRole().getMask() != RoleMasks.MASK_MAFIA
				|| mafiasLeft != 1 ? VoteResults.RESULT_PLAYER_CHOSEN
				: VoteResults.RESULT_CITIZEN_WON;
	}


	/**
	 * Any count other than exactly one leader, whether a tie or no leader at all, forces a revote.
	 */
	private int calculateResult() {
		mSuspects = calculator.calculateVotesAgainstMafia();
		if (mSuspects.size() != 1) {
			return VoteResults.RESULT_REVOTE;
		}
		mMainSuspect = mSuspects.get(0);
		return onFinalSuspectDetermined();
	}

	private class VoteResults {

		public static final int RESULT_CITIZEN_WON = 1;
		public static final int RESULT_MAFIA_WON = 0;
		public static final int RESULT_PLAYER_CHOSEN = 2;
		public static final int RESULT_REVOTE = 3;

	}

	private void onVotingEnded(int resultCode) {
		switch (resultCode) {
		case VoteResults.RESULT_MAFIA_WON: {
			onMafiaWon();
			break;
		}
		case VoteResults.RESULT_PLAYER_CHOSEN: {
			onPlayerChosen();
			break;
		}
		case VoteResults.RESULT_REVOTE: {
			onRevote();
			break;
		}
		case VoteResults.RESULT_CITIZEN_WON: {
			onCitizenWon();
			break;
		}
		}
	}

	/**
	 * Publishes the chosen player to everyone, removes them and clears the leaders' votes. If the
	 * chosen player is the local account, the pack for the room creator is swapped for a personal
	 * one and the local role becomes watcher.
	 */
	private void onPlayerChosen() {
		dataCollection.setChosenPlayer(mMainSuspect);
		Log.d("MAINSUSPECTROLE","(server side) mainSuspectRole is " + mMainSuspect.getRole().getName());
		MessagePack pack = new MessagePack(mMainSuspect,	Keys.PLAYER_CHOSEN_BROADCAST, new MessageMask(RoleMasks.ALL_ROLES,MessageMask.PLAYER_CHOSEN));
		signalSender.sendMessage(pack);
		onPlayerRemove(mMainSuspect);
		resetVotesAgainst(mSuspects);
		if(mMainSuspect.getName().equals(AccountManager.getInstance().getAccount().getUserName())) {
			pack = new MessagePack(mMainSuspect, Keys.YOU_WERE_CHOSEN_BROADCAST, new MessageMask(RoleMasks.ALL_ROLES,MessageMask.PLAYER_CHOSEN));
			dataCollection.setRole(new Role(RoleMasks.WATCHER,
					BossApplication.boss().getString(
							R.string.watcher)));
		}
		signalSender.sendMessageToRoomCreator(pack);
	}

	/**
	 * Clears the votes of the whole player list, so that the bot votes cast next count from zero;
	 * bots then choose only among the tied suspects.
	 */
	private void onRevote() {
		MessagePack pack = new MessagePack(
				mSuspects,
				Keys.REVOTE_PLAYERS_BROADCAST,
				new MessageMask(RoleMasks.ALL_ROLES, MessageMask.REVOTE_PLAYERS));
		resetVotesAgainst(dataCollection.getPlayerList());
		sendStartVotingSignalToBots(mSuspects);
		signalSender.sendMessage(pack);
		dataCollection.saveSuspects(mSuspects);
		signalSender.sendMessageToRoomCreator(pack);
	}

	private void onMafiaWon() {
		sendSignal(new MessagePack(null,
				Keys.GAME_OVER_MAFIA_WON_BROADCAST, new MessageMask(RoleMasks.ALL_ROLES,
						MessageMask.GAME_OVER_MAFIA_WON)));
	}

	private void onCitizenWon() {	
		sendSignal(new MessagePack(null, Keys.GAME_OVER_CITIZENS_WON_BROADCAST, new MessageMask(RoleMasks.ALL_ROLES, MessageMask.GAME_OVER_CITIZENS_WON)));
	}

	/**
	 * Counts are taken before the chosen player leaves, so harmlessLeft - 1 is the citizen count
	 * after removal. With 2 mafia, 4 citizens and an innocent suspect, isMafiaWon(3, 2) gives 200
	 * / 3 = 66 > 50, so mafia wins; with 5 citizens it gives 200 / 4 = 50, which is not above 50,
	 * so the player is chosen.
	 */
	private int onFinalSuspectDetermined() {
		int mafiasLeft = dataCollection.getRolePlayerList(
				RoleMasks.MASK_MAFIA, Player.Condition.ALL).size();
		int harmlessLeft = dataCollection.getRolePlayerList(
				RoleMasks.MASK_CITIZEN, Player.Condition.ALL).size();
		return isMafiaDetected(mMainSuspect) ? isLastMafiaDetected(mMainSuspect,
				mafiasLeft) : isMafiaWon(harmlessLeft - 1, mafiasLeft) ? VoteResults.RESULT_MAFIA_WON
				: VoteResults.RESULT_PLAYER_CHOSEN;
	}
	
	/**
	 * The counter is reset before any vote arrives, because the bot votes cast inside
	 * sendStartVotingSignalToBots already call calculateVotes.
	 */
	public void onStartVote() {
		playersVoted = 0;
		
		signalSender.sendMessage(new MessagePack(null, Keys.START_VOTE_BROADCAST, new MessageMask(RoleMasks.ALL_ROLES, MessageMask.START_VOTE)));
		sendStartVotingSignalToBots(dataCollection.getRolePlayerList(RoleMasks.ALL_EXCEPT_WATCHERS, Player.Condition.ALL));
		sendStartVotingSignalToRoomCreator();
	}

	private void sendStartVotingSignalToRoomCreator() {
		signalSender.sendMessageToRoomCreator(new MessagePack(null, Keys.START_VOTE_BROADCAST, new MessageMask(RoleMasks.ALL_ROLES, MessageMask.START_VOTE)));
	}


	/**
	 * Each bot picks a random entry from the given list and falls back to the first entry if it
	 * drew itself. The vote goes to the matching object in the main player list, found by equals,
	 * and is counted through calculateVotes, so bot votes can end the round. The list must be
	 * non-empty whenever a bot exists, since Random.nextInt rejects zero.
	 */
	private void sendStartVotingSignalToBots(ArrayList<Player> playersToVoteAgainst) {
		ArrayList<Player> bots = dataCollection.getRolePlayerList(RoleMasks.ALL_EXCEPT_WATCHERS,
				Player.Condition.IS_BOT);
		int numberOfPlayers = playersToVoteAgainst.size();
		Random random = new Random();
		for (int i = 0; i < bots.size(); i++) {
			int indexOfSuspect = random.nextInt(numberOfPlayers);
			Player suspect = playersToVoteAgainst.get(indexOfSuspect);
			if (bots.get(i).equals(suspect)) {
				suspect = playersToVoteAgainst.get(0);
			}
			Player suspectFromPlayerList = dataCollection.getPlayerList()
					.get(dataCollection.getPlayerList().indexOf(suspect));
			suspectFromPlayerList.incrementVotesAgainst();
			suspectFromPlayerList.incrementSuspectedCount();
			calculateVotes();
		}
	}

	public void resetVotesAgainst(ArrayList<Player> mafias) {
		for (Player mafia : mafias) {
			mafia.resetVotesAgainst();
		}

	}

	/**
	 * Computes an integer percentage of mafia relative to the given player count; only strictly
	 * more than half means a mafia win, so exactly 50 does not.
	 */
	private boolean isMafiaWon(int playersCount, int mafiaCount) {
		int calculationResult = mafiaCount * 100 / playersCount;
		Log.d("mafiawin", "calculation result = "
				+ String.valueOf(calculationResult) + " playersCount = "
				+ String.valueOf(playersCount) + "  mafias = "
				+ String.valueOf(mafiaCount));
		return calculationResult > 50;
	}

	/**
	 * Sends the pack to remote players and also fires the same broadcast key locally.
	 */
	private void sendSignal(MessagePack msgPck) {
		signalSender.sendMessage(msgPck);
		app.sendBroadcast(new Intent(msgPck.getBroadcast()));
	}

	private void onPlayerRemove(Player playerToRemove) {
		dataCollection.removePlayer(playerToRemove);
		app.sendBroadcast(new Intent(Keys.PLAYER_STATUS_CHANGED_BROADCAST));
	}

	private static void makeToast(int stringResource) {
		Toast.makeText(BossApplication.boss(), BossApplication.boss().getString(stringResource), Toast.LENGTH_SHORT).show();
	}
	
	public void startNight() {
		new PreNight().start();
		
	}
	
	/**
	 * Night steps run on these threads. waitFor blocks on the thread's own monitor for the given
	 * number of milliseconds, and an interrupt only prints its trace, so the step continues early.
	 */
	class BaseNightThread extends Thread {
		
		protected void waitFor(long time) {
			try {
			
					synchronized (this) {
						wait(time);
					}
			
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		
		}
		
		protected void playSound(int soundID, long waitTime) {
			mSoundManager.playSound(soundID);
			waitFor(waitTime);
		}
	}
	
	
	/**
	 * Called by a role move once all its players have chosen; the rest of the night continues on a
	 * new thread.
	 */
	public void onRoleActionEnd(Player victim) {
		new NightSecondPart(victim).start();
	}
	
	
	/**
	 * Routes a target choice to the role move at the current role-move index.
	 */
	public void runRoleMoveActionStep(Player victim) {
		BaseRoleMove roleMove = dataCollection.getRoleItemsWithoutCitizen()
				.get(dataCollection.getRoleMoveIndex()).getRoleMove();
		roleMove.actionStep(victim);
	}
	
	
	class PreNight extends BaseNightThread {
		
		/**
		 * Order matters: the victim list and the role-move index are reset before the first role
		 * move reads the index.
		 */
		public void run() {
			mVictims.clear();
			dataCollection.resetRoleMoveIndex();
			nightStartsNotification();
			movePreparationStep();
			super.run();
		}
		
		private void movePreparationStep() {
			// With no non-citizen roles nothing is opened, and the night goes no further than the
			// start sound.
			if(dataCollection.getRoleMoveIndex() < dataCollection.getRoleItemsWithoutCitizen().size()) {
				BaseRoleMove roleMove = dataCollection.getRoleItemsWithoutCitizen()
						.get(dataCollection.getRoleMoveIndex()).getRoleMove();
				roleMove.preparationStep();
			}
		}
		
		private void nightStartsNotification() {
			playSound(SoundManager.INDEX_START_NIGHT_REC, 5000);
		}
	}
	
	class NightSecondPart extends BaseNightThread {
		
		private Player mVictim;
		
		public NightSecondPart(Player victim) {
			mVictim = victim;
		}
		
		
		/**
		 * The current index selects both the sound and the Victim's role move before it is
		 * advanced. After the last role move, every recorded victim action runs on this thread in
		 * recording order, and then the end-of-night sound plays.
		 */
		public void moveActionStep(Player affectedPlayer) {
			dataCollection.getRoleItemsWithoutCitizen()
					.get(dataCollection.getRoleMoveIndex()).getRoleMove().afterActionSound();
			mVictims.add(new Victim(affectedPlayer, dataCollection.getRoleItemsWithoutCitizen()
					.get(dataCollection.getRoleMoveIndex()).getRoleMove()));
			dataCollection.incrementRoleMoveIndex();
			// Следующая роль ходит, либо после последней применяются результаты ночи
			if(dataCollection.getRoleMoveIndex() < dataCollection.getRoleItemsWithoutCitizen().size()) {
				movePreparationStep();
			} else {
				for (Victim victim : mVictims) {
					victim.getOnVictimAction().onVictimAction(victim.getVictim());
				}
				mSoundManager.playSound(SoundManager.INDEX_END_NIGHT_REC);
			}
		}
		
		private void movePreparationStep() {
			BaseRoleMove roleMove = dataCollection.getRoleItemsWithoutCitizen()
					.get(dataCollection.getRoleMoveIndex()).getRoleMove();
			roleMove.preparationStep();
		}
		
		@Override
		public void run() {
			moveActionStep(mVictim);
			super.run();
		}
		
	}

}
