/*
 * Simulates a bowling ball rolling down a lane and the ten pins it strikes, using integer vectors.
 * moveBall advances the ball, plus two side copies under the ghost gimmick, and resolves
 * ball-to-pin contacts through BallPins. In the top-down view it also resolves pin-to-pin and
 * pin-to-wall contacts through pin and wall, then handles the gutter or bumper edge. movePins,
 * checkPinstate and rollFinished move, damp and settle the pins. The ten pins live in one static
 * array shared by every Ball, and the collision routines share static scratch vectors and the
 * octant boxes built by Collision, so Pins and Collision must run before the simulation touches
 * them. resetPins, rakePins and knockOverPins act on that same shared pin array.
 */
package game;

import belnovio.util.Media;

import java.util.Random;

import javax.microedition.lcdui.Image;

/*
 * Class containing all of the parameters of a ball and it's routines
 *
 */
public class Ball {

    /*
    * constructor
    */
    public Ball() {
        // pos1/vel1 and pos2/vel2 hold the two side copies used by the ghost gimmick; every vector
        // is allocated here and later overwritten in place.
        pos = new Vec2d();
        vel = new Vec2d();
        pos1 = new Vec2d();
        vel1 = new Vec2d();
        pos2 = new Vec2d();
        vel2 = new Vec2d();

        spin = new Vec2d();
        dir = new Vec2d();
        targ = new Vec2d();
        // The aim point starts at depth LANE_LENGTH; aimBall measures dir from pos toward it.
        targ.y = Def.LANE_LENGTH;

        gutter = false;
        topdownstarted = false;

    }

    /*
    * Position of a ball in (x,y)
    */
    public Vec2d pos;

    /*
    * Velocity of a ball in (x,y)
    */
    public Vec2d vel;

    /*
    * Spin of a ball in (x,y)
    */
    public Vec2d spin;

    /*
    * Direction of a ball in (x,y)
    */
    public Vec2d dir;

    /*
    * Target of a ball in (x,y)
    */
    public Vec2d targ;

    /*
    * Velocity of a ball (scalar)
    */
    public int velocity;

    /*
    * whether ball has rolled into the gutter
    */
    public boolean gutter;

    /*
    * for rolling sound amplitude calculations
    */
    public long prevTime;

    /*
     * Number of pins knocked over by a stomp
     */
    public int pinsKnockedByStomp;

    /*
    * Reset parameters of all the balls
    */
    public void reset() {

        // Walks the 40-slot ball array and skips empty slots; only this instance's topdownstarted
        // is cleared afterwards, not that of each ball in the array.
        for (int i = 0; i < 40; i++) {
            if (ball[i] != null) {
                ball[i].resetBall();
            }
        }

        topdownstarted = false;
    }

    /*
    * Reset parameters of single ball
    */
    public void resetBall() {

        // Clears motion and per-roll results but leaves dir, targ and the ghost copies
        // pos1/pos2/vel1/vel2 untouched.
        Vec2d.clear(pos);
        Vec2d.clear(vel);
        Vec2d.clear(spin);
        gutter = false;
        velocity = 0;
        pinsKnockedByStomp = 0;

    }

    /*
    * Routine to create a unit direction vector aimed at a point in the pin area
    */
    public void aimBall() {
        // dir is the vector from pos to targ passed through Vec2d.normalize, so pos must be set
        // before aiming; moving the ball afterwards does not update dir.
        Vec2d.sub(dir, targ, pos);
        Vec2d.normalize(dir);
    }

    /*
    * Routine to compute release velocity using a direction vector and a velocity scalar
    */
    public void releaseBall() {

        // Ball velocity is stored at 16 times the scale of dir times velocity; every place that
        // moves the ball shifts it back down (>>4 or >>3), and collision impulses are shifted up
        // by 4 before being added. Example: a product of 200 on x becomes vel.x 3200.
        Vec2d.mul(vel, dir, velocity);
        vel.x <<= 4;
        vel.y <<= 4;
        // Clearing this makes the next top-down ghost frame re-seed the side copies from the fresh
        // release velocity.
        topdownstarted = false;

    }

