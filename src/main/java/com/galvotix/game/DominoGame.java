/*
 * Runs the shared rules of a double-six domino match for its variants: it deals hands, validates
 * and applies draws and placements, rotates turns, detects round and match ends, and snapshots or
 * restores the board for syncing. Most methods that change the board throw unless they run on a
 * GameQueue thread, and they push follow-up Move lists back into that queue. Shared state is the
 * 28-bone set, the per-player hands kept in step with players, the draw pool with its separate
 * remainingBones counter, and the arms in boneTrees. Subclasses supply arm creation, the placement
 * hook, the draw rule, the arm directions and round preparation. The usual order is resetGame,
 * then setFirstPlayerAfterDraw, then bone and draw moves until endRound queues the next round.
 */
package com.galvotix.game;

import com.carl.general.Log;
import com.carl.mpclient.GameType;
import com.galvotix.game.ai.BotLevel;
import com.galvotix.lib.DominoGameStatusPkg;
import com.galvotix.util.json.JsonHelper;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DominoGame {

	/**
	 * Shared by every game instance; it picks random bones from the pool when a draw names no
	 * specific bone.
	 */
	private static final Random drawRandom = new Random();

	public final GameType gameType;
	public final DominoType dominoType;

	private final Player[] players;
	@SuppressWarnings("unused")
	private Player firstPlayer;
	/**
	 * Stays null until the first round ends. Once set, setFirstPlayerAfterDraw skips the
	 * highest-bone search, and Muggins no longer restricts the opening bone.
	 */
	private Player roundStarter;
	private Player currentPlayer;
	private CopyOnWriteArrayList<Bone>[] playerBones;
	private final int scoreLimit;
	/**
	 * Starts at -1 so getSecondsLeft reports 0 until the first timer reset.
	 */
	private long turnStartMillis = -1L;
	private Player roundWinner;
	@SuppressWarnings("unused")
	private float[][] positions;
	private int botLevel;

	private String tag = "game_tag";

	private ArrayList<Move> moves = new ArrayList<Move>();

	private GameQueue queue;

	private GameStatus status = GameStatus.LOADING;
	private boolean started = false;
	private int passCount = 0;
	/**
	 * Counts bones left to draw. It is kept apart from availableBones and is what canMove and
	 * makeMoveDraw test, and applyGameStatusPkg may overwrite it with the synced count.
	 */
	private int remainingBones;

	private Bone[] bones = new Bone[0];

	/**
	 * One slot per arm, indexed by Dir.toInt(). Slots stay null until the opening bone creates the
	 * arms, so an all-null array means no bone is on the table.
	 */
	protected BoneTree[] boneTrees = new BoneTree[4];

	/**
	 * Undrawn real bones; the random draw picks from here.
	 */
	private CopyOnWriteArrayList<Bone> availableBones = new CopyOnWriteArrayList<Bone>();
	private boolean timerEnabled = false;
	/**
	 * When set, turns are not rotated (passTurn clears the current player), endRoundCheck only
	 * runs when forced, no next round is queued, and handContains accepts any bone for non-local
	 * players.
	 */
	private boolean matchOver = false;
	private boolean resetPending = false;
	private Random shuffleRandom = new Random();

	private final Player localPlayer;

	/**
	 * Copy-on-write, so listeners can be added or removed while a notification loop is running.
	 */
	private CopyOnWriteArrayList<GameListener> listeners = new CopyOnWriteArrayList<GameListener>();
	private TimeoutListener timeoutListener = null;
	private MoveListener moveListener = null;

	public DominoGame(GameType gType, DominoType dType, Player[] players,
			Player localPlayer, int scoreLimit) {

		this.gameType = gType;
		this.dominoType = dType;
		this.players = players;
		this.localPlayer = localPlayer;
		// playerBones is indexed in step with players, and getBones relies on this.
		this.playerBones = new CopyOnWriteArrayList[this.players.length];
		this.scoreLimit = scoreLimit;
		this.status = GameStatus.LOADING;
		this.positions = new float[this.players.length][2];
		// Defaults to HARD until setBotLevel changes it.
		this.botLevel = BotLevel.HARD.toInt();
		// The queue gets a reference back to this game so it can run moves against it.
		this.queue = new GameQueue(this);

		this.tag = gType + " " + dType;

		// init from scrach
		for (int i = 0; i < this.players.length; i++) {
			this.playerBones[i] = new CopyOnWriteArrayList<Bone>();
			this.players[i].setScore(0);
			this.positions[i][0] = 0;
			this.positions[i][1] = 0;
		}

		Log.debug(tag,
				"new " + this.gameType + " " + this.dominoType);
	}

	/**
	 * Only the first call does anything; later calls return at once because of the started flag.
	 */
	public final void start(long playerTurnFirstId) {

		if (this.started) {
			return;
		}

		this.started = true;
		Log.debug(tag, "Game: start game...");

		// Hands the id of the player to start to the queue instead of acting right away.
		this.queue.runDelayed(playerTurnFirstId);
	}

	public synchronized void restart() {
		// A match that is still live gets freshly dealt hands; once matchOver is set, the board is
		// cleared without dealing.
		resetGame(matchOver == false);
	}

	/**
	 * Clears the board, rebuilds the full set and queues the deal. It must run on the queue thread
	 * and not while RUNNING, except in SPECTATE games.
	 */
	public synchronized void resetGame(boolean withBoneSet) {

		if ((Thread.currentThread() instanceof GameQueue) == false) {
			throw new RuntimeException(getTag()
					+ " resetGame() accessed from wrong thread");
		}

		Log.debug(tag, "Game: reset, draw: " + withBoneSet);

		if (gameType != GameType.SPECTATE
				&& getStatus() == GameStatus.RUNNING) {
			throw new RuntimeException("Game: (" + tag
					+ ") reset while RUNNING, this MUST NOT happen");
		}

		// This also resets the turn timer and tells listeners that nobody is on turn.
		setCurrentPlayer(null);

		this.remainingBones = 0;
		resetBones();

		this.availableBones.clear();
		Bone[] newBones = new Bone[28];
		int j = 0;

		// Builds the double-six set with left <= right, one bone per pair: 1+2+...+7 = 28 bones,
		// from 0-0 up to 6-6. The same Bone objects go into both the pool and the bones array, so
		// lookups by identity work across the two.
		for (int right = 0; right <= 6; right++) {
			for (int left = 0; left <= right; left++) {
				Bone bone = new Bone(right, left);
				this.availableBones.add(bone);
				newBones[j] = bone;
				j++;
				this.remainingBones++;
			}
		}
		this.bones = newBones;

		for (int i = 0; i < this.players.length; i++) {
			this.players[i].setRoundScore(0);
			this.playerBones[i].clear();
		}

		ArrayList<Move> queueMoves = new ArrayList<Move>();

		if (withBoneSet) {
			// 2 players get 7 bones each, and 3 or 4 players get 5. Any other player count also
			// falls back to 5.
			int bonesPerPlayer = 5;
			switch (this.players.length) {
			case 2:
				bonesPerPlayer = 7;
				break;
			case 3:
				bonesPerPlayer = 5;
				break;
			case 4:
				bonesPerPlayer = 5;
				break;
			}

			// Deals round-robin, one forced draw per player per pass, each preceded by a 230 ms
			// pause. For 2 players this gives 7 × 2 = 14 draws and 28 queued moves.
			for (int i = 0; i < bonesPerPlayer; i++) {
				for (Player player : this.players) {
					queueMoves.add(new Move.DelayMove(230));
					queueMoves.add(new Move.DrawMove(player.id, true));
				}
			}
		}

		// The status change is queued after the draws, so the deal runs while the status is not
		// yet RUNNING. This keeps makeMoveDraw from ending the round or passing turns during the
		// deal.
		queueMoves.add(new Move.StatusMove(GameStatus.RUNNING.toInt()));
		if (withBoneSet) {
			queueMoves.add(new Move.DealEndMove());
		}

		this.queue.enqueue(queueMoves);
	}

	/**
	 * Without a stored round starter, the player holding the highest bone by isHigherThan opens.
	 * Either way, the choice is queued as a FirstPlayerMove after a 230 ms pause rather than set
	 * directly.
	 */
	public void setFirstPlayerAfterDraw() {

		ArrayList<Move> queueMoves = new ArrayList<Move>();
		Player player = this.roundStarter;

		if (player == null) {
			Bone boneHighest = null;
			for (Player tmpPlayer : getPlayers()) {
				Bone boneTemp = getHighestBone(tmpPlayer);
				if (boneTemp != null) {
					// A strict "higher" test means that on a tie the earlier player in the array
					// keeps the opening.
					if (boneTemp.isHigherThan(boneHighest)) {
						boneHighest = boneTemp;
						player = tmpPlayer;
					}
				} else {
					Log.error(getTag(),
							"Game: setFirstPlayerAfterDraw() boneHighest null for "
									+ tmpPlayer);
				}
			}
			Log.debug(getTag(), "Game: first player " + player
					+ ", highest bone " + boneHighest);
		}

		queueMoves.add(new Move.DelayMove(230));
		queueMoves.add(new Move.FirstPlayerMove(player.id));
		this.queue.enqueue(queueMoves);
	}

	public void startQueue() {
		this.queue.begin();
	}


	/**
	 * Applies one draw and returns false if it is rejected. Forced draws (dealing) skip the
	 * draw-rule and turn checks. The pips in the move choose the bone: -2/-2 means draw a random
	 * bone from the pool, -1/-1 means a placeholder bone that is not in the set, and anything else
	 * names a real bone.
	 */
	public synchronized boolean makeMoveDraw(Move.DrawMove drawMove) {
		boolean res = true;

		if ((Thread.currentThread() instanceof GameQueue) == false) {
			throw new RuntimeException(getTag()
					+ " makeMoveDraw() accessed from wrong thread");
		}

		Bone bone = getBone(drawMove.pipA, drawMove.pipB);
		Player player = getPlayerById(drawMove.playerId);

		if (player == null) {
			Log.error(getTag(), "Game: makeMoveDraw, player "
					+ drawMove.playerId + " not found");
			res = false;
		} else if (this.remainingBones <= 0) {
			Log.error(getTag(), "Game: makeMoveDraw, " + player.name
					+ " could not draw bone, avail list size "
					+ this.availableBones.size());
			res = false;
		} else {

			// These two rejections return directly, so the move is not recorded in moves.
			if (drawMove.forced == false) {
				if (isDrawAllowed(player) == false) {
					Log.error(getTag(), "Game: makeMoveDraw, "
							+ player.name + " draw not allowed");
					return false;
				}

				if (isCurrentPlayer(player) == false) {
					Log.error(getTag(), "Game: makeMoveDraw, "
							+ player.name + " not curr player");
					return false;
				}
			}

			// getBone returns null only for -2/-2, which means the bone is chosen randomly here.
			if (bone == null) {
				bone = this.availableBones.get(drawRandom
						.nextInt(this.availableBones.size()));

				if (bone.isAvailable() && drawMove.forced) {
					// redraw once if the hand already holds two or more available bones
					int availCount = 0;

					for (Bone b : getBones(player)) {
						availCount = b.isAvailable() ? availCount + 1
								: availCount;
					}

					if (availCount >= 2) {
						bone = this.availableBones.get(drawRandom
								.nextInt(this.availableBones.size()));
					}
				}

				// Only the pool list is edited here; remainingBones is decremented separately
				// below.
				this.availableBones.remove(bone);
			} else {
				// A false result is expected for the placeholder bone from getBone(-1,-1), because
				// it never sat in the pool.
				if (this.availableBones.remove(bone) == false) {
					Log.debug(getTag(), "Game: bone "
							+ bone
							+ " was not avail for draw, maybe is dummy bone (MP)?");
				}
			}

			Log.debug(getTag(), "Game: " + player + " draw bone "
					+ bone);

			getBones(player).add(bone);

			this.remainingBones--;
			// Only the drawer's hand changes, so only that hand's availability is recomputed.
			updateBoneAvailability(player);

			// Once the match is over, the remaining turn time is raised to at least 13 s: elapsed
			// is set to 12, so 25 − 12 = 13. With 5 s left it becomes 13; with 20 s left it stays.
			// Otherwise, an enabled timer restarts at the full 25 s after each draw.
			if ((this.matchOver) && (getSecondsLeft() <= 12)) {
				setTurnTimeElapsed(12);
			} else if (this.timerEnabled == true) {
				resetTurnTimer();
			}

			for (GameListener tmpListener : this.listeners) {
				tmpListener.onBoneDraw(player, bone, drawMove.forced);
			}

			// During dealing the status is not yet RUNNING, so bots are not told, the round is not
			// checked and no turn is passed.
			if (getStatus() == GameStatus.RUNNING) {

				// Other bots learn which bone was drawn; the drawer itself is skipped.
				for (Player tmpPlayer : this.players) {
					if ((player != tmpPlayer)
							&& (tmpPlayer.isBot() == true)) {

						tmpPlayer.getBot().onBoneDrawn(this, tmpPlayer, bone);
					}
				}

				if (endRoundCheck(false) == false) {
					// A player who still cannot play or draw after this draw loses the turn as a
					// forced pass.
					if (canMove(player) == false) {
						passTurn(true);
					}
				} 
			} 

			this.moves.add(drawMove);
		}

		return res;
	}

	/**
	 * Places a bone from a hand onto the board and returns false if it is rejected. The move names
	 * the bone (pip1), the bone it joins (pip2, ignored on the opening move) and the arm
	 * direction. Only a position that getBonePositions offers for the bone is accepted.
	 */
	public synchronized boolean makeMoveBone(Move.BoneMove boneMove) {
		boolean res = true;

		if ((Thread.currentThread() instanceof GameQueue) == false) {
			throw new RuntimeException(this.tag
					+ " makeMoveBone() accessed from wrong thread");
		}

		Player player = getPlayerById(boneMove.playerId);
		Dir dir = Dir.byInt(boneMove.dirIndex);
		Bone bone = getBone(boneMove.pip1A, boneMove.pip1B);

		Bone boneTo = null;
		// On the opening move there is nothing to attach to, so boneTo stays null and matches the
		// opening position's null attachTo.
		if (isOpeningMove() == false) {
			boneTo = getBone(boneMove.pip2A, boneMove.pip2B);
		}

		if (player == null) {
			Log.error(this.tag, "Game: makeMoveBone, player "
					+ boneMove.playerId + " not found");
			res = false;

		} else if (bone == null) {
			Log.error(this.tag, "makeMoveBone, boneAdd not found");
			res = false;

		} else if (handContains(player, bone) == false) {
			Log.error(this.tag, "makeMoveBone, bone " + bone
					+ " not found in hand of " + player);
			Log.error(this.tag,
					"GSP: " + JsonHelper.toJson(getGameStatusPkg()));
			res = false;

		} else {
			BonePosition bonePos = null;
			BonePosition[] positions = getBonePositions(bone);

			// The position must join boneTo on the move's arm: arms that are still empty all join
			// the first bone. On the opening move boneTo is null.
			for (BonePosition tmpBonePos : positions) {
				// Identity comparison: boneTo comes from getBone, which returns the same shared
				// Bone objects that the arms hold.
				if (tmpBonePos.attachTo == boneTo) {

					if (tmpBonePos.direction == dir) {
						bonePos = tmpBonePos;
					}
				}
			}

			if (bonePos == null) {
				Log.error(this.tag, "makeMoveBone by " + player
						+ ", no BonePos for " + bone
						+ " adding to " + boneTo + ", first: "
						+ isOpeningMove() + ", avail: " + bone.isPlayable()
						+ ", posAvail size " + positions.length);

				Log.error(this.tag,
						"GSP: " + JsonHelper.toJson(getGameStatusPkg()));

				res = false;
			} else if ((boneMove.forced == false)
					&& (isCurrentPlayer(player) == false)) {
				Log.error(getTag(), "makeMoveBone, " + player
						+ " not curr player");
				res = false;
			} else if (handContains(player, bone) == false) {
				Log.error(getTag(), "makeMoveBone, " + player
						+ " does not have bone " + bone);
				res = false;
			} else if (putBone(bonePos, bone) == true) {
				CopyOnWriteArrayList<Bone> hand = getBones(player);
				// Opponents' hands may hold placeholder bones in place of real ones. If the placed
				// bone is not in the hand, one placeholder is dropped instead so that the hand
				// size still drops by one.
				if (hand.remove(bone) == false) {
					if (hand.isEmpty() == false) {
						Bone boneDummy = hand.remove(0);
						Log.debug(getTag(),
										"makeMoveBone, remove dummy bone "
												+ boneDummy + " from "
												+ player);
					} else {
						Log.error(getTag(),
								"makeMoveBone, could not remove dummy bone from "
										+ player);
					}
				}

				// The variant's hook runs after the bone is in place and out of the hand, and
				// before availability is recomputed.
				onBonePlaced(player, bone);

				// Every hand is refreshed because the open arm ends changed for everyone.
				for (Player tmpPlayer : this.players) {
					updateBoneAvailability(tmpPlayer);
				}

				for (GameListener tmpListener : this.listeners) {
					tmpListener.onBoneMove(player, boneMove);
				}

				// The turn only moves on if the placement did not end the round; a non-forced pass
				// does not record a pass for the player who just moved.
				if (endRoundCheck(false) == false) {
					passTurn(false);
				}

				this.moves.add(boneMove);

			} else {
				Log.error(getTag(),
						"Game: makeMoveBone, bone could not get added");
				res = false;
			}

		}

		return res;
	}

	/**
	 * Puts the bone on the board. The opening bone sits at the origin facing RIGHT, and one arm is
	 * created from it for each variant direction. Any later bone goes onto the arm that
	 * getBoneTreeWithBone finds for the position, and the result is false if no arm is found or
	 * the arm refuses the bone.
	 */
	protected boolean putBone(BonePosition pos, Bone bone) {
		boolean res = true;

		if ((Thread.currentThread() instanceof GameQueue) == false) {
			throw new RuntimeException(getTag()
					+ " putBone() accessed from wrong thread");
		}

		if (isOpeningMove()) {
			bone.setPosition(null, Dir.RIGHT);
			bone.setPosition(0.0F, 0.0F, BoneTree.getRotation(bone, Dir.RIGHT));

			// addBoneTree throws if two directions map to the same slot, so getDirections must
			// return distinct directions.
			for (Dir dir : getDirections()) {
				BoneTree boneTree = createBoneTree(bone, dir);
				addBoneTree(boneTree);
			}

			Log.debug(getTag(), "first bone " + bone + " by "
					+ getCurrentPlayer());
		} else {
			BoneTree tree = getBoneTreeWithBone(pos);

			if (tree == null) {
				res = false;
				Log.error(getTag(), "no tree found for " + bone
						+ ": " + pos.direction + " add error");
			} else if (tree.addBone(bone)) {
				Log.debug(getTag(), "bone " + bone + " added to "
						+ pos.attachTo + " by " + getCurrentPlayer()
						+ " (tree " + tree.getDir() + ", new end "
						+ tree.getEndPip() + ", deg " + bone.getDegree() + ")");
			} else {
				res = false;
				Log.error(getTag(), "error adding bone " + bone
						+ " to tree " + tree.getDir());
			}
		}

		return res;
	}

	/**
	 * Marks a player as gone, passes their turn if they held it, notifies listeners and records
	 * the move. It throws if the round or match has already ended. The forced end-of-round check
	 * then runs only in timed, running games.
	 */
	public synchronized void playerLeaveGame(Move.PlayerLeaveMove playerLeaveMove) {

		if ((Thread.currentThread() instanceof GameQueue) == false) {
			throw new RuntimeException(getTag()
					+ " playerLeaveGame() accessed from wrong thread");
		}

		Player player = getPlayerById(playerLeaveMove.playerId);

		if (player != null) {

			player.leave();
			Log.debug(getTag(), "Game: " + player + " left game");

			if (getCurrentPlayer() == player) {
				passTurn(true);
			}

			for (GameListener listener : this.listeners) {
				listener.onPlayerLeft(player);
			}

			this.moves.add(playerLeaveMove);

			// game end check only if game is (supposed to be) running
			if (getStatus() == GameStatus.ENDED || getStatus() == GameStatus.ROUND_ENDED) {
				throw new RuntimeException("Game: (" + getTag()
						+ "), playerLeaveGame() called while status "
						+ getStatus());
			} else {
				if ((this.timerEnabled) && (getStatus() == GameStatus.RUNNING)) {
					endRoundCheck(true);
				} 
			}
		} else {
			Log.error(getTag(), "Game: player "
					+ playerLeaveMove.playerId + " left, but not found");
		}
	}

	/**
	 * Handles a turn-time expiry reported for a player. Nothing happens unless that player holds
	 * the turn and the game is RUNNING. The timeout listener is always told, but the turn is only
	 * passed here once the match is over.
	 */
	public synchronized void turnTimeExceed(long playerId) {
		Player player = getPlayerById(playerId);

		if (isCurrentPlayer(player)) {
			Log.debug(this.tag, "Game: turn time exceed "
					+ player + ", nr " + player.getNumber());

			if (this.timeoutListener != null) {
				this.timeoutListener.onTimeout(player);
			}

			if (this.matchOver) {
				passTurn(true);
			}
			
		} else {
			Log.debug(this.tag, "Game: " + player
					+ " turnTimeExceed, but not current player");
		}
	}

	/**
	 * Moves the turn to the next player who can act. A forced pass first records a pass for the
	 * current player. Each player found unable to act along the way also records a pass and is
	 * reported to the other bots. There are at most players.length steps, so if nobody can act the
	 * turn stays where the loop leaves it.
	 */
	public void passTurn(boolean forced) {
		Player currentPlayerSaved = getCurrentPlayer();

		if ((forced) && (currentPlayerSaved != null)) {
			broadcastPass(currentPlayerSaved);
		}

		if (this.matchOver == false) {
			// getNextPlayer throws for a player not in the array, so this branch needs a current
			// player to be set.
			Player player = currentPlayerSaved;

			for (int i = 0; i < this.players.length; i++) {
				player = getNextPlayer(player);
				player.pass();

				this.passCount += 1;

				// Example with 4 players and A on turn: B cannot move, so B is recorded as
				// passing, and C can move, so C becomes current.
				if (canMove(player)) {
					setCurrentPlayer(player);
					break;
				}

				Log.debug(this.tag, "Game: " + player.name
						+ " passed " + (player.hasLeft() ? " (left game)" : ""));
				broadcastPass(player);

				for (Player tmpPlayer : this.players) {
					if (player != tmpPlayer) {
						if (tmpPlayer.isBot()) {
							tmpPlayer.getBot().onPlayerPassed(this, player);
						}
					}
				}
			}

		} else {
			setCurrentPlayer(null);
		}
	}

	/**
	 * Tells listeners about the pass and records it as a PassMove in the move history.
	 */
	private void broadcastPass(Player p) {
		for (GameListener l : this.listeners)
			l.onPass(p);
		this.moves.add(new Move.PassMove(p.id));
	}

	/**
	 * Decides whether the round is over and, if so, calls endRound with a reason code, checking in
	 * this order: 2 when at most one player remains, 3 when someone has reached the score limit, 0
	 * when a hand is empty, and 1 when nobody can play or draw. It only runs while the match is
	 * live, unless gameAbort forces it.
	 */
	private boolean endRoundCheck(boolean gameAbort) {
		boolean roundEnd = false;

		if ((gameAbort == true) || (this.matchOver == false)) {
			if (gameAbort == true) {
				Log.debug(getTag(), "Game: force endRoundCheck");
			}

			int playersActive = 0;

			for (Player tmpPlayer : this.players) {
				if (tmpPlayer.hasLeft() == false) {
					playersActive++;
				}
			}

			// The player-count check comes first, so a round left with a single player never
			// reaches the score or hand checks.
			if (playersActive <= 1) {
				roundEnd = true;

				Log.debug(this.tag,
						"Game: endRoundCheck, too few players remain");
				endRound(2);

			} else {

				for (Player tmpPlayer : this.players) {

					if (tmpPlayer.getScore() >= this.scoreLimit) {
						Log.debug(this.tag,
								"Game: endRoundCheck, " + tmpPlayer
										+ " reached score limit "
										+ this.scoreLimit + ", end");
						roundEnd = true;
						endRound(3);

						break;
					}
				}

				if (roundEnd == false) {

					for (Player tmpPlayer : this.players) {
						if (getBones(tmpPlayer).isEmpty() == true) {
							roundEnd = true;

							Log.debug(this.tag,
									"Game: endRoundCheck, " + tmpPlayer
											+ " empty hand");
							endRound(0);
							break;
						}
					}

					if (roundEnd == false) {
						boolean isBlocked = true;

						for (Player tmpPlayer : this.players) {

							if (canMove(tmpPlayer)) {
								isBlocked = false;
								break;
							}
						}

						if (isBlocked) {
							roundEnd = true;

							Log.debug(this.tag,
									"Game: endRoundCheck -> blocked, end");
							endRound(1);
						} else {
							Log.debug(getTag(),
									"Game: endRoundCheck, not blocked nor ended");
						}

					}
				}
			}
		}

		return roundEnd;
	}
	/**
	 * Closes a round with a reason code from endRoundCheck (0 empty hand, 1 blocked, 2 opponents
	 * left, 3 score limit). It throws unless the status is RUNNING or LOADING. It stores the next
	 * starter, prepares the next round except for reason 3, and then either ends the match or
	 * schedules the next round.
	 */
	public void endRound(int reason) {
		if ((getStatus() != GameStatus.RUNNING)
				&& (getStatus() != GameStatus.LOADING)) {
			throw new RuntimeException(this.tag
					+ ", endRound() called while status != RUNNING, is "
					+ getStatus());
		}

		for (Player player : this.players) {
			String bonesCurr = "";

			for (Bone bone : getBones(player)) {
				bonesCurr = bonesCurr + (bonesCurr.length() > 0 ? " " : "")
						+ bone;
			}

			Log.debug(this.tag,
					"endRound, " + player + " bones: " + bonesCurr);
		}

		// The player with the fewest pips starts the next round. setFirstPlayerAfterDraw then
		// skips the highest-bone search, and in Muggins the opening is no longer restricted to the
		// highest bone.
		this.roundStarter = getPlayerWithFewestPips();

		for (GameListener listener : this.listeners) {
			listener.onRoundEnd(this.roundStarter, reason);
		}

		// prepareRound runs before the winner search below, so any score it adds counts toward the
		// limit test.
		if (reason != 3) {
			prepareRound(this.roundStarter);
		}

		Player player = null;
		int scoreMax = 0;

		// Picks the highest score among players still present; ">=" makes the later player in the
		// array win a tie.
		for (Player tmpPlayer : this.players) {

			if ((tmpPlayer.hasLeft() == false)
					&& (tmpPlayer.getScore() >= scoreMax)) {

				scoreMax = tmpPlayer.getScore();
				player = tmpPlayer;
			}
		}

		// reason specific checks (only opponents left...)
		switch (reason) {
		case 2:
			// When the other players have left, the last player still present in array order is
			// the winner, whatever the scores.
			for (Player tmpPlayer : this.players) {
				if (tmpPlayer.hasLeft() == false) {
					player = tmpPlayer;
				}
			}
			Log.debug(this.tag, "ended, opponents left");
			break;
		}

		boolean queueBegin;
		// game end? (score reached)
		if ((player.getScore() >= this.scoreLimit) || (reason == 2)) {
			Log.debug(this.tag, "ended, player win: " + player
					+ ", score " + player.getScore());

			setRoundWinner(player);
			setStatus(GameStatus.ENDED);
			// The queue is started here on the final end, and the next-round moves below are not
			// queued.
			startQueue();
			queueBegin = false;

		} else {
			setStatus(GameStatus.ROUND_ENDED);
			queueBegin = true;
		}

		// notify listeners
		for (GameListener listener : this.listeners) {
			listener.onGameEnd(this, this.roundStarter, reason);
		}

		// A finished round waits 3 s and then queues the move that starts the next round, unless
		// the match was already marked over.
		if ((queueBegin) && (this.matchOver == false)) {
			ArrayList<Move> queueMoves = new ArrayList<Move>();

			queueMoves.add(new Move.DelayMove(3000));
			queueMoves.add(new Move.NextRoundMove());
			this.queue.enqueue(queueMoves);
		}
	}

	/**
	 * Lets the current player's bot take its turn, if the current player is a bot and the game has
	 * not ended.
	 */
	public synchronized void launchBot() {
		if (getStatus() != GameStatus.ENDED) {
			Player currPlayer = getCurrentPlayer();

			if ((currPlayer != null) && (currPlayer.isBot())) {
				Log.debug(getTag(), "Game: launch bot ("
						+ currPlayer.name + ")");
				currPlayer.getBot().play(this);
			}
		}
	}

	public boolean hasPlayableBone(Player player) {
		boolean res = false;

		for (Bone bone : getBones(player)) {
			// Relies on updateBoneAvailability having set each bone's flag for the current board.
			if (bone.isPlayable()) {
				res = true;
				break;
			}
		}

		return res;
	}

	public boolean handContains(Player player, Bone bone) {
		boolean res = true;

		// After the match is over, any bone counts as held by a non-local player, whose hand may
		// only hold placeholders.
		if ((isLocalPlayer(player) == false) && (this.matchOver == true)) {
			res = true;
		} else {
			res = getBones(player).contains(bone);
		}

		return res;
	}

	/**
	 * A player can act if they are still in the game and either may draw from a non-empty pool or
	 * hold a playable bone.
	 */
	private boolean canMove(Player player) {
		boolean canMove = false;

		if (player.hasLeft() == false) {
			if ((isDrawAllowed(player)) && (this.remainingBones > 0)) {
				canMove = true;
			} else if (hasPlayableBone(player)) {
				canMove = true;
			}
		}

		return canMove;
	}

	public boolean isCurrentPlayer(Player player) {
		return (getCurrentPlayer() == player)
				&& (getStatus() == GameStatus.RUNNING);
	}

	/**
	 * Sets each bone in the hand as playable or not. On the opening move in Muggins, only the
	 * highest bone may open the first round; once a round starter exists, or in other variants,
	 * every bone may open. After the opening, a bone is playable if isFree() allows it or it
	 * matches the open end of any arm.
	 */
	private void updateBoneAvailability(Player player) {
		CopyOnWriteArrayList<Bone> hand = getBones(player);

		if (isOpeningMove()) {
			Bone boneHighest = getHighestBone(player);

			for (Bone bone : hand) {
				switch (this.dominoType) {
				case MUGGINS:
					bone.setAvailable((this.roundStarter != null)
							|| (bone == boneHighest));
					break;
				default:
					bone.setAvailable(true);
					break;
				}
			}
		} else {
			for (Bone bone : hand) {
				bone.setAvailable(bone.isFree());
			}

			for (BoneTree tree : this.boneTrees) {
				if (tree != null) {
					int endPip = tree.getEndPip();

					for (Bone bone : hand) {
						if (bone.hasPip(endPip)) {
							bone.setAvailable(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Lists where the bone can go: none if it is not playable, one origin position facing RIGHT
	 * with no attach bone on the opening move, or else one position per arm whose open end matches
	 * a pip of the bone. Example: with arm ends 5, 2 and 3, bone 3-5 gets two positions.
	 */
	public BonePosition[] getBonePositions(Bone bone) {
		ArrayList<BonePosition> availablePositions = new ArrayList<BonePosition>();

		if (bone.isPlayable()) {

			if (isOpeningMove()) {
				availablePositions.add(new BonePosition(0.0F, 0.0F,
						BoneTree.getRotation(bone, Dir.RIGHT), Dir.RIGHT, null,
						-1));
			} else {
				for (BoneTree tree : this.boneTrees) {
					if (tree != null) {
						int endPip = tree.getEndPip();

						if (bone.hasPip(endPip)) {

							BonePosition pos = tree.getPositionFor(bone);

							availablePositions.add(pos);
						}
					}
				}

			}
		}

		return availablePositions
				.toArray(new BonePosition[availablePositions.size()]);
	}

	/**
	 * Builds a snapshot for syncing: the current player id (-1 if none), the pool count, ids,
	 * scores and hand pips per player, and for each arm slot its first bone followed by the arm's
	 * own bones.
	 */
	public synchronized DominoGameStatusPkg getGameStatusPkg() {
		Player currPlayer = getCurrentPlayer();

		DominoGameStatusPkg gameStatus = new DominoGameStatusPkg();
		gameStatus.mPlayerCurr = (currPlayer != null) ? currPlayer.id
				: -1L;

		gameStatus.mCountBonesAvailable = getBonesAvailable();

		gameStatus.mPlayerIds = new long[this.players.length];
		gameStatus.mScores = new int[this.players.length];
		gameStatus.mScoresRound = new int[this.players.length];
		gameStatus.mBonesPlayers = new int[this.players.length][][];

		for (int i = 0; i < this.players.length; i++) {
			gameStatus.mPlayerIds[i] = this.players[i].id;
			gameStatus.mScores[i] = this.players[i].getScore();
			gameStatus.mScoresRound[i] = this.players[i].getRoundScore();

			CopyOnWriteArrayList<Bone> bonesPlayer = getBones(this.players[i]);
			gameStatus.mBonesPlayers[i] = new int[bonesPlayer.size()][2];

			for (int j = 0; j < bonesPlayer.size(); j++) {
				Bone bonePlayerCurr = bonesPlayer.get(j);

				gameStatus.mBonesPlayers[i][j][0] = bonePlayerCurr.pipA;
				gameStatus.mBonesPlayers[i][j][1] = bonePlayerCurr.pipB;
			}
		}

		// empty entries for missing trees
		gameStatus.mBonesTrees = new int[this.boneTrees.length][0][0];
		gameStatus.mBonesTreeDirs = new int[this.boneTrees.length];

		for (int i = 0; i < this.boneTrees.length; i++) {
			BoneTree bonesTreeCurr = this.boneTrees[i];

			if (bonesTreeCurr != null) {
				CopyOnWriteArrayList<Bone> bonesTree = bonesTreeCurr.getBones();
				gameStatus.mBonesTrees[i] = new int[bonesTree.size() + 1][2];
				gameStatus.mBonesTreeDirs[i] = this.boneTrees[i].getDir()
						.toInt();

				// Entry 0 is the shared first bone, so an arm holding k bones is written as k + 1
				// pairs.
				for (int j = 0; j < bonesTree.size() + 1; j++) {
					Bone boneTreeCurr = j == 0 ? bonesTreeCurr.getFirstBone()
							: bonesTree.get(j - 1);

					gameStatus.mBonesTrees[i][j][0] = boneTreeCurr.pipA;
					gameStatus.mBonesTrees[i][j][1] = boneTreeCurr.pipB;
				}
			}
		}

		return gameStatus;
	}

	/**
	 * Overwrites local state with a snapshot. It corrects the pool count, makes each hand match
	 * the listed bones exactly, sets scores, rebuilds every arm from its listed bones, and resets
	 * bones that are no longer on the board. It then runs a forced end-of-round check, and if the
	 * round goes on and the snapshot names a different current player, it asks the queue for that
	 * turn.
	 */
	public synchronized void applyGameStatusPkg(DominoGameStatusPkg gameStatus) {
		Log.debug(this.tag, "Game: applyGameStatusPkg...");

		Player playerCurr;
		Bone boneHand;

		// remaining bones
		if (getBonesAvailable() != gameStatus.mCountBonesAvailable) {
			this.remainingBones = gameStatus.mCountBonesAvailable;
			Log.debug(this.tag,
					"Game: applyGameStatus, had to correct mCountBonesAvailable");
		}

		// player bones
		for (int i = 0; i < gameStatus.mBonesPlayers.length; i++) {
			playerCurr = getPlayerById(gameStatus.mPlayerIds[i]);
			int[][] bonesPlayer = gameStatus.mBonesPlayers[i];
			CopyOnWriteArrayList<Bone> bones = getBones(playerCurr);

			ArrayList<Bone> bonesChecked = new ArrayList<Bone>();

			for (int j = 0; j < bonesPlayer.length; j++) {
				boneHand = getBone(bonesPlayer[j][0],
						bonesPlayer[j][1]);
				bonesChecked.add(boneHand);

				// Adds bones the snapshot lists but the hand lacks, and takes them out of the
				// pool.
				if (bones.contains(boneHand) == false) {
					bones.add(boneHand);
					Log.debug(getTag(),
									"Game: applyGameStatus, has to correct bones on hand for "
											+ playerCurr + " add " + boneHand);
				}

				if (this.availableBones.contains(boneHand)
						&& (this.availableBones.remove(boneHand))) {
					Log.debug(getTag(),
							"Game: applyGameStatus, has to remove " + boneHand
									+ " from avail");
				}
			}

			// remove unchecked from hand bones
			for (Bone tmpBone : bones) {
				if (bonesChecked.contains(tmpBone) == false) {
					bones.remove(tmpBone);
					Log.debug(this.tag,
									"Game: applyGameStatus, has to correct bones on hand for "
											+ playerCurr + " remove "
											+ tmpBone);
				}
			}

			playerCurr.setScore(gameStatus.mScores[i]);
			playerCurr.setRoundScore(gameStatus.mScoresRound[i]);
		}

		// bone trees
		ArrayList<Bone> bonesEnabled = new ArrayList<Bone>();
		// Arms are rebuilt into a new array sized by the snapshot and keyed by the snapshot's slot
		// index, then swapped in all at once below.
		BoneTree[] boneTreesGame = new BoneTree[gameStatus.mBonesTrees.length];

		for (int i = 0; i < gameStatus.mBonesTrees.length; i++) {
			if (gameStatus.mBonesTrees[i].length != 0) {
				Dir dir = Dir.byInt(gameStatus.mBonesTreeDirs[i]);
				int[][] bonesTree = gameStatus.mBonesTrees[i];
				Bone boneFirst = getBone(bonesTree[0][0],
						bonesTree[0][1]);

				// The first bone is unlocked and put back at the origin for each arm, because
				// every arm entry starts with it and createBoneTree needs it in its opening
				// position.
				boneFirst.setPosition(null, Dir.RIGHT);
				boneFirst.setLocked(false);
				boneFirst.setPosition(0.0F, 0.0F,
						BoneTree.getRotation(boneFirst, Dir.RIGHT));

				bonesEnabled.add(boneFirst);

				BoneTree tree = boneTreesGame[i] = createBoneTree(boneFirst,
						dir);

				for (int j = 1; j < bonesTree.length; j++) {
					Bone boneTreeCurr = getBone(bonesTree[j][0],
							bonesTree[j][1]);

					if (tree.addBone(boneTreeCurr) == false) {
						Log.error(this.tag,
										"GSP: "
												+ JsonHelper
														.toJson(gameStatus));
					}

					bonesEnabled.add(boneTreeCurr);
				}
			}
		}

		Log.debug(this.tag,
				"Game: applyGameStatus, set new BoneTrees, size "
						+ boneTreesGame.length);
		this.boneTrees = boneTreesGame;

		// Any bone of the set that is not on an arm after the rebuild is reset.
		for (Bone tmpBone : this.bones) {
			if (bonesEnabled.contains(tmpBone) == false) {
				tmpBone.reset();
			}
		}

		for (Player tmpPlayer : this.players) {
			updateBoneAvailability(tmpPlayer);
		}

		// A true result means endRound already ran, so no turn request is made.
		if (endRoundCheck(true)) {
			return;
		}

		if ((gameStatus.mPlayerCurr != -1L)
				&& (((playerCurr = getCurrentPlayer()) == null)
						|| (gameStatus.mPlayerCurr != playerCurr.id))) {
			this.queue.requestTurn(gameStatus.mPlayerCurr);
		}
	}

	/**
	 * Listeners hear every draw request for a known player, but it is only passed on to the queue
	 * while the match is live.
	 */
	public final void requestDraw(long playerId, boolean accept) {
		Player player = getPlayerById(playerId);

		if (player != null) {
			Log.debug(getTag(), "Game: draw request by " + player);

			for (GameListener listener : this.listeners) {
				listener.onDrawRequest(player, accept);
			}

			if (this.matchOver == false) {
				getQueue().sendDrawRequest(playerId, accept);
			}
		} else {
			Log.error(getTag(), "Game: draw request, player " + playerId
					+ " not found");
		}
	}

	/**
	 * Adds points to the player and also reports them to the move listener, if one is set.
	 */
	protected void addScore(Player player, int amount) {
		player.addScore(amount);
		if (this.moveListener != null)
			this.moveListener.onScoreAdded(player, amount);
	}

	public final void resetTurnTimer() {
		setTurnTimeElapsed(0);
	}

	/**
	 * Moves the turn start back in time, so getSecondsLeft reports 25 − elapsed. Example: 12 gives
	 * a start 12 000 ms in the past and 13 seconds left.
	 */
	public final void setTurnTimeElapsed(int elapsedSeconds) {
		this.turnStartMillis = System.currentTimeMillis()
				- (elapsedSeconds * 1000);
	}

	public void setCurrentPlayerById(long playerId) {
		setCurrentPlayer(getPlayerById(playerId));
	}

	/**
	 * Every change of turn, including a change to null, restarts the turn timer and notifies
	 * listeners. The first non-null player ever set is kept in firstPlayer.
	 */
	public void setCurrentPlayer(Player playerCurrent) {
		resetTurnTimer();

		this.currentPlayer = playerCurrent;
		Log.debug(this.tag, "Game: set player curr "
				+ this.currentPlayer);

		if (this.firstPlayer == null)
			this.firstPlayer = this.currentPlayer;

		for (GameListener listener : this.listeners)
			listener.onCurrentPlayerChanged(this.currentPlayer);

	}

	public Player getCurrentPlayer() {
		return this.currentPlayer;
	}

	/**
	 * Compares by identity and wraps from the last player to index 0. It throws if the given
	 * player is not in the array, including when it is null.
	 */
	public Player getNextPlayer(Player currentPlayer) {
		Player nextPlayer = null;
		for (int i = 0; i < this.players.length; i++) {
			if (this.players[i] == currentPlayer) {
				int index = i < this.players.length - 1 ? i + 1 : 0;
				nextPlayer = this.players[index];
				break;
			}
		}

		if (nextPlayer == null) {
			throw new RuntimeException("Game: (" + getTag()
					+ "), getNextPlayer() is null, curr " + currentPlayer);
		}

		return nextPlayer;
	}

	/**
	 * Stores an arm in its Dir slot and throws if that slot is already taken; resetBones or a new
	 * array must clear the slots first.
	 */
	public void addBoneTree(BoneTree bTree) {
		int dirInt = bTree.getDir().toInt();

		if (this.boneTrees[dirInt] != null) {
			throw new RuntimeException(getTag() + " setBoneTree dir "
					+ bTree.getDir() + " already exist");
		}

		this.boneTrees[dirInt] = bTree;
		Log.debug(getTag(), "Game: created new BoneTree "
				+ bTree.getDir());
	}

	public abstract BoneTree createBoneTree(Bone bone, Dir dir);
	protected abstract void prepareRound(Player winner);
	public abstract void onBonePlaced(Player player, Bone bone);
	public abstract boolean isDrawAllowed(Player player);
	public abstract Dir[] getDirections();

	/**
	 * Looks up a bone of the set by its two pips in either order. -1/-1 gives a new placeholder
	 * bone outside the set, -2/-2 gives null, and any other negative pip or a pair not in the set
	 * throws.
	 */
	public Bone getBone(int right, int left) {
		Bone bone = null;

		if ((right == -1) && (left == -1)) {
			bone = new Bone(-1, -1);
		} else if ((right != -2) || (left != -2)) {
			if ((right < 0) || (left < 0)) {
				throw new RuntimeException("Game: " + getTag() + " getBone() "
						+ right + "-" + left + " not found");
			}

			for (Bone tmpBone : this.bones) {
				if (((tmpBone.pipA == right) && (tmpBone.pipB == left))
						|| ((tmpBone.pipA == left) && (tmpBone.pipB == right))) {
					bone = tmpBone;
					break;
				}
			}

			if (bone == null) {
				throw new RuntimeException("Game: " + getTag() + " getBone() "
						+ right + "-" + left + " not found");
			}
		}

		return bone;
	}

	/**
	 * Matches the player by identity against players, whose indices line up with playerBones; a
	 * player not in the game throws.
	 */
	public CopyOnWriteArrayList<Bone> getBones(Player player) {
		CopyOnWriteArrayList<Bone> bones = null;

		for (int i = 0; i < this.players.length; i++) {
			if (this.players[i] == player) {
				bones = this.playerBones[i];
				break;
			}
		}

		if (bones == null) {
			throw new RuntimeException("Game: " + getTag() + " getBones() "
					+ player + " not found");
		}

		return bones;
	}

	/**
	 * Returns null for an empty hand.
	 */
	protected Bone getHighestBone(Player player) {
		Bone boneHighest = null;

		for (Bone boneTmp : getBones(player)) {
			if (boneTmp.isHigherThan(boneHighest)) {
				boneHighest = boneTmp;
			}
		}

		return boneHighest;
	}

	protected boolean isOpeningMove() {
		boolean firstMove = true;

		for (BoneTree tree : this.boneTrees) {
			if (tree != null) {
				firstMove = false;
				break;
			}
		}
		return firstMove;
	}

	/**
	 * Only empties the arm slots; the hands and the pool are rebuilt by resetGame.
	 */
	public void resetBones() {

		if ((Thread.currentThread() instanceof GameQueue) == false) {
			throw new RuntimeException(getTag()
					+ " resetBones() accessed from wrong thread");
		}

		for (int i = 0; i < this.boneTrees.length; i++) {
			this.boneTrees[i] = null;
		}
	}

	public Player[] getPlayers() {
		return this.players;
	}

	/**
	 * Throws rather than returning null when no player has the id.
	 */
	public Player getPlayerById(long playerId) {
		for (Player player : this.players) {
			if (player.id == playerId) {
				return player;
			}
		}

		throw new RuntimeException("Game: " + getTag() + " getPlayer() "
				+ playerId + " not found");
	}

	/**
	 * Chooses the next round's starter. A player still present with an empty hand wins outright.
	 * Otherwise the lowest pip sum among players still present wins, and a tie goes to the tied
	 * player holding the single lowest-pip bone. Example: A holds 4-6 and B holds 0-1 and 3-6,
	 * both summing to 10, so B wins with 0-1. If no one qualifies, the first player is used.
	 */
	protected Player getPlayerWithFewestPips() {
		for (Player tmpPlayer : this.players) {
			if ((tmpPlayer.hasLeft() == false)
					&& getBones(tmpPlayer).isEmpty()) {
				Log.debug(getTag(), "Game: getPlayerPipsMin() empty hand "
						+ tmpPlayer);
				return tmpPlayer;
			}
		}

		int[] pips = new int[this.players.length];
		ArrayList<Player> playersTied = new ArrayList<Player>();
		int pipsMin = Integer.MAX_VALUE;
		Player player = null;

		for (int i = 0; i < this.players.length; i++) {
			Player tmpPlayer = this.players[i];

			if (tmpPlayer.hasLeft() == false) {
				pips[i] = getPipSum(tmpPlayer);

				// The equality test runs before the less-than test, so a new minimum clears
				// earlier ties before adding the new leader.
				if (pips[i] == pipsMin) {
					playersTied.add(tmpPlayer);
				}

				if (pips[i] < pipsMin) {
					pipsMin = pips[i];
					playersTied.clear();
					playersTied.add(tmpPlayer);
					player = tmpPlayer;
				}
			}
		}

		// tie: the player holding the lowest bone wins
		if (playersTied.size() > 1) {
			player = null;
			Bone boneLowest = null;

			for (Player tmpPlayer : playersTied) {
				for (Bone tmpBone : getBones(tmpPlayer)) {
					// The strict "<" test keeps the earlier tied player when two bones have the
					// same pip count.
					if ((boneLowest == null)
							|| (tmpBone.getPipCount() < boneLowest.getPipCount())) {
						player = tmpPlayer;
						boneLowest = tmpBone;
					}
				}
			}

			if (player != null) {
				Log.debug(getTag(), "Game: getPlayerPipsMin() tie ("
						+ playersTied.size() + " players), lowest bone "
						+ boneLowest + " has " + player);
			} else {
				player = playersTied.get(0);
				Log.error(getTag(), "Game: getPlayerPipsMin() tie ("
						+ playersTied.size()
						+ " players), but couldnt get player with lowest bone");
			}
		}

		if (player == null) {
			player = this.players[0];
			Log.error(getTag(), "Game: getPlayerPipsMin() player is null, use "
					+ player);
		}

		return player;
	}

	protected int getPipSum(Player player) {
		int pipSum = 0;

		for (Bone bone : getBones(player)) {
			pipSum = bone.getPipCount() + pipSum;
		}

		return pipSum;
	}

	public BoneTree[] getBoneTrees() {
		return this.boneTrees;
	}

	public BoneTree getBoneTreeByDir(Dir dir) {
		BoneTree boneTree = null;

		for (BoneTree tree : getBoneTrees()) {
			if ((tree != null) && (tree.getDir() == dir)) {
				boneTree = tree;
				break;
			}
		}

		return boneTree;
	}

	/**
	 * Every arm starts at the first bone, so a position on the first bone is matched by direction;
	 * any other attach bone is found by searching the arms for it.
	 */
	public BoneTree getBoneTreeWithBone(BonePosition bonePos) {
		if (bonePos == null) {
			Log.error(this.tag,
					"Game: getBoneTreeWithBone bone null");
		}

		BoneTree boneTree = null;
		Bone bone = bonePos.attachTo;

		if (bone == getFirstBone()) {
			boneTree = getBoneTreeByDir(bonePos.direction);
		} else {
			for (BoneTree tree : getBoneTrees()) {
				if ((tree != null) && (tree.containsBone(bone))) {
					boneTree = tree;
					break;
				}
			}

			if (boneTree == null) {
				Log.error(this.tag,
						"Game: getBoneTreeWithBone no tree found");
			}

		}

		return boneTree;
	}

	public Player getLocalPlayer() {
		return this.localPlayer;
	}

	public void addListener(GameListener listener) {
		if (this.listeners.contains(listener) == false) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(GameListener listener) {
		this.listeners.remove(listener);
	}

	public void setTimeoutListener(TimeoutListener timeoutListener) {
		this.timeoutListener = timeoutListener;
	}

	public void setMoveListener(MoveListener moveListener) {
		this.moveListener = moveListener;
	}

	public void setRoundWinner(Player roundWinner) {
		this.roundWinner = roundWinner;
	}

	public Player getRoundWinner() {
		return this.roundWinner;
	}

	public void setStatus(GameStatus newStatus) {
		this.status = newStatus;
		Log.debug(getTag(), "status " + newStatus);
	}

	public GameStatus getStatus() {
		return this.status;
	}

	public void setPositions(float[][] positions) {
		this.positions = positions;
	}

	/**
	 * Returns the opening bone shared by all arms, or null before the opening move. The thread
	 * check only applies when the timer is disabled.
	 */
	public Bone getFirstBone() {
		Bone boneFirst = null;

		if ((this.timerEnabled == false)
				&& ((Thread.currentThread() instanceof GameQueue) == false)) {
			throw new RuntimeException(getTag()
					+ " getFirstBone() accessed from wrong thread");
		}

		for (BoneTree tree : this.boneTrees) {
			if (tree != null) {
				boneFirst = tree.getFirstBone();
				break;
			}
		}
		return boneFirst;
	}

	public boolean isTimerEnabled() {
		return this.timerEnabled;
	}

	public void setMatchOver() {
		this.matchOver = true;
	}

	public boolean isMatchOver() {
		return this.matchOver;
	}

	/**
	 * In single-device modes (SP_PRACTICE, SP_TWO_PLAYERS) every player counts as local, in
	 * SPECTATE nobody does, and otherwise only the local player does. A null player is never
	 * local.
	 */
	public boolean isLocalPlayer(Player player) {
		boolean res = false;

		if (player != null) {
			switch (this.gameType) {
			case SP_PRACTICE: 
			case SP_TWO_PLAYERS:
				res = true;
				break;
			case SPECTATE:
				break;
			default:
				if (player == this.localPlayer) {
					res = true;
				}
			}
		}
		return res;
	}

	public boolean isLocalTurn() {
		return isLocalPlayer(getCurrentPlayer());
	}

	public Bone[] getBonesArray() {
		return this.bones;
	}

	/**
	 * Each turn lasts 25 s, and the result is clamped to 0..25. Example: a turn started 10 s ago
	 * leaves 15, and one started 30 s ago leaves 0.
	 */
	public int getSecondsLeft() {
		int turnTime = 25;
		int secondsElapsed = (int) ((System.currentTimeMillis() - getTurnStartMillis()) / 1000L);
		secondsElapsed = secondsElapsed < 0 ? 0 : secondsElapsed;

		return turnTime
				- (secondsElapsed > turnTime ? turnTime : secondsElapsed);
	}

	public void setBotLevel(int botLevel) {
		this.botLevel = botLevel;
	}

	public String getTag() {
		return this.tag;
	}

	/**
	 * Also renames the queue thread so its name carries the same tag.
	 */
	public void setTag(String tag) {
		this.tag = tag;
		this.queue.setName("GameQueue " + this.tag);
	}

	public int getBonesAvailable() {
		return this.remainingBones;
	}

	public GameQueue getQueue() {
		return this.queue;
	}

	public long getTurnStartMillis() {
		return this.turnStartMillis;
	}

	public int getBotLevel() {
		return this.botLevel;
	}

	/**
	 * MUGGINS maps to MugginsGame, and BLOCK and DRAW share BlockGame, which gets the type passed
	 * in. Any other type is logged and the result is null.
	 */
	public static DominoGame createGame(Player[] players,
			Player localPlayer, GameType type, DominoType dType,
			int scoreMax) {
		DominoGame game = null;

		switch (dType) {
		case MUGGINS:
			game = new MugginsGame(type, players, localPlayer, scoreMax);
			break;
		case BLOCK:
		case DRAW:
			game = new BlockGame(type, dType, players, localPlayer, scoreMax);
			break;
		default:
			Log.error("game_tag", "Game: error createGame(), dType "
					+ dType + " gType " + type);
		}

		return game;
	}
}
