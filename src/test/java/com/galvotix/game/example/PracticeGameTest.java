/*
 * Runs PracticeGame.main with DRAW and 1 while capturing standard output, passing when the text
 * contains "Winner: ".
 */
package com.galvotix.game.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PracticeGameTest {

	@Test
	public void playsAMatchToItsWinner() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			PracticeGame.main(new String[] { "DRAW", "1" });
		} finally {
			// Restored even if main throws, so later tests print normally.
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("Winner: "));
	}
}