    /*
    * Ball motion routine, no gravity, includes wall collisions and pin collisions
    */
    public void moveBall(int gimmick_selected, int nameID, int saved_dt) {

        int ty;
        int possx;
        int possy;
        int velsx;
        int velsy;

        // The ghost split happens once, on the first top-down frame after release: both copies
        // start at the ball's position and velocity, then one gets 850 less on vel.x and the other
        // 850 more, so the three paths fan out.
        if (Def.gimmicks_on && (gimmick_selected == Def.GHOST) && Def.getScreenState() == Def.TOPDOWN && !topdownstarted) {
            topdownstarted = true;

            pos1.x = pos2.x = pos.x;
            pos1.y = pos2.y = pos.y;
            vel1.x = vel2.x = vel.x;
            vel1.y = vel2.y = vel.y;

            vel1.x -= 850;
            vel2.x += 850;
        }

        // Before the top-down view, spin is added into velocity on every call so the ball curves;
        // mVal grows linearly with saved_dt, e.g. saved_dt 50 gives 256 and 25 gives 128. In the
        // top-down view spin no longer acts.
        if (Def.getScreenState() != Def.TOPDOWN) {

            // acceleration of ball to allow it to "curve" even on release

            int mVal = (256 * saved_dt) / 50;

            Vec2d.mul(tvel, spin, mVal);
            Vec2d.add(vel, tvel);
        }

        // ty is the smallest y among the ball and, with the ghost gimmick, its two copies, so
        // collision stepping continues while any of the three is still short of LANE_END.
        ty = pos.y;

        if (Def.gimmicks_on && (gimmick_selected == Def.GHOST)) {
            if (ty > pos1.y) {
                ty = pos1.y;
            }
            if (ty > pos2.y) {
                ty = pos2.y;
            }
        }

        if ((ty < Def.LANE_END) && (Def.getScreenState() == Def.TOPDOWN)) {

            // In the top-down view the main ball takes two collision sub-steps: BallPins first,
            // then a move of ((vel >> 4) / 3) >> 1 per axis. Example: vel.x 960 gives 60, then 20,
            // then a step of 10.
            BallPins(this, gimmick_selected);
            tvel.x = (((vel.x >> 4) / 3) >> 1);
            tvel.y = (((vel.y >> 4) / 3) >> 1);
            Vec2d.add(pos, tvel);

            BallPins(this, gimmick_selected);
            tvel.x = (((vel.x >> 4) / 3) >> 1);
            tvel.y = (((vel.y >> 4) / 3) >> 1);
            Vec2d.add(pos, tvel);

            // BallPins and the step only read this ball's pos and vel, so each ghost copy is
            // swapped into those fields, stepped twice the same way and written back, and the main
            // ball's saved values are restored at the end. The pins' incolBall flags are shared,
            // so a pin struck by one copy is ignored by the others.
            if (Def.gimmicks_on && (gimmick_selected == Def.GHOST)) {

                possx = pos.x;
                possy = pos.y;

                velsx = vel.x;
                velsy = vel.y;

                pos.x = pos1.x;
                pos.y = pos1.y;
                vel.x = vel1.x;
                vel.y = vel1.y;

                BallPins(this, gimmick_selected);
                tvel.x = (((vel.x >> 4) / 3) >> 1);
                tvel.y = (((vel.y >> 4) / 3) >> 1);
                Vec2d.add(pos, tvel);

                BallPins(this, gimmick_selected);
                tvel.x = (((vel.x >> 4) / 3) >> 1);
                tvel.y = (((vel.y >> 4) / 3) >> 1);
                Vec2d.add(pos, tvel);

                pos1.x = pos.x;
                pos1.y = pos.y;
                vel1.x = vel.x;
                vel1.y = vel.y;

                pos.x = pos2.x;
                pos.y = pos2.y;
                vel.x = vel2.x;
                vel.y = vel2.y;

                BallPins(this, gimmick_selected);
                tvel.x = (((vel.x >> 4) / 3) >> 1);
                tvel.y = (((vel.y >> 4) / 3) >> 1);
                Vec2d.add(pos, tvel);

                BallPins(this, gimmick_selected);
                tvel.x = (((vel.x >> 4) / 3) >> 1);
                tvel.y = (((vel.y >> 4) / 3) >> 1);
                Vec2d.add(pos, tvel);


                pos2.x = pos.x;
                pos2.y = pos.y;
                vel2.x = vel.x;
                vel2.y = vel.y;

                pos.x = possx;
                pos.y = possy;
                vel.x = velsx;
                vel.y = velsy;
            }
        }

        // Pin-to-pin and pin-to-wall contacts are resolved only in the top-down view, after the
        // ball has pushed the pins on this call.
        if (Def.getScreenState() == Def.TOPDOWN) {
            pin();
            wall();
        }

        // ty is recomputed because the sub-steps above may have carried a ball past LANE_END.
        ty = pos.y;

        if (Def.gimmicks_on && (gimmick_selected == Def.GHOST)) {
            if (ty > pos1.y) {
                ty = pos1.y;
            }
            if (ty > pos2.y) {
                ty = pos2.y;
            }
        }

        if (ty < Def.LANE_END) {

            // The main ball gets one more plain top-down step with no collision check, so it moves
            // three sub-steps per call while the ghost copies move two; before the top-down view
            // it moves vel >> 3, twice the >>4 scale.
            if (Def.getScreenState() == Def.TOPDOWN) {

                tvel.x = (((vel.x >> 4) / 3) >> 1);
                tvel.y = (((vel.y >> 4) / 3) >> 1);
                Vec2d.add(pos, tvel);
            }
            else {

                // release anim single ball

                tvel.x = (vel.x >> 3);
                tvel.y = (vel.y >> 3);
                Vec2d.add(pos, tvel);
            }

            // ball is bounced back from the gutter instead of falling in
            if (Def.gimmicks_on && ((gimmick_selected == Def.BUMPER) || (nameID == 2) || (gimmick_selected == Def.GHOST))) {
                // When gimmicks are on and the bumper or ghost gimmick or nameID 2 applies, a ball
                // past the lane edge up to y 15360 is put back at x ±378 and its x speed is
                // reversed and doubled; vel.y is raised to at least 3072 and vel.x is then held
                // within ±2·vel.y. Example: vel (2000, 1000) becomes (-4000, 3072), inside ±6144,
                // so it stays. Only the main ball's position is tested here.
                if (pos.y <= 15360) {
                    if (Vec2d.abs(pos.x) > Def.HALF_LANE_WIDTH) {

                        pos.x = Vec2d.sign(pos.x) * 378;
                        vel.x = -vel.x << 1;

                        if (vel.y < 3072) {
                            vel.y = 3072;
                        }
                        if (vel.x > vel.y << 1) {
                            vel.x = vel.y << 1;
                        }
                        if (vel.x < -(vel.y << 1)) {
                            vel.x = -(vel.y << 1);
                        }
                    }
                }
            }
            else {
                // Otherwise a ball past the lane edge while still within LANE_LENGTH drops into
                // the gutter: x is fixed at ±544, x speed is zeroed and vel.y is kept at 3072 or
                // more so it keeps running down the gutter. The gutter sound plays only on the
                // call where gutter first turns true, and only while y is at most 15833.
                if ((((Vec2d.abs(pos.x)) > (Def.HALF_LANE_WIDTH))) && (pos.y <= Def.LANE_LENGTH)) {

                    if ((Def.sound_on == true) && (gutter == false) && (pos.y <= 15833)) {
                        Media.soundPlay(Def.SND_GUTTERSOUND, 10);
                    }
                    gutter = true;

                    pos.x = Vec2d.sign(pos.x) * 544;
                    vel.x = 0;
                    if (vel.y < 3072) {
                        vel.y = 3072;
                    }
                }
            }
        }
        else {
            // Once ty reaches LANE_END the ball no longer moves, and the shared roll_finished flag
            // tracks whether the pins have settled.
            roll_finished = rollFinished();
        }
    }

    /*
    * Pin motion routine
    */
    public void movePins(int gimmick_selected) {
        // Dead pins are skipped entirely; the others are moved, damped and clamped. In the
        // top-down view they move a third of their velocity per call.
        for (int i = 0; i < 10; i++) {
            Pin p = pins[i];
            if (p.state != Def.PIN_DEAD) {

                if (Def.getScreenState() == Def.TOPDOWN) {
                    value.x = p.vel.x / 3;
                    value.y = p.vel.y / 3;
                    Vec2d.add(p.pos, value);
                }
                else {
                    Vec2d.add(p.pos, p.vel);
                }

                // A pin carried beyond LANE_END is removed from play.
                if (p.pos.y > Def.LANE_END) {
                    p.state = Def.PIN_DEAD;
                }
                else {
                    p.orientation += p.angvel;
                    p.orientation = Def.limitAngle(p.orientation);

                    // X friction: above 16 in magnitude a fourteenth is removed, e.g. 140 becomes
                    // 130; from 8 to 16 the speed drops by 8 toward zero; below 8 it stops. So a
                    // speed of 16 reaches zero after two more calls.
                    if (Vec2d.abs(p.vel.x) > 16) {
                        p.vel.x -= (p.vel.x / 14);
                    }
                    else {
                        int val;
                        val = Vec2d.sign(p.vel.x) * 8;
                        if (Vec2d.abs(p.vel.x) >= 8) {
                            p.vel.x -= val;
                        }
                        else {
                            p.vel.x = 0;
                        }
                    }

                    // Y friction is uneven: forward speed above 16 loses a twelfth, backward speed
                    // below -16 loses an eighth by arithmetic shift (e.g. -20 >> 3 is -3, giving
                    // -17), and anything within ±16 moves 8 toward zero without crossing it.
                    if (p.vel.y > 16) {
                        p.vel.y -= (p.vel.y / 12);
                    }
                    else if (p.vel.y < -16) {
                        p.vel.y -= (p.vel.y >> 3);
                    }
                    else if (p.vel.y < 0) {
                        p.vel.y += 8;
                        if (p.vel.y > 0) {
                            p.vel.y = 0;
                        }
                    }
                    else {
                        p.vel.y -= 8;
                        if (p.vel.y < 0) {
                            p.vel.y = 0;
                        }
                    }

                    // Spin above 35 in magnitude decays by a sixteenth via shift; at or below 35
                    // it drops by one per call toward zero.
                    if (Vec2d.abs(p.angvel) > 35) {
                        p.angvel -= (p.angvel >> 4);
                    }
                    else {
                        p.angvel -= Vec2d.sign(p.angvel);
                    }

                    // A pin crossing the lane edge is laid down at x ±535 with its spin and x
                    // speed removed and its orientation snapped by Def.snapAngle. The missile
                    // gimmick disables this, and an already spinning pin is caught only if its x
                    // speed is under 175.
                    if ((Vec2d.abs(p.pos.x) > Def.HALF_LANE_WIDTH) && (!Def.gimmicks_on || (gimmick_selected != Def.MISSILE)) && ((p.state != Def.PIN_SPINNING) || Vec2d.abs(p.vel.x) < 175)) {
                        p.vel.x = 0;
                        p.angvel = 0;
                        p.state = Def.PIN_SPINNING;
                        p.orientation = Def.snapAngle(p.orientation);

                        p.pos.x = Vec2d.sign(p.pos.x) * 535;
                    }

                    // A standing or falling pin that passes LANE_LENGTH is laid down as spinning,
                    // with orientation 0 and no spin.
                    if ((p.pos.y > Def.LANE_LENGTH) && (p.state != Def.PIN_SPINNING)) {
                        p.state = Def.PIN_SPINNING;
                        p.angvel = 0;
                        p.orientation = 0;
                    }
                }
            }
        }
    }

