/*
 * Told of each score added, with the player and the number of points.
 */
package com.galvotix.game;

public interface MoveListener {

	void onScoreAdded(Player player, int amount);
}
