/*
 * Supplies DominoGame's rule methods for Muggins. onBonePlaced totals the open ends over
 * boneTrees, whose slots may be null, and prepareRound pays the round's winner.
 */
package com.galvotix.game;

import com.carl.mpclient.GameType;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Muggins: the first bone is the spinner with four arms, a player draws while holding no playable
 * bone, and open ends that count to a multiple of 5 score. The round's winner scores the pips left
 * in the other hands, rounded to the nearest 5.
 */
public class MugginsGame extends DominoGame {

	public MugginsGame(GameType gType, Player[] players, Player localPlayer,
			int scoreLimit) {
		super(gType, DominoType.MUGGINS, players, localPlayer, scoreLimit);
	}

	@Override
	public BoneTree createBoneTree(Bone bone, Dir dir) {
		return new BoneTree(bone, dir);
	}

	@Override
	protected void prepareRound(Player winner) {
		int pips = 0;

		for (Player player : getPlayers()) {
			if (player != winner) {
				pips += getPipSum(player);
			}
		}

		// Rounds to the nearest 5, halves going up: 13 pips give 15, 12 give 10, and 0 gives 0.
		addScore(winner, (pips + 2) / 5 * 5);
	}

	/**
	 * Counts the open ends after a bone is placed and scores a positive multiple of 5.
	 */
	@Override
	public void onBonePlaced(Player player, Bone bone) {
		int ends = 0;

		for (BoneTree tree : this.boneTrees) {
			if (tree != null) {
				CopyOnWriteArrayList<Bone> bones = tree.getBones();

				if (bones.isEmpty()) {
					// An empty arm shows the first bone's pip on its side; UP and DOWN show nothing.
					if ((tree.getDir() == Dir.RIGHT) || (tree.getDir() == Dir.LEFT)) {
						// With only the first bone down, both of its halves count: a first bone of
						// 6-4 makes 10.
						ends += tree.getEndPip();
					}
				} else {
					// A double at the end counts both halves.
					Bone boneEnd = bones.get(bones.size() - 1);
					// Worked: with a 5-5 spinner, a 3-3 on RIGHT and LEFT still empty count 6 + 5
					// = 11, so nothing is scored.
					ends += (boneEnd.pipA == boneEnd.pipB) ? 2 * boneEnd.pipA
							: tree.getEndPip();
				}
			}
		}

		// Zero open pips is a multiple of 5 but scores nothing.
		if ((ends > 0) && (ends % 5 == 0)) {
			addScore(player, ends);
		}
	}

	@Override
	public boolean isDrawAllowed(Player player) {
		return hasPlayableBone(player) == false;
	}

	@Override
	public Dir[] getDirections() {
		return new Dir[] { Dir.RIGHT, Dir.LEFT, Dir.UP, Dir.DOWN };
	}
}