    /*
    * Routine to check if all pins have stopped moving
    */
    public boolean rollFinished() {
        // The roll counts as finished when no live pin is falling and each live pin's |vx| + |vy|
        // is 30 or less; with all pins dead it is finished at once.
        for (int i = 0; i < 10; i++) {
            Pin p = pins[i];
            if ((p.state != Def.PIN_DEAD) && (((Vec2d.abs(p.vel.x) + Vec2d.abs(p.vel.y)) > 30) || (p.state == Def.PIN_FALLING))) {
                return false;
            }
        }


        return true;
    }

    /*
    * Routine to check if pin is falling
    */
    public void checkPinstate() {
        // Each call advances falling pins' timers; with fallingTimer starting at 0, a falling pin
        // becomes spinning on the second call.
        for (int i = 0; i < 10; i++) {
            Pin p = pins[i];
            if (p.state == Def.PIN_FALLING) {
                p.fallingTimer++;
                if (p.fallingTimer >= 2) {
                    p.state = Def.PIN_SPINNING;
                }
            }
        }
    }



    /*
    * Inner class to describe the parameters of a pin and allow creation of an array of ten pins
    */
    public class Pin {

        /*
        * State of the pin
        */
        public int state;

        /*
        * Position of the pin
        */
        public Vec2d pos;

        /*
        * Velocity of the pin
        */
        public Vec2d vel;


        /*
        * Ang velocity of the pin
        */
        public int angvel;

        /*
        * Orientation of the pin
        */
        public int orientation;

        /*
        * Ball collision flag
        */
        public boolean incolBall;

        /*
        * Pin collision flag
        */
        public boolean incol[];

        /*
        * Timer counting the frames a pin spends falling
        */
        public int fallingTimer;

        /*
        * Timer to hold the pin in a partially fallen state
        */
        public int wobbleTimer;
    }

    /*
    * Array of Pin objects.
    */
    public static Pin[] pins = new Pin[10];

    /**
     * Creates the ten Pin objects and sets them to their initial values.
     *
     */
    public void Pins() {

        // Must run before any other pin routine, since the array slots are null until here; Pin is
        // an inner class, so the pins are created through this Ball instance. Timers, spin and
        // orientation start at Java's default of 0.
        for (int i = 0; i < 10; i++) {

            Pin p = new Pin();

            pins[i] = p;

            pins[i].state = Def.PIN_UPRIGHT;

            pins[i].pos = new Vec2d();
            pins[i].vel = new Vec2d();

            // Home positions come from Def.pinXpos and Def.pinYpos by index, so pin i always
            // returns to the same lane spot in resetPins and rakePins.
            pins[i].pos.x = Def.pinXpos[i];
            pins[i].pos.y = Def.pinYpos[i];

            pins[i].incolBall = false;

            // incol[j] marks that this pin and pin j have already been resolved against each
            // other; see pin().
            pins[i].incol = new boolean[10];

            for (int j = 0; j < 10; j++) {
                pins[i].incol[j] = false;
            }
        }
    } //Pins()

    /*
    * random variable
    */

    public Random rand = new Random();

    /**
     * Routine to hit 7 and 10 pins (which are "special")
     *
     */
    public static void hit7or10pin(int which, int wobble_av, int fall_av) {
        // Two-stage hit on a single pin: if its wobbleTimer is above zero it starts falling with
        // spin fall_av, otherwise it gets wobbleTimer 20 and spin wobble_av. Either way its
        // orientation is set to limitAngle(320).
        Pin p = pins[which];

        if (p.wobbleTimer > 0) {
            p.state = Def.PIN_FALLING;
            p.angvel = fall_av;

        }
        else {
            p.wobbleTimer = 20;
            p.angvel = wobble_av;
        }
        p.orientation = Def.limitAngle(320);
    }

    /**
     * Routine to hit other stray Partially Fallen pins
     *
     */
    public void hitPartialPins() {
        // hit7or10pin changes state only when wobbleTimer is above zero, and then to falling, so
        // these pins stay falling; a zero timer just gets set to 20 alongside the new spin.
        for (int i = 0; i < 10; i++) {
            if (pins[i].state == Def.PIN_FALLING) {
                // Only falling pins are hit. nextInt() % 100 can be negative, so the values
                // given are in -99..99.
                hit7or10pin(i, rand.nextInt() % 100, rand.nextInt() % 100);
            }
        }
    }


    /**
     * Routine to reset position of the pin objects.
     *
     */
    public static void resetPins() {

        // Puts every pin back upright at home with zero speed, spin, orientation and timers, and
        // clears all collision flags; requires Pins to have run. vel and pinVel are the same
        // object, so both components get cleared.
        for (int i = 0; i < 10; i++) {
            Pin p = pins[i];
            p.state = Def.PIN_UPRIGHT;
            p.pos.x = Def.pinXpos[i];
            p.pos.y = Def.pinYpos[i];
            Vec2d vel = p.vel;
            Vec2d pinVel = p.vel;
            p.wobbleTimer = 0;
            p.orientation = 0;
            p.fallingTimer = 0;
            p.angvel = 0;
            pinVel.y = 0;
            vel.x = 0;

            p.incolBall = false;    // clear collision flags

            for (int j = 0; j < 10; j++) {
                p.incol[j] = false;
            }
        }
    }

