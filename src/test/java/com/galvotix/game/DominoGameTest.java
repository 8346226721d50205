/*
 * A test queues moves as a client would, waits for the Recorder's string for the result and then
 * for the game's lock, and only then reads state, because moves are applied on the queue thread.
 * Events from the deal and from a package are cleared first, so each wait sees only the test's own
 * moves.
 */
package com.galvotix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.carl.mpclient.GameType;
import com.galvotix.game.ai.Bot;
import com.galvotix.game.ai.BotLevel;
import com.galvotix.lib.DominoGameStatusPkg;
import com.galvotix.util.json.JsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Each test drives games made by createGame through their own queue. Hands and table are set with
 * applyGameStatusPkg, players are numbered 1, 2, ..., and the Recorder waits for their events.
 */
public class DominoGameTest {

	/**
	 * One Recorder per test instance; a test that starts a second game removes it from the first
	 * game.
	 */
	private final Recorder recorder = new Recorder();

	@Test
	public void createGivesTheGameOfEachType() {
		assertTrue(create(DominoType.MUGGINS, seats(2, false), 61) instanceof MugginsGame);

		// BLOCK and DRAW both build BlockGame and differ only in dominoType.
		DominoGame block = create(DominoType.BLOCK, seats(2, false), 61);
		DominoGame draw = create(DominoType.DRAW, seats(2, false), 61);
		assertTrue(block instanceof BlockGame);
		assertTrue(draw instanceof BlockGame);
		assertEquals(DominoType.DRAW, draw.dominoType);
	}

	@Test
	public void dealFillsHandsAndChoosesOpener() throws Exception {
		DominoGame game = start(DominoType.BLOCK, seats(2, false), -1, 100);
		assertEquals(GameStatus.RUNNING, game.getStatus());
		// 28 bones less 7 for each of two players leaves 14; with three players, 5 each leaves 13.
		assertEquals(14, game.getBonesAvailable());
		Player opener = game.getCurrentPlayer();
		for (Player player : game.getPlayers()) {
			assertEquals(7, game.getBones(player).size());
			if (player != opener) {
				// With no opener given, the holder of the highest bone opens.
				assertTrue(game.getHighestBone(opener).isHigherThan(game.getHighestBone(player)));
			}
		}

		// Id 3 is seated, so player 3 opens whatever the bones.
		game = start(DominoType.DRAW, seats(3, false), 3, 100);
		assertEquals(3, game.getCurrentPlayer().id);
		assertEquals(13, game.getBonesAvailable());
		for (Player player : game.getPlayers()) {
			assertEquals(5, game.getBones(player).size());
		}
	}

	@Test
	public void playLandsOnItsArmAndPassesTheTurn() throws Exception {
		DominoGame game = start(DominoType.BLOCK, seats(2, false), 1, 100);
		// Player 1 holds 6-2, 5-5 and 1-0, player 2 holds 5-2, 6-1 and 4-4, and both arms start
		// from 6-6.
		setUp(game, pkg(1, 14, bones(6, 2, 5, 5, 1, 0), bones(5, 2, 6, 1, 4, 4), bones(6, 6),
				bones(6, 6)));

		// Refused: a player who is not current, and a bone from another hand.
		play(game, 2, 6, 1, Dir.RIGHT);
		play(game, 1, 6, 1, Dir.RIGHT);
		// 6-2 fits both empty arms of the 6-6 and goes where the move says.
		play(game, 1, 6, 2, Dir.RIGHT);
		// The hand sizes below show that neither refused move took a bone.
		await(game, "move 1 6-2");
		assertEquals(2, game.getBoneTreeByDir(Dir.RIGHT).getEndPip());
		assertEquals(6, game.getBoneTreeByDir(Dir.LEFT).getEndPip());
		assertTrue(game.getBoneTreeByDir(Dir.LEFT).getBones().isEmpty());
		assertEquals(2, game.getBones(game.getPlayerById(1)).size());
		assertEquals(3, game.getBones(game.getPlayerById(2)).size());
		assertEquals(2, game.getCurrentPlayer().id);

		// 5-2 joins by its pipB and turns round; a double keeps the end pip.
		play(game, 2, 5, 2, Dir.RIGHT);
		await(game, "move 2 5-2");
		assertEquals(5, game.getBoneTreeByDir(Dir.RIGHT).getEndPip());
		// getRotation gives 0 on RIGHT, and because pipA 5 is not the end 2, the bone turns to
		// 180.
		assertEquals(180.0F, game.getBone(5, 2).getDegree(), 0.0F);
		play(game, 1, 5, 5, Dir.RIGHT);
		await(game, "move 1 5-5");
		assertEquals(5, game.getBoneTreeByDir(Dir.RIGHT).getEndPip());
		// 6-2, 5-2 and 5-5 lie on RIGHT; the first bone is not in the list.
		assertEquals(3, game.getBoneTreeByDir(Dir.RIGHT).getBones().size());
	}

