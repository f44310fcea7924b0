package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class
Def
{
// pin location
  public static final int[] pinXpos = {0, -128, 128, -256, 0, 256,
      -384, -128, 128, 384
  };
  /**
   * Lane coordinates are in 1/256 foot (ONE_FOOT = 256); rows 1, 2, 3 and 4 hold 1, 2, 3 and 4
   * pins, in the same pin order as the other tables.
   */
  public static final int[] pinYpos = {15360, 15582, 15582, 15803, 15803,
      15803, 16025, 16025, 16025, 16025
  };

  // pin location of marker dots
  public static final int[] pinDotX = {161, 159, 163, 157, 161, 165,
      155, 159, 163, 167
  };
  public static final int[] pinDotY = {38, 35, 35, 32, 32, 32, 29, 29, 29, 29};

// aiming pin location
  public static final int[] aimPinX = {46, 34, 58, 22, 46, 70, 10, 34, 58, 82};
  public static final int[] aimPinY = {6, 6, 6, 5, 5, 5, 4, 4, 4, 4};

  // pin location of pin-face's
  public static final int[] pinFrontX = {83, 79, 87, 76, 83, 90, 72, 79, 87,
      94};
  public static final int[] pinFrontY = {30, 29, 29, 28, 28, 28, 27, 27, 27,
      27};

  public static final int screen_width = 176;
  public static final int half_screen_width = 88;
  public static final int screen_height = 148;

  public static final int swidth = 176;
  /**
   * This differs from screen_height (148); the two are separate constants and are used for
   * different purposes.
   */
  public static final int sheight = 185;

  public static final int P2_SCORE_YOFFSET = 70;

  public static final int SCORE_FRAME_WIDTH = 39;
  public static final int SCORE_FRAME_HEIGHT = 37;
  public static final int SCORE_MARK_WIDTH = 13;
  public static final int SCORE_MARK_HEIGHT = 19;

  // spin meter offsets
  public static final int SPIN_METER_X = 30;
  public static final int SPIN_METER_Y = 137;
  public static final int SPIN_METER_X_OFFSET = 3;
  public static final int SPIN_METER_Y_OFFSET = 7;
  public static final int SPIN_METER_WIDTH = 98;

  public static final int POWER_METER_HEIGHT = 86;
  public static final int POWER_METER_NORM_TOP = 16;  // normal top...

  public static final int AIM_METER_X = 35;
  public static final int AIM_METER_Y = 27;

  // power meter offsets
  public static final int POWER_METER_Y = 30;

  // in 3d projection
  public static final int CAMERA_Y_SETBACK = 4157;
  public static final int EYE_Z_HEIGHT = 562;
  public static final int PIXEL_V_OFFSET = 3953; // vertical 3d const.
  /**
   * ZOOM_TIMES_EYE_Z equals ZOOM_FACTOR * EYE_Z_HEIGHT / 256 (211910 * 562 / 256 is about 465208),
   * so it must be updated whenever either of them changes.
   */
  public static final int ZOOM_FACTOR = 211910;

  public static final int ZOOM_TIMES_EYE_Z = 465208;

  public static final int SCREEN_V_BACK = 28;

  // 3d clipping
  public static final int AIMER_X_MAX = 512;

  public static final int SND_PINSOUND = 0;
  public static final int SND_FRUITS  = 1;
  public static final int SND_TURKEY  = 2;
  public static final int SND_GUTTERSOUND = 3;
  public static final int MID_22B=4;
  public static final int MID_22C=5;
  public static final int MID_GUIDED=6;
  public static final int MID_THEME=7;
  public static final int MID_PCBLEND=8;
  public static final int MID_POWER=9;
  public static final int MID_RACECAR=10;
  public static final int MID_TURTLE=11;

  /**
   * The order of this array must match the SND_ and MID_ indices above, because those constants
   * index into it.
   */
  public static final String SOUND_LIST[] = {"/bowling.wav","/fruits.wav","/gobble.wav","/miss.wav",
                                             "/c22b.mid","/c22c.mid","/GUIDED.mid",
                                            "/PB.mid","/PCBLEND2.mid","/POWER.mid","/RACECAR.mid",
                                             "/TURTLE1.mid"};

    public static final int VALUE_ONE = 256;

  public static final int ONE_FOOT = 256;

  public static final int BALL_RADIUS = 91;
  /**
   * This is BALL_RADIUS squared (91 * 91 = 8281) and must be kept in step with it.
   */
  public static final int BALL_R_SQUARED = 8281;

  public static final int STANDING_PIN_RADIUS = 75;
  public static final int FALLEN_PIN_RADIUS = 42;

  public static final int PIN_RADIUS_KLUDGE = 59;
  public static final int PIN_45_RADIUS_KLUDGE = 42;

  // heights of standing pins for the pin falling?
  public static final int R_OFF = 9;
  public static final int H_OFF = 16;

  public static final int PIN_R_SQUARED = 150*150;

  public static final int PIN_HEIGHT = 117;
  public static final int PIN_45_HEIGHT = 83;

  public static final int SPINNING_PIN_RADIUS = 117;
  /**
   * This is SPINNING_PIN_RADIUS squared (117 * 117 = 13689).
   */
  public static final int SPINNING_PIN_R_SQUARED = 13689;

// in units of 1/256th pound (a byte of pound)
  public static final int BALL_WEIGHT = 4096;  // 16 pounds
  public static final int BALL_WEIGHTX2 = 8192;  // 32 pounds
  public static final int PIN_WEIGHT = 896;    // 3.5 pounds

// sum times intertia values are precalculated.
  public static final int PIN_INERTIA = 14; // * ONE_FOOT * VALUE_ONE
  /**
   * 14 * 256 = 3584.
   */
  public static final int PIN_INERTIA_FLOAT = PIN_INERTIA * VALUE_ONE;

  public static final int NUM_PINS = 10;
  public static final int FIRST_PIN_SPRITE = 2;
  public static final int FIRST_DOT_SPRITE = 12;
  public static final int FIRST_METER_SPRITE = 22;
  public static final int FIRST_AIMER_PIN_SPRITE = 26;
  public static final int FIRST_AIMER_SPRITE = 36;

// canvas states
  public static final int INTRO = 1;
  public static final int GAME = 2;

  public static final int PIN_DEAD = 0;
  public static final int PIN_FALLING = 1;
  public static final int PIN_SPINNING = 2;
  public static final int PIN_UPRIGHT = 3;

// frame descriptions.
  public static final int DASH = 0;
  public static final int SPARE = 1;
  public static final int STRIKE = 2;

  public static final int NONE = 0;
  public static final int MISSILE = 1;
  public static final int ALTER_HOOK = 2;
  public static final int PELLET = 3;
  public static final int STOMP = 4;
  public static final int GHOST = 5;
  public static final int TURTLE = 6;
  public static final int DEFLECT = 7;
  public static final int BUMPER = 8;

  public static final int fCr = VALUE_ONE; // friction coefficient

    // when using fixed point, multiplication and division are more complicated
    // because a fixed point multiply automatically does 1 division, an extra
    // divison is needed.
    public static final int BALL_WEIGHT_RECIPROCAL = Vec2d.div(fCr,BALL_WEIGHT); //(fCr*ONE_UNIT)/BALL_WEIGHT;

    public static final int PIN_WEIGHT_RECIPROCAL = Vec2d.div(fCr,PIN_WEIGHT); //(fCr*ONE_UNIT)/PIN_WEIGHT;

    public static final int SUM_OF_WEIGHTS = BALL_WEIGHT_RECIPROCAL + PIN_WEIGHT_RECIPROCAL;
    public static final int SUM_OF_PINS = PIN_WEIGHT_RECIPROCAL + PIN_WEIGHT_RECIPROCAL;

    public static final int RESTITUTION_VALUE = -2*VALUE_ONE;  // force
    public static final int LANE_WIDTH = 885;
    public static final int HALF_LANE_WIDTH = 442;
    public static final int LANE_LENGTH = 16089; // play length

    // slightly longer than a lane
    public static final int LANE_END = LANE_LENGTH+256;
    public static final int HALF_LANE_LENGTH = LANE_LENGTH/2;

    public static final int SPIN_START = 6000;
    public static final int AT_REST     = 30;

    /**
     * The top-down view covers the last 1102 units of the lane, which is VISIBLE_LANE_LENGTH, and
     * runs 144 units past its end.
     */
    public static final int BEGINNING_OF_TOPDOWN_VIEW = LANE_LENGTH - 1102;
    public static final int END_OF_TOPDOWN_VIEW = LANE_LENGTH + 144;
    public static final int VISIBLE_LANE_LENGTH = 1102;

    public static final int WALL = 617;
    public static final int SLOW_MO = 3;

    public static int X1 = 0;
    public static int Y1 = 18;
    public static int X = 0;
    public static int Y = 37;

    public static final int LANEVIEW = 0;
    public static final int TOPDOWN = 1;
    public static final int LINESCORE = 2;

    public static final int NORMAL = 0;
    public static final int LANEVIEW_POWER = 1;
    public static final int LANEVIEW_AIM     = 2;
    public static final int LANEVIEW_SPIN    = 3;

// recordstore constants
    public static final int HighScoreID = 1;
    public static final int NameID = 2;
    public static final String GameName = "PacBowl";
    public static final String StoreName = GameName + "_RMS";
    public static final String GameResPath = "";

// states.
    public static final int TEST_MODE = 0;
    public static final int START_GAME = 1;
    public static final int START_LINE = 2;
    public static final int START_FRAME = 3;
    public static final int START_ROLL = 4;
    public static final int SET_POSITION = 5;
    public static final int AIMING = 6;
    public static final int SET_POWER = 7;
    public static final int SET_SPIN = 8;
    public static final int ROLLING = 9;
    public static final int END_ROLL = 10;
    public static final int END_FRAME = 11;
    public static final int END_LINE = 12;
    public static final int END_GAME = 13;
    public static final int TENTH_FRAME = 14;
    public static final int MOVIE = 15;

    public static final int STATE_GIMMIC_START = 16;
    public static final int STATE_GIMMIC = 17;
    public static final int STATE_RAKE_PINS = 18;
    public static final int ENDING_ROLL = 19;

// display states
    public static final int M_NONE = 0;
    public static final int M_KISS = 1;
    public static final int M_CHASE = 2;
    public static final int M_TEXT = 3;
    public static final int M_EAT = 4;
    public static final int M_TURKEY = 5;

// frame display states
    public static final int B_NONE = 0;
    public static final int B_STRIKE = 1;
    public static final int B_SPLIT = 2;
    public static final int B_TURKEY = 3;
    public static final int B_SPARE = 4;

    public static final int BALL_SPEED_MIN = ONE_FOOT*3/4;
    public static final int HALF_SPIN_METER_WIDTH = SPIN_METER_WIDTH / 2;

    public static final int POWER_METER_OVERTHROW = 70;

    public static final int POWER_METER_X = 2;

// constants for menu default items. Use them
//to construct menu and to check the
  // state of the menu selection.
  public final static int GAME_TYPE_ITEM = 0;
  public final static int PLAYERS_ITEM   = 1;
  public final static int HIGHSCORE_ITEM = 2;
  public final static int SOUND_ITEM = 3;

  public static int dframeNum = 0;
  public static int dframeNumFrac = 0;

  // flags for enabling gimmicks and sound.
  public static boolean gimmicks_on = true;
  public static boolean sound_on = false;

  public static int num_players = 1;

  public static Image[] pf = new Image[4];
  public static Display display;

  // store the high score and the user who got it ...
  public static int HighScore1 = 0;
  public static int HighScore2 = 0;
  public static int HighScore3 = 0;
  public static String HighScore1Str;
  public static String HighScore1NameStr;
  public static String HighScore2Str;
  public static String HighScore2NameStr;
  public static String HighScore3Str;
  public static String HighScore3NameStr;
  public static String HighScoreUser1NameStr;
  public static String HighScoreUser2NameStr;
  public static boolean freshStart;
  public static boolean pause;

  // Store which canvas is currently running 
  public static int CanvasState;

  // store the id's of our custom names, if used
  public static int p1_nameID = -1;
  public static int p2_nameID = -1;

  public static Image getPinImage(int indx) {
    // Indices 0..9 map to pin rows: 0 uses pf[0], 1-2 use pf[1], 3-5 use pf[2] and 6-9 use pf[3].
    if (indx >= 6) return (pf[3]);
    if (indx >= 3) return (pf[2]);
    if (indx >= 1) return (pf[1]);
    return (pf[0]);
  }

  public static Image loadImage(String s) {
    Image pic = null;
    String str = new String();

    try {
      str = "/" + s + ".png";
      // Returns null when the image cannot be created, so callers must check for null.
      pic = Image.createImage(str);
    } //creating of the png image is catching the exception.
    catch (Exception ex) {
    }

    return pic;
  }

  public static int limitAngleVel(int val)
  {
      int temp = Vec2d.abs(val);
      // The magnitude is capped at 64, and any nonzero value below 10 is raised to 14, so small
      // spins do not stall. Zero stays zero. For example, -5 becomes 14 and 100 becomes 64.
      if( temp > 64 )
          temp = 64;
      else if (( temp > 0 )&&(temp < 10))
          temp = 14;// constric
      return Math.abs(temp);
  }


  public static int selectPinAngle(int angle) {
    // Angles run 0..511 for a full turn. Adding 32 and then masking with 448 rounds to the nearest
    // multiple of 64 (an eighth turn). For example, 95 becomes 127, then 64.
    int ang = angle + 32;
    ang = ang & 448; //0x1C0;
    return ang;
  }
  public static int limitAngle(int angle) {
    // Wraps the angle into 0..511. In two's complement, negative angles wrap correctly, so -1
    // becomes 511.
    return (angle & 511);
  }

  public static int snapAngle(int angle) {
    // Angles between 128 and 384 (exclusive) snap to 256, the half turn; all others snap to 0.
    if ((angle > 128) && (angle < 384)) return (256);
    return 0;
  }

  // checks for the existence of the game's recordstore
  // by performing a list records. Returns true if store exists, otherwise false
  public static boolean recordStoreExists() {
    String[] recs = null;
    boolean retValue = false;
    try {
      recs = RecordStore.listRecordStores();
      if (recs != null) {
        for (int ctr = 0; ctr < recs.length; ctr++) {
          // This compares against GameName, while the store is opened by GameName as well;
          // StoreName is not used here.
          retValue = GameName.equals(recs[ctr]);
          if (retValue) {
            return retValue;
          }
        }
      }
    } catch (Exception e) {
      System.out.println("Exception while checking for my recordstore");
      e.printStackTrace();
      retValue = false;
    }
    return retValue;
  }

  // saves the sound setting, the high scores and the player names.
  public static void savePreferences() {
    RecordStore rs = null;
    DataOutputStream outputStream = null;
    ByteArrayOutputStream byteArrayStream = null;

    try {
      //open the store and delete all the records.
      rs = RecordStore.openRecordStore(GameName, true);
      //delete all records in the record store.
      RecordEnumeration recEnum = rs.enumerateRecords(null, null, false);
      if (recEnum != null) {
        while (recEnum.hasNextElement()) {
          int recId = recEnum.nextRecordId();
          rs.deleteRecord(recId);
        }
      }

      byteArrayStream = new ByteArrayOutputStream();
      outputStream = new DataOutputStream(byteArrayStream);

      if (outputStream != null) {
        //First save the sound setting, then the scores and names.
        outputStream.writeBoolean(sound_on);
        outputStream.writeInt(HighScore1);
        outputStream.writeInt(HighScore2);
        outputStream.writeInt(HighScore3);
        // Each name is its byte count, then its bytes from getBytes().
        byte bstr[] = HighScore1NameStr.getBytes();
        outputStream.writeInt(bstr.length);
        outputStream.write(bstr, 0, bstr.length);
        bstr = HighScore2NameStr.getBytes();
        outputStream.writeInt(bstr.length);
        outputStream.write(bstr, 0, bstr.length);
        bstr = HighScore3NameStr.getBytes();
        outputStream.writeInt(bstr.length);
        outputStream.write(bstr, 0, bstr.length);
        bstr = HighScoreUser1NameStr.getBytes();
        outputStream.writeInt(bstr.length);
        outputStream.write(bstr,0, bstr.length);
        bstr = HighScoreUser2NameStr.getBytes();
        outputStream.writeInt(bstr.length);
        outputStream.write(bstr,0, bstr.length);
        
        // Exactly one record remains after the delete loop above. Any exception is silently
        // ignored, and the store is closed.
        rs.addRecord(byteArrayStream.toByteArray(), 0,
                     byteArrayStream.toByteArray().length);
        rs.closeRecordStore();
      }

    } catch (Exception e) {
      try { if (rs != null) rs.closeRecordStore(); } catch (Exception ce) {}
    }

    rs = null;
    byteArrayStream = null;
    outputStream = null;
    System.gc();
  }

  // fetches the preferences and high scores saved by the player.
  public static void loadPreferences() {
    RecordStore rs = null;
    ByteArrayInputStream byteArrayStream = null;
    DataInputStream inputStream = null;
    byte[] data = null;

    try {
      //open the recordstore
      rs = RecordStore.openRecordStore(GameName, true);

      RecordEnumeration recEnum = rs.enumerateRecords(null, null, false);
      if (recEnum != null)
      {
          while (recEnum.hasNextElement())
          {
          // Only the last record enumerated is kept.
          data = recEnum.nextRecord();
          }
      }

      if (data != null) {
        //initialize the byte stream and the datainputstream
        byteArrayStream = new ByteArrayInputStream(data);
        inputStream = new DataInputStream(byteArrayStream);

        //First read the sound setting, then the scores and names
        sound_on = inputStream.readBoolean();
        HighScore1 = inputStream.readInt();
        HighScore2 = inputStream.readInt();
        HighScore3 = inputStream.readInt();
        HighScore1Str = String.valueOf(HighScore1);
        HighScore2Str = String.valueOf(HighScore2);
        HighScore3Str = String.valueOf(HighScore3);
        int len = inputStream.readInt();
        // The name buffer holds 50 bytes, so a stored length above 50 throws and the rest of the
        // load is skipped.
        data = new byte[50];
        inputStream.read(data,0,len);
        HighScore1NameStr = new String(data,0,len);
        len = inputStream.readInt();
        inputStream.read(data,0,len);
        HighScore2NameStr = new String(data,0,len);
        len = inputStream.readInt();
        inputStream.read(data,0,len);
        HighScore3NameStr = new String(data,0,len);
        len = inputStream.readInt();
        inputStream.read(data,0,len);
        HighScoreUser1NameStr = new String(data,0,len);
        len = inputStream.readInt();
        inputStream.read(data,0,len);
        HighScoreUser2NameStr = new String(data,0,len);

        inputStream.close();
        byteArrayStream.close();
      }
      // A null data (an empty store) keeps the defaults that were set before this was called.
      rs.closeRecordStore();
    } catch (Exception e) {
      System.out.println("Error loading record store preferences");
      e.printStackTrace();
      try { if (rs != null) rs.closeRecordStore(); } catch (Exception ce) {}
    }
    rs = null;
    inputStream = null;
    byteArrayStream = null;
    data = null;
    System.gc();
  }


// simple 3d to 2d projection. nominally written out in matrix format,
// but the 3x4 matrix could built and simplified by the orthogonal properties
//and making the rotation matrix 2x3 and the translation part 1x3, we get an
//inverted L shape and assume that the missing parts are '0,0,1' because the
//matrices are orthogonal
// theta (and the predecessor thing to theta) are angles off from 90 degrees.
    static public int screenState;
    static public int xpos;
    static public int ypos;

    public static void setScreenState(int type)
    {
        screenState = type;
    }

    public static int getScreenState()
    {
        return screenState;
    }

    public static void project(int x, int y)
    {
        int z;
        int temp;
        // over 1's represented, negative y is back.
        switch( screenState )
        {
            case TOPDOWN:

                xpos = Vec2d.mul( x, 25 );
                // Top-down view: about 25 pixels per foot horizontally, centred on 88. The lane
                // point BEGINNING_OF_TOPDOWN_VIEW maps to y = 112, and points further down the
                // lane move up the screen.
                ypos = 112 - Vec2d.mul(y-BEGINNING_OF_TOPDOWN_VIEW,24);

                xpos += half_screen_width;

                break;

            default:

                // Perspective: depth is y plus the camera setback, so y must stay above
                // -CAMERA_Y_SETBACK to keep the divisor positive.
                z = Vec2d.add(y,CAMERA_Y_SETBACK );

                temp = Vec2d.div( ZOOM_TIMES_EYE_Z, z ) + PIXEL_V_OFFSET; // devide and multiply.
                ypos = Vec2d.getInteger( temp );

                // project the x
                if( x == 0 )
                {
                    // This skips the multiply and divide when x is 0, since the result would be 0
                    // anyway.
                    xpos = 0;
                }
                else
                {
                    temp = Vec2d.mul(x,ZOOM_FACTOR);
                    xpos = Vec2d.getInteger( Vec2d.div(temp,z) );
                }

                // Shifts the result to the centre of the 176-pixel-wide screen.
                xpos +=half_screen_width;
            break;
        }
    }

}
