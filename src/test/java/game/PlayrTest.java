/*
 * Checks bowling score-keeping by replaying rolls against a player object and asserting its frame
 * totals. bowl sets the rack of ten pins to match each knocked-down count, calls scoreRoll, then
 * moves the roll and frame on the way the game loop does, so scores can compare running totals.
 * The fields standing and frameOver carry that state from one bowl call to the next. setUp resets
 * them, and tests that play more than one game call it again between games.
 */
package game;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayrTest {

    private Playr p;
    private int standing;
    private boolean frameOver;

    @Before
    public void setUp() {
        new Ball().Pins();
        p = new Playr(1);
        standing = 10;
        frameOver = false;
    }

    /** Leaves the given number of pins standing, as the lane would after a roll. */
    private static void stand(int n) {
        for (int i = 0; i < 10; i++) {
            // Pins below n stand and the rest are dead; for example, stand(7) leaves pins 0-6
            // upright and pins 7-9 down.
            Ball.pins[i].state = (i < n) ? Def.PIN_UPRIGHT : Def.PIN_DEAD;
        }
    }

    /**
     * Scores each roll as the game loop does: scoreRoll, then the next roll, a fresh rack in the
     * tenth frame after a strike or spare, or, once the next ball comes, the next frame.
     */
    private void bowl(int... knocked) {
        for (int k : knocked) {
            // The frame moves on only when another ball is bowled, so checks made after a frame's
            // last ball still see p.frame on that frame.
            if (frameOver) {
                p.frame++;
                p.roll_num = 0;
                frameOver = false;
            }
            // standing counts the upright pins in the current rack, so bowl(3, 4) leaves 7 and
            // then 3.
            standing -= k;
            stand(standing);
            p.scoreRoll(p.balls);
            Playr.Frame f = p.frames[p.frame];
            boolean ends;
            boolean rack = false;
            if (p.frame < 9) {
                // Frames one to nine end after the second ball, or right after a strike.
                ends = p.roll_num == 1 || f.strike;
            } else if (p.roll_num == 0) {
                ends = false;
                // In the tenth frame a first-ball strike calls for a fresh rack, but the frame
                // goes on.
                rack = f.strike;
            } else if (p.roll_num == 1) {
                // After the tenth's second ball, a spare or two strikes (10 + 10 = 20) call for a
                // new rack. The frame ends only when neither happened and the first ball was not a
                // strike, as with 4, 5. A strike then a 3 keeps the same rack of 7 pins for the
                // third ball.
                rack = f.spare || f.first_roll_score + f.second_roll_score == 20;
                ends = !rack && f.first_roll_score < 10;
            } else {
                ends = true;
            }
            p.roll_num++;
            // The tenth frame never sets frameOver, so p.frame stays at 9.
            frameOver = ends && p.frame < 9;
            if (ends || rack) {
                standing = 10;
            }
        }
    }

    /**
     * A listed value of -1 marks a frame whose strike or spare bonus is still waiting for later
     * balls.
     */
    private void scores(int... running) {
        for (int i = 0; i < running.length; i++) {
            assertEquals("frame " + (i + 1), running[i], p.frames[i].score);
        }
    }

    @Test
    public void openSpareAndStrikeFrames() {
        bowl(3, 4);
        scores(7);
        bowl(7, 3);
        assertTrue(p.frames[1].spare);
        scores(7, -1);
        bowl(4, 2);
        // The spare takes the next ball as its bonus: 7 + 10 + 4 = 21.
        scores(7, 21, 27);
        bowl(10);
        scores(7, 21, 27, -1);
        bowl(3, 4);
        // The strike takes the next two balls: 27 + 10 + 3 + 4 = 44.
        scores(7, 21, 27, 44, 51);
        assertEquals(7, p.frames[4].second_roll_score);
    }

    @Test
    public void doublesAndTurkeys() {
        bowl(10, 10);
        assertFalse(p.checkTurkey());
        scores(-1, -1);
        bowl(10);
        assertTrue(p.checkTurkey());
        scores(30, -1, -1);
        bowl(4, 2);
        // 30 + 10 + 10 + 4 = 54, then 54 + 10 + 4 + 2 = 70, then 70 + 6 = 76.
        scores(30, 54, 70, 76);
        assertFalse(p.checkTurkey());
    }

    /** Nine open frames of nothing, then the tenth frame's rolls. */
    private void tenth(int total, int... knocked) {
        // Each call starts a new game, and nine scoreless frames make the tenth's total equal to
        // its own pin count, for example 10 + 3 + 7 = 20.
        setUp();
        for (int i = 0; i < 9; i++) {
            bowl(0, 0);
        }
        bowl(knocked);
        assertEquals(total, p.frames[9].score);
    }

    @Test
    public void tenthFrameCombinations() {
        tenth(30, 10, 10, 10);
        tenth(27, 10, 10, 7);
        tenth(17, 10, 3, 4);
        tenth(20, 10, 3, 7);
        tenth(15, 7, 3, 5);
        tenth(9, 4, 5);
        // An open tenth frame gets no third ball, so third_roll_score stays at -1.
        assertEquals(-1, p.third_roll_score);
    }

    @Test
    public void strikeInTheNinthTakesTheTenthsFirstTwoBalls() {
        for (int i = 0; i < 8; i++) {
            bowl(0, 0);
        }
        bowl(10, 10, 10, 10);
        // The ninth frame's strike takes the tenth's first two balls: 10 + 10 + 10 = 30. The tenth
        // then adds its own 30, giving 60.
        scores(0, 0, 0, 0, 0, 0, 0, 0, 30, 60);
        setUp();
        for (int i = 0; i < 8; i++) {
            bowl(0, 0);
        }
        bowl(10, 3, 4);
        // 10 + 3 + 4 = 17, then 17 + 7 = 24.
        scores(0, 0, 0, 0, 0, 0, 0, 0, 17, 24);
    }

    @Test
    public void gutterBallsAreCountedOnlyWhenNothingFell() {
        // With the gutter flag set, a roll counts as a gutter only when no pins fell, so the later
        // 5 leaves gutterCnt at 2.
        p.balls.gutter = true;
        bowl(0);
        assertTrue(p.frames[0].first_roll_gutter);
        bowl(0);
        assertTrue(p.frames[0].second_roll_gutter);
        assertEquals(2, p.gutterCnt);
        bowl(5);
        assertFalse(p.frames[1].first_roll_gutter);
        assertEquals(2, p.gutterCnt);
    }

    @Test
    public void resetFrameStepsBackAndUnsettlesTheMarksThatNeededIt() {
        bowl(10, 3, 4);
        scores(17, 24);
        // p.frame is set one past the frame to undo. resetFrame steps back to frame 1, clears its
        // rolls, and unsettles the strike that had used them, so the total drops to 0.
        p.frame = 2;
        p.resetFrame();
        assertEquals(1, p.frame);
        assertEquals(-1, p.frames[0].score);
        assertEquals(-1, p.frames[1].first_roll_score);
        assertEquals(0, p.score);

        // an open frame settled the strike before it; a double needed the cleared frame
        setUp();
        bowl(10, 3, 4, 2, 5);
        p.frame = 3;
        p.resetFrame();
        // Frame 0's strike was settled by frame 1 alone, so undoing frame 2 keeps its 17 and the
        // total of 24.
        assertEquals(17, p.frames[0].score);
        assertEquals(24, p.score);
        setUp();
        bowl(10, 10, 3, 4);
        p.frame = 3;
        p.resetFrame();
        // Both strikes needed balls from the frame that was cleared, so both scores go back to -1.
        scores(-1, -1);

        setUp();
        bowl(2, 3);
        p.frame = 0;
        p.resetFrame();
        // From frame 0 there is nothing to step back to, so the frame stays at 0 and is cleared.
        assertEquals(0, p.frame);
        assertEquals(-1, p.frames[0].score);
    }
}
