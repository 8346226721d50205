/*
 * toInt() gives the int that Bot.play compares with getBotLevel().
 */
package com.galvotix.game.ai;

/**
 * How well the bots of a game play (DominoGame.setBotLevel).
 */
public enum BotLevel {
	EASY, HARD;

	public int toInt() {
		return ordinal();
	}
}
