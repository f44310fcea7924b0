/*
 * Checks Def's screen projection in both views, and its angle helpers, which clamp, wrap and snap
 * angles in the range 0..511.
 */
package game;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DefTest {

    @After
    public void laneView() {
        Def.setScreenState(Def.LANEVIEW);
    }

    /**
     * project leaves its result in the static Def.xpos and Def.ypos, which are read back here as
     * "x,y".
     */
    private static String projected(int x, int y) {
        Def.project(x, y);
        return Def.xpos + "," + Def.ypos;
    }

    @Test
    public void projectInBothViews() {
        Def.setScreenState(Def.LANEVIEW);
        // the foul line fills the screen's width near the bottom; the pins are small and high
        assertEquals("88,127", projected(0, 0));
        assertEquals("176,127", projected(Def.HALF_LANE_WIDTH, 0));
        assertEquals("-1,127", projected(-Def.HALF_LANE_WIDTH, 0));
        assertEquals("106,39", projected(Def.HALF_LANE_WIDTH, 15360));

        Def.setScreenState(Def.TOPDOWN);
        // In the top-down view, 256 units move a point 25 pixels across and 24 pixels up from
        // 88,112.
        assertEquals("88,112", projected(0, Def.BEGINNING_OF_TOPDOWN_VIEW));
        assertEquals("113,88", projected(256, Def.BEGINNING_OF_TOPDOWN_VIEW + 256));
        assertEquals("63,88", projected(-256, Def.BEGINNING_OF_TOPDOWN_VIEW + 256));
    }

    @Test
    public void limitAngleVel() {
        // Results are magnitudes. Nonzero values under 10 become 14, values over 64 become 64, and
        // 0 stays 0.
        assertEquals(14, Def.limitAngleVel(-5));
        assertEquals(14, Def.limitAngleVel(9));
        assertEquals(10, Def.limitAngleVel(10));
        assertEquals(64, Def.limitAngleVel(100));
        assertEquals(64, Def.limitAngleVel(-100));
        assertEquals(30, Def.limitAngleVel(-30));
        assertEquals(0, Def.limitAngleVel(0));
    }

    @Test
    public void anglesSnapToEighthsAndHalves() {
        // Angles snap to the nearest eighth of a turn, with the tie at 96 going up. They also snap
        // to the nearest half turn, with the ties at 128 and 384 going to 0.
        assertEquals(64, Def.selectPinAngle(95));
        assertEquals(128, Def.selectPinAngle(96));
        assertEquals(0, Def.selectPinAngle(31));
        assertEquals(0, Def.selectPinAngle(500));
        assertEquals(0, Def.snapAngle(128));
        assertEquals(256, Def.snapAngle(129));
        assertEquals(256, Def.snapAngle(383));
        assertEquals(0, Def.snapAngle(384));
        assertEquals(511, Def.limitAngle(-1));
    }
}
