/*
 * Static entry points that pass the start of the night and of voting to the GameActionProcessor
 * singleton; starting a vote first shows a short toast.
 */
package ru.zennorix.mafiamultiplayer.GameProcess;

import android.widget.Toast;

import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.R;

public class GameFlowManager {
	
	public static void startNight() {
		GameActionProcessor.getGameActionProcessor().startNight();
	}
	
	public static void startVoting() {
		makeToast(R.string.on_start_voting);
		GameActionProcessor.getGameActionProcessor().onStartVote();
	}
	
	
	private static void makeToast(int stringResource) {
		Toast.makeText(BossApplication.boss(), BossApplication.boss().getString(stringResource), Toast.LENGTH_SHORT).show();
	}
	
}