    /**
     * Routine to reset pin sprites
     *
     */
    public static void rakePins() {

        // Unlike resetPins, upright pins stay up while every other pin becomes dead and has its
        // pin and shadow sprites hidden; all pins, dead ones included, still return home with
        // motion and flags cleared. Each pin's image is refreshed from Def.getPinImage.
        Image im = null;
        Sprite sp;

        for (int i = 0; i < 10; i++) {
            Pin p = pins[i];
            p.pos.x = Def.pinXpos[i];
            p.pos.y = Def.pinYpos[i];
            Vec2d vel = p.vel;
            Vec2d pinVel = p.vel;
            p.wobbleTimer = 0;
            p.fallingTimer = 0;
            p.orientation = 0;
            p.angvel = 0;
            pinVel.y = 0;
            vel.x = 0;

            for (int j = 0; j < 10; j++) {
                p.incol[j] = false;
            }

            p.incolBall = false;    // clear collision flags

            // Sprite slots follow the pin index: the pin at FIRST_PIN_SPRITE + i and its shadow at
            // FIRST_DOT_SPRITE + i.
            sp = Sprite.getSprite(i + Def.FIRST_PIN_SPRITE);

            if (p.state == Def.PIN_UPRIGHT) {
                sp.setVisible(true);
            }
            else {
                p.state = Def.PIN_DEAD;
                sp.setVisible(false);
            }

            im = Def.getPinImage(i);

            sp.setImage(im, im.getWidth(), im.getHeight(), 1);

            sp = Sprite.getSprite(i + Def.FIRST_DOT_SPRITE);   // get bowling pin shadow
            if (p.state == Def.PIN_UPRIGHT) {
                sp.setVisible(true);
            }
            else {
                sp.setVisible(false);
            }
        }
    }

    /**
     * Routine to count standing pins
     *
     */
    public static int pinsStanding() {
        int standing = 0;
        for (int i = 0; i < 10; i++) {
            if (pins[i].state == Def.PIN_UPRIGHT) {
                standing++;
            }
        }
        return standing;
    }

    /**
     * Routine to stomp the remaining pins.
     * Will leave the pins alone if more than four are standing.
     *
     * Return true if an event occurs and a #stomp noise is needed.
     *
     */
    public boolean knockOverPins() {
        // The stomp chance per standing pin grows as fewer stand: 1 standing gives 8 in 10, 2
        // gives 6, 3 gives 5, 4 gives 4; with none or five or more standing nothing happens and no
        // random numbers are drawn.
        int fallPercent = 0;

        switch (pinsStanding()) {
            case 1:
                fallPercent = 8;
                break;
            case 2:
                fallPercent = 6;
                break;
            case 3:
                fallPercent = 5;
                break;
            case 4:
                fallPercent = 4;
                break;

            default:
                fallPercent = 0;
        }

        if (fallPercent == 0) {
            return false;
        }

        boolean sts = false;

        for (int i = 0; i < 10; i++) {
            // A roll is drawn for each of the ten slots, even when that pin is already down.
            // Example with 2 standing: a remainder of 0 to 5 knocks the pin, 6 to 9 spares it.
            boolean bWillFall = Math.abs(rand.nextInt()) % 10 < fallPercent;

            if ( pins[i].state == Def.PIN_UPRIGHT && bWillFall ) {
                sts = true;

                // Stomped pins skip falling and spinning and go straight to dead;
                // pinsKnockedByStomp accumulates until resetBall clears it.
                pins[i].state = Def.PIN_DEAD;
                Pin pin = pins[i];
                pins[i].wobbleTimer = 0;
                pin.fallingTimer = 0;

                pinsKnockedByStomp++;
            }
        }

        return sts;
    }


    /**
     * rBox class, see below
     */
    public class rBox {

        /**
         * Four corners of a pin's collision rectangle for one octant, as offsets from the pin
         * centre.
         */
        public Vec2d vr[];

        public rBox() {
            vr = new Vec2d[4];
        }
    }   //rBox


    /**
     * General purpose fixed point 2d vector
     */
    private static Vec2d t = new Vec2d();

    /**
     * General purpose fixed point 2d vector
     */
    private static Vec2d v = new Vec2d();

    /**
     * General purpose fixed point 2d vector
     */
    private static Vec2d c1 = new Vec2d();

    /**
     * General purpose fixed point 2d vector
     */
    private static Vec2d c2 = new Vec2d();

    /**
     * General purpose fixed point 2d vector
     */
    private static Vec2d tfx = new Vec2d();

    /**
     * General purpose fixed point 2d vector
     */
    private static Vec2d fnorm = new Vec2d();

    /**
     * General purpose fixed point 2d vector
     */
    private static Vec2d normal = new Vec2d();

    /**
     * 2D representation of the pin object for collision purposes.
     */
    private static rBox[] rB = new rBox[8];    // discretise to 8 octants

    /**
     * 2D representation of the pin object for collision purposes. (for the pin walls)
     */
    private static rBox[] rBW = new rBox[8];    // discretise to 8 octants

    /**
     * Collision box
     */
    private static Vec2d vl1[] = new Vec2d[5];

    /**
     * Collision box
     */
    private static Vec2d vl2[] = new Vec2d[5];

    /**
     * A bunch of collision related constants
     */
    private static final int pRadius[] = new int[]{1764 / 42, 1764 / 42,
            -1764 / 42, -1764 / 42};

    /**
     * A bunch of collision related constants
     */
    private static final int pHeight[] = new int[]{6068 / 60,
            -6068 / 60,
            -6068 / 60,
            6068 / 60};

    /**
     * A bunch of collision related constants
     */
    private static final int pRadiusW[] = new int[]{1360 / 41, 1360 / 41,
            -1360 / 41, -1360 / 41};

    /*
    * Creates the collision boxes of the pin for each of the 8 octants.
    */
    public void Collision() {

        // Builds both octant tables; must run before any spinning-pin routine, since those index
        // rB, rBW, vl1 and vl2. From the integer divisions the corners are, in order, (42,101),
        // (42,-101), (-42,-101), (-42,101), a rectangle walked around its edge; the wall box is 33
        // wide on each side instead of 42.
        int ang;

        ang = 0;

        for (int i = 0; i < 5; i++) {
            vl1[i] = new Vec2d();
            vl2[i] = new Vec2d();
        }

        // Octant i holds the corners rotated by 64·i, covering rotations 0 to 448;
        // Vec2d.selectPinIndex turns a pin's orientation into the index used on these tables.
        for (int i = 0; i < 8; i++) {
            rB[i] = new rBox();
            rBW[i] = new rBox();

            for (int j = 0; j < 4; j++) {

                rB[i].vr[j] = new Vec2d();
                rB[i].vr[j].x = pRadius[j];
                rB[i].vr[j].y = pHeight[j];
                Vec2d.rotate(rB[i].vr[j], ang);

                rBW[i].vr[j] = new Vec2d();
                rBW[i].vr[j].x = pRadiusW[j];
                rBW[i].vr[j].y = pHeight[j];
                Vec2d.rotate(rBW[i].vr[j], ang);
            }
            ang += 64;
        }
    }

