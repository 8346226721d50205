/*
 * The stages of a game; byInt turns a StatusMove's int back into one of them.
 */
package com.galvotix.game;

public enum GameStatus {
	LOADING, RUNNING, ROUND_ENDED, ENDED;

	public int toInt() {
		return ordinal();
	}

	public static GameStatus byInt(int statusInt) {
		return values()[statusInt];
	}
}
