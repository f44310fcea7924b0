package game;

import belnovio.util.Media;

/**
 * Holds one bowler's game: ten frames, a running total, and the roll state used while scoring. A
 * score of -1 in a frame means it is not yet settled.
 */
public class Playr
{
	public class Frame {  
		public int first_roll_score;
		public int second_roll_score;
		public int score;
		public boolean strike;
		public boolean spare;
		public boolean split;
		public boolean first_roll_gutter;
		public boolean second_roll_gutter;
	}
	public int id;
	public int score;
	public int frame;
	public Ball balls;
	/**
	 * Frames 0 to 8 take two rolls; frame 9 may take a third, stored in third_roll_score.
	 */
	public Frame[] frames = new Frame[10];
	public int total_rolled;
	public int roll_num; 
	public int third_roll_score;
	public int gutterCnt;
	public boolean third_roll_gutter;
public int gimmick_selected;
public String name;
public Playr(int pid)
{
	id = pid;
	score = 0;
	balls = new Ball();

	for(int i=0;i<10;i++)   // Clear the frames
	{
		frames[i] = new Frame();
		frames[i].split = false;
		frames[i].spare = false;
		frames[i].strike = false;
		frames[i].second_roll_score = -1;
		frames[i].first_roll_score = -1;
		frames[i].score = -1;
		frames[i].second_roll_gutter = false;
		frames[i].first_roll_gutter = false;
	}

	gimmick_selected = Def.NONE;
	total_rolled = 0;
	roll_num = 0;
	frame = 0;
	third_roll_score = -1;
	third_roll_gutter = false;
	gutterCnt = 0;
}
public void reset()
{
	score = 0;

	for(int i=0;i<10;i++)   // Clear the frames
	{
		frames[i].split = false;
		frames[i].spare = false;
		frames[i].strike = false;
		frames[i].second_roll_score = -1;
		frames[i].first_roll_score = -1;
		frames[i].score = -1;
		frames[i].second_roll_gutter = false;
		frames[i].first_roll_gutter = false;
	}

	gimmick_selected = Def.NONE;
	total_rolled = 0;
	roll_num = 0;
	frame = 0;
	third_roll_score = -1;
	third_roll_gutter = false;
	gutterCnt = 0;
	balls.reset();
}

	/**
	 * Steps back to the previous frame. Strike or spare scores that relied on rolls from the
	 * cleared frame are set back to -1, and the total is rebuilt from settled frames only.
	 */
	void resetFrame() {
		
		// Steps back one frame and clears it
		frame--;
		// Clamped so that a reset on the first frame clears frame 0 and does not index -1.
		if (frame < 0) frame = 0;
		// check the score of 2 frames ago ...if a double, its bonus took a roll from this frame: reset
		if (((frame-2) >= 0) &&
			(frames[frame-2].strike == true) &&	// TWO frames ago was a strike
			(frames[frame-1].strike == true)) 	// AND LAST frame was a strike too
		{
			frames[frame-2].score = -1;
		}
	
		// check the score of last frame ...if a strike/spare, reset
		if (((frame-1) >= 0) && 
			((frames[frame-1].strike == true) || // LAST frame was a strike
			(frames[frame-1].spare == true))) 	// OR LAST frame was a spare
		{
			frames[frame-1].score = -1;
		}
		
		// Recalc the score
		score = 0;
		// Frame scores are running totals, so the total is the last settled one (-1 is skipped)
		// before the current frame.
		for (int i=0;i < frame;i++) {
			if (frames[i].score >= 0) score = frames[i].score;
		}
		
		frames[frame].split = false;
		frames[frame].spare = false;
		frames[frame].strike = false;
		frames[frame].second_roll_score = -1;
		frames[frame].first_roll_score = -1;
		frames[frame].score = -1;
		frames[frame].second_roll_gutter = false;
		frames[frame].first_roll_gutter = false;
		gutterCnt = 0;
	}

