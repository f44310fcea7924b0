package game;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: starts the real MIDlet once per JVM in MicroEmulator's headless mode, with the
 * system class loader so that the tests see the game's own classes and statics, and drives it
 * the way a player does: keys, commands and what is on screen. Fields are only read.
 */
final class Emu {
    /**
     * The key code of '*', the same as Canvas.KEY_STAR.
     */
    static final int STAR = 42;

    /**
     * Set once per JVM. Later jobs reuse the running MIDlet and its statics.
     */
    private static PacBowlMIDlet midlet;

    /**
     * Synchronized so that two callers cannot start two emulators.
     */
    static synchronized PacBowlMIDlet start() {
        if (midlet == null) {
            Thread t = new Thread() {
                public void run() {
                    // --rms memory keeps records in memory, so each JVM starts with no saved
                    // store.
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "game.PacBowlMIDlet"});
                }
            };
            // A daemon thread, so the emulator does not keep the JVM alive after the tests.
            t.setDaemon(true);
            t.start();
            // The MIDlet can be current before its display or first screen exists, so all three
            // are awaited.
            waitFor("the MIDlet starts", 30000, () -> MIDletBridge.getCurrentMIDlet() instanceof PacBowlMIDlet
                && display() != null && current() != null);
            midlet = (PacBowlMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked at least once, even with ms 0, and then polled every 2 ms until
        // the deadline fails the test.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            sleep(2);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so the lambdas that call this need declare nothing.
            throw new RuntimeException(e);
        }
    }

    /** Key code of a game action on the canvas shown. */
    static int code(int action) {
        // Key codes depend on the device, so they are looked up from the shown canvas. Fails if
        // the current screen is not a Canvas.
        return ((Canvas) current()).getKeyCode(action);
    }

    static void press(int keyCode) {
        // A press and a release together make one tap.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    static void action(int gameAction) {
        press(code(gameAction));
    }

    /** The command with this label among those the shown screen offers, or null. */
    static Command offered(String label) {
        // Only the commands of the screen shown are searched. The first matching label wins.
        Vector v = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < v.size(); i++) {
            Command c = ((CommandUI) v.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    static void command(String label) {
        Command c = offered(label);
        assertTrue(label + " is offered on " + current(), c != null);
        display().commandAction(c, current());
    }

    static Object get(Object target, String name) {
        try {
            // A Class reads a static field. getDeclaredField looks only at that exact class, not
            // its superclasses.
            Class c = (target instanceof Class) ? (Class) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object target, String name) {
        // The field must be an int.
        return ((Integer) get(target, name)).intValue();
    }

    // ---- the lane

    static GameCanvas lane() {
        return start().mainLoop;
    }

    static Playr player() {
        return (Playr) get(GameCanvas.class, "player");
    }

    static Ball ball() {
        Playr p = player();
        // The ball in play is indexed by the player's total_rolled count.
        return p.balls.ball[p.total_rolled];
    }

    /** Waits for the start position with the lane shown, closing the score sheet or hint box. */
    static void readyToRoll() {
        final GameCanvas g = lane();
        waitFor("the next roll", 60000, () -> {
            // gamestate 5 is the start position. The lane must also be the screen shown.
            if (current() != g || g.gamestate != 5) {
                return false;
            }
            if (Def.getScreenState() == 2) {
                // Screen state 2 is the score sheet. Back may not be offered yet, so the poll
                // simply tries again.
                if (offered("Back") != null) {
                    command("Back");
                }
                return false;
            }
            // A positive fruitMsg means the hint box is open. FIRE closes it.
            if (getInt(g, "fruitMsg") > 0) {
                action(Canvas.FIRE);
                waitFor("the hint box closes", 5000, () -> getInt(g, "fruitMsg") == 0);
            }
            return Def.getScreenState() == 0;
        });
    }

    /** Holds LEFT or RIGHT until the ball stands within a step of x. */
    static void standAt(int x) {
        // Within 6 counts as already there.
        if (Math.abs(ball().pos.x - x) <= 6) {
            return;
        }
        int k = code(ball().pos.x > x ? Canvas.LEFT : Canvas.RIGHT);
        // The direction is fixed before the press. The key is released at 12 from x, since the
        // ball moves between polls.
        boolean left = ball().pos.x > x;
        display().keyPressed(k);
        waitFor("the ball reaches " + x, 10000, () -> left ? ball().pos.x <= x + 12 : ball().pos.x >= x - 12);
        display().keyReleased(k);
    }

    /** Presses FIRE and waits for the game to reach the given state. */
    static void fire(final int state) {
        action(Canvas.FIRE);
        // Each FIRE must reach its state within 5 s.
        waitFor("state " + state, 5000, () -> lane().gamestate == state);
    }

    /**
     * Releases one ball from the start position as a player does: FIRE starts the power meter,
     * then meters() sets power, aim and spin.
     */
    static void release(int power, int aimX, int spin) {
        readyToRoll();
        // FIRE at the start position starts the power meter, state 7.
        fire(7);
        meters(power, aimX, spin);
    }

    /**
     * With the power meter running: FIRE when it reaches power, FIRE when the aim meter is at
     * aimX, FIRE when the spin meter is at spin (12544 is its centre, no spin).
     */
    static void meters(final int power, final int aimX, final int spin) {
        final GameCanvas g = lane();
        // Power is fired once it is at or past the target. Aim within 40 and spin within 700 are
        // accepted, since the meters move between polls. The states follow 6, 8, 9.
        waitFor("power " + power, 10000, () -> getInt(g, "power") >= power);
        fire(6);
        waitFor("aim " + aimX, 20000, () -> Math.abs(((Vec2d) get(g, "aimer")).x - aimX) < 40);
        fire(8);
        waitFor("spin " + spin, 20000, () -> Math.abs(getInt(g, "spin") - spin) < 700);
        fire(9);
    }

    /** Waits until the roll has been scored and the next one, or the game over, is reached. */
    static void scored() {
        final GameCanvas g = lane();
        // 5 is the next start position and 13 is game over.
        waitFor("the roll is scored", 60000, () -> g.gamestate == 5 || g.gamestate == 13);
    }

    /** A ball from the right edge, aimed and spun further right: it drops into the gutter. */
    static void gutterBall() {
        readyToRoll();
        // 442 is the right edge of the start area.
        standAt(442);
        release(21000, 480, 22000);
        scored();
    }

    /** A fast ball straight at the head pin. */
    static void headPinBall() {
        readyToRoll();
        standAt(0);
        release(21000, 0, 12544);
        scored();
    }
}
