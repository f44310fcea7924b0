/*
 * Runs the intro and menu screens on a single MIDP canvas. The mode field picks what paint draws
 * and how keyPressed and commandAction respond: legal, developer and splash screens, the main
 * menu, two character-selection screens with scrolling description boxes, and a high score screen
 * with a reset confirmation. While a timer is running, a doTask repaints on each tick, steps the
 * intro modes forward every eighth tick and eases the description box toward its scroll target.
 * Settings, high scores and the layout offsets X1 and Y1 are held in Def's static fields.
 * StartGame stops the timer and drops the menu image before handing over to the game, and
 * resetToMenu reloads that image and starts a new timer.
 */
package game;

import belnovio.util.Media;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * The canvas draws every intro screen itself and is also the command listener for its own commands
 * and for the help form.
 */
public class IntroCanvas extends Canvas
implements CommandListener{

		/**
		 * Each of these paired tables has ten entries, indexed 0 to 9. The Y tables repeat values
		 * in runs of one, two, three and four, so indexes 0, 1–2, 3–5 and 6–9 share a row.
		 */
		public static final int pinXpos[] = { 0, -128, 128, -256, 0, 256, -384, -128, 128, 384};
		public static final int pinYpos[] = { 15360, 15582, 15582, 15803, 15803, 15803, 16025, 16025, 16025, 16025};

		public static final int pinDotX[] = { 161, 159, 163, 157, 161, 165, 155, 159, 163, 167};
		public static final int pinDotY[] = { 38, 35, 35, 32, 32, 32, 29, 29, 29,29};

		public static final int aimPinX[] = { 46, 34, 58, 22, 46, 70, 10, 34, 58, 82 };
		public static final int aimPinY[] = {  6,  6,  6,  5,  5,  5,  4,  4,  4, 4 };

		public static final int pinFrontX[] = { 83, 79, 87, 76, 83, 90, 72, 79, 87, 94};
		public static final int pinFrontY[] = { 30, 29, 29, 28, 28, 28, 27, 27, 27,27};

		/**
		 * screen_width and screen_height give the 176 by 148 layout area that the constructor
		 * centres on larger displays through Def.X1 and Def.Y1.
		 */
		public static final int screen_width = 176;
		public static final int half_screen_width = (screen_width/2);
		public static final int screen_height = 148;
		public static final int swidth=176;						//Screen width
		public static final int sheight=185;						//Screen height
		public static final int P2_SCORE_YOFFSET = 70;

		public static final int SCORE_FRAME_WIDTH = 39;
		public static final int SCORE_FRAME_HEIGHT = 37;

		public static final int SCORE_MARK_WIDTH = 13;
		public static final int SCORE_MARK_HEIGHT = 19;

		 public static final int SPIN_METER_X = 30;
		 public static final int SPIN_METER_Y = 137;
		 public static final int SPIN_METER_X_OFFSET = 3;
		 public static final int SPIN_METER_Y_OFFSET = 7;

		 public static final int SPIN_METER_WIDTH = 98;

		 public static final int POWER_METER_HEIGHT = 86;
		 public static final int POWER_METER_NORM_TOP = 16;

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
		 * The owning MIDlet, used to start the game, to find introCanvas and to look up character
		 * names through mainLoop.
		 */
		private PacBowlMIDlet game;

		private Command StartCommand;
		private Command HelpCommand;
		private Command BackCommand;

		private Command YesCommand;
		private Command NoCommand;

		private Image splash;
		private Image namco;
		public Image pmlogo;
		private Image menuTile;

		private Image menuStuff;
		public Image chars;
		private Image scene;

	/**
	 * One of the screen constants below. paint also accepts -1 and draws it as LEGAL.
	 */
	private int mode;
	/**
	 * Selected menu row, kept in 0..3 by wrapping on up and down.
	 */
	private int item;
	private int arrowy ;
	/**
	 * Selected character, kept in 0..3 by wrapping. It also indexes miniStrings.
	 */
	private int cindx;
	private int frameCnt;

		private StringItem helpInfo;
		private Form helpForm;

		/**
		 * At most one timer exists at a time. startTimers ignores calls while tm is set, so
		 * killTimers has to run before the period can change. curperiod remembers the period that
		 * was last started.
		 */
		private Timer tm;
		private int curperiod;
		private doTask tt;

		/**
		 * The order matters: doTask advances mode by incrementing it while it is below MENU, so
		 * LEGAL, DEVELOP and SPLASH have to stay consecutive and below MENU.
		 */
		private static final int LEGAL = 0;
		private static final int DEVELOP = 1;
		private static final int SPLASH = 2;
		private static final int MENU = 3;
		private static final int CH_SEL_1 = 4;
		private static final int CH_SEL_2 = 5;
		private static final int HIGHSCORE = 6;
		private static final int HRESET = 7;
		private static final int VERIFY = 8;

		/**
		 * Wrapped to the canvas width by formatStringToScreen in the constructor and shown in the
		 * help form.
		 */
		private static final String hStr = "\n\nSound:\nPress * or arrow to toggle sound on and off.\n\nPlayer mode:\nChoose from 1 to 2 players for bowling fun.\n\nPac-bowl:\nIn this fun game mode you will be able to bowl with specials. Your ball will turn into different objects when a fruit is picked up.\n\nStandard:\nIn this game mode you will be able to bowl a simulated version of bowling with no specials.\n\n";
		/**
		 * When set, the constructor goes straight to MENU and adds the Start and Help commands
		 * itself.
		 */
		private static boolean skipScreen = false;

		/**
		 * SCROLL_ARROW_WIDTH is taken off the width when centring text in a box that shows scroll
		 * arrows. FORM_BORDER is taken off the canvas width before the help text is wrapped.
		 */
		private static final byte SCROLL_ARROW_WIDTH = 21;
		private static final byte FORM_BORDER = 10;

		boolean debug;

		private static final String miniStr0 = "His STOMP will get you out of trouble!";
		private static final String miniStr1 = "Drive the ball for an awesome strike!";
		private static final String miniStr2 = "Bouncy bumpers for fun bowling!";
		private static final String miniStr3 = "Ghostly balls for a great strike!";
		/**
		 * Four vectors of wrapped lines, one per character index 0..3, built by init_minis.
		 */
		private static Vector miniStrings[];

	public IntroCanvas(PacBowlMIDlet in_game){

		game = in_game;
		Def.CanvasState = Def.INTRO;
		mode = LEGAL;
		item =0;

	splash 		= Def.loadImage("splash");
	pmlogo		= Def.loadImage("pmblogo");
	menuTile 	= Def.loadImage("menu_tile");

	menuStuff 	= Def.loadImage("mainstuff");
	chars		= Def.loadImage("chars");

	namco 		= Def.loadImage("namco");

	StartCommand = new Command("Start", Command.SCREEN,1 );
	HelpCommand = new Command("Help", Command.SCREEN,1);
	BackCommand = new Command("Back", Command.SCREEN,1);
	YesCommand = new Command("Yes", Command.SCREEN,1);
	NoCommand = new Command("No", Command.SCREEN,1);

	// The help text is wrapped with equal widths here, which matters because init_minis has not
	// yet set miniStrHeight (see parse_minis).
	helpInfo = new StringItem("Menu Options:",formatStringToScreen(hStr,(getWidth()-FORM_BORDER)));
	helpForm = new Form("Help");
	helpForm.addCommand(BackCommand);
	helpForm.append(helpInfo);
	helpForm.setCommandListener(this);

	// X1 and Y1 are half the spare space around the 176 by 148 layout, or zero when there is none.
	// On a 240 by 320 display, X1 = (240-176)/2 = 32 and Y1 = (320-148)/2 = 86.
	Def.X1 = (getWidth() > screen_width ? ((getWidth()-screen_width)/2) :0);
	Def.Y1 = (getHeight() > screen_height ? ((getHeight()-screen_height)/2) :0);

	// Def.X is not clamped and becomes negative on narrow displays. Def.Y takes all the spare
	// height when the logo fits into it, and otherwise half of it.
	Def.X = (getWidth()-screen_width)/2;
	if( getHeight()-screen_height >= pmlogo.getHeight())
		Def.Y = getHeight()-screen_height ;
	else Def.Y = (getHeight()-screen_height)/2;

	// Must come after X1 and Y1 are set, because the description box position adds them. The
	// widths 156 and 135 differ by exactly SCROLL_ARROW_WIDTH.
	init_minis(156,135);

	if( skipScreen)
	{
		addCommand(StartCommand);
		addCommand(HelpCommand);
		mode = MENU;
	}
	}

	/**
	 * Covers the canvas with 32-pixel tiles, rounding up. A height of 148 gives (148+31)/32 = 5
	 * rows. The clip is reset first so a clip left by earlier drawing cannot cut the tiles.
	 */
	public void drawTiles(Graphics g){
		int h = getHeight();
		int w = getWidth();

		int maxI =(h+32-1)/32;
		int maxJ= (w+32-1)/32;

		g.setClip(0,0,getWidth(),getHeight());
		for(int i=0;i<maxI;i++)
			for(int j=0;j<maxJ;j++)
				g.drawImage(menuTile,j*32,i*32,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * The same tiling as drawTiles, but it keeps the caller's clip, so only the clipped area gets
	 * tiled.
	 */
	public void drawTilesNoClip(Graphics g){
		int h = getHeight();
		int w = getWidth();

		int maxI =(h+32-1)/32;
		int maxJ= (w+32-1)/32;

		for(int i=0;i<maxI;i++)
			for(int j=0;j<maxJ;j++)
				g.drawImage(menuTile,j*32,i*32,Graphics.TOP|Graphics.LEFT);
	}

	protected void paint(Graphics g)
	{
		int x=0;
		int y=0;
		int olegal=0;

		switch (mode)
		{
			case -1:// init
			case LEGAL:
			g.setColor(0, 0, 0);
				g.fillRect(0,0,getWidth(),getHeight());
				// Centres a 32-pixel image band plus a 13-pixel strip. A height of 208 gives y =
				// (208-45+2)>>1 = 82.
				y = (getHeight()-32-13+2)>>1;

				// Clipping to the 32-pixel band limits the white fill to that band.
				g.setClip(0,y,176,32);
				g.setColor( 255,255,255);
				g.fillRect(0,0,getWidth(),getHeight());
				g.drawImage(namco,0,y,Graphics.TOP|Graphics.LEFT);

				g.setColor(255,255,255);
				y+=32;
			// menuStuff is a sprite sheet. Each draw clips to a small rectangle and shifts the
			// sheet so the wanted region falls inside it. Here it is a 13-pixel strip inside a
			// white 15-pixel bar.
			g.setClip(0,y,getWidth(),15);
			g.fillRect(0,y,getWidth(),15);
			g.setClip(0,y+1,getWidth(),13);
				x = (getWidth()-107)>>1;
				g.drawImage(menuStuff,x,y-43+1,Graphics.TOP|Graphics.LEFT);
			break;
			case DEVELOP:
				g.setColor(0, 0, 0);
				g.fillRect(0,0,getWidth(),getHeight());

				// Shows a 176 by 52 band centred on screen. The image is drawn 32 pixels higher,
				// so only its lower part is visible.
				x = (getWidth()-176)>>1;
				y = (getHeight()-(32+20))>>1;

				g.setClip(x,y,176,52);
				g.setColor( 255,255,255);
				g.fillRect(0,0,getWidth(),getHeight());
				g.drawImage(namco,x,y-32,Graphics.TOP|Graphics.LEFT);

				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
				break;
				case SPLASH:
					drawTiles( g);
					g.drawImage(pmlogo,(getWidth()>>1)+Def.X1,6+Def.Y1,Graphics.TOP|Graphics.HCENTER);
					// splash is set to null once the menu is painted, so this draw is skipped
					// whenever it is null.
					if( splash != null)
						g.drawImage(splash,(getWidth()>>1)+Def.X1,pmlogo.getHeight()+Def.Y1+6,Graphics.TOP|Graphics.HCENTER);

	// The last 11 pixels of the namco image appear along the bottom edge, with a white bar and a
	// menu sheet strip drawn just above it.
	g.setClip(0,getHeight()-11,getWidth(),11);
	g.drawImage(namco,getWidth()>>1,getHeight()-84-11,Graphics.TOP|Graphics.HCENTER);
	g.setColor(255,255,255);
	g.setClip(0,getHeight()-26,getWidth(),15);
	g.fillRect(0,getHeight()-26,getWidth(),15);
	g.setClip(0,getHeight()-26+1,getWidth(),13);
	g.drawImage(menuStuff,getWidth()>>1,getHeight()-26-43+1,Graphics.TOP|Graphics.HCENTER);

	g.setClip(0,0,getWidth(),getHeight());
			break;

			case MENU:
				setCommandListener(this);
				// These images are not drawn again after the intro, so the references are dropped
				// and the images can be collected by the gc call at the end of paint.
				namco=null;
				splash=null;
				drawTiles( g);
				// 88 is the middle of the 176-pixel layout width.
				g.drawImage(pmlogo,88,0+Def.Y1,Graphics.TOP|Graphics.HCENTER);

				x = (getWidth()-107)>>1;
				g.setClip(x+Def.X1,getHeight()-13-10,107,13);
				g.drawImage(menuStuff,x+Def.X1,getHeight()-13-10-43,Graphics.TOP|Graphics.LEFT);

	// Menu rows start 8 pixels below the logo and are spaced 20 pixels apart. Row k is drawn at
	// logo height + 8 + 20k.
	y = pmlogo.getHeight()+8;
	if( Def.gimmicks_on)
	{
		x = (getWidth()-86)>>1;

		g.setClip(x+Def.X1,y+Def.Y1,86,12);
		g.drawImage(menuStuff,x+Def.X1,y+Def.Y1-134,Graphics.TOP|Graphics.LEFT);
		y += 20;
	}
	else
	{
		x = (getWidth()-83)>>1;

		g.setClip(x+Def.X1,y+Def.Y1,86,12);
		g.drawImage(menuStuff,x+Def.X1,y+Def.Y1-63,Graphics.TOP|Graphics.LEFT);
		y += 20;
	}
	x = (getWidth()-94)>>1;
	g.setClip(x+Def.X1,y+Def.Y1,72,12);
	g.drawImage(menuStuff,x+Def.X1,y+Def.Y1-116,Graphics.TOP|Graphics.LEFT);

	// Mirrors the row's left x onto the right side, where the player count digit 1 or 2 is drawn
	// from the sheet.
	x=getWidth()-x-16;
	if( Def.num_players == 1 )
	{
		g.setClip(x+Def.X1,y+Def.Y1,8,11);
		g.drawImage(menuStuff,x+Def.X1-92,y+Def.Y1-30,Graphics.TOP|Graphics.LEFT);
	}
	else
	{
		g.setClip(x+Def.X1,y+Def.Y1,9,11);
		g.drawImage(menuStuff,x+Def.X1-106,y+Def.Y1-30,Graphics.TOP|Graphics.LEFT);
	}
	y += 20;

	// High score row: a label, then a 31 by 16 light blue box with HighScore1Str centred at x+15.
	x = (getWidth()-127)>>1;
	g.setClip(x+Def.X1,y+Def.Y1,94,12);
	g.drawImage(menuStuff,x+Def.X1,y+Def.Y1-81,Graphics.TOP|Graphics.LEFT);

	x+=95;
	g.setClip(0,0,getWidth(),getHeight());
	g.setColor(140,205,255);
	g.fillRect(x+Def.X1,y-3+Def.Y1,31,16);
	g.setColor(0,0,0);
	g.drawRect(x+Def.X1,y-3+Def.Y1,31,16);
	g.setColor(210,0,0);

	g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
	g.drawString(Def.HighScore1Str,x+15+Def.X1,y+Def.Y1-2,Graphics.TOP|Graphics.HCENTER);

	y += 20;
	x = ((getWidth()-79)>>1)-4;
	g.setClip(0,0,getWidth(),getHeight());
	g.drawRect(x+Def.X1,y+Def.Y1,12+3,12);
	// sound check mark only when sound is on
	if( Def.sound_on)
	{
		g.setClip(x+Def.X1,y+Def.Y1,12+4,13);
		g.drawImage(menuStuff,x+Def.X1-56,y+Def.Y1-29,Graphics.TOP|Graphics.LEFT);
	}
	x+=22;
	g.setClip(x+Def.X1,y+Def.Y1,57,12);
	g.drawImage(menuStuff,x+Def.X1,y+Def.Y1-99,Graphics.TOP|Graphics.LEFT);

			g.setColor(210,0,0);
			g.setClip(0,0,getWidth(),getHeight());

	// 6+7 places the arrow 5 pixels below its row's top, about the middle of a 12-pixel label. For
	// item 2 the arrow is at logo height + 53 and the row starts at logo height + 48.
	arrowy = pmlogo.getHeight() + 20*item + 6;
	arrowy+=7;
	drawArrows(g,arrowy);
	break;
				case CH_SEL_1:
				case CH_SEL_2:


				// While the offset is moving toward its target, only the description box is
				// redrawn. The rest of the screen is left as it was last drawn.
				if( miniTOS != miniTOSg)	//scrolling
				{

					// A 10 ms timer is needed for a smooth scroll. The old timer is killed first
					// because startTimers does nothing while one exists.
					if( curperiod != 10)
					{
						killTimers();
						startTimers(10);		//initiate timer
					}

				drawMinis(g,cindx);

				}
				else	//drawing static screen
				{
		drawTiles( g);


		g.setColor(0,0,0);
		Font f = g.getFont();
		// The portrait band starts below the title line: font height plus 6 pixels.
		int fontoffset = f.getHeight()+6;
				g.fillRect(0, fontoffset+ Def.Y1, getWidth(), 69);

				x = (getWidth()-  75)>>1;
				g.setClip(x+Def.X1,fontoffset+Def.Y1,75,69);

				 // Maps a character to a 75-pixel frame in the chars strip: 0→2, 1→3, 2→0, 3→1.
				 // For cindx 1 the strip is shifted left by 3*75 = 225 pixels so that frame fills
				 // the clip.
				 olegal=(cindx >= 2) ? (cindx-2) : (cindx+2);
				g.drawImage(chars,x-olegal*75+Def.X1,fontoffset+Def.Y1,Graphics.TOP|Graphics.LEFT);

		g.setClip(0 + Def.X1,0+ Def.Y1, 176, 148);
		g.setColor(255,255,0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
				g.drawString(mode == CH_SEL_1 ? "Ply 1:" : "Ply 2:" ,3+Def.X1,3+Def.Y1,Graphics.TOP|Graphics.LEFT);

				//yellow label on left, yello name on right

				x = f.stringWidth(game.mainLoop.getfullName(cindx));
				// If either the label or the name takes more than half the width less 3 pixels,
				// the name is right-aligned at the edge. Otherwise it starts at the midpoint.
				y=f.stringWidth(mode == CH_SEL_1 ? "Ply 1:" : "Ply 2:");
				if( (y+3) > getWidth()/2 || (x+3) > getWidth()/2)
					g.drawString( game.mainLoop.getfullName(cindx),getWidth()-3+Def.X1,3+Def.Y1,Graphics.TOP|Graphics.RIGHT);
				else
					g.drawString( game.mainLoop.getfullName(cindx),getWidth()/2+Def.X1,3+Def.Y1,Graphics.TOP|Graphics.LEFT);

		// Writes the visible character into Def on every static paint, so Def already holds the
		// choice when the game starts.
		if(mode == CH_SEL_2)
			Def.p2_nameID = cindx;
		else Def.p1_nameID = cindx;

		drawMinis( g, cindx);

			// The left arrow sits a quarter of the spare width in, minus 9. The right arrow's x is
			// mirrored. olegal is reused as the arrows' top.
			x = ((((getWidth()-  75)>>1))>>1) - 9;
y = getWidth()-x-19;
olegal= fontoffset+34-16;

				//mynew menu hl arrows

				if ((System.currentTimeMillis() & 0x200) == 0)
				{

				// Drawn only while bit 0x200 of the clock is clear, so the arrows blink on and off
				// every 512 ms. The left arrow comes from the sheet's first 19 by 32 block and the
				// right arrow from the next block.
				g.setClip(x+Def.X1,olegal+Def.Y1,19,32);
				g.drawImage(menuStuff,x+Def.X1,olegal+Def.Y1,Graphics.TOP|Graphics.LEFT);

				g.setClip(y+Def.X1,olegal+Def.Y1,19,32);
				g.drawImage(menuStuff,y+Def.X1-19,olegal+Def.Y1,Graphics.TOP|Graphics.LEFT);

		g.setClip(0,0,getWidth(),getHeight());
		}
				}
			break;

		case HIGHSCORE:
		case HRESET:
		case VERIFY:

		drawTiles( g);

		int offset = 20;

	g.setClip(((getWidth()-  94)>>1)+Def.X1,offset+5+Def.Y1,94,12);
	g.drawImage(menuStuff,((getWidth()-  94)>>1)+Def.X1,offset+5+Def.Y1-81,Graphics.TOP|Graphics.LEFT);

	g.setClip(0,0,getWidth(),getHeight());
	g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));

	g.setColor(255, 255, 0);
				// Score rows sit 20 pixels apart. A row's name, and for rows 2 and 3 the whole
				// row, appears only when its score is above zero. The first score string is always
				// drawn.
				if( Def.HighScore1 > 0)	g.drawString(Def.HighScore1NameStr,10+Def.X1,offset + 30+20+Def.Y1  , Graphics.BASELINE|Graphics.LEFT);
				g.drawString(Def.HighScore1Str,getWidth()-10+Def.X1,offset + 30+20+Def.Y1  , Graphics.BASELINE|Graphics.RIGHT);

				if( Def.HighScore2 > 0)
				{
					g.drawString(Def.HighScore2NameStr,10+Def.X1,offset + 50+20+Def.Y1  , Graphics.BASELINE|Graphics.LEFT);
					g.drawString(Def.HighScore2Str,getWidth()-10+Def.X1,offset + 50+20+Def.Y1  , Graphics.BASELINE|Graphics.RIGHT);
			}
				if( Def.HighScore3 > 0)
				{
					g.drawString(Def.HighScore3NameStr,10+Def.X1,offset + 70+20+Def.Y1  , Graphics.BASELINE|Graphics.LEFT);
					g.drawString(Def.HighScore3Str,getWidth()-10+Def.X1,offset + 70+20+Def.Y1  , Graphics.BASELINE|Graphics.RIGHT);
				}

				// The footer text depends on which of the three score modes is showing.
				if( mode == HRESET)
				{
					g.drawString("Are you sure?", (getWidth()>>1) + Def.X1, offset + 140+Def.Y1  , Graphics.BASELINE|Graphics.HCENTER);
				}
				else
				if(mode == VERIFY)
				{
		g.drawString("High Scores", (getWidth()>>1) + Def.X1, offset + 120+Def.Y1  , Graphics.BASELINE|Graphics.HCENTER);
		g.drawString("have been reset", (getWidth()>>1) + Def.X1, offset + 140+Def.Y1  , Graphics.BASELINE|Graphics.HCENTER);
				}
				else
				{
		g.drawString("Press * to reset", (getWidth()>>1) + Def.X1, offset + 120+Def.Y1  , Graphics.BASELINE|Graphics.HCENTER);
		g.drawString("High Scores", (getWidth()>>1) + Def.X1, offset + 140+Def.Y1  , Graphics.BASELINE|Graphics.HCENTER);
				}
				break;
		}
		// Memory is collected after every paint.
		Runtime r=Runtime.getRuntime();
		r.gc();
	}

	/**
	 * A static task that holds the canvas explicitly. It runs on the Timer's thread, not the UI
	 * thread.
	 */
	public static class doTask extends TimerTask {
		private final IntroCanvas outer;
		public doTask(IntroCanvas outer){
			this.outer = outer;
		}

		public final void run( ) {
			outer.repaint();
			outer.frameCnt++;
			// Every eighth tick moves the intro one screen forward. At a 400 ms period each intro
			// screen lasts 3.2 s.
			if (outer.mode < MENU) {
		if( (outer.frameCnt & 7) == 0){
						// When the intro reaches MENU, the menu commands are added.
						if (++outer.mode == IntroCanvas.MENU) {
				outer.addCommand(outer.StartCommand);
				outer.addCommand(outer.HelpCommand);
			} else if (outer.mode == IntroCanvas.SPLASH) {
				// The theme starts as the splash screen appears.
				Media.soundPlay(Def.MID_THEME, 1);
			}
		}
			}else if( outer.mode == CH_SEL_1 || outer.mode == CH_SEL_2)	//minis
			{
				// In the selection modes each tick moves the box offset one easing step toward its
				// target.
				outer.scrollMiniScroll(outer.cindx);
		}
		}
	}

	public void commandAction(Command c, Displayable s)
	{
		// With gimmicks on, Start opens character selection. Otherwise the fixed IDs 4 and 5,
		// outside the 0..3 the selection screen offers, are used and the game starts at once.
		if( c.equals(StartCommand) )
		{
			if(mode == MENU)
			{
			if( Def.gimmicks_on)
				{
		    		mode = CH_SEL_1;
					resetMiniScroll();
				}
			else
				{
					Def.p1_nameID = 4;
					Def.p2_nameID = 5;
		    		StartGame();
				}
				repaint();
			}
			else if( mode == CH_SEL_1)
			{
				// With two players, the first confirmation moves on to player 2 and preselects the
				// next character, wrapping from 3 to 0.
				if( Def.num_players == 2 )
				{
				mode = CH_SEL_2;
				cindx+=1;
				if(cindx > 3) cindx = 0;
				resetMiniScroll();
				repaint();
				}
				else
				{
		    		StartGame();
				}
			}
			else if( mode == HRESET || mode == VERIFY)
			{
				mode = MENU;
			}
			else
				StartGame();
		}
		else if(c.equals(BackCommand) )
		{
			// Back from the help form returns to this canvas. Back from a score screen swaps the
			// commands back to Start and Help.
			if( Def.display.getCurrent() == helpForm)
				Def.display.setCurrent( this);
			else if( mode == HIGHSCORE || mode == VERIFY || mode == HRESET)
			{
				removeCommand(BackCommand);
				addCommand(StartCommand);
				addCommand(HelpCommand);
				mode = MENU;
			}
		}
		else if( c.equals(HelpCommand) )
		{
			Def.display.setCurrent(helpForm);
		}
		else if( c.equals(YesCommand) || c.equals(NoCommand) )
		{
			// Both answers put Back back in place. Yes clears all three scores and their strings
			// and saves them. No returns to the score list.
			removeCommand(YesCommand);
			removeCommand(NoCommand);
			addCommand(BackCommand);
			if(c.equals(YesCommand) )
			{
			Def.HighScore3 = 0;
			Def.HighScore2 = 0;
			Def.HighScore1 = 0;
				Def.HighScore3Str = "0";
				Def.HighScore2Str = "0";
				Def.HighScore1Str = "0";
			Def.savePreferences();
				mode = VERIFY;
			}
			else
				mode = HIGHSCORE;
		}

	}

	//called from Canvas
	public void keyPressed(int keyCode)
	{
		// Selection screens are handled here and return early after a repaint.
		if( mode == CH_SEL_1 || mode == CH_SEL_2)
		{
			switch (getGameAction(keyCode))
			{
				case UP:
			case KEY_NUM2:
			upMiniScroll( cindx);
			break;

				case DOWN:
		case KEY_NUM8:
		downMiniScroll( cindx);
			break;

			case LEFT:
		case KEY_NUM4:
				// Changing character wraps within 0..3 and resets the scroll so the new text
				// starts at its top.
				cindx-=1;
				if(cindx < 0) cindx = 3;
				resetMiniScroll();
			break;

			case RIGHT:
		case KEY_NUM6:
				cindx+=1;
				if(cindx > 3) cindx = 0;
				resetMiniScroll();
			break;

		case FIRE:
		case KEY_NUM5:
			// With two players, the first confirmation moves to player 2 with the next character
			// preselected. The second confirmation starts the game.
			if(  Def.num_players == 2 )
			{
				if(mode == CH_SEL_2)
				{
					StartGame();
				}
				else
				{
					mode = CH_SEL_2;
					cindx+=1;
					if(cindx > 3) cindx = 0;
					resetMiniScroll();
				}
			}
			else
			{
				StartGame();
			}
			break;
			}
			repaint();
			return;
		}

		if( mode == VERIFY)
		{
			 switch (getGameAction(keyCode))
			{
				case FIRE:
		case KEY_NUM5:
		mode = HIGHSCORE;
			break;
			}
		}
		else
		if(mode == HIGHSCORE)
		{
			// The star key is matched on the raw key code, since it has no game action. It swaps
			// Back for Yes and No.
			switch(keyCode)
			{

			case KEY_STAR:
				removeCommand(BackCommand);
				addCommand(YesCommand);
				addCommand(NoCommand);
				mode = HRESET;
				break;
			}
			switch (getGameAction(keyCode))
			{
				case FIRE:
		case KEY_NUM5:

			removeCommand(BackCommand);
			addCommand(StartCommand);
			addCommand(HelpCommand);

			mode = MENU;
			break;
			}
		}
		else
		if( mode == MENU)
		{

			switch(keyCode)
			{

			// The star key toggles sound on the menu regardless of the selected row, and the
			// setting is saved.
			case KEY_STAR:
				if( Def.sound_on )
				{
					Def.sound_on = false;
				}
				else
				{
					Def.sound_on = true;
				}
				Def.savePreferences();
				break;
			}

			switch (getGameAction(keyCode))
			{
				case FIRE:
		case KEY_NUM5:
			// Fire on the high score row opens the scores. Otherwise it enters selection and
			// starts the 10 ms timer, or, with gimmicks off, starts the game with IDs 4 and 5.
			if( item == Def.HIGHSCORE_ITEM)
			{
				removeCommand(StartCommand);
				removeCommand(HelpCommand);
				addCommand(BackCommand);
				mode=HIGHSCORE;
			}
			else
			if( Def.gimmicks_on)
			{
				mode = CH_SEL_1;
				resetMiniScroll();
				killTimers();
				startTimers(10);
			}
			else
			{
				Def.p1_nameID = 4;
				Def.p2_nameID = 5;
				StartGame();
			}
			break;
			case UP:
		case KEY_NUM2:
			// Up and down wrap through the four rows.
			if( --item < 0)
				item = 3;
			break;
			case DOWN:
		case KEY_NUM8:
			if( ++item > 3)
				item = 0;
			break;
				// Left and right have the same effect: they toggle the selected row's setting, or
				// open the scores on the high score row.
				case LEFT:
		case KEY_NUM4:
				case RIGHT:
		case KEY_NUM6:

			switch( item)
			{
			case Def.GAME_TYPE_ITEM:
			if( Def.gimmicks_on)
				Def.gimmicks_on = false;
			else
				Def.gimmicks_on = true;
			break;
			case Def.PLAYERS_ITEM:
			if( Def.num_players == 1)
				Def.num_players = 2;
			else
				Def.num_players = 1;
			break;
			case Def.HIGHSCORE_ITEM:
				removeCommand(StartCommand);
				removeCommand(HelpCommand);
				addCommand(BackCommand);
				mode=HIGHSCORE;
			break;
			case Def.SOUND_ITEM:
			if( Def.sound_on )
			{
				Def.sound_on= false;
			}
			else
			{
				Def.sound_on= true;
			}
				Def.savePreferences();
			break;
			}
			break;
			}
		}

	// Repaints after any key outside the selection modes.
	repaint();
		}

		/**
		 * Called when play returns to the intro. It reloads the menu strip that StartGame dropped,
		 * restarts the slow 400 ms timer and shows the menu. Leaving the high score screen, it
		 * swaps that screen's Back command for Start and Help.
		 */
		public void resetToMenu()
		{
			menuStuff = Def.loadImage("mainstuff");

			Def.freshStart = false;
			Def.CanvasState = Def.INTRO;
			Def.display.setCurrent(game.introCanvas);
		    // StartGame's killTimers left tm null, so this call creates a new timer and does not
		    // fall through as a no-op.
		    startTimers(400);
			if( mode == HIGHSCORE)
			{
				removeCommand(BackCommand);
				addCommand(StartCommand);
				addCommand(HelpCommand);
			}


			// Set last so that the check above still sees HIGHSCORE.
			mode = MENU;
		}

		/**
		 * A cancelled Timer cannot be scheduled again, so both references are cleared and the next
		 * startTimers builds a fresh Timer and task.
		 */
		public void killTimers()
		{
			if(tm != null)
			{
				tm.cancel();
			}
			tm=null;
			tt=null;
			System.gc();
		}

		/**
		 * t is in milliseconds and serves as both the first delay and the repeat period.
		 */
		public void startTimers(int t)
		{


			if(tm == null)
			{
				tm = new Timer();
				tt = new doTask(this);
				tm.schedule(tt,t,t);
				curperiod = t;
			}
		}

		void StartGame()
		{
			// Stopping the timer first means no tick can repaint or change mode during the
			// handover. The forced repaint finishes while menuStuff is still set, because paint
			// draws from it and drawImage rejects a null image.
			killTimers();
			repaint();
			serviceRepaints();

			menuStuff = null;

			game.startGame();
		}

/**
 * Wraps text at spaces into lines no wider than widthMax in the chosen font. A newline is appended
 * so the last line is always emitted.
 */
static private Vector parse_minis(String helpStr, int widthMax, int widthMaxWithArrow,
		boolean useStandardFont) {
	Vector v = new Vector();
	int cnt = 0, pcnt = 0, si = 0;
	char[] ca = new StringBuffer().append(helpStr).append('\n').toString()
			.toCharArray();

	Font f = useStandardFont ? Font.getDefaultFont() : Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	char c;

	while (si < ca.length - 1) {
no_word_boundary:
		while (true) {
			// si marks the line start, cnt the offset of the current word's end and pcnt the
			// offset of the previous word's end. The scan stops at the next space or newline.
			c = ca[si+cnt];
			if ( c == ' ' || c == '\n' ){
				break no_word_boundary;
			}
			++cnt;
		}
		
 /* word boundary */
		if (cnt > 0 && f.charsWidth(ca, si, cnt-1)> widthMax) {

			// When the line gets too wide, everything up to the previous boundary is emitted. Then
			// si and cnt move past that boundary, so cnt still points at the same word end.
			v.addElement( new String(ca, si, pcnt));

			si += pcnt + 1;
			cnt -= pcnt + 1;
		}
		pcnt = cnt;

	  /* new line */
		if ( c == '\n') {
			// A newline emits the rest of the line. With nothing pending it emits an empty line,
			// so the help text's leading blank lines survive. cnt becomes -1 so that the increment
			// below starts the next scan at 0.
			v.addElement( new String(ca, si, cnt));
			si += cnt + 1;
			cnt = -1;
			pcnt = 0;
		}
		cnt++;
	}
	// The width test comes first, so calls with equal widths never reach the division. If the
	// lines plus one spare overfill the box, the text is wrapped again at the narrower width to
	// leave room for the arrows.
	if (widthMax != widthMaxWithArrow &&
		v.size() + 1 > miniBoxHeight / miniStrHeight) {
	/* too long.  Try it with the widthMaxWithArrow */
		return(parse_minis( helpStr, widthMaxWithArrow, widthMaxWithArrow, useStandardFont));
	} else {
		return(v);
	}
}

  /**
   * Line height in pixels of the small proportional font. It is zero until init_minis sets it.
   */
  private static int miniStrHeight = 0;

  private static int miniTOS = 0;  /* current offset */
private static int miniTOSg = 0;  /* target offset g. */
private static int miniTOSs = 0;   /* current speed.  Used for deceleration. */

  /**
   * Box geometry, set in init_minis and used by drawMinis and the scroll limits.
   */
  private static int miniBoxX, miniBoxY;
private static int miniBoxWidth, miniBoxHeight;

private void init_minis(int widthMax, int widthMaxWithArrow)
{
	miniStrHeight = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL).getHeight();

		miniBoxX = 5 + Def.X1;
		// The box starts below the 69-pixel portrait band, a line of text and margins of 6 and 5
		// pixels.
		miniBoxY = 69 + Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL).getHeight() + 6 + 5+Def.Y1;
		miniBoxWidth = 176-4;
		miniBoxHeight = getHeight() - miniBoxY;
		// The height is rounded down to whole lines and capped at four. With 12-pixel lines, 70
		// available pixels become 60 and then 48.
		miniBoxHeight -= miniBoxHeight % miniStrHeight;
		if (miniBoxHeight > (4 * miniStrHeight)) {
	    miniBoxHeight = 4 * miniStrHeight;
		}

/* parse strings */

		miniStrings = new Vector[4];
		// Index i holds the wrapped text for character i, matching cindx.
		miniStrings[0] = parse_minis(miniStr0,widthMax,widthMaxWithArrow, false);
		miniStrings[1] = parse_minis(miniStr1,widthMax,widthMaxWithArrow, false);
		miniStrings[2] = parse_minis(miniStr2,widthMax,widthMaxWithArrow, false);
		miniStrings[3] = parse_minis(miniStr3,widthMax,widthMaxWithArrow, false);
	}

