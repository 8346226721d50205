/*
 * MUGGINS games are MugginsGame; BLOCK and DRAW share BlockGame.
 */
package com.galvotix.game;

public enum DominoType {
	MUGGINS, BLOCK, DRAW
}
