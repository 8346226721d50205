/*
 * Makes one thread apply all of a game's changes. Any thread may add batches of moves; this daemon
 * thread waits for begin(), deals with resetGame(true), then takes moves first in, first out and
 * applies each one outside its lock. The moves list and begun are guarded by this. After each move
 * it calls launchBot, but only when nothing is left queued and the game is running.
 */
package com.galvotix.game;

import com.carl.general.Log;

import java.util.ArrayList;

/**
 * The thread that applies every change of state of one game, one move after another. Moves may be
 * queued from any thread.
 */
public class GameQueue extends Thread {

	private final DominoGame game;
	private final ArrayList<Move> moves = new ArrayList<Move>();
	private boolean begun = false;
	/**
	 * Read and written only on the queue thread, so it needs no lock.
	 */
	private boolean firstDeal = true;
	private long firstPlayerId = -1L;

	public GameQueue(DominoGame game) {
		this.game = game;
		setDaemon(true);
	}

	/**
	 * Starts the thread, which waits for begin() and then deals. A seated player's id opens the
	 * first round; any other id leaves the opening to the highest bone.
	 */
	public synchronized void runDelayed(long firstPlayerId) {
		this.firstPlayerId = firstPlayerId;
		setName("GameQueue " + this.game.getTag());
		// Thread.start throws IllegalThreadStateException on a second call, so a queue can only be
		// started once.
		start();
	}

	/**
	 * Lets the thread deal. Later calls do nothing.
	 */
	public synchronized void begin() {
		this.begun = true;
		notifyAll();
	}

	public synchronized void enqueue(ArrayList<Move> newMoves) {
		// The whole batch is added under the lock, so it stays together: a bot's DelayMove stays
		// directly before its move.
		this.moves.addAll(newMoves);
		notifyAll();
	}

	public void requestTurn(long playerId) {
		ArrayList<Move> queueMoves = new ArrayList<Move>();
		queueMoves.add(new Move.FirstPlayerMove(playerId));
		enqueue(queueMoves);
	}

	public void sendDrawRequest(long playerId, boolean accept) {
		// A refused request queues nothing. An accepted one leaves DrawMove's pips at -2, so the
		// bone is drawn at random.
		if (accept) {
			ArrayList<Move> queueMoves = new ArrayList<Move>();
			queueMoves.add(new Move.DrawMove(playerId, false));
			enqueue(queueMoves);
		}
	}

	@Override
	public void run() {
		try {
			synchronized (this) {
				while (this.begun == false) {
					wait();
				}
			}

			this.game.resetGame(true);

			while (true) {
				Move move;
				synchronized (this) {
					while (this.moves.isEmpty()) {
						wait();
					}
					move = this.moves.remove(0);
				}

				try {
					// Applied without the lock, so a DelayMove's sleep does not block enqueue.
					apply(move);
				} catch (RuntimeException e) {
					Log.error(this.game.getTag(), "Game: queue, "
							+ move.getClass().getSimpleName() + " failed: " + e);
				}

				// Each bot turn is played once, when everything queued has been applied.
				if (isIdle() && (this.game.getStatus() == GameStatus.RUNNING)) {
					this.game.launchBot();
				}
			}
		} catch (InterruptedException e) {
			Log.debug(this.game.getTag(), "Game: queue stopped");
		}
	}

	private synchronized boolean isIdle() {
		return this.moves.isEmpty();
	}

	private void apply(Move move) throws InterruptedException {
		if (move instanceof Move.DelayMove) {
			Thread.sleep(((Move.DelayMove) move).ms);
		} else if (move instanceof Move.DrawMove) {
			this.game.makeMoveDraw((Move.DrawMove) move);
		} else if (move instanceof Move.StatusMove) {
			// A status int outside GameStatus's range throws, so the move is logged as failed.
			this.game.setStatus(GameStatus.byInt(((Move.StatusMove) move).status));
		} else if (move instanceof Move.DealEndMove) {
			// Only the first deal may use the given id; every later deal chooses its opener with
			// setFirstPlayerAfterDraw.
			if (this.firstDeal && isSeated(this.firstPlayerId)) {
				this.game.setCurrentPlayerById(this.firstPlayerId);
			} else {
				this.game.setFirstPlayerAfterDraw();
			}
			this.firstDeal = false;
		} else if (move instanceof Move.FirstPlayerMove) {
			this.game.setCurrentPlayerById(((Move.FirstPlayerMove) move).playerId);
		} else if (move instanceof Move.BoneMove) {
			this.game.makeMoveBone((Move.BoneMove) move);
		} else if (move instanceof Move.PlayerLeaveMove) {
			this.game.playerLeaveGame((Move.PlayerLeaveMove) move);
		} else if (move instanceof Move.NextRoundMove) {
			this.game.restart();
		}
	}

	/**
	 * The default of -1 matches no seat unless some player has that id.
	 */
	private boolean isSeated(long playerId) {
		for (Player player : this.game.getPlayers()) {
			if (player.id == playerId) {
				return true;
			}
		}
		return false;
	}
}