	@Test
	public void drawRules() throws Exception {
		Player[] players = seats(2, false);
		// A BLOCK game refuses every draw, whatever the hand.
		assertFalse(create(DominoType.BLOCK, players, 100).isDrawAllowed(players[0]));

		// Every 6 is on the table or in player 2's hand, so player 1 can draw nothing playable.
		DominoGame game = start(DominoType.DRAW, seats(2, false), 2, 100);
		setUp(game, pkg(2, 2, bones(0, 0), bones(6, 0, 6, 1, 6, 2, 6, 5, 6, 6), bones(4, 3, 3, 6),
				bones(4, 3, 4, 6)));
		Player player1 = game.getPlayerById(1);
		Player player2 = game.getPlayerById(2);

		// Refused, because player 2 holds playable 6s; a hand of 4 after the play proves no bone
		// was drawn.
		game.requestDraw(2, true);
		play(game, 2, 6, 6, Dir.RIGHT);
		await(game, "move 2 6-6");
		assertEquals(4, game.getBones(player2).size());
		assertEquals(2, game.getBonesAvailable());

		game.requestDraw(1, true);
		await(game, "draw 1");
		assertEquals(2, game.getBones(player1).size());
		assertEquals(1, game.getBonesAvailable());
		// Having drawn nothing playable, player 1 stays current and may draw again.
		assertSame(player1, game.getCurrentPlayer());

		game.requestDraw(1, true);
		await(game, "pass 1");
		// The last bone is drawn, it still fits nowhere, and the turn passes to player 2.
		assertEquals(0, game.getBonesAvailable());
		assertSame(player2, game.getCurrentPlayer());
	}

	@Test
	public void mugginsScoresEndsThatMakeFive() throws Exception {
		DominoGame game = start(DominoType.MUGGINS, seats(2, false), 1, 100);
		// A 5-5 spinner heads all four arms, so UP and DOWN also have an end of 5.
		setUp(game, pkg(1, 14, bones(5, 3, 5, 4, 0, 0), bones(3, 3, 1, 0, 2, 0), bones(5, 5),
				bones(5, 5), bones(5, 5), bones(5, 5)));

		play(game, 1, 5, 3, Dir.RIGHT);
		await(game, "move 1 5-3");
		assertEquals(3, game.getBoneTreeByDir(Dir.RIGHT).getEndPip());
		// 8, then 11 with the double 3-3 counted twice, then 15 with 5-4 on UP.
		play(game, 2, 3, 3, Dir.RIGHT);
		await(game, "move 2 3-3");
		play(game, 1, 5, 4, Dir.UP);
		await(game, "score 1 15");
		assertEquals(15, game.getPlayerById(1).getScore());
		// 11 is not a multiple of 5, so player 2 scored nothing.
		assertEquals(0, game.getPlayerById(2).getScore());
	}

	@Test
	public void roundEndScoresTheWinnerWhoOpensTheNextRound() throws Exception {
		DominoGame muggins = start(DominoType.MUGGINS, seats(2, false), 1, 100);
		// Player 1's last bone is 5-0, and player 2 keeps 6-6 and 1-0, 13 pips. The first bone 4-0
		// is not a double, so UP and DOWN have no end and 5-0 leaves 5 + 4 = 9, which scores
		// nothing.
		setUp(muggins, pkg(1, 14, bones(5, 0), bones(6, 6, 1, 0), bones(4, 0), bones(4, 0),
				bones(4, 0), bones(4, 0)));
		play(muggins, 1, 5, 0, Dir.RIGHT);
		await(muggins, "roundEnd 1 0");
		// A round end also raises gameEnd with reason 0, while the status stays ROUND_ENDED.
		await(muggins, "gameEnd 0");
		// 13 pips left, rounded to 15.
		assertEquals(15, muggins.getPlayerById(1).getScore());
		assertEquals(GameStatus.ROUND_ENDED, muggins.getStatus());
		// Otherwise the first game's later events would mix with the next game's.
		muggins.removeListener(this.recorder);

		// Nobody can play on 6-6 and both hold 9 pips: 0-1 is the lowest bone.
		DominoGame block = start(DominoType.BLOCK, seats(2, false), 1, 100);
		// Applied directly, not through setUp, which would clear the events of the round that ends
		// here.
		block.applyGameStatusPkg(pkg(1, 14, bones(2, 3, 2, 2), bones(0, 1, 4, 4), bones(6, 6),
				bones(6, 6)));
		await(block, "roundEnd 2 1");
		// Player 1's 2-3 and 2-2 make 9, added without rounding.
		assertEquals(9, block.getPlayerById(2).getScore());
		await(block, "current 2");
		assertEquals(GameStatus.RUNNING, block.getStatus());
		// A fresh deal starts the next round, and the match score of 9 is kept.
		assertEquals(7, block.getBones(block.getPlayerById(1)).size());
		assertEquals(9, block.getPlayerById(2).getScore());
	}