public static String formatStringToScreen(String str,int width)
{
	Vector v;
	String newStr = new String();

	// Uses the default font and equal widths, so there is never a re-wrap. Every line, the last
	// one included, ends with a newline.
	v = parse_minis(str,width,width,true);
	for(int i=0;i<v.size();i++)
		newStr = newStr + (String)v.elementAt(i) + "\n";

	return(newStr);
}

	  void resetMiniScroll() {
	    // With offset and target equal, paint draws the static screen and not the scrolling box.
	    miniTOS = 0;
	miniTOSs = 0;
	miniTOSg = 0;
	  }

void downMiniScroll( int cInx)
{
				miniTOSg += miniStrHeight;
				// Allows one spare line past the text. With 6 lines, 12-pixel lines and a 48-pixel
				// box, lim = 84-48 = 36, or three steps. Clamping to zero keeps text that fits
				// from moving.
				int lim = ((miniStrings[cInx].size() + 1) * miniStrHeight
							- miniBoxHeight);
				if (miniTOSg > lim) {
					miniTOSg = lim;
				}
				if (miniTOSg < 0) {
					miniTOSg = 0;
				}
			}
void upMiniScroll( int cInx)
{
				miniTOSg -= miniStrHeight;
				if (miniTOSg < 0) {
					miniTOSg = 0;
				}
			}

	/**
	 * Speed grows by one pixel per tick up to 4. Once the remaining distance is no more than the
	 * speed, the speed becomes half the distance, at least one pixel, so the offset never
	 * overshoots. From 0 to 12 the positions are 1, 3, 6, 10, 11, 12.
	 */
	void scrollMiniScroll(int cInx){
		if (miniTOS > miniTOSg)
		{
				/* stop if moving the other way */
				if (miniTOSs > 0) {
					miniTOSs = 0;
				}
				if (miniTOS - miniTOSg <= -miniTOSs) {
					/* slow down */
					miniTOSs = (miniTOSg - miniTOS) >> 1;
					if (miniTOSs == 0) {
						miniTOSs = -1;
					}
				} else {
					/* speed up */
					miniTOSs--;
					if (miniTOSs < -4) {
						miniTOSs = -4;
					}
				}
				miniTOS += miniTOSs;
		}
		else
		if (miniTOS < miniTOSg)
		{
				/* stop if moving the other way */
				if (miniTOSs < 0) {
					miniTOSs = 0;
				}
				if (miniTOSg - miniTOS <= miniTOSs) {
					/* slow down */
					miniTOSs = (miniTOSg - miniTOS) >> 1;
					if (miniTOSs == 0) {
						miniTOSs = 1;
					}
				} else {
					/* speed up */
					miniTOSs++;
					if (miniTOSs > 4) {
						miniTOSs = 4;
					}
				}
				miniTOS += miniTOSs;
		}
	  }

	/* draws a box - may or may not be centered, depending upon whether the arrows are there. */
