/*
 * Checks the game's rules one at a time by stepping the world's tick() by hand after the loop is
 * stopped, and by calling private startup methods through reflection. game() builds a world of the
 * wanted difficulty, and save() and restore() send a record through saveState() and restore(). The
 * rules covered are turning, item popups, the wall breaker across wrapped edges, mirroring, level
 * layout, saving, the score table and options record, sound priority, and unpacking packed
 * pictures to PNG.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The rules that the jobs rest on, each on a newly started phone whose game loop is stopped.
public class GameRulesTest {

    Phone p;
    TarakanGame w;

    void game(int difficulty) throws Exception {
        p = new Phone();
        p.newGame("Easy");
        // The loop is stopped before the world is re-initialised, so afterwards only the tests'
        // own tick() calls change it.
        p.stop();
        w = p.world();
        // A fresh game of the wanted difficulty on the world newGame built, so the screens around
        // it stay those of a running game.
        w.initialize(128, 128, difficulty, p.app.inputs, p.app, null);
    }

    byte[] save() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w.saveState(new DataOutputStream(b));
        return b.toByteArray();
    }

    void restore(byte[] record) throws Exception {
        w.restore(new DataInputStream(new ByteArrayInputStream(record)), p.app.inputs, p.app);
    }

    /**
     * Finds a declared method with these exact parameter types and opens it; anything it throws
     * arrives wrapped in InvocationTargetException.
     */
    static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    @Test
    public void turnsWaitForTheCentreLinesAndWallsTurnThePlayer() throws Exception {
        game(0);
        // up pressed and let go half a cell before an opening upwards
        Phone.standAt(w, 5, 5, 0);
        // 8 pixels right of the centre. On Easy the player moves 1024 (4 pixels) a tick, so two
        // ticks take it from 47104 to 45056, the centre line, and the turn up comes on the third
        // tick: the request outlives the key's release.
        w.player.posX += 8 << 8;
        p.app.onKeyPressed(Canvas.KEY_NUM2);
        w.tick();
        p.app.onKeyReleased(Canvas.KEY_NUM2);
        w.tick();
        assertEquals(0, w.player.type);
        assertEquals((5 * 32 + 16) << 8, w.player.posX);
        w.tick();
        assertEquals(5, w.player.type);

        // a press towards a wall is not taken
        w.initialize(128, 128, 0, p.app.inputs, p.app, null);
        // Walls here are 1 left, 2 up, 4 right and 8 down; wall 2 closes the way up, so type stays
        // 0 and the player goes on left by 1024.
        Phone.standAt(w, 5, 5, 2);
        p.app.onKeyPressed(Canvas.KEY_NUM2);
        w.tick();
        assertEquals(0, w.player.type);
        assertEquals(((5 * 32 + 16) << 8) - 1024, w.player.posX);
        p.app.onKeyReleased(Canvas.KEY_NUM2);

        // blocked on the left with only the up wall: turns down and stays
        w.initialize(128, 128, 0, p.app.inputs, p.app, null);
        Phone.standAt(w, 5, 5, 1 | 2);
        w.tick();
        assertEquals(7, w.player.type);
        assertEquals((5 * 32 + 16) << 8, w.player.posX);
    }

    @Test
    public void anItemWaitsWhileAllFourPopupsAreBusy() throws Exception {
        game(0);
        Phone.standAt(w, 3, 3, 0x0F);
        // The record starts with the difficulty byte and the four-byte counter, so offset 5 opens
        // the first of four 18-byte blocks; each gets bytes 10 and 1 so all four popups read as
        // busy.
        byte[] record = save();
        for (int i = 0; i < 4; i++) {
            record[5 + i * 18] = 10;
            record[6 + i * 18] = 1;
        }
        restore(record);
        w.setItem(3, 3, 11);
        int counter = p.app.input.remaining;
        w.tick();
        // While they are busy the item stays and the counter does not rise; two ticks later it is
        // taken, and its +20 shows as at least +18, leaving room for counter steps.
        assertEquals(11, w.getItem(3, 3));
        assertTrue(p.app.input.remaining <= counter);
        w.tick();
        w.tick();
        assertEquals(0, w.getItem(3, 3));
        assertTrue(p.app.input.remaining >= counter + 18);
    }

    @Test
    public void theWallBreakerOpensBothSidesAcrossTheWrappedEdge() throws Exception {
        game(0);
        Phone.standAt(w, 0, 5, 0x0F);
        // Item 16 first gives type 8, which holds the player on the centre while item 13 is taken.
        w.setItem(0, 5, 16);
        w.tick();
        assertEquals(8, w.player.type);

        // Column 0 wraps to column 15: the cell gets a left wall only, and the last cell of the
        // row a right wall.
        w.tiles[5][0] = 1;
        w.tiles[5][15] |= 4;
        w.setItem(0, 5, 13);
        // tileBuffer is indexed row << 4 | column, so 5 << 4 is cell (0, 5); it must change and
        // match tileAt, and cell (0, 6) must match too.
        byte before = p.app.tileBuffer[5 << 4];
        w.tick();
        assertEquals(0, w.tiles[5][0] & 1);
        assertEquals(0, w.tiles[5][15] & 4);
        assertNotEquals(before, p.app.tileBuffer[5 << 4]);
        assertEquals(p.app.tileAt(0, 5), p.app.tileBuffer[5 << 4]);
        assertEquals(p.app.tileAt(0, 6), p.app.tileBuffer[6 << 4]);

        // Row 0 wraps to row 15 the same way: the up wall of (7, 0) and the down wall of (7, 15)
        // both go.
        Phone.standAt(w, 7, 0, 2);
        w.tiles[15][7] |= 8;
        w.setItem(7, 0, 13);
        w.tick();
        assertEquals(0, w.tiles[0][7] & 2);
        assertEquals(0, w.tiles[15][7] & 8);
    }

    @Test
    public void mirroringFlipsTheMapAndSwapsItsWalls() throws Exception {
        game(0);
        Set<Integer> seen = new HashSet<Integer>();
        // Re-initialises up to 200 times until all four mirroring values have come up; 2 and 3
        // flip columns, 1 and 3 flip rows.
        for (int run = 0; run < 200 && seen.size() < 4; run++) {
            w.initialize(128, 128, 0, p.app.inputs, p.app, null);
            int r = w.mirroring;
            seen.add(r);
            boolean flipX = r >= 2, flipY = (r & 1) != 0;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int b = w.baseTiles[y][x], m = b & 0xF0;
                    // Flipping columns swaps left (1) and right (4), flipping rows swaps up (2)
                    // and down (8), and the high nibble stays. Example: base 0x41 with columns
                    // flipped becomes 0x44 at column 15 - x.
                    m |= flipX ? (b & 1) << 2 | (b & 4) >> 2 : b & 5;
                    m |= flipY ? (b & 2) << 2 | (b & 8) >> 2 : b & 10;
                    int mx = flipX ? 15 - x : x, my = flipY ? 15 - y : y;
                    // Only the low byte of each tile takes part.
                    assertEquals(m, w.tiles[my][mx] & 0xFF);
                }
            }
        }
        assertEquals(4, seen.size());
    }

    @Test
    public void levelsStartAndEndOnTheMarkedCellsWithTheItemsOfTheirDifficulty() throws Exception {
        game(0);
        // Per difficulty, the most of each item 11 to 17 allowed; every row sums to 42.
        int[][] counts = {{12, 4, 6, 8, 5, 3, 4}, {10, 5, 6, 7, 5, 4, 5}, {8, 6, 4, 10, 4, 6, 4}};
        for (int d = 0; d < 3; d++) {
            Set<Integer> starts = new HashSet<Integer>(), exits = new HashSet<Integer>();
            for (int run = 0; run < 150; run++) {
                w.initialize(128, 128, d, p.app.inputs, p.app, null);
                // the counter starts anew, whatever the last game left
                assertEquals(new int[] {150, 200, 150}[d], p.app.input.remaining);
                int sx = w.player.posX >> 13, sy = w.player.posY >> 13;
                assertEquals(0x40, w.getCell(sx, sy) & 0xF0);
                assertEquals(0, w.getItem(sx, sy));
                assertEquals(0x20, w.getCell(w.goalX, w.goalY) & 0xF0);
                assertEquals(19, w.getItem(w.goalX, w.goalY));
                boolean flipX = w.mirroring >= 2, flipY = (w.mirroring & 1) != 0;
                // Start and exit are mapped back through the mirroring, so over 150 runs the
                // unmirrored cells must come from exactly five choices each.
                starts.add((flipY ? 15 - sy : sy) * 16 + (flipX ? 15 - sx : sx));
                exits.add((flipY ? 15 - w.goalY : w.goalY) * 16 + (flipX ? 15 - w.goalX : w.goalX));
                int[] found = new int[7];
                int total = 0;
                for (int y = 0; y < 16; y++)
                    for (int x = 0; x < 16; x++)
                        if (w.getItem(x, y) >= 11 && w.getItem(x, y) <= 17) {
                            found[w.getItem(x, y) - 11]++;
                            total++;
                        }
                // the start and exit cells may each have taken one item away
                assertTrue(total >= 40);
                for (int t = 0; t < 7; t++) assertTrue(found[t] <= counts[d][t]);
            }
            assertEquals(5, starts.size());
            assertEquals(5, exits.size());
        }
    }

    @Test
    public void aSavedGameComesBackWhole() throws Exception {
        game(2);
        w.tick();
        byte[] record = save();
        // The record may be shorter than getRecordSize(), which bounds it rather than fixing it.
        assertTrue(record.length <= w.getRecordSize());
        w.initialize(128, 128, 0, p.app.inputs, p.app, null);
        w.tick();
        // Restoring over an Easy game that has run a tick must give back the same bytes, the base
        // time 80 of Hard and phase 2 from initialize().
        restore(record);
        assertArrayEquals(record, save());
        assertEquals(80, w.getBaseTime());
        assertEquals(2, w.getPhase());
    }

    @Test
    public void scoresStayInOrderAndTheSpareEntryIsNotKept() throws Exception {
        p = new Phone();
        Class<?>[] types = {String.class, int.class};
        call(p.app, "insertScore", types, "a", 50);
        call(p.app, "insertScore", types, "b", 10);
        call(p.app, "insertScore", types, "c", 30);
        // d comes after c with the same score yet is placed before it, so a new entry goes ahead
        // of older ones of equal value.
        call(p.app, "insertScore", types, "d", 30);
        String[] names = (String[]) Phone.get(p.app, "scoreNames");
        int[] values = (int[]) Phone.get(p.app, "scoreValues");
        assertArrayEquals(new String[] {"a", "d", "c", "b"}, java.util.Arrays.copyOf(names, 4));
        assertArrayEquals(new int[] {50, 30, 30, 10}, java.util.Arrays.copyOf(values, 4));
        // Six scores of 20 fill ten places, 50, 30, 30, six 20s and 10, so the lowest kept is 10.
        for (int i = 0; i < 6; i++) call(p.app, "insertScore", types, "e", 20);
        assertEquals(10, call(p.app, "lowestScore", new Class<?>[0]));
        // Below that, f lands in the eleventh slot, names[10], which lowestScore() ignores and
        // buildStoreBytes() leaves out.
        call(p.app, "insertScore", types, "f", 5);
        assertEquals("f", names[10]);
        assertEquals(10, call(p.app, "lowestScore", new Class<?>[0]));
        byte[] block = (byte[]) call(p.app, "buildStoreBytes", new Class<?>[0]);
        assertFalse(new String(block, "UTF-8").contains("f"));
    }

    @Test
    public void theOptionsRecordHasAFixedSizeAndRefusesTooLongNames() throws Exception {
        p = new Phone();
        byte[] block = (byte[]) call(p.app, "buildStoreBytes", new Class<?>[0]);
        // The options record is always 6 * 18 + 10 * 22 + 3 = 331 bytes.
        assertEquals(6 * 18 + 10 * 22 + 3, block.length);
        // eight characters of three UTF-8 bytes each in every name
        String name = "\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d";
        // Filling both name tables with 24-byte names overflows the fixed record, so
        // buildStoreBytes() throws.
        java.util.Arrays.fill((String[]) Phone.get(p.app, "scoreNames"), name);
        java.util.Arrays.fill((String[]) Phone.get(p.app, "recordNames"), name);
        try {
            call(p.app, "buildStoreBytes", new Class<?>[0]);
            fail();
        } catch (InvocationTargetException e) {
            assertEquals("Option data are too long", e.getCause().getMessage());
        }
    }

    @Test
    public void aSoundPlaysWhenItOutranksOrOutlastsTheQueuedOne() throws Exception {
        p = new Phone();
        p.stop();
        startup a = p.app;
        a.frameTime = 1000;
        // melody 9 (rank 8) runs for 1000 ms
        a.pendingMelody = 9;
        a.acceptPendingMelody();
        assertEquals(9, a.queuedMelody);
        // 1000 now plus the 1000 ms of melody 9 sets the end to 2000.
        assertEquals(2000, a.soundEndTime);
        // the same sound again in the same frame is kept
        a.pendingMelody = 9;
        a.acceptPendingMelody();
        // Neither taken again nor dropped: pendingMelody stays 9.
        assertEquals(9, a.pendingMelody);
        // a lower one is dropped while it runs
        a.pendingMelody = 5;
        a.acceptPendingMelody();
        assertEquals(-1, a.pendingMelody);
        assertEquals(9, a.queuedMelody);
        // a higher one takes over
        a.pendingMelody = 10;
        a.acceptPendingMelody();
        assertEquals(10, a.queuedMelody);
        // once that has run out, any sound plays
        a.frameTime = 3000;
        a.pendingMelody = 0;
        a.acceptPendingMelody();
        assertEquals(0, a.queuedMelody);
    }

    @Test
    public void aPackedPictureUnpacksToThePngItWasMadeFrom() throws Exception {
        p = new Phone();
        int width = 40, height = 40;
        // Four palette colours of three bytes and three alpha entries; index 3 has no entry, so
        // PNG treats it as opaque and the expectation below uses 255.
        byte[] palette = {0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255};
        byte[] alpha = {(byte) 255, (byte) 128, 0};
        // Each row is one filter byte, left 0 for no filter, then 40 index bytes; the seeded
        // Random gives the same indices every run.
        byte[] rows = new byte[height * (width + 1)];
        java.util.Random rnd = new java.util.Random(1);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) rows[y * (width + 1) + 1 + x] = (byte) rnd.nextInt(4);
        Deflater z = new Deflater();
        z.setInput(rows);
        z.finish();
        byte[] idat = new byte[4000];
        int n = z.deflate(idat);
        // deflate() returns how many bytes it wrote into the 4000-byte buffer; the test needs at
        // least 128.
        assertTrue(n >= 128);

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The leading short is the size of the PNG to come: 8 signature, 25 header chunk, 12 + 12
        // palette, 12 + 3 alpha, 12 + n data and 12 end.
        o.writeShort(8 + 25 + (12 + 12) + (12 + 3) + (12 + n) + 12);
        // Then a 0 byte, width, height, and bit depth 8 in the high nibble with colour type 3,
        // indexed, in the low one.
        o.write(new byte[] {0, (byte) width, (byte) height, (byte) (8 << 4 | 3)});
        // Each chunk follows as a tag byte and its length: tag 1 with 12 palette bytes, tag 3 with
        // 3 alpha bytes.
        o.write(new byte[] {1, 12});
        o.write(palette);
        o.write(new byte[] {3, 3});
        o.write(alpha);
        // The data chunk, tag 2, writes its length in two bytes with 0x80 set in the first; n >> 8
        // is the high part.
        o.write(new byte[] {2, (byte) (0x80 | n >> 8), (byte) n});
        o.write(idat, 0, n);
        // With true unpackImage returns the PNG bytes; with false, below, it returns an Image.
        byte[] png = (byte[]) p.app.unpackImage(new DataInputStream(new ByteArrayInputStream(b.toByteArray())), true);

        // every chunk's CRC holds
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png));
        // Past the 8-byte signature each chunk is a length, the type and data that the CRC covers,
        // then the CRC.
        in.skipBytes(8);
        while (in.available() > 0) {
            // 4 + length covers the type field and the data, whose CRC32 must equal the stored
            // int.
            byte[] chunk = new byte[4 + in.readInt()];
            in.readFully(chunk);
            CRC32 crc = new CRC32();
            crc.update(chunk);
            assertEquals((int) crc.getValue(), in.readInt());
        }
        java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        Image decoded = (Image) p.app.unpackImage(new DataInputStream(new ByteArrayInputStream(b.toByteArray())), false);
        int[] argb = new int[width * height];
        decoded.getRGB(argb, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = rows[y * (width + 1) + 1 + x];
                // Expected ARGB from the palette index: alpha from the alpha table for indices 0
                // to 2 and 255 for 3, then the palette's three colour bytes.
                int expect = (i < 3 ? alpha[i] & 0xFF : 255) << 24 | (palette[i * 3] & 0xFF) << 16
                           | (palette[i * 3 + 1] & 0xFF) << 8 | palette[i * 3 + 2] & 0xFF;
                // The ImageIO decoder and the MIDP Image from unpackImage must both give these
                // pixels.
                assertEquals(expect, img.getRGB(x, y));
                assertEquals(expect, argb[y * width + x]);
            }
        }
    }
}