	/**
	 * Records the roll given by roll_num in the current frame and returns true on a strike. Pins
	 * down is 10 minus the standing count, so 3 standing gives 7.
	 */
	boolean scoreRoll(Ball b)
	{
	boolean gotStrike = false;
	int pinsLeft = Ball.pinsStanding();
	if(roll_num == 0)
	 {
		if(b.gutter && (pinsLeft == 10)) {
			frames[frame].first_roll_gutter = true;
			gutterCnt++;
		}
	 	frames[frame].first_roll_score = 10 - pinsLeft;
	 }
	if(roll_num == 1)
	 {
		// A gutter ball counts only when nothing else fell, meaning the standing count is
		// unchanged since the first roll.
		if(b.gutter && ( pinsLeft == (10 - frames[frame].first_roll_score))) {
			frames[frame].second_roll_gutter = true;
			gutterCnt++;
		}
		frames[frame].second_roll_score = 10 - pinsLeft;
	 }
	if(roll_num == 2)
	 {
		if(b.gutter) {
			third_roll_gutter = true;
			gutterCnt++;
		}
		third_roll_score = 10 - pinsLeft;
	 }

	// Settles bonuses for earlier frames before this frame's own score is worked out. Frame 9
	// below then reads the settled frames[frame-1].score.
	scoreMarks(10 - pinsLeft);

	if(frame == 9)
	  {
		if(pinsLeft == 0)
		  {
			if(roll_num == 0)
				{ scoreStrike(); gotStrike = true; }
			else if(roll_num == 1)
			{
			if(frames[frame].first_roll_score == 10)
			  { scoreStrike(); gotStrike = true; }
			else
			{ scoreSpare();  }
			}
			else
			{
				// A tenth frame of two strikes scores 20 plus the third roll; otherwise a strike
				// or spare gives 10 plus the third roll. For example, X X 7 gives 27 plus the
				// running total.
				if(frames[frame].first_roll_score == 10 && frames[frame].second_roll_score == 10)
					frames[frame].score = 20 + third_roll_score;
				else
					frames[frame].score = 10 + third_roll_score;
				frames[frame].score += frames[frame-1].score;
			}
		  }
		else
		{
			if(roll_num == 1)
				{ if(!frames[frame].strike && !frames[frame].spare)
					{
					// An open tenth frame scores its second roll count, which here equals the pins
					// down for the whole frame.
					frames[frame].score = 10 - pinsLeft + frames[frame-1].score;
					}
				}
			else if(roll_num == 2)
			{
			//  calculate the score
				if(frames[frame].first_roll_score == 10 && frames[frame].second_roll_score == 10)
					frames[frame].score = 20 + third_roll_score;
				else
					frames[frame].score = 10 + third_roll_score;
				frames[frame].score += frames[frame-1].score;
			}
		}
	  }
	else
	  {
		if(pinsLeft == 0)
		{
			if(roll_num == 0)
				{ scoreStrike(); gotStrike = true; }
			else
			{ scoreSpare(); }
		}
		else {
			if(roll_num == 1) {
				// An open frame is cumulative: the pins down across both rolls plus the previous
				// frame's running total.
				frames[frame].score = 10 - pinsLeft;
				if(frame != 0)
					{ frames[frame].score += frames[frame-1].score; }
			}
		}
	  }
	return gotStrike;
	}

	void scoreStrike()
	{
	frames[frame].strike = true;
	Media.vibratePlay(900);
	}
	void scoreSpare()
	{
	frames[frame].spare = true;
        Media.vibratePlay(550);
	}

	boolean checkSpare()
	{
	if(frames[frame].spare) return true;
	    else return false;
	}

	boolean checkTurkey()
	{
	// A turkey needs three frames, so frames 0 and 1 can never report one.
	if(frame < 2) return false;
	if(frames[frame - 2].strike && frames[frame -1].strike && frames[frame].strike) return true;
	    else return false;
	}


	/**
	 * Fills in the scores of earlier strike or spare frames once their bonus rolls are known.
	 * Every score stored is a running total that includes the frame before.
	 */
	void scoreMarks(int pinsdown)
	{
	// for spares
	if((frame > 0) && (roll_num == 0))
	{		
		// check if last frame was a spare
		if(frames[frame - 1].spare)
		{	
			// Add current toss to last frame
			frames[frame - 1].score = 10 + pinsdown;   	  // add in the pins knocked down
			if((frame - 1) != 0)								  // add in the last score if 
				frames[frame - 1].score += frames[frame - 2].score; // it's not the first frame
		}
	}
	// for two strikes in a row
	if((frame > 1) && (roll_num == 0))
	{		
		// check if Two frames ago was a strike
		// AND the last frame was a strike...
		if(frames[frame - 1].strike && frames[frame - 2].strike)
		{	
			// On a double, the first roll of this frame completes the frame two back: 10 + 10 +
			// pinsdown.
			frames[frame - 2].score = 20 + pinsdown; // add in the pins knocked down
			if((frame - 2) != 0)								  // add in the last score if 
				frames[frame - 2].score += frames[frame - 3].score; // it's not the first frame
		}
	}

		// for a strike in the last frame
		if((frame > 0) && (roll_num == 1))
		{
			// check if last frame was a strike
			if(frames[frame - 1].strike)
			{
			// Add to last frame
				if(frame == 9 && frames[frame].first_roll_score == 10)
					frames[frame - 1].score = 20 + pinsdown;   	  // add in the pins knocked down
				else
					frames[frame - 1].score = 10 + pinsdown;   	  // add in the pins knocked down
				if(frame > 1)                                 // and add in the last frame
					frames[frame - 1].score += frames[frame - 2].score; // but make sure something is there
			}
		}
	}
}