void drawMinis( Graphics g, int cInx)
{
	Font f = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

			g.setClip(0,0,getWidth(),getHeight());

				g.setColor( 0, 114, 198);
				g.fillRect( miniBoxX-3, miniBoxY-3, miniBoxWidth, miniBoxHeight);

	g.setColor(0,0,0);
	g.drawRect(miniBoxX-3,miniBoxY-3,miniBoxWidth,miniBoxHeight);
	g.setColor(0,19,164);
	g.drawRect(miniBoxX-2,miniBoxY-2,miniBoxWidth-2,miniBoxHeight-2);

				g.setColor( 240, 0, 0);
				boolean offCenter = false;
				// Arrows are added only when the lines plus one spare are taller than the box.
				// Each arrow is eight lines that narrow away from the box's middle, one pointing
				// up and one pointing down.
				if ((miniStrings[cInx].size() + 1) * miniStrHeight > miniBoxHeight) {
					offCenter = true;
		int x1 = miniBoxX + miniBoxWidth - 21;
					int y1 = miniBoxY + (miniBoxHeight >> 1) - 3;

		for (int i=0; i < 8; i++) {
						g.drawLine( x1 + i, y1 + (6 + i), x1 + 14 - i, y1 + (6 + i));
						g.drawLine( x1 + i, y1 - (6 + i), x1 + 14 - i, y1 - (6 + i));
		}
				}

		int ty;
				// The clip keeps the text inside the border. Subtracting miniTOS moves the lines
				// up as the box scrolls.
				g.setClip( miniBoxX, miniBoxY, miniBoxWidth - 6, miniBoxHeight - 6);

				g.setFont(f);
				g.setColor( 255, 204, 0);
				ty = miniBoxY + 4 - miniTOS;
				for (int i=0; i < miniStrings[cInx].size(); i++) {
					// When the arrows show, the text is centred in the width left of them.
					g.drawString( (String)miniStrings[cInx].elementAt(i), (getWidth()-(offCenter ? SCROLL_ARROW_WIDTH : 0)) >> 1, ty,
				Graphics.TOP|Graphics.HCENTER);
			ty += f.getHeight();
		}

		g.setClip(0,0,getWidth(),getHeight());
		return;
	  }

