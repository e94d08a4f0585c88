/*
 * Catches pacman three times with ghost 0 in a game on disk-backed stores. Over the catches
 * state[28] drops from 2 to 0, and the third catch returns state[3] to 1. A state[47] of 7 is
 * saved as bytes 0, 0, 0, 7 at 5 to 8 of the Pacman record and is read back after a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DeathTest {
	@Test
	public void caughtCostsALifeAndTheLastEndsTheGameSavingTheHighScore() throws Exception {
		Pacman game = Handset.startWithFileStores();
		Handset.newGame();
		assertEquals(2, game.state[28]);
		// Pacman runs left along row 23, eating its 7 dots, and stops at the wall after (4,23).
		for (int lives = 1; lives >= 0; lives--) {
			Handset.pauseWhenStopped(4, 23);
			Handset.ghostOnPacman(0);
			Handset.command("Reanud.");
			// The lambda needs an effectively final copy of the loop counter.
			int left = lives;
			Handset.waitFor(() -> game.state[28] == left && game.state[1] == 24, 15000);
		}
		Handset.pauseWhenStopped(4, 23);
		Handset.ghostOnPacman(0);
		Handset.command("Reanud.");
		Handset.waitFor(() -> game.state[3] == 1, 15000);
		assertEquals(70, game.state[47] * 10);
		assertArrayEquals(new byte[] {0, 0, 0, 7}, Arrays.copyOfRange(Handset.record("Pacman"), 5, 9));
		assertEquals(70, Handset.restart().state[47] * 10);
	}
}