	@Test
	public void scoreLimitEndsTheMatch() throws Exception {
		DominoGame game = start(DominoType.MUGGINS, seats(2, false), 1, 5);
		// Player 1 keeps 6-6, so the round goes on. 5-0 on RIGHT leaves 0 + 5 on LEFT, since the
		// empty UP and DOWN arms count nothing, which scores 5 and reaches the limit.
		setUp(game, pkg(1, 14, bones(5, 0, 6, 6), bones(1, 1), bones(5, 5), bones(5, 5),
				bones(5, 5), bones(5, 5)));
		play(game, 1, 5, 0, Dir.RIGHT);
		await(game, "gameEnd 3");
		assertEquals(GameStatus.ENDED, game.getStatus());
		assertSame(game.getPlayerById(1), game.getRoundWinner());
		assertEquals(5, game.getPlayerById(1).getScore());
	}

	@Test
	public void botsPlayMatchesToTheEnd() throws Exception {
		// Only bots are seated and the limit is 1, so each match runs from the deal to its end
		// without help from the test.
		DominoGame[] games = new DominoGame[] {
				create(DominoType.BLOCK, seats(2, true), 1),
				create(DominoType.DRAW, seats(2, true), 1),
				create(DominoType.MUGGINS, seats(2, true), 1) };
		// The DRAW game is left at its initial level.
		games[0].setBotLevel(BotLevel.EASY.toInt());
		games[2].setBotLevel(BotLevel.EASY.toInt());

		for (DominoGame game : games) {
			game.start(-1);
			game.startQueue();
		}
		for (DominoGame game : games) {
			// Up to 1200 sleeps of 50 ms, 60 seconds, for each game.
			for (int i = 0; (i < 1200) && (game.getStatus() != GameStatus.ENDED); i++) {
				Thread.sleep(50);
			}
			assertEquals(game.getTag(), GameStatus.ENDED, game.getStatus());
		}
	}

	@Test
	public void hardBotLeavesAPipThatTheOpponentLacks() throws Exception {
		Player[] players = new Player[] { new Player(1, "P1", 0, new Bot()),
				new Player(2, "P2", 1, null) };
		// Id 2 opens the deal; setUp then gives the turn to the bot, player 1.
		DominoGame game = start(DominoType.BLOCK, players, 2, 100);
		// The bot plays 6-4, the heaviest; player 2 then passes on the ends 6 and 3, so the bot
		// plays 3-3 before the heavier 5-3.
		setUp(game, pkg(1, 14, bones(6, 4, 5, 3, 3, 3), bones(0, 0), bones(4, 3), bones(4, 3)));
		// RIGHT ends at 3 and LEFT at 4, and nothing is known yet: 6-4 on LEFT is worth 10, 5-3
		// worth 8 and 3-3 worth 6.
		await(game, "move 1 6-4");
		await(game, "pass 2");
		// After the pass, 6 and 3 are lacked, so a 3-3 leaving 3 is worth 106 against the 8 of
		// 5-3.
		await(game, "move 1 3-3");
		assertEquals(Arrays.asList(game.getBone(5, 3)), game.getBones(players[0]));
	}

	@Test
	public void leaveEndsTheGameAtTheNextMove() throws Exception {
		DominoGame game = start(DominoType.BLOCK, seats(2, false), 1, 100);
		ArrayList<Move> moves = new ArrayList<Move>();
		moves.add(new Move.PlayerLeaveMove(2));
		game.getQueue().enqueue(moves);
		await(game, "left 2");
		// Leaving alone does not end the game; the next applied move does.
		assertEquals(GameStatus.RUNNING, game.getStatus());

		Bone bone = game.getBones(game.getPlayerById(1)).get(0);
		// Any bone can open the empty table on RIGHT.
		play(game, 1, bone.pipA, bone.pipB, Dir.RIGHT);
		await(game, "gameEnd 2");
		assertEquals(GameStatus.ENDED, game.getStatus());
		assertSame(game.getPlayerById(1), game.getRoundWinner());
	}

