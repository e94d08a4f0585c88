/*
 * Two tests run in name order on one shared game. The first steers pacman by keys over dots and
 * the energizer at (1,23), then waits for every ghost's slot 7 to become 2. The second puts ghost
 * 0 on him and follows that ghost until slots 14 and 7 are back at 0 and 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game: pacman eats dots on his way to the energizer at (1,23), then a blue ghost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EatingTest {
	static Pacman game;

	@BeforeClass
	public static void play() throws Exception {
		game = Handset.start("--rms", "memory");
		Handset.newGame();
	}

	@Test
	public void a_dotScores10AndEnergizer50TurningGhostsBlue() throws Exception {
		Handset.waitFor(() -> game.state[4] == 1, 5000);
		assertEquals(10, game.state[11] * 10);
		Handset.reach(5, 23);
		Handset.key(6);
		Handset.reach(4, 25);
		Handset.key(2);
		Handset.reach(2, 26);
		Handset.key(1);
		Handset.pauseWhenStopped(1, 20);
		// 23 * 30 + 1 indexes cell (1,23) of the 30-wide maze; its low four bits are 0 once the
		// item there is eaten.
		assertEquals(0, Handset.canvas.maze[23 * 30 + 1] & 15);
		// Every dot so far is 10 points, the energizer 50.
		assertEquals((game.state[4] - 1) * 10 + 50, game.state[11] * 10);
		Handset.command("Reanud.");
		for (int[] ghost : game.ghostStates)
			Handset.waitFor(() -> ghost[7] == 2, 2000);
	}

	@Test
	public void b_blueGhostScores200AndItsEyesGoHome() throws Exception {
		Handset.pauseWhenStopped(1, 20);
		int before = game.state[11];
		int[] ghost = game.ghostStates[0];
		Handset.ghostOnPacman(0);
		Handset.command("Reanud.");
		Handset.waitFor(() -> ghost[7] == 3, 2000);
		// state[11] counts in tens, so 200 points is a rise of 20.
		assertEquals(200, (game.state[11] - before) * 10);
		Handset.waitFor(() -> ghost[14] == 1, 15000);
		assertEquals(110, ghost[0]);
		Handset.waitFor(() -> ghost[14] == 0 && ghost[7] == 1, 15000);
	}
}
