package ru.zennorix.mafiamultiplayer.GameProcess;

import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;

/**
 * Pairs a night target with the role move that chose it.
 */
public class Victim {
	
	private Player mVictim;
	private BaseRoleMove mRoleActionOnVictim;
	
	public Victim(Player victim, BaseRoleMove roleActionOnVictim) {
		mVictim = victim;
		mRoleActionOnVictim = roleActionOnVictim;
	}
	
	public BaseRoleMove getOnVictimAction() {
		return mRoleActionOnVictim;
	}

	public Player getVictim() {
		return mVictim;
	}

}
