/*
 * Clears the maze twice while paused, leaving one item for pacman to eat himself. After the first
 * clear, state[25] becomes 1 with state[76] still 0. After the second, state[3] passes 6 before
 * state[25] is 2 and state[76] is 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelTest {
	static Pacman game;

	/** Pauses play and eats every dot and energizer but the one at (4,23), on pacman's way. */
	static void eatAllButOne() throws Exception {
		Handset.command("Pausa");
		Thread.sleep(200);
		int[] maze = Handset.canvas.maze;
		for (int k = 0; k < 930; k++)
			if (k != 23 * 30 + 4 && ((maze[k] & 15) == 1 || (maze[k] & 15) == 2)) {
				// Only the low four bits, the kind, are cleared, and state[4] counts the item as
				// eaten.
				maze[k] &= 0xf0;
				game.state[4]++;
			}
		Handset.command("Reanud.");
	}

	@Test
	public void clearingTheMazeLeadsToTheNextLevelAndAfterLevel1ToTheIntermission() throws Exception {
		game = Handset.start("--rms", "memory");
		Handset.newGame();
		eatAllButOne();
		Handset.waitFor(() -> game.state[25] == 1 && game.state[1] == 24, 15000);
		assertEquals(0, game.state[76]);
		eatAllButOne();
		Handset.waitFor(() -> game.state[3] == 6, 15000);
		Handset.waitFor(() -> game.state[25] == 2 && game.state[1] == 24, 20000);
		assertEquals(1, game.state[76]);
	}
}
