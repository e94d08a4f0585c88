/*
 * Starts the game on in-memory stores and checks the title state and the title's two commands. It
 * also checks the 11-byte Pacman record: byte 2 at 2 and bytes 5 to 8 at 0 match state[40] and
 * state[47].
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadsAndReachesTheTitle() throws Exception {
		Pacman game = Handset.start("--rms", "memory");
		assertEquals(1, game.state[3]);
		byte[] saved = Handset.record("Pacman");
		assertEquals(11, saved.length);
		assertEquals(2, saved[2]);
		assertEquals(2, game.state[40]);
		assertEquals(0, game.state[47]);
		assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList((int) saved[5], (int) saved[6], (int) saved[7], (int) saved[8]));
		assertEquals(Arrays.asList("Ayuda", "Salir"), Handset.commands());
	}
}