    /**
     * Find out whether ball and bowling pin have collided, and if so, calculate consequences
     *
     * @param b ball object
     */
    public static void BallPins(Ball b, int gimmick_selected) {

        int pin_radius;
        int bRad2;
        int distance;
        int vrn;
        int sq_distance;

        for (int i = 0; i < 10; i++) {

            Pin p = pins[i];

            // incolBall makes each pin take the ball's hit at most once; in this class only Pins,
            // resetPins and rakePins clear it.
            if (p.state != Def.PIN_DEAD && !p.incolBall) {
                sq_distance = (int) Vec2d.distance_sq(b.pos, p.pos);
                pin_radius = Def.STANDING_PIN_RADIUS;
                // Spinning pins use the spinning radius for the circle test; falling pins still
                // use the standing radius here.
                if (p.state == Def.PIN_SPINNING) {
                    pin_radius = Def.SPINNING_PIN_RADIUS;
                }

                int bRad = Def.BALL_RADIUS + pin_radius;
                bRad2 = bRad * bRad;

                // The pellet gimmick replaces the contact threshold with 18769, a reach of 137
                // whatever the pin state.
                if (Def.gimmicks_on && (gimmick_selected == Def.PELLET)) {
                    bRad2 = 18769;
                }

                if (sq_distance < bRad2) {
                    distance = Vec2d.accurateSqrt(sq_distance);
                    // calculate normal and nearest point on circle to object
                    Vec2d.sub(normal, b.pos, p.pos);
                    // normal points from the pin toward the ball; normalize reuses the distance
                    // already computed rather than taking another root.
                    Vec2d.normalize(normal, distance);

                    // The ball's stored velocity is brought down to 1.5 times vel >> 4 by adding
                    // vel >> 5: e.g. vel.x 3200 gives 200 + 100 = 300, which is then compared with
                    // the pin's own speed.
                    c1.x = (b.vel.x >> 5);
                    c1.y = (b.vel.y >> 5);

                    tfx.x = (b.vel.x >> 4) + c1.x;
                    tfx.y = (b.vel.y >> 4) + c1.y;

                    Vec2d.sub(v, tfx, p.vel);

                    vrn = Vec2d.dotProduct(normal, v);

                    // With normal pointing from pin to ball and v the ball's speed relative to the
                    // pin, a negative dot product means they are closing; separating contacts are
                    // ignored.
                    if (vrn < 0) {   // if they are moving towards each other

                        if (p.state == Def.PIN_SPINNING) {
                            if (BallSpinningPin(b, p, vrn)) {
                                p.incolBall = true;
                            }
                        }
                        else if (p.state == Def.PIN_UPRIGHT) {

                            // Only upright pins get this response; a falling pin gets none. The
                            // ball receives normal·f1 shifted up by 4 to its 16× scale, and the
                            // pin loses normal·f2, which uses factor -210 against -46 for f1.
                            p.incolBall = true;

                            int f1 = Vec2d.mul(vrn, -46);
                            int f2 = Vec2d.mul(vrn, -210);


                            Vec2d.mul(tfx, normal, f1);

                            tfx.x <<= 4;
                            tfx.y <<= 4;

                            Vec2d.add(b.vel, tfx);

                            Vec2d.mul(tfx, normal, f2);
                            Vec2d.sub(p.vel, tfx);

                            // does pin get knocked over ?

                            int vX = Vec2d.abs(p.vel.x) + Vec2d.abs(p.vel.y);

                            // Knock-down test on the pin's new speed: above 25 it falls, spinning
                            // at 25 with sign opposite to that of ball x minus pin x, and may play
                            // the pin sound; from 11 to 25 it gets wobbleTimer 20 and spin 64 with
                            // that sign; at 10 or less its state is unchanged. Example: ball to
                            // the right of the pin gives fall spin -25 or wobble spin 64.
                            if (vX > 10) {

                                if (vX > 25) {

                                    p.state = Def.PIN_FALLING;
                                    // -ve as *2* negatives, taking into
                                    //account pos.x-violate sign positions
                                    p.angvel = Vec2d.sign(b.pos.x - p.pos.x) * -25;
                                    if ((Def.sound_on == true) && (pin_snd_has_played == false)) {
                                        Media.soundPlay(Def.SND_PINSOUND, 10);
                                    }
                                }
                                else {
                                    p.wobbleTimer = 20;
                                    p.angvel = Vec2d.sign(b.pos.x - p.pos.x) * 64;
                                }
                                p.orientation = Def.limitAngle(Vec2d.arcTan(p.vel) + 256);
                            }
                        }
                    }
                }
            }
        }
    }							// BallPins()


