/*
 * Shows a selector on a canvas of its own over the running game and runs its blocking select on
 * another thread, driving it by key codes. Up from the first of three entries wraps to the last,
 * and down twice wraps back to the second. The centre key then ends select with "de", which is
 * saved as index 1 in LanguageSelect, so a second selector opens on that index.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class LanguageSelectorTest {
	/** A caller's canvas: it paints the selector and hands the game action of each key to it. */
	static class Picker extends Canvas {
		final LanguageSelector selector = new LanguageSelector();

		protected void paint(Graphics g) {
			selector.paint(g, getWidth(), getHeight());
		}

		protected void keyPressed(int code) {
			selector.onKey(getGameAction(code));
		}
	}

	static CompletableFuture<String> select(Picker picker) throws Exception {
		// select blocks until a choice is made, so it runs on a pool thread while the test presses
		// the keys.
		CompletableFuture<String> chosen = CompletableFuture.supplyAsync(() -> picker.selector.select(picker, "en,de,fr"));
		Handset.waitFor(() -> picker.selector.codes != null, 5000);
		return chosen;
	}

	@Test
	public void upAndDownWrapCentreChoosesAndTheChoiceIsKept() throws Exception {
		Pacman game = Handset.start("--rms", "memory");
		Picker picker = new Picker();
		Display.getDisplay(game).setCurrent(picker);
		CompletableFuture<String> chosen = select(picker);
		assertEquals(0, picker.selector.selectedIndex);
		picker.keyPressed(1);
		assertEquals(2, picker.selector.selectedIndex);
		picker.keyPressed(6);
		picker.keyPressed(6);
		assertEquals(1, picker.selector.selectedIndex);
		// The short wait shows that moving alone does not finish select.
		Thread.sleep(100);
		assertEquals(false, chosen.isDone());
		picker.keyPressed(20);
		assertEquals("de", chosen.get());
		assertArrayEquals(new byte[] {1}, Handset.record("LanguageSelect"));

		Picker next = new Picker();
		Display.getDisplay(game).setCurrent(next);
		chosen = select(next);
		assertEquals(1, next.selector.selectedIndex);
		next.keyPressed(20);
		assertEquals("de", chosen.get());
	}
}
