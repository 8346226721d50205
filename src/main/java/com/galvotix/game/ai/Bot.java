/*
 * Values every place of every bone in the current player's hand and queues the best one after a
 * 100 ms delay, or else a draw, or nothing at all. What HARD knows of opponents is built from
 * their passes and draws, and it is dropped whenever the game's bones array changes.
 */
package com.galvotix.game.ai;

import com.galvotix.game.Bone;
import com.galvotix.game.BonePosition;
import com.galvotix.game.BoneTree;
import com.galvotix.game.DominoGame;
import com.galvotix.game.Move;
import com.galvotix.game.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

/**
 * Plays a bot player's turns at the game's bot level. EASY picks any legal move at random. HARD
 * plays the heaviest bone, but first a move that leaves an end pip that an opponent is known to lack.
 */
public class Bot {

	private static final int DELAY_MS = 100;

	private final Random random = new Random();
	// The end pips that each opponent is known to lack in this round.
	private final HashMap<Player, HashSet<Integer>> lacking = new HashMap<Player, HashSet<Integer>>();
	private Bone[] roundBones;

	/**
	 * Queues this bot's move when it is the current player; runs on the queue thread.
	 */
	public void play(DominoGame game) {
		Player self = game.getCurrentPlayer();
		boolean easy = game.getBotLevel() == BotLevel.EASY.toInt();
		Move.BoneMove choice = null;
		// Lower than any value computed below, so the first candidate is always taken.
		int choiceValue = Integer.MIN_VALUE;

		forgetOldRound(game);

		for (Bone bone : game.getBones(self)) {
			for (BonePosition pos : game.getBonePositions(bone)) {
				int value;

				if (easy) {
					// A random non-negative value, so the strict comparison below picks a
					// candidate at random.
					value = this.random.nextInt(Integer.MAX_VALUE);
				} else {
					// pos.pip is the pip the bone joins by, so the other half becomes the new end:
					// 6-4 joining by 4 leaves 6, and a double leaves its own pip.
					int pipLeft = (bone.pipA == pos.pip) ? bone.pipB : bone.pipA;
					// The 100 outweighs any pip count, which is at most 12: a 3-3 leaving a lacked
					// 3 is worth 106, while a 5-3 leaving 5 is worth 8.
					value = (isLacked(pipLeft) ? 100 : 0) + bone.getPipCount();
				}

				// The comparison is strict, so among equal values the first one stays.
				if (value > choiceValue) {
					choiceValue = value;
					choice = new Move.BoneMove(self, bone, pos);
				}
			}
		}

		ArrayList<Move> queueMoves = new ArrayList<Move>();
		queueMoves.add(new Move.DelayMove(DELAY_MS));

		if (choice != null) {
			queueMoves.add(choice);
		} else if (game.isDrawAllowed(self) && (game.getBonesAvailable() > 0)) {
			queueMoves.add(new Move.DrawMove(self.id, false));
		} else {
			// With nothing to play or draw, not even the delay is queued.
			return;
		}

		game.getQueue().enqueue(queueMoves);
	}

	/**
	 * Another player drew during play, so that player lacked every open end. The bone is not looked
	 * at: a bot does not see an opponent's hand.
	 */
	public void onBoneDrawn(DominoGame game, Player bot, Bone bone) {
		remember(game, game.getCurrentPlayer());
	}

	public void onPlayerPassed(DominoGame game, Player player) {
		remember(game, player);
	}

	private void remember(DominoGame game, Player player) {
		forgetOldRound(game);

		HashSet<Integer> pips = this.lacking.get(player);
		if (pips == null) {
			pips = new HashSet<Integer>();
			this.lacking.put(player, pips);
		}

		for (BoneTree tree : game.getBoneTrees()) {
			// Arms with no end, marked -1, are skipped; with ends of 6 and 3 this adds 6 and 3 to
			// the set.
			if ((tree != null) && (tree.getEndPip() >= 0)) {
				pips.add(tree.getEndPip());
			}
		}
	}

	private boolean isLacked(int pip) {
		for (HashSet<Integer> pips : this.lacking.values()) {
			if (pips.contains(pip)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each round deals a new set of bones, so what was known of an older set is dropped.
	 */
	private void forgetOldRound(DominoGame game) {
		if (game.getBonesArray() != this.roundBones) {
			this.lacking.clear();
			this.roundBones = game.getBonesArray();
		}
	}
}
