/*
 * Runs a small tile-map game as a MIDlet. startApp shows the canvas and starts a thread whose run
 * loop first loads the world, the record store, the language strings, the menu script, the images,
 * the level and the sounds, and then drives a numbered state machine: loading, title, demo, play,
 * end picture, score menu and pause menu. Menu screens are built on demand from a script of short
 * words by showScreen, and are answered through commandAction, handleCommandId and onAction, which
 * read and write an options record and save records in a RecordStore. The tick thread, paintGame
 * and onKeyPressed share the world object and lock on it. The map view keeps a ring of 32-pixel
 * tiles in an off-screen image; scrollTo fills the ring, updateView scrolls it and drawMap copies
 * it to the screen.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.LCDLight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class startup extends MIDlet implements Runnable, CommandListener {

   /**
    * Set from the canvas size when GameCanvas is constructed; drawing itself is clipped to the
    * BG_W by BG_H view.
    */
   public int screenWidth;
  public int screenHeight;

  /**
   * Number of high-score entries kept. scoreNames and scoreValues have one extra cell so
   * insertScore can shift the last entry down without a bounds check.
   */
  private int scoreCount;
  private int recordCount;
  /**
   * Maximum name length in characters; it is used only to size the options block in calcStoreSize.
   */
  private int nameLength;
  /**
   * Persisted bit set in the options record; setFlag and getFlag reach only bits 0 to 5.
   */
  private int flags;
  /**
   * Persisted language index, read and written as setting 6; -1 lets loadLanguages choose from the
   * device locale.
   */
  private int setting;
  private String[] scoreNames;
  private int[] scoreValues;
  private String[] recordNames;
  /**
   * Set when options or scores change in memory; saveAndRelease writes the options record only
   * while it is set, and flushStore clears it after a successful write.
   */
  private boolean dirty;
  private String storeName;
  /**
   * Length that writeRecord pads each save record to; openStore takes it from the world.
   */
  private int recordBytes;
  public boolean rmsReady = true;

  /**
   * langKeys, langCodes and langFiles are parallel arrays read from the language index: the name
   * shown in the picker, the two-letter code matched against the locale, and the resource path of
   * the string table.
   */
  private String[] langKeys;
  private String[] langCodes;
  private String[] langFiles;
  /**
   * -1 means no table is loaded yet, so the first loadLanguageAt call is never skipped as a
   * repeat.
   */
  private int loadedLang = -1;
  private String locale;
  /**
   * String table indexed by the ids in the menu script and in code; an empty entry in the resource
   * becomes null here.
   */
  private String[] strings;

  /**
   * Bytes from a type 0x03 entry of images.bin. unpackImage inserts them into an image that has no
   * PLTE chunk of its own; loadImages clears them when it finishes.
   */
  private byte[] sharedData = null;
  /**
   * Image table indexed by image id. After loadImages each entry is an Image, PNG bytes, a
   * resource path, or null when that entry failed to load; getImage turns any of the first three
   * into an Image.
   */
  private Object[] resources;
  /**
   * Menu script words; a screen id is the offset of the screen's header word in this array.
   */
  private short[] script;
  /**
   * Ids of the open menu screens, with stackDepth pointing at the top entry and -1 when no menu is
   * open; the array holds 10 entries.
   */
  private short[] screenStack;
  private int stackDepth;
  /**
   * itemIds and itemTargets hold the script item id and the target screen of each item shown on
   * the current List, at the same index as the List entry.
   */
  private short[] itemIds;
  private short[] itemTargets;
  /**
   * Indexed by command priority. showScreen gives each command its position among the added
   * commands as priority, and records here the script slot that onAction and canHandle match on.
   */
  private short[] commandIds;
  public Displayable currentScreen;
  /**
   * Options byte of the current screen. Bit 0 makes hideScreen call readOptions. Bit 1 means the
   * screen is built by createScreen and that its list picks pass the index straight to
   * handleCommandId.
   */
  private int screenFlags;
  private int currentScreenId;
  private int screenArg;
  private int screenArg2;
  /**
   * Item id picked on the screen before; screen 140 uses it to know whether it edits the backlight
   * (16) or the sound (17) option.
   */
  private int selectedItem;
  /**
   * Displayable shown whenever the menu stack empties; startup passes the game canvas.
   */
  private Displayable returnScreen;
  private boolean inMenu;
  public Melody[] melodies;
  private Vector loadedMelodies = new Vector();
  /**
   * Milliseconds per game frame, taken from world.getBaseTime in startGame.
   */
  private int frameDelay;
  /**
   * Copied from input.remaining when a game ends; it is shown on the end screens and offered to
   * the score table.
   */
  private int score;
  /**
   * 1 when the game ended with no winner, 2 otherwise; it picks the end picture.
   */
  private int outcome;
  private TarakanGame world;
  public InputSource[] inputs;
  public InputState input;
  private String playerName;
  /**
   * Save record index chosen on screen 148, written once screen 110 confirms.
   */
  private int pendingSlot;
  /**
   * While true, paintGame returns without drawing; pauseGame sets it and startGame clears it.
   */
  private boolean drawingPaused;
  private boolean soundOn;
  private boolean backlightOn;
  /**
   * True while the title or end picture still has to start its melody; run clears it after the
   * first pass in that state.
   */
  private boolean introRunning = true;

  private GameCanvas gameCanvas;
  private Display display;
  private boolean running;
  private int tick;
  /**
   * State numbers: -1 before start, 0 loading, 1 title, 2 demo, 4 play, 5 score menu, 6 end
   * picture, 7 pause menu.
   */
  public int state = -1;
  private int previousState;
  /**
   * Loading progress; the logo bar is full at progressMax. Loading adds 10, then 10, then 1 per
   * image, then 5.
   */
  private int loadProgress;
  private int progressMax = 56;
  private boolean repaintNeeded;
  /**
   * When true, the next paint clears the whole screen before drawing the view; paint resets it
   * afterwards.
   */
  public boolean dirtyFlag;
  /**
   * Set once a title or end picture has been painted; until then key presses on those states are
   * ignored.
   */
  public boolean menuReady;
  /**
   * Game mode picked on screen 41, -1 when the game was started as the demo; startGame enters play
   * only when it is 0 or more.
   */
  private int menuChoice;
  private boolean loadedSave;
  private Image logoImage;
  private Image menuIcon;
  /**
   * Name of the loading step in progress, shown in the loading error alert.
   */
  public String stage = "";
  /**
   * Start time of the current loop pass in milliseconds; the sound queue measures end times
   * against it.
   */
  public long frameTime;
  /**
   * Counts passes while the world is outside phase 2, pacing the end-of-round pause in run.
   */
  public int frameCounter;
  public Actor[] actors = new Actor[15];
  public int spriteCount;
  /**
   * 16 by 16 tile codes, row-major with 16 bytes per row, rebuilt by startGame and handed to
   * setMapData.
   */
  public byte[] tileBuffer;
  /**
   * Maps the 5-bit code built by tileAt to a tile number in the tile sheet; codes with bit 4 set
   * use the second 16 entries.
   */
  public byte[] tileLookup = new byte[] {
          0, 19, 12, 15, 16, 18, 13, 14, 4, 7, 8, 11, 5, 6, 9, 10,
          0, 19, 12, 15, 16, 17, 13, 14, 4, 7, 3, 11, 5, 6, 9, 10,
         };
  public Sprite leftSprite;
  public Sprite rightSprite;
  public Sprite upSprite;
  public Sprite downSprite;
  public Sprite turnSprite;
  public Sprite turnFlash;
  public Sprite leftFlash;
  public Sprite rightFlash;
  public Sprite upFlash;
  public Sprite downFlash;
  public Sprite counterSprite;
  public Sprite digitSprite;
  /**
   * soundEndTime, currentPriority and queuedMelody describe the melody in the queue; pendingMelody
   * is the requested one that run plays on a later play frame.
   */
  public long soundEndTime = 0;
  public int currentPriority = -1;
  public int queuedMelody = -1;
  public int pendingMelody = -1;

  /**
   * Ring geometry: tilesW by tilesH cells of 32 pixels in mapImage. firstTileCol and firstTileRow
   * are one more than the map column and row held in ring slot ringX and ringY. offsetX and
   * offsetY, kept between 0 and the ring size, shift the image so that slot lands at the view
   * edge.
   */
  private int mapWidthPx;
  private int mapHeightPx;
  private int tilesW;
  private int firstTileCol;
  private int ringX;
  private int offsetX;
  private int tilesH;
  private int firstTileRow;
  private int ringY;
  private int offsetY;
  private int centerX;
  private int centerY;
  private Image mapImage;
  private Image tileImage;
  private Image overlayImage;
  private Graphics mapGraphics;
  /**
   * Tile codes for the 16 by 16 map; drawTile and setTile index it with row times 16 plus column,
   * wrapping coordinates at 16.
   */
  private byte[] mapData;
  private int rowBytes;
  private int rowCount;
  private int mapLength;
  private int backgroundColor = 0xFFFFFF;

  /**
   * World pixel position of the view's top-left corner, as last given to scrollTo or updateView.
   */
  public int cameraX;
  public int cameraY;

  /**
   * Any exception from the light API is swallowed, so a device without it keeps its light as it
   * is.
   */
  private void setBacklight(boolean on) {
    try {
      if (LCDLight.isSupported()) {
        if (on) LCDLight.on(0xFFFFF); else LCDLight.off();
      }
    } catch (Exception e) { }
  }

  /**
   * Record 1 holds the options block: a flags byte, a setting byte, a record count byte, scoreCount
   * score entries of UTF name plus int, and recordCount save names. Empty names mean unused.
   * Records 2 onward are save slots. Any store failure leaves rmsReady false; after that, save and
   * load throw and flushStore does nothing.
   */
  private void openStore(String name, int recBytes, int nameLen, int recCnt, int scoreCnt)
      throws Exception {
    nameLength = nameLen;
    recordCount = recCnt;
    scoreCount = scoreCnt;
    storeName = name;
    recordNames = new String[recordCount];
    // The spare cell at index scoreCount receives the entry that insertScore pushes off the end;
    // it is never saved or shown.
    scoreNames = new String[scoreCount + 1];
    scoreValues = new int[scoreCount + 1];
    dirty = false;
    recordBytes = recBytes;
    try {
      RecordStore rms = RecordStore.openRecordStore(storeName, true);
      if (rms.getNumRecords() != 0) {
        byte[] buf = rms.getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
        flags = in.readUnsignedByte();
        setting = in.readByte();
        // The stored count wins over the argument, because creation may have lowered it to the
        // number of slots that fit.
        recordCount = in.readUnsignedByte();
        for (int i = 0; i < scoreCount; i++) {
          String name2 = in.readUTF();
          int value = in.readInt();
          // An empty name is a free entry; its value of -1 lets any score of 0 or more rank above
          // it.
          if (name2.length() == 0) { name2 = null; value = -1; }
          scoreNames[i] = name2;
          scoreValues[i] = value;
        }
        for (int i = 0; i < recordCount; i++) {
          String name2 = in.readUTF();
          if (name2.length() == 0) name2 = null;
          recordNames[i] = name2;
        }
        buf = null;
        in.close();
        rms.closeRecordStore();
        rms = null;
        Runtime.getRuntime().gc();
      } else {
        // A new store starts with bits 0, 1 and 2 set, so backlight and sound start on, and with
        // language -1 so the locale decides.
        setFlag(1, true);
        setFlag(0, true);
        setFlag(2, true);
        setSetting(6, -1);
        int used = calcStoreSize();
        int avail = rms.getSizeAvailable();
        // Each save slot is charged recordBytes plus 16 bytes of overhead. Example: 100000 bytes
        // free, 331 used and recordBytes 1000 give (100000 - 331 - 16) / 1016 = 98 slots, more
        // than 6, so 6 are kept.
        int maxRecords = (avail - used - 16) / (recordBytes + 16);
        if (maxRecords < recordCount) {
          recordCount = maxRecords;
        }
        byte[] data = buildStoreBytes();
        rms.addRecord(data, 0, data.length);
        data = null;
        Runtime.getRuntime().gc();
        // All slots are created now so that later writes only replace records. In a new store the
        // ids start at 1, so the options block is record 1 and slot i is record i + 2.
        byte[] zeroPlaceholder = new byte[recordBytes + 16];
        for (int i = 0; i < recordCount; i++) {
          rms.addRecord(zeroPlaceholder, 0, zeroPlaceholder.length);
          Runtime.getRuntime().gc();
        }
        rms.closeRecordStore();
        rms = null;
        Runtime.getRuntime().gc();
      }
    } catch (Exception e) {
      rmsReady = false;
    }
  }

  /**
   * Upper bound of the options block. Each name counts as at most nameLength characters at 2 bytes
   * each plus a 2-byte UTF length, and each score adds 4 more bytes. With nameLength 8, 6 records
   * and 10 scores: 6 * 18 + 10 * 22 + 3 = 331.
   */
  private int calcStoreSize() {
    return recordCount * (nameLength * 2 + 2)
         + scoreCount * (nameLength * 2 + 6) + 3;
  }

  /**
   * Writes the options block in the layout openStore reads and pads it with zeros to exactly
   * calcStoreSize bytes, so record 1 is rewritten at the same length every time.
   */
  private byte[] buildStoreBytes() throws Exception {
    int limit = calcStoreSize();
    ByteArrayOutputStream os = new ByteArrayOutputStream(limit);
    DataOutputStream out = new DataOutputStream(os);
    out.writeByte(flags);
    out.writeByte(setting);
    out.writeByte(recordCount);
    for (int i = 0; i < scoreCount; i++) {
      String name = scoreNames[i];
      if (name == null) out.writeUTF(""); else out.writeUTF(name);
      out.writeInt(scoreValues[i]);
    }
    for (int i = 0; i < recordCount; i++) {
      String name = recordNames[i];
      if (name == null) out.writeUTF(""); else out.writeUTF(name);
    }
    out.flush();
    out = null;
    Runtime.getRuntime().gc();
    // writeUTF counts bytes, so a name with characters above one byte each, or longer than
    // nameLength, can push the block past the limit; the block is then refused instead of written.
    if (os.size() > limit) {
      throw new Exception("Option data are too long");
    }
    int pad = limit - os.size();
    for (int i = 0; i < pad; i++) {
      os.write(0);
    }
    os.flush();
    os.close();
    return os.toByteArray();
  }

  /**
   * Returns a stream over the whole save record for slot index, including the zero padding added
   * by writeRecord; a store error is rethrown as a plain Exception with the same message.
   */
  private DataInputStream readRecord(int index) throws Exception {
    if (!rmsReady) throw new Exception("Not enough free RMS");
    try {
      int recordId = index + 2;
      RecordStore rms = RecordStore.openRecordStore(storeName, false);
      byte[] data = rms.getRecord(recordId);
      rms.closeRecordStore();
      rms = null;
      Runtime.getRuntime().gc();
      return new DataInputStream(new ByteArrayInputStream(data));
    } catch (RecordStoreException e) {
      throw new Exception(e.getMessage());
    }
  }

  private int countScores() {
    int n = 0;
    for (int i = 0; i < scoreCount; i++)
      if (scoreNames[i] != null) n++;
    return n;
  }

  /**
   * dirty is set only when some entry was filled, so clearing an empty table causes no store
   * write.
   */
  private void clearScores() {
    for (int i = 0; i < scoreCount; i++) {
      if (scoreNames[i] != null) dirty = true;
      scoreNames[i] = null;
      scoreValues[i] = -1;
    }
  }

  /**
   * Reuses the slot that already carries this name, otherwise the first unnamed slot. The data
   * goes in before the name is recorded and the options block flushed, so a failed write leaves
   * the name table unchanged.
   */
  private void saveSlot(String name, byte[] data) throws Exception {
    int idx = findSlot(name);
    if (idx < 0) {
      idx = findFreeSlot();
    }
    if (idx < 0) {
      throw new Exception("Disk full");
    }
    writeRecord(idx, data);
    recordNames[idx] = name;
    flushStore();
  }

  private void writeRecord(int index, byte[] data) throws Exception {
    if (!rmsReady) throw new Exception("Not enough free RMS");
    byte[] padded = data;
    // Shorter payloads are padded with zeros to recordBytes; a longer payload is written at its
    // own length.
    if (data.length < recordBytes) {
      padded = new byte[recordBytes];
      for (int i = 0; i < data.length; i++) {
        padded[i] = data[i];
      }
    }
    int recordId = index + 2;
    RecordStore rms = RecordStore.openRecordStore(storeName, false);
    try {
      rms.setRecord(recordId, padded, 0, padded.length);
    } finally {
      rms.closeRecordStore();
    }
    rms = null;
    padded = null;
    Runtime.getRuntime().gc();
  }

  private int countNames() {
    int n = 0;
    for (int i = 0; i < recordCount; i++)
      if (recordNames[i] != null) n++;
    return n;
  }

  private int findFreeSlot() {
    for (int i = 0; i < recordCount; i++)
      if (recordNames[i] == null) return i;
    return -1;
  }

  private int findSlot(String name) {
    for (int i = 0; i < recordCount; i++) {
      String item = recordNames[i];
      if (item != null && item.equals(name)) return i;
    }
    return -1;
  }

  private String getSlotName(int index) {
    return recordNames[index];
  }

  /**
   * Does nothing while the store is unusable; otherwise rewrites record 1, and clears dirty only
   * after the write has succeeded.
   */
  private void flushStore() throws Exception {
    if (!rmsReady) return;
    byte[] meta = buildStoreBytes();
    try {
      RecordStore rms = RecordStore.openRecordStore(storeName, false);
      try {
        rms.setRecord(1, meta, 0, meta.length);
      } finally {
        rms.closeRecordStore();
      }
      rms = null;
    } catch (RecordStoreException e) {
      throw new Exception(e.getMessage());
    }
    meta = null;
    dirty = false;
    Runtime.getRuntime().gc();
  }

  private void setFlag(int bit, boolean value) {
    int before = flags;
    // Only bits 0 to 5 can change; other bit numbers are ignored. Bit 1 backs backlightOn and bit 2
    // backs soundOn.
    if (bit <= 5 && bit >= 0) {
      if (value) flags |= (1 << bit);
      else flags &= ~(1 << bit);
    }
    if (before != flags) dirty = true;
  }

  private boolean getFlag(int bit) {
    if (bit > 5 || bit < 0) return false;
    return (flags & (1 << bit)) != 0;
  }

  /**
   * Walks up from the last kept entry while the new value is at least the stored one, shifting
   * each down. Example: with three entries [50, 30, -1], inserting 30 shifts -1 and 30 and stops
   * at 50, giving [50, 30, 30, -1], so a tie goes ahead of the older score. A value below the last
   * kept entry lands in the spare cell.
   */
  private void insertScore(String name, int value) {
    int i;
    for (i = scoreCount - 1; i >= 0 && value >= scoreValues[i]; i--) {
      scoreValues[i + 1] = scoreValues[i];
      scoreNames[i + 1] = scoreNames[i];
    }
    scoreValues[i + 1] = value;
    scoreNames[i + 1] = name;
    if (i < scoreCount) dirty = true;
  }

  private int lowestScore() {
    // Last kept entry; it is -1 while that entry is empty, so canHandle offers score entry for any
    // score of 0 or more until the table is full.
    return scoreValues[scoreCount - 1];
  }

  /**
   * Only index 6 is stored; for any other index a value other than -1 marks the options dirty but
   * is not kept.
   */
  private void setSetting(int index, int value) {
    if (getSetting(index) != value) dirty = true;
    switch (index) {
      case 6: setting = value; break;
    }
  }

  private int getSetting(int index) {
    switch (index) {
      case 6: return setting;
      default: return -1;
    }
  }

  private String getScoreName(int index) {
    return scoreNames[index];
  }

  private int getScoreValue(int index) {
    return scoreValues[index];
  }

  /**
   * Reads a count byte, then that many UTF strings; '~' becomes a line break and an empty string
   * becomes null. strings is replaced only after every entry was read, so a failed read leaves the
   * current table in place.
   */
  private void loadStrings(String resource) throws IOException {
    Runtime.getRuntime().gc();
    InputStream src = getClass().getResourceAsStream(resource);
    DataInputStream d = new DataInputStream(src);
    int count = d.readUnsignedByte();
    String[] result = new String[count];
    for (int i = 0; i < count; i++) {
      result[i] = d.readUTF();
      if (result[i].length() == 0) {
        result[i] = null;
      } else {
        result[i] = result[i].replace('~', '\n');
      }
      Runtime.getRuntime().gc();
    }
    strings = null;
    strings = result;
    d.close();
    d = null;
    src = null;
    Runtime.getRuntime().gc();
  }

  private void loadLanguageAt(int index) throws IOException {
    // Skips the table already loaded and ignores indexes out of range, including the -1 stored
    // when no language was chosen.
    if (loadedLang == index || index >= langKeys.length || index < 0) return;
    String file = langFiles[index];
    loadStrings(file);
    loadedLang = index;
  }

  private int findLanguage(String code) {
    code = code.trim().toLowerCase();
    for (int i = 0; i < langCodes.length; i++)
      if (code.equals(langCodes[i])) return i;
    return -1;
  }

  /**
   * Reads the language index, then loads preferIndex when it is 0 or more, else the entry whose
   * code equals the first two letters of the device locale, else entry 0.
   */
  private void loadLanguages(String resource, int preferIndex) throws IOException {
    try {
      locale = System.getProperty("microedition.locale");
      if (locale == null) locale = "en";
      else locale = locale.trim().toLowerCase().substring(0, 2);
      Runtime.getRuntime().gc();
      InputStream src = getClass().getResourceAsStream(resource);
      DataInputStream d = new DataInputStream(src);
      int count = d.readUnsignedByte();
      langKeys = new String[count];
      langCodes = new String[count];
      langFiles = new String[count];
      for (int i = 0; i < count; i++) {
        langKeys[i] = d.readUTF();
        langCodes[i] = d.readUTF();
        langFiles[i] = d.readUTF();
        Runtime.getRuntime().gc();
      }
      d.close();
      d = null;
      src = null;
      if (preferIndex < 0) preferIndex = findLanguage(locale);
      if (preferIndex < 0) loadLanguageAt(0); else loadLanguageAt(preferIndex);
      Runtime.getRuntime().gc();
    } catch (Exception e) {
      // Any failure, including a missing resource, comes out as an IOException with no message, so
      // the loading alert shows only the stage name.
      throw new IOException();
    }
  }

  /**
   * Folds one byte into a CRC-32 register bit by bit, using the reflected polynomial that PNG
   * chunk checksums use; the caller complements the register when it writes it.
   */
  private int crc32Step(int current, byte input) {
    int crc = (current ^ input) & 0xFF;
    for (int i = 0; i < 8; i++) {
      if ((crc & 1) == 0) crc >>>= 1;
      else crc = 0xEDB88320 ^ (crc >>> 1);
    }
    return crc ^ (current >>> 8);
  }

  /**
   * Folds the int in big-endian byte order, the same order in which writeInt puts it into the
   * stream.
   */
  private int crc32Update(int crc, int value) {
    int updated = crc32Step(crc, (byte)(value >>> 24));
    updated = crc32Step(updated, (byte)(value >>> 16));
    updated = crc32Step(updated, (byte)(value >>> 8));
    return crc32Step(updated, (byte)value);
  }

  /**
   * Reassembles a PNG stream from the custom packed image format.
   * With toMemory=false returns a decoded Image; with toMemory=true
   * returns the raw PNG bytes.
   */
  public Object unpackImage(DataInputStream d, boolean toMemory) throws Exception {
    boolean dataEmitted = false;
    // maxSize is the length of the rebuilt PNG without shared data. The loop stops once fewer than
    // 12 bytes are left, which the trailer chunk written after the loop fills exactly.
    int maxSize = d.readUnsignedShort();
    ByteArrayOutputStream os = new ByteArrayOutputStream(maxSize);
    DataOutputStream o = new DataOutputStream(os);
    o.writeLong(-8552249625308161526L);
    int end = maxSize;
    while (os.size() < end - 12)
    {
      int crc = 0;
      int type = d.readUnsignedByte();
      switch (type)
      {
        case 0x00:
          {
            // IHDR
            int width = d.readUnsignedByte();
            int height = d.readUnsignedByte();
            int depthFlags = d.readUnsignedByte();
            byte depth = (byte)((depthFlags >> 4) & 0x0F);
            byte color = (byte) (depthFlags & 0x07);
            // This long writes the chunk's length word and its type word together.
            o.writeLong(0x0D49484452L);
            crc = crc32Update(1465799157, width);
            crc = crc32Update(crc, height);
            crc = crc32Step(crc, depth);
            crc = crc32Step(crc, color);
            o.writeInt(width);
            o.writeInt(height);
            o.writeByte(depth);
            o.writeByte(color);
            o.writeShort(0);
            crc = crc32Step(crc, (byte) 0); // compression and filter method
            crc = crc32Step(crc, (byte) 0);
            // Interlace = 0 or 1
            if ((depthFlags & 0x08) != 0) {
              o.writeByte(1);
              crc = crc32Step(crc, (byte) 1);
            } else {
              o.writeByte(0);
              crc = crc32Step(crc, (byte) 0);
            }
            break;
          }
        case 0x01:
          {
            // PLTE
            int count = d.readUnsignedByte();
            // Lengths under 128 take one byte; otherwise the low 7 bits of the first byte are the
            // high byte of a 15-bit length. Example: bytes 0x81 and 0x20 give (1 << 8) | 0x20 =
            // 288.
            if (count >= 128) count = ((count & 0x7F) << 8) | d.readUnsignedByte();
            o.writeInt(count);
            o.writeInt(1347179589);
            crc = -1269336406;
            for (int i = 0; i < count; i++) {
              byte b = (byte) d.read();
              o.writeByte(b);
              crc = crc32Step(crc, b);
            }
            // Once a palette has been written, shared data is no longer inserted, so only images
            // without their own PLTE chunk receive sharedData.
            dataEmitted = true;
            break;
          }
        case 0x02:
          {
            // IDAT (chunked)
            if (!dataEmitted && sharedData != null) {
              o.write(sharedData);
              end += sharedData.length;
              dataEmitted = true;
            }
            int count = d.readUnsignedByte();
            if (count >= 128) count = ((count & 0x7F) << 8) | d.readUnsignedByte();
            o.writeInt(count);
            o.writeInt(0x49444154);
            crc = -900662815;
            for (int i = 0; i < count; i++) {
              byte b = (byte) d.read();
              o.writeByte(b);
              crc = crc32Step(crc, b);
            }
            break;
          }
        case 0x03:
          {
            // tRNS
            if (!dataEmitted && sharedData != null) {
              o.write(sharedData);
              end += sharedData.length;
              dataEmitted = true;
            }
            int count = d.readUnsignedByte();
            if (count >= 128) count = ((count & 0x7F) << 8) | d.readUnsignedByte();
            o.writeInt(count);
            o.writeInt(1951551059);
            crc = -918122701;
            for (int i = 0; i < count; i++) {
              byte b = (byte) d.read();
              o.writeByte(b);
              crc = crc32Step(crc, b);
            }
            break;
          }
          default: break;
        }
      // Every chunk, including one with an unknown type byte, ends with the complemented register
      // as its CRC word.
      o.writeInt(~crc);
    }
    o.writeLong(0x49454E44L);
    o.writeInt(0xAE426082);
    o.flush();
    o = null;
    byte[] pngBytes = os.toByteArray();
    os.close();
    os = null;
    if (toMemory) return pngBytes;
    Image img = Image.createImage(pngBytes, 0, pngBytes.length);
    pngBytes = null;
    return img;
  }

  /**
   * Reads a count byte, then entries of a type byte and, except for shared data, an index byte.
   * Type 0x01 makes the slot an alias of another slot. Bit 0x20 marks a plain PNG: with 0x23 set
   * it is the file named after the index beside the resource, otherwise it is embedded. Entries
   * without 0x20 are packed. Bit 0x02 keeps bytes instead of decoding. An entry that fails stays
   * null.
   */
  private void loadImages(String resource) throws Exception {
    Runtime.getRuntime().gc();
    InputStream src = getClass().getResourceAsStream(resource);
    DataInputStream d = new DataInputStream(src);
    int count = d.readUnsignedByte();
    long deadline = System.currentTimeMillis();
    resources = new Object[count];
    try {
      for (int i = 0; i < count; i++)
      {
        int type = d.readUnsignedByte();
        if (type == 0x03)
        {
          sharedData = new byte[d.readUnsignedShort()];
          d.readFully(sharedData);
          // Shared data takes no slot, so i is stepped back and count stays the number of slots;
          // it also replaces the shared bytes used by the entries that follow.
          i--;
          continue;
        }
        int index = d.readUnsignedByte();
        if (type == 0x01) {
          // Reference to another slot
          Short s = new Short((short) d.readUnsignedByte());
          resources[index] = s;
        } else {
          resources[index] = null;
          try {
            if ((type & 0x04) != 0) {
              // With bit 0x04 a 16-bit word comes first; it is read past and not used.
              d.readUnsignedShort();
            }
            if ((type & 0x20) != 0) {
              if ((type & 0x23) == 0x23) {
                // Separate PNG file named after the index
                resources[index] = resource.substring(0, resource.lastIndexOf('/'))
                  + "/" + index + ".png";
              } else {
                int pngSize = d.readUnsignedShort();
                byte[] png = new byte[pngSize];
                d.readFully(png);
                if ((type & 0x02) != 0) {
                  // store PNG bytes
                  resources[index] = png;
                } else {
                  // decode to Image
                  resources[index] = Image.createImage(png, 0, png.length);
                  png = null;
                }
              }
            } else if ((type & 0x02) != 0) {
              // re-pack as PNG bytes
              resources[index] = unpackImage(d, true);
            } else {
              // decode packed into Image
              resources[index] = unpackImage(d, false);
            }
          } catch (Exception e) { /* skip failed image */ }
          Runtime.getRuntime().gc();
          loadProgress++;
          // Repaints at most every 250 ms so the loading bar moves without a redraw for every
          // image.
          if (System.currentTimeMillis() - deadline > 250) {
            deadline = System.currentTimeMillis();
            repaint();
          }
        }
      }
      // Each alias takes its target's entry as it stands at that point of the pass; targets
      // earlier in the array are already resolved.
      for (int i = 0; i < resources.length; i++) {
        if (resources[i] instanceof Short) {
          short ref = ((Short) resources[i]).shortValue();
          resources[i] = resources[ref];
        }
      }
    } finally {
      if (src != null) {
        try { src.close(); } catch (IOException e) { }
        src = null;
      }
      d = null;
      // Cleared so that unpackImage calls made after loading do not insert stale shared bytes.
      sharedData = null;
      Runtime.getRuntime().gc();
    }
  }

  /**
   * Only Image entries come back without work. A path string is loaded again on every call, and a
   * failed load gives a 1x1 image. A byte array is decoded on every call, and a null entry throws.
   */
  private Image getImage(int index) {
    Object res = resources[index];
    if (res instanceof Image) {
      return (Image) res;
    }
    if (res instanceof String) {
      try {
        return Image.createImage((String) res);
      } catch (Exception e) {
        return Image.createImage(1, 1);
      }
    }
    return Image.createImage((byte[]) res, 0, ((byte[]) res).length);
  }

  /**
   * Implicit List selection arrives as List.SELECT_COMMAND, whose type is SCREEN. Screens with
   * option bit 2 pass the selected index itself as the id. Other screens map it through
   * itemTargets: a negative target runs the handler, otherwise the item id goes into selectedItem
   * and the target screen opens.
   */
  public final synchronized void commandAction(Command cmd, Displayable d) {
    int type = cmd.getCommandType();
    // showScreen made each command's priority its position, so the priority indexes commandIds
    // back to the script slot of the command.
    int action = commandIds[cmd.getPriority()];
    int index;
    switch (type) {
      case Command.SCREEN:
        int id;
        int target;
        if ((screenFlags & 2) != 0) {
          int cmdIdx = ((List) currentScreen).getSelectedIndex();
          handleCommandId(currentScreenId, cmdIdx);
          break;
        }
        // These indexes match itemIds and itemTargets because showScreen recorded only the items
        // it appended.
        index = ((List) currentScreen).getSelectedIndex();
        target = itemTargets[index];
        id = itemIds[index];
        if (target < 0) {
          handleCommandId(currentScreenId, id);
        } else {
          selectedItem = id;
          showScreen(target);
        }
        break;
      case Command.BACK:
        // popScreen returns true only when the stack is left empty and returnScreen shows; the
        // game then goes back to the state that opened the menu.
        if (popScreen()) {
          setState(previousState);
        }
        break;
      case Command.ITEM:
        // Stays -1 on a Form, which has no selection.
        int selectedIdx = -1;
        if (currentScreen instanceof List) {
          selectedIdx = ((List) currentScreen).getSelectedIndex();
        }
        onAction(currentScreen, currentScreenId, action, selectedIdx);
        break;
    }
  }

  /**
   * Loads the whole menu script, a word count followed by the words, and resets the navigation
   * state. Screens are built later by showScreen, and returnTo is shown whenever the stack
   * empties.
   */
  private void loadScreens(String resource, Displayable returnTo) throws Exception {
    inMenu = true;
    returnScreen = returnTo;
    InputStream src = getClass().getResourceAsStream(resource);
    DataInputStream d = new DataInputStream(src);
    int wordCount = d.readUnsignedShort();
    script = new short[wordCount];
    for (int i = 0; i < wordCount; i++) script[i] = (short) d.readShort();
    src = null;
    d.close();
    d = null;
    screenStack = new short[10];
    stackDepth = -1;
    itemIds = new short[32];
    itemTargets = new short[32];
    commandIds = new short[16];
    currentScreenId = -1;
    screenArg = -1;
    screenArg2 = -1;
    screenFlags = 0;
  }

  /**
   * Without rebuild, shows the cached current screen again. With rebuild, drops the top stack
   * entry first because showScreen pushes the screen again, so the depth stays the same while the
   * screen is rebuilt, as after a language change.
   */
  private void goBack(boolean rebuild) {
    if (stackDepth < 0) return;
    if (currentScreenId >= 0)
      if (currentScreen != null && !rebuild)
        display.setCurrent(currentScreen);
      else {
        stackDepth--;
        showScreen(currentScreenId);
      }
    Runtime.getRuntime().gc();
  }

  /**
   * Builds a screen from the script words at id, in this order: options and title, kind, two
   * arguments, item count, five words per item, command count, then two words per command. itemIds
   * and itemTargets record only the items actually shown, so their positions match List indexes.
   * The screen is pushed on screenStack.
   */
  private void showScreen(int id) {
    int header = id;
    hideScreen();
    short packed0 = script[id];
    id++;
    int opts = packed0 >>> 8;    // high byte: options
    int labelId = packed0 & 0xFF; // low byte: title string id
    short kind = script[id++];   // bit 0: 1 = List, 0 = Form
    String title = strings[labelId];
    short arg1 = script[id++];
    short arg2 = script[id++];
    short itemCnt = script[id++];
    // True when the screen is a Form; it decides whether code-built items are appended as Form
    // items or as List text with an image.
    boolean loose = false;
    if ((opts & 0x02) != 0) {
      // Screen built in code
      currentScreen = createScreen(header);
      if (currentScreen instanceof Form) {
        loose = true;
      }
    } else {
      // Standard Form or List screen
      if ((kind & 0x01) != 0) {
        currentScreen = new List(title, List.IMPLICIT);
      } else {
        currentScreen = new Form(title);
        loose = true;
      }
      // Iterate item descriptors (5 shorts each)
      int cmdOut = 0;
      for (int i = 0; i < itemCnt; i++) {
        short packedRef = script[id++];
        int itemId = packedRef >>> 8;     // high byte: item id
        short packedRef2 = script[id++];
        int itemKind = packedRef2 >>> 8;        // high byte: kind code
        int itemOpts = packedRef2 & 0xFF;       // low byte: visibility options
        short textId = script[id++];
        short imageId = script[id++];
        short target = script[id++]; // screen opened on selection, or < 0
        // An item with visibility bit 0 set is shown only when isItemVisible agrees; items without
        // that bit are shown.
        boolean show = (itemOpts & 1) == 0 || isItemVisible(header, itemId);
        if (show) {
          switch (itemKind) {
            case 1: {
              // List item (String + optional image)
              String text = strings[textId];
              Image img = null;
              // The image id has to name a slot that loadImages decoded into an Image, since the
              // entry is cast, not passed through getImage.
              if (imageId >= 0) img = (Image) resources[imageId];
              ((List) currentScreen).append(text, img);
              break;
            }
            case 2: {
              // Text label
              String text = null;
              if (textId >= 0) text = strings[textId];
              StringItem si = new StringItem(null, text);
              ((Form) currentScreen).append(si);
              break;
            }
            case 8: {
              // Item built in code
              if (loose) {
                Object itemObj = createItem(header, itemId, false);
                if (itemObj instanceof String)
                  ((Form) currentScreen).append((String) itemObj);
                else
                  ((Form) currentScreen).append((Item) itemObj);
              } else {
                String text = (String) createItem(header, itemId, false);
                Image img = (Image) createItem(header, itemId, true);
                ((List) currentScreen).append(text, img);
              }
              break;
            }
          }
          // Only appended items get a record, keeping itemIds positions equal to List indexes.
          itemTargets[cmdOut] = target;
          itemIds[cmdOut++] = (short) itemId;
        }
      }
    }
    int cmdCount = script[id++];
    int cmdIdx = 0;
    for (int i = 0; i < cmdCount; i++) {
      int cmdOpts = script[id++];
      short cmdRef = script[id++];
      int slot = cmdRef;
      // A command's word points at another script word whose high byte is the kind (0 for BACK, 1
      // for ITEM) and low byte the label string id. The pointer itself is the slot number, such as
      // 304 or 311, that onAction and canHandle compare against.
      short packedEntry = script[cmdRef];
      int cmdKind = packedEntry >>> 8;
      int cmdLabelId = packedEntry & 0xFF;
      // A command with option bit 0 is added only when canHandle allows it for this screen.
      boolean enabled = (cmdOpts & 0x01) == 0 || canHandle(header, slot);
      if (enabled) {
        String label = strings[cmdLabelId];
        Command cmd = null;
        if (cmdKind == 0) {
          cmd = new Command(label, Command.BACK, cmdIdx);
        } else if (cmdKind == 1) {
          cmd = new Command(label, Command.ITEM, cmdIdx);
        }
        commandIds[cmdIdx++] = (short) slot;
        currentScreen.addCommand(cmd);
      }
    }
    currentScreenId = header;
    // The stack is pushed before the screen is shown; popScreen and goBack rely on showScreen
    // pushing every screen it opens.
    screenStack[++stackDepth] = (short) currentScreenId;
    screenArg = arg1;
    screenArg2 = arg2;
    screenFlags = opts;
    display.setCurrent(currentScreen);
    currentScreen.setCommandListener(this);
    Runtime.getRuntime().gc();
  }

  /**
   * A screen with option bit 0 is handed to readOptions before it is dropped, so leaving an
   * options list is what applies the choice.
   */
  private void hideScreen() {
    if (currentScreen != null) {
      if ((screenFlags & 1) != 0) readOptions(currentScreen, currentScreenId);
      currentScreen.setCommandListener(null);
      currentScreen = null;
    }
  }

  /**
   * Closes the whole menu stack and shows returnScreen unless it is already the current
   * displayable.
   */
  private void restorePrevious() {
    hideScreen();
    stackDepth = -1;
    Displayable c = display.getCurrent();
    if (c == null || !c.equals(returnScreen)) display.setCurrent(returnScreen);
    Runtime.getRuntime().gc();
  }

  /**
   * Returns the screen under the top one, which is the screen that opened the current one, or -1
   * when only one screen is open; screen 110 uses it to tell which action it confirms.
   */
  private int peekScreen() {
    int i = stackDepth - 1;
    return i < 0 ? -1 : screenStack[i];
  }

  /**
   * showScreen pushes the screen it reopens, so the depth is lowered once before and once after.
   * Example: stack [A, B, C] at depth 2; --stackDepth reads B, showScreen pushes B at 2, and the
   * final decrement leaves [A, B] with B on top.
   */
  private boolean popScreen() {
    if (stackDepth < 0) return true;
    if (stackDepth == 0) {
      restorePrevious();
      return true;
    } else {
      hideScreen();
      showScreen(screenStack[--stackDepth]);
      stackDepth--;
      return false;
    }
  }

  /**
   * Drops count screens and reopens the one below them; an index under 0 closes the whole menu and
   * returns true. Example: depth 3 and count 3 give idx 0, so the first screen is rebuilt and left
   * as the only entry.
   */
  private boolean popScreens(int count) {
    int idx = stackDepth - count;
    if (idx < 0) {
      restorePrevious();
      return true;
    } else {
      hideScreen();
      short s = screenStack[idx];
      stackDepth = idx;
      showScreen(s);
      stackDepth--;
      return false;
    }
  }

  public void afterLoad() {
  }

  /**
   * Does nothing while sound is off. Stopping the clip first restarts it if it is still playing.
   * With blocking, the calling thread sleeps for m.duration milliseconds, which initMelodies sets
   * to 1000 for melody 9 and to 0 for the other melodies it lists.
   */
  public void playMelody(Melody m, boolean blocking) {
    if (!soundOn) return;
    AudioClip ac = m.clip;
    ac.stop();
    // one loop at volume 5
    ac.play(1, 5);
    if (blocking) {
      try { Thread.sleep(m.duration); } catch (Exception e) {}
    }
  }

  /**
   * Stops every loaded clip, since loadedMelodies holds all of them.
   */
  public void stopAllMelodies() {
    // Vector methods lock the vector itself, so this holds off loadMelody's addElement while the
    // clips are walked.
    synchronized (loadedMelodies) {
      for (int i = 0; i < loadedMelodies.size(); i++) {
        Melody mm = (Melody) loadedMelodies.elementAt(i);
        mm.clip.stop();
      }
    }
  }

  public void stopMelody(Melody m) {
    m.clip.stop();
  }

  public void loadMelody(Melody m) throws Exception {
    byte[] stream = m.data();
    int fmt;
    // Converts the stored melody type to the AudioClip format number: 2 gives 3, 3 gives 2, 4
    // gives 1; any other type aborts loading with an error.
    switch (m.type) {
      case 2: fmt = 3; break;
      case 3: fmt = 2; break;
      case 4: fmt = 1; break;
      default: throw new IOException("Unknown melody type #" + m.type);
    }
    m.clip = new AudioClip(fmt, stream, 0, stream.length);
    m.prepare();
    loadedMelodies.addElement(m);
  }

  /**
   * Parses every melody record first, then creates the clips. A failure here surfaces as the
   * loading error alert.
   */
  public void loadMelodies(String resource) throws Exception {
    Runtime.getRuntime().gc();
    InputStream src = getClass().getResourceAsStream(resource);
    DataInputStream d = new DataInputStream(src);
    int count = d.readUnsignedByte();
    melodies = new Melody[count];
    for (int i = 0; i < count; i++) {
      melodies[i] = new Melody(i, d);
      Runtime.getRuntime().gc();
    }
    for (int i = 0; i < count; i++) {
      loadMelody(melodies[i]);
    }
    if (src != null) {
      try { src.close(); } catch (IOException e) { }
      src = null;
    }
    d = null;
    Runtime.getRuntime().gc();
    afterLoad();
  }

  public void startApp() throws MIDletStateChangeException {
    // state is -1 only before the first start; setState(0) below changes it, so a later call, as
    // on resume from pause, does nothing.
    if (state >= 0) return;
    running = true;
    tick = 0;
    loadProgress = 0;
    display = Display.getDisplay(this);
    gameCanvas = new GameCanvas();
    display.setCurrent(gameCanvas);
    try {
      logoImage = Image.createImage("/res/logo.png");
    } catch (Exception e) {
      logoImage = null;
    }
    try {
      menuIcon = Image.createImage("/res/menu_icon.png");
    } catch (Exception e) {
      menuIcon = null;
    }
    // Loading state 0 only shows the canvas; the actual loading runs on the thread started below,
    // which is started last because run uses world and input at once.
    setState(0);
    input = new InputState(0);
    inputs = new InputSource[] { input };
    world = new TarakanGame();
    new Thread(this).start();
  }

  /**
   * Every transition clears pending and queued sound, keeps the old state in previousState and
   * restarts tick; every transition except to loading also stops all clips. States 1, 4 and 6
   * close any open menu and return to the canvas, 2 starts the demo, 5 opens screen 82 and 7 opens
   * screen 160.
   */
  private void setState(int next) {
    repaintNeeded = true;
    dirtyFlag = true;
    if (next != 0) stopAllMelodies();
    pendingMelody = -1;
    currentPriority = -1;
    queuedMelody = -1;
    previousState = state;
    state = next;
    tick = 0;
    switch (state) {
      case 1:
        restorePrevious();
        menuReady = false;
        break;
      case 2:
        menuChoice = -1;
        loadedSave = false;
        startGame();
        break;
      case 4:
        restorePrevious();
        break;
      case 5:
        introRunning = false;
        restorePrevious();
        showScreen(82);
        break;
      case 6:
        introRunning = true;
        restorePrevious();
        menuReady = false;
        break;
      case 7:
        showScreen(160);
        break;
      default:
        display.setCurrent(gameCanvas);
        break;
    }
    repaint();
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    saveAndRelease();
    notifyDestroyed();
  }

  public void pauseApp() {
    notifyPaused();
  }

  public void run() {
    while (running) {
      frameTime = System.currentTimeMillis();
      int delay;
      // Cases that set their own delay break out of gameLogic and skip the world code below; cases
      // 2 and 4 reach it and use frameDelay.
      gameLogic: {
        switch (state) {
          case 0:
            stage = "";
            try {
              stage = "initing world";
              world.init();
              stage = "starting RMS";
              // Store layout: names of up to 8 characters, 6 save slots and 10 scores.
              openStore(world.getGameName(), world.getRecordSize(), 8, 6, 10);
              stage = "processing options";
              // The stored language, -1 when unset, is passed on so loadLanguages can fall back to
              // the locale.
              int lang = getSetting(6);
              soundOn = getFlag(2);
              backlightOn = getFlag(1);
              stage = "loading language set";
              loadLanguages("/res/langs.bin", lang);
              loadProgress = 10;
              repaint();
              stage = "building menu";
              loadScreens("/res/menu.bin", gameCanvas);
              loadProgress += 10;
              repaint();
              stage = "extract graphics";
              loadImages("/res/images.bin");
              // loadLevel has to follow loadImages because it builds the map view and sprites from
              // image slots.
              loadLevel();
              stage = "loading sounds";
              loadMelodies("/res/sound.bin");
              // initMelodies has to follow loadMelodies because it writes priority and duration
              // into the loaded melodies.
              initMelodies();
              loadProgress += 5;
              repaint();
              stage = "";
              setState(1);
              logoImage = null;
              Runtime.getRuntime().gc();
              // continue skips the sleep and tick++, so the title starts at once.
              continue;
            } catch (Exception e) {
              showAlert("Loading error", "on stage:" + stage + "\n"
                                         + e.getClass().getName() + ": " + e.getMessage()
                                         + "\nTotal memory: " + Runtime.getRuntime().totalMemory()
                                         + "\nFree memory:" + Runtime.getRuntime().freeMemory(),
                        AlertType.ERROR, Alert.FOREVER);
              // The alert stays for 15 seconds, then the MIDlet ends itself; an interrupt ends run
              // without that.
              try {
                Thread.sleep(15000L);
              } catch (InterruptedException e2) {
                return;
              }
              notifyDestroyed();
              return;
            }
          case 1:
            // On the first pass of the title the intro melody 7 starts, and tick is moved back by
            // its duration in 200 ms steps so the 300-pass timeout counts from the end of the
            // melody. With duration 0 the demo starts after 300 passes of 200 ms, about 60
            // seconds.
            if (introRunning && melodies != null) {
              Thread.yield();
              Melody m = melodies[7];
              if (m != null) {
                tick -= (m.duration / 200);
                playMelody(m, false);
              }
            }
            introRunning = false;
            if (tick == 300) {
              setState(2);
              continue;
            }
            delay = 200;
            break gameLogic;
          case 2:
            // The demo runs while tick is under 150 and world.mode is 2; otherwise the world is
            // paused and the title returns.
            if (tick < 150 && world.mode == 2) {
              // demo: press a random direction or fire every other frame
              int[] actions = {GameCanvas.LEFT, GameCanvas.RIGHT, GameCanvas.UP, GameCanvas.DOWN, GameCanvas.FIRE};
              if ((tick & 1) == 0) {
                // A random game action is turned into a key code and decoded with the same rules
                // as onKeyPressed, so the number-pad diagonals apply as for real keys.
                int keyCode = gameCanvas.getKeyCode(actions[world.random(actions.length - 1)]);
                int inputChanges = input.bits;
                switch (keyCode) {
                  case GameCanvas.KEY_NUM1:
                    inputChanges = ((inputChanges | 4) & ~8 | 1) & ~2;
                    break;
                  case GameCanvas.KEY_NUM2:
                    inputChanges = (inputChanges | 4) & ~8;
                    break;
                  case GameCanvas.KEY_NUM3:
                    inputChanges = ((inputChanges | 4) & ~8 | 2) & ~1;
                    break;
                  case GameCanvas.KEY_NUM4:
                    inputChanges = (inputChanges | 1) & ~2;
                    break;
                  case GameCanvas.KEY_NUM5:
                    inputChanges |= 16;
                    break;
                  case GameCanvas.KEY_NUM6:
                    inputChanges = (inputChanges | 2) & ~1;
                    break;
                  case GameCanvas.KEY_NUM7:
                    inputChanges = ((inputChanges | 8) & ~4 | 1) & ~2;
                    break;
                  case GameCanvas.KEY_NUM8:
                    inputChanges = (inputChanges | 8) & ~4;
                    break;
                  case GameCanvas.KEY_NUM9:
                    inputChanges = ((inputChanges | 8) & ~4 | 2) & ~1;
                    break;
                  default:
                    switch (gameCanvas.getGameAction(keyCode)) {
                      case GameCanvas.UP:
                        inputChanges = (inputChanges | 4) & ~8;
                        break;
                      case GameCanvas.LEFT:
                        inputChanges = (inputChanges | 1) & ~2;
                        break;
                      case GameCanvas.RIGHT:
                        inputChanges = (inputChanges | 2) & ~1;
                        break;
                      case GameCanvas.DOWN:
                        inputChanges = (inputChanges | 8) & ~4;
                        break;
                      case GameCanvas.FIRE:
                        inputChanges = 16;
                        break;
                    }
                    break;
                }
                input.bits = inputChanges;
              }
              break;
            }
            pauseGame();
            setState(1);
            continue;
          // Play adds nothing here; it falls through to the world tick below with frameDelay.
          case 4:
            break;
          case 5:
            delay = 200;
            break gameLogic;
          case 6:
            if (introRunning && melodies != null) {
              Melody m = null;
              // Both outcomes pick melody 10 here.
              if (outcome == 1) m = melodies[10]; else m = melodies[10];
              if (m != null) {
                tick -= (m.duration / 200);
                playMelody(m, false);
              }
            }
            introRunning = false;
            if (tick == 150) {
              setState(5);
              continue;
            }
            delay = 200;
            break gameLogic;
          default:
            delay = 100;
            break gameLogic;
        }
        delay = frameDelay;
        if (world.getPhase() == 2) {
          // The world advances under its own lock, so paintGame and onKeyPressed, which lock it
          // too, never run in the middle of a tick.
          synchronized(world) {
            world.tick();
          }
          repaint();
          // Subtracts the time taken by the tick and repaint and keeps at least 1 ms. Example:
          // frameDelay 80 and 30 ms of work leave 50.
          delay = Math.min(delay, delay - (int) (System.currentTimeMillis() - frameTime));
          if (delay <= 0) delay = 1;
          // A requested sound plays only during real play with the canvas visible; melody 9 blocks
          // this thread for its duration.
          if (gameCanvas.isShown() && state == 4 && pendingMelody >= 0) {
            playMelody(melodies[pendingMelody], pendingMelody == 9);
            pendingMelody = -1;
          }
        } else {
          // Outside phase 2 a queued sound whose time is up is released, so a lower-priority sound
          // can be accepted again.
          if (queuedMelody >= 0 && soundEndTime <= frameTime) {
            stopMelody(melodies[queuedMelody]);
            currentPriority = -1;
            queuedMelody = -1;
          }
          // With no winner, 19 repaint passes come first. After that, or at once when there is a
          // winner, phase 4 ends the game; any other phase repaints until frameCounter reaches 20,
          // then resets the world and recentres the map.
          if (world.getWinner() == null && ++frameCounter < 20) {
            repaint();
          } else {
            // Phase 4 ends the game. outcome picks the end image and melody: 1 when there is no
            // winner, 2 otherwise. A demo returns to the title instead.
            if (world.getPhase() == 4) {
              score = input.remaining;
              outcome = world.getWinner() == null ? 1 : 2;
              frameCounter = 0;
              pauseGame();
              Runtime.getRuntime().gc();
              if (state == 2) {
                setState(1);
                continue;
              }
              setState(6);
              continue;
            }
            if (++frameCounter < 20) {
              repaint();
            } else {
              frameCounter = 0;
              input.bits = 0;
              world.reset();
              // scrollTo redraws the whole ring because the reset may move the player by any
              // distance.
              scrollTo(viewX(), viewY());
            }
          }
        }
      }
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        return;
      }
      // Turns the backlight on again every 32 ticks while backlightOn is set.
      if (backlightOn && (tick & 31) == 0) setBacklight(backlightOn);
      // tick counts passes of the loop; title and end picture time out by it, and paintGame blinks
      // the demo image with it.
      tick++;
    }
  }

  /**
   * serviceRepaints waits until paint has run, so a call from the game thread draws synchronously.
   */
  public void repaint() {
    gameCanvas.repaint();
    gameCanvas.serviceRepaints();
  }

  /**
   * States with no case here, such as 5 and 7, have a menu screen in front and draw nothing.
   * repaintNeeded is cleared only when no paint is in progress.
   */
  public void paintState(Graphics g) {
    switch (state) {
      case 0:
        paintLoading(g);
        break;
      case 1:
        paintTitle(g, true);
        break;
      case 4:
      case 2:
        paintGame(g);
        break;
      case 6:
        paintTitle(g, false);
        break;
    }
    if (!gameCanvas.drawing) repaintNeeded = false;
  }

  private void paintLoading(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, BG_W, BG_H);
    int cx = BG_W >> 1;
    int cy = BG_H >> 1;
    int barH = 10;
    int gap = 5;
    g.setColor(0);
    if (logoImage != null) {
      int logoW = logoImage.getWidth();
      int logoH = logoImage.getHeight();
      int x = cx - (logoW >> 1);
      // The width rounds up so any progress shows. Example: logo 100 wide and progress 10 of 56
      // give (1000 + 55) / 56 = 18 pixels.
      int w = (logoW * Math.min(loadProgress, progressMax) + progressMax - 1) / progressMax;
      int totalH = logoH + barH + gap;
      // Logo, 5-pixel gap and bar are centred as one block in the 128 by 128 view.
      int y = cy - (totalH >> 1);
      int by = y + logoH + gap;
      barH -= 1;
      by -= 1;
      if (w > 0) {
        int innerFill = 0xEF7B19;
        int rimLight = 0xB45D13;
        int rimDark = 0xF7BD8C;
        g.fillRect(x, by, w, barH);
        int maxInset = 3;
        // barH is 9 after the decrement, so rimH is min(3, 4) = 3; rimW is smaller only for fills
        // under 7 pixels.
        int rimH = Math.min(maxInset, barH - 1 >> 1);
        int rimW = Math.min(maxInset, w - 1 >> 1);
        if (rimW > 0) {
          g.setColor(rimDark);
          g.fillRect(x, by, rimW, barH);
          g.setColor(rimLight);
          g.fillRect(x + w - rimW, by, rimW, barH);
        }
        if (rimH > 0) {
          for (int i = 0; i <= rimH; i++) {
            g.setColor(rimDark);
            g.drawLine(x, by + i, x + w - 1 - i, by + i);
            g.setColor(rimLight);
            g.drawLine(x + 1 + i, by + barH - 1 - i, x + w - 1 - i, by + barH - 1 - i);
          }
        }
        g.setColor(innerFill);
        g.fillRect(x + rimW, by + rimH, w - rimW * 2, barH - rimH * 2);
      }
      // The part of the bar not yet filled is painted in a second colour up to the logo width.
      if (logoW - w > 0) {
        g.setColor(0xACC8E8);
        g.fillRect(x + w, by, logoW - w, barH);
      }
      g.drawImage(logoImage, x, y, 0);
    }
  }

  /**
   * Image 0 is the title picture, and images 1 and 2 are the end pictures for outcome 1 and 2. Any
   * failure paints the whole view red. menuReady is set after any paint, so keys are accepted from
   * then on.
   */
  private void paintTitle(Graphics g, boolean intro) {
    Image img;
    try {
      img = null;
      if (intro) img = getImage(0);
      else {
        if (outcome == 1) img = getImage(1);
        else img = getImage(2);
      }
      g.drawImage(img, BG_W - img.getWidth() >> 1,
                       BG_H - img.getHeight() >> 1,
                  0);
    } catch (Exception e) {
      g.setColor(0xFF0000);
      g.fillRect(0, 0, BG_W, BG_H);
    } finally {
      img = null;
      Runtime.getRuntime().gc();
    }
    menuReady = true;
  }

  /**
   * Runs under the world lock and draws nothing while paused. The map is drawn at the view origin;
   * the graphics are then translated so sprites are placed in world pixels, with the player at
   * 64,64. Positions carry 8 fraction bits, hence the shifts by 8.
   */
  private void paintGame(Graphics g) {
    synchronized(world) {
      if (drawingPaused) return;
      updateView(viewX(), viewY());
      drawMap(g, 0, 0);
      spriteCount = 0;
      int halfViewX = 64;
      int halfViewY = 64;
      Actor player = world.player;
      int px = player.posX >> 8;
      int py = player.posY >> 8;
      int screenX = px - halfViewX;
      int screenY = py - halfViewY;
      g.translate(-screenX, -screenY);
      int frame = player.animFrame;
      Sprite plrSpr;
      int ox = (player.posX >> 8) + 1;
      int oy = (player.posY >> 8) + 1;
      // Player type picks the sprite: 1 up, 2 right, 3 down, 4 to 8 turning, anything else left;
      // each has a flashing variant.
      switch (player.type) {
        case 1:
          plrSpr = world.flashing ? upFlash : upSprite;
          break;
        case 2:
          plrSpr = world.flashing ? rightFlash : rightSprite;
          break;
        case 3:
          plrSpr = world.flashing ? downFlash : downSprite;
          break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
          plrSpr = world.flashing ? turnFlash : turnSprite;
          int off = 0;
          // The turn frame is shifted by an offset chosen from extra and type, and a negative
          // result is made positive. Example: extra 2 adds 1 when type is 5 and 2 for the other
          // turning types.
          switch (player.extra) {
            case 1:
              off = player.type == 4 ? 0 : 1;
              break;
            case 2:
              off = player.type == 5 ? 1 : 2;
              break;
            case 3:
              off = player.type == 6 ? 2 : 3;
              break;
            default:
              off = player.type == 7 ? 3 : 0;
              break;
          }
          frame += off;
          if (frame < 0) frame = -frame;
          break;
        default:
          plrSpr = world.flashing ? leftFlash : leftSprite;
          break;
      }
      plrSpr.draw(g, ox - (plrSpr.width >> 1), oy - (plrSpr.height >> 1), frame);
      // Popups of type 10 draw a number that rises 3 pixels per animFrame. A negative value draws
      // frame 10 of the digit strip first, then the number -extra one digit width to the right.
      Actor[] actors = world.popups;
      for (int i = 0; i < actors.length; i++) {
        Actor a = actors[i];
        if (!a.active) continue;
        switch (a.type) {
          case 10:
            int x = (a.posX >> 8) - digitSprite.width - (digitSprite.width >> 1) ;
            int y = (a.posY >> 8) - (a.animFrame * 3);
            if (a.extra < 0) {
              x -= (digitSprite.width >> 1);
              digitSprite.draw(g, x, y, 10);
              x += digitSprite.width;
              digitSprite.draw(g, x, y, 3, -a.extra, 10);
            } else {
              digitSprite.draw(g, x, y, 3, a.extra, 10);
            }
            break;
        }
      }
      g.translate(screenX, screenY);
      // Counter in the top-right corner showing input.remaining; the menu icon goes at the bottom
      // left.
      counterSprite.draw(g, BG_W - (counterSprite.width << 2) - 3, 2, 4, input.remaining, 10);
      if (menuIcon != null)
        g.drawImage(menuIcon, 5, BG_H - menuIcon.getHeight() + 2,
                    0);
      // In the demo, image 3 blinks two passes on and two off, following bit 1 of tick. Example: a
      // height of 20 places it at y = 128 - (84 >> 1) = 86, centred across.
      if ((tick & 2) == 0 && state == 2) {
        Image img = getImage(3);
        g.drawImage(img, BG_W - img.getWidth() >> 1,
                    BG_H - (64 + img.getHeight() >> 1),
                    0);
      }
    }
  }

  /**
   * Answers list picks: 160 resumes play, 41 starts a new game in mode 0, 1 or 2 for item ids 9,
   * 10 or any other, 213 loads the save record at the picked position, and 233 switches language,
   * stores the choice and rebuilds the screen in the new language.
   */
  private void handleCommandId(int screen, int id) {
    int which;
    switch (screen) {
      case 160:
        switch (id) {
          case 1:
            restorePrevious();
            setState(4);
            break;
        }
        break;
      case 41:
        switch (id) {
          case 9: which = 0; break;
          case 10: which = 1; break;
          default: which = 2; break;
        }
        menuChoice = which;
        loadedSave = false;
        startGame();
        break;
      case 213:
        try {
          // Screen 213 is built in code, so id is the list position and serves directly as the
          // record index.
          loadState(readRecord(id));
          loadedSave = true;
          startGame();
        } catch (Exception e) {
          showAlert("RMSError", e.getMessage(), AlertType.ERROR, Alert.FOREVER);
        }
        break;
      case 233:
        try {
          // The language loads before the setting changes, so a failed load leaves the stored
          // choice untouched.
          loadLanguageAt(id);
          setSetting(6, id);
          flushStore();
          goBack(true);
        } catch (Exception e) {
          showAlert("RMSError", e.getMessage(), AlertType.ERROR, Alert.FOREVER);
        }
        break;
    }
  }

  /**
   * The alert replaces the current displayable; since no next displayable is given, the platform
   * shows the previous one again after the alert.
   */
  private void showAlert(String title, String body, AlertType type, int timeoutMs) {
    Alert alert = new Alert(title, body, null, type);
    alert.setTimeout(timeoutMs);
    display.setCurrent(alert);
  }

  /**
   * Answers ITEM commands by screen id and command slot; listIndex is -1 when the screen is a
   * Form.
   */
  private void onAction(Displayable d, int screen, int action, int listIndex) {
    switch (screen) {
      case 82:
        // Command 304 on screen 82 opens name entry on 241; any other command there returns to the
        // title.
        if (action == 304)
          showScreen(241);
        else
          setState(1);
        break;
      case 148:
        int pick = 0;
        // When a free slot exists, the list starts with an extra entry for a new save (see
        // createScreen), so index 0 asks for a name on 289 and later indexes are shifted by one.
        // Example: with a free slot, index 2 picks slot 1.
        if (findFreeSlot() >= 0) {
          if (listIndex == 0) { showScreen(289); return; }
          pick = 1;
        }
        pendingSlot = listIndex - pick;
        showScreen(110);
        break;
      case 221:
        switch (action) {
          case 311: setState(1); break;
          case 306: showScreen(110); break;
        }
        break;
      case 110:
        // Screen 110 confirms for the screen that opened it: overwrite the chosen save slot when
        // opened from 148, or clear the score table when opened from 221.
        switch (peekScreen()) {
          case 148:
            try {
              byte[] payload = serializeState();
              writeRecord(pendingSlot, payload);
              flushStore();
              payload = null;
              // Three pops close the confirmation, the slot list and the screen that opened it.
              popScreens(3);
              Runtime.getRuntime().gc();
            } catch (Exception e) {
              showAlert("RMSError", e.getMessage(), AlertType.ERROR, Alert.FOREVER);
            }
            break;
          case 221:
            clearScores();
            popScreen();
            break;
        }
        break;
      case 289:
        // The name comes from the form's first item; an empty name falls back to the default
        // string 37.
        playerName = ((TextField) ((Form) d).get(0)).getString().trim();
        if (playerName.length() == 0) playerName = strings[37];
        try {
          byte[] payload = serializeState();
          saveSlot(playerName, payload);
          payload = null;
          popScreens(3);
          Runtime.getRuntime().gc();
        } catch (Exception e) {
          showAlert("RMSError", e.getMessage(), AlertType.ERROR, Alert.FOREVER);
        }
        break;
      case 125:
        // Command 310 on screen 125 returns from play to the title, and outside play ends the
        // MIDlet.
        if (action == 310) {
          if (previousState == 4) {
            pauseGame();
            setState(1);
          } else {
            try { destroyApp(false); } catch (MIDletStateChangeException e) { }
          }
          return;
        }
        break;
      case 241:
        // The name field is form item 1 and defaults to string 33 when left empty; the score then
        // goes into the table and the table is shown.
        TextField tf = (TextField) ((Form) d).get(1);
        String n = tf.getString().trim();
        if (n.length() == 0) n = strings[33];
        insertScore(n, score);
        showScreen(221);
        break;
    }
  }

  /**
   * Decides whether a command with option bit 0 is added. On 82, slot 304 needs a score that
   * reaches the lowest kept entry. On 221, 306 needs at least one score, with 311 offered in state
   * 5 and 308 otherwise. Every command on 160 is allowed; none on 148.
   */
  private boolean canHandle(int screen, int slot) {
    switch (screen) {
      case 82:
        if (slot == 304)
          return score >= lowestScore();
        break;
      case 221:
        boolean hasScores = countScores() != 0;
        if (state == 5) {
          switch (slot) {
            case 311: return true;
            case 306: return hasScores;
          }
        } else {
          switch (slot) {
            case 308: return true;
            case 306: return hasScores;
          }
        }
        return false;
      case 160:
        return true;
      case 148:
        return false;
      }
    return false;
  }

  /**
   * Builds the screens whose contents depend on runtime data; unknown ids give null.
   */
  private Displayable createScreen(int id) {
    switch (id) {
      case 233: {
        List menu = new List(strings[34], List.IMPLICIT);
        for (int i = 0; i < langKeys.length; i++)
          menu.append(langKeys[i], null);
        return menu;
      }
      case 213: {
        int count = countNames();
        // With no saves, a Form with message string 3 replaces the list.
        if (count == 0) {
          Form warning = new Form(strings[41]);
          warning.append(strings[3]);
          return warning;
        }
        List menu = new List(strings[41], List.IMPLICIT);
        for (int i = 0; i < count; i++)
          menu.append(getSlotName(i), null);
        return menu;
      }
      case 148: {
        List menu = new List(strings[22], List.IMPLICIT);
        int count = countNames();
        // The extra first entry for a new save matches the index shift in onAction for screen 148.
        if (findFreeSlot() >= 0) {
          menu.append(strings[43], null);
        }
        for (int i = 0; i < count; i++)
          menu.append(getSlotName(i), null);
        return menu;
      }
      case 221: {
        int filled = countScores();
        Form f = new Form(strings[48]);
        if (filled == 0) {
          f.append(strings[3]);
          return f;
        }
        // Each filled entry shows rank, name and value on separate lines; each empty one appends
        // an empty string.
        for (int i = 0; i < scoreCount; i++) {
          String name = getScoreName(i);
          int value = getScoreValue(i);
          StringBuffer buf = new StringBuffer();
          if (name != null) {
            buf.append(i + 1);
            buf.append('.');
            buf.append(name);
            buf.append("\n    ");
            buf.append(value);
            buf.append('\n');
          }
          f.append(buf.toString());
        }
        return f;
      }
      // Two-entry exclusive list for the option picked on the screen before, 16 for backlight or
      // 17 for sound. Entry 0 is preselected when the flag is set, so readOptions reads entry 0 as
      // on.
      case 140:
        String title = null;
        int vIndex = 1;
        switch (selectedItem) {
          case 17:
            title = strings[51];
            if (getFlag(2)) vIndex = 0;
            break;
          case 16:
            title = strings[32];
            if (getFlag(1)) vIndex = 0;
            break;
        }
        List menu = new List(title, List.EXCLUSIVE);
        menu.append(strings[21], null);
        menu.append(strings[1], null);
        menu.setSelectedIndex(vIndex, true);
        return menu;
    }
    return null;
  }

  /**
   * Supplies the items marked kind 8 in the script, as a String or an Item; isImage is not looked
   * at.
   */
  private Object createItem(int screen, int id, boolean isImage) {
    switch (screen) {
      case 82:
        break;
      case 125: {
        String text = null;
        // Screen 125 shows a different text when it was opened from play.
        if (previousState == 4) {
          text = strings[23];
        } else {
          text = strings[56];
        }
        return text;
      }
      case 241:
        switch (id) {
          case 26: return new TextField(strings[29], strings[33], 8, 0);
          case 25: return strings[25] + " " + Integer.toString(score);
        }
        break;
      case 289:
        return new TextField(strings[10], strings[37], 8, 0);
      default:
        return null;
    }
    // Screens 82 and 241 show the score line for item 27.
    if (id == 27) {
      return strings[25] + " " + Integer.toString(score);
    }
    return null;
  }

  /**
   * On 64, item 12 shows only when the menu was opened from play while the world is in phase 2;
   * other items then take the rules of 160. On 160, item 0 shows only outside play, item 1 only
   * from play, and item 2 never. Any other case hides item 18 and shows the rest.
   */
  private boolean isItemVisible(int screen, int id) {
    switch (screen) {
      case 64:
        switch (id) {
          case 12:
            return previousState == 4 && world.getPhase() == 2;
        }
        // fall through
      case 160:
        switch (id) {
          case 0:
            return previousState != 4;
          case 1:
            return previousState == 4;
          case 2:
            return false;
        }
        break;
    }
    switch (id) {
      case 18:
        return false;
      case 16:
      case 17:
        return true;
    }
    return true;
  }

  /**
   * Applies the exclusive choice of screen 140 when it is left, to backlight or sound and to the
   * matching persisted flag. setFlag only marks the options dirty; they reach the store at the
   * next flushStore or at exit.
   */
  private void readOptions(Displayable d, int id) {
      switch (id) {
        case 140:
          List menu = (List) d;
          boolean[] vflags = new boolean[2];
          menu.getSelectedFlags(vflags);
          switch (selectedItem) {
            case 16:
              backlightOn = vflags[0];
              setFlag(1, backlightOn);
              setBacklight(backlightOn);
              break;
            case 17:
              soundOn = vflags[0];
              setFlag(2, soundOn);
              break;
          }
          break;
      }
    }

  /**
   * A loaded save (loadedSave) keeps the restored world. Otherwise a new world is set up for the
   * chosen mode, 0 when none was chosen. tileBuffer is rebuilt row-major at 16 bytes per row to
   * match setMapData's stride.
   */
  private void startGame() {
    dirtyFlag = true;
    if (!loadedSave) world.initialize(BG_W, BG_H, menuChoice < 0 ? 0 : menuChoice, inputs, this, null);
    for (int tx = 0; tx < 16; tx++) {
      for (int ty = 0; ty < 16; ty++) {
        // Each cell's code depends on its upper and left neighbours, so the whole table is rebuilt
        // after the world is set up.
        tileBuffer[(ty << 4) + tx] = tileAt(tx, ty);
      }
    }
    setMapData(16, tileBuffer);
    // Recentres the ring on the player and redraws every cell from the new tile codes.
    scrollTo(viewX(), viewY());
    // The demo keeps state 2 because menuChoice is -1 there.
    if (menuChoice >= 0) setState(4);
    input.bits = 0;
    frameDelay = world.getBaseTime();
    drawingPaused = false;
  }

  /**
   * Serializes the world into a buffer sized from its record size; writeRecord pads the result to
   * recordBytes.
   */
  private byte[] serializeState() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream(world.getRecordSize());
    DataOutputStream out = new DataOutputStream(os);
    world.saveState(out);
    out.close();
    byte[] state = os.toByteArray();
    out = null;
    os = null;
    Runtime.getRuntime().gc();
    return state;
  }

  /**
   * The world is paused before it is restored so the tick thread and painter keep off it.
   * drawingPaused stays set until startGame rebuilds the map for the restored world.
   */
  private void loadState(DataInputStream in) throws Exception {
    pauseGame();
    world.restore(in, inputs, this);
    setState(4);
  }

  /**
   * Taking the world lock waits for a tick or paint in progress to finish; drawingPaused then
   * makes paintGame return before it touches the map.
   */
  private void pauseGame() {
    synchronized(world) {
      world.pause();
      drawingPaused = true;
    }
    Runtime.getRuntime().gc();
  }

  /**
   * On the title, any key opens pause menu 160 once the picture is up. In the demo a key pauses
   * the world and opens the menu. In play, * or # opens the menu, and every key also updates the
   * held-direction bits. On the end picture, a key opens the score menu.
   */
  public void onKeyPressed(int keyCode) {
    switch (state) {
      case 1:
        if (menuReady) setState(7);
        break;
      case 2:
        pauseGame();
        // Setting state to 1 first makes setState record the title as previousState, so the menu
        // treats itself as opened outside play.
        state = 1;
        setState(7);
        break;
      case 4:
        synchronized(world) {
          if (keyCode == GameCanvas.KEY_STAR || keyCode == GameCanvas.KEY_POUND) {
            setState(7);
          }
          // input bits: 1 left, 2 right, 4 up, 8 down, 16 fire
          int inputChanges = input.bits;
          switch (keyCode) {
            case GameCanvas.KEY_NUM1:
              // Diagonal keys set two directions and clear their opposites. Example: from right
              // plus down (10), NUM1 gives 14, then 6, then 7, then 5, which is up plus left.
              inputChanges = ((inputChanges | 4) & ~8 | 1) & ~2;
              break;
            case GameCanvas.KEY_NUM2:
              inputChanges = (inputChanges | 4) & ~8;
              break;
            case GameCanvas.KEY_NUM3:
              inputChanges = ((inputChanges | 4) & ~8 | 2) & ~1;
              break;
            case GameCanvas.KEY_NUM4:
              inputChanges = (inputChanges | 1) & ~2;
              break;
            case GameCanvas.KEY_NUM5:
              inputChanges |= 16;
              break;
            case GameCanvas.KEY_NUM6:
              inputChanges = (inputChanges | 2) & ~1;
              break;
            case GameCanvas.KEY_NUM7:
              inputChanges = ((inputChanges | 8) & ~4 | 1) & ~2;
              break;
            case GameCanvas.KEY_NUM8:
              inputChanges = (inputChanges | 8) & ~4;
              break;
            case GameCanvas.KEY_NUM9:
              inputChanges = ((inputChanges | 8) & ~4 | 2) & ~1;
              break;
            default:
              switch (gameCanvas.getGameAction(keyCode)) {
                case GameCanvas.UP:
                  inputChanges = (inputChanges | 4) & ~8;
                  break;
                case GameCanvas.LEFT:
                  inputChanges = (inputChanges | 1) & ~2;
                  break;
                case GameCanvas.RIGHT:
                  inputChanges = (inputChanges | 2) & ~1;
                  break;
                case GameCanvas.DOWN:
                  inputChanges = (inputChanges | 8) & ~4;
                  break;
                case GameCanvas.FIRE:
                  // FIRE replaces all bits with 16 and drops held directions, while NUM5 adds 16
                  // and keeps them.
                  inputChanges = 16;
                  break;
              }
              break;
          }
          input.bits = inputChanges;
          break;
        }
      case 6:
        // The key is taken only after the end picture was painted and more than 10 passes of 200
        // ms have gone by.
        if (menuReady && tick > 10) setState(5);
        break;
    }
  }

  /**
   * Clears only the bits the released key sets on press, so a diagonal key releases both its
   * directions; a key with no mapping clears every bit.
   */
  public void onKeyReleased(int keyCode) {
    int inputChanges;
    int changes = input.bits;
    switch (keyCode) {
      case GameCanvas.KEY_NUM1:
        inputChanges = changes & ~4 & ~1;
        break;
      case GameCanvas.KEY_NUM2:
        inputChanges = changes & ~4;
        break;
      case GameCanvas.KEY_NUM3:
        inputChanges = changes & ~4 & ~2;
        break;
      case GameCanvas.KEY_NUM4:
        inputChanges = changes & ~1;
        break;
      case GameCanvas.KEY_NUM5:
        inputChanges = changes & ~16;
        break;
      case GameCanvas.KEY_NUM6:
        inputChanges = changes & ~2;
        break;
      case GameCanvas.KEY_NUM7:
        inputChanges = changes & ~8 & ~1;
        break;
      case GameCanvas.KEY_NUM8:
        inputChanges = changes & ~8;
        break;
      case GameCanvas.KEY_NUM9:
        inputChanges = changes & ~8 & ~2;
        break;
      default:
        switch (gameCanvas.getGameAction(keyCode)) {
          case GameCanvas.UP:
            inputChanges = changes & ~4;
            break;
          case GameCanvas.LEFT:
            inputChanges = changes & ~1;
            break;
          case GameCanvas.RIGHT:
            inputChanges = changes & ~2;
            break;
          case GameCanvas.DOWN:
            inputChanges = changes & ~8;
            break;
          case GameCanvas.FIRE:
            inputChanges = changes & ~16;
            break;
          default:
            inputChanges = 0;
            break;
        }
        break;
    }
    input.bits = inputChanges;
  }

  /**
   * Writes the options only when they changed, then clears running so the loop ends after its
   * current pass.
   */
  private void saveAndRelease() {
    if (dirty) {
      try {
        flushStore();
      } catch (Exception e) {
        showAlert("RMSError", e.getMessage(), AlertType.ERROR, Alert.FOREVER);
      }
    }
    running = false;
    if (world != null) {
      world.dispose();
    }
  }

  /**
   * Maps a world event number to a melody index and offers it to acceptPendingMelody. Events 2 and
   * 4 request nothing, and an unknown event offers whatever is already pending. Returns 0 in every
   * case.
   */
  public int queueSound(int event) {
    switch (event) {
      case 0: pendingMelody = 9; break;
      case 1: pendingMelody = 6; break;
      case 2: return 0;
      case 3: pendingMelody = 8; break;
      case 4: return 0;
      case 5: pendingMelody = 2; break;
      case 6: pendingMelody = 3; break;
      case 7: pendingMelody = 4; break;
      case 8: pendingMelody = 0; break;
      case 9: pendingMelody = 5; break;
      case 10: pendingMelody = 1; break;
    }
    acceptPendingMelody();
    return 0;
  }

  /**
   * The map code multiplies and divides by 32 with shifts by 5 as well, so those shifts assume
   * TILE stays 32.
   */
  private static final int TILE = 32;
  /**
   * Size of the drawn view; the canvas clips painting to it.
   */
  private static final int BG_W = 128;
  private static final int BG_H = 128;

  /**
   * Builds a 5-bit code from the cell, its upper, left and upper-left neighbours, with coordinates
   * wrapping at 16. Each of bits 0 to 3 is set when either of two of those cells carries the
   * matching tile bit.
   */
  public byte tileAt(int col, int row) {
    byte n = 0;
    int x = col & 15;
    int y = row & 15;
    short tile = world.tiles[y][x];
    n |= ((tile & 1) << 3) | (((tile & 2) << 1));
    tile = world.tiles[(y - 1) & 15][x];
    n |= ((tile & 1) << 1)| (((tile & 8) >> 1));
    tile = world.tiles[y][(x - 1) & 15];
    n |= (((tile & 2) >> 1) | ((tile & 4) << 1));
    tile = world.tiles[(y - 1) & 15][(x - 1) & 15];
    n |= (((tile & 4) >> 1) | ((tile & 8) >> 3));

    // Bit 4 is set when (x + y) mod 4 is 1 or 2. Example: x 1 and y 0 give 3 * 1 = 3, and 3 & 2 =
    // 2, so 16 is added and the second half of tileLookup is used.
    n |= ((y + x + ((y + x) << 1)) & 2) << 3;
    return tileLookup[n];
  }

  /**
   * Recomputes the tile at the given cell and its right, lower and
   * lower-right neighbours.
   */
  public int applyTileAt(int x, int y) {
    // These four cells are all the codes that read cell x,y, because tileAt looks at a cell and
    // its upper and left neighbours.
    for (int corner = 0; corner < 4; corner++) {
      int cx = x + (corner & 1);
      int cy = y + (corner >> 1);
      setTile(cx, cy, tileAt(cx, cy));
    }
    return 0;
  }

  /**
   * Loads the 16x16 level map, prepares the scrolling map view and
   * creates the sprites.
   */
  private void loadLevel() throws IOException {
    byte[] buf = new byte[256];
    world.baseTiles = new byte[16][16];
    tileBuffer = new byte[256];
    try {
      Runtime.getRuntime().gc();
      InputStream src = getClass().getResourceAsStream("/res/level.bin");
      // 256 bytes, 16 per row, row-major.
      new DataInputStream(src).readFully(buf);

      for (int by = 0; by < 16; by++) {
        for (int bx = 0; bx < 16; bx++) {
          world.baseTiles[by][bx] = buf[bx + (by << 4)];
        }
      }
      src.close();
      src = null;
    } catch (Exception e) {
      throw new IOException("Can't load a game data");
    }

    // Map view
    setupMap(BG_W, BG_H, TILE, TILE);
    setTileImage(getImage(5));
    setOverlayImage(getImage(4));

    // Create the cached sprite wrappers
    leftSprite = new Sprite(getImage(7), 2, false);
    rightSprite = new Sprite(getImage(8), 2, false);
    upSprite = new Sprite(getImage(9), 2, false);
    downSprite = new Sprite(getImage(6), 2, false);
    turnSprite = new Sprite(getImage(15), 4, false);
    leftFlash = new Sprite(getImage(12), 2, false);
    rightFlash = new Sprite(getImage(13), 2, false);
    upFlash = new Sprite(getImage(14), 2, false);
    downFlash = new Sprite(getImage(11), 2, false);
    turnFlash = new Sprite(getImage(10), 4, false);
    counterSprite = new Sprite(getImage(24), 10);
    digitSprite = new Sprite(getImage(25), 11);
  }

  /**
   * World x of the view's left edge, 64 pixels left of the player plus half a tile. Example: posX
   * 0x6400 gives 100 - 64 + 16 = 52.
   */
  public int viewX() {
    return (world.player.posX >> 8) - 64 + (TILE >> 1);
  }

  public int viewY() {
    return (world.player.posY >> 8) - 64 + (TILE >> 1);
  }

  /**
   * Accepts the pending melody when its priority beats the queued one, when the queued one has run
   * out, or when it is the same melody asked again in the frame that queued it. The accepted
   * melody becomes queued, with an end time of frameTime plus its duration; a refused request is
   * dropped.
   */
  public void acceptPendingMelody() {
    if (pendingMelody >= 0 && pendingMelody < melodies.length
        && (melodies[pendingMelody].priority > currentPriority
            || soundEndTime <= frameTime
            || queuedMelody == pendingMelody
               && soundEndTime == frameTime + melodies[pendingMelody].duration)) {
      currentPriority = melodies[pendingMelody].priority;
      soundEndTime = frameTime + melodies[pendingMelody].duration;
      queuedMelody = pendingMelody;
      return;
    }
    pendingMelody = -1;
  }

  public void initMelodies() {
    // Pairs of melody index and duration in milliseconds. A pair's position is the priority, so
    // melody 10 ranks highest, melody 0 lowest, and melody 9 sits at priority 8.
    int[] table = new int[] {0, 0,
                             1, 0,
                             2, 0,
                             3, 0,
                             4, 0,
                             5, 0,
                             6, 0,
                             8, 0,
                             9, 1000,
                             7, 0,
                             10, 0,
                            };
    for (int i = 0; i < table.length; i+=2) {
      if (melodies[table[i]] != null) {
        melodies[table[i]].priority = (i >> 1);
        melodies[table[i]].duration = table[i + 1];
      }
    }
  }

  /**
   * The image holds the ring of tiles that scrollTo fills and updateView keeps current.
   */
  public void setupMap(int viewW, int viewH, int tileW, int tileH) {
    // One more tile than the view needs, so a view not aligned to the tile grid is still covered.
    // Example: 128 / 32 gives 4 + 1 = 5 tiles, 160 px.
    tilesW = (viewW + tileW - 1) / tileW + 1;
    tilesH = (viewH + tileH - 1) / tileH + 1;
    mapWidthPx = tilesW * TILE;
    mapHeightPx = tilesH * TILE;
    centerX = viewW >> 1;
    centerY = viewH >> 1;
    mapImage = Image.createImage(mapWidthPx, mapHeightPx);
    mapGraphics = mapImage.getGraphics();
  }

  /**
   * Draws the ring image four times, at its offset and one ring size up and to the left, so the
   * wrapped ring covers the view. Example: offsetX 64 and cameraX 70 give ox = 64 - 6 = 58, and
   * the copy at 58 - 160 = -102 fills the left part.
   */
  public void drawMap(Graphics g, int baseX, int baseY) {
    synchronized(mapImage) {
      int ox = offsetX - (cameraX & (TILE - 1)) + baseX;
      int oy = offsetY - (cameraY & (TILE - 1)) + baseY;
      g.drawImage(mapImage, ox, oy, 0);
      g.drawImage(mapImage, ox, oy - mapHeightPx, 0);
      g.drawImage(mapImage, ox - mapWidthPx, oy, 0);
      g.drawImage(mapImage, ox - mapWidthPx, oy - mapHeightPx, 0);
    }
  }

  public void setMapData(int rowStride, byte[] data) {
    synchronized(mapImage) {
      rowBytes = rowStride;
      mapLength = data.length;
      // Rounds up; 256 bytes with stride 16 give 16 rows.
      rowCount = (mapLength + rowStride - 1) / rowStride;
      mapData = data;
    }
  }

  public void setTileImage(Image img) {
    synchronized(mapImage) {
      tileImage = img;
    }
  }

  public void setOverlayImage(Image img) {
    synchronized(mapImage) {
      overlayImage = img;
    }
  }

  /**
   * Resets the ring so slot 0 holds the tile column and row containing worldX and worldY, then
   * redraws every cell. Example: worldX 70 gives firstTileCol 3 and columns 2 to 6 in slots 0 to
   * 4.
   */
  public void scrollTo(int worldX, int worldY) {
    synchronized(mapImage) {
      cameraX = worldX;
      cameraY = worldY;
      ringX = 0;
      ringY = 0;
      firstTileCol = (worldX / TILE) + 1;
      firstTileRow = (worldY / TILE) + 1;
      offsetX = 0;
      offsetY = 0;
      int startRow = firstTileRow - 1;
      int startCol = firstTileCol - 1;
      int endCol = startCol + tilesW;
      int endRow = startRow + tilesH;
      int y = -TILE;
      for (int baseRow = startRow; baseRow < endRow; baseRow++) {
        int x = -TILE;
        y += TILE;
        for (int baseCol = startCol; baseCol < endCol; baseCol++) {
          x += TILE;
          drawTile(baseCol, baseRow, x, y);
        }
      }
    }
  }

  /**
   * Redraws a map row into ring row slot. Column firstTileCol - 1 goes into ring column ringX and
   * the rest wrap at tilesW, so each column lands in the slot already assigned to it.
   */
  private void redrawRow(int row, int slot) {
    int col = ringX;
    int baseCol = firstTileCol - 1;
    int x = col << 5;
    int y = slot << 5;
    for (int i = 0; i < tilesW; i++) {
      drawTile(baseCol, row, x, y);
      col++;
      x += TILE;
      baseCol++;
      if (col >= tilesW) {
        col -= tilesW;
        x -= mapWidthPx;
      }
    }
  }

  /**
   * Redraws one map column into ring column slot, starting at ring row ringY and wrapping at
   * tilesH.
   */
  private void redrawColumn(int col, int slot) {
    int row = ringY;
    int baseRow = firstTileRow - 1;
    int y = row << 5;
    int x = slot << 5;
    for (int i = 0; i < tilesH; i++) {
      drawTile(col, baseRow, x, y);
      row++;
      y += TILE;
      baseRow++;
      if (row >= tilesH) {
        row -= tilesH;
        y -= mapHeightPx;
      }
    }
  }

  /**
   * Brings the ring in line with a new camera position. When the tile row or column under the
   * camera changes, only the rows or columns scrolling in are redrawn, into the slots of those
   * scrolling out; the offsets move 32 pixels per tile so drawMap still puts the ring's first slot
   * at the view edge.
   */
  public void updateView(int worldX, int worldY) {
    cameraX = worldX;
    cameraY = worldY;
    int newColStart = (cameraX >> 5) + 1;
    int newRowStart = (cameraY >> 5) + 1;
    if (newRowStart != firstTileRow) {
      int dy = newRowStart - firstTileRow;
      if (dy > 0) {
        // A jump larger than the ring skips ahead, so at most tilesH rows are redrawn.
        if (dy > tilesH) {
          firstTileRow += dy - tilesH;
          dy = tilesH;
        }
        for (int i = 0; i < dy; i++) {
          // Moving down, the row entering at the bottom takes the slot of the top row. Example:
          // tilesH 5, firstTileRow 3 and ringY 0 put row 7 into slot 0, and ringY becomes 1.
          redrawRow(firstTileRow + tilesH - 1, ringY);
          ringY++;
          if (ringY >= tilesH) ringY -= tilesH;
          firstTileRow++;
        }
      } else {
        if (dy < -tilesH) {
          firstTileRow += dy + tilesH;
          dy = -tilesH;
        }
        // Moving up reverses the steps: the slot moves back first, then the new top row is drawn
        // into it.
        for (int i = 0; i > dy; i--) {
          ringY--;
          if (ringY < 0) ringY += tilesH;
          firstTileRow--;
          redrawRow(firstTileRow - 1, ringY);
        }
      }
      offsetY -= dy << 5;
      if (offsetY >= mapHeightPx) offsetY -= mapHeightPx;
      else if (offsetY < 0) offsetY += mapHeightPx;
    } else {
      int shift = offsetY - (worldY & (TILE - 1));
      if (shift >= mapHeightPx) offsetY -= mapHeightPx;
      else if (shift < 0) offsetY += mapHeightPx;
    }
    if (newColStart != firstTileCol) {
      int dx = newColStart - firstTileCol;
      if (dx > 0) {
        if (dx > tilesW) {
          firstTileCol += dx - tilesW;
          dx = tilesW;
        }
        for (int i = 0; i < dx; i++) {
          redrawColumn(firstTileCol + tilesW - 1, ringX);
          ringX++;
          if (ringX >= tilesW) ringX -= tilesW;
          firstTileCol++;
        }
      } else {
        if (dx < -tilesW) {
          firstTileCol += dx + tilesW;
          dx = -tilesW;
        }
        for (int i = 0; i > dx; i--) {
          ringX--;
          if (ringX < 0) ringX += tilesW;
          firstTileCol--;
          redrawColumn(firstTileCol - 1, ringX);
        }
      }
      offsetX -= dx << 5;
      if (offsetX >= mapWidthPx) offsetX -= mapWidthPx;
      else if (offsetX < 0) offsetX += mapWidthPx;
    } else {
      int shift = offsetX - (worldX & (TILE - 1));
      if (shift >= mapWidthPx) offsetX -= mapWidthPx;
      else if (shift < 0) offsetX += mapWidthPx;
    }
  }

  /**
   * Stores the tile and redraws its cell at the ring position it currently occupies. A cell outside
   * the tile window has no ring position; it is drawn from mapData when it scrolls in.
   */
  public void setTile(int col, int row, byte tile) {
    mapData[(col & 15) + ((row & 15) << 4)] = tile;
    if (col < firstTileCol - 1 || col >= firstTileCol - 1 + tilesW
        || row < firstTileRow - 1 || row >= firstTileRow - 1 + tilesH) return;
    // The cell's slot is its distance from the ring's first column plus ringX, wrapped into the
    // ring. Example: tilesW 5, firstTileCol 3, ringX 1 and col 4 give -2, so x = -64 + 160 = 96,
    // slot 3.
    int screenCol = col - firstTileCol + ringX + 1 - tilesW;
    int screenRow = row - firstTileRow + ringY + 1 - tilesH;
    int x = screenCol << 5;
    int y = screenRow << 5;
    if (x < 0) x += mapWidthPx;
    else if (x >= mapWidthPx) x -= mapWidthPx;
    if (y < 0) y += mapHeightPx;
    else if (y >= mapHeightPx) y -= mapHeightPx;
    drawTile(col, row, x, y);
  }

  /**
   * Paints one ring cell, clipped to its 32 by 32 square. First comes a background band from
   * overlayImage, shifted by 0, 32 or 64 pixels according to (col + row) mod 3. Next come the item
   * images of the cell and its left, upper and upper-left neighbours, each centred on the
   * lower-right corner of its own cell. Last comes the tile.
   */
  private void drawTile(int col, int row, int x, int y) {
    int cyc = ((col + row) % 3) << 5;
    if (cyc < 0) cyc = -cyc;
    row &= 15;
    col &= 15;
    int tileVal = mapData[(row << 4) + col];
    mapGraphics.setClip(x, y, TILE, TILE);
    mapGraphics.drawImage(overlayImage, x, y - cyc, 0);
    for (int sub = 0; sub < 4; sub++) {
      int stripCol = col - (sub & 1);
      int stripRow = row - (sub >> 1);
      int idx = tileImageId(stripCol, stripRow);
      int ox = (sub & 1) << 5;
      int oy = (sub >> 1) << 5;
      if (idx >= 0) {
          Image img = getImage(idx);
          int drawX = x + TILE - ox - (img.getWidth() >> 1);
          int drawY = y + TILE - oy - (img.getHeight() >> 1);
          mapGraphics.drawImage(img, drawX, drawY, 0);
      }
    }
    // The tile value picks a square in a sheet four tiles wide: the low 2 bits give the column and
    // the rest the row. Example: value 6 gives column 2 and row 1, so the sheet is shifted by 64
    // and 32 pixels.
    int baseX = x - ((tileVal & 3) << 5);
    int baseY = y - ((tileVal & 0xFC) << 3);
    mapGraphics.drawImage(tileImage, baseX, baseY, 0);
  }

  private int tileImageId(int col, int row) {
    // Item codes without a case get -1 and no image.
    int item = world.getItem(col & 15, row & 15);
    switch (item) {
      case 0x0b: return 23;
      case 0x0c: return 21;
      case 0x0d: return 16;
      case 0x0e: return 20;
      case 0x0f: return 17;
      case 0x10: return 22;
      case 0x11: return 18;
      case 0x13: return 19;
    }
    return -1;
  }

  /**
   * Forwards keys to the MIDlet and paints through paintState, clipped to the 128 by 128 view at
   * the top-left corner of the screen.
   */
  private class GameCanvas extends Canvas {

    public boolean drawing;
    public int offsetX;
    public int offsetY;
    private final startup owner;

    {
      owner = startup.this;
      startup.this.screenWidth = getWidth();
      startup.this.screenHeight = getHeight();
      offsetX =  startup.this.screenWidth - BG_W >> 1;
      offsetY =  startup.this.screenHeight - BG_H >> 1;
      offsetX = 0;
      offsetY = 0;
      drawing = false;
      // Makes the first paint clear the whole screen.
      startup.this.dirtyFlag = true;
    }

    public void keyPressed(int keyCode) {
      owner.onKeyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
      owner.onKeyReleased(keyCode);
    }

    /**
     * Repeats are ignored; held directions stay in input.bits until the key is released.
     */
    public void keyRepeated(int keyCode) { }

    public void paint(Graphics g) {
      // After a show or a state change, the whole screen is cleared once, including the part
      // outside the view.
      if (owner.dirtyFlag) {
        g.setColor(0x80);
        g.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
      }
      // Undoes any translation left on the Graphics so paint code can work in view coordinates
      // from 0.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, BG_W, BG_H);
      // paintState reads this flag and keeps repaintNeeded set while a paint is in progress.
      drawing = true;
      owner.paintState(g);
      drawing = false;
      owner.dirtyFlag = false;
    }

    public void showNotify() {
      owner.dirtyFlag = true;
      // Clears the input bits so keys held while another screen was in front do not stay pressed.
      if (owner.input != null) owner.input.bits = 0;
    }
  }
}
