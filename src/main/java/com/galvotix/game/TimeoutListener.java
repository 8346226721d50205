/*
 * Told when a player's turn time runs out; the test records each call.
 */
package com.galvotix.game;

public interface TimeoutListener {

	void onTimeout(Player player);
}
