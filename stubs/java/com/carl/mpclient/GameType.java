// Stand-in for the game types of the maker's multiplayer client, which no registry serves: the two
// single-player modes, spectating, and one multiplayer mode with a single local seat.
package com.carl.mpclient;

public enum GameType {
	SP_PRACTICE, SP_TWO_PLAYERS, SPECTATE, MP_ONLINE
}
