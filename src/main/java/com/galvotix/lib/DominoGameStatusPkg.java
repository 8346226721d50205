/*
 * The arrays run in parallel by player: mPlayerIds[i] owns mScores[i], mScoresRound[i] and the
 * hand mBonesPlayers[i] of {pipA, pipB} rows. Arm k has direction int mBonesTreeDirs[k].
 */
package com.galvotix.lib;

/**
 * A snapshot of a game (current player, stock, scores, hands and table arms) that keeps a remote
 * or spectating copy in step.
 */
public class DominoGameStatusPkg {
	public long mPlayerCurr;
	public int mCountBonesAvailable;
	public long[] mPlayerIds;
	public int[] mScores;
	public int[] mScoresRound;
	public int[][][] mBonesPlayers;
	public int[][][] mBonesTrees;
	public int[] mBonesTreeDirs;
}
