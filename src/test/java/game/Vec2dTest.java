/*
 * Checks the integer fixed-point vector helpers: rotation and angle octants, scaled multiply and
 * divide, dot and cross products, sign, square root and normalize. One unit is 256, so 3 * 256
 * stands for 3.0. Angles go up by 64 per octant, which makes eight octants and 512 for a full
 * turn. Angle 0 points along +y and angle 128 points along +x.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Vec2dTest {

    private static Vec2d v(int x, int y) {
        Vec2d v = new Vec2d();
        v.x = x;
        v.y = y;
        return v;
    }

    private static String s(Vec2d v) {
        return v.x + "," + v.y;
    }

    @Test
    public void octantsAgreeWithThePinEndPoints() {
        // the end point of a fallen pin per octant, as the spinning-pin collision writes it out
        String[] ends = {"0,59", "42,42", "59,0", "42,-42", "0,-59", "-42,-42", "-59,0", "-42,42"};
        for (int k = 0; k < 8; k++) {
            Vec2d end = v(0, 59);
            Vec2d.rotate(end, 64 * k);
            assertEquals("octant " + k, ends[k], s(end));
            assertEquals(64 * k, Vec2d.arcTan(end));
            // selectPinIndex turns an angle into its octant index, 0 to 7.
            assertEquals(k, Vec2d.selectPinIndex(Vec2d.arcTan(end)));
        }
        assertEquals(0, Vec2d.arcTan(v(0, 700)));
        assertEquals(128, Vec2d.arcTan(v(700, 0)));
        // The boundary between octants sits halfway at 32, so 31 maps to 0 and 32 maps to 1. The
        // angle 500 lies within 32 of a full turn, so it wraps to 0.
        assertEquals(1, Vec2d.selectPinIndex(32));
        assertEquals(0, Vec2d.selectPinIndex(31));
        assertEquals(0, Vec2d.selectPinIndex(500));
    }

    @Test
    public void fixedPointScale() {
        // mul divides the product by 256: 768 * 512 / 256 = 1536. div scales the numerator first:
        // 768 * 256 / 512 = 384.
        assertEquals(6 * 256, Vec2d.mul(3 * 256, 2 * 256));
        assertEquals(384, Vec2d.div(3 * 256, 2 * 256));
        // the projection's products do not overflow
        assertEquals(365875, Vec2d.mul(442, 211910));
        assertEquals(28648, Vec2d.div(465208, 4157));
        assertEquals(16, Vec2d.div(Def.fCr, Def.BALL_WEIGHT));
        // (256 * 512 + 0 * 256) / 256 = 512.
        assertEquals(512, Vec2d.dotProduct(v(256, 0), v(512, 256)));
        assertEquals(256, Vec2d.crossProduct(v(256, 0), v(0, 256)));
        assertEquals(0, Vec2d.sign(0));
        assertEquals(-1, Vec2d.sign(-5));
        assertEquals(1, Vec2d.sign(7));
        // The root is rounded down, since 91 * 91 = 8281, so 8280 gives 90.
        assertEquals(91, Vec2d.accurateSqrt(8281));
        assertEquals(90, Vec2d.accurateSqrt(8280));
    }

    @Test
    public void spinCrossedWithALeverGivesTheTurningVelocity() {
        Vec2d out = new Vec2d();
        // Crossing a scalar spin with a vector turns the vector a quarter turn: (1, 0) becomes (0,
        // 1), and (0, 1) becomes (-1, 0).
        Vec2d.crossProduct(out, v(256, 0), 256);
        assertEquals("0,256", s(out));
        Vec2d.crossProduct(out, v(0, 256), 256);
        assertEquals("-256,0", s(out));
    }

    @Test
    public void normalizeScalesToOneUnitAndLeavesZeroAlone() {
        Vec2d a = v(300, 400);
        Vec2d.normalize(a);
        // (300, 400) has length 500, so the unit vector (0.6, 0.8) becomes 153.6 and 204.8 in
        // units of 1/256, cut down to 153 and 204.
        assertEquals("153,204", s(a));
        Vec2d z = v(0, 0);
        Vec2d.normalize(z);
        assertEquals("0,0", s(z));
        Vec2d b = v(300, 400);
        // Passing the known length 500 gives the same 153, 204.
        Vec2d.normalize(b, 500);
        assertEquals("153,204", s(b));
    }
}
