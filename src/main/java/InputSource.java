// Where the world gets its moves from; it also keeps the time counter.
public abstract class InputSource {

    /**
     * The time counter; changeTime() either replaces it or adds a signed amount, so a negative
     * amount counts down.
     */
    public int remaining;

    public abstract void update(GameBase game, MoveRequest out);

    // Adds amount to the counter, or sets it to amount.
    public void changeTime(int amount, boolean set) {
        if (set) remaining = amount;
        else remaining += amount;
    }
}
