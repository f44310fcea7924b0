package device;

import game.Def;

import belnovio.util.MediaImplementation;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Media Engine for Nokia compliant MIDP 2.0 Devices
 */

public class MIDP20MediaEngine implements MediaImplementation,PlayerListener
{
   private Player players[];
   String soundFiles[];
   int lastPlayed;
   boolean isPlaying;
   
   
   /**
    * One player slot per name; slots stay null until loadSound succeeds, and lastPlayed of -1
    * means nothing has played yet.
    */
   public MIDP20MediaEngine(String[] names)
   {
      players = new Player[names.length];
      soundFiles = new String[names.length];
      for( int c = 0; c < names.length; c++)
      {
         soundFiles[c] = names[c];
      }
      lastPlayed = -1;
      isPlaying = false;
   }

   public void playSound(int s) {
      try {
        if( players[s] != null )
        {
            // Only one sound plays at a time, so the previous one is stopped before this one
            // starts.
            stopSound();
            // A null slot is reported rather than thrown; an out-of-range index throws and is
            // caught below.
            players[s].start();
            lastPlayed = s;
            isPlaying = true;
        } else
        {
            System.out.println("NokiaMEDIA: Tried to play a dead sound");
        }
      } catch (Exception e) {
         System.out.println("NokiaSPlay: " + e);
      }
   }   
   
   public boolean isPlaying()
   {
      return isPlaying;
   }
   
   public void stopSound() {
      if( lastPlayed != -1 )
        if( players[lastPlayed] != null && isPlaying )
        {
            try{
               // The flag is cleared before stop() so that a failing stop still leaves the engine
               // marked idle. The rewind makes the next play start over.
               isPlaying = false;
               players[lastPlayed].stop();
               players[lastPlayed].setMediaTime(0);
            } catch( Exception e ) {
            System.out.println("NokiaSPlay: " + e);
            }
        } else
        {
            System.out.println("NokiaMEDIA: Tried to stop a killed sound");

        }

   }
   
   public void killSound(int s) {
        try
        {
            // A player is closed unless it is the sound playing now, so the current sound is
            // never closed here. The slot is not reset to null, so loadSound will not reload it.
            if( players[s] != null && !(isPlaying && lastPlayed == s))
            {
               players[s].close();
            }else
            {
               System.out.println("NokiaMEDIA: Tried to kill a dead or active sound");

            }
        }
        catch( Exception e)
        {
            System.out.println("NokiaSKill: " + e);      
        }
    }
   
   public void loadSound(int s) {

     if( players[s] == null)
     {
         System.out.println("Attempting to Load: " + soundFiles[s]);
         // The wave attempt reads from a fresh stream, since the MIDI attempt may already have
         // read from this one.
         InputStream is = this.getClass().getResourceAsStream(soundFiles[s]);
         try
         {
               players[s] = Manager.createPlayer(is, "audio/midi");
               players[s].realize();
               VolumeControl volume = (VolumeControl)(players[s]).getControl("VolumeControl");
               // Volume 90 of the 0..100 VolumeControl range. A player without that control throws
               // here, which sends a MIDI stream into the wave path.
               volume.setLevel(90);
               players[s].addPlayerListener(this);
         } catch( Exception e )
         {
            // fall back to wave audio if the stream is not midi
            try{
                  if( players[s] != null )
                  {
                     players[s].close();
                     players[s] = null;
                  }
                  is.close();
                  is = this.getClass().getResourceAsStream(soundFiles[s]);
                  players[s] = Manager.createPlayer(is, "audio/x-wav");
                  players[s].realize();
                  VolumeControl volume = (VolumeControl)(players[s]).getControl("VolumeControl");
                  volume.setLevel(90);
                  players[s].addPlayerListener(this);
            } catch( Exception real )
            {
                System.out.println("LoadMedia: " + real );
            }
         }
         
     } else
     {
         System.out.println("NokiaMEDIA: Sound Already Loaded" );
     }
   }

   public void vibrate(int howlong) {
      // NONE (-1) cancels: the display stops vibrating on 0 and rejects a negative time.
      Def.display.vibrate( howlong < 0 ? 0 : howlong );
   }
   
    public void playerUpdate(Player player, java.lang.String event, Object eventData)
    {
        // End of media goes through stopSound so that isPlaying drops back to false once playback
        // finishes.
        if( "endOfMedia".equals(event) )
        {
            stopSound();
        }
    }
   
}
