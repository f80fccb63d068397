/*
 * Launches the startup MIDlet in MicroEmulator's headless mode and gives tests a way to control
 * and inspect it. The constructor lists the threads running startup.run before and after launch,
 * and takes the new one as this game's loop. Tests then send keys, commands and list choices
 * through onPhone, so that each runs on the display's serial thread. They read or change private
 * state through the reflective get and set helpers. newGame and win chain these steps in the order
 * the menus require, and stop hands control of the world to the test.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless mode and drives it as the phone does.
class Phone {

    final startup app;
    final Thread loop;

    Phone(String... extra) throws Exception {
        // The extra arguments come first and the MIDlet class name last; for example, one extra
        // argument gives an array of four.
        String[] args = new String[extra.length + 3];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--appclassloader";
        args[extra.length + 1] = "system";
        args[extra.length + 2] = "startup";
        // This snapshot is subtracted below, so loop threads left hanging by earlier phones are
        // not taken for this one.
        Set<Thread> before = loops();
        Headless.main(args);
        // The cast throws if the current MIDlet is not a startup.
        app = (startup) MIDletBridge.getCurrentMIDlet();
        waitState(1);
        Set<Thread> loops = loops();
        loops.removeAll(before);
        // This throws NoSuchElementException if no new loop thread has appeared by state 1.
        loop = loops.iterator().next();
    }

    void waitState(int state) throws Exception {
        waitFor(() -> app.state == state);
        // waitFor returns quietly when it times out, so this second check is what makes a timeout
        // fail the test.
        if (app.state != state) throw new AssertionError("state " + app.state + ", not " + state);
    }

    // Waits up to ten seconds for the condition, since the phone's threads move on at their own pace.
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each sleep, and 400 sleeps of 25 ms give the ten
        // seconds. An exception thrown by the condition is passed on to the caller.
        for (int i = 0; i < 400 && !condition.call(); i++) Thread.sleep(25);
    }

    // A field of o, or a static one of the class o.
    static Object get(Object o, String name) throws Exception {
        // Field.get ignores its object argument for a static field, so passing the Class itself
        // works. The loop walks up through the superclasses until the name is found.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    // Stops the game loop, so that only the test moves the world.
    void stop() throws Exception {
        set(app, "running", false);
        // The join gives up after ten seconds without an error, since the loop may never end.
        loop.join(10000);
    }

    // The threads running a game loop: a stopped phone's loop may hang in a repaint for good.
    static Set<Thread> loops() {
        Set<Thread> loops = new HashSet<>();
        // A thread counts as a loop if startup.run appears anywhere on its stack, not only at the
        // top.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : t.getValue())
                if (f.getClassName().equals("startup") && f.getMethodName().equals("run")) loops.add(t.getKey());
        return loops;
    }

    static void set(Object o, String name, Object value) throws Exception {
        // Unlike get, this looks only at o's own class, never its superclasses, and needs an
        // instance rather than a Class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    // Puts the player on the centre of cell (x, y) and gives the cell these walls.
    static void standAt(TarakanGame w, int x, int y, int walls) {
        // Cells are 32 units wide and positions carry 8 fraction bits; for example, x = 2 gives
        // (64 + 16) << 8 = 20480.
        w.player.setPosition((x * 32 + 16) << 8, (y * 32 + 16) << 8);
        w.tiles[y][x] = (short) walls;
    }

    TarakanGame world() throws Exception {
        return (TarakanGame) get(app, "world");
    }

    Displayable screen() {
        return app.currentScreen;
    }

    int screenId() throws Exception {
        return (Integer) get(app, "currentScreenId");
    }

    // Runs the call on the phone's event thread, where the phone delivers keys and commands after
    // the screen changes and drawing already queued, and waits for it.
    void onPhone(Runnable call) throws Exception {
        // The one-element array carries any failure out of the lambda to the test thread.
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        // A timeout here is not reported; only a thrown failure is rethrown.
        done.await(10, TimeUnit.SECONDS);
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
    }

    // On the title, as a user does, once it is drawn.
    void press(int key) throws Exception {
        // Other states are not held back; the press and release are delivered together in one
        // event.
        waitFor(() -> app.state != 1 || app.menuReady);
        onPhone(() -> {
            app.onKeyPressed(key);
            app.onKeyReleased(key);
        });
    }

    // The command with this label on the current screen, as the phone's soft key sends it.
    void command(String label) throws Exception {
        // getCommands is called through reflection; the first command whose label matches exactly
        // is used.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Displayable d = screen();
        for (Object o : (Vector<?>) m.invoke(d)) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                onPhone(() -> app.commandAction(c, d));
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    // Selects an entry of the current list by its text.
    void select(String text) {
        List l = (List) screen();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(text)) {
                // This only moves the selection; it runs on the calling thread and sends no
                // command.
                l.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in " + l.getTitle());
    }

    // Selects an entry of the current list and presses select on it.
    void choose(String text) throws Exception {
        select(text);
        Displayable d = screen();
        // SELECT_COMMAND is the command a List sends when an entry is picked.
        onPhone(() -> app.commandAction(List.SELECT_COMMAND, d));
    }

    // The texts of the current form, a line each, with its text fields left out.
    String text() {
        Form f = (Form) screen();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof StringItem) b.append(((StringItem) f.get(i)).getText()).append('\n');
        return b.toString();
    }

    // Empties the form's name field and confirms it.
    void enterEmptyName() throws Exception {
        Form f = (Form) screen();
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof TextField) ((TextField) f.get(i)).setString("");
        command("OK");
    }

    void newGame(String difficulty) throws Exception {
        // The title key, then New game, then the difficulty must come in this order, ending at
        // state 4.
        press(53);
        choose("New game");
        choose(difficulty);
        waitState(4);
        // The canvas clears held keys as it comes up, so a test's own key waits for it.
        Object canvas = get(app, "gameCanvas");
        waitFor(() -> Display.getDisplay(app).getCurrent() == canvas);
    }

    void exitUnderPlayer() throws Exception {
        TarakanGame w = world();
        synchronized (w) {
            // Shifting by 13 takes off the 8 fraction bits and the 32-unit cell; 20480 >> 13 gives
            // cell 2. The world's lock is held so that code locking the world sees both
            // coordinates change together.
            w.goalX = (w.player.posX >> 13) & 15;
            w.goalY = (w.player.posY >> 13) & 15;
        }
    }

    // Puts the exit under the player and waits for Game over.
    void win() throws Exception {
        exitUnderPlayer();
        waitState(6);
        // The tick count must pass 10 on the state 6 screen before the key is sent.
        waitFor(() -> (Integer) get(app, "tick") > 10);
        press(53);
        waitState(5);
    }
}
