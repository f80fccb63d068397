/*
 * Holds one sprite's position, type and animation counters, and steps the animation once a frame
 * through animate() after setup() has fixed its mode, length and step. writeTo() and readFrom()
 * carry the saved fields in one fixed order, so the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// One sprite of the world: position in fixed point (8 fraction bits), type, and its animation.
public class Actor {

    public boolean active;
    public int type;
    public int extra;
    public int posX;
    public int posY;
    public int animFrame;

    private int anim;        // 1: the animation plays once, 0: it loops
    private int animCount;
    private int animDelta;

    public Actor(int id) {
    }

    public void setup(int anim, int state, int width, int height, int animCount, int frame,
                      int animDelta) {
        this.anim = anim;
        this.animCount = animCount;
        this.animDelta = animDelta;
        animFrame = frame;
    }

    // Nothing in the game tests a hit, so the hitbox is not kept.
    public void setBounds(int x, int y, int w, int h) {
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    // Called once a frame. A looping animation steps and wraps; a play-once animation steps up to
    // its last frame and answers true on the frame after that one was shown.
    public boolean animate() {
        if (anim == 0) {
            // Looping wrap: with animCount 4 and animDelta 1, frame 3 becomes (3 + 1) % 4 = 0;
            // animCount must not be zero here, or % throws ArithmeticException.
            animFrame = (animFrame + animDelta) % animCount;
            return false;
        }
        // With animCount 4 and animDelta 3, the first call moves frame 0 to 3 and answers false;
        // the next call finds 3 >= 3 and answers true.
        if (animFrame >= animCount - 1) return true;
        animFrame = Math.min(animFrame + animDelta, animCount - 1);
        return false;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeBoolean(active);
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeInt(extra);
        out.writeInt(animFrame);
    }

    public void readFrom(DataInputStream in) throws IOException {
        active = in.readBoolean();
        posX = in.readInt();
        posY = in.readInt();
        extra = in.readInt();
        animFrame = in.readInt();
    }
}
