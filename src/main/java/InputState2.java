// The move request that the world reads each tick.
public class InputState2 {

    public int action;
}
