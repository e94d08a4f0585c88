/*
 * Presses key 42 on the title, on help, and during play and pause. Each press must flip state[40]
 * between 2 and 1 and put the same value in byte 2 of the Pacman record at once. With state[40] at
 * 1 the intro tune does not start, and each restart reads the saved value back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
	static Pacman game;

	static void star(int sound) throws Exception {
		Handset.key(42);
		assertEquals(sound, game.state[40]);
		assertEquals(sound, Handset.record("Pacman")[2]);
	}

	static Player intro() {
		return ((Player[]) Handset.field("players"))[0];
	}

	@Test
	public void starSwitchesSoundOnEveryScreenSavedAtOnceAndReadAtNextStart() throws Exception {
		game = Handset.startWithFileStores();
		assertEquals(2, game.state[40]);
		star(1);
		Handset.command("Ayuda");
		star(2);
		star(1);
		Handset.command("Menú");
		Handset.key(20);
		Handset.waitFor(() -> game.state[1] == 23, 5000);
		assertNotEquals("no intro tune with sound off", Player.STARTED, intro().getState());
		Handset.waitFor(() -> game.state[1] == 24, 10000);
		star(2);
		Handset.command("Pausa");
		star(1);
		Handset.command("Título");
		game = Handset.restart();
		assertEquals(1, game.state[40]);
		star(2);
		game = Handset.restart();
		assertEquals(2, game.state[40]);
		Handset.key(20);
		Handset.waitFor(() -> intro().getState() == Player.STARTED, 2000);
	}
}
