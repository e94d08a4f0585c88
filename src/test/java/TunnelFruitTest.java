import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TunnelFruitTest {
	@Test
	public void tunnelWrapsFruitScoresAndExtraLifeAt10000() throws Exception {
		Pacman game = Handset.start("--rms", "memory");
		Handset.newGame();
		Handset.reach(7, 23);
		Handset.key(1);
		Handset.reach(6, 15);
		Handset.key(2);
		Handset.reach(1, 14);
		// Out at the left edge, in again from the right.
		Handset.reach(27, 14);
		Handset.pauseWhenStopped(18, 14);

		// 70 dots eaten bring the fruit; the score stands just under 10000.
		int[] maze = Handset.canvas.maze;
		for (int k = 0; game.state[4] < 70; k++)
			if ((maze[k] & 15) == 1) {
				maze[k] &= 0xf0;
				game.state[4]++;
			}
		game.state[11] = 995;
		Handset.command("Reanud.");
		Handset.waitFor(() -> game.state[88] == 2, 1000);
		Handset.key(6);
		Handset.reach(18, 16);
		Handset.key(2);
		Handset.waitFor(() -> game.state[88] == 1, 5000);
		assertEquals(10050, game.state[11] * 10);
		Handset.waitFor(() -> game.state[28] == 3, 1000);
	}
}
