/*
 * Tests Ball's ball and pin physics directly, without the emulator. Each test starts from a new
 * Ball with Collision and Pins called on it. It then either plays a whole roll through roll, or
 * places pins by hand and calls one step such as wall, pin or knockOverPins. Ball.pins and Def's
 * flags are static and shared, so each test sets what it reads.
 */
package game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BallTest {

    private Ball b;

    @Before
    public void setUp() {
        b = new Ball();
        b.Collision();
        b.Pins();
        // Specials and sound are switched off so that a roll follows the physics alone.
        Def.gimmicks_on = false;
        Def.sound_on = false;
        Def.setScreenState(Def.LANEVIEW);
    }

    @After
    public void laneView() {
        Def.setScreenState(Def.LANEVIEW);
    }

    /** Rolls the ball from x at the target x, tick by tick as the lane canvas moves it. */
    private void roll(int x, int targetX, int gimmick) {
        b.resetBall();
        b.pos.x = x;
        b.targ.x = targetX;
        b.aimBall();
        b.velocity = 546;
        b.releaseBall();
        Ball.roll_finished = false;
        // Each tick checks pin states, moves the ball, then moves the pins. From y 13945 on, the
        // view is top-down. The 3000-tick cap turns a roll that never settles into a failure
        // instead of a hang.
        for (int tick = 0; tick < 3000 && !Ball.roll_finished; tick++) {
            if (b.pos.y >= 13945) {
                Def.setScreenState(Def.TOPDOWN);
            }
            b.checkPinstate();
            b.moveBall(gimmick, 4, 30);
            b.movePins(gimmick);
        }
        assertTrue("the roll finishes", Ball.roll_finished);
    }

    @Test
    public void headPinHitFellsPins() {
        roll(0, 5, 0);
        assertFalse(b.gutter);
        assertTrue(Ball.pinsStanding() < 10);
        assertTrue(b.rollFinished());
    }

    @Test
    public void gutterBallFellsNoneAndIsMarked() {
        // Starting at the right edge, 442, and aimed further out at 517, the ball ends in the
        // gutter at x 544 with every pin still standing.
        roll(442, 517, 0);
        assertTrue(b.gutter);
        assertEquals(544, b.pos.x);
        assertEquals(10, Ball.pinsStanding());
    }

    @Test
    public void bumpersSendTheBallBackIntoTheLane() {
        Def.gimmicks_on = true;
        roll(442, 517, Def.BUMPER);
        assertFalse(b.gutter);
        assertTrue(Ball.pinsStanding() < 10);
    }

    @Test
    public void pinsComeBackOffTheSideWalls() {
        // wall reverses the velocity of a standing pin at x 560 exactly, and turns a fallen pin at
        // -590 back into the lane. A pin already moving away from the wall is left alone.
        Ball.Pin standing = Ball.pins[9];
        standing.pos.x = 560;
        standing.vel.x = 100;
        Ball.Pin fallen = Ball.pins[6];
        fallen.state = Def.PIN_SPINNING;
        fallen.pos.x = -590;
        fallen.vel.x = -100;
        Ball.wall();
        assertEquals(-100, standing.vel.x);
        assertTrue(fallen.vel.x > 0);
        // moving away from the wall already: left alone
        Ball.wall();
        assertEquals(-100, standing.vel.x);
    }

    @Test
    public void rollFinishesOnlyWhenEveryPinInPlayIsAtRest() {
        // A moving pin holds the roll open unless it is dead, and a falling pin holds it open even
        // at rest.
        assertTrue(b.rollFinished());
        Ball.pins[3].vel.x = 20;
        Ball.pins[3].vel.y = -11;
        assertFalse(b.rollFinished());
        Ball.pins[3].state = Def.PIN_DEAD;
        assertTrue(b.rollFinished());
        Ball.pins[4].state = Def.PIN_FALLING;
        assertFalse(b.rollFinished());
    }

    @Test
    public void stompLeavesFiveOrMoreStandingAlone() {
        // No stomp happens while five or more pins stand. With four left it can take many calls,
        // so up to 200 are made.
        assertFalse(b.knockOverPins());
        assertEquals(10, Ball.pinsStanding());
        for (int i = 5; i < 10; i++) {
            Ball.pins[i].state = Def.PIN_DEAD;
        }
        assertFalse(b.knockOverPins());
        assertEquals(5, Ball.pinsStanding());

        Ball.pins[4].state = Def.PIN_DEAD;
        boolean fell = false;
        for (int i = 0; i < 200 && !fell; i++) {
            fell = b.knockOverPins();
        }
        assertTrue(fell);
        assertEquals(4 - Ball.pinsStanding(), b.pinsKnockedByStomp);
    }

    @Test
    public void fallenPinsSideBySideMeetAlongTheEdgesOfBothBoxes() {
        for (int i = 0; i < 10; i++) {
            Ball.pins[i].state = Def.PIN_DEAD;
        }
        Ball.Pin left = Ball.pins[0];
        Ball.Pin right = Ball.pins[1];
        // The two boxes lie side by side at orientation 0, 85 apart, with the left one moving
        // right at 50. pin records the contact in incol and passes most of the speed across.
        left.state = right.state = Def.PIN_SPINNING;
        left.orientation = right.orientation = 0;
        left.pos.x = -85;
        left.pos.y = right.pos.x = right.pos.y = 0;
        left.vel.x = 50;
        Ball.pin();
        assertTrue(left.incol[1]);
        assertTrue(right.vel.x > 40 && left.vel.x < 10);
    }

    @Test
    public void partialHitTouchesOnlyFallingPins() {
        // Only the falling pin gets the wobble timer of 20; the dead pin and the upright one are
        // left as they were.
        Ball.pins[0].state = Def.PIN_FALLING;
        Ball.pins[1].state = Def.PIN_DEAD;
        Ball.pins[1].wobbleTimer = 5;
        b.hitPartialPins();
        assertEquals(20, Ball.pins[0].wobbleTimer);
        assertEquals(Def.PIN_DEAD, Ball.pins[1].state);
        assertEquals(0, Ball.pins[2].wobbleTimer);
        assertEquals(Def.PIN_UPRIGHT, Ball.pins[2].state);
    }
}
