/*
 * Runs a single- or two-player ten-pin bowling game on one canvas. GameThread ticks a state
 * machine kept in gamestate, from frame setup through the power, aim and spin meters, the roll,
 * scoring, pin raking and end of game. keyPressed and commandAction change the same fields from
 * the UI side, and paint draws the lane view, the top-down view or the score sheet. All four paths
 * synchronize on lock, so a tick, a key press and a repaint never interleave. Meter values are
 * fixed point with 8 fractional bits, and the sprites are reached by the slot order that reset()
 * creates them in.
 */
package game;

import belnovio.util.Media;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Every piece of game state is an instance or static field, shared by GameThread, paint, the key
 * callbacks and the command callbacks. The static player always points at whichever of player1 or
 * player2 is currently bowling.
 */
public class GameCanvas
    extends Canvas
    implements CommandListener {

    private PacBowlMIDlet game;

    /**
     * Per-pin tables indexed 0 to 9: the head pin first, then rows of two, three and four pins, as
     * the four distinct pinYpos values show. Within a row pinXpos steps by 256 and is symmetric
     * about 0.
     */
    public static final int[] pinXpos = {0, -128, 128, -256, 0, 256, -384, -128, 128, 384};
    public static final int[] pinYpos = {15360,15582,15582,15803,15803,15803,16025,16025,16025,16025};
    /**
     * Screen positions of the small pin dots, listed in the same pin order as the lane tables
     * above.
     */
    public static final int[] pinDotX = {161,159,163,157,161,165,155,159,163,167};
    public static final int[] pinDotY = {38,35,35,32,32,32,29,29,29,29};

    /**
     * Offsets of the ten grey pins on the aim meter, in the same pin order; the back row has the
     * smallest y.
     */
    public static final int[] aimPinX = {46,34,58,22,46,70,10,34,58,82};
    public static final int[] aimPinY = {6,6,6,5,5,5,4,4,4,4};


    /**
     * Screen positions of the pins in the front lane view, in the same pin order.
     */
    public static final int[] pinFrontX = {83,79,87,76,83,90,72,79,87,94};
    public static final int[] pinFrontY = {30,29,29,28,28,28,27,27,27,27};

    /**
     * Playfield size in pixels. half_screen_width is 88, the horizontal centre that paint uses as
     * 88 + Def.X, and 176 x 148 is the clip rectangle set around the playfield.
     */
    public static final int screen_width = 176,
        half_screen_width = screen_width / 2,
        screen_height = 148;
    public static final int swidth = screen_width, sheight = 185;

    /**
     * Score sheet geometry: a frame cell is 39 x 37 pixels and a roll-mark box inside it is 13 x
     * 19, so three mark boxes fill exactly one 39-pixel cell.
     */
    public static final int P2_SCORE_YOFFSET = 70;
    public static final int SCORE_FRAME_WIDTH = 39;
    public static final int SCORE_FRAME_HEIGHT = 37;
    public static final int SCORE_MARK_WIDTH = 13;
    public static final int SCORE_MARK_HEIGHT = 19;

    /**
     * SPIN_METER_WIDTH bounds spin in updateSpinMeter at 98 << 8 = 25088. Its centre, 12544, is
     * the value the key handler resets spin to and subtracts when it turns the meter into ball
     * spin.
     */
    public static final int SPIN_METER_X = 30;
    public static final int SPIN_METER_Y = 137;
    public static final int SPIN_METER_X_OFFSET = 3;
    public static final int SPIN_METER_Y_OFFSET = 7;
    public static final int SPIN_METER_WIDTH = 98;

    /**
     * The power slider's y is POWER_METER_Y + POWER_METER_HEIGHT - (power >> 8). Power 0 gives 30
     * + 86 = 116, and the maximum 22016 (86 << 8) gives 30.
     */
    public static final int POWER_METER_HEIGHT = 86;
    public static final int POWER_METER_NORM_TOP = 16;

    /**
     * Origin of the aim meter. The aim slider is placed at AIM_METER_X + aimer.x / 14 + 37, and
     * the grey aim pins at this origin plus Def.aimPinX/Y.
     */
    public static final int AIM_METER_X = 35;
    public static final int AIM_METER_Y = 27;

    public static final int POWER_METER_Y = 30;

    public static final int CAMERA_Y_SETBACK = 4157;
    public static final int EYE_Z_HEIGHT = 562;
    public static final int PIXEL_V_OFFSET = 3953;
    public static final int ZOOM_FACTOR = 211910;
    public static final int ZOOM_TIMES_EYE_Z = 465208;
    public static final int SCREEN_V_BACK = 28;

    /**
     * Tick period in milliseconds for GameThread. paint sets DELAY to AIMING_DELAY (30) in the
     * lane view and back to BASIC_DELAY (100) in the top-down and score views. The thread sleeps
     * off whatever part of the period a tick did not use.
     */
    private final int BASIC_DELAY = 100;
    private final int AIMING_DELAY = 30;
    private int DELAY = BASIC_DELAY;

    /**
     * Loop flag for GameThread. start() sets it, and stop() and ResetMenu() clear it, so the loop
     * ends after the tick in progress.
     */
    private GameThread thread;
    private boolean running;

    /**
     * Images are loaded once in the constructor with Def.loadImage. START_ROLL reloads racecar or
     * turtle only if it finds them null.
     */
    private Image topdown;

    private Image m_01;
    private Image m_02;
    private Image m_03;
    private Image m_04;
    
    private Image pac_char;
    private Image bab_char;
    private Image ink_char;
    
    private Image nextball;
    private Image ghostball;
    
    private Image gimmic1;
    private Image gimmic2;
    
    private Image pin;
    private Image pinspin;
    private Image pinwobble;
    private Image dot;
    private Image mpower;
    private Image mspower;
    private Image mspin;
    private Image msspin;
    private Image maim;
    private Image mpaim;
    private Image msaim;
    private Image pinbox;
    private Image arrow_red;
    private Image fruit;
    
    private Image buml;
    private Image bumr;
    private Image bumpertop;
    
    private Image paceat;
    
    private Image stomp;
    
    private Image turtle;
    private Image racecar;
    
    private Image bow;
    
    private Image top_down;
    private Image pac_arm;
    private Image ink_arm;
    
    /**
     * fruitActive is true while the fruit sprite (slot 37) is on the lane and updateFruit moves
     * and tests it. gotFruit records a pickup, which STATE_RAKE_PINS turns into the next roll's
     * gimmick.
     */
    private boolean fruitActive;
    private boolean gotFruit;
    /**
     * Gimmick code of the current fruit, taken from m_fruitTable. It is also the sprite frame plus
     * one. It is static so that paint and the thread read the same value.
     */
    private static int fInx;
    /**
     * Sideways step per tick for a DEFLECT fruit. It is negated at each lane edge so the fruit
     * bounces.
     */
    private int fruitVel;
    private Vec2d fruitPos = new Vec2d();
    
    private int key;
    
    /**
     * The commands are static and each constructor call creates them again. Score and Help are
     * swapped for Back whenever the score sheet is shown, and restored when play returns to the
     * lane.
     */
    private static Command ScoreCommand;
    private static Command HelpCommand;
    private static Command CancelCommand;
    private static Command ExitCommand;
    private static Command BackCommand;
    private static Command NamcoCommand;
    /**
     * Name field of the high score form. tb_which records which table slot the edited name belongs
     * to: 2, 4 or 6 for first, second and third place.
     */
    private static TextField tb;
    private static int tb_which;
    private static Form frm;
    private List helpMenu;
    /**
     * Text that the M_TEXT movie scrolls across the status box.
     */
    private String aniText = new String();
    private String sTmp = new String();
    private String hlpStr = new String();

    private String score = new String();

    private static int xstart = 0;

    /**
     * Current state of the game state machine. The thread advances it every tick, and keyPressed
     * moves it through the meter states and back.
     */
    public int gamestate;
    /**
     * Screen state to return to when the strike, spare or turkey banner finishes in the top-down
     * view.
     */
    private int saveScreenState;
    /**
     * blitType selects the banner and blitCnt counts down the painted frames left. While blitCnt
     * is above 0, START_ROLL, END_FRAME and TENTH_FRAME only repaint and wait.
     */
    private int blitType;
    private int blitCnt;
    /**
     * Countdown of full lane repaints during which the fruit hint box is shown. It is set to 100
     * and decremented in paint; the first FIRE press clears it and is used up doing so.
     */
    private int fruitMsg;
    /**
     * Celebration movie kind and its two actor x positions, in sixteenths of a pixel (read as >>
     * 4). movieXSFX makes the movie's sound play only once.
     */
    private int movieType;
    private int movieX1;
    private int movieX2;
    private int movieXSFX;
    /**
     * aimer.x is the aim position and aimervel.x its speed. aimer.y is set to the lane length so
     * the target lies at the pins.
     */
    private Vec2d aimer = new Vec2d();
    private Vec2d aimervel = new Vec2d();
    /**
     * Meter values and their speeds, fixed point with 8 fractional bits. power runs from 0 to
     * 22016 and spin from 0 to 25088.
     */
    private int power;
    private int powervel;
    private int spin;
    private int spinvel;
    /**
     * Slider position, value and previous value, written by each meter update and by the meter
     * start-up code in keyPressed.
     */
    private int saveMpos;
    private int saveMval;
    private int saveLastFrameval;
    /**
     * Both players live for the canvas's lifetime. reset() clears them rather than replacing them.
     */
    private Playr player1;
    private Playr player2;
    /**
     * Static random source, created by the constructor. It is used for fruit placement, fruit
     * tables and movie choice.
     */
    private static Random rand;
    /**
     * Player whose turn it is. It is static, so paint, the key handlers and the thread all see the
     * same bowler.
     */
    private static Playr player;

    /**
     * Score sheet scroll window for the two-player view. Four frames are shown from
     * start_line_frame (0 to 6), and highlighted_frame is the frame whose cell is filled.
     */
    private static int start_line_frame;
    private static int highlighted_frame;

    /**
     * Any code may set forceRepaint to request a full lane redraw. paint latches it into
     * localRepaint and clears both once that full redraw is done.
     */
    public static boolean forceRepaint;
    private static boolean localRepaint;
    /**
     * Which meter overlay the lane view draws: NORMAL for a full redraw, or the power, aim or spin
     * overlay.
     */
    private static int laneMode;

    /**
     * Ticks left in the game-over banner flash on the score sheet. END_GAME decrements it to 0.
     */
    private int flashGameOver;

    /**
     * When true, reset and every finished roll fire a fixed test shot through keyPressed instead
     * of waiting for the player.
     */
    private static boolean testMode = false;

    /**
     * Key currently held, or 0. keyReleased clears it only for the same key, and GameThread feeds
     * it to keyIsRepeated every tick.
     */
    private int keyDown;
    private boolean repeat;
    private boolean namcoDebug = false;

    /**
     * Values of the last shot, kept for the info alert that the debug flag enables.
     */
    private int savePower;
    private int saveSpin;
    private int saveAim;
    private int saveBallX;

    /**
     * thread_dt is the time the last tick's work took. saved_dt is the effective tick length,
     * never less than DELAY for a non-negative dt, and it scales meter speeds and ball motion.
     */
    private long thread_dt;
    private long saved_dt;

    /**
     * Fruit plan, indexed [player id - 1][frame 0..9]. -1 means no fruit in that frame; any other
     * value is the gimmick code the fruit grants.
     */
    private int[][] m_fruitTable = new int[2][10];

    /**
     * Help texts. commandAction wraps the one chosen from helpMenu to the canvas width minus 10
     * and shows it in a modal alert.
     */
    private static final String hStr1 =
	"Controls\n\n" +
	"Press Left/4 or Right/6 to choose the starting position of your shot. " +
	"Press the OK or 5 key to operate the meters.\n\n";

    private static final String hStr2 =
	"Power Meter\n\n" +
	"The Power Meter appears on the left of the screen. " +
	"Press Ok or 5 to start the meter, and press it again to set the power.\n";

    private static final String hStr3 =
	"The higher you stop the meter, the harder the ball will hit the pins, the faster the aim " +
	"meter will be, and the less effect the spin will have on the ball.\n\n";

    private static final String hStr4 =
	"Aim Meter\n\n" +
	"After setting your Power, the Aim Meter will appear so you can aim at a desired pin to strike. " +
	"Press Ok or 5 to stop the meter.\n\n";

    private static final String hStr5 =
	"Spin Meter\n\n" +
	"The spin meter moves back and forth on the bottom of the screen. " +
	"To spin left press Ok or 5 when the meter is left of the middle mark. " +
	"To spin right press OK or 5 when the meter is to the right of the middle mark. " +
	"For no spin press Ok or 5 when the meter is on the middle mark. " +
	"The farther away from the middle you are the more spin your shot will have.\n\n";

    private static final String hStr8 =
	"Fruit\n\n" +
    "Pick up fruit to unlock a special.\n" +
    "Strawberry - RC Car: control it down the lane by pressing left or right.\n" +
    "Orange - Power Pellet: Stomp and shake the lane to make pins wobble.\n" +
	"Pear - Ghost ball: the ball will split into 3 balls.\n" +
	"Banana - Turtle: will slow down meters for better accuracy.";

    private static final String hStr23 =
	"Power Meter\n\n" +
	"The Power Meter appears on the left of the screen. " +
	"Press Ok or 5 to start the meter, and press it again to set the power.\n" +
	"The higher you stop the meter, the harder the ball will hit the pins, the faster the aim " +
	"meter will be, and the less effect the spin will have on the ball.\n\n";

    private static final String hStr567 =
	"Spin Meter\n\n" +
	"The spin meter moves back and forth on the bottom of the screen. " +
	"To spin left press Ok or 5 when the meter is left of the middle mark. " +
	"To spin right press OK or 5 when the meter is to the right of the middle mark. " +
	"For no spin press Ok or 5 when the meter is on the middle mark. " +
	"The farther away from the middle you are the more spin your shot will have.\n\n";

    private static final String hStr9=
	"Welcome to PAC-MAN bowling!  " +
	"Move your character left or right to choose your desired bowling spot.  " +
	"Press Ok to select your power, aim and spin intensity.\n\n" +
	"Sound: Press * during the game to enable/disable sound.\n\n" +
	"Pause: To pause the game, press the HELP button during game play. \n\n" +
	"Restart/Quit:  To restart the game, press HELP during the game then QUIT TO MAIN MENU. " +
	"To exit out completely press the END button at any time.";

    /**
     * Monitor shared by the thread's tick, paint, keyPressed and commandAction, so no state is
     * changed while a frame is being drawn.
     */
    public Object lock = new Object();

    /**
     * Screen position where the DEFLECT fruit sprite was last drawn, used to erase it. -1 means
     * there is nothing to erase.
     */
    public int oldDEFLECTx;
    public int oldDEFLECTy;
    /**
     * Ticks left in the stomp effect. STATE_GIMMIC_START sets it to 30, and STATE_GIMMIC counts it
     * down to 0.
     */
    public int stomp_delay;
    /**
     * Offset added to the aim target, pushed away from the centre. An aim of exactly 0 moves to
     * +5.
     */
    public int AIMCORRECT = 5;
    public int SPINCORRECT = 0;
    /**
     * Name of the meter being drawn, set by paint.
     */
    String stage = " ";
    String exception = " ";
    boolean hasexcep = false;
    boolean bumpersloaded = false;

    /**
     * Game loop thread. It reaches into the canvas's private fields directly and ends once running
     * is false.
     */
    public static class GameThread extends Thread {
        private final GameCanvas gameCanvas;

        public GameThread(GameCanvas gameCanvas) {
            this.gameCanvas = gameCanvas;
        }

        /**
         * Each iteration takes the lock, runs a garbage collection, advances the animation
         * counter, steps the state machine unless paused, and measures the work time. After
         * releasing the lock it may service repaints, then sleeps to fill the DELAY period.
         */
        public void run() {
            while(gameCanvas.running) {
                boolean serviceRepaint = false;
                boolean shouldSleep = false;
                int sleepCount = 0;
                
                // All state changes of one tick happen under lock, so paint never sees a
                // half-updated frame.
                synchronized(gameCanvas.lock) {
                    
                    Runtime r = Runtime.getRuntime();
                    // Forces a collection on every tick.
                    r.gc();
                    
                    try {

                        long time = System.currentTimeMillis();

                        // Drives Def.dframeNum, the counter that blink and animation tests read.
                        // In the three meter states it advances once per four ticks: frac goes 30,
                        // 60, 90, 120, and at 120 it is at least 100, so dframeNum increments.
                        // Four 30 ms ticks take 120 ms, close to one 100 ms tick in the other
                        // states.
                        switch (gameCanvas.gamestate)
                        {
                            case Def.AIMING:
                            case Def.SET_POWER:
                            case Def.SET_SPIN:
                              Def.dframeNumFrac+=30;
                              if ((Def.dframeNumFrac < 0) || (Def.dframeNumFrac >= 100))
                              {
                                Def.dframeNum++;
                                Def.dframeNumFrac = 0;
                              }
                              break;
                            default:
                              Def.dframeNum++;
                              break;
                        }

                        // While paused, the counter still advances, but no state, held key or
                        // animation moves.
                        if(!Def.pause) {
                        
                            // Auto-repeat is driven from here rather than by the platform: a held
                            // key is replayed once per tick.
                            if(gameCanvas.keyDown != 0) {
                                gameCanvas.keyIsRepeated(gameCanvas.keyDown);
                            }

                            switch(gameCanvas.gamestate) {
                                // A new game always starts with player 1 and shows the fruit hint
                                // for 100 repaints.
                                case Def.START_GAME: {
                                    player = gameCanvas.player1;
                                    gameCanvas.fruitMsg = 100;
                                    gameCanvas.gamestate = Def.START_LINE;
                                } break;

                                // Starts a player's line. In a two-player game END_FRAME also
                                // sends player 2 here after player 1's first frame, so both scores
                                // start at 0.
                                case Def.START_LINE: {
                                    player.score = 0;
                                    Sprite sp = Sprite.getSprite(37);
                                    sp.setVisible(false);
                                    gameCanvas.fruitActive = false;
                                    player.gimmick_selected = Def.NONE;
                                    gameCanvas.gamestate = Def.START_FRAME;
                                } break;

                                // Starts a frame: first roll, nothing to erase, fresh pins, and a
                                // fruit if this player's plan has one for this frame.
                                case Def.START_FRAME: {
                                    player.roll_num = 0;
                                    gameCanvas.oldDEFLECTx = gameCanvas.oldDEFLECTy = -1;

                                    Ball.resetPins();

                                    // The fruit is placed only when gimmicks are on and the plan
                                    // entry for this player and frame is not -1.
                                    if (Def.gimmicks_on && (gameCanvas.m_fruitTable[player.id-1][player.frame] != -1))
                                    {
                                      gameCanvas.fruitActive = true;
                                      Sprite sp = Sprite.getSprite(37);
                                      fInx = gameCanvas.m_fruitTable[player.id-1][player.frame];
                                      // abs(nextInt() % 3) + 2 is 2, 3 or 4, which determineGimmic
                                      // maps to ALTER_HOOK, TURTLE or GHOST.
                                      if (fInx == Def.DEFLECT)
                                      {
                                        // Name ID 2 gets one of the specials it may draw
                                        // instead: 2, 6 or 5 (no pellet, see reset()).
                                        if (((player.id == 1) ? Def.p1_nameID : Def.p2_nameID) == 2)
                                          fInx = gameCanvas.determineGimmic(Math.abs(rand.nextInt()%3) + 2);
                                      }
                                      // The fruit sprite has 7 frames (see reset), and gimmick
                                      // code n shows frame n - 1.
                                      sp.setFrame(fInx-1);
                                      sp.setVisible(true);
                                      // x is random in 0..255 plus a quarter of itself, so 0..318
                                      // (255 + 63), then given a random sign. For example, 200
                                      // becomes 250.
                                      gameCanvas.fruitPos.x = (rand.nextInt() & 255);
                                      gameCanvas.fruitPos.x += (gameCanvas.fruitPos.x >> 2);
                                      if ((rand.nextInt() & 1) == 1)
                                      {
                                        gameCanvas.fruitPos.x = 0 - gameCanvas.fruitPos.x;
                                      }

                                      // Every fruit starts 2000 units down the lane, moving
                                      // sideways at 200 per tick (only a DEFLECT fruit moves).
                                      gameCanvas.fruitPos.y = 2000;
                                      gameCanvas.fruitVel = 200;
                                    }
                                     
                                    // Shows all ten pins and their dots again after the previous
                                    // frame hid them.
                                    for (int i = 0; i < 10; i++)
                                    {
                                        Sprite sp = Sprite.getSprite(i+Def.FIRST_PIN_SPRITE);
                                        sp.setVisible(true);

                                        sp = Sprite.getSprite(i+Def.FIRST_DOT_SPRITE);
                                        sp.setVisible(true);
                                    }
                                    gameCanvas.gamestate = Def.START_ROLL;
                                } break;

                                // Sets up one roll. The setup waits while a banner is still
                                // counting down, so the meters never start under it.
                                case Def.START_ROLL: {

                                    // Only repaints so paint can keep counting blitCnt down.
                                    if(gameCanvas.blitCnt > 0) {
                                        gameCanvas.repaint();
                                    } else {

                                        // Aim, power and spin start from their rest values for
                                        // every roll.
                                        Ball.pin_snd_has_played = false;
                                        gameCanvas.aimer.x = 0;
                                        gameCanvas.aimer.y = Def.LANE_LENGTH;
                                        gameCanvas.aimervel.x = 0;
                                        gameCanvas.aimervel.y = 0;                        
                                        gameCanvas.power = 0;
                                        gameCanvas.saveLastFrameval = 0;
                                        Sprite sp = Sprite.getSprite(Def.FIRST_METER_SPRITE);
                                        // With power 0 this places the power slider at the bottom
                                        // of the meter, y = 30 + 86 = 116.
                                        sp.setY(POWER_METER_Y + (POWER_METER_HEIGHT - (gameCanvas.power >> 8)));
                                        gameCanvas.gotFruit = false;
                                        
                                        // Power rises by powervel >> 2 per tick: 264 with the
                                        // turtle, 704 otherwise. From 0 to 22016 that takes about
                                        // 84 or 32 ticks.
                                        if (Def.gimmicks_on && (player.gimmick_selected == Def.TURTLE))
                                        {
                                          gameCanvas.powervel = 1056;
                                        }
                                        else
                                        {
                                          gameCanvas.powervel = 2816;
                                        }
                                                            
                                        // Spin starts at the meter centre and moves (9 << 8) >> 2
                                        // = 576 per tick until a power shot sets its real speed.
                                        gameCanvas.spin = Def.HALF_SPIN_METER_WIDTH << 8;
                                        gameCanvas.spinvel = 9 << 8;

                                        Ball.roll_finished = false;

                                        gameCanvas.gamestate = Def.SET_POSITION;

                                        // Ball sprite slot 0 shows an image only for the racecar,
                                        // ghost and turtle gimmicks. For the others it is hidden,
                                        // and drawBall paints a coloured disc in the colours set
                                        // here.
                                        if (Def.gimmicks_on)
                                      { // choose the ball sprite for the selected gimmick
                                        Sprite sp2 = Sprite.getSprite(0);
                                        switch (player.gimmick_selected)
                                        {
                                          case Def.NONE:
                                            sp2.setVisible(false);
                                            break;
                                          // Image frames are 37 pixels wide, with 10 frames,
                                          // loading the image first if it was never loaded.
                                          case Def.ALTER_HOOK:
                                            if (gameCanvas.racecar == null)
                                            {
                                              gameCanvas.racecar = Def.loadImage("racecar");  
                                            }
                                            sp2.setImage(gameCanvas.racecar, 37, sp2.getHeight(), 10);
                                            sp2.setVisible(true);
                                            break;
                                          case Def.PELLET:
                                            gameCanvas.mySetColor(196, 133, 35);
                                            gameCanvas.mySetColorHighLight1(247, 215, 55);
                                            gameCanvas.mySetColorHighLight2(249, 246, 169);
                                            sp2.setVisible(false);
                                            break;
                                          case Def.STOMP:
                                            gameCanvas.mySetColor(3, 114, 7);
                                            gameCanvas.mySetColorHighLight1(84, 168, 0);
                                            gameCanvas.mySetColorHighLight2(114, 244, 126);
                                            sp2.setVisible(false);
                                            break;
                                          case Def.GHOST:
                                            sp2.setImage(gameCanvas.ghostball, 27, sp2.getHeight(), 14);
                                            sp2.setVisible(true);
                                            break;
                                          case Def.TURTLE:
                                            if (gameCanvas.turtle == null)
                                            {
                                              gameCanvas.turtle = Def.loadImage("turtle");
                                            }
                                            sp2.setImage(gameCanvas.turtle, 27, sp2.getHeight(), 10);
                                            sp2.setVisible(true);
                                            break;
                                        }
                                      }//if gimmicks_on

                                        // One update of each meter and of the sprites places every
                                        // slider before the first frame of the roll is drawn.
                                        gameCanvas.updatePowerMeter();
                                        gameCanvas.updateAimer();
                                        gameCanvas.updateSpinMeter();

                                        gameCanvas.movesprites();
                                    }
                                } break;
                                // The player moves the start position with LEFT and RIGHT and
                                // presses FIRE to start the power meter (see keyPressed).
                                case Def.SET_POSITION: {
                                    // In test mode the next key press fires the fixed test shot.
                                    if(testMode) {
                                        gameCanvas.gamestate = Def.TEST_MODE;
                                    }

                                    gameCanvas.updateFruit();
                                    gameCanvas.movesprites();                    

                                    gameCanvas.repaint();

                                } break;
                                // The three meter states move their slider and the fruit each
                                // tick.
                                case Def.AIMING: {
                                    gameCanvas.updateAimer();
                                    gameCanvas.updateFruit();

                                    gameCanvas.repaint();
                                    // Flushed outside the lock after the tick, so the slider is
                                    // drawn before the thread sleeps.
                                    serviceRepaint = true;
                                } break;
                                case Def.SET_POWER: {
                                    gameCanvas.updatePowerMeter();
                                    gameCanvas.updateFruit();

                                    gameCanvas.repaint();
                                    serviceRepaint = true;
                                } break;
                                case Def.SET_SPIN: {
                                    gameCanvas.updateSpinMeter();
                                    gameCanvas.updateFruit();

                                    gameCanvas.repaint();
                                    serviceRepaint = true;
                                } break;
                                // The ball and pins move in movesprites, which also switches to
                                // ENDING_ROLL when the roll is over.
                                case Def.ROLLING: {
                                    gameCanvas.updateFruit();
                                    gameCanvas.movesprites();

                                    gameCanvas.repaint();
                                    
                                } break;
                                // Scores the roll just finished and picks the banner and movie for
                                // a strike, spare or turkey.
                                case Def.END_ROLL: {

									Ball b = player.balls.ball[player.total_rolled];

									// No banner or movie unless a mark was made below.
									gameCanvas.movieType = Def.M_NONE;
									gameCanvas.blitType = Def.B_NONE;
									
									// Movie start positions in sixteenths of a pixel: 2256 >> 4 =
									// 141 and 880 >> 4 = 55.
									gameCanvas.movieX1 = 2256;  
									gameCanvas.movieX2 = 880;
									gameCanvas.movieXSFX = 0;  
									
									// Any gimmick is used up once either call returns true.
									if (player.scoreRoll (b) || player.checkSpare ())
									{  
										// Clears the gimmick and any fruit pickup for this roll.
										player.gimmick_selected = Def.NONE;
									  gameCanvas.gotFruit = false;

										// Banners are shown for every frame before the last, and
										// in the last frame only for its first two rolls.
										if (player.frame < 9 || player.roll_num < 2)
										{
											// Spare is tested first, then turkey, and otherwise
											// the mark is a strike.
											if (player.checkSpare ())
											{
												gameCanvas.blitType = Def.B_SPARE;
												gameCanvas.movieType = Def.M_CHASE;  
											}
											else if (player.checkTurkey ())
											{  
												// A turkey starts the second actor at 1216 >> 4 = 76
												// and picks one of two movies at random.
												gameCanvas.blitType = Def.B_TURKEY;
												gameCanvas.movieX2 = 1216;  
												// The low random bit picks between the eat movie and
												// the turkey movie.
												if ((rand.nextInt () & 1) == 0)
													gameCanvas.movieType = Def.M_EAT;
												else
													gameCanvas.movieType = Def.M_TURKEY;

												if (Def.sound_on) Media.soundPlay(Def.SND_TURKEY, 6);  
											}
											else  
											{  
												// A strike starts the first actor 672 units (42
												// pixels) nearer: 2256 - 672 = 1584, which is 99
												// pixels.
												gameCanvas.blitType = Def.B_STRIKE;
												gameCanvas.movieType = Def.M_KISS;
											  gameCanvas.movieX1 -= 672;
											}
										} //if (player.frame < 9 || player.roll_num < 2)
									} //if (player.scoreRoll ...
									
									// Every finished roll goes on to raking, which decides the
									// next state.
									gameCanvas.gamestate = Def.STATE_RAKE_PINS;
                                } break;

                                // Ends a player's frame once any banner is done: updates the shown
                                // score, advances the frame, and in a two-player game hands over
                                // the turn.
                                case Def.END_FRAME: { // normal bowling, discard turn after blit

                                    // Keeps repainting so paint can count the banner down.
                                    if(gameCanvas.blitCnt > 0) {
                                        // at least one blit in progress, so repaint screen
                                        gameCanvas.repaint();
                                    } else {

										// A bumper earned by gutter balls stays with the player;
										// any other gimmick is dropped.
										if (player.gimmick_selected != Def.BUMPER)
			  		                                player.gimmick_selected = Def.NONE;
                                        
			  		                            // Frames waiting on strike or spare bonuses still
			  		                            // have a negative score, so the shown total falls
			  		                            // back up to two frames. For example, after strikes
			  		                            // in frames 3 and 4, both are still below 0 and
			  		                            // frame 2's total is shown.
			  		                            if(player.frames[player.frame].score >= 0) { 
				  		                                player.score = player.frames[player.frame].score;
                                        } else {
					                               if(player.frame > 0) {
						                                  if(player.frames[player.frame - 1].score >= 0) {
							                                    player.score = player.frames[player.frame - 1].score;
						                                  }else {
							                                    if(player.frame > 1 && player.frames[player.frame-2].score >= 0) {
							                                        player.score = player.frames[player.frame - 2].score;
							                                    }
						                                  }
					                                }
				                              }

			                                // After the tenth frame the index stays at 9 and the
			                                // line ends.
			                                if (++player.frame >= 10)
                                        {
                                            player.frame--;
                                            gameCanvas.gamestate = Def.END_LINE;
			                                } else {
                                          gameCanvas.gamestate = Def.START_FRAME;
                                        }

                                      // In two-player play, turns alternate after every frame.
                                      if(Def.num_players == 2)
                                    {
                                   		// Player 1 has just finished, so play passes to player 2.
                                   		if (player.id == 1)
                                      {
					                              	// After player 1's first frame, player 2 goes
					                              	// through START_LINE, which zeroes its score before
					                              	// its first frame.
					                              	if (player.frame == 1)
					                                    {
					                                        gameCanvas.gamestate = Def.START_LINE;
                                          }
                                          player = gameCanvas.player2;
                                      }
                                      else
                                      {
                                          player = gameCanvas.player1;
                                      }
                                    } //for 2 players
                                    } //if ..else 
                                } break;

                                // Reached after each player's tenth frame. In two-player play,
                                // player 1 finishes first and END_FRAME has already switched to
                                // player 2, so player 2 still bowls. The game ends only when the
                                // turn is back with player 1.
                                case Def.END_LINE: {
                                    gameCanvas.gamestate = Def.START_FRAME;
                                    // Player 1 is current again only after player 2 has finished
                                    // its tenth frame.
                                    if(Def.num_players == 2 && player == gameCanvas.player1){
                                      gameCanvas.gamestate = Def.END_GAME;
                                    }
                                    if(Def.num_players == 1){
                                        gameCanvas.gamestate = Def.END_GAME;
                                    }

                                    // Game over: flash the banner for 40 ticks and open the score
                                    // sheet at frames 6 to 9 with frame 9 highlighted.
                                    if (gameCanvas.gamestate == Def.END_GAME)
                                    {
                                        // The flash counter is set here; END_GAME counts it down.
                                        gameCanvas.flashGameOver = 40;
                                        highlighted_frame = 9;
                                        start_line_frame = highlighted_frame - 3;
                                        Media.soundPlay(Def.MID_PCBLEND, 5);
                                        // If a banner is still showing, the sheet opens later,
                                        // when paint restores the saved screen.
                                        if (gameCanvas.blitType == Def.B_NONE)
                                        {
                                          gameCanvas.removeCommand(ScoreCommand);
                                          gameCanvas.removeCommand(HelpCommand);
                                          gameCanvas.addCommand(BackCommand);
                                          Def.setScreenState(Def.LINESCORE);
                                        }
                                    }
                                } break;

                                // Counts the game-over flash down, never below 0, and keeps
                                // repainting. doBack leaves this state.
                                case Def.END_GAME: {
                                    if(--gameCanvas.flashGameOver < 0) gameCanvas.flashGameOver = 0;
                                    gameCanvas.repaint();
                                } break;

                                // Racks a fresh set of pins for a bonus roll in the tenth frame,
                                // once any banner is done.
                                case Def.TENTH_FRAME: {
                                    if(gameCanvas.blitCnt > 0) {
                                        // at least one blit in progress, so repaint screen
                                        gameCanvas.repaint();
                                    }else {
                                        // Resets the pins for the bonus roll.
                                        Ball.resetPins();

                                        // Restores the commands that were removed when the banner
                                        // started.
                                        gameCanvas.addCommand(ScoreCommand);
                                        gameCanvas.addCommand(HelpCommand);

                                        for (int i = 0; i < 10; i++)
                                        {
                                            Sprite sp = Sprite.getSprite(i+Def.FIRST_PIN_SPRITE);
                                            sp.setVisible(true); 

                                            sp = Sprite.getSprite(i+Def.FIRST_DOT_SPRITE);
                                            sp.setVisible(true);
                                        }
                                        gameCanvas.gamestate = Def.START_ROLL;
                                    }

                                } break;

                                // Starts the stomp effect with a 30-tick countdown.
                                case Def.STATE_GIMMIC_START: {
                                    gameCanvas.stomp_delay = 30;
                                    gameCanvas.gamestate = Def.STATE_GIMMIC;

                                    gameCanvas.repaint();
                                } break;

                                case Def.STATE_GIMMIC: {
                                    // When the countdown reaches 0 the roll is scored through
                                    // END_ROLL, with the gimmick recorded as STOMP. END_ROLL
                                    // clears it again if the roll made a mark.
                                    if (gameCanvas.stomp_delay == 0) 
                                    {
                                        gameCanvas.gamestate = Def.END_ROLL;
									    player.gimmick_selected = Def.STOMP;
                                    }
                                    else
                                    {
                                        // Pins only react while any are still standing.
                                        int nbr_standing = Ball.pinsStanding();
                                        if (nbr_standing > 0)
                                        {
                                          // The stomp has two effects while pins remain standing:
                                          // a hit on any pins still falling at tick 26, and a
                                          // knock-over with sound at tick 5. Knocking over pins
                                          // happens only with sound on.
                                          switch (gameCanvas.stomp_delay)
                                          {
                                            case 5:
                                              if (Def.sound_on)
                                              {
                                                if ((player.balls.ball[player.total_rolled]).knockOverPins())
                                                    {
                                                    Media.soundPlay(Def.SND_PINSOUND, 10);
                                                    }
                                              }
                                              break;
                                            case 26:
                                              (player.balls.ball[player.total_rolled]).hitPartialPins();
                                              break;
                                          }
                                            
                                            // Updates the pin sprites so the stomp's effect shows.
                                            gameCanvas.movesprites();
                                        }
                                        // Counts down even when no pins are standing, so the
                                        // effect always lasts 30 ticks.
                                        gameCanvas.stomp_delay--;
                                    }
                                    gameCanvas.repaint();
                                } break;

                                // Runs after each roll: takes the fallen pins away, chooses the
                                // next state, builds the next ball and picks the next roll's
                                // gimmick. If the frame is over or a banner is due, it also
                                // switches the screen.
                                case Def.STATE_RAKE_PINS: {
                                    gameCanvas.addCommand(ScoreCommand);
                                    gameCanvas.addCommand(HelpCommand);

                                    Ball.rakePins();

                                    // Tenth frame, where bonus rolls are possible.
                                    if(player.frame == 9) {
                                        // A strike on the first roll racks a fresh set of pins for
                                        // the next roll.
                                        if(player.roll_num == 0 && player.frames[player.frame].strike) {
                                            gameCanvas.gamestate = Def.TENTH_FRAME;
                                        }else if (player.roll_num == 1) {
                                            // After the second roll, a spare racks fresh pins for
                                            // the bonus roll.
                                            if(player.frames[player.frame].spare) {
                                                gameCanvas.gamestate = Def.TENTH_FRAME;
                                            }else if((player.frames[player.frame].first_roll_score + player.frames[player.frame].second_roll_score) == 20){
                                                gameCanvas.gamestate = Def.TENTH_FRAME;
                                            }else if(player.frames[player.frame].first_roll_score >= 10) {
                                                gameCanvas.gamestate = Def.START_ROLL;
                                            }else {
                                                gameCanvas.gamestate = Def.END_FRAME;
                                            }
                                        }else if(player.roll_num == 2) {
                                            // The third roll always ends the tenth frame.
                                            gameCanvas.gamestate = Def.END_FRAME;
                                        }else {
                                            gameCanvas.gamestate = Def.START_ROLL;
                                        }
                                    } else {
                                        // In frames 0 to 8, a strike or the second roll ends the
                                        // frame.
                                        if(player.roll_num == 1 || player.frames[player.frame].strike) {
                                            gameCanvas.gamestate = Def.END_FRAME;
                                        }else {
                                            gameCanvas.gamestate = Def.START_ROLL;
                                        }
                                    }

                                    // Both counters grow, so total_rolled indexes the new ball
                                    // slot for the next roll.
                                    player.roll_num++;
                                    player.total_rolled++;

                                    // a new ball to roll, because total_rolled has increased
                                    Ball nb = new Ball();
                                    // The next ball starts where the player released the last one:
                                    // xstart is stored when the power meter starts.
                                    nb.pos.x = xstart;
                                    player.balls.ball[player.total_rolled] = nb;
                                    gameCanvas.aimer.x = 0;
                                    gameCanvas.power = 0;
                                    gameCanvas.saveLastFrameval = 0;
                                    // Power is back at 0, which puts the power slider at y 116.
                                    Sprite sp = Sprite.getSprite(Def.FIRST_METER_SPRITE);
                                    sp.setY(POWER_METER_Y + (POWER_METER_HEIGHT - (gameCanvas.power >> 8)));
                                    gameCanvas.spin = Def.HALF_SPIN_METER_WIDTH << 8;

                                    // Hides the ball image sprite and drops any fruit still on the
                                    // lane.
                                    sp = Sprite.getSprite(0);
                                    sp.setVisible(false);
                                    gameCanvas.fruitActive = false;
                                    
                                    // Chooses the next roll's gimmick: two gutter balls give a
                                    // bumper (and reset the count), a collected fruit gives its
                                    // gimmick, and otherwise there is none.
                                    if(Def.gimmicks_on) {
                                      if (player.gutterCnt >= 2)
                                      {
                                        player.gutterCnt = 0;
                                        player.gimmick_selected = Def.BUMPER;
                                      }
                                      else if (gameCanvas.gotFruit)
                                      {
                                          // fInx still holds the code of the fruit that was picked
                                          // up.
                                          player.gimmick_selected = fInx;
                                      }
                                      else
                                      {
                                          player.gimmick_selected = Def.NONE;
                                      }
                                    } else {
                                        player.gimmick_selected = Def.NONE;
                                    }

                                    // Back to the full lane view, with a full redraw on the next
                                    // paint.
                                    Def.setScreenState(Def.LANEVIEW);
                                    laneMode = Def.NORMAL;
                                    gameCanvas.movesprites();

                                    forceRepaint = true;

                                    // Drops a held key so it does not act on the next roll.
                                    gameCanvas.keyDown = 0;
                                        
                                    // At the end of a frame the score sheet opens with a
                                    // four-frame window ending at the current frame. For example,
                                    // frame 7 gives frames 4 to 7.
                                    if (gameCanvas.gamestate == Def.END_FRAME)
                                    {
                                        highlighted_frame = player.frame;
                                        if (highlighted_frame < 0)
                                            highlighted_frame = 0;
                                        start_line_frame = highlighted_frame - 3;
                                        if (start_line_frame < 0)
                                            start_line_frame = 0;
                                        gameCanvas.removeCommand(ScoreCommand);
                                        gameCanvas.removeCommand(HelpCommand);
                                        gameCanvas.addCommand(BackCommand);

                                        Def.setScreenState(Def.LINESCORE);
                                    }
                                    // Remembered so the banner can return to it.
                                    gameCanvas.saveScreenState = Def.getScreenState();

                                    // A pending banner takes the top-down view for 15 painted
                                    // frames. Its commands stay removed until TENTH_FRAME or
                                    // doBack restores them.
                                    if (gameCanvas.blitType != Def.B_NONE)
                                    {
                                      gameCanvas.blitCnt = 15;
                                      gameCanvas.removeCommand(ScoreCommand);
                                      gameCanvas.removeCommand(HelpCommand);                                    
                                      Def.setScreenState(Def.TOPDOWN);
                                    }

                                    
                                } break;

                                // The ball has finished. A power pellet that did not go into the
                                // gutter and leaves pins standing triggers the stomp; everything
                                // else goes straight to scoring.
                                case Def.ENDING_ROLL: {

                                    // A pellet roll that leaves pins standing and did not go into
                                    // the gutter leads to the stomp.
                                    if(Def.gimmicks_on && (player.gimmick_selected == Def.PELLET) && 
                                            !player.balls.ball[player.total_rolled].gutter) {
                                        int nbr_standing = Ball.pinsStanding();
                                        if(nbr_standing > 0) {
                                            gameCanvas.gamestate = Def.STATE_GIMMIC_START;
                                            break;
                                        }
                                    }
                                    gameCanvas.gamestate = Def.END_ROLL;
                                } break;
                            } // switch gamestate

                        } // if (!Def.pause)

                        // Fills the tick to DELAY. For example, with DELAY 30 and 12 ms of work,
                        // the thread sleeps 18 ms and saved_dt is 30. With 45 ms of work there is
                        // no sleep and saved_dt is 45.
                        gameCanvas.thread_dt = System.currentTimeMillis() - time;
                        // Cap the thread's timeslice
                        gameCanvas.saved_dt = gameCanvas.thread_dt;
                        if ((gameCanvas.thread_dt < gameCanvas.DELAY) && (gameCanvas.thread_dt >= 0)) {
                            gameCanvas.saved_dt = gameCanvas.DELAY;
                            shouldSleep = true;
                            sleepCount = gameCanvas.DELAY - (int) gameCanvas.thread_dt;
                        } 
                        
                        
                    } catch(Exception ex) {
                        // Exceptions from a tick are printed and the loop goes on to the next
                        // tick.
                        ex.printStackTrace();
                    }
                } // synchronized
                
                // Called after the lock is released: paint takes the same lock, so it could not
                // run while this thread held it.
                if (serviceRepaint) {
                    gameCanvas.serviceRepaints();
                }

                // A failed sleep only prints the exception; the loop continues.
                try {
                    if (shouldSleep) {
                        Thread.sleep(sleepCount);
                    }
                } catch (Exception ex) {
                    System.out.println("Exception " + ex);
                }
            }
        }
    } // class GameThread


    /**
     * Builds both players and the first balls, the commands, the help menu and all images, then
     * calls reset() to lay out the sprites and the fruit plan. start() must be called afterwards
     * to run the loop.
     */
    public GameCanvas(PacBowlMIDlet game){

        super();
        
        this.game = game;

        Def.CanvasState = Def.GAME;

        // One random source serves fruit placement, fruit plans and movie choice.
        rand = new Random();
        
        player1 = new Playr(1);
        player2 = new Playr(2);
 
        // Stores whether the device reports repeat events.
        repeat = hasRepeatEvents();

        Ball b;
        player = player1;

        // Only player 1's first ball gets Collision() and Pins(); reset() repeats both calls.
        b = new Ball();
        b.Collision();
        b.Pins();
        player1.balls.ball[0] = b;

        b = new Ball();
        player2.balls.ball[0] = b;

        // Score, Help and Back are swapped on this canvas as the view changes; Cancel returns from
        // the help menu.
        ScoreCommand  = new Command("Score", Command.SCREEN, 1);
        HelpCommand   = new Command("Help",  Command.SCREEN, 2);
        CancelCommand = new Command("Back",  Command.BACK, 1);
        BackCommand   = new Command("Back",  Command.BACK, 1);
        NamcoCommand  = new Command("Namco", Command.SCREEN, 1);

        addCommand(ScoreCommand);
        addCommand(HelpCommand);
        setCommandListener(this);

        // Done closes the high score form and saves the entered name.
        ExitCommand  = new Command("Done", Command.EXIT, 0);
        // Name entry field, at most 8 characters, shared by every high score form.
        tb = new TextField("Press OK to edit", "Player1", 8, TextField.ANY);

        String[] helpList = {"How to Play",
                             "Controls",
                             "Power Meter",
                             "Aim Meter",
                             "Spin Meter",
                             "Fruit",
                             "Quit to Main Menu"
        };
        // The list positions here are the indices that commandAction's help handler switches on,
        // so reordering the list means changing that switch too.
        helpMenu = new List("Help Menu:", List.IMPLICIT, helpList, null);
        helpMenu.addCommand(CancelCommand);
        // The extra info command appears only when the debug flag is set.
        if(namcoDebug) {
            helpMenu.addCommand(NamcoCommand);
        }
        helpMenu.setCommandListener(this);

        // Lane strips drawn from the top down by drawLanes.
        m_01 = Def.loadImage("m_01");
        m_02 = Def.loadImage("m_02");
        m_03 = Def.loadImage("m_03");
        m_04 = Def.loadImage("m_04");

        ghostball = Def.loadImage("ghostball");
        nextball = Def.loadImage("nextball");
        gimmic1 = Def.loadImage("gimmic1");
        gimmic2 = Def.loadImage("gimmic2");

        topdown = Def.loadImage("lane_top");
        pin = Def.loadImage("pin_top");
        pinspin = Def.loadImage("pin_rotate");
        // Pin images stored in Def.pf for Def.getPinImage to use.
        Def.pf[0] = Def.loadImage("pin1");
        Def.pf[1] = Def.loadImage("pin2");
        Def.pf[2] = Def.loadImage("pin3");
        Def.pf[3] = Def.loadImage("pin4");
        pinwobble = Def.loadImage("pin_wobble");
        dot = Def.loadImage("dot");
        mpower = Def.loadImage("me_pwr");
        mspower = Def.loadImage("me_pwr_sldr");
        mspin = Def.loadImage("me_spn");
        msspin = Def.loadImage("me_spn_sldr");
        maim = Def.loadImage("me_aim");
        mpaim = Def.loadImage("me_aim_pin");
        msaim = Def.loadImage("me_aim_sldr");
        pinbox = Def.loadImage("pinbox");
        
        buml = Def.loadImage("buml");
        bumr = Def.loadImage("bumr");
        bumpertop = Def.loadImage("bumpertop");
        
        stomp = Def.loadImage("stomp");
        top_down = Def.loadImage("top_down");

        turtle = Def.loadImage("turtle");
        
        bow = Def.loadImage("bow");   
        
        pac_arm = Def.loadImage("pac_arm");
        ink_arm = Def.loadImage("ink_arm");

        pac_char = Def.loadImage("pac_char");
        bab_char = Def.loadImage("bab_char");
        ink_char = Def.loadImage("ink_char");
        fruit = Def.loadImage("fruit");
        arrow_red = Def.loadImage("arrow_red");
        
        
        paceat = Def.loadImage("paceat");
        
        racecar = Def.loadImage("racecar");

        // Sets up a fresh game.
        reset();
    }

    /**
     * Maps the player's character name ID (0 to 3) to a favourite gimmick. Any other ID gives -1,
     * which reset() then writes into five frames, where it means no fruit.
     */
    protected int getFavoriteFruit(Playr p) {
        int pID = (p.id == 1) ? Def.p1_nameID : Def.p2_nameID;
        switch(pID)
        {
            case 0:
            return Def.PELLET;
            case 1:
            return Def.ALTER_HOOK;
            case 2:
            return Def.TURTLE;
            case 3:
            return Def.GHOST;
            default:
            return -1;
        }
    }
    
    /**
     * Maps 1 to 5 to PELLET, ALTER_HOOK, TURTLE, GHOST and DEFLECT. Anything else gives NONE.
     */
    protected int determineGimmic(int indx) {
        switch(indx)
        {
            case 1:
            return Def.PELLET;
            case 2:
            return Def.ALTER_HOOK;
            case 3:
            return Def.TURTLE;
            case 4:
            return Def.GHOST;
            case 5:
            return Def.DEFLECT;
            default:
            return Def.NONE;
        }
    }
    
    /**
     * Starts a new game. It resets the players and counters, rebuilds the sprite list, chooses the
     * first state and draws each player's fruit plan. Sprite slots follow creation order: 0 ball,
     * 1 aim slider, 2-11 pins, 12-21 pin dots, 22 power slider, 23 power meter, 24 spin slider, 25
     * spin meter, 26-35 aim pins, 36 aim meter, 37 fruit.
     */
    public void reset() {    
        Def.CanvasState = Def.GAME;
		
        // The player objects are reused and cleared.
        player1.reset();
        player2.reset();

        // Player 1's first ball sets up collision data and pins again.
        player1.balls.ball[0].Collision();
        player1.balls.ball[0].Pins();

        start_line_frame = 0;
        highlighted_frame = 0;

        flashGameOver = 0;
        DELAY = BASIC_DELAY;
        fruitActive = false;
        gotFruit = false;
        fInx = 0;
        // Clears any pending banner and movie.
        blitCnt = 0;
        blitType = Def.B_NONE;
        movieType = Def.M_NONE;

        addCommand(ScoreCommand);
        addCommand(HelpCommand);
        setCommandListener(this);
        
        // Clearing the list first makes the slot indices start from 0 again.
        Sprite.clearSprites();
        // Ball sprite: the racecar image cut into 12 frames, hidden until a gimmick gives it an
        // image.
        newSprite(racecar, 0, 0, 12, false, 0);
        newSprite(msaim, AIM_METER_X + 52, AIM_METER_Y + 34, 1, false, 0);
        // Pins at slots 2 to 11, visible from the start.
        for(int i = 0; i < 10; i++) { newSprite(Def.getPinImage(i), 0, 0, 1, true, 0); }

        for(int i = 0; i<10; i++) { newSprite(dot, Def.pinDotX[i], Def.pinDotY[i], 1, true, 0); }


        // The power and spin sprites start hidden; keyPressed shows them when each meter starts.
        newSprite(mspower, Def.POWER_METER_X, 116, 1, false, 0);
        newSprite(mpower,  Def.POWER_METER_X, POWER_METER_Y, 1, false, 0);
        newSprite(msspin,  82, 130, 1, false, 0);
        newSprite(mspin,   SPIN_METER_X, 130, 1, false, 0);
        // Grey aim pins at slots 26 to 35.
        for (int i = 0; i < 10; i++)
        {
            newSprite(mpaim, AIM_METER_X + Def.aimPinX[i], AIM_METER_Y + Def.aimPinY[i], 1, false, 0);
        }
        newSprite(maim, AIM_METER_X, AIM_METER_Y, 1, false, 0);
        // Fruit sprite at slot 37, with 7 frames matching gimmick codes 1 to 7.
        newSprite(fruit, 90 - 12, 72 - 7, 7, false, 0);
        
        Def.setScreenState(Def.LANEVIEW);
        laneMode = Def.NORMAL;
        
        // Test mode starts the fixed test shot at once.
        if(testMode){
            gamestate = Def.TEST_MODE;
            keyPressed(0);
        }else {
            gamestate = Def.START_GAME;
        }
        
        // Shows the fruit hint for the first 100 full repaints.
        fruitMsg = 100;
        
        // Places the ball sprite and asks for a full redraw.
        movesprites();
        forceRepaint = true;

        // Builds each player's fruit plan for ten frames. Three frames have no fruit, five get the
        // character's favourite gimmick, and two get other gimmicks.
        if(Def.gimmicks_on)
        {	
         for (int j = 0; j < 2; j++)
         {
          // Favourite gimmick and character slot for player j.
          int charFruit = getFavoriteFruit ((j == 0) ? player1: player2);
          int cSlot = (j == 0) ? Def.p1_nameID : Def.p2_nameID;
          int i = 0;
         // Marks every frame as having no fruit.
         for (i = 0; i < 10; i++) m_fruitTable[j][i] = -1;
         i = 0;
         // Picks 7 distinct frames by retrying until an unmarked frame is found. They are marked
         // 0, meaning fruit to be chosen.
         while (i < 7)
         {
            int n = Math.abs(rand.nextInt()) % 10;
            if (m_fruitTable[j][n] == -1)
            {
              m_fruitTable[j][n] = 0;
              i++;
            }
          }
          i = 0;
         // Five of those seven frames get the favourite gimmick.
         while (i < 5)
         {
          int n = Math.abs(rand.nextInt()) % 10;
          if (m_fruitTable[j][n] == 0)
          {
            m_fruitTable[j][n] = charFruit;
            i++;
          }
          }
          // The two frames still marked 0 are filled in frame order, with i counting them.
          i = 0;
          // only character slot 0 may be given gimmick 3
          for (int n = 0; n < 10 && i < 2; n++)
          {
           // Keeps drawing gimmicks for this frame until one is accepted.
           while (m_fruitTable[j][n] == 0)
           {
            // k is 1 to 5, so any gimmick from PELLET through DEFLECT can be drawn.
            int k = Math.abs(rand.nextInt()) % 5 + 1;
            int nGimmic = determineGimmic(k);
           
            // A draw is rejected when it gives the favourite gimmick, or when it gives gimmick 3 to
            // a character other than slot 0. The while loop keeps drawing until the frame is
            // filled.
            if ((nGimmic != charFruit) && (cSlot == 0 || nGimmic != Def.PELLET))
            { 
              m_fruitTable[j][n] = nGimmic;
              i++;
            }
           }
          } // for n = 0 to 9, i < 2
         } // for j = 0 to 1
        } // if gimmicks_on
    }
      
    /**
     * Shows the canvas and starts a new GameThread. The loop runs until running is cleared.
     */
    public void start(){
        running = true;
        // Makes this canvas the current display.
        Def.display.setCurrent(this);
        

        Def.setScreenState(Def.LANEVIEW);
        laneMode = Def.NORMAL;

        // A new thread object is made on each start.
        thread = new GameThread(this);
        thread.start();
    }

    /**
     * Clears running and waits for the game thread to finish its current tick.
     */
    public void stop()
    {
        running = false;
        try
        {
            // join waits for the loop to see the cleared flag; any exception is ignored.
            thread.join();
        } catch (Exception e) {
            
        }
    }


    /**
     * Draws one step of the celebration movie inside the 65 x 23 status box at (55, 3). paceat is
     * a strip of 21-pixel cells, and each actor is clipped to the box as it slides in or out. t is
     * the step per call: 16 from the full lane repaint, 6 from the meter overlays.
     */
    protected void handleMovie(Graphics g, int t) {

        int frNum1  = 0, frNum2 = 0;

        // Blanks the status box before the actors are drawn.
        g.setColor(0x000000);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.fillRect(55 + Def.X, 3 + Def.Y, 65, 23);

        int indx = 0;
        // In two-player play the opponent's character is used, except in frame 9 after its first
        // roll; player is restored at the end.
        Playr storeP = player;
        // Two players, and not frame 9 past its first roll.
        if ((Def.num_players == 2) &&
            ((player.frame != 9) ||
             (player.roll_num == 0)
            ))
        {
            player = (player.id == 1) ? player2 : player1;
        }
        
        // Base cell of the character's running frames: name ID 0 uses cell 0, 1 uses 7, 2 uses 10
        // and 3 uses 2.
        switch(((player.id == 1) ? Def.p1_nameID : Def.p2_nameID))
        {
            case 0:
            indx=0;
            break;
            case 1:
            indx=7;
            break;
            case 2:
            indx=10;
            break;
            case 3:
            indx=2;
            break;
        }
        
        // Bit 1 of the animation counter: 0 or 1, flipping every two counter steps, so each actor
        // alternates between two cells.
        int iTmp = (Def.dframeNum & 2) >> 1;

        // Picks the cells for both actors according to the movie.
        switch (movieType)
        {
          // Alternates between cells 7/8 for one actor and 5/6 for the other.
          case Def.M_KISS:
            frNum1 = (iTmp ^ 1) + 7;
            frNum2 = iTmp + 5;
            break;
          // The chased actor uses cells 2/3 unless the character has name ID 3, which uses cells
          // 0/1.
          case Def.M_CHASE:
            frNum1 = iTmp + indx;
            frNum2 = iTmp;
            if (((player.id == 1) ? Def.p1_nameID : Def.p2_nameID) != 3)
              frNum2 += 2;
            break;
          // The second actor is fixed at cell 4.
          case Def.M_TEXT:
          case Def.M_EAT:
          case Def.M_TURKEY:
            frNum1 = iTmp + indx;
            frNum2 = 4;
            break;
        }

        // Moves the actors toward each other. Each actor is drawn only while the first is between
        // 34 and 120 pixels, and the movie ends once the first is 21 pixels off the left edge.
        if (movieType == Def.M_KISS)
        {
          // Speeds the step by half: t = 16 becomes 24, so each actor moves 1.5 pixels per full
          // repaint.
          t += t >> 1;  
          movieX1 -= t;
          movieX2 += t;
          
          // Draws only while the first actor is between 34 and 120 pixels.
          if ((movieX1 >> 4) > 34 && (movieX1 >> 4) < 120) 
          {         
            // Once the first actor has passed the centre, a single cell is blinked at the centre.
            // Drawing the strip 189 pixels (9 x 21) left shows cell 9.
            if ((movieX1 >> 4) < 88 + Def.X - 2)
            {    
              // Clips to a 21 x 21 window at the centre.
              g.setClip(88 + Def.X - 10 + Def.X, 3 + Def.Y, 21, 21);  
              if ((Def.dframeNum & 2) == 0)  
                g.drawImage(paceat, 88 + Def.X - 10 - 189 + Def.X, 3 + Def.Y, (Graphics.TOP | Graphics.LEFT));  
            }
            else
            {
              // Clips the first actor to its full 21-pixel cell inside the box, or trims it at the
              // box's right edge at 120.
              if ((movieX1 >> 4) >= 55 && (movieX1 >> 4) <= 99)
                g.setClip((movieX1 >> 4) + Def.X, 3 + Def.Y, 21, 21);
              else if ((movieX1 >> 4) > 99)
                g.setClip((movieX1 >> 4) + Def.X, 3 + Def.Y, 120 - (movieX1 >> 4), 21);
              g.drawImage(paceat, ((movieX1 >> 4) - frNum1 * 21) + Def.X, 3 + Def.Y, (Graphics.TOP | Graphics.LEFT));  
              if ((movieX2 >> 4) >= 55 && (movieX2 >> 4) <= 99)
                g.setClip((movieX2 >> 4) + Def.X, 3 + Def.Y, 21, 21);
              else if ((movieX2 >> 4) < 55)
                g.setClip(55 + Def.X, 3 + Def.Y, (movieX2 >> 4) - 34, 21);  
              g.drawImage(paceat, ((movieX2 >> 4) - frNum2 * 21) + Def.X, 3 + Def.Y, (Graphics.TOP | Graphics.LEFT));  
              // The meeting sound plays once, when the first actor reaches 118 pixels.
              if ((movieX1 >> 4) <= 118)
                if (Def.sound_on && movieXSFX == 0)
                {
                  Media.soundPlay(Def.MID_22C, 5);
                  movieXSFX = 1;
                }
            }  
          }
          
          // The movie ends once the first actor is 21 pixels off the left edge.
          if ((movieX1 >> 4) <= -(21))
          {      
            movieType = Def.M_NONE;
          }
        }
        
        // The first actor runs left at t << 2 (64 units, 4 pixels, at t = 16). The second follows
        // once the first passes 97 pixels, and the movie ends at 35 pixels. From 141 pixels that
        // takes about 27 full repaints.
        if (movieType == Def.M_CHASE || movieType == Def.M_TURKEY)
        {
          // 64 units at t = 16, which is 4 pixels per full repaint.
          movieX1 -= t << 2;

          // The three clip cases show a full cell inside the box and trim it at the left edge (55)
          // or the right edge (120).
          if ((movieX1 >> 4) > 34 && (movieX1 >> 4) < 120)
          {
            if ((movieX1 >> 4) >= 55 && (movieX1 >> 4) <= 99)
              g.setClip((movieX1 >> 4) + Def.X, 3 + Def.Y, 21, 21);
            else if ((movieX1 >> 4) < 55)
              g.setClip(55 + Def.X, 3 + Def.Y, (movieX1 >> 4) - 34, 21);
            else if ((movieX1 >> 4) > 99)
              g.setClip((movieX1 >> 4) + Def.X, 3 + Def.Y, 120 - (movieX1 >> 4), 21);
            g.drawImage(paceat, ((movieX1 >> 4) - frNum1 * 21) + Def.X, 3 + Def.Y, (Graphics.TOP | Graphics.LEFT));
          }

          if ((movieX2 >> 4) >= 55 && (movieX2 >> 4) <= 99)
            g.setClip((movieX2 >> 4) + Def.X, 3 + Def.Y, 21, 21);
          else if ((movieX2 >> 4) < 55)
            g.setClip(55 + Def.X, 3 + Def.Y, (movieX2 >> 4) - 34, 21);
          else if ((movieX2 >> 4) > 99)
            g.setClip((movieX2 >> 4) + Def.X, 3 + Def.Y, 120 - (movieX2 >> 4), 21);
          g.drawImage(paceat, ((movieX2 >> 4) - frNum2 * 21) + Def.X, 3 + Def.Y, (Graphics.TOP | Graphics.LEFT));

          // The sound plays once, when the first actor reaches 139 pixels.
          if ((movieX1 >> 4) <= 139)
            if (Def.sound_on && movieXSFX == 0)
            {
              Media.soundPlay(Def.SND_TURKEY, 5);
              movieXSFX = 1;
            }

          // The second actor starts moving once the first passes 97 pixels.
          if ((movieX1 >> 4) <= 97)
            movieX2 -= t << 2;

          // The movie ends when the first actor reaches 35 pixels.
          if ((movieX1 >> 4) <= 35)
            movieType = Def.M_NONE;
        }
        
        // Only the first actor moves. The second is drawn at a fixed cell while the first is right
        // of 79 pixels, and the movie ends at 20 pixels.
        if (movieType == Def.M_EAT)
        {
          movieX1 -= t << 2;
          if ((movieX1 >> 4) > 34 && (movieX1 >> 4) < 120)
          {
        	  if ((movieX1 >> 4) >= 55 && (movieX1 >> 4) <= 99)
            	g.setClip((movieX1 >> 4) + Def.X, 3 + Def.Y, 21, 21);
        	  else if ((movieX1 >> 4) < 55)  
            	g.setClip(55 + Def.X, 3 + Def.Y, (movieX1 >> 4) - 55 - 21, 21);
            else if ((movieX1 >> 4) > 99)
              g.setClip((movieX1 >> 4) + Def.X, 3 + Def.Y, 120 - (movieX1 >> 4), 21);
            g.drawImage(paceat, ((movieX1 >> 4) - frNum1 * 21) + Def.X, 3 + Def.Y, (Graphics.TOP | Graphics.LEFT));
          }
          // The second actor is shown only while the first is still right of 79 pixels.
          if ((movieX1 >> 4) > 79)
          {    
            if ((movieX2 >> 4) >= 55 && (movieX2 >> 4) <= 99)
              g.setClip((movieX2 >> 4) + Def.X, 3 + Def.Y, 21, 21);
        	else if ((movieX2 >> 4) < 55)
              g.setClip(55 + Def.X, 3 + Def.Y, (movieX2 >> 4) - 55 - 21, 21);
            else if ((movieX2 >> 4) > 99)
              g.setClip((movieX2 >> 4) + Def.X, 3 + Def.Y, 120 - (movieX2 >> 4), 21);
            // An offset of 84 (4 x 21) always shows cell 4 for the second actor.
            g.drawImage(paceat, ((movieX2 >> 4) - 84) + Def.X, 3 + Def.Y, (Graphics.TOP | Graphics.LEFT));  
          }
          
          if ((movieX1 >> 4) <= 120)
            if (Def.sound_on && movieXSFX == 0)
            {
              Media.soundPlay(Def.SND_TURKEY, 5);
              movieXSFX = 1;
            }
          
          // The movie ends when the first actor reaches 20 pixels.
          if ((movieX1 >> 4) <= 20)
          {      
            movieType = Def.M_NONE;
          }
        }
        
        // The actor runs left with aniText trailing 20 pixels behind it. The text is clipped to a
        // 49-pixel wide window, and the movie ends at -55 pixels.
        if (movieType == Def.M_TEXT)
        {
          movieX1 -= t << 2;  

          if ((movieX1 >> 4) > 34 && (movieX1 >> 4) < 120)
          {    
            if ((movieX1 >> 4) >= 55 && (movieX1 >> 4) <= 99)
              g.setClip((movieX1 >> 4) + Def.X, 3 + Def.Y, 21, 21);
            else if ((movieX1 >> 4) < 55)
              g.setClip(55 + Def.X, 3 + Def.Y, (movieX1 >> 4) - 55 - 21, 21);
            else if ((movieX1 >> 4) > 99)
              g.setClip((movieX1 >> 4) + Def.X, 3 + Def.Y, 120 - (movieX1 >> 4), 21);  
            g.drawImage(paceat, ((movieX1 >> 4) - frNum1 * 21) + Def.X, 3 + Def.Y, (Graphics.TOP | Graphics.LEFT));
          }
          
          // The text is clipped to a 49-pixel window starting at the box's left edge.
          g.setClip(55 + Def.X, 3 + Def.Y, 49, 21);  
          g.setColor(0xFFFF00);
          // The text trails the actor by 20 pixels, on a baseline at y 18.
          g.drawString(aniText, ((movieX1 >> 4) + 20) + Def.X, 18 + Def.Y, (Graphics.BASELINE | Graphics.LEFT));

          if ((movieX1 >> 4) <= 82)
            if (Def.sound_on && movieXSFX == 0)
            {
              Media.soundPlay(Def.MID_22B, 5);
              movieXSFX = 1;
            }    

          // The movie ends at -55 pixels, once the text has scrolled out of view.
          if ((movieX1 >> 4) <= -55)
          {      
            movieType = Def.M_NONE;
          }
        }      
        
        // Restores the bowler that was swapped out for the movie.
        player = storeP;
    }
    
    /**
     * Draws the red start-position arrow only when the ball's x is within 10 units of one of seven
     * marks: -338, -234, -130, 0, 130, 234 and 338. For example, x = -335 gives the leftmost
     * arrow, and x = 60 gives none.
     */
    protected void paint_lil_red_arrow(Graphics g) {
        int xpos = player.balls.ball[player.total_rolled].pos.x;
        // Outer marks draw lower on screen, matching the lane's perspective.
        if((xpos>=-348)&&(xpos<=-328)) {
            g.drawImage(arrow_red, swidth/2+Def.X-55, 83+18+Def.Y, Graphics.BOTTOM|Graphics.LEFT);
        } else if((xpos>=-244)&&(xpos<=-224)) {
            g.drawImage(arrow_red, swidth/2+Def.X-37, 83+15+Def.Y, Graphics.BOTTOM|Graphics.LEFT);
        } else if((xpos>=-140)&&(xpos<=-120)) {
            g.drawImage(arrow_red, swidth/2+Def.X-21, 83+13+Def.Y, Graphics.BOTTOM|Graphics.LEFT);
        } else if((xpos>=-10)&&(xpos<=10)) {
            g.drawImage(arrow_red, swidth/2+Def.X-4,  83+9 +Def.Y, Graphics.BOTTOM|Graphics.LEFT);
        } else if((xpos>=120)&&(xpos<=140)) {
            g.drawImage(arrow_red, swidth/2+Def.X+13, 83+13+Def.Y, Graphics.BOTTOM|Graphics.LEFT);
        } else if((xpos>=224)&&(xpos<=244)) {
            g.drawImage(arrow_red, swidth/2+Def.X+29, 83+15+Def.Y, Graphics.BOTTOM|Graphics.LEFT);
        } else if((xpos>=328)&&(xpos<=348)) {
            g.drawImage(arrow_red, swidth/2+Def.X+46, 83+18+Def.Y, Graphics.BOTTOM|Graphics.LEFT);
        }
    }

    /**
     * Erases the DEFLECT fruit where it was last drawn by repainting that 13 x 16 patch from the
     * m_03 lane strip, at the same place drawLanes puts it. Then it records where the fruit is
     * now, or -1 if it is hidden.
     */
    protected void unpaint_deflect(Graphics g) {
        Sprite sp = Sprite.getSprite(37);
        // Nothing to erase when no earlier position was recorded.
        if(oldDEFLECTx >= 0) {
            g.setClip(oldDEFLECTx + Def.X, oldDEFLECTy + Def.Y, 13, 16); // wipe old bounce mark
            g.drawImage(m_03, getWidth() >> 1, 65-28 + Def.Y, (Graphics.TOP|Graphics.HCENTER));
            g.setClip(0, 0, getWidth(), getHeight());
        }
        // Records where to erase next time.
        if(sp.isVisible() == false) {
            oldDEFLECTy = -1;
            oldDEFLECTx = -1;
        }else{
            oldDEFLECTx = sp.getX();
            oldDEFLECTy = sp.getY();
        }
    }

    /**
     * Draws the bowler holding the ball: the arm first, then the ball, then the body on top. The
     * arm and body are skipped for the racecar, ghost and turtle gimmicks, whose ball sprite is an
     * image. The ball colours come from the character, or from the pellet.
     */
    protected void  drawCharacterWithBall(Graphics g) {
        // The character is placed relative to the ball sprite.
        Sprite sp = Sprite.getSprite(0);
        int x = sp.getX() - 35;
        int y = sp.getY() + 12;
        // Draws the arm only for a plain ball.
        if((player.gimmick_selected != Def.ALTER_HOOK) && (player.gimmick_selected != Def.GHOST) && (player.gimmick_selected != Def.TURTLE))
        {
          switch( ((player.id == 1) ? Def.p1_nameID : Def.p2_nameID) )
          {
              case 0:
              case 1:
              g.drawImage(pac_arm, x+50+Def.X, 152+Def.Y, Graphics.HCENTER|Graphics.BOTTOM);// draw arm with ball in right hand
              break;
              case 2:
              g.drawImage(pac_arm, x+50+Def.X, 148+Def.Y, Graphics.HCENTER|Graphics.BOTTOM);// draw arm with ball in right hand
              // Name ID 2's body is drawn 5 pixels further right to line up with its arm.
              x += 5;
              break;
              case 3:
              g.drawImage(ink_arm, x+48+Def.X, 154+Def.Y, Graphics.HCENTER|Graphics.BOTTOM);// draw arm with ball in right hand
              break;
          }
        }
        
        // Ball colours per character: a body colour and two highlight colours.
        switch( ((player.id == 1) ? Def.p1_nameID : Def.p2_nameID) )
        {
          case 0:
            mySetColor(20, 23, 98); // body
            mySetColorHighLight1(39, 35, 163);
            mySetColorHighLight2(134, 130, 255);
            break;
          case 1:
            mySetColor(114, 0, 40); // body
            mySetColorHighLight1(198, 0, 96);
            mySetColorHighLight2(255, 130, 236);
            break;
          case 2:
            mySetColor(0, 100, 118); // body
            mySetColorHighLight1(0, 128, 198);
            mySetColorHighLight2(130, 186, 255);
            break;
          case 3:
            mySetColor(113, 1, 105); // body
            mySetColorHighLight1(198, 0, 191);
            mySetColorHighLight2(234, 130, 255);
            break;
        }
        // The power pellet turns the ball gold whatever the character.
        if(player.gimmick_selected == Def.PELLET)
        {
            mySetColor(230, 200,  45); // body
            mySetColorHighLight1(247, 215, 55);
            mySetColorHighLight2(249, 246, 169);
        }
        
        // The ball is drawn between the arm and the body.
        drawBall(g);
        // The body goes on top of the ball, for a plain ball only.
        if((player.gimmick_selected != Def.ALTER_HOOK) && (player.gimmick_selected != Def.GHOST) && (player.gimmick_selected != Def.TURTLE))
        {
          switch( ((player.id == 1) ? Def.p1_nameID : Def.p2_nameID) )
          {
              case 0:
              g.drawImage(pac_char, x + 23+Def.X, 148+Def.Y, Graphics.BOTTOM|Graphics.HCENTER);
              break;
              case 1:
              g.drawImage(pac_char, x + 23+Def.X, 148+Def.Y, Graphics.BOTTOM|Graphics.HCENTER);
              g.drawImage(bow, x + 17+Def.X, y - 9 + Def.Y, (Graphics.TOP|Graphics.LEFT));
              break;
              case 2:
              g.drawImage(bab_char, x + 26+Def.X, 148+Def.Y, Graphics.BOTTOM|Graphics.HCENTER);
              break;
              case 3:
              g.drawImage(ink_char, x + 22+Def.X, 148+Def.Y, Graphics.BOTTOM|Graphics.HCENTER);
              break;
          }
        }
        
    }

    /**
     * Draws the canvas only while Def.CanvasState is GAME. Under lock it draws the lane view (a
     * full redraw or only the active meter overlay), the top-down view with gimmick effects and
     * banners, or the score sheet.
     */
    protected void paint(Graphics g) {

      // Nothing is drawn while another canvas owns the display.
      if (Def.CanvasState == Def.GAME)
      {

        // Holding the lock keeps the game thread from changing state mid-draw.
        synchronized(lock){
            g.setClip(0, 0, getWidth(), getHeight());
            
            switch(Def.getScreenState()) {
                case Def.LANEVIEW: // lane view during aiming and rolling
                
                    // Latches the request; the flags are cleared only after the full redraw below.
                    if(forceRepaint) {
                        localRepaint = true;
                    }

                    // During a meter, with no full redraw requested, only the overlay below is
                    // drawn. The DEFLECT fruit is the one lane sprite refreshed, by erasing and
                    // redrawing its small patch.
                    if (laneMode != Def.NORMAL && !localRepaint)
                    {
                        // The arrow is redrawn because erasing the fruit can cover it.
                        if (fInx == Def.DEFLECT)
                        {
                            unpaint_deflect (g);
                            paint_lil_red_arrow (g);
                            Sprite sp = Sprite.getSprite(37);
                            if (sp.isVisible())
                            {
                                sp.draw(g);
                            }
                        }
                    }
                    else
                    {
                        // Full lane redraw at the faster tick.
                        DELAY = AIMING_DELAY;
                        // The screen is cleared to black only for a requested redraw or while the
                        // fruit hint is up.
                        if (localRepaint || (Def.gimmicks_on && fruitMsg > 0))
                        {
                        g.setClip(0, 0, getWidth(), getHeight());
                            g.setColor(0x000000);
                            g.fillRect(0, 0, getWidth(), getHeight());

                            // draw the title graphic without calling drawTiles(), do it manually
                            if(Def.Y >= game.introCanvas.pmlogo.getHeight()) {
						                          // Fills the area above the playfield with the intro
						                          // tiles and logo when the offset leaves room for the
						                          // logo.
						                          g.setClip(0, 0, getWidth(), Def.Y);
						                          game.introCanvas.drawTilesNoClip(g);
						                          g.drawImage(game.introCanvas.pmlogo, getWidth()>>1, (Def.Y+game.introCanvas.pmlogo.getHeight())>>1, (Graphics.BOTTOM|Graphics.HCENTER));
					                        }
                            
                        }
                        
                        // Clips to the 176 x 148 playfield.
                        g.setClip(Def.X, Def.Y, 176, 148);
                        drawLanes(g);

			                    // The status box text uses the small system font.
			                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			                    
			                    g.setColor(0x000000);
			                    g.setClip(0, 0, getWidth(), getHeight());
			                    g.setColor(0x000000);
			                    // Blanks the status box at (55, 3), 65 x 23 pixels.
			                    g.fillRect(55 + Def.X, 3 + Def.Y, 65, 23);

			                      g.drawImage(gimmic1, 88+Def.X, 4+Def.Y, (Graphics.TOP|Graphics.HCENTER));
			                      g.setColor(0xFFFF00);  
			                      // With a gimmick active, its name blinks: shown while bit 2 of
			                      // the animation counter is 0, hidden for the next four steps.
			                      if(Def.gimmicks_on && player.gimmick_selected != Def.NONE)
			                      {
					                      // The name is drawn only while bit 2 of the animation
					                      // counter is 0.
					                      if((Def.dframeNum & 4)==0)
					                      {
					                        switch (player.gimmick_selected)
					                        {
						                      case Def.ALTER_HOOK:
						                        sTmp = "RC CAR";
						                        break;
						                  case Def.PELLET:
						                    sTmp = "POWER";
						                        break;
    						                  case Def.STOMP:
						                        sTmp = "STOMP";
						                        break;
						                  case Def.GHOST:
						                        sTmp = "GHOST";
						                        break;
						                  case Def.TURTLE:
						                        sTmp = "TURTLE";
						                        break;
						                  case Def.BUMPER:
						                        sTmp = "BUMPER";
						                        break;
					                      }
					                      // Draws the gimmick name in the status box.
					                      g.drawString(sTmp, 88+Def.X, 12+Def.Y, (Graphics.TOP|Graphics.HCENTER));
					                    }
                            } else {
					                      // Without a gimmick, a picture shows during the roll and
					                      // a Move prompt otherwise.
					                      if(gamestate == Def.ROLLING)
					                      {
					                        g.drawImage(gimmic2, 88+Def.X, 12+Def.Y, (Graphics.TOP|Graphics.HCENTER));
					                      } else {
					                        g.drawString("<", 56, 12+Def.Y, (Graphics.TOP|Graphics.LEFT));
					                        g.drawString("Move", 88+Def.X-2, 12+Def.Y, (Graphics.TOP|Graphics.HCENTER));
					                        g.drawString(">", 118, 12+Def.Y, (Graphics.TOP|Graphics.RIGHT));
					                      }
			                      }
                            
			                    // Top bar: running score, frame number (1-based) and player id.
			                    sTmp = String.valueOf(player.score);
			                      g.drawString(sTmp, 126+Def.X, 6+Def.Y, (Graphics.TOP|Graphics.LEFT));  

			                      // The frame number is shown from 1.
			                      g.drawString("F" + (player.frame + 1), 24 + Def.X, 6 + Def.Y, (Graphics.TOP|Graphics.LEFT));  
			                      sTmp = String.valueOf(player.id);
			                      g.setColor(0xFFFFFF);  
			                      g.drawString(sTmp, 14+Def.X, 6+Def.Y, (Graphics.TOP|Graphics.LEFT)); 

			                      // Pin box in the top-right corner.
			                      g.drawImage(pinbox, 175+Def.X, 27+Def.Y, (Graphics.TOP|Graphics.RIGHT)); 

                            // The next-ball marker sits 6 pixels lower after the first roll of a
                            // frame.
                            if (player.roll_num == 0)
                            {
                              g.drawImage(nextball, swidth-32-1+Def.X, 31+Def.Y, (Graphics.TOP|Graphics.HCENTER));
                            } 
                            else
                            {
                              g.drawImage(nextball, swidth-32-1+Def.X, 37+Def.Y, (Graphics.TOP|Graphics.HCENTER));
                            }

                            // The start-position arrow is hidden while the ball rolls.
                            if (gamestate != Def.ROLLING)
                            {
                              paint_lil_red_arrow (g);
                            }
                            
                        // A full repaint advances the movie at t = 16.
                        if (movieType != Def.M_NONE)
                        {
                          handleMovie (g, 16);
                        }

                        // Nothing to erase right after a full redraw, so unpaint_deflect only
                        // records the fruit's position.
                        oldDEFLECTx = -1;
                        // The fruit's position is tracked only for a DEFLECT fruit.
                        if (fInx == Def.DEFLECT)
                        {
                          unpaint_deflect (g);
                        }
                        
                        // Before the roll the bowler is drawn with the ball, then all sprites.
                        // While rolling, the pins are drawn and the ball on top of them.
                        if (gamestate != Def.ROLLING)
                        {
                          Sprite sp = Sprite.getSprite(0);
                            // The racecar's green steering arrows blink on bit 2 of the animation
                            // counter.
                            if ((player.gimmick_selected == Def.ALTER_HOOK)
                          && ((Def.dframeNum & 4) == 0))
                          {
                              drawGreenArrows (g, sp.getX());
                            }
                            
                            // draw ball
                            g.setClip(Def.X, Def.Y, 176, 148);                     
                          // The bowler is drawn before the sprites so the sprites lie on top.
                          drawCharacterWithBall (g);
                            Sprite.drawSprites(g);
                        }
                        else
                        {
                          // Without gimmicks the rolling ball always takes the default blue
                          // colours.
                          if ( ! Def.gimmicks_on)
                          { 
                            Sprite.getSprite(0);
                            mySetColor(20, 23, 98); // body
                            mySetColorHighLight1(39, 35, 163);
                            mySetColorHighLight2(134, 130, 255);
                          }
                          // While rolling, the pins are drawn before the ball so the ball lies on
                          // top.
                          if (gamestate == Def.ROLLING)
                          {
                            // draw pins
                            Sprite.drawSprites(g);           
                            // draw ball
                            drawBall(g);
                          }
                          else
                          {
                            // draw ball
                            drawBall(g);                        
                            // draw pins
                            Sprite.drawSprites(g);
                          }
                        }

                        // The hint box stays up while fruitMsg, decremented once per full repaint,
                        // is above 0.
                        if (Def.gimmicks_on && --fruitMsg > 0)
                        {
                          g.setColor(0, 114, 198);
                          // The box is sized to its widest line plus 20 pixels and holds five
                          // lines.
                          int boxwidth = g.getFont().stringWidth("to earn special") + 20;
                          int fontoffset = g.getFont().getHeight() + 2;
                          // Five text lines plus 2 pixels of padding.
                          int boxheight = (fontoffset * 5)+2;
                          // Centres the box on the playfield.
                          int boxX = (swidth>>1)+Def.X-(boxwidth/2);
                          g.fillRect(boxX+Def.X, 54 + Def.Y, boxwidth, boxheight);
                          g.setColor(0,0,0);
                          g.drawRect(boxX+Def.X, 54 + Def.Y, boxwidth, boxheight);
                          g.setColor(0, 19, 164);
                          g.drawRect(boxX+Def.X, 55 + Def.Y, boxwidth, boxheight);
                          g.setColor(255, 204, 0);
                          g.drawString("Pick up fruit", (swidth>>1)+Def.X, 70+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));
                          g.drawString("to earn special", (swidth>>1)+Def.X, 70+fontoffset+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));
                          g.drawString("items.", (swidth>>1)+Def.X, 70+(fontoffset*2)+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));
                          g.drawString("Watch out for", (swidth>>1)+Def.X, 70+(fontoffset*3)+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));
                          g.drawString("pesky ghosts!", (swidth>>1)+Def.X, 70+(fontoffset*4)+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));
                        } else {
                          // Stops at 0 instead of going negative.
                          fruitMsg = 0;
                        }   
                        
                        // Ends the forced redraw only after the full frame has been drawn.
                        if (localRepaint)
                        {
                            forceRepaint = false;
                            localRepaint   = false;
                        }
                    }

                    // Power overlay: the lane, bowler, meter (slot 23) and slider are redrawn only
                    // in a 21-pixel-wide strip at the left. The status box shows the movie or the
                    // word Power.
                    if(laneMode == Def.LANEVIEW_POWER) {
                        stage = "Power";
                        DELAY = AIMING_DELAY;
                        // The strip is 21 pixels wide and 135 tall (86 + 49).
                        g.setClip(0 + Def.X, 0 + Def.Y, 27-6, POWER_METER_HEIGHT + 49);    
                        drawLanes(g);
                        drawCharacterWithBall (g);
                        Sprite sp = Sprite.getSprite(23);
                        sp.draw(g);

                        sp = Sprite.getSprite(Def.FIRST_METER_SPRITE);
                        sp.draw(g);
                        
												// The meter overlays advance the movie at t = 6.
												if(movieType != Def.M_NONE) {
												    handleMovie (g, 6);
										    } else {
										        g.setColor(0x000000);
				                    g.setClip(0, 0, getWidth(), getHeight());
				                    g.setColor(0x000000);
				                    g.fillRect(55 + Def.X, 3 + Def.Y, 65, 23);
					
						                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						                    
						                    g.setColor(0xFFFF00);
						                    g.drawString("Power", 88+Def.X, 23+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));
						                    
						                    g.setClip(Def.X, Def.Y, 176, 148);
												    }
                    }
                    else if(laneMode == Def.LANEVIEW_AIM) {
                        // Aim overlay: the meter, the grey pins for standing pins, back row first,
                        // then the slider (slot 1). No lane is redrawn under it.
                        stage = "Aim";
                        DELAY = AIMING_DELAY;
                        Sprite sp = Sprite.getSprite(Def.FIRST_AIMER_SPRITE);
                        sp.draw(g);

                        // Draws from pin 9 down to 0, so the back row comes first.
                        for (int i = 9; i >= 0; --i)
                        {
                            sp = Sprite.getSprite(i + Def.FIRST_AIMER_PIN_SPRITE);
                            if(sp.isVisible()) {
                                sp.draw(g);
                            }
                        }

                        // The slider goes on top of the meter and pins.
                        sp = Sprite.getSprite(1);
                        sp.draw(g);

												if(movieType != Def.M_NONE) {
												    handleMovie (g, 6);
										    } else {
										        g.setColor(0x000000);
				                    g.setClip(0, 0, getWidth(), getHeight());
				                    g.setColor(0x000000);
				                    g.fillRect(55 + Def.X, 3 + Def.Y, 65, 23);
					
						                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	
						                    g.setColor(0xFFFF00);
						                    g.drawString("Aim", 88+Def.X, 23+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));
												    }
                    }
                    else if(laneMode == Def.LANEVIEW_SPIN) {
                        // Spin overlay: the lane, bowler and spin meter are redrawn inside the 117
                        // x 24 box around the meter (slot 25), with the slider (slot 24) on top.
                        stage = "Spin";
                        DELAY = AIMING_DELAY;
                        // Clips to the 117 x 24 spin meter box.
                        g.setClip(SPIN_METER_X + Def.X, SPIN_METER_Y - SPIN_METER_Y_OFFSET + Def.Y, 117, 24);
                        drawLanes(g);
                        drawCharacterWithBall (g);

                        Sprite sp = Sprite.getSprite(25);
                        sp.draw(g);

                        sp = Sprite.getSprite(24);
                        sp.draw(g);

												if(movieType != Def.M_NONE) {
												    handleMovie (g, 6);
										    } else {
										        g.setColor(0x000000);
				                    g.setClip(0, 0, getWidth(), getHeight());
				                    g.setColor(0x000000);
				                    g.fillRect(55 + Def.X, 3 + Def.Y, 65, 23);
					
						                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	
						                    g.setColor(0xFFFF00);
						                    g.drawString("Spin", 88+Def.X, 23+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));
												    }
                    }
                    break;

                // Top-down view of the pin area, shown after the ball reaches the pins and for
                // banners. It uses the slower tick.
                case Def.TOPDOWN: // top-down view of the lane
                
                    stage = "Top Down";
                    // The top-down view runs at the slower tick.
                    DELAY = BASIC_DELAY;
                    
                    g.setColor(0x000000);
                    g.fillRect(Def.X, Def.Y, 176, 148);

                    // Background image of the pin area.
                    g.drawImage(topdown, 88+Def.X+Def.X, 0+Def.Y, (Graphics.TOP|Graphics.HCENTER));

                    // The ghost ball's two copies are drawn by moving sprite 0 to each projected
                    // position, then moving it back.
                    if (Def.gimmicks_on && player.gimmick_selected == Def.GHOST) // draw the two extra ghost balls
                    {
                      Sprite sp = Sprite.getSprite(0);
                      Ball b = player.balls.ball[player.total_rolled];
                      int save_x, save_y;
                      save_x = sp.getX();
                      save_y = sp.getY();
                      // Def.project leaves the screen position in Def.xpos and Def.ypos.
                      Def.project(b.pos1.x, b.pos1.y);
                      sp.setY(Def.ypos - 10);
                      sp.setX(Def.xpos - 10);
                      sp.draw (g);
                      Def.project(b.pos2.x, b.pos2.y);
                      sp.setY(Def.ypos - 10);
                      sp.setX(Def.xpos - 10);
                      sp.draw (g);
                      // Puts sprite 0 back where it was.
                      sp.setY(save_y);
                      sp.setX(save_x);
                    }
                    // Draws every visible sprite, then the ball.
                    Sprite.drawSprites(g);
                    drawBall (g);
                    
                    // Bumpers show for the bumper gimmick, and always for the character with name
                    // ID 2.
                    if (Def.gimmicks_on && ((player.gimmick_selected == Def.BUMPER) || ((player.id == 1) ? Def.p1_nameID : Def.p2_nameID) == 2))
                    {                 
                      g.drawImage(bumpertop, 19+Def.X, 148+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));             
                      g.drawImage(bumpertop, 158+Def.X, 148+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));                               
                    }
                    
                    // Stomp picture, shown for the pellet gimmick while the stomp countdown runs.
                    if (gamestate == Def.STATE_GIMMIC && Def.gimmicks_on && player.gimmick_selected == Def.PELLET && stomp_delay > 0) // stomp
                    {
                        // The stomp strip has three 66 x 61 cells, and drawing it at 0, -66 or
                        // -132 inside the clip picks the cell.
                        int sPosX = 110;
                        int sPosY = 87;
                        // Clips to one 66 x 61 cell.
                        g.setClip(sPosX + Def.X, sPosY + Def.Y, 66, 61);
                        // For most of the countdown cells 0 and 1 alternate every two counter
                        // steps.
                        if (stomp_delay > 4)
                        {                    
                          // Counter steps 0 and 1 show cell 0; steps 2 and 3 show cell 1.
                          if ((Def.dframeNum & 3) <= 1)
                          {
                            g.drawImage(stomp, sPosX - 0 + Def.X, sPosY + Def.Y, (Graphics.TOP|Graphics.LEFT));
                          }
                          else
                          {
                            g.drawImage(stomp, sPosX - 66 + Def.X, sPosY + Def.Y, (Graphics.TOP|Graphics.LEFT));    
                          }
                        }
                        else
                        {
                          // In the last 4 ticks, cell 0 shows if the stomp knocked pins over,
                          // otherwise cell 2.
                          if (player.balls.ball[player.total_rolled].pinsKnockedByStomp > 0)
                          {
                            g.drawImage(stomp, sPosX - 0 + Def.X, sPosY + Def.Y, (Graphics.TOP|Graphics.LEFT)); 
                          }
                          else
                          {
                            g.drawImage(stomp, sPosX - 132 + Def.X, sPosY + Def.Y, (Graphics.TOP|Graphics.LEFT));    
                          }
                        }
                        g.setClip(0+Def.X, 0+Def.Y, 176, 148);
                    }
                    
                    // Strike, spare or turkey banner, blinking on bit 1 of the animation counter.
                    // It lasts blitCnt painted frames, then the saved screen state returns.
                    if (blitType != Def.B_NONE)
                    { // draw the character and the strike/spare/turkey banner
                      // Drawn only while bit 1 of the animation counter is 0.
                      if ((Def.dframeNum & 2) == 0)
                      {
                        if(Def.gimmicks_on) {
                          // The character picture comes from a strip of 75 x 69 cells.
                          g.setClip(88 + Def.X - 37 + Def.X, 51 + Def.Y, 75, 69);
                          int nID = ((player.id == 1) ? Def.p1_nameID : Def.p2_nameID);
                          // Cell by name ID: 0 gives 2, 1 gives 3, 2 gives 0 and 3 gives 1.
                          int cInx = ((nID >= 2) ? nID-2 : nID+2);
                          // Cell 4 for a turkey.
                          if (player.checkTurkey ()) cInx = 4;
                          g.drawImage(game.introCanvas.chars, 88 + Def.X - 37 - cInx * 75 + Def.X, 51 + Def.Y, (Graphics.TOP|Graphics.LEFT));
                        }
                        // The banner strip has 99-pixel cells: strike at 0, spare at 99, turkey at
                        // 198, and game over at 297, which the score sheet uses.
                        g.setClip(88 + Def.X - 49 + Def.X, 20 + Def.Y, 99, 37);

                        // The strip offset picks the strike, turkey or spare cell.
                        if (blitType == Def.B_STRIKE) // strike
                          g.drawImage(top_down, 88 + Def.X - 49 - 0 + Def.X, 20 + Def.Y, (Graphics.TOP|Graphics.LEFT));
                        else if (blitType == Def.B_TURKEY) // turkey
                          g.drawImage(top_down, 88 + Def.X - 49 - 198 + Def.X, 20 + Def.Y, (Graphics.TOP|Graphics.LEFT));
                        else if (blitType == Def.B_SPARE) // spare
                          g.drawImage(top_down, 88 + Def.X - 49 - 99 + Def.X, 20 + Def.Y, (Graphics.TOP|Graphics.LEFT));
                        g.setClip(0+Def.X, 0+Def.Y, 176, 148);
                      }

                      // Counts down on every top-down paint, not on every tick.
                      if (--blitCnt == 0)
                      {
                        blitType = Def.B_NONE;
                        // Returns to the view saved in STATE_RAKE_PINS, which is either the lane
                        // or the score sheet.
                        Def.setScreenState(saveScreenState);
                      }
                    }
                    break;

                // Score sheet, drawn in the one-player or two-player layout.
                case Def.LINESCORE: // score sheet
                
                  // The score sheet uses the slower tick.
                  DELAY = BASIC_DELAY;
                    if (Def.num_players == 1)
                        drawLineScore1(g);
                    else
                        drawLineScore2(g);

										// The game-over banner shows while bit 2 of the countdown
										// is clear: 4 ticks on, 4 off.
										if (flashGameOver > 0 && (flashGameOver & 4) == 0)
										{
										  // Clips to the banner cell.
										  g.setClip(88 + Def.X - 49, 40+Def.Y, 99, 37);
									    g.drawImage(top_down, 88 + Def.X - 49 - 297 + Def.X, 40+Def.Y, (Graphics.TOP|Graphics.LEFT));
										}
                    break;

                default:
                    break;
            }
            
        }
      }
    }
    
    /**
     * Draws the perspective lane from four strips at y 0, 28, 37 and 137, plus side bumpers when
     * they apply.
     */
    public void drawLanes(Graphics g) {

        // The four strips are stacked top to bottom.
        g.drawImage(m_01, 88+Def.X, 0+Def.Y, (Graphics.TOP|Graphics.HCENTER));
        g.drawImage(m_02, 88+Def.X, 28+Def.Y, (Graphics.TOP|Graphics.HCENTER));
        g.drawImage(m_03, 88+Def.X, 65-28+Def.Y, (Graphics.TOP|Graphics.HCENTER));
        g.drawImage(m_04, 88+Def.X, 137+Def.Y, (Graphics.TOP|Graphics.HCENTER));
        
        // Same bumper rule as the top-down view.
        if (Def.gimmicks_on && ((player.gimmick_selected == Def.BUMPER) || ((player.id == 1) ? Def.p1_nameID : Def.p2_nameID) == 2))
        {
          g.drawImage(buml, 88+Def.X-58, 141+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));
          g.drawImage(bumr, 88+Def.X+58, 141+Def.Y, (Graphics.BOTTOM|Graphics.HCENTER));
        }
    }


    /**
     * Stops the thread's auto-repeat, but only for the key that started it.
     */
    public void keyReleased(int keyCode){
        if(keyDown == keyCode)
            keyDown = 0;
    }

    /**
     * Handles a key under lock. Keys 4, 5 and 6 act as LEFT, FIRE and RIGHT, and * toggles sound.
     * LEFT and RIGHT move the start position, scroll the two-player score sheet, or steer the
     * racecar. FIRE advances the shot from position to power, aim, spin and rolling.
     */
    public void keyPressed(int keyCode) {

      // Takes the same lock as the thread and paint.
      synchronized(lock) {

        // The ball for the current roll.
        Ball b = player.balls.ball[player.total_rolled];

        // One press moves the start position 6 units.
        int delta = 6, keyVal;

        keyDown = keyCode;

        // Test mode treats every key as FIRE.
        if (testMode)
          keyVal = Canvas.FIRE;
        else
          keyVal = this.getGameAction(keyCode);

        // Number keys override the platform's game action for the same key.
        switch (keyCode) {
          case KEY_STAR:                                // '*' toggles sound
            if(Def.sound_on) {
                Def.sound_on = false;
                Media.stop(); 
            }else {
                Def.sound_on = true;
            }
            break;
          case KEY_NUM4: keyVal = LEFT; break;           // '4'
          case KEY_NUM5: keyVal = FIRE; break;           // '5'
          case KEY_NUM6: keyVal = RIGHT; break;          // '6'
        }

        // Acts on the resolved action.
        switch (keyVal) {
          case LEFT:

            // Moves the start position, clamped to the half lane width.
            if(gamestate == Def.SET_POSITION && Def.getScreenState() != Def.LINESCORE) {
                b.pos.x -= delta;
                if (b.pos.x <= -Def.HALF_LANE_WIDTH) b.pos.x = -Def.HALF_LANE_WIDTH; // cap far-left lane position
            }else if (Def.getScreenState() == Def.LINESCORE && Def.num_players == 2){   // in score screen
                // Scrolls the four-frame window: highlighted_frame stays in 0..9 and
                // start_line_frame in 0..6. For example, with start 0 and highlighted 3, LEFT
                // keeps start at 0.
                if (--highlighted_frame < 0)
                    highlighted_frame = 0;
                // The window shifts only when the highlight leaves it.
                if((highlighted_frame < start_line_frame) && (--start_line_frame < 0))
                    start_line_frame = 0;
            }else if (Def.gimmicks_on && (player.gimmick_selected == Def.ALTER_HOOK)) {
                // Racecar steering during the roll.
                if (gamestate == Def.ROLLING) {
                    // Each press shifts vel.x by 64. Steering further in the direction the car is
                    // already moving also takes 64 from vel.y, and steering back gives it back.
                    if (b.vel.x < 0) b.vel.y -= 64;
                    else b.vel.y += 64;
                    b.vel.x -= 64;
                }
            }
            break;


          case RIGHT:

            if (gamestate == Def.SET_POSITION && Def.getScreenState() != Def.LINESCORE) {
                b.pos.x += delta;
                if (b.pos.x >= Def.HALF_LANE_WIDTH) b.pos.x = Def.HALF_LANE_WIDTH; // cap far-right lane position
            }else if (Def.getScreenState() == Def.LINESCORE && Def.num_players == 2){   // in score screen
                // With start 0, going from highlight 3 to 4 passes start + 3, so start becomes 1.
                if (++highlighted_frame > 9)
                    highlighted_frame = 9;

                // The window moves only when the highlight passes its end.
                if((highlighted_frame > (start_line_frame + 3) ) && (++start_line_frame > 6))
                    start_line_frame = 6;
            }else if (Def.gimmicks_on && (player.gimmick_selected == Def.ALTER_HOOK)) {
                // The same steering rule, mirrored for the right.
                if (gamestate == Def.ROLLING) {
                    if (b.vel.x > 0) b.vel.y -= 64;
                    else b.vel.y += 64;
                    b.vel.x += 64;
                }
            }
            break;


          // FIRE advances the shot through the meter states.
          case FIRE:              // this is OK key

            // FIRE does nothing while the score sheet is up.
            if (Def.getScreenState() == Def.LINESCORE)
                break;
            
            // FIRE during the roll cuts the movie short.
            if (gamestate == Def.ROLLING)
            {
                movieType = Def.M_NONE;
            }

            // The first FIRE only dismisses the fruit hint.
            if ( fruitMsg > 0)
            {
                forceRepaint = true;
                fruitMsg = 0;
                keyDown = 0;
                break;
            }
            
            // Acts according to the current state.
            switch (gamestate)
            {
              // Fixed test shot: fresh pins, the ball at x 440 aimed at the centre, then released
              // straight into the rolling state.
              case Def.TEST_MODE:
                Def.setScreenState(Def.LANEVIEW);
                laneMode = Def.NORMAL;
                Ball.resetPins();
                for (int i = 0; i < 10; i++)
                {
                    Sprite sp = Sprite.getSprite(i+Def.FIRST_PIN_SPRITE);
                    sp.setVisible (true); 
                    Image im = (Def.getPinImage(i));
                    sp.setImage (im, im.getWidth(), im.getHeight(), 1);
                    sp = Sprite.getSprite(i+Def.FIRST_DOT_SPRITE);
                    sp.setVisible (true);
                }
                // Resets the ball and places it for the test shot.
                b.resetBall();
                b.pos.x = 440;
                xstart  = 440;
                b.pos.y = -100; // set the ball's starting position
                b.targ.x = 0;
                b.targ.y = Def.LANE_LENGTH; // aim dead-center at pins
                b.aimBall();

                b.velocity = Def.BALL_SPEED_MIN;
                b.velocity = 464;
                b.releaseBall();
                
                int numS = 12928;
                b.spin.x = (numS >> 8) - Def.HALF_SPIN_METER_WIDTH;
                b.spin.x += (b.spin.x >> 3);
                b.spin.x = -40;

                // Starts the roll and resets the animation counter.
                gamestate = Def.ROLLING;
                Def.dframeNum = 0;
                Def.dframeNumFrac = 0;
                break;
              // Starts the power meter and records the start position as xstart. FIRE is ignored
              // while the top-down banner is showing.
              case Def.SET_POSITION:                               // start the POWER meter

                // Ignored while the top-down banner is up.
                if(Def.getScreenState() == Def.TOPDOWN)
                    break;

                // Records the start position for later balls in this frame.
                xstart = b.pos.x;
                gamestate = Def.SET_POWER;
                {
                  Sprite sp = Sprite.getSprite(Def.FIRST_METER_SPRITE);
                  sp.setVisible (true);
                  sp = Sprite.getSprite(23);
                  sp.setVisible (true);
                }
                // Switches the lane view to the power overlay.
                laneMode = Def.LANEVIEW_POWER;
                // With the racecar, the slider is placed at the top of the meter (22016 >> 8 = 86,
                // so y 30).
                if (Def.gimmicks_on && player.gimmick_selected == Def.ALTER_HOOK)
                {
                  // 22016 >> 8 = 86, which puts the slider at y 30.
                  saveLastFrameval = 22016;
                  Sprite sp = Sprite.getSprite(Def.FIRST_METER_SPRITE);
                  saveMpos = POWER_METER_Y;
                  saveMval = saveLastFrameval;
                  sp.setY(saveMpos);
                }
                else if (Def.gimmicks_on && player.gimmick_selected == Def.TURTLE)
                {
                  // 11008 >> 8 = 43, so the slider is placed at 30 + 86 - 43 = 73, halfway up.
                  saveLastFrameval = 11008;
                  Sprite sp = Sprite.getSprite(Def.FIRST_METER_SPRITE);
                  saveMpos = POWER_METER_Y + (POWER_METER_HEIGHT - (saveLastFrameval >> 8));
                  saveMval = saveLastFrameval;
                  sp.setY(saveMpos);
                }
                else
                {
                  // Otherwise the meter starts from the current power.
                  saveLastFrameval = power;
                  repaint();
                }
                break;
              // Stops the aim meter: the target is aimer.x pushed AIMCORRECT away from the centre.
              // Then the spin meter starts at its centre.
              case Def.AIMING:                               // AIM meter is running

                if(Def.getScreenState() == Def.TOPDOWN)
                    break;

                // Aim target from the meter.
                b.targ.x = aimer.x;
                // Pushes the target AIMCORRECT away from the centre; an aim of 0 goes right.
                b.targ.x += (aimer.x < 0) ? -AIMCORRECT : AIMCORRECT;
                b.targ.y = aimer.y;
                // set the ball's aim
                b.aimBall();

                // Moves on to the spin meter.
                gamestate = Def.SET_SPIN;
                {
                  Sprite sp = Sprite.getSprite(24);
                  sp.setVisible(true);
                  sp = Sprite.getSprite(25);
                  sp.setVisible(true);
                }
                laneMode = Def.LANEVIEW_SPIN;
                // 12544 = 49 << 8, the middle of the 98-pixel spin meter.
                spin = 12544;
                saveLastFrameval = spin;
                forceRepaint = true;
                repaint();
                // Requests a garbage collection.
                System.gc();
                break;
				// Stops the power meter: sets the ball speed and scales the aim and spin meter
				// speeds by saved_dt. Then it swaps the lane pins for the grey aim pins and shows
				// the aim meter.
				case Def.SET_POWER: 	/* POWER meter is running */
				{
          // Ignored while the top-down banner is up.
          if (Def.getScreenState() == Def.TOPDOWN)
            break;

                  // power-up the throw velocity
                  b.velocity = (Def.BALL_SPEED_MIN);
                  // With p = power >> 8 (0 to 86), speed is BALL_SPEED_MIN + 4p + p/8. At the top,
                  // p = 86 adds 344 + 10 = 354.
                  b.velocity += ((power >> 8) * 4) + ((power >> 8) >> 3);
                  
                  // The racecar gets no p/8 term.
                  if((Def.gimmicks_on) && (player.gimmick_selected == Def.ALTER_HOOK))
                    b.velocity = (Def.BALL_SPEED_MIN + ((power >> 8) * 4));

                  // Power above Def.POWER_METER_OVERTHROW makes the aim and spin meters faster by
                  // 6 per unit over the limit.
                  int temp = 0;
                  // The extra is 6 times the power above the limit, in whole meter units.
                  if (power > (Def.POWER_METER_OVERTHROW << 8)) temp += (((power >> 8) - Def.POWER_METER_OVERTHROW) * 6);

                  // Meter speeds are tied to saved_dt so they move at about the same rate per
                  // millisecond at either tick length.
                  if(Def.gimmicks_on && (player.gimmick_selected == Def.TURTLE)) // Turtle slows down the meters
                  {  
                    // At saved_dt 30: aim = (1440 << 6) / 2661 = 34 and spin = (1620 << 11) / 2780
                    // = 1193.
                    aimervel.x = ((((int)saved_dt * 48) << 6) / 2661);
                    spinvel = (int)(((saved_dt * (54L)) << 11) / 2780);
                  }
                  else
                  {
                    // At saved_dt 30: aim = (2160 << 7) / 3548 = 77 and spin = (3600 << 11) / 2780
                    // = 2652, each plus the overthrow extra.
                    aimervel.x = (((int)saved_dt * 72) << 7) / 3548 + temp;
                    spinvel = (int)(((saved_dt * (120L)) << 11) / 2780) + temp;
                  } 

                {

                    // Hides the lane pins and shows a grey aim pin for each pin still upright.
                    for (int i = 0; i < 10; i++)
                    {
                        Sprite sp = Sprite.getSprite(i+Def.FIRST_PIN_SPRITE);
                        sp.setVisible (false); // do not draw the pins

                        sp = Sprite.getSprite(i+Def.FIRST_AIMER_PIN_SPRITE);
                        Ball.Pin p = Ball.pins[i];
                        // Only upright pins get a grey aim pin.
                        if (p.state == Def.PIN_UPRIGHT) // standing?
                          sp.setVisible (true); // do draw the grey pin
                        else
                        {
                          sp.setVisible (false);
                        }
                    }
                    
                    // show the Aim meter
                    Sprite sp = Sprite.getSprite(Def.FIRST_AIMER_SPRITE);
                    sp.setVisible(true);
                    
                    sp = Sprite.getSprite(1); // the Aim slider sprite
                    sp.setVisible(true);
                }
                // Switches the lane view to the aim overlay.
                laneMode = Def.LANEVIEW_AIM;                         // go to the AIM meter

				    forceRepaint = true;
				    repaint();

				    // Moves on to aiming.
				    gamestate = Def.AIMING;
            // Records the aim value at the start.
            saveLastFrameval = aimer.x;
            System.gc();
                } break;
				// Stops the spin meter, plays the gimmick's sound, sets the ball's spin and
				// releases it. Then the lane pins come back, the overlays are hidden and the roll
				// starts in the full lane view.
				case Def.SET_SPIN: 	/* SPIN meter is running */
				{
          if (Def.getScreenState() == Def.TOPDOWN)
             break;

                    // Each gimmick plays its own sound at release.
                    if ((Def.gimmicks_on) && (player.gimmick_selected == Def.TURTLE))
                    {
                      Media.soundPlay(Def.MID_TURTLE, 6);
                    }
                    else if ((Def.gimmicks_on) && (player.gimmick_selected == Def.PELLET))
                    {
                      Media.soundPlay(Def.MID_GUIDED, 6);
                    }
                    else if ((Def.gimmicks_on) && (player.gimmick_selected == Def.ALTER_HOOK))
                    {
                      Media.soundPlay(Def.MID_RACECAR, 6);
                    }
                    else if ((Def.gimmicks_on) && (player.gimmick_selected == Def.GHOST))
                    {
                      Media.soundPlay(Def.MID_GUIDED, 6);
                    }
                    
                  // Spin 0..25088 becomes -12544..12544, which >> 9 gives -25..24. For example,
                  // spin 15000 gives 2456 >> 9 = 4.
                  b.spin.x = (spin - 12544) >> 9;
                  // provide a 'dead zone' in middle of SPIN meter, for better keyboard accuracy
                  if (b.spin.x < 3 && b.spin.x > -3) b.spin.x = 0;
                  // No vertical spin component.
                  b.spin.y = 0;

                  Sprite sp = Sprite.getSprite(1);
                  sp.setVisible(false); // do not draw the AIM slider meter
					
                  // Releases the ball with the speed, aim and spin set above.
                  b.releaseBall();
                      
                  
                    // bring back the pins at the far-end of the alley
                    for (int i = 0; i < 10; i++)
                    {
                        // Only upright pins are shown on the lane again.
                        sp = Sprite.getSprite(i + Def.FIRST_PIN_SPRITE);
                        Ball.Pin p = Ball.pins[i];
                        if (p.state == Def.PIN_UPRIGHT) // standing?
                          sp.setVisible (true);
                        else
                          sp.setVisible (false);
                        sp = Sprite.getSprite(i + Def.FIRST_AIMER_PIN_SPRITE);
                        sp.setVisible(false); // do not draw the grey pin
                    }
                    
                    sp = Sprite.getSprite(Def.FIRST_AIMER_SPRITE);
                    sp.setVisible(false); // do not draw the grey pins

                    // Keeps the shot's values for the info alert.
                    if (namcoDebug)
                    {
                      savePower = power;
                      saveAim = aimer.x;
                      saveSpin = spin;
                      saveBallX = b.pos.x;  
                    }
                    
                    // Score and Help are removed during the roll and come back in STATE_RAKE_PINS.
                    removeCommand(ScoreCommand);
                    removeCommand(HelpCommand);

                    // The thread now moves the ball each tick.
                    gamestate = Def.ROLLING;

                    Def.setScreenState(Def.LANEVIEW);                      // start the rolling ball scene
                    laneMode = Def.NORMAL;
                    System.gc();
                    forceRepaint = true;
                    repaint();
                    
                    // Resets the animation counter at release.
                    Def.dframeNum = 0;
                    Def.dframeNumFrac = 0;
                } break;
          default:
            break;
            } // switch gamestate
        default: break;
        } // switch keyVal
        
      } // synchronized
    }

    /**
     * Called by GameThread once per tick with the held key. In SET_POSITION, with the hint gone
     * and outside the score sheet, it replays the key twice (12 units per tick). While the racecar
     * rolls, it replays it once to keep steering.
     */
    public void keyIsRepeated(int p) {
        // Two replays move the start position 12 units per tick.
        if((gamestate == Def.SET_POSITION) && (Def.getScreenState() != Def.LINESCORE) && (fruitMsg == 0)) {
            keyPressed(p);
            keyPressed(p);            
        }
        // One replay per tick keeps steering the racecar.
        if(Def.gimmicks_on && (player.gimmick_selected == Def.ALTER_HOOK)) {
            if (gamestate == Def.ROLLING) keyPressed(p);
        }
    }

    /**
     * Called every moving tick. It chooses the ball's frame by distance, ends the roll when
     * Ball.roll_finished is set, and switches to the top-down view with the right pin images when
     * the ball reaches the pins. Then it steps the physics and places the ball and pin sprites.
     */
    public void movesprites()
    {
        Sprite  sp;
        int i;
        
        int frame = 0;
        Ball    b;

          // Sprite 0 is the ball, and b is the ball for the current roll.
          sp = Sprite.getSprite(0);
          b = player.balls.ball[player.total_rolled];

		  // Top-down uses one fixed frame: 13 for the ghost ball, 2 otherwise.
		  if (Def.getScreenState() == Def.TOPDOWN)
		  {
			// Frame 13 for the ghost ball, frame 2 otherwise.
			if(Def.gimmicks_on && player.gimmick_selected == Def.GHOST) { frame = 12+1; }
			else { frame = 2; }
          }
		  else
		  {
		    // Image balls step through frames 0 to 9 as y grows. For example, y = 4000 is above
		    // 3800, so the frame is 6.
		    if(Def.gimmicks_on && ((player.gimmick_selected == Def.TURTLE) || (player.gimmick_selected == Def.ALTER_HOOK))) {
		      if (b.pos.y > 6600) frame = 9;
		      else if (b.pos.y > 5500) frame = 9-1;
		      else if (b.pos.y > 4600) frame = 9-2;
		      else if (b.pos.y > 3800) frame = 9-3;
		      else if (b.pos.y > 3000) frame = 9-4;
		      else if (b.pos.y > 2300) frame = 9-5;
		      else if (b.pos.y > 1600) frame = 9-6;
		      else if (b.pos.y > 1000) frame = 2;
		      else if (b.pos.y > 500)  frame = 1;
		      else       frame = 0;              // at the line
          }
		    else // normal ball
		    {
		        // The plain ball uses frames 0 to 12, and drawBall shrinks it by one pixel per
		        // frame. For example, y = 4000 is above 3900, giving frame 9 and a 17-pixel ball.
		        if (b.pos.y > 6100) frame = 12;
		        else if (b.pos.y > 5300) frame = 10+1;
		        else if (b.pos.y > 4600) frame = 10;
		        else if (b.pos.y > 3900) frame = 9;
		        else if (b.pos.y > 3200) frame = 9-1;
		        else if (b.pos.y > 2500) frame = 9-2;
		        else if (b.pos.y > 2100) frame = 9-3;
		        else if (b.pos.y > 1600) frame = 9-4;
		        else if (b.pos.y > 1000) frame = 9-5;
		        else if (b.pos.y > 750)  frame = 3;
		        else if (b.pos.y > 500)  frame = 2;
		        else if (b.pos.y > 200) frame = 1;
		        else                         frame = 0;   // at the line
		    }
		  }
          // Applies the frame chosen above.
          sp.setFrame(frame);

          // End of roll: in test mode the fixed shot repeats at once; otherwise ENDING_ROLL checks
          // for the stomp.
          if (gamestate == Def.ROLLING && Ball.roll_finished)
          {
            // In test mode the fixed shot fires again at once.
            if (testMode)
            {
                Ball.roll_finished = false;
              gamestate = Def.TEST_MODE;
              keyPressed(0);
            }
            else
            {
              // Hands the finished roll to ENDING_ROLL.
              gamestate = Def.ENDING_ROLL;
            }
          }
          else if(b.pos.y >= 13945)                      // reached the pins?
          {
              // The ball has reached the pins at y 13945: each pin sprite gets an image by pin
              // state, the dots, grey pins and meters are hidden, and the view turns top-down.
              for (i = 0; i < 10; i++)
              {
                  Ball.Pin p = Ball.pins[i];

                  sp = Sprite.getSprite(i+Def.FIRST_PIN_SPRITE);
                  // Spinning or dead pins use the 9-frame rotation strip, with the frame chosen
                  // from the pin's orientation.
                  if(p.state == Def.PIN_SPINNING || p.state == Def.PIN_DEAD) {
                    
                      // Orientation picks the frame.
                      int pic = Vec2d.selectPinIndex (p.orientation);
                      // The rotation strip is cut into 9 frames.
                      sp.setImage (pinspin, pinspin.getWidth() / 9, pinspin.getHeight(), 9);
                      sp.setFrame (pic);
                      
                  }else if(p.state == Def.PIN_FALLING || p.wobbleTimer > 0) {
                    
                       int pic = Vec2d.selectPinIndex (p.orientation);

                       sp.setImage (pinwobble, pinwobble.getWidth() / 9, pinwobble.getHeight(), 9);
                      
                           sp.setFrame(pic);
                      
                      // A falling or wobbling pin uses the wobble strip, and its wobble timer runs
                      // down without going below 0.
                      if(--p.wobbleTimer<0) p.wobbleTimer=0;
                                            
                  }else {
                      // Upright pins use the single-frame top image.
                      sp.setImage (pin, pin.getWidth(), pin.getHeight(), 1);
                      sp.setFrame(0);
                  }

                  // Hides the pin's dot and its grey aim pin.
                  sp = Sprite.getSprite(i+Def.FIRST_DOT_SPRITE);
                  sp.setVisible(false);
                  sp = Sprite.getSprite(i+Def.FIRST_AIMER_PIN_SPRITE);
                  sp.setVisible (false);
              }
              // turn off the meters
              sp = Sprite.getSprite(Def.FIRST_METER_SPRITE);
              // Turns off the power, spin and aim sprites.
              sp.setVisible(false);
              sp = Sprite.getSprite(23);
              sp.setVisible(false);
              sp = Sprite.getSprite(24);
              sp.setVisible(false);
              sp = Sprite.getSprite(25);
              sp.setVisible(false);
              sp = Sprite.getSprite(Def.FIRST_AIMER_SPRITE);
              sp.setVisible(false);

              // Hides the fruit.
              sp = Sprite.getSprite(37);
              sp.setVisible(false);

              // Switches to the top-down view.
              Def.setScreenState(Def.TOPDOWN);
          }

          {
              // Physics order each tick: pin states, then the ball, then the pins.
              b.checkPinstate();

              // The ball moves by saved_dt milliseconds, for the gimmick and character in play.
              b.moveBall(player.gimmick_selected, (player.id == 1) ? Def.p1_nameID : Def.p2_nameID, (int)saved_dt);
              
              b.movePins(player.gimmick_selected);
          }

          // put the ball in its final position, after the collision
          {
              // Places the ball sprite at the projected position.
              Def.project(b.pos.x, b.pos.y);

              sp = Sprite.getSprite(0);   
                                        
              // The offsets differ between the lane view (up 19, right 4) and the top-down view
              // (up 10, right 5).
              if(Def.getScreenState() != Def.TOPDOWN) { 
                  Def.xpos += 4;
                  sp.setY(Def.ypos - 19);
              } else { 
                  Def.xpos += 5;
                  sp.setY(Def.ypos - 10);
              }

              // Image balls (turtle, racecar, ghost) are centred 14 pixels left instead of 10.
              if (sp.getImage() == turtle || sp.getImage() == racecar || sp.getImage() == ghostball)
                  sp.setX(Def.xpos - (8+4+2));
              else
                  sp.setX(Def.xpos - 10);
          }
          // Places the pin sprites.
          for (i = 0; i < 10; i++)
          {
              Ball.Pin p = Ball.pins[i];
              
              sp = Sprite.getSprite(i+Def.FIRST_PIN_SPRITE);                 // bowling pins

              Def.project(p.pos.x, p.pos.y);
              // In the lane view the pins stay at fixed screen places; the top-down view follows
              // their projected positions.
              if(Def.getScreenState() != Def.TOPDOWN) {
                  sp.setX(Def.pinFrontX[i] + 1);
                  sp.setY(Def.pinFrontY[i]);
              }else {
                  // Upright and wobbling pins are centred at 5 pixels.
                  if(p.state != Def.PIN_SPINNING && p.state != Def.PIN_DEAD) {
                      sp.setX(Def.xpos - 5);
                      sp.setY(Def.ypos - 5);
                  }
                  else {
                      // The larger rotation frames are centred at 11 pixels.
                      sp.setX(Def.xpos - (5+6));
                      sp.setY(Def.ypos - (5+6));
                  }
              }
          } 
    }

    
    /**
     * Inserts the score into the three-slot high score table, shifting lower entries down. Ties
     * rank above the existing entry. For scores 200, 150 and 100, a new 150 takes second place,
     * the old 150 moves to third and 100 drops out. It then pauses the game and shows the name
     * form. It returns whether the score entered the table.
     */
    public boolean doHighScores(int sc, String s) {
        boolean inLeaderBrd = false;

        // A score of 0 never enters the table.
        if(sc >= Def.HighScore3 && sc > 0) {
            inLeaderBrd = true;

            // The form starts with the player's stored name.
            tb.setString(s);
            
            // New first place: second moves to third and first to second.
            if(sc >= Def.HighScore1) {
                Def.HighScore3 = Def.HighScore2;
                Def.HighScore3Str = Def.HighScore2Str;
                Def.HighScore3NameStr = Def.HighScore2NameStr;
                Def.HighScore2 = Def.HighScore1;
                Def.HighScore2Str = Def.HighScore1Str;
                Def.HighScore2NameStr = Def.HighScore1NameStr;
                Def.HighScore1 = sc;
                Def.HighScore1Str = "" + sc;
                Def.HighScore1NameStr = s;
                // Tells the Done handler which name to update.
                tb_which = 2;
            }else if (sc >= Def.HighScore2) {
                Def.HighScore3 = Def.HighScore2;
                Def.HighScore3Str = Def.HighScore2Str;
                Def.HighScore3NameStr = Def.HighScore2NameStr;
                Def.HighScore2 = sc;
                Def.HighScore2Str = "" + sc;
                Def.HighScore2NameStr = s;
                tb_which = 4;
            }else {
                Def.HighScore3 = sc;
                Def.HighScore3Str = "" + sc;
                Def.HighScore3NameStr = s;
                tb_which = 6;
            }
            // The table is saved before the name is edited.
            Def.savePreferences();
            // Stays paused until Done is pressed.
            Def.pause = true;

            // The form is built once and reused.
            if(frm == null) {
                frm = new Form("New High Score!");
                frm.addCommand(ExitCommand);
                frm.append(tb);
                frm.setCommandListener(this);
            }
            // Shows the name form.
            Def.display.setCurrent(frm);
            
        }

        return inLeaderBrd;
    }

    /**
     * Handles Back. At game over it offers the high score table and otherwise returns to the menu.
     * Elsewhere it leaves the score sheet for the lane once no banner is counting down.
     */
    public void doBack() {

        // Acts according to the current state.
        switch (gamestate) {
        case Def.END_GAME:{
            // One player: only player 1 is checked.
            if(Def.num_players == 1)
            {
                if(doHighScores(player1.score, Def.HighScoreUser1NameStr) == false){
                    ResetMenu();
                }
            }
            else if(player2.score > player1.score)
            {
                // When player 2 scored strictly more, player 2 is checked first, and the Done
                // handler then checks player 1 because player is no longer player 1. On a tie or a
                // player 1 win, only player 1 is checked.
                player = player2;
                if(doHighScores(player2.score, Def.HighScoreUser2NameStr) == false){
                    ResetMenu();
                }
            }
            else
            {
                if(doHighScores(player1.score, Def.HighScoreUser1NameStr) == false){
                    ResetMenu();
                }
            }

            // Back has done its job at game over.
            removeCommand(BackCommand);
        } break;
        
        default:                // back to the lane
            {
                // Back is ignored while a banner counts down.
                if (blitCnt <= 0)
                {
                    removeCommand(BackCommand);
                    addCommand(ScoreCommand);
                    addCommand(HelpCommand);
                    Def.setScreenState(Def.LANEVIEW);
                    forceRepaint = true;
                    keyDown = 0;
                    repaint();
                }
                
            } break;
        }
    }

    /**
     * Handles every command from the canvas, the help menu and the name form, under lock.
     * Exceptions are dropped.
     */
    public void commandAction(Command cmd, Displayable display) {

        // Any exception in the handlers is dropped.
        try{
        synchronized(lock) {
            // Score opens the score sheet only from the lane view, with a window of up to four
            // frames ending at the current frame.
            if (cmd == ScoreCommand && Def.getScreenState() == Def.LANEVIEW) {
    
                removeCommand(ScoreCommand);
                removeCommand(HelpCommand);
                addCommand(BackCommand);
                
                // The window ends at the current frame.
                highlighted_frame = player.frame;
                start_line_frame = highlighted_frame -3;
                
                if(start_line_frame < 0)
                    start_line_frame = 0;
                    
                Def.setScreenState(Def.LINESCORE);
            }else if(cmd == CancelCommand) {
                // Cancel returns from the help menu to the game with a full redraw.
                forceRepaint = true;
                repaint();
    
                Def.display.setCurrent(this);
            }else if(cmd == ExitCommand) {
                // Done: the entered name goes into the table slot set by doHighScores and becomes
                // that player's default name. For player 2, player 1's score is then checked;
                // otherwise play returns to the menu.
                String s = tb.getString();
    
                Def.pause = false;
    
                // tb_which selects the table slot to rename.
                switch(tb_which) {
                    case 2:
                    Def.HighScore1NameStr = s;
                    Def.savePreferences();
                    break;
    
                    case 4:
                    Def.HighScore2NameStr = s;
                    Def.savePreferences();
                    break;
    
                    case 6:
                    Def.HighScore3NameStr = s;
                    Def.savePreferences();
                    break;
                }
    
                // Player 2 is current, so player 1 is offered next.
                if((Def.num_players != 1) && 
                   (player != player1))
                {
    
						        // Stores player 2's default name.
						        Def.HighScoreUser2NameStr = s;
						        Def.savePreferences();

                    // Moves on to player 1's check.
                    player = player1;
                    if(doHighScores(player1.score, Def.HighScoreUser1NameStr) == false) {
                        ResetMenu();
                    }
    
                } else {
    
                    // Stores player 1's default name and returns to the menu.
                    Def.HighScoreUser1NameStr = s;
                    Def.savePreferences();
                    ResetMenu();
                }
            }else if (cmd == BackCommand) {
                doBack();
            }else if(cmd == HelpCommand) {
                // Help opens the help menu.
                Def.display.setCurrent(helpMenu);
            }else if(cmd == NamcoCommand) {
                // Builds the info text from the values saved at release. Spin is shown relative to
                // the centre.
                sTmp = "Power = ";
                sTmp += String.valueOf(savePower);
                sTmp += "\n";

                sTmp += "Aim = ";
                sTmp += String.valueOf(saveAim);
                sTmp += "\n";

                // Spin relative to the meter's centre.
                saveSpin -= 12544;
                sTmp += "Spin = ";
                sTmp += String.valueOf(saveSpin);
                sTmp += "\n";

                sTmp += "Ball x = ";
                sTmp += String.valueOf(saveBallX);
                Alert a = new Alert("Info", sTmp, null, AlertType.INFO);
                a.setTimeout(Alert.FOREVER);
                Def.display.setCurrent(a);
            }else if(cmd == List.SELECT_COMMAND) {
                // List positions match the help list built in the constructor.
                int i = helpMenu.getSelectedIndex();
    
                // Each position maps to one help text; the last quits.
                switch(i) {
                    case 0:
                    {
                        hlpStr = IntroCanvas.formatStringToScreen(hStr9, getWidth() - 10);
                    } break;
    
                    case 1:
                    {
                        hlpStr = IntroCanvas.formatStringToScreen(hStr1, getWidth() - 10);
                    } break;
    
                    case 2:
                    {
                        hlpStr = IntroCanvas.formatStringToScreen(hStr23, getWidth() - 10);
                    } break;
    
                    case 3:
                    {
                        hlpStr = IntroCanvas.formatStringToScreen(hStr4, getWidth() - 10);
                    } break;
    
                    case 4:
                    {
                        hlpStr = IntroCanvas.formatStringToScreen(hStr567, getWidth() - 10);
                    } break;
    
                    case 5:
                    {
                        hlpStr = IntroCanvas.formatStringToScreen(hStr8, getWidth() - 10);
                    } break;
    
                    // Quit returns to the main menu, stops the movie and sound, and ends the game
                    // loop.
                    case 6:
                    {
                        // Returns to the menu and stops the game loop.
                        ResetMenu();
                        movieType = Def.M_NONE;
                        Media.stop();
                    } break;
                }
    
                // Every choice except Quit shows its help text.
                if(i != 6) {
                    Alert a = new Alert("Help Info:",  hlpStr, null, AlertType.INFO);
                    a.setTimeout(Alert.FOREVER);
                    Def.display.setCurrent(a);
                }
            } 
        }//synchronized(lock) {
        }catch(Exception ex) {}
    }

    /**
     * Moves an active DEFLECT fruit, places the fruit sprite, and checks for a pickup. A pickup
     * needs the ball rolling in the lane view within 640 units along the lane and 128 across.
     * DEFLECT throws spin at once; any other fruit sets gotFruit for the next roll.
     */
    private void updateFruit()
    {
      // Does nothing unless a fruit is on the lane.
      if (fruitActive)
      {
        // move the fruit
        if (fInx == Def.DEFLECT)
        {
          // At the 30 ms tick the step is a third (200 becomes 66), so the speed per millisecond
          // stays close to 200 per 100 ms.
          if (DELAY == AIMING_DELAY )
          {
            fruitPos.x = fruitPos.x + (fruitVel / 3);
          }
          else
          {
            fruitPos.x += fruitVel;
          }
          // Bounces at the lane edges and snaps back inside.
          if (Vec2d.abs(fruitPos.x) >= Def.HALF_LANE_WIDTH) 
          {
            fruitVel = 0 - fruitVel;
            if (fruitPos.x < 0) fruitPos.x = -Def.HALF_LANE_WIDTH;
            else fruitPos.x = Def.HALF_LANE_WIDTH;
          }
        }
        // Places the fruit sprite at the projected position.
        Def.project (fruitPos.x, fruitPos.y);
        Sprite sp = Sprite.getSprite(37);
        sp.setY(Def.ypos - 12);
        sp.setX(Def.xpos - 6);

        // The ball for the current roll.
        Ball b = player.balls.ball[player.total_rolled];
        
        // A pickup needs the ball rolling in the lane view, within 640 units along the lane and
        // 128 across.
        if (gamestate == Def.ROLLING && Def.getScreenState() != Def.TOPDOWN &&
          (b.pos.y >= fruitPos.y - 640 && b.pos.y <= fruitPos.y + 640) && 
          (b.pos.x >= fruitPos.x - 128 && b.pos.x <= fruitPos.x + 128))
        {
          // the ball picks up the fruit
          Media.soundPlay (1, 7);
          // The fruit is used up.
          sp.setVisible(false);
          fruitActive = false;

          // DEFLECT sets spin of 200 toward the side the ball is on.
          if (fInx == Def.DEFLECT)
          {
            if (b.pos.x < 0) b.spin.x = -200;
            else b.spin.x = 200;
          } else {
              // Other fruits grant their gimmick on the next roll.
              gotFruit = true;
          }
        }
      }
    }


    /**
     * Moves the aim value by half its speed, bouncing at ±Def.AIMER_X_MAX, and places the slider.
     * For example, aimer.x = 0 puts it at 35 + 0 + 37 = 72.
     */
    private void updateAimer(){
        saveLastFrameval = aimer.x;
        // Moves by half the speed each tick.
        aimer.x += aimervel.x >> 1;

        // Bounces at the limit and clamps to it.
        if (Vec2d.abs(aimer.x) >= Def.AIMER_X_MAX)
        {
            aimervel.x = 0 - aimervel.x;
            if (aimer.x < 0) aimer.x = -Def.AIMER_X_MAX;
            else aimer.x = Def.AIMER_X_MAX;
        }


        Sprite sp = Sprite.getSprite(1); // the Aim slider sprite
        // 14 aim units per pixel either side of x 72.
        saveMpos = AIM_METER_X + ((aimer.x) / 14) + 39 - 2;
        saveMval = aimer.x;
        sp.setX(saveMpos);
    }

    /**
     * Moves power by a quarter of its speed, bouncing between 0 and 22016, and places the slider
     * from 116 at 0 up to 30 at the top.
     */
    private void updatePowerMeter(){
        saveLastFrameval = power;
        // Moves by a quarter of the speed each tick.
        power += ((powervel >> 2));
        
        // Clamps at the top and turns back down.
        if(power >= 22016)
        {
            power = 22016;
            powervel = 0 - powervel;
        } 
        else if (power <= 0)
        {
            power = 0;
            powervel = 0 - powervel;
        }


        Sprite   sp = Sprite.getSprite(Def.FIRST_METER_SPRITE);   // get the POWER slider meter
        // Power 11008 gives 30 + 86 - 43 = 73.
        saveMpos = POWER_METER_Y + (POWER_METER_HEIGHT - (power >> 8));
        saveMval = power;
        sp.setY(saveMpos);
    }

    /**
     * Moves spin by a quarter of its speed, bouncing between 0 and 98 << 8, and places the slider
     * at 29 + (spin >> 8). For example, the centre 12544 gives 78.
     */
    private void updateSpinMeter(){
        saveLastFrameval = spin;
        // Moves by a quarter of the speed each tick.
        spin += spinvel >> 2;
        // Bounces at both ends, 0 and 98 << 8.
        if (spin >= SPIN_METER_WIDTH << 8)
        {
            spin = SPIN_METER_WIDTH << 8;
            spinvel = 0 - spinvel;
        }
        if (spin <= 0)
        {
            spin = 0;
            spinvel = 0 - spinvel;
        }


        Sprite   sp = Sprite.getSprite(24);
        
        // The slider x is 29 plus whole meter units.
        saveMpos = SPIN_METER_X + (spin >> 8) - 1;
        saveMval = spin;
        sp.setX(saveMpos);
    }

        

    /**
     * Appends a sprite cut into numPics equal-width frames, or an empty sprite for a null image,
     * and returns its slot index. It also resets the ball colours to the default blue.
     */
    public int newSprite (Image pic, int x, int y, int numPics, boolean visible, int frameNum)
    {
        Sprite sp = null;
    
        // The frame width is the image width divided by numPics.
        if (pic != null)
        {
           sp = new Sprite (pic, pic.getWidth() / numPics, pic.getHeight(), numPics); // one frame per pic
        }
        else
        {
            // An empty sprite keeps the slot numbering intact.
            sp = new Sprite(null, 0, 0, 0);
        }

        sp.setX     (x);
        sp.setY     (y);
        // Resets the ball colours to the default blue.
        mySetColor (  20,  23,  98); // body
        mySetColorHighLight1 (  39,  35, 163);
        mySetColorHighLight2 ( 134, 130, 255);
        sp.setVisible (visible);
        Sprite.addSprite (sp);
        sp.setFrame (frameNum);

        // The new sprite's slot is the last index.
        return Sprite.sizeSprites() - 1;
    }

    
    /**
     * Short name for an index from 0 to 5; any other index gives the same as 0.
     */
    public String getName(int indx) {
        switch(indx)
        {
            // Unknown indices fall through to case 0.
            default:
            case 0:
            return "pac";
            case 1:
            return "msp";
            case 2:
            return "bab";
            case 3:
            return "ink";
            case 4:
            return "p1";
            case 5:
            return "p2";
        }
    }

    /**
     * Display name for an index from 0 to 5; any other index gives the same as 0.
     */
    public String getfullName(int indx) {
        switch(indx)
        {
            default:
            case 0:
            return "PAC-MAN";
            case 1:
            return "Ms PAC-MAN";
            case 2:
            return "PAC-BABY";
            case 3:
            return "Inky";
            case 4:
            return "Player 1";
            case 5:
            return "Player 2";
        }
    }

    /**
     * Score sheet colours indexed by character name ID 0 to 3, with 4 used when gimmicks are off:
     * cb for backgrounds, ch for the highlighted frame, cl for lines.
     */
    private static final int[] cbR = {0, 192, 20, 100, 0};
    private static final int[] cbG = {6, 39, 167, 79, 6};
    private static final int[] cbB = {68, 141, 212, 193, 68};
    private static final int[] chR = {85, 250, 10, 130, 80};
    private static final int[] chG = {170, 70, 137, 120, 170};
    private static final int[] chB = {255, 180, 185, 220, 150};
    private static final int[] clR = {55, 125, 0, 50, 55};
    private static final int[] clG = {122, 0, 101, 0, 122};
    private static final int[] clB = {255, 106, 211, 153, 255};
    
    /**
     * Ball colours read by drawBall: the body (R, G, B) and two highlight levels. They are set
     * through the mySetColor methods.
     */
    public int R, hR, hG, hB, hR2, hG2, hB2;
    public int G, B; 
    
    /**
     * One-player score sheet: player 1's ten frames in rows of 4, 4 and 2 at y offsets 0, 37 and
     * 74, with the highlighted frame filled and the total at the bottom right. Frame k * 4 + j is
     * drawn in row k, column j. Ordinary frames use mark boxes 1 and 2, and frame 9 uses boxes 0
     * to 2.
     */
    void drawLineScore1(Graphics g)
    {
        int offset = 0;
        int  maxnamewidth;
        int toff = 26;
        // Colour set 4 unless gimmicks are on, then player 1's character.
        int  id = 4;
        if (Def.gimmicks_on)
            id = Def.p1_nameID;

        //Draw the background of the screen group
        g.setClip (0,0, getWidth(), getHeight());
        g.setColor(cbR[id], cbG[id], cbB[id]);
        g.fillRect(0,0, getWidth(), getHeight());

        // Shifts the whole sheet down one pixel; undone at the end.
        g.translate(0, 1);

        // The one-player sheet always shows player 1.
        Playr p = player1;

        {
            //Draw the background of the PLAYER group
            g.setColor(cbR[id], cbG[id], cbB[id]);
            g.fillRect (5+Def.X, 1+offset+Def.Y, 67, 18); 

            //Draw FRAME NUMBER
            g.setColor(255, 255, 0);
            // The frame number is shown from 1.
            score = String.valueOf(highlighted_frame + 1);

            // Sizes the name box to the widest name.
            maxnamewidth = g.getFont().stringWidth("Ms PAC-MAN");
            g.drawString ("Frame"+score, (8+Def.X)+maxnamewidth+6, 1+Def.Y, (Graphics.TOP|Graphics.LEFT));

            g.setColor(cbR[id], cbG[id], cbB[id]);         
            // Total box in the bottom right corner.
            g.fillRect (122+Def.X, 92+Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT); 

            g.setColor(clR[id], clG[id], clB[id]);

            //Draw PLAYER name
            g.drawRect (5+Def.X, 1+offset+Def.Y, maxnamewidth+6, 18);
            g.setColor(255, 255, 0);
            g.drawString (getfullName(Def.p1_nameID), (8+Def.X), 1+offset+Def.Y, (Graphics.TOP|Graphics.LEFT));

            //Draw TOTAL for PLAYER
            g.setColor(clR[id], clG[id], clB[id]);         
            g.drawRect (122+Def.X, 92+Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT); 

            score = String.valueOf(p.score);   
            g.setColor(255, 255, 0);
            g.drawString (score, (141+Def.X), 92 + (37 - g.getFont().getHeight()) / 2 + Def.Y, (Graphics.TOP|Graphics.HCENTER)); 
        }

        {      
            int   hFrame;
      
            //Draw the FRAMES for the PLAYER
            for (int k = 0; k < 3; k++)
            {
                // The last row is only two frames wide (79 pixels).
                g.setColor(cbR[id], cbG[id], cbB[id]);         
                // The last row is two frames (79 pixels) wide; the others are four (157).
                if (k == 2)
                {          
                    g.fillRect ((5+Def.X), (18 + offset) + Def.Y, 79, 37);    
                }
                else
                {
                    g.fillRect ((5+Def.X), (18 + offset) + Def.Y, 157, 37);  
                }
          
                g.setColor(chR[id], chG[id], chB[id]);            
                // Position of the highlight within row k. For example, highlighted frame 6 gives
                // column 2 of row 1, and other rows get values outside 0..3 and no fill.
                hFrame = highlighted_frame - (k << 2);
                // Fills the cell only when the highlight falls in this row.
                if (hFrame < (1 << 2) && hFrame >= 0)
                {
                    g.fillRect ((5+Def.X) + (hFrame * SCORE_FRAME_WIDTH) , (18 + offset) + Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT);  
                }
          
                g.setColor(clR[id], clG[id], clB[id]); 

                //Draw 4 FRAMES with the boxes for the roll marks
                g.drawRect ((5+Def.X), (18 + offset) + Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT);
                g.drawRect ((5+toff+Def.X), (18 + offset) + Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);           
                g.drawRect ((44+Def.X), (18 + offset) + Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT);
                g.drawRect ((44+toff+Def.X), (18 + offset) + Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);
                // Rows 0 and 1 have four frames.
                if (k < 2)
                {
                    g.drawRect ((83+Def.X), (18 + offset) + Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT);
                    g.drawRect ((83+toff+Def.X), (18 + offset) + Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);
                    g.drawRect ((122+Def.X), (18 + offset) + Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT);
                    g.drawRect ((122+toff+Def.X), (18 + offset) + Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);
                }
                // Frame 9 sits in column 1 of the last row and gets extra boxes at 44 and 57 for
                // its first two rolls.
                if (k == 2)
                {  
                    g.drawRect ((57+Def.X), (18 + offset) + Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);  
                    g.drawRect ((44+Def.X), (18 + offset) + Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);
                }
          
                // Row offsets 0, 37 and 74.
                if (k == 0)
                offset = 37;
                else if (k == 1)
                offset = 74;
            }
        }
      
    
        g.setColor(0xffff00);
    
        // Second pass: the marks and numbers.
        offset = 0;
    
        // Rows of four, four and two frames.
        for (int k = 0; k < 3; k++)
        {
            // Two frames in the last row.
            for (int j = 0; j < (k == 2 ? 2 : 4); j++)
            {
                // Frame number k * 4 + j.
                Playr.Frame   pf = p.frames[k * 4 + j];
      
                // Rolls not yet bowled are negative and draw nothing.
                if (pf.first_roll_score >= 0 && ! pf.strike)
                {
                    score = String.valueOf(pf.first_roll_score);
                    // Ordinary frames put the first roll in box 1; frame 9 puts it in box 0.
                    if (k * 4 + j != 9)
                    {
                        drawNumber (g, j, offset, score, 1);
                    }
                    else
                    {
                        if (pf.first_roll_gutter)
                        {
                            drawMark (g, j, offset, Def.DASH, 0);
                        }
                        else
                        {
                            drawNumber (g, j, offset, score, 0);
                        }
                    }
                }
                // The second roll is printed as second_roll_score minus first_roll_score, in box
                // 2, or box 1 for frame 9. Spares and strikes draw their marks instead.
                if (pf.second_roll_score >= 0 && ! pf.spare && ! pf.strike)
                {
                    if (pf.second_roll_gutter)
                    {
                        drawMark (g, j, offset, Def.DASH, ((k * 4 + j) == 9) ? 1 : 2);
                    }
                    else
                    {
                        // The second roll's pins, printed as a difference.
                        score = String.valueOf((pf.second_roll_score - pf.first_roll_score));
          
                        if (k * 4 + j != 9)
                        {
                            drawNumber (g, j, offset, score, 2);
                        }
                        else
                        {
                            drawNumber (g, j, offset, score, 1);
                        }
                    }
                }
                // The running total, once the frame has been scored.
                if (pf.score >= 0)
                {
                    g.drawString (String.valueOf(pf.score), 10 + (SCORE_FRAME_WIDTH * j) + Def.X, 37 + offset + Def.Y, (Graphics.TOP|Graphics.LEFT));
                }
                // Spare mark in box 2. In frame 9 it goes in box 1 and the bonus roll in box 2.
                if (pf.spare)
                {
                    if (k * 4 + j != 9)
                    {
                        drawMark (g, j, offset, Def.SPARE, 2);  
                    }
                    else
                    {
                        // Tenth-frame spare in box 1, bonus roll in box 2.
                        drawMark (g, j, offset, Def.SPARE, 1);
                        if (p.third_roll_score == 10)

                        {
                            drawMark (g, j, offset, Def.STRIKE, 2);
                        }
                        else if (p.third_roll_score >= 0)
                        {
                            if (p.third_roll_gutter)
                            {
                                drawMark (g, j, offset, Def.DASH, 2);
                            }
                            else
                            {
                                score = String.valueOf(p.third_roll_score);
                                drawNumber (g, j, offset, score, 2);
                            }
                        }
                    }
                }
                // Strike mark in box 2. In frame 9 it goes in box 0, and the two bonus rolls in
                // boxes 1 and 2.
                if (pf.strike)
                {
                    if (k * 4 + j != 9)
                    {
                        drawMark (g, j, offset, Def.STRIKE, 2);
                    }
                    else
                    {
                        // Tenth-frame strike in box 0.
                        drawMark (g, j, offset, Def.STRIKE, 0);
                        if (pf.second_roll_score == 10)
                        {
                            drawMark (g, j, offset, Def.STRIKE, 1);
                        }
                        else if (pf.second_roll_score >= 0)
                        {
                            if (pf.second_roll_gutter)
                            {
                                drawMark (g, j, offset, Def.DASH, 1);
                            }
                            else
                            {
                                score = String.valueOf(pf.second_roll_score);   
                                drawNumber (g, j, offset, score, 1);
                            }
                        }
            
                        // A third strike shows only after a second strike. After a non-strike
                        // second roll the third box shows the difference, so 10 then 3 then 7 pins
                        // shows 3 and a third value of 10 - 3 = 7.
                        if (p.third_roll_score == 10 && pf.second_roll_score == 10)
          
                        {
                            drawMark (g, j, offset, Def.STRIKE, 2);
                        }
                        else if (p.third_roll_score >= 0)
            
                        {
                            if (p.third_roll_gutter)
                            {
                                drawMark (g, j, offset, Def.DASH, 2);
                            }
                            else if (pf.second_roll_score != 10)
                            {
                                // The pins left standing after the second roll.
                                score = String.valueOf(p.third_roll_score - pf.second_roll_score);
                                drawNumber (g, j, offset, score, 2);
                            }
                            else
                            {
                                score = String.valueOf(p.third_roll_score);
                                drawNumber (g, j, offset, score, 2);
                            }
                        }
                    }
                }
            }
      
            // Moves down to the next row.
            if (k == 0)
                offset = 37;
            else if (k == 1)
                offset = 74; 
        }
    
    
        // Undoes the one-pixel shift.
        g.translate(0, -1);

    }

    
    //
    // Draw 2 linescores on the screen for 2-player game.
    //
    void drawLineScore2(Graphics g) {

        // Two-player score sheet: each player's block holds four frames from start_line_frame,
        // stacked 51 pixels apart. The colours follow the current player's character, and the
        // current player's name is yellow while the other is grey.
        Playr p;
        int   i, offset = 0;
        int  maxnamewidth;

        maxnamewidth = g.getFont().stringWidth("Ms PAC-MAN");

        // Colours follow the current player's character.
        int  id = (player.id == 1) ? Def.p1_nameID : Def.p2_nameID;

        // Set 4 when gimmicks are off.
        id = (Def.gimmicks_on) ? id : 4;

        //Draw the background of the screen group
        g.setClip (0,0, getWidth(), getHeight());
        g.setColor(cbR[id], cbG[id], cbB[id]);
        g.fillRect(0,0, getWidth(), getHeight());

        // Shifts the whole sheet down one pixel; undone at the end.
        g.translate(0, 1);

        // Frame boxes for each player.
        for (i = 0; i < 2; i++)
        {
            p = (i == 0) ? player1 : player2;

            //Draw the background of the PLAYER group
            g.setColor(cbR[id], cbG[id], cbB[id]);
            // Name box sized to the widest name.
            g.fillRect (5+Def.X, (0+offset)+Def.Y, (4+maxnamewidth), 18); 

            g.setColor(clR[id], clG[id], clB[id]);         
            g.drawRect (5+Def.X, (0+offset)+Def.Y, (4+maxnamewidth), 18);

            g.setColor(cbR[id], cbG[id], cbB[id]);
            g.fillRect (5+Def.X, (18+offset)+Def.Y, 109, 37);

            //Draw TOTAL background for PLAYER
            g.fillRect (122 + Def.X, (55+offset)+Def.Y, 39, 19);
            

            //Draw highlight in frame number
            g.setColor(cbR[id] > clR[id] ? cbR[id] + 25 : clR[id] - 35, 
                cbG[id] > clG[id] ? cbG[id] + 25 : clG[id] - 35,
                cbB[id] > clB[id] ? cbB[id] + 25 : clB[id] - 35);

            // Highlight colour: per channel, background + 25 when the background is brighter than
            // the line colour, otherwise line - 35. For set 0 that is (20, 87, 220). The cell is
            // placed relative to the window start.
            g.fillRect (5 + ((highlighted_frame - start_line_frame) * SCORE_FRAME_WIDTH) + Def.X,
                (18+offset)+Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT);

            //Draw each 4 FRAMES
            g.setColor(clR[id], clG[id], clB[id]);
            int toff = 26;
            
            //Draw FRAMES with the boxes for the roll marks
            g.drawRect ((5+Def.X), (18+offset)+Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT);
            g.drawRect ((5 + toff + Def.X), (18+offset)+Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);           
            g.drawRect ((44+Def.X), (18+offset)+Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT);
            g.drawRect ((44 + toff + Def.X), (18+offset)+Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);
            g.drawRect ((83+Def.X), (18+offset)+Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT);
            g.drawRect ((83 + toff + Def.X), (18+offset)+Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);
            g.drawRect ((122+Def.X), (18+offset)+Def.Y, SCORE_FRAME_WIDTH, SCORE_FRAME_HEIGHT);
            g.drawRect ((122 + toff + Def.X), (18+offset)+Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);

            // When the window starts at 6, its last cell is frame 9, which gets the two extra mark
            // boxes.
            if (start_line_frame == 6)
            {  
                g.drawRect (135 + Def.X, (18+offset)+Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);  
                g.drawRect (122 + Def.X, (18 + offset)+Def.Y, SCORE_MARK_WIDTH, SCORE_MARK_HEIGHT);
            }

            // Total box under the frames.
            g.drawRect (122 + Def.X, (55+offset)+Def.Y, 39, 19);

            // The current player's name is yellow, the other grey.
            if(player == p) g.setColor(0xFFFF00);
            else            g.setColor(0xA0A0A0);

            g.drawString ((i == 0 ) ? getfullName(Def.p1_nameID) : getfullName(Def.p2_nameID),
                (8+Def.X), 1+offset+Def.Y, (Graphics.TOP|Graphics.LEFT)); 

            // Player total.
            score = String.valueOf(p.score);   
            g.drawString (score, 141 + Def.X, 
                55 + (19 - g.getFont().getHeight()) / 2 + Def.Y + offset, (Graphics.TOP|Graphics.HCENTER));

            g.setColor(0xffff00);           
            //Draw FRAME NUMBER
            score = String.valueOf(highlighted_frame + 1);
            // Frame number, shown from 1.
            g.drawString ("Frame"+score, (8+Def.X)+maxnamewidth+6, 3+Def.Y+offset, (Graphics.TOP|Graphics.LEFT));   

            if(Def.num_players == 1)
                break;

            // The second player's block is 51 pixels lower.
            offset = 51;
        }

        g.setColor(0xffff00);

        offset = 0;

        // The marks and numbers for each player.
        for (int k = 0; k < 2; k++)
        {
            p = (k == 0) ? player1 : player2;

            // Starts at the window's first frame.
            i = start_line_frame;

            for (int j = 0; j < 4; j++)
            {
                // Frame i, the j-th cell of the window.
                Playr.Frame   pf = p.frames[i];
      
                if (pf.first_roll_score >= 0 && ! pf.strike)
                {
                    score = String.valueOf(pf.first_roll_score);
          
                    if (i != 9)
                    {
                        drawNumber (g, j, offset, score, 1);
                    }
                    else
                    {
                        if (pf.first_roll_gutter)
                        {
                            drawMark (g, j, offset, Def.DASH, 0);
                        }
                        else
                        {
                            drawNumber (g, j, offset, score, 0);
                        }
                    }
                }
                
                if (pf.second_roll_score >= 0 && ! pf.spare && ! pf.strike)
                {
                    if (pf.second_roll_gutter)
                    {
                        drawMark (g, j, offset, Def.DASH, (i == 9) ? 1 : 2);
                    }
                    else
                    {
                        // The second roll's pins, printed as a difference.
                        score = String.valueOf((pf.second_roll_score - pf.first_roll_score));
          
                        if (i != 9)
                        {
                            drawNumber (g, j, offset, score, 2);
                        }
                        else
                        {
                            drawNumber (g, j, offset, score, 1);
                        }
                    }
                }
                if (pf.score >= 0)
                {
                    // The running total, once the frame has been scored.
                    g.drawString (String.valueOf(pf.score), 12 + (SCORE_FRAME_WIDTH * j) + Def.X,
                        36 + offset + Def.Y, (Graphics.TOP|Graphics.LEFT));
                }
                
                if (pf.spare)
                {
                    if (i != 9)
                    {
                        drawMark (g, j, offset, Def.SPARE, 2);
                    }
                    else
                    {
                        // Tenth-frame spare in box 1, bonus roll in box 2.
                        drawMark (g, j, offset, Def.SPARE, 1);
                        if (p.third_roll_score == 10)
                        {
                            drawMark (g, j, offset, Def.STRIKE, 2);
                        }
                        else if (p.third_roll_score >= 0)
                        {
                            if (p.third_roll_gutter)
                            {
                                drawMark (g, j, offset, Def.DASH, 2);
                            }
                            else
                            {
                                score = String.valueOf(p.third_roll_score);
                                drawNumber (g, j, offset, score, 2);
                            }
                        }
                    }
                }
                if (pf.strike)
                {
                    if (i != 9)
                    {
                        drawMark (g, j, offset, Def.STRIKE, 2);
                    }
                    else
                    {
                        drawMark (g, j, offset, Def.STRIKE, 0);
                        if (pf.second_roll_score == 10)
                        {
                            drawMark (g, j, offset, Def.STRIKE, 1);
                        }
                        else if (pf.second_roll_score >= 0)
                        {
                            if (pf.second_roll_gutter)
                            {
                                drawMark (g, j, offset, Def.DASH, 1);
                            }
                            else
                            {
                                score = String.valueOf(pf.second_roll_score);   
                                drawNumber (g, j, offset, score, 1);
                            }
                        }

                        // Same third-box rules as the one-player sheet.
                        if (p.third_roll_score == 10 && pf.second_roll_score == 10)
                        {
                            drawMark (g, j, offset, Def.STRIKE, 2);
                        }
                        else if (p.third_roll_score >= 0)
                        {
                            if (p.third_roll_gutter)
                            {
                                drawMark (g, j, offset, Def.DASH, 2);
                            }
                            else if (pf.second_roll_score != 10)
                            {
                                score = String.valueOf(p.third_roll_score - pf.second_roll_score);
                                drawNumber (g, j, offset, score, 2);
                            }
                            else
                            {
                                score = String.valueOf(p.third_roll_score);
                                drawNumber (g, j, offset, score, 2);
                            }
                        }
                    }
                }
                // Next frame in the window.
                i++;
            }
      
            if(Def.num_players == 1)
                break;
            
            // The second player's block is 51 pixels lower.
            offset = 51;
        }


        // Undoes the one-pixel shift.
        g.translate(0, -1);
    }

    /**
     * Draws a gutter dash or a strike or spare stroke in mark box boxPos (0 to 2) of cell j, inset
     * one pixel. For example, j = 1 and boxPos = 2 span x 71 to 82.
     */
    void drawMark (Graphics g, int j, int offset, int markType, int boxPos)
    {
        // Box edges inset one pixel.
        int   x1 = 5 + 13 * boxPos + j * 39 + 1;
        int   x2 = 5 + (13 * boxPos + 13) + j * 39 - 1;
        
        // Chooses the mark to draw.
        switch (markType)
        {
          case (Def.DASH): // horizontal line (gutter)
        {

            // The dash is at y 27, mid-box.
            int   y1 = 27 + offset;
            int   y2 = 27 + offset;

            g.drawLine(x1+Def.X, y1+Def.Y, x2+Def.X, y2+Def.Y);

        } break;
        case (Def.STRIKE): // diagonal line, from upper-left to lower-right, then falls through for the other stroke of the cross
        {
            // A diagonal from the box's top to its bottom.
            int   y1 = 18 + offset + 1;
            int   y2 = 37 + offset - 1;

            g.drawLine(x1+Def.X, y1+Def.Y, x2+Def.X, y2+Def.Y);
        }
        case (Def.SPARE): // diagonal line, from lower-left to upper-right
        {
            int   y1 = 37 + offset - 1;
            int   y2 = 18 + offset + 1;

            g.drawLine(x1+Def.X, y1+Def.Y, x2+Def.X, y2+Def.Y);
        } break;

        } // switch (markType)
    }

    /**
     * Draws a roll or score number centred on mark box boxPos of cell j, with its bottom at y 34.
     * For example, j = 0 and boxPos = 1 centre it at x 23.
     */
    void drawNumber(Graphics g, int j, int offset, String score, int boxPos) {

        // Centre of the box.
        int   x = 10 + (13 * boxPos) + (j * SCORE_FRAME_WIDTH);
        {

            g.drawString(score, x+Def.X, 34 + offset + Def.Y,
                (Graphics.BOTTOM|Graphics.HCENTER));
        }
    }

    /**
     * Sets the ball's body colour for drawBall; the ball sprite setup and the character code
     * change it.
     */
    public void mySetColor(int R, int G, int B){
        this.R = R;
        this.G = G;
        this.B = B;
    }

    public void mySetColorHighLight1(int R, int G, int B){
        this.hR = R;
        this.hG = G;
        this.hB = B;
    }

    public void mySetColorHighLight2(int R, int G, int B){
        this.hR2 = R;
        this.hG2 = G;
        this.hB2 = B;
    }

    /**
     * With an image-less ball (sprite 0 hidden) and no banner, draws a disc whose size is 26 minus
     * the sprite frame, with up to two highlight discs. An image ball is drawn as its sprite;
     * racecar and turtle are shifted 7 pixels left for that one draw.
     */
    void drawBall(Graphics g) {

      Sprite sp = Sprite.getSprite(0);
      
      // With a banner up and no image ball, nothing is drawn.
      if(sp.isVisible() == false && blitType == Def.B_NONE)
      {
          // the ball shrinks as its frame number grows
          int frame = sp.getFrame();
          // The ball shrinks and moves toward its centre as the frame grows.
          int x = sp.getX() + (frame >> 1);
          int y = sp.getY() + frame;
          // Frame 0 gives 26 pixels and frame 12 gives 14.
          int size = 26 - frame;

        {

            g.setColor(R, G, B);
            g.fillArc(x+Def.X, y+Def.Y, size, size, 0, 360);

            // First highlight for balls larger than 7 pixels.
            if(size > 7)
            {
                g.setColor (hR, hG, hB);
                g.fillArc(x+4+Def.X, y+3+Def.Y, size - 5, size - 5, 0, 360);
            }
            // Second highlight only above 22 pixels, so only for frames 0 to 3.
            if(size > 7+15)
            {
                g.setColor (hR2, hG2, hB2);
                g.fillArc(x+12+Def.X, y+6+Def.Y, size - 17, size - 17, 0, 360);
            }
        }
      }
      else
      {
        // Image ball.
        if(sp.isVisible()) {
            int x = sp.getX();
            
            // Racecar and turtle are shifted left 7 pixels for drawing.
            if(sp.getImage() == racecar || sp.getImage() == turtle) {
                sp.setX(x-7);
            }
            
            sp.draw(g);
            // Restores x so the shift does not build up.
            sp.setX(x);
        }
      }
    }
    
    /**
     * Draws two green triangles, each 9 rows high, at y 125 on either side of x. The left tip is
     * at x - 15 and the right tip at x + 37.
     */
    void drawGreenArrows (Graphics g, int x)
    {
      g.setColor(0x00CC00); // apply the green color
      // Fixed height for both triangles.
      int y = 53+72;
      // Shifts left 5 pixels before the left triangle.
      x -= 5;
      // left arrow
      g.drawLine (x - 5+Def.X, y - 4+Def.Y, x - 6+Def.X, y - 4+Def.Y);
      g.drawLine (x - 5+Def.X, y - 3+Def.Y, x - 7+Def.X, y - 3+Def.Y);
      g.drawLine (x - 5+Def.X, y - 2+Def.Y, x - 8+Def.X, y - 2+Def.Y);
      g.drawLine (x - 5+Def.X, y - 1+Def.Y, x - 9+Def.X, y - 1+Def.Y);
      g.drawLine (x - 5+Def.X, y - 0+Def.Y, x - 10+Def.X, y - 0+Def.Y);
      g.drawLine (x - 5+Def.X, y + 1+Def.Y, x - 9+Def.X, y + 1+Def.Y);
      g.drawLine (x - 5+Def.X, y + 2+Def.Y, x - 8+Def.X, y + 2+Def.Y);
      g.drawLine (x - 5+Def.X, y + 3+Def.Y, x - 7+Def.X, y + 3+Def.Y);
      g.drawLine (x - 5+Def.X, y + 4+Def.Y, x - 6+Def.X, y + 4+Def.Y);
      // Moves right 13 pixels for the right triangle.
      x += 13;
      // right arrow
      g.drawLine (x + 24+Def.X, y - 4+Def.Y, x + 25+Def.X, y - 4+Def.Y);
      g.drawLine (x + 24+Def.X, y - 3+Def.Y, x + 26+Def.X, y - 3+Def.Y);
      g.drawLine (x + 24+Def.X, y - 2+Def.Y, x + 27+Def.X, y - 2+Def.Y);
      g.drawLine (x + 24+Def.X, y - 1+Def.Y, x + 28+Def.X, y - 1+Def.Y);
      g.drawLine (x + 24+Def.X, y - 0+Def.Y, x + 29+Def.X, y - 0+Def.Y);
      g.drawLine (x + 24+Def.X, y + 1+Def.Y, x + 28+Def.X, y + 1+Def.Y);
      g.drawLine (x + 24+Def.X, y + 2+Def.Y, x + 27+Def.X, y + 2+Def.Y);
      g.drawLine (x + 24+Def.X, y + 3+Def.Y, x + 26+Def.X, y + 3+Def.Y);
      g.drawLine (x + 24+Def.X, y + 4+Def.Y, x + 25+Def.X, y + 4+Def.Y);
    }




    
    /**
     * Draws s in yellow centred on (x, y), over four black copies offset diagonally by one pixel
     * to make an outline.
     */
    private void drawFatString(Graphics g, String s, int x, int y){
        // Outline first, then the text on top.
        g.setColor(0,0,0);
        g.drawString(s, x+1+Def.X, y+1+Def.Y, (Graphics.BASELINE|Graphics.HCENTER));
        g.drawString(s, x+1+Def.X, y-1+Def.Y, (Graphics.BASELINE|Graphics.HCENTER));
        g.drawString(s, x-1+Def.X, y+1+Def.Y, (Graphics.BASELINE|Graphics.HCENTER));
        g.drawString(s, x-1+Def.X, y-1+Def.Y, (Graphics.BASELINE|Graphics.HCENTER));
        g.setColor(255, 255, 0);
        g.drawString(s, x+Def.X, y+Def.Y, (Graphics.BASELINE|Graphics.HCENTER));
    }

    /**
     * Returns to the main menu and clears running, so the game loop ends after its current tick.
     */
    private void ResetMenu() {
        game.introCanvas.resetToMenu();
        // Ends the game loop.
        running = false;
        System.gc();
    }

} // class GameCanvas