    /**
     * Loop through all pins to see if they hit any other pins, and if so, resolve
     *
     */
    public static void pin() {

        int d1;
        int d2;
        int f;
        int distance;
        int vrn;
        int vX1;
        int vX2;


        // Each unordered pair is tested once per call, with i below j, and both pins' incol
        // entries for the pair are kept equal.
        for (int i = 0; i < 10; i++) {
            Pin p1 = pins[i];
            if (p1.state != Def.PIN_DEAD) {
                for (int j = i + 1; j < 10; j++) {
                    Pin p2 = pins[j];
                    // Once a pair's incol flags are set, this test skips the pair; only Pins,
                    // resetPins and rakePins clear them again.
                    if (!p1.incol[j] && (p2.state != Def.PIN_DEAD)) {

                        // Only upright pins use the standing radius here, so falling pins count
                        // with the spinning radius.
                        d1 = (p1.state == Def.PIN_UPRIGHT) ? Def.STANDING_PIN_RADIUS : Def.SPINNING_PIN_RADIUS;
                        d2 = (p2.state == Def.PIN_UPRIGHT) ? Def.STANDING_PIN_RADIUS : Def.SPINNING_PIN_RADIUS;

                        // Quick reject when the pins are farther apart than the radius sum on both
                        // axes; a pair separated on one axis only still goes to the exact distance
                        // test.
                        if (Vec2d.abs(p1.pos.x - p2.pos.x) > d1 + d2 && Vec2d.abs(p1.pos.y - p2.pos.y) > d1 + d2) {

                            p1.incol[j] = p2.incol[i] = false;
                            continue;
                        }

                        distance = Vec2d.magnitude(p1.pos, p2.pos);

                        // calculate normal and distance from pin to other pin

                        Vec2d.sub(normal, p1.pos, p2.pos);
                        // normal points from p2 to p1 and v is p1's velocity relative to p2, so a
                        // negative vrn means they approach; PinSpinningPin relies on this through
                        // its flip argument.
                        Vec2d.normalize(normal, distance);

                        // calculate relative velocities

                        Vec2d.sub(v, p1.vel, p2.vel);

                        // resolve collision along normal vector, in one way only, and only if
                        // objects are moving towards one another

                        vrn = Vec2d.dotProduct(normal, v);

                        if (distance < d1 + d2 && vrn < 0) {
                            p1.incol[j] = p2.incol[i] = false;

                            // Dispatch by state: two spinning pins are tested box against box;
                            // with one spinning pin it is passed as p and the other as u, with
                            // flip 1 when the spinning pin is p1 and 0 when it is p2. Flags are
                            // set only when the helper reports contact.
                            if (p1.state == Def.PIN_SPINNING && p2.state == Def.PIN_SPINNING) {
                                if (SpinningPinSpinningPin(p1, p2, vrn)) {
                                    p1.incol[j] = p2.incol[i] = true;
                                }
                            }
                            else if (p1.state == Def.PIN_SPINNING) {
                                if (PinSpinningPin(p2, p1, vrn, 1)) {
                                    p1.incol[j] = p2.incol[i] = true;
                                }
                            }
                            else if (p2.state == Def.PIN_SPINNING) {
                                if (PinSpinningPin(p1, p2, vrn, 0)) {
                                    p1.incol[j] = p2.incol[i] = true;
                                }
                            }
                            else {
                                // Neither pin is spinning (upright or falling): an impulse f =
                                // vrn·RESTITUTION_VALUE / SUM_OF_PINS along normal, divided by
                                // PIN_WEIGHT, is added to p1 and taken from p2.
                                p1.incol[j] = p2.incol[i] = true;
                                int temp1 = Vec2d.mul(vrn, Def.RESTITUTION_VALUE);
                                f = Vec2d.div(temp1, Def.SUM_OF_PINS);

                                Vec2d.mul(t, normal, f);
                                Vec2d.div(tfx, t, Def.PIN_WEIGHT);

                                Vec2d.add(p1.vel, tfx);
                                Vec2d.sub(p2.vel, tfx);

                                // This knock-down test uses squared speed: above 1024 (speed over
                                // 32) the pin falls, above 100 (over 10) it wobbles with spin 64.
                                // Example: velocity (30, 20) gives 1300, so that pin falls.
                                vX1 = (int) Vec2d.distance_sq(p1.vel);
                                vX2 = (int) Vec2d.distance_sq(p2.vel);

                                // do they wobble, or fall over ?

                                if (vX1 > 100) {
                                    if (vX1 > 1024) {
                                        p1.state = Def.PIN_FALLING;
                                    }
                                    else {
                                        p1.wobbleTimer = 20;
                                        p1.angvel = 64;
                                    }
                                    p1.orientation = Def.limitAngle(Vec2d.arcTan(p1.vel) + 256);
                                }

                                if (vX2 > 100) {
                                    if (vX2 > 1024) {
                                        p2.state = Def.PIN_FALLING;
                                    }
                                    else {
                                        p2.wobbleTimer = 20;
                                        p2.angvel = 64;
                                    }
                                    p2.orientation = Def.limitAngle(Vec2d.arcTan(p2.vel) + 256);
                                }
                            }
                        }
                    }
                }
            }
        }
    }   // pin()


    /**
     * See if any pins hit the walls either side, and if so, resolve
     *
     */
    public static void wall() {
        int pin_type;

        for (int i = 0; i < 10; i++) {
            Pin p = pins[i];
            if (p.state != Def.PIN_DEAD) {

                // For spinning pins the extent toward the wall comes from the selectPinIndex bits:
                // bit 1 set gives PIN_45_HEIGHT, else bit 2 gives PIN_HEIGHT, else
                // FALLEN_PIN_RADIUS.
                if (p.state == Def.PIN_SPINNING) {

                    pin_type = Vec2d.selectPinIndex(p.orientation);

                    int pinSize;

                    if ((pin_type & 1) != 0) {
                        pinSize = Def.PIN_45_HEIGHT;
                    }
                    else if ((pin_type & 2) != 0) {
                        pinSize = Def.PIN_HEIGHT;
                    }
                    else {
                        pinSize = Def.FALLEN_PIN_RADIUS;
                    }

                    // The side is chosen by the pin centre; contact needs the extent to reach WALL
                    // and the pin to move outward, so the vrn passed is negative on both sides
                    // (vel.x on the left, -vel.x on the right).
                    if (p.pos.x < 0) {   // Left Hand Wall

                        int collPos = p.pos.x - pinSize;
                        if (collPos <= -Def.WALL) {
                            if (p.vel.x < 0) {
                                t.x = -Def.WALL;
                                t.y = p.pos.y;
                                SpinningPinWall(p, t, p.vel.x);
                            }
                        }
                    }
                    else {   // Right Hand Wall

                        int collPos = p.pos.x + pinSize;
                        if (collPos >= Def.WALL) {
                            if (p.vel.x > 0) {
                                t.x = Def.WALL;
                                t.y = p.pos.y;
                                SpinningPinWall(p, t, -p.vel.x);
                            }
                        }
                    }
                }
                else {
                    // Upright and falling pins just reflect their x speed when the standing radius
                    // touches a wall; the sign check stops a pin still overlapping the wall from
                    // being turned back outward on the next call.
                    if ((p.pos.x - Def.STANDING_PIN_RADIUS) <= -Def.WALL) {
                        if (p.vel.x < 0) {
                            p.vel.x = -p.vel.x;
                        }
                    }
                    else if ((p.pos.x + Def.STANDING_PIN_RADIUS) >= Def.WALL) {
                        if (p.vel.x > 0) {
                            p.vel.x = -p.vel.x;
                        }
                    }
                }
            }
        }
    }   // wall()


    /**
     * Resolve collision between a fallen, spinning pin and a ball
     *
     * @param b ball object
     * @param p pin object
     *
     * @return success
     */
    private static boolean BallSpinningPin(Ball b, Pin p, int vrn) {
        int indx;

        // Contact points are the four rotated corners of the pin's box plus its centre in vl1[4];
        // the ball touches when within 91 of one (8281 = 91²), and the first point found in that
        // order is used.
        indx = Vec2d.selectPinIndex(p.orientation);

        // make collision box

        for (int k = 0; k < 4; k++) {
            Vec2d.add(vl1[k], rB[indx].vr[k], p.pos);
        }

        Vec2d.copy(vl1[4], p.pos);

        for (int k = 0; k < 5; k++) {
            Vec2d.sub(t, b.pos, vl1[k]);

            if (Vec2d.distance_sq(t) <= 8281L) {
                Vec2d.copy(c1, vl1[k]);

                Vec2d.sub(normal, b.pos, c1);

                Vec2d.normalize(normal);

                // The linear kick uses f = vrn·RESTITUTION_VALUE / SUM_OF_WEIGHTS; the ball loses
                // it, shifted up to its 16× scale, and the pin gains it, each divided by its own
                // weight.
                int temp1 = Vec2d.mul(vrn, Def.RESTITUTION_VALUE);

                int f = Vec2d.div(temp1, Def.SUM_OF_WEIGHTS);

                Vec2d.mul(v, normal, f);
                Vec2d.div(tfx, v, Def.BALL_WEIGHT);

                tfx.x <<= 4;
                tfx.y <<= 4;
                Vec2d.sub(b.vel, tfx);			// equal and opposite

                Vec2d.div(tfx, v, Def.PIN_WEIGHT);
                Vec2d.add(p.vel, tfx);

                // c1 becomes the lever arm from pin centre to contact; the spin impulse recomputes
                // f with the rotational term dot(normal, t) added to the denominator, and the
                // pin's spin changes by 1.5 times fc1, e.g. fc1 20 adds 30, before limitAngleVel
                // clamps it.
                Vec2d.sub(c1, p.pos);

                Vec2d.crossProduct(t, c1, Vec2d.crossProduct(c1, normal) / Def.PIN_INERTIA);

                f = Vec2d.div(temp1, Def.SUM_OF_WEIGHTS + Vec2d.dotProduct(normal, t));

                Vec2d.mul(fnorm, normal, f);

                int fc1 = Vec2d.crossProduct(c1, fnorm);

                fc1 = Vec2d.div(fc1, Def.PIN_INERTIA_FLOAT);

                p.angvel = p.angvel + fc1 + (fc1 >> 1);

                p.angvel = Def.limitAngleVel(p.angvel);

                return true;
            }
        }
        return false;
    }

