// The keys held down: 1 left, 2 right, 4 up, 8 down, 16 fire.
public class InputState extends InputSource {

    public int bits;

    public InputState(int bits) {
        this.bits = bits;
    }

    public void update(GameBase game, MoveRequest out) {
        // Copies the bit set as it stands, so two keys held give both bits.
        out.action = bits;
    }
}
