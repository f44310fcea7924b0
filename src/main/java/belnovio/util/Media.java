package belnovio.util;

import device.MIDP20MediaEngine;

import game.Def;

/**
 * This class is a loose wrapper class. There are some circumstances where we have
 * to ensure that only one sound is playing at a time, or ensure that some sounds
 * take priority over other sounds.
 */
public class Media
{
	/**
	 * A constant used to indicate the the "NONE" player
	 */
	public final static int NONE = -1;
	/**
	 * The current media engine
	 */
	private static MediaImplementation media;
	/**
	 * The priority of the sound that was last set to play
	 */
	private static int curPlayingPriority = -1;
	/**
	 * The last sound played (the current sound is assumed to be the last sound.
	 */
	private static int lastPlayed = -1;
	/**
	 * Has the media player been initialized?
	 */
	private static boolean isInitialized = false;

	/**
	 * This must be called before the other static methods
	 * It will create a new MIDP 2.0 media engine, and
	 * load all sounds into memory
	 * @param soundList The list of all paths to sounds files to be loaded
	 * into a reachable device memory. Media must do absolutely no error checking
	 * or pre-conditioning of the filenames here. Make sure they're right.
	 */
	public static void initialize(String[] soundList)
	{
		// Every sound in the list is loaded up front, and each index in soundList becomes its
		// sound id.
		media = new MIDP20MediaEngine(soundList);
		for (int c=0;c<soundList.length;c++)
		   { media.loadSound(c); }
		isInitialized = true;
	}

	/**
	 * Plays a sound with the given priority.  If the queue is already playing a song
	 * with a lower or equal priority, then it is immediately halted and the specified
	 * song is played in its place.  If a sound with a higher priority is playing, this
	 * sound is ignored.
	 * Sounds are ignored if the media is uninitialized, the soundId is out of range
	 * or sound is turned off.
	 * @param soundId the identifier for the sound to be played.
	 * @param priority the priority of the sound being passed in
	 */
	public static void soundPlay(int soundId, int priority)
	{
		System.out.println("Media: soundPlay: "+soundId+", "+priority);
		try
		{
			if (isInitialized)
			{
			  // The id is checked against Def.SOUND_LIST, not the list given to initialize, so the
			  // two lists must match in length.
			  if (0<=soundId && soundId<Def.SOUND_LIST.length)
			  {
				if(Def.sound_on)
				{
					if (media.isPlaying())
					{
					// if the current playing priority is less or equal to the priority
					// of the new sound, play the new sound.
						if (curPlayingPriority<=priority)
						{
							media.playSound(soundId);
							curPlayingPriority = priority;
						}
						else
						{
							System.out.println("Media: Play: Priority too Low: "+curPlayingPriority+">"+priority);
						}
					}
					else
					{
						// When nothing is playing, any priority plays, and it becomes the bar that
						// later sounds must meet.
						media.playSound(soundId);
						curPlayingPriority = priority;
					}
				}
				else
				{
					System.out.println("Media: Play: Player Disabled Sound");
				}
			   } else { System.out.println("Media: Play: Invalid soundId, ignoring"); }
			} else { System.out.println("Media: Play: Uninitialized"); }
		} catch (Exception e) {System.out.println("Media: Play: "+e);}
	}

	public static void stop()
	{
		if (isInitialized)
		{
			System.out.println("Media: got stop Request");
			media.stopSound();
		}
		else
		{
			System.out.println("Media: Stop: Uninitialized");
		}
	}
	public static void	vibratePlay(int time)
	{
		if(isInitialized)
		{
			// Vibration follows the same sound_on setting as audio, so turning sound off also
			// turns vibration off.
			if(Def.sound_on)
			{
				media.vibrate(time);
			}
			else
			{
			  System.out.println("Media: Vibrate: Player Disabled Vibrate");
			}
		}
		else
		{
			System.out.println("Media: Vibrate: Uninitialized");
		}
	}
}
