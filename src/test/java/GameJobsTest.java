/*
 * Drives the game as a player would, through key presses, menu choices and commands on a Phone,
 * and checks each visible job: the title and its melody, the demo, new games, steering, items,
 * winning, the menu, saving and loading, scores, options, language and exit. Tests that change the
 * world while the loop may be running hold the world's lock, and several wait on the loop with
 * Phone.waitFor before asserting. One test also loads the pictures through a second startup whose
 * resource streams return only a few bytes a read.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLConnection;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

// One test a job of the game, each on a newly started phone.
public class GameJobsTest {

    /**
     * Reads the clip's private playing field by reflection; the tests poll it with waitFor, since
     * it changes while the loop runs.
     */
    static boolean playing(Melody m) throws Exception {
        return (Boolean) Phone.get(m.clip, "playing");
    }

    static byte[] saved(TarakanGame w) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Holds the world's lock while writing, as the other tests do whenever the loop may be
        // running, so the record comes from one state.
        synchronized (w) {
            w.saveState(new DataOutputStream(b));
        }
        return b.toByteArray();
    }

    // From a running game: menu, Saved games, Save game, New save, an empty name.
    static void saveNew(Phone p) throws Exception {
        p.press(Canvas.KEY_STAR);
        p.choose("Saved games");
        p.choose("Save game");
        p.select("New save");
        p.command("OK");
        p.enterEmptyName();
    }

    // A startup whose resource streams hand out a few bytes a read, as a stream may, with a canvas of
    // its own that is never shown. It is made without its constructor, which would register it with
    // the phone.
    static Object readingInPieces() throws Exception {
        // Classes whose names start with startup, inner ones such as startup$GameCanvas included,
        // are defined again in this loader from the parent's class files; all others come from the
        // parent, so Image and the other library types stay the same classes and instanceof checks
        // across the two startups hold.
        ClassLoader app = startup.class.getClassLoader();
        ClassLoader pieces = new ClassLoader(app) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("startup")) return super.loadClass(name, resolve);
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                try {
                    URLConnection u = app.getResource(name + ".class").openConnection();
                    // The whole class file is read in one readFully, sized by the connection's
                    // content length.
                    byte[] b = new byte[u.getContentLength()];
                    new DataInputStream(u.getInputStream()).readFully(b);
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                // Class.getResourceAsStream of a class defined here asks this loader, so every
                // resource the second startup reads passes through this filter.
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Caps each bulk read at 7 bytes; FilterInputStream.read(byte[]) also
                        // lands here, so loading succeeds only if the reading code keeps going
                        // until it has every byte it needs.
                        return super.read(b, off, Math.min(len, 7));
                    }
                };
            }
        };
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        Class<?> c = pieces.loadClass("startup");
        // allocateInstance creates the object with all fields at their defaults and no constructor
        // run.
        Object app2 = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c);
        // The inner canvas takes its outer startup as constructor argument, so it is built for the
        // new instance and stored in that instance's gameCanvas field.
        Constructor<?> canvas = pieces.loadClass("startup$GameCanvas").getDeclaredConstructor(c);
        canvas.setAccessible(true);
        Phone.set(app2, "gameCanvas", canvas.newInstance(app2));
        return app2;
    }

    @Test
    public void startLoadsAndShowsTheTitleWithItsMelody() throws Exception {
        Phone p = new Phone();
        assertTrue(Display.getDisplay(p.app).getCurrent() instanceof Canvas);
        // The title melody, melodies[7], is polled until it plays.
        Phone.waitFor(() -> playing(p.app.melodies[7]));
        assertTrue(playing(p.app.melodies[7]));

        // every picture loads whole from a stream that hands out its bytes in pieces
        Object app2 = readingInPieces();
        // loadImages is private, so it is called by reflection on the second startup with the same
        // resource path.
        Method load = app2.getClass().getDeclaredMethod("loadImages", String.class);
        load.setAccessible(true);
        load.invoke(app2, "/res/images.bin");
        Object[] loaded = (Object[]) Phone.get(p.app, "resources");
        Object[] inPieces = (Object[]) Phone.get(app2, "resources");
        // Each picture from the piecewise stream must be an Image of the same width and height as
        // the one the phone's own startup loaded.
        for (int i = 0; i < loaded.length; i++) {
            assertTrue(inPieces[i] instanceof Image);
            assertEquals(((Image) loaded[i]).getWidth(), ((Image) inPieces[i]).getWidth());
            assertEquals(((Image) loaded[i]).getHeight(), ((Image) inPieces[i]).getHeight());
        }
    }

    @Test
    public void keyOnTheTitleOpensTheMenuAndBackReturns() throws Exception {
        Phone p = new Phone();
        // Key 0 on the title opens the menu, screen id 160 titled Menu; Back then gives state 1
        // with no current screen.
        p.press(Canvas.KEY_NUM0);
        assertEquals(160, p.screenId());
        assertEquals("Menu", p.screen().getTitle());
        p.command("Back");
        assertEquals(1, p.app.state);
        assertNull(p.app.currentScreen);
    }

    @Test
    public void demoStartsOnTheTitleEndsAndGivesWayToAKey() throws Exception {
        Phone p = new Phone();
        // Setting the private tick to 299 makes the demo start on the loop's next steps, which
        // waitState(2) awaits; the world then runs in mode 2 and its player moves on its own.
        Phone.set(p.app, "tick", 299);
        p.waitState(2);
        TarakanGame w = p.world();
        assertEquals(2, w.mode);
        int x = w.player.posX, y = w.player.posY;
        Phone.waitFor(() -> x != w.player.posX || y != w.player.posY);
        assertTrue(x != w.player.posX || y != w.player.posY);
        // tick 149 leads back to state 1, then 299 starts the demo again for the key check.
        Phone.set(p.app, "tick", 149);
        p.waitState(1);
        Phone.set(p.app, "tick", 299);
        p.waitState(2);
        // The loop is stopped first: when it checks the world just after the key paused it, it
        // ends the demo and closes the menu again.
        p.stop();
        // A key during the demo opens the menu, state 7 on screen 160, and Back from there returns
        // to state 1.
        p.press(Canvas.KEY_NUM5);
        assertEquals(7, p.app.state);
        assertEquals(160, p.screenId());
        p.command("Back");
        assertEquals(1, p.app.state);
    }

    @Test
    public void newGameSetsUpTheMazeAndTheCounterRuns() throws Exception {
        Phone p = new Phone();
        // Normal starts the counter at 200, as the rules test for difficulty 1 also expects.
        p.newGame("Normal");
        TarakanGame w = p.world();
        synchronized (w) {
            assertEquals(200, p.app.input.remaining);
            // Shifting the 8-fraction-bit position right by 13 divides by 256 and by the 32-pixel
            // cell; & 15 wraps it into the 16 by 16 maze. Example: posX 45056, that is (5 * 32 +
            // 16) << 8, gives cell 5.
            int cx = (w.player.posX >> 13) & 15, cy = (w.player.posY >> 13) & 15;
            // The start cell carries 0x40 in its high nibble, the exit cell 0x20 and item 19.
            assertEquals(0x40, w.getCell(cx, cy) & 0xF0);
            assertEquals(0x20, w.getCell(w.goalX, w.goalY) & 0xF0);
            assertEquals(19, w.getItem(w.goalX, w.goalY));
            // The player sets off at once: no item on its way may change the counter.
            for (int x = 0; x < 16; x++)
                for (int y = 0; y < 16; y++)
                    if (w.getItem(x, y) != 19) w.setItem(x, y, 0);
        }
        // The counter drops below 200 only once the loop has stepped it, so the test waits rather
        // than checking at once.
        Phone.waitFor(() -> p.app.input.remaining < 200);
        assertTrue(p.app.input.remaining < 200);
    }

    @Test
    public void keysSteerThePlayerAndTheViewFollows() throws Exception {
        Phone p = new Phone();
        p.newGame("Easy");
        TarakanGame w = p.world();
        int y;
        synchronized (w) {
            // facing left again, as a new round starts, whatever the loop did since the start
            w.reset();
            int cx = (w.player.posX >> 13) & 15, cy = (w.player.posY >> 13) & 15;
            // Puts the player on the centre of its cell, where a turn is taken.
            w.player.setPosition((cx * 32 + 16) << 8, (cy * 32 + 16) << 8);
            // Clearing the low nibble removes the walls of this cell and of the one above; (cy -
            // 1) & 15 wraps row 0 to row 15.
            w.tiles[cy][cx] &= ~0xF;
            w.tiles[(cy - 1) & 15][cx] &= ~0xF;
            // Up is pressed and ticks run by hand under the lock: the first gives type 5, the
            // second type 1 and moves posY up by exactly w.speed.
            p.app.onKeyPressed(Canvas.KEY_NUM2);
            w.tick();
            assertEquals(5, w.player.type);
            w.tick();
            assertEquals(1, w.player.type);
            y = w.player.posY;
            assertEquals(((cy * 32 + 16) << 8) - w.speed, y);
            p.app.onKeyReleased(Canvas.KEY_NUM2);
        }
        // After the key is let go the player goes on upwards, which the loop shows by lowering
        // posY further.
        Phone.waitFor(() -> w.player.posY < y);
        assertTrue(w.player.posY < y);
        // still, so that no tick moves the player between the drawing and the check
        p.stop();
        p.app.repaint();
        // After a repaint the drawn camera row matches viewY().
        assertEquals(p.app.viewY(), p.app.cameraY);

        // a cell changed outside the view leaves the drawn map as it is
        int col = (w.player.posX >> 13) + 8, row = w.player.posY >> 13;
        // i & 15 and i >> 4 walk all 256 cells, so item 11 at the chosen cell is the only item
        // left.
        for (int i = 0; i < 256; i++) w.setItem(i & 15, i >> 4, 0);
        w.setItem(col & 15, row & 15, 11);
        // scrollTo redraws the map image for the current view before the pixels are taken, so
        // before and after compare one drawing.
        p.app.scrollTo(p.app.viewX(), p.app.viewY());
        Image map = (Image) Phone.get(p.app, "mapImage");
        int[] before = new int[map.getWidth() * map.getHeight()], after = before.clone();
        map.getRGB(before, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
        p.app.applyTileAt(col, row);
        map.getRGB(after, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
        assertArrayEquals(before, after);
    }

    @Test
    public void eachItemTakesEffectWithItsSound() throws Exception {
        Phone p = new Phone();
        p.newGame("Easy");
        TarakanGame w = p.world();
        // item, melody; the stun comes first and holds the player on the centre
        int[][] items = {{16, 6}, {11, 2}, {14, 1}, {12, 4}, {15, 0}, {13, 5}, {17, 3}};
        synchronized (w) {
            for (int[] item : items) {
                int cx = (w.player.posX >> 13) & 15, cy = (w.player.posY >> 13) & 15;
                // Item 13 gets walls 0x0B, three walls, so a bit count of 2 afterwards means it
                // opened exactly one; every other item gets all four walls, 0x0F.
                Phone.standAt(w, cx, cy, item[0] == 13 ? 0x0B : 0x0F);
                w.setItem(cx, cy, item[0]);
                // no counter step on this tick
                w.frameCount = 1;
                // The counter is read after frameCount is set, so the difference seen comes from
                // the item alone: +20 for item 11 and -10 for item 14.
                int counter = p.app.input.remaining;
                w.tick();
                assertEquals(0, w.getItem(cx, cy));
                assertEquals(item[1], p.app.queuedMelody);
                switch (item[0]) {
                    case 11: assertEquals(counter + 20, p.app.input.remaining); break;
                    case 14: assertEquals(counter - 10, p.app.input.remaining); break;
                    // Item 12 leaves speed at 512 and item 15 at 2048; the steering test shows the
                    // player moving by speed each tick.
                    case 12: assertEquals(512, w.speed); break;
                    case 15: assertEquals(2048, w.speed); break;
                    case 13: assertEquals(2, Integer.bitCount(w.getCell(cx, cy) & 0xF)); break;
                    case 16: assertEquals(8, w.player.type); break;
                    case 17: assertTrue(w.flashing); break;
                }
            }
        }
    }

    @Test
    public void reachingTheExitEndsTheGameAndARecordGoesInTheTable() throws Exception {
        Phone p = new Phone();
        p.newGame("Easy");
        // With the exit under the player, the loop ends the game with melody 9, then state 6 with
        // outcome 2.
        p.exitUnderPlayer();
        Phone.waitFor(() -> playing(p.app.melodies[9]));
        assertTrue(playing(p.app.melodies[9]));
        p.waitState(6);
        assertEquals(2, Phone.get(p.app, "outcome"));
        // The key is pressed only once tick is past 10; it then leads to state 5, whose text shows
        // the score.
        Phone.waitFor(() -> (Integer) Phone.get(p.app, "tick") > 10);
        p.press(Canvas.KEY_NUM5);
        p.waitState(5);
        int score = (Integer) Phone.get(p.app, "score");
        assertTrue(score > 100);
        assertEquals("Score " + score + "\n", p.text());
        p.command("Record");
        assertEquals(241, p.screenId());
        // An empty name is entered; the table, screen 221, lists it first as Player with the score
        // on the next line, indented by four spaces.
        p.enterEmptyName();
        assertEquals(221, p.screenId());
        assertTrue(p.text().startsWith("1.Player\n    " + score + "\n"));
        p.command("OK");
        assertEquals(1, p.app.state);
    }

    @Test
    public void menuInAGameContinuesTheSameGame() throws Exception {
        Phone p = new Phone();
        p.newGame("Hard");
        TarakanGame w = p.world();
        // The tiles array and goal are kept to show that Continue resumes this very maze;
        // assertSame checks the array was not replaced.
        short[][] tiles = w.tiles;
        int goal = w.goalX * 16 + w.goalY;
        // # opens the menu during a game, state 7, whose first entry is Continue; choosing it
        // gives state 4.
        p.press(Canvas.KEY_POUND);
        assertEquals(7, p.app.state);
        List menu = (List) p.screen();
        assertEquals("Continue", menu.getString(0));
        p.choose("Continue");
        assertEquals(4, p.app.state);
        assertSame(tiles, w.tiles);
        assertEquals(goal, w.goalX * 16 + w.goalY);
    }

    @Test
    public void aRunningGameSavesAsNewAndOverwrites() throws Exception {
        Phone p = new Phone();
        // Before any game, Saved games offers Load game first; two Backs leave that list and the
        // menu.
        p.press(Canvas.KEY_NUM5);
        p.choose("Saved games");
        assertEquals("Load game", ((List) p.screen()).getString(0));
        p.command("Back");
        p.command("Back");
        p.newGame("Easy");
        saveNew(p);
        assertEquals(160, p.screenId());
        p.choose("Saved games");
        p.choose("Save game");
        // Saving over the entry named Game asks first, on screen 110; Yes returns to the menu.
        p.select("Game");
        p.command("OK");
        assertEquals(110, p.screenId());
        p.command("Yes");
        assertEquals(160, p.screenId());
        p.choose("Saved games");
        p.choose("Load game");
        // After a new save and an overwrite the load list holds one entry, so overwriting adds no
        // record.
        assertEquals(1, ((List) p.screen()).size());
    }

    @Test
    public void loadingResumesTheSavedGame() throws Exception {
        Phone p = new Phone();
        p.press(Canvas.KEY_NUM5);
        p.choose("Saved games");
        p.choose("Load game");
        assertEquals("No records\n", p.text());
        p.command("Back");
        p.command("Back");
        p.command("Back");
        p.newGame("Hard");
        TarakanGame w = p.world();
        p.press(Canvas.KEY_STAR);
        // The record is taken while the menu holds the game; only its length is compared after the
        // load.
        byte[] record = saved(w);
        // a row away from the player, which no tick after the load changes
        int far = ((w.player.posY >> 13) + 8) & 15;
        short[] row = w.tiles[far].clone();
        // The goal is packed as goalX * 16 + goalY so one int compares both coordinates.
        int goal = w.goalX * 16 + w.goalY;
        p.command("Back");
        saveNew(p);
        // The game ran between Back and the save, but stands still in the menu since.
        int counter = p.app.input.remaining;
        synchronized (w) {
            // The world is changed after the save, so the load must bring back the row, the goal
            // and the counter.
            w.tiles[far][3] = 0;
            w.goalX ^= 1;
            p.app.input.remaining += 50;
        }
        p.choose("Saved games");
        p.choose("Load game");
        p.choose("Game");
        // After loading, the record written has the same length, difficulty 2 and getBaseTime()
        // 80, as Hard sets.
        p.waitState(4);
        synchronized (w) {
            assertEquals(record.length, saved(w).length);
            assertEquals(2, w.getDifficulty());
            assertArrayEquals(row, w.tiles[far]);
            assertEquals(goal, w.goalX * 16 + w.goalY);
            // as saved, or one counter step of Hard after it
            int lost = counter - p.app.input.remaining;
            assertTrue(lost == 0 || lost == 3);
            assertEquals(80, w.getBaseTime());
        }
    }

    @Test
    public void highScoresFromTheMenuCanBeCleared() throws Exception {
        Phone p = new Phone();
        p.newGame("Easy");
        // win() ends the game so that Record is offered, as in the exit test.
        p.win();
        p.command("Record");
        p.enterEmptyName();
        p.command("OK");
        p.press(Canvas.KEY_NUM5);
        p.choose("High scores");
        assertTrue(p.text().startsWith("1.Player\n"));
        // Clear asks first; Yes leaves the table on screen 221 showing No records.
        p.command("Clear");
        p.command("Yes");
        assertEquals(221, p.screenId());
        assertEquals("No records\n", p.text());
    }

    @Test
    public void soundAndBacklightOptionsTakeEffect() throws Exception {
        Phone p = new Phone();
        p.press(Canvas.KEY_NUM5);
        p.choose("Sound");
        p.select("Off");
        p.command("Back");
        p.choose("Backlight");
        p.select("On");
        p.command("Back");
        // LCDLight's static lit field follows the Backlight option at once, on and off.
        assertTrue((Boolean) Phone.get(com.samsung.util.LCDLight.class, "lit"));
        p.choose("Backlight");
        p.select("Off");
        p.command("Back");
        assertFalse((Boolean) Phone.get(com.samsung.util.LCDLight.class, "lit"));
        p.command("Back");
        p.newGame("Easy");
        TarakanGame w = p.world();
        int cx, cy;
        synchronized (w) {
            cx = (w.player.posX >> 13) & 15;
            cy = (w.player.posY >> 13) & 15;
            // With sound off an item under the player is still taken and its sound request
            // handled, yet no melody may play.
            Phone.standAt(w, cx, cy, 0x0F);
            w.setItem(cx, cy, 17);
        }
        // taken, and its sound request handled by the loop
        Phone.waitFor(() -> {
            synchronized (w) {
                return w.getItem(cx, cy) == 0 && p.app.pendingMelody < 0;
            }
        });
        assertEquals(0, w.getItem(cx, cy));
        // Every melody clip is checked, since with sound off none may start.
        for (Melody m : p.app.melodies) assertFalse(playing(m));
    }

    @Test
    public void languageChangesTheMenusAtOnce() throws Exception {
        Phone p = new Phone();
        p.press(Canvas.KEY_NUM5);
        p.choose("Language");
        // Choosing Deutsch relabels the open screen at once: its title becomes Sprache, Back
        // becomes Zurück, and that leads to Menü.
        p.choose("Deutsch");
        assertEquals("Sprache", p.screen().getTitle());
        p.command("Zurück");
        assertEquals("Menü", p.screen().getTitle());
    }

    @Test
    public void exitReturnsFromAGameAndEndsFromTheTitle() throws Exception {
        Phone p = new Phone();
        p.newGame("Easy");
        // * opens the menu in a game; its Exit asks Quit to the title? and Yes gives state 1. From
        // the title, Exit asks Exit the game? and Yes clears running.
        p.press(Canvas.KEY_STAR);
        p.choose("Exit");
        assertEquals("Quit to the title?\n", p.text());
        p.command("Yes");
        assertEquals(1, p.app.state);
        p.press(Canvas.KEY_NUM5);
        p.choose("Exit");
        assertEquals("Exit the game?\n", p.text());
        p.command("Yes");
        assertFalse((Boolean) Phone.get(p.app, "running"));
    }

    @Test
    public void optionsScoresAndSavesLastPastARestart() throws Exception {
        // Deletes the file store under the home directory so records from earlier runs cannot leak
        // in; both phones below use that file store through --rms file.
        File store = new File(System.getProperty("user.home"), ".microemulator");
        delete(store);
        Phone p = new Phone("--rms", "file");
        p.newGame("Easy");
        saveNew(p);
        p.command("Back");
        p.press(Canvas.KEY_STAR);
        p.choose("Exit");
        p.command("Yes");
        p.newGame("Easy");
        p.win();
        p.command("Record");
        p.enterEmptyName();
        p.command("OK");
        p.press(Canvas.KEY_NUM5);
        p.choose("Sound");
        p.select("Off");
        p.command("Back");
        p.choose("Language");
        p.choose("Deutsch");
        p.command("Zurück");
        p.choose("Beenden");
        p.command("Ja");
        // A second Phone on the same store must start with sound off, German menus, the Player
        // score and the saved Game loadable.
        Phone q = new Phone("--rms", "file");
        assertFalse((Boolean) Phone.get(q.app, "soundOn"));
        q.press(Canvas.KEY_NUM5);
        assertEquals("Menü", q.screen().getTitle());
        q.choose("Bestenliste");
        assertTrue(q.text().startsWith("1.Player\n"));
        q.command("Zurück");
        q.choose("Spielstände");
        q.choose("Spiel laden");
        q.choose("Game");
        q.waitState(4);
    }

    /**
     * Deletes depth first; listFiles returns null for a plain file or a missing path, so those are
     * simply deleted.
     */
    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) delete(c);
        f.delete();
    }
}
