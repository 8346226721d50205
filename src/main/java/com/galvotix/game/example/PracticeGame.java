/*
 * The main thread polls the game every 50 ms. Holding the game's lock, it acts for the local
 * player once for each play or draw the listener has counted, so a move that is queued but not yet
 * applied is never sent twice. The queue thread plays the bot and calls this class's listener
 * methods, which count events and print.
 */
package com.galvotix.game.example;

import com.carl.mpclient.GameType;
import com.galvotix.game.Bone;
import com.galvotix.game.BonePosition;
import com.galvotix.game.Dir;
import com.galvotix.game.DominoGame;
import com.galvotix.game.DominoType;
import com.galvotix.game.GameListener;
import com.galvotix.game.GameStatus;
import com.galvotix.game.Move;
import com.galvotix.game.Player;
import com.galvotix.game.ai.Bot;

import java.util.ArrayList;

/**
 * Plays a practice match between the local player, who plays its first playable bone or draws,
 * and a bot, and prints it. Arguments: MUGGINS, BLOCK or DRAW, and the score limit.
 */
public class PracticeGame implements GameListener {

	// Bones played or drawn so far; changed only inside the game's synchronized moves.
	private int events = 0;

	public static void main(String[] args) throws InterruptedException {
		DominoType type;
		int limit;

		// A missing argument, an unknown type or a bad number throws a RuntimeException and leaves
		// limit at 0, which leads to the usage message.
		try {
			type = DominoType.valueOf(args[0]);
			limit = Integer.parseInt(args[1]);
		} catch (RuntimeException e) {
			limit = 0;
			type = null;
		}

		// Exits with status 2; more than two arguments are refused too.
		if ((args.length != 2) || (limit <= 0)) {
			System.out.println("usage: PracticeGame MUGGINS|BLOCK|DRAW SCORE_LIMIT");
			System.exit(2);
		}

		Player local = new Player(1, "You", 0, null);
		Player bot = new Player(2, "Bot", 1, new Bot());
		DominoGame game = DominoGame.createGame(new Player[] { local, bot },
				local, GameType.SP_PRACTICE, type, limit);
		PracticeGame printer = new PracticeGame();
		game.addListener(printer);

		game.start(-1);
		game.startQueue();

		int eventsActed = -1;
		// The queue thread is a daemon, so main has to stay alive until the match ends.
		while (game.getStatus() != GameStatus.ENDED) {
			// The game's lock keeps a move from being applied while the turn is read.
			synchronized (game) {
				if (game.isCurrentPlayer(local) && (printer.events != eventsActed)) {
					eventsActed = printer.events;
					playTurn(game, local);
				}
			}
			// Sleeping outside the lock lets the queue thread apply moves.
			Thread.sleep(50);
		}

		System.out.println("Winner: " + game.getRoundWinner() + " (" + scores(game) + ")");
	}

	private static void playTurn(DominoGame game, Player local) {
		// Plays the first bone that has any place, at its first place; if no bone has one, it asks
		// to draw.
		for (Bone bone : game.getBones(local)) {
			BonePosition[] positions = game.getBonePositions(bone);

			if (positions.length > 0) {
				ArrayList<Move> queueMoves = new ArrayList<Move>();
				queueMoves.add(new Move.BoneMove(local, bone, positions[0]));
				game.getQueue().enqueue(queueMoves);
				return;
			}
		}

		game.requestDraw(local.id, true);
	}

	private static String scores(DominoGame game) {
		String text = "";
		for (Player player : game.getPlayers()) {
			// Worked: "You 15, Bot 40".
			text = text + (text.length() > 0 ? ", " : "") + player + " " + player.getScore();
		}
		return text;
	}

	public void onBoneDraw(Player player, Bone bone, boolean forced) {
		this.events++;
		// Forced draws are counted as events but not printed.
		if (forced == false) {
			System.out.println(player + " draws a bone");
		}
	}

	public void onBoneMove(Player player, Move.BoneMove boneMove) {
		this.events++;
		System.out.println(player + " plays " + boneMove.pip1A + "-" + boneMove.pip1B
				+ " " + Dir.byInt(boneMove.dirIndex));
	}

	public void onPass(Player player) {
		// A pass is not counted in events.
		System.out.println(player + " passes");
	}

	public void onRoundEnd(Player winner, int reason) {
		System.out.println("Round won by " + winner);
	}

	public void onGameEnd(DominoGame game, Player winner, int reason) {
		System.out.println("Scores: " + scores(game));
	}

	public void onPlayerLeft(Player player) {
	}

	public void onDrawRequest(Player player, boolean accept) {
	}

	public void onCurrentPlayerChanged(Player player) {
	}
}
