/*
 * Keeps what every game world shares: the difficulty, the phase, the input sources whose first
 * entry holds the time counter, and a static link to the running startup through which sound
 * events and tile changes pass. initialize() starts each game in phase 2. saveState() writes a
 * difficulty byte and the counter before the subclass's save(), and restore() reads them back in
 * that order before load().
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

// Base of the game world: difficulty, phase, the input sources, the random source and the save
// record. It hands game events and tile changes on to the running startup.
public abstract class GameBase {

    /**
     * Static, so all worlds share the startup from the last initialize(); queueSound() and
     * applyTileAt() need one to have run.
     */
    private static startup app;
    private static final Random rnd = new Random();

    // phase: 2 playing, 3 a lost round, 4 the end; 0 while paused
    public int mode;
    protected int nextState;
    protected InputSource[] inputs;
    // null in a new game; tick() sets it when the exit is reached
    protected InputSource[] winner;
    private int level;
    private int mapX;
    private int mapY;

    public boolean initialize(int mapX, int mapY, int level, InputSource[] inputs,
                              startup app, String hiScore) {
        this.mapX = mapX;
        this.mapY = mapY;
        this.level = level;
        this.inputs = inputs;
        GameBase.app = app;
        winner = null;
        // The subclass adds the new game's counter to zero.
        inputs[0].changeTime(0, true);
        setState(2);
        return true;
    }

    public int getDifficulty() {
        return level;
    }

    public void setState(int n) {
        mode = n;
        nextState = n;
    }

    public int getPhase() {
        return mode;
    }

    public InputSource[] getWinner() {
        return winner;
    }

    public void reset() {
        setState(2);
    }

    public void pause() {
        setState(0);
    }

    // 0..n inclusive
    public int random(int n) {
        // n must be 0 or more, since Random.nextInt throws IllegalArgumentException for a bound
        // below 1.
        return rnd.nextInt(n + 1);
    }

    public static void queueSound(int event) {
        app.queueSound(event);
    }

    public static void applyTileAt(int x, int y) {
        app.applyTileAt(x, y);
    }

    public void init() {
        createObjects();
    }

    public void dispose() {
        releaseObjects();
    }

    public void saveState(DataOutputStream out) throws IOException {
        out.writeByte(level);
        out.writeInt(inputs[0].remaining);
        save(out);
    }

    // initialize() sets up the difficulty with its frame time and counter pace, then the counter
    // and load() bring back the saved game.
    public void restore(DataInputStream in, InputSource[] inputs, startup app) throws IOException {
        // Reuses mapX and mapY from the earlier initialize(), which zeroes the counter; the saved
        // counter is set only after it, or it would be wiped.
        initialize(mapX, mapY, in.readByte(), inputs, app, null);
        inputs[0].changeTime(in.readInt(), true);
        load(in);
    }

    public abstract boolean createObjects();

    public abstract void releaseObjects();

    // The record holds the difficulty byte, the counter and what save() writes.
    public abstract int getRecordSize();

    public abstract void save(DataOutputStream dos) throws IOException;

    public abstract void load(DataInputStream dis) throws IOException;
}
