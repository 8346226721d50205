/*
 * One seat's identity and counters: the match score, this round's score, and whether the player
 * has left. BlockGame and Bot compare Player objects by identity, for example as HashMap keys,
 * because equals is Object's.
 */
package com.galvotix.game;

import com.galvotix.game.ai.Bot;

/**
 * A seat at the table. A player with a bot is played by it; a person's bot is null.
 */
public class Player {

	public final long id;
	public final String name;

	private final int number;
	private final Bot bot;
	private int score = 0;
	private int roundScore = 0;
	/**
	 * Set by leave; nothing here ever clears it.
	 */
	private boolean left = false;

	public Player(long id, String name, int number, Bot bot) {
		this.id = id;
		this.name = name;
		this.number = number;
		this.bot = bot;
	}

	public int getNumber() {
		return this.number;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getScore() {
		return this.score;
	}

	public void setRoundScore(int roundScore) {
		this.roundScore = roundScore;
	}

	public int getRoundScore() {
		return this.roundScore;
	}

	/**
	 * Adds to both the match score and the score of this round.
	 */
	public void addScore(int amount) {
		// Worked: a player on 20 with 5 this round who gains 10 ends up with 30 and 15.
		this.score += amount;
		this.roundScore += amount;
	}

	public void leave() {
		this.left = true;
	}

	public boolean hasLeft() {
		return this.left;
	}

	/**
	 * Called each time the turn passes to this seat. The seat keeps nothing of it: the game tells
	 * its listeners and bots who passed.
	 */
	public void pass() {
	}

	public boolean isBot() {
		// A null bot marks a person, as with PracticeGame's local player.
		return this.bot != null;
	}

	public Bot getBot() {
		return this.bot;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
