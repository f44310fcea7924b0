package game;

/*
 * Fixed point 2d vector and the math helpers used by the ball and pin physics.
 * Values are 8.8 fixed point: 256 is one unit. Angles run 0..511 for a full turn,
 * measured from +y towards +x.
 */
public class Vec2d {

    public int x;
    public int y;

    public Vec2d() {
    }

    /*
    * Scalar helpers
    */
    public static int mul(int a, int b) {
        // The product is taken in long so that two 8.8 values cannot overflow before the
        // scale-down. The division truncates toward zero. Example: mul(384, 512) = 768, that is
        // 1.5 times 2 is 3.
        return (int) (((long) a * b) / 256);
    }

    public static int div(int a, int b) {
        // The dividend is shifted up in long first, so the quotient keeps 8 fraction bits. A b of
        // 0 throws. Example: div(256, 512) = 128, one half.
        return (int) (((long) a << 8) / b);
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int getInteger(int a) {
        // The arithmetic shift floors, so -1 gives -1, not 0.
        return a >> 8;
    }

    public static int abs(int a) {
        return (a < 0) ? -a : a;
    }

    public static int sign(int a) {
        return (a > 0) ? 1 : ((a < 0) ? -1 : 0);
    }

    /*
    * Vector helpers, the first argument is the one written
    */
    public static void clear(Vec2d v) {
        v.x = 0;
        v.y = 0;
    }

    public static void copy(Vec2d dst, Vec2d src) {
        dst.x = src.x;
        dst.y = src.y;
    }

    public static void add(Vec2d a, Vec2d b) {
        a.x += b.x;
        a.y += b.y;
    }

    public static void add(Vec2d out, Vec2d a, Vec2d b) {
        out.x = a.x + b.x;
        out.y = a.y + b.y;
    }

    public static void sub(Vec2d a, Vec2d b) {
        a.x -= b.x;
        a.y -= b.y;
    }

    public static void sub(Vec2d out, Vec2d a, Vec2d b) {
        out.x = a.x - b.x;
        out.y = a.y - b.y;
    }

    public static void mul(Vec2d out, Vec2d v, int s) {
        out.x = mul(v.x, s);
        out.y = mul(v.y, s);
    }

    public static void div(Vec2d out, Vec2d v, int s) {
        out.x = div(v.x, s);
        out.y = div(v.y, s);
    }

    public static int dotProduct(Vec2d a, Vec2d b) {
        return (int) (((long) a.x * b.x + (long) a.y * b.y) >> 8);
    }

    public static int crossProduct(Vec2d a, Vec2d b) {
        return (int) (((long) a.x * b.y - (long) a.y * b.x) >> 8);
    }

    /*
    * out = s x a, where s is a spin about the z axis: the velocity of point a on a body
    * spinning at s.
    */
    public static void crossProduct(Vec2d out, Vec2d a, int s) {
        // Both products are read before out.x is written, so out may be the same object as a.
        int tx = mul(-s, a.y);
        out.y = mul(s, a.x);
        out.x = tx;
    }

    public static long distance_sq(Vec2d a) {
        return (long) a.x * a.x + (long) a.y * a.y;
    }

    public static long distance_sq(Vec2d a, Vec2d b) {
        long dx = a.x - b.x;
        long dy = a.y - b.y;
        return dx * dx + dy * dy;
    }

    public static int magnitude(Vec2d a, Vec2d b) {
        return accurateSqrt((int) distance_sq(a, b));
    }

    /*
    * Integer square root, rounded down
    */
    public static int accurateSqrt(int n) {
        // The square of an 8.8 length is 16.16, so its integer root is 8.8 again: (768, 1024)
        // gives 1280, that is 3, 4, 5. n must not be negative.
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            }
            else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    public static void normalize(Vec2d v) {
        normalize(v, accurateSqrt((int) distance_sq(v)));
    }

    public static void normalize(Vec2d v, int length) {
        // A zero length leaves v as it is.
        if (length != 0) {
            // Example: (768, 1024) with length 1280 becomes (153, 204), close to unit length.
            v.x = div(v.x, length);
            v.y = div(v.y, length);
        }
    }

    /*
    * Turns v in place: x' = x cos + y sin, y' = -x sin + y cos
    */
    public static void rotate(Vec2d v, int angle) {
        // The mask wraps negative and out-of-range angles. 256 steps make half a turn.
        double a = (angle & 511) * Math.PI / 256;
        double c = Math.cos(a);
        double s = Math.sin(a);
        int tx = v.x;
        // Adding 0.5 before the floor rounds to nearest. tx keeps the old x because v.x is
        // overwritten before y is computed. Example: (0, 256) turned by 128 becomes (256, 0).
        v.x = (int) Math.floor(tx * c + v.y * s + 0.5);
        v.y = (int) Math.floor(v.y * c - tx * s + 0.5);
    }

    /*
    * The angle of v; CLDC has no atan, so the angle off the y axis is found by bisection on tan
    */
    public static int arcTan(Vec2d v) {
        int ax = abs(v.x);
        int ay = abs(v.y);
        int lo = 0;
        int hi = 128;
        // Finds the smallest step in the quarter turn whose tangent, taken at mid-step, reaches
        // ax/ay, so the angle rounds to the nearest step. A y of 0 gives 128.
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (ay * Math.tan((mid + 0.5) * Math.PI / 256) < ax) {
                lo = mid + 1;
            }
            else {
                hi = mid;
            }
        }
        // Mirrors the angle into the right quadrant: (0, -256) gives 256 and (-256, 0) gives 384.
        if (v.y < 0) {
            lo = 256 - lo;
        }
        if (v.x < 0) {
            lo = 512 - lo;
        }
        // A negative x with lo 0 gives 512, which the mask turns back into 0.
        return lo & 511;
    }

    /*
    * The octant 0..7 nearest the angle
    */
    public static int selectPinIndex(int angle) {
        // Adding 32 (half an octant) makes this round to nearest, and the mask wraps 480..511 to
        // 0. So 95 gives 1, 96 gives 2 and 500 gives 0.
        return ((angle + 32) >> 6) & 7;
    }
}