    /**
     * Resolve collision between two fallen, spinning pins
     *
     * @param p1 pin object
     * @param p2 pin object (colliding with p1)
     *
     * @return success
     */
    private static boolean SpinningPinSpinningPin(Pin p1, Pin p2, int vrn) {
        // Every corner of p1's box is tested against every edge of p2's box; edge m runs from
        // corner m to corner m+1, and edge 3 wraps back to corner 0.
        int indx1 = Vec2d.selectPinIndex(p1.orientation);
        int indx2 = Vec2d.selectPinIndex(p2.orientation);

        // The second box is built whole first, since every pass checks all four of its edges.
        for (int k = 0; k < 4; k++) {
            Vec2d.add(vl2[k], rB[indx2].vr[k], p2.pos);
        }

        for (int k = 0; k < 4; k++) {
            Vec2d.add(vl1[k], rB[indx1].vr[k], p1.pos);

            int k2;
            for (int m = 0; m < 4; m++) {
                k2 = (m == 3) ? 0 : m + 1;

                // eMag is the edge's squared length; t is the corner relative to the edge start,
                // fnorm its projection on the edge and dist its distance from the edge line.
                Vec2d.sub(v, vl2[k2], vl2[m]);

                long eMag = Vec2d.distance_sq(v);

                Vec2d.normalize(v);
                Vec2d.sub(t, vl1[k], vl2[m]);
                Vec2d.mul(fnorm, v, Vec2d.dotProduct(t, v));

                long pMag = Vec2d.distance_sq(fnorm);
                int dist = Vec2d.crossProduct(t, v);

                dist = Vec2d.abs(dist);

                Vec2d.sub(c1, vl1[k], p1.pos);
                Vec2d.sub(c2, vl1[k], p2.pos);

                Vec2d.crossProduct(normal, v, Vec2d.crossProduct(v, t));
                Vec2d.normalize(normal);

                // Velocity at the contact for each pin is its linear velocity plus the spin term c
                // × angvel, rotated by that pin's orientation; the vrn passed in is replaced by
                // the value computed here.
                Vec2d.crossProduct(t, c1, p1.angvel);
                Vec2d.add(v, p1.vel, t);

                Vec2d.crossProduct(tfx, c2, p2.angvel);
                Vec2d.add(fnorm, p2.vel, tfx);

                Vec2d.rotate(v, p1.orientation);
                Vec2d.rotate(fnorm, p2.orientation);
                Vec2d.sub(v, v, fnorm);

                vrn = Vec2d.dotProduct(normal, v);

                // Contact needs a nonzero projection no longer than the edge, the corner within 10
                // of the edge line, and closing motion.
                if (pMag > 0L && pMag <= eMag && dist <= 10 && vrn < 0) {  // tolerance

                    // The impulse denominator adds both pins' rotational terms to SUM_OF_PINS; the
                    // linear part goes to p1 and its opposite to p2, and their spins change by
                    // 1.5·fc in opposite senses. The first contact found ends the search.
                    int temp1 = Vec2d.mul(vrn, Def.RESTITUTION_VALUE);

                    int temp2 = Def.SUM_OF_PINS;

                    Vec2d.crossProduct(t, c1, Vec2d.crossProduct(c1, normal) / Def.PIN_INERTIA);
                    Vec2d.crossProduct(v, c2, Vec2d.crossProduct(c2, normal) / Def.PIN_INERTIA);

                    temp2 += Vec2d.dotProduct(normal, t) + Vec2d.dotProduct(normal, v);

                    int f = Vec2d.div(temp1, temp2);

                    Vec2d.mul(fnorm, normal, f);

                    Vec2d.div(t, fnorm, Def.PIN_WEIGHT);

                    Vec2d.add(p1.vel, t);

                    int fc1 = Vec2d.crossProduct(c1, fnorm);

                    fc1 = Vec2d.div(fc1, Def.PIN_INERTIA_FLOAT);

                    p1.angvel -= (fc1 + (fc1 >> 1));

                    p1.angvel = Def.limitAngleVel(p1.angvel);

                    Vec2d.sub(p2.vel, t);

                    fc1 = Vec2d.crossProduct(c2, fnorm);

                    fc1 = Vec2d.div(fc1, Def.PIN_INERTIA_FLOAT);

                    p2.angvel += (fc1 + (fc1 >> 1));

                    p2.angvel = Def.limitAngleVel(p2.angvel);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolve collision between a standing object and a spinning object
     *
     * @param u undefined object
     * @param p defined, spinning object
     * @param flip indicates whether u=p1 or u=p2
     *
     * @return success
     */
    private static boolean PinSpinningPin(Pin u, Pin p, int vrn, int flip) {
        int pin_type;

        // t is half the lying pin's long axis, chosen from the selectPinIndex bits: bit 1 set
        // gives a diagonal with ±PIN_45_RADIUS_KLUDGE on both axes and signs from bits 4 and 2;
        // otherwise bit 2 clear gives a vertical axis and bit 2 set a horizontal one, with bit 4
        // choosing the sign. Example: index 5 gives (-PIN_45_RADIUS_KLUDGE,
        // -PIN_45_RADIUS_KLUDGE); index 2 gives (PIN_RADIUS_KLUDGE, 0).
        pin_type = Vec2d.selectPinIndex(p.orientation);

        if ((pin_type & 1) != 0) {	//checking the 'short' bits
            if ((pin_type & 4) == 0) {
                t.x = Def.PIN_45_RADIUS_KLUDGE;

                if ((pin_type & 2) == 0) {
                    t.y = Def.PIN_45_RADIUS_KLUDGE;
                }
                else {
                    t.y = -Def.PIN_45_RADIUS_KLUDGE;
                }
            }
            else {
                t.x = -Def.PIN_45_RADIUS_KLUDGE;
                if ((pin_type & 2) == 0) {
                    t.y = -Def.PIN_45_RADIUS_KLUDGE;
                }
                else {
                    t.y = Def.PIN_45_RADIUS_KLUDGE;
                }
            }
        } else if ((pin_type & 2) == 0){	// a long way in the 'flat-edges' case
            t.x = 0;
            if ((pin_type & 4) == 0) {
                t.y = Def.PIN_RADIUS_KLUDGE;
            }
            else {
                t.y = -Def.PIN_RADIUS_KLUDGE;
            }
        }
        else {
            t.y = 0;
            if ((pin_type & 4) == 0) {
                t.x = Def.PIN_RADIUS_KLUDGE;
            }
            else {
                t.x = -Def.PIN_RADIUS_KLUDGE;
            }
        }

        // c1 and c2 are the two ends of that axis; u must be within PIN_R_SQUARED, compared as a
        // squared distance, of one end, otherwise nothing happens.
        Vec2d.add(c1, p.pos, t);
        Vec2d.sub(c2, p.pos, t);

        boolean cb1 = Vec2d.distance_sq(c1, u.pos) < Def.PIN_R_SQUARED;
        boolean cb2 = Vec2d.distance_sq(c2, u.pos) < Def.PIN_R_SQUARED;

        if (!cb1 && !cb2) {
            return false;
        }

        int indx = Vec2d.selectPinIndex(p.orientation);

        long dval;

        long dmax = Long.MAX_VALUE;

        int k = 0;
        // The response is applied at the corner of the spinning pin's box nearest to u.
        for (int i = 0; i < 4; i++) {
            Vec2d.add(vl1[i], rB[indx].vr[i], p.pos);	// transfer rotated value in rB to vl1
            dval = Vec2d.distance_sq(u.pos, vl1[i]);
            if (dval < dmax) {
                dmax = dval;
                k = i;
            }
        }

        Vec2d.copy(c1, vl1[k]);

        Vec2d.sub(normal, u.pos, c1);

        Vec2d.normalize(normal);

        int temp1 = Vec2d.mul(vrn, Def.RESTITUTION_VALUE);
        int f = Vec2d.div(temp1, Def.SUM_OF_PINS);

        Vec2d.mul(v, normal, f);
        Vec2d.div(tfx, v, Def.PIN_WEIGHT);

        // The sign of vrn depends on which pin was p1 in pin(), so flip decides which pin gains
        // and which loses the impulse, and also the sense of the spin change.
        if (flip == 0) {
            Vec2d.sub(u.vel, tfx);
        }
        else {
            Vec2d.add(u.vel, tfx);
        }

        Vec2d.div(tfx, v, Def.PIN_WEIGHT);

        if (flip == 0) {
            Vec2d.add(p.vel, tfx);
        }
        else {
            Vec2d.sub(p.vel, tfx);
        }

        Vec2d.sub(c1, p.pos);
        Vec2d.crossProduct(t, c1, Vec2d.crossProduct(c1, normal) / Def.PIN_INERTIA);

        f = Vec2d.div(temp1, Def.SUM_OF_PINS + Vec2d.dotProduct(normal, t));

        Vec2d.mul(fnorm, normal, f);

        int fc1 = Vec2d.crossProduct(c1, fnorm);

        fc1 = Vec2d.div(fc1, Def.PIN_INERTIA_FLOAT);

        if (flip == 0) {
            p.angvel += (fc1 + (fc1 >> 1));
        }
        else {
            p.angvel -= (fc1 + (fc1 >> 1));
        }

        p.angvel = Def.limitAngleVel(p.angvel);

        // u is knocked on squared speed: above 256 it falls, above 64 it wobbles with spin 64. The
        // function reports contact whenever an axis end was close, even when u stays upright.
        if (Vec2d.distance_sq(u.vel) > 64) {
            if (Vec2d.distance_sq(u.vel) > 256) {
                u.state = Def.PIN_FALLING;
            }
            else {
                u.wobbleTimer = 20;
                u.angvel = 64;
            }
            u.orientation = Def.limitAngle(Vec2d.arcTan(u.vel) + 256);
        }
        return true;
    }

    /**
     * Resolve collision between a spinning pin and a wall
     *
     * @param p pin object
     * @param wall Vec2d object defining wall
     */
    private static void SpinningPinWall(Pin p, Vec2d wall, int vrn) {
        // Uses the narrower wall box; the first corner at or past the wall line on the pin's own
        // side takes the hit, and normal is 1 or -1 on x, pointing back into the lane.
        int indx = Vec2d.selectPinIndex(p.orientation);

        for (int k = 0; k < 4; k++) {
            Vec2d.add(vl1[k], rBW[indx].vr[k], p.pos);
            Vec2d.sub(t, wall, vl1[k]);

            if ((t.x <= 0 && p.pos.x > 0) || (t.x >= 0 && p.pos.x < 0)) {
                Vec2d.copy(c1, vl1[k]);
                normal.y = 0;
                if (p.pos.x < 0) {
                    normal.x = 1;
                }
                else {
                    normal.x = -1;
                }

                // p.vel.x is reversed and scaled through Vec2d.mul with -160, and only the spin is
                // driven by the impulse: f is recomputed from vrn·-262 over SUM_OF_WEIGHTS plus
                // the rotational term, and the spin changes by 1.5·fc1 before clamping.
                int temp1 = Vec2d.mul(vrn, -262);
                int f = Vec2d.div(temp1, Def.SUM_OF_WEIGHTS);

                p.vel.x = Vec2d.mul(p.vel.x, -160);
                Vec2d.sub(c1, p.pos);

                Vec2d.crossProduct(t, c1, Vec2d.crossProduct(c1, normal) / Def.PIN_INERTIA);

                int temp2 = Def.SUM_OF_WEIGHTS + Vec2d.dotProduct(normal, t);
                f = Vec2d.div(temp1, temp2);

                Vec2d.mul(fnorm, normal, f);

                int fc1 = Vec2d.crossProduct(c1, fnorm);

                fc1 = Vec2d.div(fc1, Def.PIN_INERTIA_FLOAT);

                p.angvel -= (fc1 + (fc1 >> 1));

                p.angvel = Def.limitAngleVel(p.angvel);

                return;
            }
        }
    }

    /**
     * Ball state variables
     */
    public static boolean roll_finished;

    /**
     * Pin state variables
     */
    public static boolean pin_snd_has_played;

    /**
     * General purpose time-step variables
     */
    public Vec2d pos1;

    /**
     * General purpose time-step variables
     */
    public Vec2d vel1;

    /**
     * General purpose time-step variables
     */
    public Vec2d pos2;

    /**
     * General purpose time-step variables
     */
    public Vec2d vel2;

    /**
     * General purpose time-step variables
     */
    public boolean topdownstarted;

    /**
     * General purpose time-step variables
     */
    private Vec2d value = new Vec2d();

    /**
     * General purpose time-step variables
     */
    private Vec2d tvel = new Vec2d();

    /**
     * General ball variables
     */
    public Ball[] ball = new Ball[40];

}
