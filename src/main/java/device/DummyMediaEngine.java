/*
 * Satisfies the media interface with empty methods: sound and vibration calls do nothing, and
 * isPlaying always reports false.
 */
package device;

import belnovio.util.MediaImplementation;

public class DummyMediaEngine implements MediaImplementation {
    /**
     * The sound file names passed in are ignored.
     */
    public DummyMediaEngine(String[] in)
    {
    }
    public void loadSound(int sound) 
    {
    }
    public void killSound(int sound) 
    {
    }
    public void playSound(int sound) 
    {
    }
    public boolean isPlaying() 
    {
        return false;
    }
    public void stopSound() 
    {
    }
    public void vibrate(int howlong) 
    {
    }
}
