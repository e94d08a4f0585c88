// Queues sound commands and runs them on a background thread.
public class QueuedSoundManager extends SoundManager implements Runnable {
	/**
	 * Holds up to 30 queued commands. Bits 0-7 are the opcode, 8-15 the sound index and 16-23 the
	 * parameter, so play(5, true) packs to 0x10500.
	 */
	int[] commands = new int[30];
	volatile int queueTop = -1;
	
	public QueuedSoundManager(boolean enabled, boolean active) {
		super(enabled, active);
		new Thread(this).start();
	}
	
	Pacman game;
	
	public void run() {
		int queuePos;
		// Runs until a game is set and its destroyApp has cleared running; while game is null it never ends.
		while (game == null || game.running) {
			for (queuePos = 0; queuePos <= queueTop; queuePos++) {
				final int command = commands[queuePos];
				final int soundID = (command >> 8) & 255;
				final int param = (command >> 16) & 255;
				switch (command & 255) {
				case 0:
					super.play(soundID, param != 0);
					break;
				case 1:
					super.stop(soundID);
					break;
				case 2:
					super.cancel(soundID);
					break;
				case 3:
					super.enable();
					break;
				case 4:
					super.disable();
					break;
				case 5:
					super.pause();
					break;
				case 6:
					super.unpause();
					break;
				case 7:
					super.resetAll();
					break;
				case 8:
					super.stopAllAndClear();
					break;
				}
			}
			// Commands queued during the pass move to the front; queueTop drops by the number run.
			synchronized (this) {
				System.arraycopy(commands, queuePos, commands, 0, queueTop + 1 - queuePos);
				queueTop -= queuePos;
			}
			Thread.yield();
		}
	}
	
	public boolean isPlaying(int sound) {
		// Waits until every queued command has run (queueTop -1).
		while (queueTop >= 0)
			Thread.yield();
		return super.isPlaying(sound);
	}
	
	public synchronized void resetAll() {
		// Writes the slot before raising queueTop.
		commands[queueTop + 1] = 7;
		queueTop++;
	}
	
	public synchronized void pause() {
		commands[queueTop + 1] = 5;
		queueTop++;
	}
	
	public synchronized void stop(int sound) {
		commands[queueTop + 1] = ((sound << 8) | 1);
		queueTop++;
	}
	
	/**
	 * Opcode 0 is play, so only the sound and parameter bits are set.
	 */
	public synchronized void play(int sound, boolean cancelExisting) {
		commands[queueTop + 1] = ((sound << 8) | (cancelExisting ? (1 << 16)
				: 0));
		queueTop++;
	}
	
	public synchronized void unpause() {
		commands[queueTop + 1] = 6;
		queueTop++;
	}
	
	public synchronized void stopAllAndClear() {
		commands[queueTop + 1] = 8;
		queueTop++;
	}
	
	public synchronized void cancel(int sound) {
		commands[queueTop + 1] = ((sound << 8) | 2);
		queueTop++;
	}
	
	public synchronized void disable() {
		commands[queueTop + 1] = 4;
		queueTop++;
	}
	
	public synchronized void enable() {
		commands[queueTop + 1] = 3;
		queueTop++;
	}
}