	@Test
	public void turnClock() throws Exception {
		DominoGame game = start(DominoType.BLOCK, seats(2, false), 1, 100);
		// Only the current player, 1, times out; the call for 2 raises no event.
		game.turnTimeExceed(2);
		game.turnTimeExceed(1);
		assertEquals("timeout 1", this.recorder.events.poll());
		assertTrue(this.recorder.events.isEmpty());

		game.resetTurnTimer();
		assertEquals(25, game.getSecondsLeft());
		game.setTurnTimeElapsed(10);
		assertEquals(15, game.getSecondsLeft());
		game.setTurnTimeElapsed(40);
		// Elapsed time beyond the 25 seconds gives 0, not a negative count.
		assertEquals(0, game.getSecondsLeft());
	}

	@Test
	public void spectatorTakesTheStatusPackage() throws Exception {
		DominoGame game = start(DominoType.BLOCK, seats(2, false), 1, 100);
		Bone bone = game.getBones(game.getPlayerById(1)).get(0);
		play(game, 1, bone.pipA, bone.pipB, Dir.RIGHT);
		await(game, "move 1 " + bone);

		// A spectator game has null as its local player.
		DominoGame spectator = DominoGame.createGame(seats(2, false), null, GameType.SPECTATE,
				DominoType.BLOCK, 100);
		spectator.start(-1);
		spectator.startQueue();
		// Before the package arrives, any current player will do.
		awaitCurrent(spectator, -1);
		spectator.applyGameStatusPkg(game.getGameStatusPkg());
		// The package names the source game's current player, so this waits until the package has
		// been applied.
		awaitCurrent(spectator, game.getCurrentPlayer().id);
		assertEquals(json(game.getGameStatusPkg()), json(spectator.getGameStatusPkg()));
	}

	private static Player[] seats(int count, boolean bots) {
		Player[] players = new Player[count];
		for (int i = 0; i < count; i++) {
			// Ids run from 1 to count with names P1 and on, seat numbers start at 0, and with bots
			// every seat plays itself.
			players[i] = new Player(i + 1, "P" + (i + 1), i, bots ? new Bot() : null);
		}
		return players;
	}

	private static DominoGame create(DominoType type, Player[] players, int limit) {
		// players[0] is the local player.
		return DominoGame.createGame(players, players[0], GameType.SP_PRACTICE, type, limit);
	}

	/**
	 * Starts a game with start(firstId) and waits for its first player.
	 */
	private DominoGame start(DominoType type, Player[] players, long firstId, int limit)
			throws InterruptedException {
		DominoGame game = create(type, players, limit);
		// Listeners are added before start, so no event is lost; the deal's events are cleared
		// once the opener is known.
		game.addListener(this.recorder);
		game.setMoveListener(this.recorder);
		game.setTimeoutListener(this.recorder);
		game.start(firstId);
		game.startQueue();
		awaitCurrent(game, firstId);
		this.recorder.events.clear();
		return game;
	}

	private void setUp(DominoGame game, DominoGameStatusPkg pkg) throws InterruptedException {
		game.applyGameStatusPkg(pkg);
		// Waits for the package's current player, then clears the events the package raised.
		awaitCurrent(game, pkg.mPlayerCurr);
		this.recorder.events.clear();
	}

	private static void awaitCurrent(DominoGame game, long playerId) throws InterruptedException {
		// 600 tries of 50 ms make 30 seconds; a negative id accepts any current player.
		for (int i = 0; i < 600; i++) {
			Player player = game.getCurrentPlayer();
			if ((game.getStatus() == GameStatus.RUNNING) && (player != null)
					&& ((playerId < 0) || (player.id == playerId))) {
				return;
			}
			Thread.sleep(50);
		}
		fail("no turn for " + playerId);
	}

	/**
	 * Waits for an event, then for the move that told it to finish.
	 */
	private void await(DominoGame game, String event) throws InterruptedException {
		String seen;
		do {
			// Each poll waits up to 30 seconds, and events before the wanted one are dropped.
			seen = this.recorder.events.poll(30, TimeUnit.SECONDS);
			if (seen == null) {
				fail("no event " + event);
			}
		} while (seen.equals(event) == false);

		synchronized (game) {
			// The move holds the game's lock until it is done.
		}
	}

