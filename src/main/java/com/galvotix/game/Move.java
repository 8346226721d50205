/*
 * Moves name players by id and bones by pips, and the game looks these up when the queue applies
 * the move. Only DrawMove's pips can change after a move is built.
 */
package com.galvotix.game;

/**
 * The moves that the GameQueue applies, in order, on its thread.
 */
public abstract class Move {

	public static class DelayMove extends Move {
		public final int ms;

		public DelayMove(int ms) {
			this.ms = ms;
		}
	}

	/**
	 * Pips -2/-2 draw a bone at random from the stock.
	 */
	public static class DrawMove extends Move {
		public final long playerId;
		public final boolean forced;
		/**
		 * Public and not final, unlike the other fields, so the pips can be set after the move is
		 * built.
		 */
		public int pipA = -2;
		public int pipB = -2;

		public DrawMove(long playerId, boolean forced) {
			this.playerId = playerId;
			this.forced = forced;
		}
	}

	public static class StatusMove extends Move {
		public final int status;

		public StatusMove(int status) {
			this.status = status;
		}
	}

	/**
	 * Carries no data: GameQueue chooses the opener itself.
	 */
	public static class DealEndMove extends Move {
	}

	public static class FirstPlayerMove extends Move {
		public final long playerId;

		public FirstPlayerMove(long playerId) {
			this.playerId = playerId;
		}
	}

	/**
	 * Pip1 is the bone played, pip2 the bone it joins (-1/-1 at the opening).
	 */
	public static class BoneMove extends Move {
		public final long playerId;
		public final int dirIndex;
		public final int pip1A;
		public final int pip1B;
		public final int pip2A;
		public final int pip2B;
		/**
		 * No constructor sets it, so every BoneMove carries false.
		 */
		public final boolean forced = false;

		public BoneMove(Player player, Bone bone, BonePosition position) {
			this.playerId = player.id;
			this.dirIndex = position.direction.toInt();
			this.pip1A = bone.pipA;
			this.pip1B = bone.pipB;
			// BoneTree.getPositionFor always fills attachTo, so its positions give real pips here;
			// only a null attachTo gives -1/-1. Worked: a 6-2 joining a first bone of 6-6 records
			// 6/6.
			this.pip2A = (position.attachTo != null) ? position.attachTo.pipA : -1;
			this.pip2B = (position.attachTo != null) ? position.attachTo.pipB : -1;
		}
	}

	public static class PlayerLeaveMove extends Move {
		public final long playerId;

		public PlayerLeaveMove(long playerId) {
			this.playerId = playerId;
		}
	}

	public static class PassMove extends Move {
		public final long playerId;

		public PassMove(long playerId) {
			this.playerId = playerId;
		}
	}

	public static class NextRoundMove extends Move {
	}
}
