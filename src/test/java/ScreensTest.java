/*
 * One game on in-memory stores runs through the tests in name order, each test starting on the
 * screen the last one left. Help is checked for wrapped lines, a black right margin and key
 * scrolling. Pause, pauseApp and hiding the canvas must each freeze play and keep the pause
 * commands. Título after a catch, then the centre key, starts a fresh game. Salir ends the loop
 * and the tunes, and the emulator drops the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** One run of the MIDlet through help, pause, the title and exit, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
	static Pacman game;

	@BeforeClass
	public static void start() throws Exception {
		game = Handset.start("--rms", "memory");
	}

	static int scrollPos() {
		return (Integer) Handset.field("scrollPos");
	}

	/**
	 * Opens help from the current screen, which must be state[3] 8 scrolled to the top. Menú must
	 * then return to returnsTo with exactly the given labels, sorted as commands() sorts them.
	 */
	static void help(int returnsTo, String... commands) throws Exception {
		Handset.command("Ayuda");
		assertEquals(8, game.state[3]);
		assertEquals(0, scrollPos());
		Handset.command("Menú");
		assertEquals(returnsTo, game.state[3]);
		assertEquals(Arrays.asList(commands), Handset.commands());
	}

	@Test
	public void a_helpIsWrappedScrollsAndMenuReturns() throws Exception {
		Font font = Handset.canvas.font;
		for (String line : game.helpLines) {
			String text = line.startsWith("%CENTER%") ? line.substring(8) : line;
			// A line may be wider than the canvas less 4 only when it is a single word with no
			// place to break.
			assertTrue(text, font.stringWidth(text) <= Handset.canvas.getWidth() - 4 || text.trim().indexOf(' ') < 0);
		}
		Handset.command("Ayuda");
		// Help offers Menú and a command with an empty label, which sorts first.
		assertEquals(Arrays.asList("", "Menú"), Handset.commands());
		// Drawn, the text keeps off the right margin of 2 pixels.
		int width = Handset.canvas.getWidth(), height = Handset.canvas.getHeight();
		Image shot = Image.createImage(width, height);
		Handset.canvas.paint(shot.getGraphics());
		int[] margin = new int[2 * height];
		// Copies the two rightmost columns of the shot; with alpha masked off, every pixel must be
		// black.
		shot.getRGB(margin, 0, 2, width - 2, 0, 2, height);
		for (int pixel : margin)
			assertEquals(0, pixel & 0xffffff);
		// The last scroll position is the line count less the lines that fit on screen.
		int last = game.helpLines.length - (Integer) Handset.field("visibleLines");
		Handset.canvas.keyPressed(6);
		Handset.waitFor(() -> scrollPos() > 0, 2000);
		Handset.canvas.keyReleased(6);
		// Once the key is up, the position holds for the next 200 ms.
		int held = scrollPos();
		Thread.sleep(200);
		assertEquals(held, scrollPos());
		Handset.canvas.keyPressed(6);
		Handset.waitFor(() -> scrollPos() == last, 10000);
		Thread.sleep(200);
		assertEquals(last, scrollPos());
		Handset.canvas.keyReleased(6);
		Handset.canvas.keyPressed(1);
		Handset.waitFor(() -> scrollPos() == 0, 10000);
		Thread.sleep(200);
		assertEquals(0, scrollPos());
		Handset.canvas.keyReleased(1);
		Handset.command("Menú");
		assertEquals(1, game.state[3]);
		assertEquals(Arrays.asList("Ayuda", "Salir"), Handset.commands());

		Handset.newGame();
		// From play, help returns to the pause screen, state[3] 4, with its commands.
		help(4, "Reanud.", "Título");
	}

	/**
	 * Pacman's and ghost 0's positions together with state[32] and state[85], all of which must
	 * hold while paused.
	 */
	static int[] still() {
		int[] s = game.state, g0 = game.ghostStates[0];
		return new int[] {s[16], s[17], g0[0], g0[1], s[32], s[85]};
	}

	@Test
	public void b_pauseFreezesPlayAndResumeGoesOn() throws Exception {
		Handset.command("Reanud.");
		Handset.waitFor(() -> game.state[32] > 1000, 5000);
		Handset.command("Pausa");
		assertEquals(Arrays.asList("Reanud.", "Título"), Handset.commands());
		Thread.sleep(100);
		int[] paused = still();
		Thread.sleep(500);
		assertArrayEquals(paused, still());
		Handset.command("Reanud.");
		assertEquals(Arrays.asList("Ayuda", "Pausa"), Handset.commands());
		Handset.waitFor(() -> game.state[32] > paused[4], 2000);

		// The emulator's pauseApp pauses the game as the Pausa command does, leaving the same
		// commands.
		MIDletBridge.getMIDletAccess(game).pauseApp();
		assertEquals(4, game.state[3]);
		assertEquals(Arrays.asList("Reanud.", "Título"), Handset.commands());
		Handset.command("Reanud.");

		Display.getDisplay(game).setCurrent(new Form("other"));
		Handset.waitFor(() -> game.state[3] == 4, 2000);
		Display.getDisplay(game).setCurrent(Handset.canvas);
		Handset.waitFor(() -> Handset.canvas.isShown(), 2000);
		// Hidden, the game paused and kept its commands of play: help opens from the pause screen.
		help(4, "Reanud.", "Título");
	}

	@Test
	public void c_titleFromPauseThenCentreStartsANewGame() throws Exception {
		Handset.command("Reanud.");
		Handset.waitFor(() -> game.state[11] > 0, 10000);
		// One catch first, so state[28] has dropped to 1 and the new game can be seen setting it
		// back to 2.
		Handset.pauseWhenStopped(4, 23);
		Handset.ghostOnPacman(0);
		Handset.command("Reanud.");
		Handset.waitFor(() -> game.state[28] == 1 && game.state[1] == 24, 15000);
		Handset.command("Pausa");
		Handset.command("Título");
		assertEquals(1, game.state[3]);
		assertEquals(Arrays.asList("Ayuda", "Salir"), Handset.commands());
		Handset.key(20);
		// Step 1 has set up the first round and waits before play.
		Handset.waitFor(() -> game.state[1] == 23 && game.state[15] == 2, 5000);
		assertEquals(0, game.state[11]);
		assertEquals(2, game.state[28]);
		assertEquals(0, game.state[4]);
	}

	@Test
	public void d_salirEndsTheLoopStopsTheTunesAndDestroys() throws Exception {
		Handset.command("Pausa");
		Handset.command("Título");
		Thread.sleep(600);
		Player[] players = (Player[]) Handset.field("players");
		// Starts tune 1 directly, so Salir has a playing tune to stop.
		Handset.canvas.playMusic(1);
		assertEquals(Player.STARTED, players[1].getState());
		Handset.exit();
		assertEquals(false, game.running);
		Handset.waitFor(() -> players[1].getState() != Player.STARTED, 300);
		// state[6] no longer changing after 200 ms shows the loop has stopped.
		int frames = game.state[6];
		Thread.sleep(200);
		assertEquals(frames, game.state[6]);
		assertNotEquals(game, MIDletBridge.getCurrentMIDlet());
	}
}
