import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet as the emulator does and plays it through the handset's keys and commands. */
class Handset {
	static Pacman game;
	static Pacman.GameCanvas canvas;

	/** Starts Pacman in the emulator inside this JVM and waits for the title. */
	static Pacman start(String... extra) throws Exception {
		String[] args = new String[extra.length + 5];
		System.arraycopy(new String[] {"--appclassloader", "system", "--device", "handset/device.xml"}, 0, args, 0, 4);
		System.arraycopy(extra, 0, args, 4, extra.length);
		args[args.length - 1] = "Pacman";
		Pacman.canvas = null;
		Headless.main(args);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Pacman && Pacman.canvas != null, 20000);
		game = (Pacman) MIDletBridge.getCurrentMIDlet();
		canvas = Pacman.canvas;
		waitFor(() -> game.state[3] == 1 && game.state[64] == 1, 20000);
		return game;
	}

	/** Starts Pacman with record stores kept on disk, in a home folder of its own. */
	static Pacman startWithFileStores() throws Exception {
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("handset").toString());
		return start("--rms", "file");
	}

	/** Salir, then a new start that reads the record stores the last one left. */
	static Pacman restart() throws Exception {
		exit();
		return start("--rms", "file");
	}

	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + millis + " ms");
			Thread.sleep(5);
		}
	}

	/** Starts a game from the title with the centre key and waits until pacman moves. */
	static void newGame() throws InterruptedException {
		key(20);
		waitFor(() -> game.state[1] == 24, 10000);
	}

	/** Waits until pacman stands in the cell (x, y). */
	static void reach(int x, int y) throws InterruptedException {
		waitFor(() -> game.state[16] >> 3 == x && game.state[17] >> 3 == y, 15000);
	}

	/** Waits until pacman stands still at a cell centre with a wall ahead, and pauses the game there. */
	static void pauseWhenStopped(int x, int y) throws Exception {
		waitFor(() -> game.state[16] == x * 8 + 4 && game.state[17] == y * 8 + 4 && game.state[63] >= 3, 15000);
		command("Pausa");
		Thread.sleep(200);
	}

	/** Sets ghost i on pacman, facing pacman's way; call it while the game is paused. */
	static void ghostOnPacman(int i) {
		int[] s = game.ghostStates[i];
		s[0] = game.state[16];
		s[1] = game.state[17];
		s[2] = game.state[22];
		s[5] = game.state[20];
	}

	static void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	/** The labels of the commands now on the canvas, sorted. */
	static List<String> commands() throws Exception {
		List<String> labels = new ArrayList<>();
		for (Object c : onCanvas())
			labels.add(((Command) c).getLabel());
		Collections.sort(labels);
		return labels;
	}

	/** Chooses the command with this label on the canvas, as its soft key does. */
	static void command(String label) throws Exception {
		for (Object c : onCanvas())
			if (((Command) c).getLabel().equals(label)) {
				canvas.commandAction((Command) c, canvas);
				return;
			}
		throw new AssertionError(label + " is not on the canvas: " + commands());
	}

	/** Chooses Salir; the MIDlet is destroyed. */
	static void exit() throws Exception {
		try {
			command("Salir");
		} catch (IndexOutOfBoundsException e) {
			// MicroEmulator's own closeMediaPlayers, racing the game's stopMusic; its window logs the same.
		}
	}

	private static Vector<?> onCanvas() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return new Vector<Object>((Vector<?>) m.invoke(canvas));
	}

	/** A private field of the game, read as the screen reads it. */
	static Object field(String name) {
		try {
			java.lang.reflect.Field f = Pacman.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static byte[] record(String store) throws Exception {
		RecordStore r = RecordStore.openRecordStore(store, false);
		try {
			return r.getRecord(1);
		} finally {
			r.closeRecordStore();
		}
	}
}