	private static void play(DominoGame game, long playerId, int pipA, int pipB, Dir dir) {
		// Holding the game's lock keeps the hand and positions from changing while the move is
		// built; fail runs only after the lock is released.
		synchronized (game) {
			Bone bone = game.getBone(pipA, pipB);
			for (BonePosition pos : game.getBonePositions(bone)) {
				// The first position on the wanted arm is taken; the bone's owner is not checked
				// here, so refused moves can be queued.
				if (pos.direction == dir) {
					ArrayList<Move> moves = new ArrayList<Move>();
					moves.add(new Move.BoneMove(game.getPlayerById(playerId), bone, pos));
					game.getQueue().enqueue(moves);
					return;
				}
			}
		}
		fail("no position " + dir + " for " + pipA + "-" + pipB);
	}

	private static int[][] bones(int... pips) {
		// Worked: bones(6, 2, 5, 5) gives {{6, 2}, {5, 5}}, and an odd last value is dropped.
		int[][] bones = new int[pips.length / 2][];
		for (int i = 0; i < bones.length; i++) {
			bones[i] = new int[] { pips[2 * i], pips[2 * i + 1] };
		}
		return bones;
	}

	/**
	 * Players 1 and 2 with these hands, and the arms RIGHT, LEFT, UP, DOWN in that order, each
	 * with the first bone in row 0.
	 */
	private static DominoGameStatusPkg pkg(long current, int stock, int[][] hand1, int[][] hand2,
			int[][]... arms) {
		DominoGameStatusPkg pkg = new DominoGameStatusPkg();
		pkg.mPlayerCurr = current;
		pkg.mCountBonesAvailable = stock;
		// Only players 1 and 2, both with scores of 0.
		pkg.mPlayerIds = new long[] { 1, 2 };
		pkg.mScores = new int[2];
		pkg.mScoresRound = new int[2];
		pkg.mBonesPlayers = new int[][][] { hand1, hand2 };
		// Four empty arms, filled in order from the arms given; an arm that is not given stays an
		// empty array.
		pkg.mBonesTrees = new int[4][0][];
		System.arraycopy(arms, 0, pkg.mBonesTrees, 0, arms.length);
		// The Dir.toInt() values of RIGHT, LEFT, UP and DOWN.
		pkg.mBonesTreeDirs = new int[] { 0, 1, 2, 3 };
		return pkg;
	}

	/**
	 * The package as JSON, each hand sorted: a copy keeps its own order of a hand.
	 */
	private static String json(DominoGameStatusPkg pkg) {
		for (int[][] hand : pkg.mBonesPlayers) {
			// Sorts in place by pipA, then pipB: 6-2 has the key 62, and pips from 0 to 6 keep
			// every key unique.
			Arrays.sort(hand, new Comparator<int[]>() {
				public int compare(int[] a, int[] b) {
					return (a[0] * 10 + a[1]) - (b[0] * 10 + b[1]);
				}
			});
		}
		return JsonHelper.toJson(pkg);
	}

	private static class Recorder implements GameListener, MoveListener, TimeoutListener {

		/**
		 * Filled on the queue thread and read on the test thread, hence a blocking queue.
		 */
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

		public void onBoneDraw(Player player, Bone bone, boolean forced) {
			this.events.add("draw " + player.id);
		}

		public void onBoneMove(Player player, Move.BoneMove boneMove) {
			this.events.add("move " + player.id + " " + boneMove.pip1A + "-" + boneMove.pip1B);
		}

		public void onPlayerLeft(Player player) {
			this.events.add("left " + player.id);
		}

		public void onPass(Player player) {
			this.events.add("pass " + player.id);
		}

		public void onRoundEnd(Player winner, int reason) {
			this.events.add("roundEnd " + winner.id + " " + reason);
		}

		public void onGameEnd(DominoGame game, Player winner, int reason) {
			this.events.add("gameEnd " + reason);
		}

		/**
		 * Draw requests are not recorded.
		 */
		public void onDrawRequest(Player player, boolean accept) {
		}

		public void onCurrentPlayerChanged(Player player) {
			// -1 when the game has no current player.
			this.events.add("current " + ((player != null) ? player.id : -1));
		}

		public void onScoreAdded(Player player, int amount) {
			this.events.add("score " + player.id + " " + amount);
		}

		public void onTimeout(Player player) {
			this.events.add("timeout " + player.id);
		}
	}
}
