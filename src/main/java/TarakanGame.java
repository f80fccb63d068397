/*
 * Runs a single-player maze game on a 16x16 grid of cells, each a short holding wall bits, start
 * and goal markers and an item id. initialize mirrors a base layout, scatters items and picks the
 * start and goal cells. tick then reads input each frame, moves the player actor, applies the item
 * under it once it is centered on a cell, checks for the goal and counts time down. Player motion
 * is a state machine over actor types: moving types 0..3, turning types 4..7 that become moving
 * types when their animation ends, a waiting type 8 and type 9, whose finished animation costs a
 * life. Four popup actors show time changes from items, and save and load write and read one fixed
 * sequence of actor records, counters and the tile grid.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Maze game: the player's actor moves through a 16x16 walled grid,
// picks up items placed on the cells and has to reach the exit cell.
public class TarakanGame extends GameBase {

    // =====================================================================
    //  Constants / fields
    // =====================================================================

    private static int mapWidth; // map size in fixed point (<< 8)
    /**
     * Set with mapWidth in initialize; both are static, so all instances share the last values
     * written. Here they only place the player at the map center before generateLevel moves it to
     * a start cell.
     */
    private static int mapHeight;

    /**
     * Filled by inputs[0].update each tick; a nonzero action replaces the queued direction mask.
     */
    public MoveRequest input;

    // 16x16 grids: wall bits 1/2/4/8 in the low nibble, cell markers in bits 4-7,
    // item id in the high byte
    public byte[][] baseTiles;
    /**
     * Indexed [y][x]. Bits 1, 2, 4 and 8 are the left, top, right and bottom walls as movePlayer
     * tests them, 32 marks a goal candidate and 64 a start candidate. A wall between two cells is
     * stored on both, so useTile clears each wall in a pair of clearWall calls.
     */
    public short[][] tiles = new short[16][16];

    /**
     * Cell under the player, recomputed at the start of each movePlayer from the position before
     * that frame's step; useTile and the goal check in tick read it afterwards.
     */
    public int cellX;
    public int cellY;
    /**
     * Goal cell chosen in generateLevel; reaching it ends the game in tick.
     */
    public int goalX;
    public int goalY;

    /**
     * Added to the 8-bit fixed point position each frame, so 1024 is 4 pixels. 32-pixel cells
     * divide evenly by 2, 4 and 8, and useTile and movePlayer change speed only while the player
     * is centered, so every step sequence lands exactly on the next center.
     */
    public int speed;                                 // 1024 = 1x, 512 = slow, 2048 = fast
    /**
     * Set by item 17 for flashTimer frames; cleared in movePlayer when the timer runs out.
     */
    public boolean flashing;
    public int mirroring;                             // 0..3, current mirroring mode of the map
    /**
     * Frames left in the waiting type 8 started by item 16.
     */
    public int delay;
    /**
     * Shared by the slow and fast items, so picking either restarts it at 200 and replaces the
     * other's speed.
     */
    public int slowTimer;
    public int flashTimer;

    private int baseTime;                             // per-level base value
    private int countdownInterval;                    // frames between periodic addTime(-1) calls
    /**
     * Bits 1, 2, 4 and 8 ask for left, right, up and down. A bit stays set until its turn is
     * taken, so a press made between centers acts at the next center.
     */
    private int pendingMask;                          // queued movement direction bitmask

    // saved state
    public int lives;
    /**
     * Ticks since initialize; every countdownInterval ticks one unit of time is taken away.
     */
    public int frameCount;
    public int elapsed;
    /**
     * Set per level in initialize (50, 40 or 30); like elapsed it is only saved and restored in
     * this class.
     */
    public int limit;


    // sprite actors
    public Actor player;
    /**
     * Each stores the scaled time change from addTime in extra; useTile switches it off once its
     * animation ends.
     */
    public Actor[] popups;                            // 4 time popups, activated with type 10

    // =====================================================================
    //  Actor type table  (11 entries * 8 ints)
    //   0:width 1:height 2:hitbox_w 3:hitbox_h 4:animCount 5:animDelta
    //   6:state 7:anim
    // =====================================================================
    private static final int[] ACTOR_TYPES = {
        0x1000, 0x0A00, 0x1000, 0x0A00, 2, 1, 0, 0x0000,
        0x0A00, 0x1000, 0x0A00, 0x1000, 2, 1, 0, 0x0000,
        0x1000, 0x0A00, 0x1000, 0x0A00, 2, 1, 0, 0x0000,
        0x0A00, 0x1000, 0x0A00, 0x1000, 2, 1, 0, 0x0000,
        0x1000, 0x1000, 0x1000, 0x1000, 1, 1, 0, 0x0001,
        0x1000, 0x1000, 0x1000, 0x1000, 1, 1, 0, 0x0001,
        0x1000, 0x1000, 0x1000, 0x1000, 1, 1, 0, 0x0001,
        0x1000, 0x1000, 0x1000, 0x1000, 1, 1, 0, 0x0001,
        0x1000, 0x1000, 0x1000, 0x1000, 7, 1, 0, 0x0000,
        0x1000, 0x1000, 0x1000, 0x1000, 5, 1, 0, 0x0001,
        0x2400, 0x2400, 0x2400, 0x2400, 5, 2, 0, 0x0001
    };

    /**
     * Items left per type index while generateLevel runs; only entries 0..6 are filled, so entry 7
     * stays 0 and is never chosen.
     */
    private static int[] typeCounts = new int[8];


    // =====================================================================
    //  Item / cell accessors
    // =====================================================================
    public int getCell(int x, int y) {
        // Coordinates wrap with & 15, so -1 reads index 15 and 16 reads 0; the item and wall
        // helpers wrap the same way. The result is the whole short, walls, markers and item
        // together.
        return tiles[y & 15][x & 15];
    }

    // set item id into high byte
    public void setItem(int x, int y, int item) {
        x &= 15;
        y &= 15;
        // Keeps the low byte of walls and markers and replaces the high byte: item 19 on a cell
        // with walls 0x05 gives 0x1305.
        tiles[y][x] = (short) ((tiles[y][x] & 0x0FF) | (item << 8));
    }

    public int getItem(int x, int y) {
        // Returns the high byte; 0 means no item.
        return tiles[y & 15][x & 15] >> 8;
    }

    // clear a wall bitmask
    public void clearWall(int x, int y, int mask) {
        x &= 15;
        y &= 15;
        // Clears only bits of this one cell; the neighbor's matching wall needs its own call.
        tiles[y][x] = (short) (tiles[y][x] & ~mask);
    }

    // =====================================================================
    //  Actor activation helpers
    // =====================================================================
    private void deactivate(Actor a) {
        a.active = false;
    }

    /**
     * Each type owns eight consecutive ints of ACTOR_TYPES starting at typ * 8, so type 10 reads
     * offsets 80..87. Sizes use the position fixed point: 0x1000 is 16 pixels and 0x0A00 is 10, so
     * horizontal types 0 and 2 are 16 by 10 and vertical types 1 and 3 are 10 by 16.
     */
    private void activate(Actor a, int typ) {
        a.type = typ;
        int o = typ * 8;
        int width = ACTOR_TYPES[o++];
        int height = ACTOR_TYPES[o++];
        int hbW = ACTOR_TYPES[o++];
        int hbH = ACTOR_TYPES[o++];
        int animCnt = ACTOR_TYPES[o++];
        int animDelta = ACTOR_TYPES[o++];
        int state = ACTOR_TYPES[o++];
        int anim = ACTOR_TYPES[o++];

        a.setup(anim, state, width, height, animCnt, 0, animDelta);
        // Centers the hitbox in the sprite; every row has hitbox equal to size, so both offsets
        // come out 0.
        a.setBounds((width - hbW) >> 1, (height - hbH) >> 1, hbW, hbH);
        a.active = true;
    }

    /**
     * Returns the first inactive popup in index order, or null when all four are busy;
     * generateLevel also uses it as a condition for placing items.
     */
    private Actor findFreePopup() {
        for (int i = 0; i < 4; ++i)
            if (!popups[i].active) return popups[i];
        return null;
    }

    // =====================================================================
    //  Tile effect processing (per frame)
    // =====================================================================
    private void useTile() {
        int alignedX = 0, alignedY = 0;
        // Drops the 8 fraction bits and keeps 9, a pixel in 0..511 across 16 cells of 32.
        int pX = (player.posX >> 8) & 0x1FF;
        int pY = (player.posY >> 8) & 0x1FF;

        // A cell boundary lies 16 pixels before each center and a step is at most 8, so when the
        // player reaches a center, cellX and cellY from movePlayer already name that cell: moving
        // right at 4 pixels from 44 (cell 1) reaches 48 = 1 * 32 + 16.
        int item = getItem(cellX, cellY);

        if (pX == cellX * 32 + 16) alignedX = 1;
        if (pY == cellY * 32 + 16) alignedY = 1;

        // Any type 10 actor whose animation has ended is switched off here, before the item check.
        for (int i = 0; i < 4; ++i) {
            Actor b = popups[i];
            if ((!b.active) || (!b.animate())) continue;
            switch (b.type) {
                case 10:
                    deactivate(b);
                    continue;
                default:
                    continue;
            }
        }

        // Items apply only with the player exactly on the center on both axes; an empty cell
        // leaves without calling applyTileAt.
        if (item <= 0 || (alignedX == 0) || (alignedY == 0)) return;

        // Ids 11..17 are the ones generateLevel places; the goal's 19 and any other id match no
        // case but still reach applyTileAt below.
        switch (item) {
            case 16:
                // Saves the current type in extra and switches to waiting type 8; movePlayer
                // counts delay down from 30 and then restores the saved type.
                delay = 30;
                player.extra = player.type;
                activate(player, 8);
                setItem(cellX, cellY, 0);
                GameBase.queueSound(1);
                break;
            case 11: {
                // With all four popups busy the item is not taken and stays on the cell.
                Actor b = findFreePopup();
                if (b != null) {
                    activate(b, 10);
                    b.setPosition(player.posX, player.posY);
                    b.extra = addTime(20);
                    setItem(cellX, cellY, 0);
                    GameBase.queueSound(5);
                }
                break;
            }
            case 14: {
                Actor b = findFreePopup();
                if (b != null) {
                    activate(b, 10);
                    b.setPosition(player.posX, player.posY);
                    // As item 11 but negative: -10, -20 or -30 depending on difficulty.
                    b.extra = addTime(-10);
                    setItem(cellX, cellY, 0);
                    GameBase.queueSound(10);
                }
                break;
            }
            case 13: { // wall-breaker
                int cx = cellX, cy = cellY;
                // The low nibble is the set of walls around the cell. With one wall, that wall
                // goes; with two or three, the low bit of random(32) picks one of two; 0 and 15
                // match no case, so nothing is removed, though the item is still used up. Each
                // removal also clears the facing wall of the neighbor, e.g. dropping this bottom
                // (8) clears the top (2) of the cell below.
                switch (getCell(cx, cy) & 0xF) {
                    case 8:
                        clearWall(cx, cy, 8);
                        // On row 15 the cell below wraps to row 0.
                        clearWall(cx, cy + 1, 2);
                        break;
                    case 2:
                        clearWall(cx, cy, 2);
                        clearWall(cx, cy - 1, 8);
                        break;
                    case 1:
                        clearWall(cx, cy, 1);
                        clearWall(cx - 1, cy, 4);
                        break;
                    case 4:
                        clearWall(cx, cy, 4);
                        clearWall(cx + 1, cy, 1);
                        break;
                    case 3: {
                        int r = random(32) & 1;
                        if (r == 0) {
                            clearWall(cx, cy, 2);
                            clearWall(cx, cy - 1, 8);
                        } else {
                            clearWall(cx, cy, 1);
                            clearWall(cx - 1, cy, 4);
                        }
                        break;
                    }
                    case 6: {
                        int r = random(32) & 1;
                        if (r == 0) {
                            clearWall(cx, cy, 4);
                            clearWall(cx + 1, cy, 1);
                        } else {
                            clearWall(cx, cy, 2);
                            clearWall(cx, cy - 1, 8);
                        }
                        break;
                    }
                    case 5:
                    case 7:
                    // Left and right both present: only a side wall is removed, never the top of 7
                    // or the bottom of 13.
                    case 13: {
                        int r = random(32) & 1;
                        if (r == 0) {
                            clearWall(cx, cy, 4);
                            clearWall(cx + 1, cy, 1);
                        } else {
                            clearWall(cx, cy, 1);
                            clearWall(cx - 1, cy, 4);
                        }
                        break;
                    }
                    case 9: {
                        int r = random(32) & 1;
                        if (r == 0) {
                            clearWall(cx, cy, 8);
                            clearWall(cx, cy + 1, 2);
                        } else {
                            clearWall(cx, cy, 1);
                            clearWall(cx - 1, cy, 4);
                        }
                        break;
                    }
                    case 12: {
                        int r = random(32) & 1;
                        if (r == 0) {
                            clearWall(cx, cy, 4);
                            clearWall(cx + 1, cy, 1);
                        } else {
                            clearWall(cx, cy, 8);
                            clearWall(cx, cy + 1, 2);
                        }
                        break;
                    }
                    case 10:
                    case 11:
                    // Top and bottom both present: only one of those two is removed.
                    case 14: {
                        int r = random(32) & 1;
                        if (r == 0) {
                            clearWall(cx, cy, 2);
                            clearWall(cx, cy - 1, 8);
                        } else {
                            clearWall(cx, cy, 8);
                            clearWall(cx, cy + 1, 2);
                        }
                        break;
                    }
                }
                // Used up whether or not a wall was removed.
                setItem(cellX, cellY, 0);
                GameBase.queueSound(9);
                break;
            }
            case 12: // speed-down
                speed = 512;
                slowTimer = 200;
                setItem(cellX, cellY, 0);
                GameBase.queueSound(7);
                break;
            case 15: // speed-up
                speed = 2048;
                slowTimer = 200;
                setItem(cellX, cellY, 0);
                GameBase.queueSound(8);
                break;
            case 17:
                // Only starts the effect; movePlayer counts flashTimer down and clears the flag.
                flashing = true;
                flashTimer = 200;
                setItem(cellX, cellY, 0);
                GameBase.queueSound(6);
                break;
        }
        // >> 13 turns a fixed point position into a cell index, the same cell the alignment test
        // above used.
        GameBase.applyTileAt(player.posX >> 13, player.posY >> 13);
    }

    // =====================================================================
    //  Move the player
    // =====================================================================
    private boolean movePlayer(int dirMask) {
        int px = player.posX;
        int py = player.posY;

        int pX = (px >> 8) & 0x1FF;
        int pY = (py >> 8) & 0x1FF;
        // Updates the cellX and cellY that useTile and tick read after this call.
        cellX = pX / 32;
        cellY = pY / 32;
        int alignedX = 0, alignedY = 0;
        if (pX == cellX * 32 + 16) alignedX = 1;
        if (pY == cellY * 32 + 16) alignedY = 1;

        // Wall bits of the current cell; walls are only tested at its center.
        int cell = getCell(cellX, cellY);

        // Types 4..7 are the turning forms of directions 0..3 (left, up, right, down). Once the
        // actor's animation ends, each switches to the matching moving type. Type 9 makes this
        // method return false, which tick() counts as a lost life.
        if (player.animate()) {
            switch (player.type) {
                case 4:
                    activate(player, 0);
                    break;
                case 5:
                    activate(player, 1);
                    break;
                case 6:
                    activate(player, 2);
                    break;
                case 7:
                    activate(player, 3);
                    break;
                case 9:
                    return false;
                default:
                    break;
            }
        }

        // Input turns only moving types 0..3: horizontally when centered vertically, vertically
        // when centered horizontally. Left wins over right and up over down, and a side blocked by
        // a wall keeps its bit queued. Example: mask 4 on a cell without a top wall while centered
        // horizontally starts turning type 5 and clears bit 4.
        switch (player.type) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (alignedY != 0) {
                    if ((dirMask & 1) != 0) {
                        if ((cell & 1) == 0) {
                            setDirection(0);
                            pendingMask &= ~1;
                        }
                    } else if ((dirMask & 2) != 0) {
                        if ((cell & 4) == 0) {
                            setDirection(2);
                            pendingMask &= ~2;
                        }
                    }
                }
                if (alignedX != 0) {
                    if ((dirMask & 4) != 0) {
                        if ((cell & 2) == 0) {
                            setDirection(1);
                            pendingMask &= ~4;
                        }
                    } else if ((dirMask & 8) != 0) {
                        if ((cell & 8) == 0) {
                            setDirection(3);
                            pendingMask &= ~8;
                        }
                    }
                }
            break;
            }
        }

        // Speed returns to 1024 only once slowTimer is 0 and the player is on a center; sound 3 is
        // queued only if speed actually changes.
        if (slowTimer > 0) {
            --slowTimer;
        } else if (alignedX != 0 && alignedY != 0) {
            if (speed != 1024) GameBase.queueSound(3);
            speed = 1024;
        }

        // Between centers a moving type steps without any wall test. On a center a blocked step
        // picks a turn on the other axis: moving left with only a top wall (cell & 0xA == 2) turns
        // down, with only a bottom wall up, and with both or neither at random.
        switch (player.type) {
            case 0: // moving left
                if (alignedX != 0) {
                    if ((cell & 1) == 0) {
                        px -= speed;
                    } else {
                        switch (cell & 0xA) {
                            case 2:
                                setDirection(3);
                                break;
                            case 8:
                                setDirection(1);
                                break;
                            default:
                                // With both side walls the random turn faces another wall and the
                                // next blocked check turns again: in dead end 0xB (left, top,
                                // bottom) moving left turns up or down, is blocked, and then turns
                                // right.
                                turnTo(1, 3);
                                break;
                        }
                    }
                } else
                    px -= speed;
                break;

            case 1: // moving up
                if (alignedY != 0) {
                    if ((cell & 2) == 0) {
                        py -= speed;
                    } else {
                        switch (cell & 5) {
                            case 1:
                                setDirection(2);
                                break;
                            case 4:
                                setDirection(0);
                                break;
                            default:
                                turnTo(0, 2);
                                break;
                        }
                    }
                } else
                    py -= speed;
                break;

            case 2: // moving right
                if (alignedX != 0) {
                    if ((cell & 4) == 0) {
                        px += speed;
                    } else {
                        switch (cell & 0xA) {
                            case 2:
                                setDirection(3);
                                break;
                            case 8:
                                setDirection(1);
                                break;
                            default:
                                turnTo(1, 3);
                                break;
                        }
                    }
                } else
                    px += speed;
                break;

            case 3: // moving down
                if (alignedY != 0) {
                    if ((cell & 8) == 0) {
                        py += speed;
                    } else {
                        switch (cell & 5) {
                            case 1:
                                setDirection(2);
                                break;
                            case 4:
                                setDirection(0);
                                break;
                            default:
                                turnTo(0, 2);
                                break;
                        }
                    }
                } else py += speed;
            // Turning types stand still until the animation check above makes them moving types;
            // case 3 falls through to here.
            case 4:
            case 5:
            case 6:
            case 7:
                break;
            case 8: // waits, then returns to the previous type
                // Input is ignored while waiting because the turn switch handles only types 0..3.
                if (delay > 0)
                    --delay;
                else {
                    activate(player, player.extra);
                    GameBase.queueSound(2);
                }
                break;
            case 9:
                break;
            default:
                break;
        }

        player.setPosition(px, py);

        // When the timer has run out, sound 4 is queued once, on the frame flashing goes from true
        // to false.
        if (flashTimer > 0) {
            --flashTimer;
        } else {
            if (flashing) GameBase.queueSound(4);
            flashing = false;
        }

        return true;
    }

    /**
     * Picks a or b by the low bit of random(32).
     */
    private void turnTo(int a, int b) {
        if ((random(32) & 1) == 0) setDirection(a);
        else setDirection(b);
    }

    /**
     * Starts turning type 4 + dir, which movePlayer turns into moving type dir once its animation
     * ends; asking for the current direction plays no turn.
     */
    private void setDirection(int dir) {
        // Overwrites the type saved by item 16, but setDirection is only reached from types 0..3,
        // so the waiting type keeps it.
        player.extra = player.type;
        if (player.type == dir) return;
        switch (dir) {
            case 0:
                activate(player, 4);
                break;
            case 1:
                activate(player, 5);
                break;
            case 2:
                activate(player, 6);
                break;
            case 3:
                activate(player, 7);
                break;
        }
    }

    // =====================================================================
    //  Map mirroring
    // =====================================================================
    private void mirrorMap(int mirror) {
        // Rewrites every cell of tiles from baseTiles, flipped by mirror: 1 vertically, 2
        // horizontally, 3 both, anything else copied as is. A moved cell also swaps its opposite
        // wall bits so each wall still faces the right neighbor.
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                switch (mirror) {
                    case 1: {
                        int b = baseTiles[y][x];
                        // Swaps top (2) and bottom (8), keeping the rest: 0x43, a start cell with
                        // left and top walls, becomes 0x49.
                        tiles[15 - y][x] = (short) (byte) ((b & ~0xA) | ((b & 2) << 2) | ((b & 8) >> 2));
                        break;
                    }
                    case 2: {
                        int b = baseTiles[y][x];
                        // Swaps left (1) and right (4), keeping the rest.
                        tiles[y][15 - x] = (short) (byte) ((b & ~5) | ((b & 1) << 2) | ((b & 4) >> 2));
                        break;
                    }
                    case 3: {
                        int b = baseTiles[y][x];
                        // Swaps both pairs: (b & 3) << 2 moves left and top to right and bottom,
                        // (b & 0xC) >> 2 the reverse, and b & 0xF0 keeps markers, so 0x23 becomes
                        // 0x2C.
                        tiles[15 - y][15 - x] = (short) (byte) ((b & 0xF0) | ((b & 3) << 2) | ((b & 0xC) >> 2));
                        break;
                    }
                    default: {
                        tiles[y][x] = baseTiles[y][x];
                        break;
                    }
                }
            }
        }
        mirroring = mirror;
    }

    // =====================================================================
    //  Tile data streaming
    // =====================================================================
    private void writeTiles(DataOutputStream dos) throws IOException {
        // 256 shorts row by row, 512 bytes, in the order readTiles reads them.
        for (int y = 0; y < 16; ++y)
            for (int x = 0; x < 16; ++x)
                dos.writeShort(tiles[y][x]);
    }

    public void readTiles(DataInputStream dis) throws IOException {
        // Whole shorts are read, items included, so a loaded map keeps the items still on it.
        for (int y = 0; y < 16; ++y)
            for (int x = 0; x < 16; ++x)
                tiles[y][x] = dis.readShort();
    }

    // =====================================================================
    //  Find the next item type that still has a count left
    // =====================================================================
    private int nextAvailableType(int startFrom) {
        // Searches from startFrom up to 7, then 0..startFrom-1; -1 only when every count is 0.
        // E.g. with types 3 and 4 used up, a start of 3 gives 5.
        for (int i = startFrom; i < 8; ++i)
            if (typeCounts[i] > 0) return i;
        for (int i = 0; i < startFrom; ++i)
            if (typeCounts[i] > 0) return i;
        return -1;
    }

    // =====================================================================
    //  Generate level layout
    // =====================================================================
    private void generateLevel() {
        int itemsLeft = 0;
        // nextSlot is the row-major cell index, 0..255, that gets the next item; slotBase is a
        // regular grid that advances by step after each placement.
        int nextSlot = 1, slotBase = nextSlot;
        int cellIndex = 0;
        int countIdx = 0;
        int diff = getDifficulty();
        int startCount = 0, goalCount = 0;
        // Room for five x,y pairs of start and goal candidates.
        int[] startCells = {0,0,0,0,0,0,0,0,0,0};
        int[] goalCells = {0,0,0,0,0,0,0,0,0,0};
        // Each difficulty fills counts 0..6 with its own mix, always totalling 42: 8+6+4+10+4+6+4,
        // 10+5+6+7+5+4+5 or 12+4+6+8+5+3+4. countIdx advances once per entry, so each line adds
        // the count just set.
        switch (diff) {
            case 2:
                typeCounts[0] = 8;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 6;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 4;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 10;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 4;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 6;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 4;
                itemsLeft += typeCounts[countIdx++];
                break;
            case 1:
                typeCounts[0] = 10;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 5;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 6;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 7;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 5;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 4;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 5;
                itemsLeft += typeCounts[countIdx++];
                break;
            default:
                typeCounts[0] = 12;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 4;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 6;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 8;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 5;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 3;
                itemsLeft += typeCounts[countIdx++];
                typeCounts[countIdx] = 4;
                itemsLeft += typeCounts[countIdx++];
                break;
        }

        // Grid spacing: (256 - 1) / 42 = 6 cells.
        int step = (256 - slotBase) / itemsLeft;

        for (int y = 0; y < 16; ++y) {
            for (int x = 0; x < 16; ++x) {
                // Markers are read after mirroring, so the pairs are coordinates in the mirrored
                // map.
                switch (getCell(x, y) & 0xF0) {
                    case 32:
                        goalCells[goalCount++] = x;
                        goalCells[goalCount++] = y;
                        break;
                    case 64:
                        startCells[startCount++] = x;
                        startCells[startCount++] = y;
                        break;
                }

                if (itemsLeft > 0 && cellIndex == nextSlot) {
                    if (findFreePopup() != null) {
                        // The search starts at a random type index and moves on to the next one
                        // with items left; indexes 0..6 map to ids 11..17 below.
                        int typeIdx = nextAvailableType(random(6));
                        int itemType;
                        if (typeIdx >= 0) {
                            switch (typeIdx) {
                                case 1: itemType = 12; break;
                                case 2: itemType = 13; break;
                                case 3: itemType = 14; break;
                                case 4: itemType = 15; break;
                                case 5: itemType = 16; break;
                                case 6: itemType = 17; break;
                                default: itemType = 11; break;
                            }
                        } else itemType = -1;

                        // itemsLeft and the chosen count fall together, so while itemsLeft is
                        // above 0 some count is left and itemType is never -1.
                        --itemsLeft;
                        if (itemType >= 0) {
                            --typeCounts[typeIdx];
                            setItem(x, y, itemType);
                        }

                        // place the next item a random distance ahead, at most 16 cells behind the step grid
                        nextSlot += step - random(step - 1);
                        slotBase += step;
                        // E.g. slotBase 103 with nextSlot 85 is 18 apart, so nextSlot becomes 103.
                        if (slotBase - nextSlot > 16) nextSlot = slotBase;
                    }
                }
                ++cellIndex;
            }
        }

        // An even offset picks the x of a recorded start pair and r++ reads its y; that cell's
        // center, in fixed point, becomes the player position.
        int r = random(4) * 2;
        int startX = startCells[r++] * 32 + 16 << 8;
        int startY = startCells[r++] * 32 + 16 << 8;
        player.setPosition(startX, startY);
        // Clears any item on the start cell; >> 13 is the cell index: (3 * 32 + 16) << 8 = 28672
        // gives 3.
        setItem(startX >> 13, startY >> 13, 0);

        r = random(4) * 2;
        goalX = goalCells[r++];
        goalY = goalCells[r++];
        // Item 19 marks the goal and replaces any item placed there.
        setItem(goalX, goalY, 19);
    }

    // =====================================================================
    //  Initialize
    // =====================================================================
    public boolean initialize(int mapX, int mapY, int level, InputSource[] inputs,
                              startup app, String hiScore)
    {
        super.initialize(mapX, mapY, level, inputs, app, hiScore);

        // Map size in 8-bit fixed point, used only for the starting position below.
        mapWidth = mapX << 8;
        mapHeight = mapY << 8;

        // Level 0 gives 4 lives and addTime(150), level 2 only 2 lives and addTime(50); addTime
        // scales these by difficulty as well.
        switch (level) {
            case 0: baseTime = 100; lives = 4; limit = 50; addTime(150); break;
            case 2: baseTime = 80;  lives = 2; limit = 30; addTime(50);  break;
            case 1: baseTime = 90;  lives = 3; limit = 40; addTime(100); break;
        }

        // reset frame counters
        frameCount = 0;
        elapsed = frameCount;

        // Levels 0, 1 and 2 set baseTime to 100, 90 and 80, giving 10, 11 and 12 frames between
        // addTime(-1) calls.
        countdownInterval = 1000 / baseTime;
        speed = 1024;
        flashing = false;
        delay = 0;
        slowTimer = 0;
        flashTimer = 0;
        pendingMask = 0;

        // The player starts as moving-left type 0 at normal speed.
        activate(player, 0);
        player.setPosition(mapWidth / 2, mapHeight / 2);

        // mirrorMap() rewrites every cell from baseTiles, so it has to run before generateLevel()
        // places items and reads the markers.
        mirrorMap(random(3));
        generateLevel();

        return true;
    }

    // =====================================================================
    //  Reset
    // =====================================================================
    public void reset() {
        // Puts the player back into moving type 0 at normal speed and drops any queued turn; this
        // method itself leaves position, timers and the map unchanged.
        super.reset();
        pendingMask = 0;
        speed = 1024;
        activate(player, 0);

        switch (getDifficulty()) {
            default:
                break;
        }
    }

    // =====================================================================
    //  Abstract overrides
    // =====================================================================
    public String getGameName() {
        return "TARAKAN";
    }

    /**
     * Popups get ids 0..3 and the player -1; initialize and reset use these actors, so they have
     * to exist first.
     */
    public boolean createObjects() {
        popups = new Actor[4];
        for (int i = 0; i < 4; ++i)
            popups[i] = new Actor(i);
        player = new Actor(-1);
        input = new MoveRequest();
        return true;
    }

    public void releaseObjects() {
        popups = null;
        player = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Fields written directly by save take 570 bytes: 5 type bytes, 13 ints, 1 boolean and 512
     * tile bytes, leaving 90 for the five Actor records.
     */
    public int getRecordSize() {
        return 660;
    }

    // =====================================================================
    //  Save / load
    // =====================================================================
    public void save(DataOutputStream dos) throws IOException {
        // load reads this exact sequence: popups then player, each as a type byte and its record,
        // then counters, the flag and the grid. pendingMask, baseTime, countdownInterval and
        // typeCounts are not written.
        for (int i = 0; i < 4; ++i) {
            dos.writeByte(popups[i].type);
            popups[i].writeTo(dos);
        }
        dos.writeByte(player.type);
        player.writeTo(dos);

        dos.writeInt(lives);
        dos.writeInt(frameCount);
        dos.writeInt(elapsed);
        dos.writeInt(limit);
        dos.writeInt(cellX);
        dos.writeInt(cellY);
        dos.writeInt(goalX);
        dos.writeInt(goalY);
        dos.writeInt(speed);
        dos.writeInt(delay);
        dos.writeInt(slowTimer);
        dos.writeInt(flashTimer);
        dos.writeInt(mirroring);
        dos.writeBoolean(flashing);

        writeTiles(dos);
    }

    /**
     * activate() runs before readFrom(), so the table setup for the stored type is applied first.
     * Types go up to 10 and fit the single byte. baseTiles is not stored: tiles already hold the
     * mirrored map with its items, and mirroring is restored only as a number.
     */
    public void load(DataInputStream dis) throws IOException {
        for (int i = 0; i < 4; ++i) {
            int t = dis.readByte();
            activate(popups[i], t);
            popups[i].readFrom(dis);
        }
        byte b = dis.readByte();
        activate(player, b);
        player.readFrom(dis);

        // Same order as save; a change to either needs the same change to the other.
        lives = dis.readInt();
        frameCount = dis.readInt();
        elapsed = dis.readInt();
        limit = dis.readInt();
        cellX = dis.readInt();
        cellY = dis.readInt();
        goalX = dis.readInt();
        goalY = dis.readInt();
        speed = dis.readInt();
        delay = dis.readInt();
        slowTimer = dis.readInt();
        flashTimer = dis.readInt();
        mirroring = dis.readInt();
        flashing = dis.readBoolean();

        readTiles(dis);
    }

    // =====================================================================
    //  Main tick
    // =====================================================================
    public int tick() {
        // Per frame: read input, move, apply the cell's item, check the goal, then count time.
        inputs[0].update(this, input);

        // A zero action keeps the previous mask, so a short press stays queued until movePlayer
        // can take the turn.
        if (input.action != 0) pendingMask = input.action;

        // A false return means type 9's animation has finished: one life is lost, state 4 with no
        // winner at 0 lives, otherwise state 3. useTile and the goal check still run on this
        // frame.
        if (!movePlayer(pendingMask)) {
            --lives;
            if (lives == 0) {
                winner = null;
                setState(4);
            } else {
                setState(3);
            }
        }

        useTile();

        // Uses the cell computed in movePlayer, so the goal counts once the player's position is
        // inside that cell.
        if (cellX == goalX && cellY == goalY) {
            if (winner == null)
                winner = inputs;
            setState(4);
            GameBase.queueSound(0);
        }

        ++frameCount;
        // With baseTime 100 and difficulty 2 this takes 3 every 10 frames, since addTime scales -1
        // too.
        if (frameCount % countdownInterval == 0)
            addTime(-1);

        return nextState;
    }

    // =====================================================================
    //  Scales an amount by difficulty and passes it to the first input source
    // =====================================================================
    public int addTime(int amount) {
        // Difficulty 1 doubles the amount and difficulty 2 triples it. For example, item 11's
        // addTime(20) stores 20, 40 or 60 in the actor's extra.
        switch (getDifficulty()) {
            case 1: amount *= 2; break;
            case 2: amount *= 3; break;
        }

        // Only the first input source's time changes; when its remaining value drops below zero, a
        // second call with 0 and the flag true follows.
        InputSource in = inputs[0];
        in.changeTime(amount, false);
        if (in.remaining < 0)
            in.changeTime(0, true);

        // Returns the scaled amount, which useTile keeps in a popup's extra.
        return amount;
    }

    /**
     * Set per level in initialize and not part of the saved state.
     */
    public int getBaseTime() {
        return baseTime;
    }

}
