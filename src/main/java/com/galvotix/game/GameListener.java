/*
 * Callbacks for each game event. PracticeGame prints them and the test's Recorder turns them into
 * strings it waits on, so a new method has to be added to both.
 */
package com.galvotix.game;

/**
 * Told of each event of a game, on the game's queue thread.
 */
public interface GameListener {

	void onBoneDraw(Player player, Bone bone, boolean forced);

	void onBoneMove(Player player, Move.BoneMove boneMove);

	void onPlayerLeft(Player player);

	void onPass(Player player);

	void onRoundEnd(Player winner, int reason);

	void onGameEnd(DominoGame game, Player winner, int reason);

	void onDrawRequest(Player player, boolean accept);

	void onCurrentPlayerChanged(Player player);
}
