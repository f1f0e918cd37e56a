/*
 * Holds the current player's state key in a single instance that is created on first use.
 */
package ru.zennorix.mafiamultiplayer.GameProcess;

import android.util.Log;

import ru.zennorix.mafiamultiplayer.Tools.Keys;

/**
 * Класс, управляющий состоянием текущего игрока
 */
 
public class GameState {
	
	private int mPlayerActionKey = 0;
	private boolean mIsStateSetBlocked;
	private static GameState mGameState;
	
	private GameState() {
		
	}
	
	public static GameState getGameState() {
		if(mGameState == null) {
			mGameState = new GameState();
		}
		return mGameState;
	}
	
	
	/**
	 * The after-game state is sticky: while it is set, any key other than STATE_START or
	 * INVALID_ZERO is ignored silently, so stray updates cannot move out of it.
	 */
	public void setGameStateKey(int key) {
		// Из состояния 203 выводят только ключи 199 и 0
		if(mPlayerActionKey != Keys.STATE_AFTER_GAME || key == Keys.STATE_START || key == Keys.INVALID_ZERO) {
			Log.d("GAME STATE", "Key to set = " + key + "Current State = " + mPlayerActionKey);
			mPlayerActionKey = key;
		}
	}
	
	public int getGameStateKey() {
		return mPlayerActionKey;
	}

}
