/*
 * The order sets Dir.toInt(), which indexes BoneTree's tables and is sent as BoneMove.dirIndex.
 */
package com.galvotix.game;

/**
 * The four arms of the table. toInt() is the arm's slot in DominoGame.boneTrees.
 */
public enum Dir {
	RIGHT, LEFT, UP, DOWN;

	public int toInt() {
		return ordinal();
	}

	public static Dir byInt(int dirInt) {
		return values()[dirInt];
	}
}
