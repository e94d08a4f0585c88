/**
 * Contract for a sound backend: set up per-sound tables, load sounds one call at a time, then
 * play, cancel, pause, enable and query sounds by index.
 */
public interface SoundControl {
	public void initSoundSettings(String[] sf, int[] ch, int[] pri, int[] lc)
			throws IllegalArgumentException;
	
	public int loadNextSound() throws Exception;
	
	public void play(int snd, boolean cancelExisting);
	
	public void cancel(int sound);
	
	public void enable();
	
	public void disable();
	
	public void pause();
	
	public void unpause();
	
	public void resetAll();
	
	public boolean isPlaying(int sound);
	
	public void stopAllAndClear();
}
