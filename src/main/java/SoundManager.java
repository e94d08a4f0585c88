/*
 * Plays numbered sounds through MMAPI Players on four channels. initSoundSettings takes parallel
 * per-sound arrays: file names, channel assignments, priorities and loop counts. loadNextSound is
 * then called until it returns 0, creating one player per call. play picks a channel and may stop
 * that channel's occupant. Endlessly looping sounds are marked pending, so enable and unpause
 * restart them after disable or pause.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager implements SoundControl {
	/**
	 * One player per sound index. An entry is null until loaded, or stays null when its file was
	 * dropped.
	 */
	protected Player[] players;
	protected String[] soundFiles;
	protected int nextIndex;
	protected int[] channelAssign;
	/**
	 * Sound index last started on each of the four channels, or -1 for an empty channel.
	 */
	protected int[] channelOccupants;
	/**
	 * Count of sounds fixed to each channel. Dynamic sounds skip any channel with a nonzero count.
	 * Allocated only when channelAssign is given.
	 */
	protected int[] channelReserved;
	protected int[] priorities;
	protected int[] loopCounts;
	/**
	 * True for a sound started with loop count 0. resumePlaying restarts only these.
	 */
	protected boolean[] playPending;
	protected boolean soundEnabled;
	protected boolean paused;
	protected boolean loopingSupported;
	
	/**
	 * The active flag is not stored; enabled is the initial sound state.
	 */
	public SoundManager(boolean enabled, boolean active) {
		soundEnabled = enabled;
		paused = false;
		loopingSupported = true;
		nextIndex = 0;
	}
	
	public void initSoundSettings(String[] sf, int[] ch, int[] pri, int[] lc)
			throws IllegalArgumentException {
		int i;
		boolean assignMatched;
		boolean channelFree;
		
		soundFiles = sf;
		channelAssign = ch;
		priorities = pri;
		loopCounts = lc;
		// ch, pri and lc may each be null. When given, each must match the length of sf.
		if ((ch != null && soundFiles.length != channelAssign.length)
				|| (pri != null && soundFiles.length != priorities.length)
				|| (lc != null && soundFiles.length != loopCounts.length))
			throw new IllegalArgumentException(
					"initSoundSettings: lengths of arrays do not match");
		players = new Player[soundFiles.length];
		playPending = new boolean[soundFiles.length];
		channelOccupants = new int[4];
		for (i = 3; i >= 0; --i)
			channelOccupants[i] = -1;
		// Without loop counts, resumePlaying does nothing and play never sets playPending.
		if (lc == null)
			loopingSupported = false;
		assignMatched = channelFree = false;
		if (channelAssign != null) {
			channelReserved = new int[4];
			for (i = 3; i >= 0; --i)
				channelReserved[i] = 0;
			// With ch {0, -1, 7}, channel 0 gets one reservation, sound 1 is dynamic, and sound
			// 2's file is set to null. soundFiles is the caller's own array, so that null is
			// visible to the caller, and loadNextSound skips the sound.
			for (i = channelAssign.length - 1; i >= 0; --i) {
				if (channelAssign[i] >= 0 && channelAssign[i] < 4)
					channelReserved[channelAssign[i]]++;
				else if (channelAssign[i] == -1)
					assignMatched = true;
				else
					soundFiles[i] = null;
			}
			for (i = 3; i >= 0; --i) {
				if (channelReserved[i] == 0) {
					channelFree = true;
					break;
				}
			}
			// Dynamic sounds need at least one channel that no sound is fixed to.
			if (assignMatched && !channelFree)
				throw new IllegalArgumentException(
						"initSoundSettings: dynamic assignment not possible");
		}
	}
	
	/**
	 * Loads one sound per call. It returns 0 once past the last index, and 1 otherwise, including
	 * for a dropped sound. The type is chosen from the text after the last '.'.
	 */
	public int loadNextSound() throws Exception {
		String theType;
		String theFile;
		int index = nextIndex++;
		if (index >= soundFiles.length)
			return 0;
		if ((theFile = soundFiles[index]) == null)
			return 1;
		theFile = theFile.substring(theFile.lastIndexOf('.')).toLowerCase();
		if (theFile.equals(".mid"))
			theType = "audio/midi";
		else {
			if (theFile.equals(".mmf") || theFile.equals(".spf"))
				theType = "application/x-smaf-phrase";
			else if (theFile.equals(".mp3"))
				theType = "audio/mpeg";
			else if (theFile.equals(".amr"))
				theType = "audio/amr";
			else if (theFile.equals(".wav"))
				theType = "audio/wav";
			else if (theFile.equals(".awb"))
				theType = "audio/amr-wb";
			else
				throw new Exception("loadNextSound: Unsupported sound type: "
						+ theFile);
		}
		players[index] = Manager.createPlayer(getClass()
				.getResourceAsStream(soundFiles[index]), theType);
		// A loop count of 0 becomes -1, which loops without end. Counts above 1 are set as given.
		// Any other count leaves the player's default.
		if (loopCounts != null) {
			if (loopCounts[index] == 0)
				players[index].setLoopCount(-1);
			else if (loopCounts[index] > 1)
				players[index].setLoopCount(loopCounts[index]);
		}
		return 1;
	}
	
	public void play(int snd, boolean cancelExisting) {
		int channel;
		int occupant;
		int ch2;
		
		if (paused || players[snd] == null)
			return;
		// Dynamic choice scans channels 3 down to 0. A channel already holding snd is reused.
		// Otherwise the lowest-index idle channel wins, and failing that the busy channel whose
		// occupant has the lowest priority. Example: channel 3 busy at priority 5, 2 empty, 1 busy
		// at 2 → channel 2; if 2 were busy at 7, channel 1.
		channel = (channelAssign != null ? channelAssign[snd] : -1);
		if (channel == -1) {
			ch2 = -1;
			int secondChoice = -1;
			for (channel = 3; channel >= 0; --channel) {
				if (channelReserved != null && channelReserved[channel] != 0)
					continue;
				else if (channelOccupants[channel] == snd)
					break;
				else if (channelOccupants[channel] == -1
						|| players[channelOccupants[channel]].getState() != Player.STARTED) {
					ch2 = channel;
					continue;
				} else {
					if ((priorities == null)
							|| (secondChoice == -1)
							|| (priorities[channelOccupants[channel]] < priorities[channelOccupants[secondChoice]])) {
						secondChoice = channel;
					}
				}
			}
			if (channel == -1)
				channel = (ch2 != -1 ? ch2 : secondChoice);
		}
		occupant = channelOccupants[channel];
		try {
			// A playing occupant is replaced only if the new sound's priority is at least as high.
			// With priorities null, that lookup throws and the catch below drops the request.
			if (occupant == -1
					|| players[occupant].getState() != Player.STARTED
					|| priorities[snd] >= priorities[occupant]) {
				if (occupant != -1 && snd != occupant) {
					// Stopping the old occupant is tried up to ten times and ends at the first
					// success. Its pending flag is cleared so it is not resumed later.
					for (ch2 = 9; ch2 >= 0; --ch2) {
						try {
							players[occupant].stop();
							players[occupant].deallocate();
							playPending[occupant] = false;
							break;
						} catch (Exception e) {
						}
					}
				}
				// The sound is rewound to the start. When sound is disabled it is still prepared
				// and recorded as the occupant, so enable can start it later if it is pending.
				players[snd].stop();
				players[snd].realize();
				players[snd].setMediaTime(0L);
				if (soundEnabled)
					players[snd].start();
				channelOccupants[channel] = snd;
				// loopingSupported being true implies loopCounts is non-null.
				if (loopingSupported && (loopCounts[snd] == 0))
					playPending[snd] = true;
			}
		} catch (Exception e) {
		}
	}
	
	public void enable() {
		soundEnabled = true;
		if (!paused)
			resumePlaying();
	}
	
	/**
	 * Stops the channel occupants but keeps their pending flags, so enable can restart the looping
	 * ones.
	 */
	public void disable() {
		int i;
		soundEnabled = false;
		for (i = 3; i >= 0; --i) {
			if (channelOccupants[i] != -1) {
				try {
					players[channelOccupants[i]].stop();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * While paused, play ignores every request. Players are stopped only when sound is enabled.
	 */
	public void pause() {
		int i;
		paused = true;
		if (soundEnabled) {
			for (i = 3; i >= 0; --i) {
				if (channelOccupants[i] != -1) {
					try {
						players[channelOccupants[i]].stop();
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	public void unpause() {
		paused = false;
		if (soundEnabled)
			resumePlaying();
	}
	
	/**
	 * Clears every pending flag, so nothing resumes afterwards. The paused and enabled flags are
	 * left unchanged.
	 */
	public void stopAllAndClear() {
		int i;
		for (i = 3; i >= 0; --i) {
			if (channelOccupants[i] != -1) {
				try {
					players[channelOccupants[i]].stop();
				} catch (Exception e) {
				}
			}
		}
		for (i = playPending.length - 1; i >= 0; --i)
			playPending[i] = false;
	}
	
	/**
	 * start() continues each pending occupant from where stop() left it; it does not rewind.
	 */
	private void resumePlaying() {
		int i;
		if (!loopingSupported)
			return;
		for (i = 3; i >= 0; --i) {
			if (channelOccupants[i] != -1 && playPending[channelOccupants[i]]) {
				try {
					players[channelOccupants[i]].start();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Stops every loaded player, not only channel occupants, and clears paused. channelOccupants
	 * is left as it is.
	 */
	public void resetAll() {
		int i;
		for (i = players.length - 1; i >= 0; --i) {
			if (players[i] != null) {
				try {
					players[i].stop();
					playPending[i] = false;
				} catch (Exception ie) {
				}
			}
		}
		paused = false;
	}
	
	public boolean isPlaying(int sound) {
		return ((players[sound] != null) && (players[sound].getState() == Player.STARTED));
	}
	
	/**
	 * Unlike cancel, keeps the pending flag, so a looping sound returns on enable or unpause.
	 * Indices out of range are ignored.
	 */
	public void stop(int sound) {
		if (sound >= 0 && sound < players.length && players[sound] != null) {
			try {
				players[sound].stop();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Clearing the pending flag keeps this sound from being restarted by enable or unpause.
	 */
	public void cancel(int sound) {
		if (sound >= 0 && sound < players.length && players[sound] != null) {
			playPending[sound] = false;
			try {
				players[sound].stop();
			} catch (Exception e) {
			}
		}
	}
}
