/*
 * Plays the game through the Emu helpers in one running MIDlet. The tests run in name order
 * because each one leaves the game where the next starts: j05 starts the two-player game that j06
 * to j08 use, j12 plays a game to its end, and j13 closes it. Private fields are read by
 * reflection to see modes, menu rows and meters. Def's statics and the record store are shared by
 * every test and written by several. Some later tests set game state by hand and call one step,
 * such as doBack or scoreRoll, instead of playing up to it.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import belnovio.util.Media;

import static game.Emu.*;
import static org.junit.Assert.*;

/**
 * The jobs, played in one running MIDlet in the order a player meets them, then the rules
 * behind them that need the running device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    private static IntroCanvas intro() {
        return start().introCanvas;
    }

    /**
     * The intro canvas's mode tells its screens apart, as the tests below wait on them: 1 and 2
     * come before the menu, 3 is the menu, 4 and 5 are the two players' character choices, 6 is
     * the high-score table, 7 its confirmation and 8 the screen after clearing it.
     */
    private static int mode() {
        return getInt(intro(), "mode");
    }

    /**
     * The menu counts as ready only when mode 3 is shown with both Start and Help offered.
     */
    private static void atMenu() {
        waitFor("the menu", 10000, () -> current() == intro() && mode() == 3
            && offered("Start") != null && offered("Help") != null);
    }

    /**
     * The lane canvas keeps its two bowlers in fields named player1 and player2.
     */
    private static Playr bowler(int id) {
        return (Playr) get(lane(), "player" + id);
    }

    /**
     * The saved preferences record, read from the record store; while a save has deleted the old
     * record and not yet added the new one, it is read again.
     */
    private static DataInputStream stored() throws Exception {
        // Each try opens the store, walks all its records and keeps the last one read. An
        // InvalidRecordIDException means a record went away mid-walk, so data is cleared and the
        // store is read again 20 ms later, up to 100 times.
        byte[] data = null;
        for (int tries = 0; data == null && tries < 100; tries++) {
            sleep(tries == 0 ? 0 : 20);
            RecordStore rs = RecordStore.openRecordStore(Def.GameName, false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            try {
                while (e.hasNextElement()) {
                    data = e.nextRecord();
                }
            } catch (InvalidRecordIDException deleted) {
                data = null;
            }
            rs.closeRecordStore();
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Names are stored as an int byte count followed by that many bytes, decoded here with the
     * platform's default charset.
     */
    private static String name(DataInputStream in) throws Exception {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b);
    }

    /**
     * The sound flag is the record's first field.
     */
    private static boolean storedSound() {
        try {
            return stored().readBoolean();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void j01_introScreensAdvanceToMenu() {
        start();
        // Each new mode the intro canvas shows is collected, skipping repeats, until the menu
        // appears. The last three seen must be the two intro screens and then the menu.
        final List<Integer> seen = new ArrayList<Integer>();
        waitFor("the menu", 30000, () -> {
            if (current() != intro()) {
                return false;
            }
            int m = mode();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != m) {
                seen.add(m);
            }
            return m == 3;
        });
        assertEquals(Arrays.asList(1, 2, 3), seen.subList(seen.size() - 3, seen.size()));
        atMenu();
    }

    @Test
    public void j02_recordsFirstRunDefaultsAndRoundTrip() throws Exception {
        // the first run found no store and wrote the defaults
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(Def.GameName));
        // The record's layout is the sound flag, the three high scores, the three high-score
        // names, then the two players' own names. The defaults are false, three zeros, Player1
        // four times and Player2.
        DataInputStream in = stored();
        assertFalse(in.readBoolean());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals("Player1", name(in));
        assertEquals("Player1", name(in));
        assertEquals("Player1", name(in));
        assertEquals("Player1", name(in));
        assertEquals("Player2", name(in));

        // what savePreferences writes, loadPreferences reads back
        Def.sound_on = true;
        // Each field is set to a distinct value, saved, overwritten and then loaded, so every
        // value that comes back must have come from the record. The score strings are rebuilt from
        // the loaded scores.
        Def.HighScore1 = 187;
        Def.HighScore2 = 95;
        Def.HighScore3 = 12;
        Def.HighScore1NameStr = "ANN";
        Def.HighScore2NameStr = "BOB";
        Def.HighScore3NameStr = "CY";
        Def.HighScoreUser1NameStr = "DEE";
        Def.HighScoreUser2NameStr = "EVE";
        Def.savePreferences();
        Def.sound_on = false;
        Def.HighScore1 = Def.HighScore2 = Def.HighScore3 = 0;
        Def.HighScore1NameStr = Def.HighScore2NameStr = Def.HighScore3NameStr = "x";
        Def.HighScoreUser1NameStr = Def.HighScoreUser2NameStr = "x";
        Def.loadPreferences();
        assertTrue(Def.sound_on);
        assertEquals(Arrays.asList(187, 95, 12), Arrays.asList(Def.HighScore1, Def.HighScore2, Def.HighScore3));
        assertEquals(Arrays.asList("187", "95", "12"), Arrays.asList(Def.HighScore1Str, Def.HighScore2Str, Def.HighScore3Str));
        assertEquals(Arrays.asList("ANN", "BOB", "CY", "DEE", "EVE"), Arrays.asList(Def.HighScore1NameStr,
            Def.HighScore2NameStr, Def.HighScore3NameStr, Def.HighScoreUser1NameStr, Def.HighScoreUser2NameStr));

        // back to a fresh table
        Def.sound_on = false;
        // The default table is written back so that later tests read the same record that a first
        // run leaves.
        Def.HighScore1 = Def.HighScore2 = Def.HighScore3 = 0;
        Def.HighScore1Str = Def.HighScore2Str = Def.HighScore3Str = "0";
        Def.HighScore1NameStr = Def.HighScore2NameStr = Def.HighScore3NameStr = "Player1";
        Def.HighScoreUser1NameStr = "Player1";
        Def.HighScoreUser2NameStr = "Player2";
        Def.savePreferences();
    }

    @Test
    public void j03_menuKeys() {
        atMenu();
        final IntroCanvas m = intro();
        assertEquals(0, getInt(m, "item"));
        action(Canvas.DOWN);
        waitFor("row 1", 2000, () -> getInt(m, "item") == 1);
        action(Canvas.UP);
        waitFor("row 0", 2000, () -> getInt(m, "item") == 0);
        // Rows wrap at both ends: up from row 0 lands on row 3, and down from row 3 lands on row
        // 0.
        action(Canvas.UP);
        waitFor("the last row", 2000, () -> getInt(m, "item") == 3);
        action(Canvas.DOWN);
        waitFor("back to row 0", 2000, () -> getInt(m, "item") == 0);

        // On row 0, RIGHT turns specials off and LEFT turns them on; row 1 switches between one
        // and two players.
        action(Canvas.RIGHT);
        waitFor("specials off", 2000, () -> !Def.gimmicks_on);
        action(Canvas.LEFT);
        waitFor("specials on", 2000, () -> Def.gimmicks_on);

        action(Canvas.DOWN);
        action(Canvas.RIGHT);
        waitFor("two players", 2000, () -> Def.num_players == 2);
        action(Canvas.LEFT);
        waitFor("one player", 2000, () -> Def.num_players == 1);

        action(Canvas.DOWN);
        action(Canvas.DOWN);
        waitFor("the sound row", 2000, () -> getInt(m, "item") == 3);
        // On the sound row, RIGHT and the * key each toggle sound, and each change is saved, so
        // the stored flag follows it. The test ends with sound off, one player, specials on and
        // row 0 selected.
        action(Canvas.RIGHT);
        waitFor("sound on, saved", 2000, () -> Def.sound_on && storedSound());
        press(STAR);
        waitFor("sound off, saved", 2000, () -> !Def.sound_on && !storedSound());
        action(Canvas.DOWN);
        waitFor("row 0", 2000, () -> getInt(m, "item") == 0);
    }

    @Test
    public void j04_menuHelp() {
        atMenu();
        // Help opens a Form whose first item carries the menu help text, and Back returns to the
        // menu.
        command("Help");
        waitFor("the help form", 2000, () -> current() instanceof Form);
        Form f = (Form) current();
        assertEquals("Help", f.getTitle());
        StringItem text = (StringItem) f.get(0);
        assertEquals("Menu Options:", text.getLabel());
        assertTrue(text.getText().contains("Player mode:"));
        command("Back");
        atMenu();
    }

    @Test
    public void j05_characterChoice() {
        atMenu();
        final IntroCanvas m = intro();
        // Two players are chosen so that Start leads through both players' character choices.
        action(Canvas.DOWN);
        action(Canvas.RIGHT);
        waitFor("two players", 2000, () -> Def.num_players == 2);
        action(Canvas.UP);
        waitFor("row 0", 2000, () -> getInt(m, "item") == 0);

        command("Start");
        waitFor("player 1's choice", 2000, () -> mode() == 4);
        // The character index runs from 0 to 3 and wraps both ways.
        assertEquals(0, getInt(m, "cindx"));
        action(Canvas.RIGHT);
        waitFor("the next character", 2000, () -> getInt(m, "cindx") == 1);
        action(Canvas.LEFT);
        action(Canvas.LEFT);
        waitFor("wrapped to the last", 2000, () -> getInt(m, "cindx") == 3);
        action(Canvas.RIGHT);
        waitFor("wrapped to the first", 2000, () -> getInt(m, "cindx") == 0);

        // the description scrolls only as far as its text needs: these fit their box
        Vector lines = ((Vector[]) get(IntroCanvas.class, "miniStrings"))[0];
        // room is how many text lines the box holds, and the first character's lines plus one fit
        // in it. So no DOWN or UP may move the scroll offset miniTOSg from 0. The pause lets the
        // queued keys be handled before the offset is read.
        int room = getInt(IntroCanvas.class, "miniBoxHeight") / getInt(IntroCanvas.class, "miniStrHeight");
        assertTrue(lines.size() + 1 <= room);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.UP);
        action(Canvas.UP);
        action(Canvas.UP);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        sleep(300);
        assertEquals(0, getInt(IntroCanvas.class, "miniTOSg"));

        // The pick shown follows cindx: player 1 takes character 0, and player 2's choice opens on
        // the next one, 1.
        waitFor("player 1's pick shown", 2000, () -> Def.p1_nameID == 0);
        action(Canvas.FIRE);
        waitFor("player 2's choice", 2000, () -> mode() == 5 && getInt(m, "cindx") == 1);
        waitFor("player 2's pick shown", 2000, () -> Def.p2_nameID == 1);
        action(Canvas.FIRE);
        waitFor("the lane", 5000, () -> current() == lane() && lane().gamestate == 5);
        assertEquals(0, Def.p1_nameID);
        assertEquals(1, Def.p2_nameID);
    }

    @Test
    public void j06_scoreSheet() {
        // The score sheet is screen state 2 and offers Back in place of Score. Back restores the
        // lane view, state 0, with Score and Help offered.
        readyToRoll();
        command("Score");
        waitFor("the score sheet", 2000, () -> Def.getScreenState() == 2 && offered("Back") != null
            && offered("Score") == null);
        command("Back");
        waitFor("the lane", 2000, () -> Def.getScreenState() == 0 && offered("Score") != null
            && offered("Help") != null);
    }

    @Test
    public void j07_soundInGame() {
        readyToRoll();
        // The * key toggles sound in the game as it does on the menu. The Media engine's private
        // fields show what it plays.
        press(STAR);
        waitFor("sound on", 2000, () -> Def.sound_on);
        Object engine = get(Media.class, "media");

        // A request with a lower priority than the tune playing is ignored, while one with equal
        // priority replaces it.
        Media.soundPlay(Def.MID_POWER, 5);
        assertEquals(Def.MID_POWER, getInt(engine, "lastPlayed"));
        assertTrue((Boolean) get(engine, "isPlaying"));
        Media.soundPlay(Def.MID_RACECAR, 4);
        assertEquals("a lower priority waits", Def.MID_POWER, getInt(engine, "lastPlayed"));
        Media.soundPlay(Def.MID_TURTLE, 5);
        assertEquals("an equal priority takes over", Def.MID_TURTLE, getInt(engine, "lastPlayed"));
        final Player turtle = ((Player[]) get(engine, "players"))[Def.MID_TURTLE];
        waitFor("the tune under way", 1500, () -> turtle.getMediaTime() > 0);

        // Turning sound off stops the tune and rewinds it to its start. With sound off, even a
        // priority-9 request plays nothing.
        press(STAR);
        waitFor("sound off and stopped", 2000, () -> !Def.sound_on && !(Boolean) get(engine, "isPlaying"));
        waitFor("the stopped tune back at its start", 2000, () -> turtle.getMediaTime() == 0);
        Media.soundPlay(Def.MID_POWER, 9);
        assertEquals(Def.MID_TURTLE, getInt(engine, "lastPlayed"));
        assertFalse((Boolean) get(engine, "isPlaying"));
    }

    @Test
    public void j08_pauseAndResume() throws Exception {
        final GameCanvas g = lane();
        readyToRoll();
        fire(7);
        // Pausing during the power meter freezes the loop, so power does not change over 300 ms.
        // startApp clears Def.pause, and the meter moves again on the same canvas.
        MIDletBridge.getMIDletAccess().pauseApp();
        sleep(100);
        int power = getInt(g, "power");
        sleep(300);
        assertEquals("the loop stands still", power, getInt(g, "power"));
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(Def.pause);
        waitFor("the loop moves again", 2000, () -> getInt(g, "power") != power);
        assertSame(g, current());
        // The paused roll is finished as a gutter ball so that the game can go on.
        meters(21000, 480, 22000);
        scored();

        // resumed on the high-score table after a game, the menu offers Start and Help, not Back
        choose(inGameHelp(), 6);
        // Help topic 6 has left the game for the menu. From the high-score table, a pause and
        // resume must bring back the menu itself, offering no Back.
        atMenu();
        final IntroCanvas m = intro();
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        waitFor("row 2", 2000, () -> getInt(m, "item") == 2);
        action(Canvas.FIRE);
        waitFor("the table", 2000, () -> mode() == 6 && offered("Back") != null);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        atMenu();
        assertNull(offered("Back"));

        // a new game with specials for the jobs that follow
        action(Canvas.UP);
        action(Canvas.UP);
        waitFor("row 0", 2000, () -> getInt(m, "item") == 0);
        // Two players are still set from j05, so Start leads through both character choices, each
        // taken with FIRE, to a new game with specials on.
        command("Start");
        waitFor("player 1's choice", 2000, () -> mode() == 4);
        action(Canvas.FIRE);
        waitFor("player 2's choice", 2000, () -> mode() == 5);
        action(Canvas.FIRE);
        waitFor("the lane", 5000, () -> current() == lane() && lane().gamestate == 5);
    }

    /**
     * Opens the in-game help, a List, from the start position.
     */
    private static javax.microedition.lcdui.List inGameHelp() {
        readyToRoll();
        command("Help");
        waitFor("the help list", 2000, () -> current() instanceof javax.microedition.lcdui.List);
        return (javax.microedition.lcdui.List) current();
    }

    private static void choose(javax.microedition.lcdui.List list, int topic) {
        // Selects a topic and sends the list's SELECT_COMMAND, as a device does when the player
        // picks an item.
        list.setSelectedIndex(topic, true);
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    @Test
    public void j09_specials() {
        // two gutter balls give the bumpers
        Playr p = player();
        // Gutter balls continue, up to eight of them, until the same bowler again has special 8,
        // the bumpers, selected. A head pin ball follows.
        for (int i = 0; i < 8 && !(player() == p && p.gimmick_selected == 8); i++) {
            gutterBall();
        }
        assertSame(p, player());
        assertEquals(8, p.gimmick_selected);
        headPinBall();

        // a fruit picked up gives the next roll its special
        boolean got = false;
        // A fruit counts only when it is up, on a first roll, with no special chosen and an index
        // other than 7. The ball is stood under it and thrown softly towards its side of the lane.
        // If the same bowler then gets a second roll, that roll must carry the fruit's special.
        // Any other roll is thrown into the gutter to move the game on.
        for (int i = 0; i < 30 && !got; i++) {
            readyToRoll();
            p = player();
            int fruit = getInt(GameCanvas.class, "fInx");
            if ((Boolean) get(lane(), "fruitActive") && p.roll_num == 0 && p.gimmick_selected == 0
                && fruit != 7) {
                int x = ((Vec2d) get(lane(), "fruitPos")).x;
                standAt(x);
                release(10000, x < 0 ? -480 : 480, 12544);
                scored();
                if (player() == p && p.roll_num == 1) {
                    readyToRoll();
                    assertEquals(fruit, p.gimmick_selected);
                    got = true;
                }
            } else {
                gutterBall();
            }
        }
        assertTrue("a fruit was picked up", got);

        // the moving fruit becomes, for name ID 2, one of the specials it may draw
        int id1 = Def.p1_nameID;
        int id2 = Def.p2_nameID;
        // Both players are set to character 2, and every entry of m_fruitTable is set to 7. The
        // fruit index read on each first roll must then be 2, 5 or 6. Three are collected, and the
        // character choices are put back afterwards.
        Def.p1_nameID = Def.p2_nameID = 2;
        for (int[] row : (int[][]) get(lane(), "m_fruitTable")) {
            Arrays.fill(row, 7);
        }
        List<Integer> swapped = new ArrayList<Integer>();
        while (swapped.size() < 3) {
            gutterBall();
            readyToRoll();
            if (player().roll_num == 0) {
                swapped.add(getInt(GameCanvas.class, "fInx"));
            }
        }
        Def.p1_nameID = id1;
        Def.p2_nameID = id2;
        assertTrue(swapped.toString(), Arrays.asList(2, 5, 6).containsAll(swapped));
    }

    @Test
    public void j10_inGameHelpAndQuit() {
        // The help list holds 7 topics. Topic 1 is shown in an Alert whose dismissal returns to
        // the list. Topic 6 quits to the menu and ends the lane's game thread.
        final javax.microedition.lcdui.List list = inGameHelp();
        assertEquals(7, list.size());
        choose(list, 1);
        waitFor("the topic", 2000, () -> current() instanceof Alert);
        assertTrue(((Alert) current()).getString().contains("Left/4 or Right/6"));
        display().commandAction(Alert.DISMISS_COMMAND, current());
        waitFor("the list again", 2000, () -> current() == list);

        choose(list, 6);
        atMenu();
        waitFor("the game loop ends", 2000, () -> !((Thread) get(lane(), "thread")).isAlive());
    }

    @Test
    public void j11_oneRoll() {
        atMenu();
        // With specials off, Start skips the character choice and goes straight to the lane, with
        // name IDs 4 and 5.
        action(Canvas.RIGHT);
        waitFor("specials off", 2000, () -> !Def.gimmicks_on);
        command("Start");
        waitFor("straight into the lane", 5000, () -> current() == lane() && lane().gamestate == 5);
        assertEquals(4, Def.p1_nameID);
        assertEquals(5, Def.p2_nameID);

        readyToRoll();
        standAt(0);
        release(21000, 0, 12544);
        // Screen state 1 is the top-down view at the pins, and game state 10 or 18 ends the roll.
        // The standing pins are counted there, before waiting for the score.
        waitFor("the top-down view at the pins", 10000, () -> Def.getScreenState() == 1);
        waitFor("the end of the roll", 30000, () -> lane().gamestate == 10 || lane().gamestate == 18);
        int down = 10 - Ball.pinsStanding();
        scored();
        assertTrue(down > 0);
        assertEquals(down, bowler(1).frames[0].first_roll_score);
    }

    /** Standard ten-pin scoring of the rolls a player's frames record. */
    private static int expectedTotal(Playr p) {
        List<Integer> rolls = new ArrayList<Integer>();
        // A frame stores pins down as running counts: second_roll_score holds both balls together,
        // so the second ball is the difference. A strike has no second ball.
        for (int i = 0; i < 9; i++) {
            Playr.Frame f = p.frames[i];
            rolls.add(f.first_roll_score);
            if (!f.strike) {
                rolls.add(f.second_roll_score - f.first_roll_score);
            }
        }
        Playr.Frame f = p.frames[9];
        rolls.add(f.first_roll_score);
        // In the tenth frame, a ball after a strike or a spare counts on its own; any other ball
        // is the difference from the ball before. A negative third_roll_score means there was no
        // third ball.
        int second = f.first_roll_score == 10 ? f.second_roll_score : f.second_roll_score - f.first_roll_score;
        rolls.add(second);
        if (p.third_roll_score >= 0) {
            boolean fresh = f.spare || (f.first_roll_score == 10 && f.second_roll_score == 10);
            rolls.add(fresh ? p.third_roll_score : p.third_roll_score - f.second_roll_score);
        }
        int total = 0;
        int r = 0;
        // Standard scoring walks the ball list. A strike adds the next two balls and moves on by
        // one, a spare adds the next ball, and an open frame adds its two balls. For balls 10, 3,
        // 4, frame one scores 17 and frame two adds 7 for a total of 24. Each running total must
        // match the frame's stored score.
        for (int frame = 0; frame < 10; frame++) {
            if (rolls.get(r) == 10) {
                total += 10 + rolls.get(r + 1) + rolls.get(r + 2);
                r += 1;
            } else if (rolls.get(r) + rolls.get(r + 1) == 10) {
                total += 10 + rolls.get(r + 2);
                r += 2;
            } else {
                total += rolls.get(r) + rolls.get(r + 1);
                r += 2;
            }
            assertEquals("frame " + (frame + 1), total, p.frames[frame].score);
        }
        return total;
    }

    @Test
    public void j12_wholeTwoPlayerGame() {
        // player 1 keeps to the gutter, player 2 aims every first ball at the head pin
        Playr p1 = bowler(1);
        Playr p2 = bowler(2);
        // Each distinct bowler and frame that comes up is recorded. The game started in j11
        // already has a roll behind it, so the list may start late, but it must be the tail of
        // 1:0, 2:0, 1:1 and so on up to 2:9.
        List<String> turns = new ArrayList<String>();
        while (lane().gamestate != 13) {
            readyToRollOrOver();
            if (lane().gamestate == 13) {
                break;
            }
            Playr p = player();
            String turn = p.id + ":" + p.frame;
            if (turns.isEmpty() || !turns.get(turns.size() - 1).equals(turn)) {
                turns.add(turn);
            }
            if (p == p2 && p.roll_num == 0) {
                headPinBall();
            } else {
                gutterBall();
            }
        }
        List<String> expected = new ArrayList<String>();
        for (int f = 0; f < 10; f++) {
            expected.add("1:" + f);
            expected.add("2:" + f);
        }
        assertTrue(turns.size() >= 19);
        assertEquals(expected.subList(20 - turns.size(), 20), turns);
        // The head pin ball thrown for player 1 in j11 keeps that score above 0, and player 2 must
        // score more.
        assertEquals(expectedTotal(p1), p1.score);
        assertEquals(expectedTotal(p2), p2.score);
        assertTrue(p2.score > p1.score && p1.score > 0);
    }

    private static void readyToRollOrOver() {
        // Game state 13 is game over, reached instead of the next roll after the last ball.
        waitFor("the next roll or the end", 60000, () -> lane().gamestate == 13
            || (lane().gamestate == 5 && current() == lane()));
        if (lane().gamestate == 5) {
            readyToRoll();
        }
    }

    /**
     * Fills in the high-score form: checks its title and the name it offers, then enters the name
     * and sends Done.
     */
    private static void enterName(String expectedDefault, String name) {
        waitFor("the name form", 5000, () -> current() instanceof Form);
        Form f = (Form) current();
        assertEquals("New High Score!", f.getTitle());
        TextField tb = (TextField) f.get(0);
        assertEquals(expectedDefault, tb.getString());
        tb.setString(name);
        command("Done");
    }

    @Test
    public void j13_gameOverAsksBothPlayersHigherFirst() throws Exception {
        int s1 = bowler(1).score;
        int s2 = bowler(2).score;
        waitFor("Back at game over", 10000, () -> offered("Back") != null);
        // Back at game over asks the higher scorer, player 2, first. The table ranks the scores,
        // and the record keeps both players' own names, in player order, after the three table
        // names.
        command("Back");
        enterName("Player2", "P2NAME");
        enterName("Player1", "P1NAME");
        atMenu();
        assertEquals(s2, Def.HighScore1);
        assertEquals("P2NAME", Def.HighScore1NameStr);
        assertEquals(s1, Def.HighScore2);
        assertEquals("P1NAME", Def.HighScore2NameStr);
        DataInputStream in = stored();
        in.readBoolean();
        assertEquals(s2, in.readInt());
        assertEquals(s1, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals("P2NAME", name(in));
        assertEquals("P1NAME", name(in));
        name(in);
        assertEquals("P1NAME", name(in));
        assertEquals("P2NAME", name(in));
    }

    @Test
    public void j14_highScoreTable() throws Exception {
        atMenu();
        final IntroCanvas m = intro();
        final int top = Def.HighScore1;
        assertTrue(top > 0);
        // The table opens from row 2 with FIRE. The * key asks for confirmation, offering Yes and
        // No but no Back.
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        waitFor("row 2", 2000, () -> getInt(m, "item") == 2);
        action(Canvas.FIRE);
        waitFor("the table", 2000, () -> mode() == 6 && offered("Back") != null);

        press(STAR);
        waitFor("are you sure", 2000, () -> mode() == 7 && offered("Yes") != null && offered("No") != null
            && offered("Back") == null);
        // No returns to the table untouched. Yes clears the table, shows mode 8 and saves the
        // zeros.
        command("No");
        assertEquals(6, mode());
        assertEquals(top, Def.HighScore1);

        press(STAR);
        waitFor("are you sure", 2000, () -> mode() == 7);
        command("Yes");
        assertEquals(8, mode());
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(Def.HighScore1, Def.HighScore2, Def.HighScore3));
        DataInputStream in = stored();
        in.readBoolean();
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(in.readInt(), in.readInt(), in.readInt()));
        action(Canvas.FIRE);
        waitFor("the table", 2000, () -> mode() == 6);
        command("Back");
        atMenu();

        // Still on row 2, RIGHT also opens the table, and FIRE closes it back to the menu.
        action(Canvas.RIGHT);
        waitFor("the table", 2000, () -> mode() == 6);
        action(Canvas.FIRE);
        atMenu();
        action(Canvas.UP);
        action(Canvas.UP);
        waitFor("row 0", 2000, () -> getInt(m, "item") == 0);
    }

    @Test
    public void j15_gameOverAsksOnceUnlessPlayerTwoLeads() {
        GameCanvas g = lane();
        Playr p1 = bowler(1);
        Playr p2 = bowler(2);

        // two players, player 1 ahead: only player 1 is asked
        Def.num_players = 2;
        // The scores and game over are set by hand and doBack is called directly. With player 1
        // ahead, only player 1 is asked and is offered that player's own name. The 30 tops the
        // table cleared in j14, and player 2's name is kept.
        p1.score = 30;
        p2.score = 20;
        g.gamestate = 13;
        g.doBack();
        enterName(Def.HighScoreUser1NameStr, "LEAD");
        atMenu();
        assertEquals(30, Def.HighScore1);
        assertEquals("LEAD", Def.HighScoreUser1NameStr);
        assertEquals("P2NAME", Def.HighScoreUser2NameStr);

        // one player: asked once
        Def.num_players = 1;
        // With one player scoring 40, the player is asked once and offered the name just entered.
        // 40 goes first and 30 moves to second.
        p1.score = 40;
        g.gamestate = 13;
        g.doBack();
        enterName("LEAD", "SOLO");
        atMenu();
        assertEquals(40, Def.HighScore1);
        assertEquals("SOLO", Def.HighScore1NameStr);
        assertEquals(30, Def.HighScore2);

        // a score below the table asks nothing
        p1.score = 0;
        // A score of 0 does not enter the table, so doBack returns to the menu with no form.
        g.gamestate = 13;
        g.doBack();
        atMenu();
        assertEquals("SOLO", Def.HighScoreUser1NameStr);
    }

    @Test
    public void j16_strikesAndSparesVibrateOnlyWithSoundOn() {
        final List<Object> buzz = new ArrayList<Object>();
        final Device device = DeviceFactory.getDevice();
        // The device is wrapped in a proxy that records the argument of each vibrate call and
        // passes every call on.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class[] {Device.class}, (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) {
                    buzz.add(args[0]);
                }
                return method.invoke(device, args);
            }));
        try {
            Playr p = new Playr(1);
            Ball.resetPins();
            // With every pin dead, the first ball is a strike and scoreRoll returns true. Only
            // with sound on does it vibrate, with 900.
            for (int i = 0; i < 10; i++) {
                Ball.pins[i].state = Def.PIN_DEAD;
            }
            Def.sound_on = false;
            assertTrue(p.scoreRoll(p.balls));
            assertEquals(0, buzz.size());

            Def.sound_on = true;
            p.reset();
            assertTrue(p.scoreRoll(p.balls));
            assertEquals(Arrays.asList((Object) 900), buzz);

            // A first ball that leaves pin 0 up and a second ball that takes it make a spare,
            // which vibrates with 550. vibratePlay(NONE) passes 0.
            p.reset();
            Ball.pins[0].state = Def.PIN_UPRIGHT;
            p.scoreRoll(p.balls);
            Ball.pins[0].state = Def.PIN_DEAD;
            p.roll_num = 1;
            p.scoreRoll(p.balls);
            assertTrue(p.frames[0].spare);
            assertEquals(Arrays.asList((Object) 900, 550), buzz);
            Media.vibratePlay(Media.NONE);
            assertEquals(Arrays.asList((Object) 900, 550, 0), buzz);
        } finally {
            // The device, sound and pins are restored even on failure, as later tests use them.
            DeviceFactory.setDevice(device);
            Def.sound_on = false;
            Ball.resetPins();
        }
    }

    @Test
    public void j17_storedNameLongerThanTheBufferStopsTheLoad() throws Exception {
        String before = Def.HighScore2NameStr;
        // The record is replaced by one whose second name claims 60 bytes. The scores and the
        // first name still load, but the second name does not, so it keeps its earlier value.
        RecordStore rs = RecordStore.openRecordStore(Def.GameName, false);
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            rs.deleteRecord(e.nextRecordId());
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeInt(77);
        out.writeInt(66);
        out.writeInt(55);
        out.writeInt(3);
        out.write("ABC".getBytes());
        out.writeInt(60);
        out.write(new byte[60]);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();

        Def.loadPreferences();
        assertEquals(Arrays.asList(77, 66, 55), Arrays.asList(Def.HighScore1, Def.HighScore2, Def.HighScore3));
        assertEquals("ABC", Def.HighScore1NameStr);
        assertEquals(before, Def.HighScore2NameStr);
    }

    @Test
    public void j18_helpTextWrapsToTheWidth() {
        start();
        String text = "Sound:\nPress * or arrow to toggle sound on and off.\n\nPlayer mode:\nChoose from 1 to 2 players.";
        // formatStringToScreen wraps the text to 80 pixels, and each line may pass that by at most
        // one widest character. Explicit line breaks and the blank line are kept. The words come
        // back unchanged once all breaks and runs of spaces are folded to single spaces.
        String wrapped = IntroCanvas.formatStringToScreen(text, 80);
        String[] lines = wrapped.split("\n", -1);
        Font f = Font.getDefaultFont();
        int widest = f.charWidth('W');
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], f.stringWidth(lines[i]) <= 80 + widest);
        }
        assertTrue(lines.length > 6);
        assertEquals("Sound:", lines[0]);
        assertEquals(text.replace('\n', ' ').replaceAll(" +", " ").trim(),
            wrapped.replace('\n', ' ').replaceAll(" +", " ").trim());
        assertTrue(wrapped.contains("off.\n\nPlayer mode:\n"));
    }

    @Test
    public void j19_destroyStopsTimersAndGameLoop() throws Exception {
        atMenu();
        action(Canvas.FIRE);
        waitFor("the lane", 5000, () -> current() == lane());
        Thread loop = (Thread) get(lane(), "thread");
        assertTrue(loop.isAlive());
        // FIRE from the menu opens the lane. By the time destroyApp returns, it must have stopped
        // the game thread and cleared the intro canvas's timer field tm.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertFalse(loop.isAlive());
        assertNull(get(intro(), "tm"));
    }
}
