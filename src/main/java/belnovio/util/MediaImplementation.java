package belnovio.util;

/**
 * This interface contains all the required methods
 * for a specific sound engine.  Implementations ignore any error prevention stuff,
 * such as isLoaded checks and whatnot.  The abstracted wrapper class will
 * do all that stuff.
 */
public interface MediaImplementation
{
	/**
	 * A constant used to indicate "no sound"
	 */
	int NONE = -1;

	/**
	 * Load the media for play at a later time, or other such buffered sound effect.
	 * @param soundId the index of the sounds to be loaded (depends on configuration)
	 */
	void loadSound(int soundId);

	/**
	 * Release the memory held by the specific soundId.
	 * Note that a sound can be freed, but then its "loaded" status from
	 * media is still true.
	 * @param soundId the index of the sounds to be released
	 */
	void killSound(int soundId);

	/**
	 * Plays a sound (must already be loaded INTO MEMORY)
	 * @param soundId an index of the sound to be played
	 */
	void playSound(int soundId);

	/**
	 * Returns true if a sound is still playing on the media player.
	 * This function does not return true if the sound is paused
	 * @return true if the player is still playing a sound
	 */
	boolean isPlaying();

	/**
	 * stops any song being played on the mediaplayer, if applicable,
	 * otherwise ignore.  Starts over, does not pause!
	 */
	void stopSound();
	
	/**
	 * Vibrate the phone for n milliseconds
	 * NONE means don't vibrate
	 * @param millis the time to vibe, -1 cancels
	 */
	void vibrate(int millis);
}
