package game;

import belnovio.util.Media;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * <p>Main MIDlet for the PacBowl Game. This class instantiates IntroCanvas and
 * GameCanvas.  Also loads, or creates on first run, the record store of the
 * preferences and high scores.
 * </p>
 */
public class PacBowlMIDlet extends MIDlet
{
  public GameCanvas mainLoop;
  public IntroCanvas introCanvas;
  public String sInfo = new String();

  public PacBowlMIDlet()
  {
    // The media engine must be set up with the sound list before any canvas can play a sound.
    Media.initialize(Def.SOUND_LIST);
    //Default values for the High Score
    Def.HighScore1 = 0;
    // These defaults apply on a first run. On later runs, loadPreferences overwrites them from the
    // store, and the High Score strings are only filled in there.
    Def.HighScore1NameStr = "Player1";
    Def.HighScore2 = 0;
    Def.HighScore2NameStr = "Player1";
    Def.HighScore3 = 0;
    Def.HighScore3NameStr = "Player1";
    Def.HighScore3Str     = "0";
    Def.HighScore2Str     = "0";
    Def.HighScore1Str = "0";
    Def.HighScoreUser1NameStr = "Player1";
    Def.HighScoreUser2NameStr = "Player2";
    if (!Def.recordStoreExists()) {
      //If the record store is not present then, save some default
      //values for the High Score.
      Def.savePreferences();
    } else {
      //retrieve the values saved in the previous game
      Def.loadPreferences();
    }

    introCanvas = new IntroCanvas(this);
    mainLoop = new GameCanvas(this);
  }

  public void startApp()
  {
    // startApp is also called when the app resumes after pauseApp, so a resume redraws the current
    // canvas instead of restarting the intro.
    if( !Def.pause )
    {
        Def.display = Display.getDisplay(this);
        Def.display.setCurrent(introCanvas);
        Def.freshStart = true;
        introCanvas.startTimers( 400 );
    } else
    {
        Def.pause = false;
        if( Def.CanvasState == Def.GAME )
        {
            GameCanvas.forceRepaint = true;
            mainLoop.repaint();
        } else
           introCanvas.resetToMenu();
    }
  }

  public void pauseApp()
  {
    Def.pause = true;
  }

  public void destroyApp(boolean unconditional)
  {
    introCanvas.killTimers();
    mainLoop.stop();
  }

  void startGame()
  {
    // mainLoop is created in the constructor and is not cleared here, so this branch only builds a
    // canvas if it is null.
    if ( Def.freshStart == false && mainLoop == null ){
      mainLoop = new GameCanvas( this );
    }

    mainLoop.reset();
    mainLoop.start();
  }

  // shuts down the MIDlet and exits.
  public void exit() {
    // The MIDlet calls destroyApp itself before notifyDestroyed so that the timers and the game
    // loop are stopped.
    destroyApp(true);
    notifyDestroyed();
  }
}
