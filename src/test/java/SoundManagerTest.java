/*
 * Checks SoundManager with the game's four MIDI files in the emulator. Settings are refused when
 * an array's length differs from the number of sounds, or when a dynamic sound has no free
 * channel. Loading skips a bad channel and rejects .ogg. Play takes the reserved channel or the
 * next idle one, and priority decides on a busy channel. Pause and unpause restart only endless
 * loops, and enable restarts a stopped loop unless it was cancelled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** SoundManager with the game's MIDI files, inside the emulator for its players. */
public class SoundManagerTest {
	static final String[] FILES = {"/snd/p0.mid", "/snd/p1.mid", "/snd/p2.mid", "/snd/p3.mid"};

	@BeforeClass
	public static void emulator() throws Exception {
		Handset.start("--rms", "memory");
	}

	/** A manager with every sound loaded; loop count 0 is an endless loop. */
	static SoundManager loaded(int[] channels, int[] priorities, int[] loops) throws Exception {
		SoundManager sound = new SoundManager(true, true);
		sound.initSoundSettings(FILES.clone(), channels, priorities, loops);
		// loadNextSound loads one sound per call and returns 0 once past the last, so the empty
		// loop loads all four.
		while (sound.loadNextSound() != 0) {
		}
		return sound;
	}

	static void refused(int sounds, int[] channels, int[] priorities, int[] loops) {
		try {
			new SoundManager(true, true).initSoundSettings(new String[sounds], channels, priorities, loops);
			fail("accepted");
		} catch (IllegalArgumentException e) {
		}
	}

	static boolean playing(SoundManager sound, int snd) {
		return sound.players[snd].getState() == Player.STARTED;
	}

	@Test
	public void settingsAreChecked() {
		refused(4, new int[3], null, null);
		refused(4, null, new int[5], null);
		refused(4, null, null, new int[1]);
		// A dynamic sound needs a channel that nothing reserves.
		new SoundManager(true, true).initSoundSettings(new String[4], new int[] {0, 1, 2, -1}, null, null);
		// With channels 0 to 3 all reserved, the fifth sound's -1 finds no channel and is refused.
		// The line before leaves channel 3 free and passes.
		refused(5, new int[] {0, 1, 2, 3, -1}, null, null);
	}

	@Test
	public void loadingSkipsBadChannelsAndStopsAfterTheLast() throws Exception {
		SoundManager sound = new SoundManager(true, true);
		// Channel 7 is a bad channel: loadNextSound still returns 1 for sound 1 but leaves its
		// player null, while the dynamic -1 sound loads.
		sound.initSoundSettings(FILES.clone(), new int[] {0, 7, -1, 1}, null, null);
		for (int i = 0; i < 4; i++)
			assertEquals(1, sound.loadNextSound());
		assertEquals(0, sound.loadNextSound());
		assertNull(sound.players[1]);
		assertNotEquals(null, sound.players[3]);
		SoundManager ogg = new SoundManager(true, true);
		ogg.initSoundSettings(new String[] {"/snd/p0.ogg"}, null, null, null);
		try {
			ogg.loadNextSound();
			fail("loaded an .ogg");
		} catch (Exception e) {
			assertEquals("loadNextSound: Unsupported sound type: .ogg", e.getMessage());
		}
	}

	@Test
	public void playTakesTheReservedOrAnIdleChannelAndPriorityDecides() throws Exception {
		// Sound 0 reserves channel 2, so the three dynamic sounds fill the idle channels 0, 1 and
		// then 3, skipping the reserved one.
		SoundManager sound = loaded(new int[] {2, -1, -1, -1}, new int[] {0, 1, 1, 0}, new int[] {0, 0, 0, 0});
		sound.play(0, false);
		assertEquals(0, sound.channelOccupants[2]);
		sound.play(1, false);
		assertEquals(1, sound.channelOccupants[0]);
		sound.play(2, false);
		assertEquals(2, sound.channelOccupants[1]);
		sound.play(3, false);
		assertEquals(3, sound.channelOccupants[3]);

		// All four sounds share channel 0, so each play contests the current occupant by priority.
		SoundManager one = loaded(new int[] {0, 0, 0, 0}, new int[] {1, 2, 1, 0}, new int[] {0, 0, 0, 0});
		one.play(0, false);
		one.play(2, false);
		assertEquals("equal priority replaces", 2, one.channelOccupants[0]);
		assertEquals(false, playing(one, 0));
		one.play(3, false);
		assertEquals("lower priority does not", 2, one.channelOccupants[0]);
		assertEquals(false, playing(one, 3));
		one.play(1, false);
		assertEquals("higher priority replaces", 1, one.channelOccupants[0]);
		assertEquals(true, playing(one, 1));
	}

	@Test
	public void pauseAndUnpauseRestartOnlyEndlessLoopsAndCancelForgetsOne() throws Exception {
		// Sound 0 loops endlessly (count 0) while sound 1 plays once, so unpause brings back only
		// sound 0.
		SoundManager sound = loaded(new int[] {0, 1, 2, 3}, new int[] {0, 0, 0, 0}, new int[] {0, 1, 0, 2});
		sound.play(0, false);
		sound.play(1, false);
		sound.pause();
		assertEquals(false, playing(sound, 0));
		assertEquals(false, playing(sound, 1));
		sound.play(2, false);
		assertEquals("no play while paused", -1, sound.channelOccupants[2]);
		sound.unpause();
		assertEquals(true, playing(sound, 0));
		assertEquals(false, playing(sound, 1));

		sound.stop(0);
		assertEquals(false, playing(sound, 0));
		sound.disable();
		sound.enable();
		assertEquals("stop keeps the loop", true, playing(sound, 0));
		sound.cancel(0);
		sound.disable();
		sound.enable();
		assertEquals("cancel forgets it", false, playing(sound, 0));
	}
}