/**
 * Draws a seven-row arrowhead on each side of the selected row, with the left one pointing left
 * and the right one pointing right. The high score row uses wider positions because its score box
 * makes it wider.
 */
void drawArrows(Graphics g, int arrowy)
{
	int x1,x2;

	x1 = 26+Def.X1;
	x2 = 145+Def.X1;
	if( item == Def.HIGHSCORE_ITEM)
	{
	x1 = 13+Def.X1;
	x2 = 145+18+Def.X1;
	}

	arrowy+=Def.Y1;

	g.setColor(204,0,0);

				g.drawLine( x1 + 5, arrowy - 3, x1 + 5, arrowy - 3);
				g.drawLine( x1 + 4, arrowy - 2, x1 + 5, arrowy - 2);
				g.drawLine( x1 + 2, arrowy - 1, x1 + 5, arrowy - 1);
				g.drawLine( x1, arrowy, x1 + 5, arrowy);
				g.drawLine( x1 + 2, arrowy + 1, x1 + 5, arrowy + 1);
				g.drawLine( x1 + 4, arrowy + 2, x1 + 5, arrowy + 2);
				g.drawLine( x1 + 5, arrowy + 3, x1 + 5, arrowy + 3);

				g.drawLine( x2 - 5, arrowy - 3, x2 - 5, arrowy - 3);
				g.drawLine( x2 - 5, arrowy - 2, x2 - 4, arrowy - 2);
				g.drawLine( x2 - 5, arrowy - 1, x2 - 2, arrowy - 1);
				g.drawLine( x2 - 5, arrowy, x2, arrowy);
				g.drawLine( x2 - 5, arrowy + 1, x2 - 2, arrowy + 1);
				g.drawLine( x2 - 5, arrowy + 2, x2 - 4, arrowy + 2);
				g.drawLine( x2 - 5, arrowy + 3, x2 - 5, arrowy + 3);
}
}
