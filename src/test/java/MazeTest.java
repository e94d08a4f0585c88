/*
 * Starts a game and, in the tick that lays the maze, checks the 930-cell grid, 30 cells wide. Each
 * open cell (kind below 3) has at least two open neighbours. There are 244 dots and energizers,
 * with kind 2 at the four cells named. A breadth-first walk from (14,23) reaches every open cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;

import org.junit.Test;

public class MazeTest {
	@Test
	public void mazeAsInitMazeLaysIt() throws Exception {
		Pacman game = Handset.start("--rms", "memory");
		Handset.key(20);
		// Set in the tick that runs initMaze, seconds before pacman moves.
		Handset.waitFor(() -> game.state[3] == 2, 5000);
		int[] maze = Handset.canvas.maze;
		int[] dx = {1, 0, -1, 0}, dy = {0, 1, 0, -1};
		int items = 0, open = 0;
		for (int k = 0; k < 930; k++) {
			int kind = maze[k] & 15;
			if (kind == 1 || kind == 2)
				items++;
			if (kind < 3) {
				open++;
				int ways = 0;
				// A neighbour's column wraps through + 30 and % 30, so cells at the left and right
				// edges count each other as neighbours.
				for (int d = 0; d < 4; d++)
					if ((maze[(k / 30 + dy[d]) * 30 + (k % 30 + dx[d] + 30) % 30] & 15) < 3)
						ways++;
				assertTrue("dead end at " + k % 30 + "," + k / 30, ways >= 2);
			}
		}
		assertEquals(244, items);
		for (int k : new int[] {3 * 30 + 1, 3 * 30 + 26, 23 * 30 + 1, 23 * 30 + 26})
			assertEquals(2, maze[k] & 15);
		boolean[] seen = new boolean[930];
		ArrayDeque<Integer> todo = new ArrayDeque<>();
		todo.add(23 * 30 + 14);
		seen[23 * 30 + 14] = true;
		int reached = 0;
		while (!todo.isEmpty()) {
			int k = todo.poll();
			reached++;
			for (int d = 0; d < 4; d++) {
				int n = (k / 30 + dy[d]) * 30 + (k % 30 + dx[d] + 30) % 30;
				if ((maze[n] & 15) < 3 && !seen[n]) {
					seen[n] = true;
					todo.add(n);
				}
			}
		}
		assertEquals("open cells reachable from pacman's start", open, reached);
	}
}
