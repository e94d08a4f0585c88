import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class QueuedSoundManagerTest {
	@Test
	public void callsRunQueuedInOrderUntilTheGameIsDestroyed() throws Exception {
		Pacman game = Handset.start("--rms", "memory");
		QueuedSoundManager sound = new QueuedSoundManager(true, true);
		sound.initSoundSettings(new String[] {"/snd/p0.mid", "/snd/p1.mid"}, new int[] {0, 1}, null, new int[] {0, 0});
		while (sound.loadNextSound() != 0) {
		}
		sound.game = game;
		sound.play(0, false);
		sound.play(1, false);
		sound.stop(1);
		sound.disable();
		sound.enable();
		sound.cancel(0);
		Handset.waitFor(() -> sound.queueTop == -1, 2000);
		assertEquals(true, sound.soundEnabled);
		// play, stop and enable leave loop 1 playing again; cancel after enable leaves loop 0 stopped.
		assertEquals(Player.STARTED, sound.players[1].getState());
		assertEquals(false, sound.isPlaying(0));

		Handset.exit();
		Thread.sleep(200);
		sound.disable();
		Thread.sleep(300);
		assertEquals("not run once the game is destroyed", 0, sound.queueTop);
		assertEquals(true, sound.soundEnabled);

		// Calls queued while the thread runs its passes, with the game's thread gone: each one runs
		// once, none is lost or replayed. The thread ends once it is handed the destroyed game.
		QueuedSoundManager queued = new QueuedSoundManager(true, true);
		queued.initSoundSettings(new String[] {"/snd/p0.mid"}, new int[] {0}, null, new int[] {0});
		int[] stops = new int[1];
		queued.players[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
				(proxy, method, args) -> method.getName().equals("stop") ? (Object) (stops[0]++) : null);
		for (int i = 0; i < 200000; i++) {
			while (queued.queueTop > 0)
				Thread.yield();
			queued.stop(0);
		}
		Handset.waitFor(() -> queued.queueTop == -1, 2000);
		queued.game = game;
		assertEquals(200000, stops[0]);
	}
}
