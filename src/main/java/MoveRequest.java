// The move request that the world reads each tick.
public class MoveRequest {

    /**
     * Filled by InputSource.update() each tick; InputState puts its key bits here.
     */
    public int action;
}
