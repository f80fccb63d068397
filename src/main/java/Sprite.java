/*
 * Draws one frame of a horizontal strip by clipping to the frame's rectangle and shifting the
 * whole image left, and draws numbers using frames as digits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A strip of equal frames side by side in one image.
public class Sprite {

    public final int width;
    public final int height;
    private final Image image;
    private final int frames;

    // Every caller passes false for the flag.
    public Sprite(Image image, int frames, boolean flag) {
        this.image = image;
        this.frames = frames;
        width = image.getWidth() / frames;
        height = image.getHeight();
    }

    public Sprite(Image image, int frames) {
        this(image, frames, false);
    }

    // A frame past the strip's end wraps to its start.
    public void draw(Graphics g, int x, int y, int frame) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // With width 10 and 5 frames, frame 7 gives 7 % 5 = 2, so the strip is drawn at x - 20 and
        // only its third frame falls inside the clip.
        g.drawImage(image, x - (frame % frames) * width, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    // Draws value with that many digits, leading zeros included, one frame a digit.
    public void draw(Graphics g, int x, int y, int digits, int value, int radix) {
        // Digits go right to left: value 42 in 3 digits of radix 10 draws 2, then 4, then a
        // leading 0; digits past the count are dropped.
        for (int i = digits - 1; i >= 0; i--) {
            draw(g, x + i * width, y, value % radix);
            value /= radix;
        }
    }
}
