/*
 * Supplies DominoGame's rule methods for both BLOCK and DRAW games, which share this class and
 * differ only by dominoType; each arm is a plain BoneTree.
 */
package com.galvotix.game;

import com.carl.mpclient.GameType;

/**
 * Block and Draw: two arms, RIGHT and LEFT. Block never draws during play; Draw draws while the
 * player has no playable bone. The round's winner scores the pips left in the other hands.
 */
public class BlockGame extends DominoGame {

	public BlockGame(GameType gType, DominoType dType, Player[] players,
			Player localPlayer, int scoreLimit) {
		super(gType, dType, players, localPlayer, scoreLimit);
	}

	@Override
	public BoneTree createBoneTree(Bone bone, Dir dir) {
		return new BoneTree(bone, dir);
	}

	@Override
	protected void prepareRound(Player winner) {
		// Every other player's remaining pips count, compared with the winner by identity: if the
		// loser keeps 2-3 and 2-2, the winner gains 9.
		int pips = 0;

		for (Player player : getPlayers()) {
			if (player != winner) {
				pips += getPipSum(player);
			}
		}

		addScore(winner, pips);
	}

	/**
	 * A single move scores nothing in Block and Draw.
	 */
	@Override
	public void onBonePlaced(Player player, Bone bone) {
	}

	@Override
	public boolean isDrawAllowed(Player player) {
		return (this.dominoType == DominoType.DRAW)
				&& (hasPlayableBone(player) == false);
	}

	@Override
	public Dir[] getDirections() {
		// UP and DOWN are never offered, even when the first bone is a double.
		return new Dir[] { Dir.RIGHT, Dir.LEFT };
	}
}
