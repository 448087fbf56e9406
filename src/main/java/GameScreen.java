/*
 * Runs the game's main loop on its own thread and drives a screen state machine kept in static
 * fields. The states are a loading splash (0), a title (1), the main menu (2), option selection
 * (3), the mission screen handled by MissionScreen (4), text pages (5, 6, 9) and a best-time table
 * (8); -1 ends the loop. Each tick, run() passes the elapsed milliseconds to updateState, whose
 * per-state methods read key edges and set needsRepaint; a repaint calls paint, which draws the
 * matching screen. Key callbacks turn device codes into bit masks, and edges are derived once per
 * tick. Screen changes use two 1800 ms countdowns, transitionMs sliding the old screen out and
 * delayMs sliding the new one in. The sound setting and MissionScreen progress are saved as one
 * record in the "roadzero" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
  /**
   * Byte length of each packed resource "d0", "d1" and "d2". loadImage allocates exactly this many
   * bytes for the chosen index, so data beyond this length is never read.
   */
  private static final int[] imageSizes = {
    31633, 26144, 23873
  };
  /**
   * Bits set this tick that were clear last tick. They are recomputed once per tick, in paint when
   * a repaint happens and otherwise in the loop's else branch.
   */
  private static int justPressed = 0;
  private static int justReleased = 0;
  private static int currentKeys = 0;
  private static int previousKeys = 0;
  /**
   * Keys released before the loop ever saw them pressed. When this is non-zero, the next edge
   * computation clears all of currentKeys after the press edge is taken, so a quick tap still
   * yields one justPressed tick and then a justReleased tick.
   */
  private static int pendingReleases = 0;
  /**
   * While positive, keyPressed and keyRepeated ignore input; run() lowers it by one each tick.
   */
  private static int inputLockTicks = 0;
  /**
   * subState 0 means the current state's setup has not run yet; each update method does its setup
   * once and then increments it.
   */
  private static int state = 0;
  private static int subState = 0;
  boolean paused = false;
  static boolean needsRepaint = false;
  private static String topMessage = null;
  private static String bottomMessage = null;
  private static byte[] imageData;
  /**
   * Starts at -1 so the first loadImage call always reads a resource.
   */
  private static int loadedImageIndex = -1;
  static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  static int smallFontHeight = BitmapFont.heightForStyle(BitmapFont.FONT_MEDIUM);
  /**
   * State that updateTransition switches to when transitionMs runs out.
   */
  private static int nextState = 2;
  static Image barImage = null;
  static Image lineImage = null;

  static Image background = null;
  static Image titleImage = null;
  static Image menuIcon = null;
  static Image selectedIcon = null;
  static Image dimIcon = null;
  static Image highlightImage = null;
  static Image helpBanner = null;
  static Image[] digitImages = {
    null, null, null, null, null
  };
  static Image[] statImages = {
    null, null, null, null
  };
  /**
   * Milliseconds spent on the title screen. The "press a key" prompt is drawn, and keys are
   * accepted, only once this passes 3000.
   */
  static int holdTimer = 0;
  static int menuIndex = 0;
  static BitmapFont[] menuItems = null;
  static BitmapFont[] extraItems = null;
  /**
   * Each entry is both a StringTable index for a main-menu label and the code that updateMainMenu
   * dispatches on. Entry 12 is the sound row, which draws extraItems instead of its own label.
   */
  static final int[] menuIds = {
    8, 9, 12, 10, 11
  };
  static int optionIndex = 0;
  static BitmapFont[] optionItems = {
    null, null, null
  };
  static int menuBaseY = 104;
  /**
   * Page size shared by scrollList and drawTextList; scrolling moves a whole page at a time.
   */
  private static int visibleRows = 9;
  public static final int lineSpacing = 4 + BitmapFont.heightForStyle(BitmapFont.FONT_MEDIUM);
  static int scrollOffset = 0;
  /**
   * Slide-in countdown after a state change (also the splash minimum in state 0). Draw code treats
   * zero as "screen settled".
   */
  private static int delayMs = 0;
  /**
   * Slide-out countdown before state changes to nextState.
   */
  private static int transitionMs = 0;
  private static int frameCounter = 0;
  static String[] bestTimeLines = null;
  static String[] rankLines = null;
  static String[] statusLines = null;
  static String[] rewardLines = null;
  static String[] helpLines = null;
  /**
   * Created on the first tick of state 4 and dropped by returnToMenu, so each trip into state 4
   * from the menu builds a fresh MissionScreen.
   */
  private MissionScreen subScreen = null;

  GameScreen() {
    // Passing false keeps key events flowing to keyPressed and keyReleased, which this class uses
    // instead of polling key states.
    super(false);
    super.setFullScreenMode(true);
    this.paused = false;
    clearImages();
  }

  protected final void hideNotify() {
    onPause();
  }

  protected final void showNotify() {
    onResume();
  }

  /**
   * Only a resume that follows a pause requests a repaint. Pending sound is resumed when sound is
   * on and the state is past the splash, except in the mission state.
   */
  public final void onResume() {
    if (this.paused) {
      this.paused = false;
      needsRepaint = true;
    }
    if (SoundManager.isSoundOn() && state >= 1 && state != 4) {
      SoundManager.resumePending();
    }
  }

  /**
   * Idempotent: a second hide without a show does not stop sound again.
   */
  public final void onPause() {
    if (!this.paused) {
      SoundManager.stopAll();
      this.paused = true;
    }
  }

  public static void clearRepaint() {
    needsRepaint = false;
  }

  // Maps a device key code to the game's key bit mask.
  private static int keyToMask(int keyCode) {
    switch (keyCode) {
      case -10:
        return 64;
      case -7:
        return 32;
      case -6:
        return 16;
      case -5:
        return 128;
      case -4:
        return 8;
      case -3:
        return 4;
      case -2:
        return 2;
      case -1:
        return 1;
      case KEY_POUND:
        return 524288;
      case KEY_STAR:
        return 262144;
      case KEY_NUM0:
        return 131072;
      case KEY_NUM1:
        return 256;
      case KEY_NUM2:
        return 512;
      case KEY_NUM3:
        return 1024;
      case KEY_NUM4:
        return 2048;
      case KEY_NUM5:
        return 4096;
      case KEY_NUM6:
        return 8192;
      case KEY_NUM7:
        return 16384;
      case KEY_NUM8:
        return 32768;
      case KEY_NUM9:
        return 65536;
    }
    return 0;
  }

  protected final void keyPressed(int keyCode) {
    if (inputLockTicks > 0) {
      return;
    }
    // Assignment, not OR: a new press replaces any key already held, so only one key is tracked at
    // a time. An unmapped key clears the held one.
    currentKeys = keyToMask(keyCode);
    // Handles the two bits 0x30 (key codes -7 and -6). For example, with previousKeys 32, pressing
    // -7 again clears previousKeys, so the next edge computation sees 32 as a fresh press even
    // though no release was observed.
    if ((currentKeys & (previousKeys & 0x30)) != 0) {
      justPressed = 0;
      previousKeys = 0;
    }
  }

  protected final void keyRepeated(int keyCode) {
    if (inputLockTicks > 0) {
      return;
    }
    currentKeys = keyToMask(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    // If the press was already sampled into previousKeys, just drop its bit. Otherwise defer the
    // release so the press is seen for one tick first.
    if ((previousKeys & keyToMask(keyCode)) != 0) {
      currentKeys &= ~keyToMask(keyCode);
      return;
    }
    pendingReleases |= keyToMask(keyCode);
  }

  public final void run() {
    state = 0;
    subState = 0;
    long last = System.currentTimeMillis();
    long lastStep = 0L;
    while (state != -1) {
      if (inputLockTicks > 0) {
        inputLockTicks--;
      }
      // The measured gap between loop iterations is the delta every timer in updateState is
      // decremented by.
      long elapsed = System.currentTimeMillis() - last;
      last = System.currentTimeMillis();
      if (!this.paused) {
        needsRepaint = false;
        updateState((int) elapsed);
        if (needsRepaint) {
          needsRepaint = false;
          super.repaint();
          super.serviceRepaints();
        } else {
          // Edges are computed here only when no repaint happened, because paint computes them
          // itself; this keeps edge computation to exactly once per tick.
          justPressed = ((~ previousKeys) & currentKeys);
          justReleased = (previousKeys & (~ currentKeys));
          previousKeys = currentKeys;
          if (pendingReleases != 0) {
            currentKeys = 0;
          }
          pendingReleases = 0;
        }
        Thread.yield();
        try {
          // lastStep is the time this tick took. The thread sleeps that same amount only when it
          // is under 75 ms.
          if ((lastStep = System.currentTimeMillis() - last) < 75L) {
            Thread.sleep(lastStep);
          }
        } catch (Exception e) {
        }
        continue;
      }
      // While paused, the loop only yields: no updates, timers or repaints happen until onResume
      // clears the flag.
      Thread.yield();
    }
    // Reached once some state sets -1. Progress is saved before the midlet is destroyed.
    saveRecords();
    Thread.yield();
    GMidlet.instance.destroyApp(true);
  }

  /**
   * Greedy word wrap by pixel width. A line is broken once its width reaches maxWidth, at the last
   * space if one exists in the line. Otherwise it is broken before the overflowing character,
   * except that punctuation in ".,!?);:" is let through so it stays with its word. Newlines force
   * breaks, a null text returns null, and an empty text returns an empty array. The capacity
   * estimate divides by maxWidth over the width of '0', so maxWidth must be at least that wide.
   * For example, 236 pixels with an 8-pixel '0' expects 29 characters per line.
   */
  public static String[] wrapText(String text, int maxWidth, int style) {
    if (text == null) {
      return null;
    }
    Vector vector = new Vector(text.length() / (maxWidth / BitmapFont.charAdvance('0', style)), 10);
    int lineWidth = 0;
    int lineStart = 0;
    int lastSpace = 0;
    int pos = 0;
    char[] chars = text.toCharArray();
    byte[] widths = new byte[chars.length];
    // Sparse 256 by 256 cache of character advances indexed by high and low byte. A zero entry
    // means "not computed yet", so zero-width characters are looked up again each time.
    byte[][] widthTable = new byte[256][];
    int idx = 0;
    while (idx < chars.length) {
      char c = chars[idx];
      int hi = c >> 8;
      int lo = c & 0xFF;
      byte[] row = widthTable[hi];
      if (row == null) {
        row = new byte[256];
        widthTable[hi] = row;
      }
      if (row[lo] == 0) {
        row[lo] = ((byte) BitmapFont.charAdvance(c, style));
      }
      widths[idx] = row[lo];
      idx++;
    }
    while (pos < chars.length) {
      char c = chars[pos];
      // A newline ends the line without adding itself and resets the width count.
      if (c == '\n') {
        vector.addElement(new String(chars, lineStart, pos - lineStart));
        pos++;
        lastSpace = pos;
        lineStart = pos;
        lineWidth = 0;
        continue;
      }
      if (c == ' ') {
        lastSpace = pos;
      }
      lineWidth += widths[pos];
      if (lineWidth < maxWidth) {
        pos++;
        continue;
      }
      // lastSpace equal to lineStart means no space was seen in this line. With a space, the line
      // ends before it and the space itself is dropped.
      if (lastSpace != lineStart) {
        vector.addElement(new String(chars, lineStart, lastSpace - lineStart));
        lineStart = lastSpace + 1;
      } else {
        if (pos + 1 < chars.length) {
          if (chars[pos] == '.') {
            pos++;
            continue;
          }
          if (chars[pos] == ',') {
            pos++;
            continue;
          }
          if (chars[pos] == '!') {
            pos++;
            continue;
          }
          if (chars[pos] == '?') {
            pos++;
            continue;
          }
          if (chars[pos] == ')') {
            pos++;
            continue;
          }
          if (chars[pos] == ';') {
            pos++;
            continue;
          }
          if (chars[pos] == ':') {
            pos++;
            continue;
          }
        }
        vector.addElement(new String(chars, lineStart, pos - lineStart));
        lineStart = pos;
      }
      // The new line already holds the characters from lineStart through pos, so their widths are
      // summed again to carry the overflow over.
      lastSpace = lineStart;
      lineWidth = 0;
      for (int w = lineStart; w <= pos; w++) {
        lineWidth += widths[w];
      }
      pos++;
    }
    if (lineStart < text.length()) {
      vector.addElement(new String(chars, lineStart, chars.length - lineStart));

    }

    String[] lines = new String[vector.size()];
    for (int line = 0; line < lines.length; line++) {

      lines[line] = ((String) vector.elementAt(line));
    }

    vector.removeAllElements();

    return lines;
  }

  public final void paint(Graphics graphics) {

    // Edge computation for ticks that repaint; the loop skips its own copy on those ticks.
    justPressed = ((~ previousKeys) & currentKeys);
    justReleased = (previousKeys & (~ currentKeys));
    previousKeys = currentKeys;
    if (graphics != null) {

      // Drawing assumes a fixed 240 by 320 screen.
      graphics.setClip(0, 0, 240, 320);
      graphics.clipRect(0, 0, 240, 320);

      if (!this.paused) {

        drawState(graphics);
      }

    }
    if (pendingReleases != 0) {
      currentKeys = 0;
    }
    pendingReleases = 0;

    // Forces a garbage collection after every paint.
    Runtime.getRuntime().gc();
    return;

  }

  /**
   * top is drawn at the bottom-left corner and bottom at the bottom-right corner by drawMessages;
   * null hides either one.
   */
  public static void setMessages(String top, String bottom) {
    topMessage = top;
    bottomMessage = bottom;
    needsRepaint = true;
  }

  /**
   * Record 1 holds the sound flag followed by the fields written by writeState. The store is
   * closed before parsing because the bytes are already in memory. A successful load, or an empty
   * store, is always written back through saveRecords, so a first run creates the record. An
   * exception skips that write, and values read before it stay applied.
   */
  private final static void loadRecords() {
    System.out.println("loadParams");
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("roadzero", true)).getNumRecords() > 0) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        if (stream.readBoolean()) {
          SoundManager.restoreVolume();
        } else {
          SoundManager.muteAll();
        }
        
        readState(stream);

        stream.close();
      }

      else {
        store.closeRecordStore();
      }

      saveRecords();

    }

    catch (Exception e) {
      System.out.println("E:loadParams" + e.getMessage());
    }
  }

  /**
   * The whole store is deleted and recreated, so the record is normally added to an empty store.
   * Under MIDP, the first record added gets id 1, which is the id loadRecords reads. Failures are
   * only logged.
   */
  public static final void saveRecords() {
    System.out.println("saveParams");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    RecordStore store = null;
    try {
      out.writeBoolean(SoundManager.isSoundOn());
      


      writeState(out);

      // The bytes are taken before anything touches the record store, so a store failure cannot
      // lose a partly written buffer.
      byte[] data = bytes.toByteArray();
      out.close();
      try {
        RecordStore.deleteRecordStore("roadzero");

      } catch (Exception e) {

      }

      if ((store = RecordStore.openRecordStore("roadzero", true)) != null) {
        if (store.getNumRecords() > 0) {

          store.setRecord(1, data, 0, data.length);
        } else {
          store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
      }

      return;
    } catch (Exception e) {
      System.out.println("E:saveParams" + e.getMessage());

      return;

    }

  }

  private static boolean readResource(byte[] data, String name) {
    return readResourceAt(data, name, 0);
  }

  /**
   * The name is resolved as an absolute resource path. The skip loop repeats because skip may
   * return fewer bytes than asked. Reading stops at end of stream or when the buffer is full, and
   * true is returned even if the stream was shorter than the buffer. Any exception, including a
   * missing resource, returns false.
   */
  private static boolean readResourceAt(byte[] data, String name, int offset) {
    try {
      InputStream stream = name.getClass().getResourceAsStream("/" + name);
      for (; offset > 0; offset = (int) (offset - stream.skip(offset))) {
      }
      int pending = 0;
      int total = 0;
      while (true) {
        int start = total;
        int read;
        if ((read = stream.read(data, start, data.length - start)) < 0 || start + read >= data.length) {
          break;
        }
        total = start + read;
      }
      stream.close();
      return true;
    }

    catch (Exception e) {
      return false;
    }
  }

  /**
   * Only one packed resource is cached at a time, so switching index re-reads the whole file.
   * Callers group their calls by index for this reason. The image is decoded from the byte slice
   * at offset and length; a decode failure logs and returns null.
   */
  public static final Image loadImage(int offset, int length, int index) {
    if (loadedImageIndex != index) {
      imageData = null;
      imageData = new byte[imageSizes[index]];
      readResource(imageData, "d" + index);
      loadedImageIndex = index;
    }

    try {

      return Image.createImage(imageData, offset, length);
    }

    catch (Exception e) {
      System.out.println("E loadImage2: " + offset + "|" + length);
      return null;
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
  }

  private static void clearImages() {
    background = null;
    barImage = null;
    lineImage = null;
  }

  private final void updateState(int delta) {
    needsRepaint = false;
    switch (state) {
      case 0:
        // The first splash tick loads the small splash images and sets a 1000 ms minimum display.
        // Later ticks count that down.
        if (background == null) {
          Landscape.loadImageSet();
          barImage = loadImage(30306, 150, 0);
          lineImage = loadImage(30456, 158, 0);
          background = loadImage(0, 600, 0);
          delayMs = 1000;
          helpBanner = loadImage(600, 260, 0);
          needsRepaint = true;
          if (titleImage == null) {
            titleImage = loadImage(25863, 3399, 0);
            return;
          }
          break;
        }

        delayMs -= delta;
        // The pre-increment runs every tick, so the splash lasts at least four ticks as well as
        // 1000 ms. It then swaps in the full menu background and moves to the title.
        if (++frameCounter > 3 && delayMs <= 0) {
          background = null;
          
          background = loadImage(860, 25003, 0);
         

          state = 1;

          needsRepaint = true;

          // Saved records are loaded before SoundManager.init, and loadRecords already sets sound
          // on or off through restoreVolume or muteAll.
          loadRecords();
          SoundManager.init();

          return;
        }

        break;
      case 1:
        // A running title transition leads straight to the main menu with an 1800 ms slide-in,
        // ignoring nextState. subState was already set to 0 when the key was pressed.
        if (transitionMs > 0) {
          transitionMs -= delta;
          if (transitionMs <= 0) {
            transitionMs = 0;
            delayMs = 0x708;
            state = 2;

          }
          needsRepaint = true;
          return;
        }

        // If the background is missing, the timer advances a fixed 75 ms per tick instead of the
        // real delta.
        holdTimer += background != null ? delta : 75;
        if (holdTimer > 3000) {
          needsRepaint = true;
          frameCounter++;
          // ~0 matches every bit, so any mapped key leaves the title once the prompt is showing.
          if ((justPressed & ~0) != 0) {
            System.gc();
            holdTimer = 0;
            transitionMs = 0x708;

            subState = 0;
            setMessages(StringTable.strings[4], StringTable.strings[13]);

            needsRepaint = true;
            SoundManager.play(0);
            return;

          }
        }
        break;
      case 2:
        updateMainMenu(delta);
        return;
      case 3:
        updateOptions(delta);
        return;
      case 4:
        updateSubScreen(delta);
        return;
      case 5:
        updateStatus(delta);
        return;
      case 6:
        updateRewards(delta);
        return;
      case 8:
        updateBestTimes(delta);
        return;
      case 9:
        updateHelp(delta);
        break;
    }
  }

  /**
   * Pages through lines by visibleRows and does nothing when everything fits on one page. The
   * 0x201 keys (key code -1 or NUM2) go back and clamp at 0. The 0x8002 keys (key code -2 or NUM8)
   * go forward only while more lines remain, so the offset stays a multiple of the page size. For
   * example, with 20 lines and 9 rows the offsets are 0, 9 and 18.
   */
  private static void scrollList(String[] lines) {
    if (scrollOffset == 0 && scrollOffset + visibleRows >= lines.length) {
      return;
    }
    if ((justPressed & 0x201) != 0) {
      scrollOffset -= visibleRows;
      if (scrollOffset < 0) {
        scrollOffset = 0;
      }
      needsRepaint = true;
    }
    if ((justPressed & 0x8002) != 0) {
      if (scrollOffset + visibleRows < lines.length) {
        scrollOffset += visibleRows;
      }
      needsRepaint = true;
    }
  }

  /**
   * A line starting with '#' and a digit 0-6 draws that pickup icon centred at x 16, then the text
   * from the third character at x 32. Rows step 12 plus the font height.
   */
  private static void drawTextList(Graphics graphics, String[] lines, int x, int y, int anchor, int style) {
    int localY = y;
    
    System.out.println("y0=" + localY);
    graphics.setClip(0, 0, 240, 320);
    BitmapFont label = new BitmapFont();
    int index = scrollOffset;
    int row = 0;
    for (; index < lines.length && row < visibleRows; index++, row++) {
      if (lines[index] != null && lines[index].length() > 0) {

        if (lines[index].charAt(0) == '#') {
          // Only the character after '#' is parsed, so it must be a single digit 0 to 6 to index
          // the seven icon arrays below.
          int parseInt = Integer.parseInt(lines[index].substring(1, 2));
          graphics.drawImage((new Image[] {
            Landscape.repairImages[2],
            Landscape.healthImages[2],
            Landscape.speedUpImages[2],
            Landscape.slowImages[2],
            Landscape.nitroImages[2],
            Landscape.bigFuelImages[2],
            Landscape.coinImages[2]
          })[parseInt], 16,  localY, Graphics.TOP | Graphics.HCENTER);
          label.setText(lines[index].substring(2), style);
          label.draw(graphics, 32,  localY, Graphics.TOP | Graphics.LEFT);
        } else {
          label.setText(lines[index], style);
          label.draw(graphics, x,  localY, anchor);
        }
      }
      localY += 12 + BitmapFont.heightForStyle(style);

      label.clear();
    }

    // The page indicator is barImage clipped at the screen bottom. On the first page only its
    // lower half shows, on the last page only its upper half, and on middle pages all of it.
    if (scrollOffset != 0 || scrollOffset + visibleRows < lines.length) {

      int height = barImage.getHeight();
      int clipY = 320 - height;
      if (scrollOffset == 0) {
        height >>= 1;
        clipY += height;
      } else if (scrollOffset + visibleRows >= lines.length) {
        height >>= 1;
      }
      graphics.setClip(0, clipY, 240, height);
      if (barImage != null) {
        graphics.drawImage(barImage, 120, 320,  Graphics.BOTTOM | Graphics.HCENTER);
      }

      graphics.setClip(0, 0, 240, 320);
    }

  }

  private final void drawState(Graphics graphics) {
    if (graphics == null) {
      return;
    }
    switch (state) {
      case 0:
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        if (background != null) {
          graphics.drawImage(background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
        break;
      case 1:
        if (background != null) {
          graphics.drawImage(background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        } else {
          System.out.println("NULL");
          graphics.setColor(0x880101);
          graphics.fillRect(0, 0, 240, 320);
        }
        int offset = 0;
        // The title holds still for the first 900 ms of the 1800 ms transition and then rises one
        // pixel per 8 ms. For example, with transitionMs at 600, elapsed is 1200 and the offset is
        // 37; the most it reaches is 112.
        if (transitionMs != 0) {
          int elapsed;
          offset = (elapsed = (0x708-transitionMs)) > 900 ? (elapsed - 900) / 8 : 0;
        }
        if (titleImage != null) {
          graphics.drawImage(titleImage, 120, 10 - offset, Graphics.TOP | Graphics.HCENTER);
        }
        if (helpBanner != null) {
          graphics.drawImage(helpBanner, 120, 316, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        if (holdTimer > 3000) {
          BitmapFont label;
          (label = new BitmapFont(StringTable.strings[0], BitmapFont.FONT_SMALL)).draw(graphics, 120, 300,
           Graphics.BOTTOM | Graphics.HCENTER);
          label.clear();
        }

        break;
      case 2:
        drawMainMenu(graphics);
        break;
      case 3:
        drawOptions(graphics);
        break;
      case 4:
        drawSubScreen(graphics);
        break;
      case 5:
        drawStatus(graphics);
        break;
      case 6:
        drawRewards(graphics);
        break;
      case 8:
        drawStageSelect(graphics);
        break;
      case 9:
        drawHelp(graphics);
        break;
      default:
        break;
    }
    // The mission screen draws its own overlay, so the corner labels are skipped there.
    if (state != 4) {
      drawMessages(graphics);
    }
  }

  public static void drawMessages(Graphics graphics) {

    // Outside the mission state, labels stay hidden while either countdown runs, so they appear
    // only on a settled screen.
    if (state != 4) {
      if (transitionMs != 0) {
        return;
      }
      if (delayMs != 0) {
        return;
      }
    }

    if (topMessage != null) {
      BitmapFont label = new BitmapFont(topMessage, BitmapFont.FONT_SMALL);
      // Each label is clipped to its own box with a one-pixel margin from the screen edge.
      graphics.setClip(1, 319 - label.getHeight(), label.getWidth(), label.getHeight());
      label.draw(graphics, 1, 319,  Graphics.BOTTOM | Graphics.LEFT);
      label.clear();
    }
    if (bottomMessage != null) {
      BitmapFont label = new BitmapFont(bottomMessage, BitmapFont.FONT_SMALL);
      graphics.setClip(239 - label.getWidth(), 319 - label.getHeight(), label.getWidth(), label.getHeight());
      label.draw(graphics, 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
      label.clear();
    }
  }

  /**
   * Must read fields in exactly the order writeState writes them. The counts come from
   * MissionScreen.weaponCount and bestTimes.length, so changing either makes older records read
   * out of step or hit end of stream.
   */
  private static void readState(DataInputStream stream) throws IOException {
    for (int idx = 0; idx < MissionScreen.weaponCount; idx++) {
      MissionScreen.ammoLevels[idx] = stream.readInt();
    }
    for (int idx = 0; idx < 4; idx++) {
      MissionScreen.armourLevels[idx] = stream.readInt();
      MissionScreen.nitroLevels[idx] = stream.readInt();
    }
    for (int idx = 0; idx < MissionScreen.bestTimes.length; idx++) {
      MissionScreen.bestTimes[idx] = stream.readInt();
    }
    MissionScreen.money = stream.readInt();
    MissionScreen.maxRound = stream.readInt();
    MissionScreen.maxWeaponIndex = stream.readInt();
    MissionScreen.maxCarIndex = stream.readInt();
    MissionScreen.carIndex = stream.readInt();
    MissionScreen.roundNumber = stream.readInt();
    MissionScreen.weaponIndex = stream.readInt();
    MissionScreen.endingShown = stream.readBoolean();
    // A saved endingShown also sets MissionScreen.gaveUp.
    if (MissionScreen.endingShown) {
      MissionScreen.gaveUp = true;
    }
  }

  /**
   * Field layout of the saved record after the sound flag; it mirrors readState.
   */
  private static void writeState(DataOutputStream stream) throws IOException {
    for (int idx = 0; idx < MissionScreen.weaponCount; idx++) {
      stream.writeInt(MissionScreen.ammoLevels[idx]);
    }
    for (int idx = 0; idx < 4; idx++) {
      stream.writeInt(MissionScreen.armourLevels[idx]);
      stream.writeInt(MissionScreen.nitroLevels[idx]);
    }
    for (int idx = 0; idx < MissionScreen.bestTimes.length; idx++) {
      stream.writeInt(MissionScreen.bestTimes[idx]);
    }
    stream.writeInt(MissionScreen.money);
    stream.writeInt(MissionScreen.maxRound);
    stream.writeInt(MissionScreen.maxWeaponIndex);
    stream.writeInt(MissionScreen.maxCarIndex);
    stream.writeInt(MissionScreen.carIndex);
    stream.writeInt(MissionScreen.roundNumber);
    stream.writeInt(MissionScreen.weaponIndex);
    stream.writeBoolean(MissionScreen.endingShown);
  }

  /**
   * Releases only the large menu graphics; barImage, lineImage, the digit and stat images and the
   * label fonts are kept.
   */
  static void clearMenuImages() {
    System.out.println("[[=== clearMenu Images==== ");
    background = null;
    titleImage = null;
    menuIcon = null;
    selectedIcon = null;
    dimIcon = null;
    highlightImage = null;
    helpBanner = null;
    System.gc();
    Thread.yield();

    System.out.println("=== clearMenu Images====]] ");
  }

  /**
   * Loads only slots that are still null. All slices from resource 0 come first and those from
   * resource 1 last, so each call reads each packed resource at most once. withMenus also builds
   * the menu labels once, plus the five digit images indexed by weaponIndex and the four stat
   * images indexed by carIndex in drawOptions.
   */
  static void loadMenuImages(boolean withMenus) {
    System.out.println("[[=== load Menu Images==== ");
    if (background == null) {

      background = loadImage(860, 25003, 0);
    }
    if (barImage == null) {
      barImage = loadImage(30306, 150, 0);
    }
    if (lineImage == null) {
      lineImage = loadImage(30456, 158, 0);
    }
    if (titleImage == null) {
      titleImage = loadImage(25863, 3399, 0);
    }
    if (menuIcon == null) {
      menuIcon = loadImage(29262, 301, 0);
    }
    if (selectedIcon == null) {
      selectedIcon = loadImage(29563, 297, 0);
    }
    if (dimIcon == null) {
      dimIcon = loadImage(29860, 225, 0);
    }
    if (highlightImage == null) {
      highlightImage = loadImage(30085, 221, 0);
    }

    if (withMenus) {
      if (menuItems == null) {
        menuItems = new BitmapFont[menuIds.length];
        for (int idx = 0; idx < menuItems.length; idx++) {
          menuItems[idx] = new BitmapFont(StringTable.strings[menuIds[idx]], BitmapFont.FONT_BIG);
        }
      }
      if (extraItems == null) {
        extraItems = new BitmapFont[2];
        extraItems[0] = new BitmapFont(StringTable.strings[14], BitmapFont.FONT_BIG);
        extraItems[1] = new BitmapFont(StringTable.strings[15], BitmapFont.FONT_BIG);
      }

      int[] digitIds = {
        14886, 15166, 15477, 15792, 16087
      };
      int[] digitSizes = {
        280, 311, 315, 295, 315
      };
      for (int idx = 0; idx < digitImages.length; idx++) {
        if (digitImages[idx] == null) {
          digitImages[idx] = loadImage(digitIds[idx], digitSizes[idx], 1);

        }
      }
      int[] statIds = {
        20688, 21457, 22163, 22839
      };
      int[] statSizes = {
        769, 706, 676, 1083
      };
      for (int idx = 0; idx < statImages.length; idx++) {
        if (statImages[idx] == null) {

          statImages[idx] = loadImage(statIds[idx], statSizes[idx], 1);
        }
      }
    }

    System.out.println(" === load Menu Images====]] ");
  }

  /**
   * The first tick loads images and starts an 1800 ms slide-in. Menu rows wrap in both directions.
   */
  private void updateMainMenu(int delta) {
    if (subState == 0) {
      loadMenuImages(true);
      subState++;
      delayMs = 0x708;
      needsRepaint = true;
      return;
    }
    if (updateTransition(delta)) {
      return;
    }
    if ((justPressed & 0x201) != 0) {
      if (--menuIndex < 0) {
        menuIndex = menuItems.length - 1;
      }
      needsRepaint = true;
      return;
    }
    if ((justPressed & 0x8002) != 0) {
      if (++menuIndex >= menuItems.length) {
        menuIndex = 0;
      }
      needsRepaint = true;
      return;
    }
    // Key code -7 leads to the help page through the usual slide-out.
    if ((justPressed & 0x20) != 0) {
      transitionMs = 0x708;

      nextState = 9;
      return;
    }
    // Confirm keys (key code -6, key code -5 or NUM5) start a slide-out to the state for the
    // selected menu id. The sound row instead cancels the slide-out and toggles at once.
    if ((justPressed & 0x1090) != 0) {
      transitionMs = 0x708;

      int target;
      switch (menuIds[menuIndex]) {
        case 8:
          target = 3;
          break;
        case 12:
          transitionMs = 0;
          toggleSound();
          return;
        case 10:
          target = 8;
          break;
        case 9:
          target = 5;
          break;
        case 11:
          target = 6;
          break;
        default:
          return;
      }
      nextState = target;
      return;
    }
    // On the sound row, the 0x280C keys (key codes -3 and -4, NUM4, NUM6) also toggle sound.
    if ((justPressed & 0x280C) != 0 && menuIds[menuIndex] == 12) {
      toggleSound();
    }
  }

  /**
   * Turning sound on plays sound 0 so the change can be heard; turning it off mutes.
   */
  private static void toggleSound() {
    if (SoundManager.isSoundOn()) {
      SoundManager.muteAll();
    } else {
      SoundManager.restoreVolume();
      SoundManager.play(0);
    }
    needsRepaint = true;
  }

  private static void drawMainMenu(Graphics graphics) {
    if (subState == 0) {
      return;
    }
    graphics.setClip(0, 0, 240, 320);
    if (background != null) {
      graphics.drawImage(background, 0 , 0, Graphics.TOP | Graphics.LEFT);
    }
    int offset = 0;
    int shift = 0;
    int elapsed;
    // During the slide-in, delayMs counts down from 1800, and during a slide-out, elapsed counts
    // up to 1800. shift pushes the rows down by up to 225 pixels and spreads them by shift/4 each.
    // For example, with delayMs at 1600, offset is 87, shift is 200, rows start at 304 and step 50
    // further apart.
    if (delayMs != 0) {
      offset = (elapsed = delayMs) > 900 ? (elapsed - 900) / 8 : 0;
      shift = elapsed / 8;
    } else if (transitionMs != 0) {
      offset = (elapsed = (0x708 - transitionMs)) > 900 ? (elapsed - 900) / 8 : 0;
      shift = elapsed / 8;
    }
    graphics.drawImage(titleImage, 120, 10 - offset, Graphics.TOP | Graphics.HCENTER);
    int rowY = menuBaseY + shift;
    int rowStep = menuIcon.getHeight() + 4 + 8;
    for (int row = 0; row < menuItems.length; row++) {
      Graphics target;
      Image rowImage;
      // Each row is a top strip, an icon body and the same strip again below the body. The
      // selected row uses the highlight pair and the others use the dim pair.
      if (row == menuIndex) {
        graphics.drawImage(highlightImage, 0, rowY - 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(selectedIcon, 0, rowY, Graphics.TOP | Graphics.LEFT);
        target = graphics;
        rowImage = highlightImage;
      } else {
        graphics.drawImage(dimIcon, 0, rowY - 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(menuIcon, 0, rowY, Graphics.TOP | Graphics.LEFT);
        target = graphics;
        rowImage = dimIcon;
      }
      target.drawImage(rowImage, 0, rowY + menuIcon.getHeight(),  Graphics.TOP | Graphics.LEFT);
      if (menuIds[row] == 12) {
        // Sound on shows extraItems[0] and sound off shows extraItems[1].
        int labelIdx = SoundManager.isSoundOn() ? 0 : 1;
        extraItems[labelIdx].draw(graphics, 120 -  extraItems[labelIdx].getWidth() / 2, (rowY + 1) - 0, Graphics.TOP | Graphics.LEFT);
        if (row == menuIndex) {
          drawMenuBar(graphics, rowY + 1);
        }
      } else {
        menuItems[row].draw(graphics, 120 - menuItems[row].getWidth() / 2, (rowY + 1) - 0,  Graphics.TOP | Graphics.LEFT);
      }
      rowY += rowStep + (shift >> 2);
    }
  }

  

  /**
   * Draws only the left half of lineImage at left and only its right half ending at right, so the
   * gap between stretches with the span. For example, with left 15, right 225 and a 100-pixel
   * image, pixels 15 to 65 and 175 to 225 are drawn. The full clip is restored afterwards.
   */
  static void drawBar(Graphics graphics, int y, int left, int right) {
    int half = lineImage.getWidth() / 2;
    int height = lineImage.getHeight();
    graphics.setClip(left, y, half, height);
    graphics.drawImage( lineImage, left, y, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(right - half, y, half, height);
    graphics.drawImage( lineImage, right, y, Graphics.TOP | Graphics.RIGHT);
    graphics.setClip(0, 0, 240, 320);
  }

  private static void drawMenuBar(Graphics graphics, int y) {
    drawBar(graphics, y, 15, 225);
  }

  /**
   * Requests a repaint every tick, so the loop's else branch never runs here and the edges passed
   * to onKey come from paint. The first tick stops sound and creates and starts the MissionScreen
   * if none exists.
   */
  private void updateSubScreen(int delta) {
    needsRepaint = true;
    if (subState != 0) {
     subScreen.onKey(delta, currentKeys, justPressed, justReleased);
    } else {
      SoundManager.stopAll();
      if (subScreen == null) {
        subScreen = new MissionScreen(this);
        subScreen.startLoading();
      }
      subState++;
    }
  }

  private void drawSubScreen(Graphics graphics) {
    if (subScreen != null) {
      subScreen.paint(graphics);
    }
  }

  /**
   * Rank numbers are left-aligned at x 4 and times right-aligned at x 236, using the same
   * scrollOffset so the two columns stay on the same rows. The heading is the main-menu label that
   * led here.
   */
  private void drawStageSelect(Graphics graphics) {
    drawLevelPreview(graphics, menuItems[menuIndex]);
    if (delayMs == 0 && transitionMs == 0) {
      if (rankLines != null) {
        drawTextList(graphics, rankLines, 4, 75, Graphics.TOP | Graphics.LEFT, BitmapFont.FONT_BIG);
      }
      if (bestTimeLines != null) {
        drawTextList(graphics, bestTimeLines, 236, 75, Graphics.TOP | Graphics.RIGHT, BitmapFont.FONT_BIG);
      }
    }
  }

  private void drawStatus(Graphics graphics) {
    drawLevelPreview(graphics, menuItems[menuIndex]);
    if (delayMs == 0 && transitionMs == 0 && statusLines != null) {
      drawTextList(graphics, statusLines, 120, 69, Graphics.TOP | Graphics.HCENTER, BitmapFont.FONT_MEDIUM);
    }
  }

  private void drawRewards(Graphics graphics) {
    drawLevelPreview(graphics, menuItems[menuIndex]);
    if (delayMs == 0 && transitionMs == 0 && rewardLines != null) {
      drawTextList(graphics, rewardLines, 120, 69, Graphics.TOP | Graphics.HCENTER, BitmapFont.FONT_MEDIUM);
    }
  }

  private void drawHelp(Graphics graphics) {
    drawLevelPreview(graphics, null);
    if (delayMs == 0 && transitionMs == 0 && helpLines != null) {
      // Centers a 14-row area: fewer lines push the text down half a line per missing line, and
      // more than 14 lines give a negative shift. For example, 10 lines shift it by 2 lineSpacing.
      int offset = (14 - helpLines.length) * lineSpacing / 2;
      drawTextList(graphics, helpLines, 120, 69 + offset, Graphics.TOP | Graphics.HCENTER, BitmapFont.FONT_MEDIUM);
    }
  }

  private void updateBestTimes(int delta) {
    if (subState == 0) {
      scrollOffset = 0;
      // Each stored time is treated as whole seconds. For example, 125 gives 2 minutes and 5
      // seconds, shown as "02:05"; minutes are padded to two digits but not capped.
      bestTimeLines = new String[MissionScreen.bestTimes.length];
      rankLines = new String[MissionScreen.bestTimes.length];
      for (int idx = 0; idx < MissionScreen.bestTimes.length; idx++) {
        int minutes = MissionScreen.bestTimes[idx] / 60;
        int seconds = MissionScreen.bestTimes[idx] % 60;
        String pad;
        if (minutes < 10) {
          pad = "0";
        } else {
          pad = "";
        }
        String secPad;
        if (seconds < 10) {
          secPad = "0";
        } else {
          secPad = "";
        }
        bestTimeLines[idx] = pad + minutes + ":" + secPad + seconds;
        rankLines[idx] = "" + (idx + 1);
      }
      setMessages( null, StringTable.strings[1]);
      subState++;
    }
    if (updateTransition(delta)) {
      return;
    }

    scrollList(bestTimeLines);
    if ((justPressed & 0x20) != 0) {
      // The lines are dropped on leaving, and setup rebuilds them on the next visit because
      // resetTransition returns to the menu.
      bestTimeLines = null;
      rankLines = null;
      resetTransition();
    }
  }

  private void updateStatus(int delta) {
    if (subState == 0) {
      scrollOffset = 0;
      statusLines = wrapText(StringTable.strings[17], 236, BitmapFont.FONT_MEDIUM);
      setMessages( null, StringTable.strings[1]);
      subState++;
    }
    if (updateTransition(delta)) {
      return;
    }

    scrollList(statusLines);
    if ((justPressed & 0x20) != 0) {
      resetTransition();
    }
  }

  private void updateRewards(int delta) {
    if (subState == 0) {
      scrollOffset = 0;
      rewardLines = wrapText(StringTable.strings[18], 236, BitmapFont.FONT_MEDIUM);
      // The version is appended to the second wrapped line, so the text is assumed to wrap to at
      // least two lines.
      if (rewardLines != null && rewardLines[1] != null) {
        rewardLines[1] = rewardLines[1] + " " + GMidlet.version;
      }
      setMessages( StringTable.strings[86], StringTable.strings[1]);
      subState++;
    }
    if (updateTransition(delta)) {
      return;
    }

    if (rewardLines != null) {
      scrollList(rewardLines);
    }
    if ((justPressed & 0x20) != 0) {
      resetTransition();
    }
    // Confirm keys save progress before calling GMidlet.instance.openMoreLink(2).
    if ((justPressed & 0x1090) != 0) {
      saveRecords();
      GMidlet.instance.openMoreLink(2);

    }
  }

  private void updateHelp(int delta) {
    if (subState == 0) {
      scrollOffset = 0;
      // The appended line names key '0', which matches the NUM0 mask 0x20000 checked below.
      helpLines = wrapText(StringTable.strings[16] + "\n'0'-" + StringTable.strings[86], 236, BitmapFont.FONT_MEDIUM);
      setMessages(StringTable.strings[6], StringTable.strings[7]);
      subState++;
    }
    if (updateTransition(delta)) {
      return;
    }

    scrollList(helpLines);
    // NUM0 saves and calls GMidlet.instance.openMoreLink(1). Key code -6 otherwise stops sound and
    // sets state -1, which ends run() with a save and destroyApp. When both are pressed, NUM0
    // wins.
    if ((justPressed & 0x20000) != 0) {
      saveRecords();
      GMidlet.instance.openMoreLink(1);

    } else if ((justPressed & 0x10) != 0) {
      SoundManager.stopAll();
      state = -1;

    }
    if ((justPressed & 0x20) != 0) {
      resetTransition();
    }
  }

  /**
   * Sets subState to 0 so updateMainMenu runs its setup again, reloading any missing images and
   * starting a fresh slide-in. Clearing subScreen makes the next mission build a new
   * MissionScreen.
   */
  final void returnToMenu() {
    subState = 0;
    state = 2;
    delayMs = 0;
    transitionMs = 0;
    subScreen = null;
    needsRepaint = true;
    setMessages(StringTable.strings[4], StringTable.strings[13]);
  }

  /**
   * Starts an 1800 ms slide-out whose end lands on the main menu.
   */
  private static void resetTransition() {
    nextState = 2;
    transitionMs = 0x708;

    setMessages( StringTable.strings[4], StringTable.strings[13]);
  }

  /**
   * Runs the slide-in first and then any slide-out, returning true while either runs so callers
   * skip input that tick. delayMs is clamped to zero because draw code reads it as an offset and
   * tests it against zero. When the slide-out ends, the new state gets subState 0 and an 1800 ms
   * slide-in. At 75 ms ticks, each phase lasts about 24 ticks.
   */
  private static boolean updateTransition(int delta) {
    if (delayMs > 0) {
      delayMs -= delta;
      if (delayMs < 0) {
        delayMs = 0;
      }
      needsRepaint = true;
      return true;
    }
    if (transitionMs > 0) {
      transitionMs -= delta;
      if (transitionMs <= 0) {
        transitionMs = 0;
        delayMs = 0x708;

        state = nextState;
        subState = 0;
      }
      needsRepaint = true;
      return true;
    }
    return false;
  }

  private static void drawLevelPreview(Graphics graphics, BitmapFont label) {
    if (background != null) {
      graphics.drawImage(background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }
    int offset = 0;
    int elapsed;
    // offset grows as the screen moves away from settled, up to 225. It lifts the heading and
    // lowers the 14-slot panel, spreading the panel rows by offset/4 each.
    if (delayMs != 0) {
      elapsed = delayMs;
      int tick = elapsed;
      offset = elapsed / 8;
    } else if (transitionMs != 0) {
      elapsed = (0x708 - transitionMs);
      int tick = elapsed;
      offset = elapsed / 8;
    }
    int zero = 0;
    // With a null label, as on the help page, no heading is drawn.
    if (label != null) {
      int top = (10 - offset);
      graphics.drawImage(highlightImage, 120, top - 2, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(selectedIcon, 120, top, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(highlightImage, 120, top + menuIcon.getHeight(),  Graphics.TOP | Graphics.HCENTER);
      label.draw(graphics, 120 -  label.getWidth() / 2, (top + 1) - (zero), Graphics.TOP | Graphics.LEFT);
    }
    int height = menuIcon.getHeight();
    int y = (63 + offset);
    graphics.drawImage(dimIcon, 120, y - 2, Graphics.TOP | Graphics.HCENTER);
    for (int slot = 0; slot < 14; slot++) {
      graphics.drawImage(menuIcon, 120, y, Graphics.TOP | Graphics.HCENTER);
      y += height + (offset >> 2);
    }
    graphics.drawImage(dimIcon, 120, y, Graphics.TOP | Graphics.HCENTER);
  }

  private void refreshOptionLabels() {
    // Labels come from StringTable entries offset by the current indices: string 71 plus
    // weaponIndex, string 19 plus carIndex, and string 51 followed by the one-based round.
    optionItems[0] = new BitmapFont(StringTable.strings[71 + MissionScreen.weaponIndex], BitmapFont.FONT_BIG);
    optionItems[1] = new BitmapFont(StringTable.strings[19 + MissionScreen.carIndex], BitmapFont.FONT_BIG);
    optionItems[2] = new BitmapFont(StringTable.strings[51] + (MissionScreen.roundNumber + 1), BitmapFont.FONT_BIG);
    // The bottom-left message appears only while every choice is unlocked.
    setMessages( isOutOfRange() ? null : StringTable.strings[69], StringTable.strings[1]);
  }

  /**
   * Left/right cycle with wraparound: weaponIndex over weaponCount, carIndex over 0-3, round over
   * 0-8. Confirm starts the mission only when nothing selected is beyond its unlocked maximum.
   */
  private void updateOptions(int delta) {
    if (subState == 0) {
      refreshOptionLabels();
      subState++;
    }
    if (updateTransition(delta)) {
      return;
    }

    // Up and down move between the three option rows with wraparound, using the same keys as the
    // main menu.
    if ((justPressed & 0x201) != 0) {
      if (--optionIndex < 0) {
        optionIndex = optionItems.length - 1;
      }
      needsRepaint = true;
      return;
    }
    if ((justPressed & 0x8002) != 0) {
      if (++optionIndex >= optionItems.length) {
        optionIndex = 0;
      }
      needsRepaint = true;
      return;
    }
    if ((justPressed & 0x804) != 0) {
      switch (optionIndex) {
        case 0:
          if (--MissionScreen.weaponIndex < 0) {
            MissionScreen.weaponIndex = MissionScreen.weaponCount - 1;
          }
          break;
        case 1:
          if (--MissionScreen.carIndex < 0) {
            MissionScreen.carIndex = 3;
          }
          break;
        case 2:
          if (--MissionScreen.roundNumber < 0) {
            MissionScreen.roundNumber = 8;
          }
          break;
      }
      refreshOptionLabels();
      needsRepaint = true;
      return;
    }
    if ((justPressed & 0x2008) != 0) {
      switch (optionIndex) {
        case 0:
          if (++MissionScreen.weaponIndex >= MissionScreen.weaponCount) {
            MissionScreen.weaponIndex = 0;
          }
          break;
        case 1:
          if (++MissionScreen.carIndex >= 4) {
            MissionScreen.carIndex = 0;
          }
          break;
        case 2:
          if (++MissionScreen.roundNumber >= 9) {
            MissionScreen.roundNumber = 0;
          }
          break;
      }
      refreshOptionLabels();
      needsRepaint = true;
      return;
    }
    if ((justPressed & 0x20) != 0) {
      resetTransition();
      return;
    }
    // Confirming with a locked choice does nothing; drawOptions shows the explanation instead.
    if ((justPressed & 0x1090) != 0) {
      if (!isOutOfRange()) {
        transitionMs = 0x708;

        nextState = 4;
      }
    }
  }

  /**
   * True if any choice exceeds its unlock limit: weaponIndex above maxWeaponIndex, carIndex above
   * maxCarIndex, or round above maxRound.
   */
  private static boolean isOutOfRange() {
    if (MissionScreen.weaponIndex <= MissionScreen.maxWeaponIndex && MissionScreen.carIndex <= MissionScreen.maxCarIndex && MissionScreen.roundNumber <= MissionScreen.maxRound) {
      return false;
    }
    return true;
  }

  private void drawOptions(Graphics graphics) {
    if (subState == 0) {
      return;
    }

    graphics.drawImage(background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);

    int offset = 0;
    int elapsed;
    if (delayMs != 0) {
      elapsed = delayMs;
      int tick = elapsed;
      offset = elapsed / 8;
    } else if (transitionMs != 0) {
      elapsed = (0x708 - transitionMs);
      int tick = elapsed;
      offset = elapsed / 8;
    }
    int height = menuIcon.getHeight();
    // A three-slot panel at the top; iconY ends up at its vertical middle, 10 - offset + 3h/2 for
    // slot height h.
    int y = 10 - offset;
    graphics.drawImage( dimIcon,120, y - 2, Graphics.TOP | Graphics.HCENTER);
    for (int slot = 0; slot < 3; slot++) {
      graphics.drawImage(menuIcon, 120, y, Graphics.TOP | Graphics.HCENTER);
      y += height;
    }
    graphics.drawImage(dimIcon, 120, y, Graphics.TOP | Graphics.HCENTER);
    int iconY = y - 3 * height / 2;
    // An unlocked weapon shows its digit image. A locked one draws an empty rounded box crossed by
    // two diagonals, sized like digitImages[0].
    if (MissionScreen.weaponIndex <= MissionScreen.maxWeaponIndex) {
      graphics.drawImage(digitImages[MissionScreen.weaponIndex], 10, iconY, Graphics.VCENTER | Graphics.LEFT);
    } else {
      // setColor keeps only the low 24 bits, so the high byte of this value has no effect.
      graphics.setColor(0xFFAFAF00);
      int pad = 0;
      int top = iconY - digitImages[0].getHeight() / 2;
      int width = digitImages[0].getWidth();
      int iconHeight = digitImages[0].getHeight();
      graphics.drawRoundRect(10, top, width, iconHeight, 2, 2);
      graphics.drawLine(11, top + 1, 10 + width - 1, (top + iconHeight) - 1);
      graphics.drawLine(11, (top + iconHeight) - 1, 10 + width - 1, top + 1);
    }
    // Same pattern on the right edge for the car, sized like statImages[0].
    if (MissionScreen.carIndex <= MissionScreen.maxCarIndex) {
      graphics.drawImage(statImages[MissionScreen.carIndex], 230, iconY, Graphics.VCENTER | Graphics.RIGHT);
    } else {
      graphics.setColor(0xFFAFAF00);
      int x = 230 - statImages[0].getWidth();
      int top = iconY - statImages[0].getHeight() / 2 - 1;
      int width = statImages[0].getWidth();
      int iconHeight = statImages[0].getHeight();
      graphics.drawRoundRect(x, top, width, iconHeight, 2, 2);
      graphics.drawLine(x + 1, top + 1, x + width - 1, (top + iconHeight) - 1);
      graphics.drawLine(x + 1, (top + iconHeight) - 1, x + width - 1, top + 1);
    }
    // Option rows start at y 140 and move down and apart with the slide offset, like the main menu
    // rows.
    int rowY = 140 + offset;
    int rowStep = height + 4 + 8;
    for (int row = 0; row < optionItems.length; row++) {
      if (row == optionIndex) {

        graphics.drawImage(highlightImage, 0, rowY - 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(selectedIcon, 0, rowY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(highlightImage, 0, rowY + height, Graphics.TOP | Graphics.LEFT);
        drawMenuBar(graphics, rowY + 1);
      } else {
        graphics.drawImage(dimIcon, 0, rowY - 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(menuIcon, 0, rowY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(dimIcon, 0, rowY + height, Graphics.TOP | Graphics.LEFT);

      }
      optionItems[row].draw(graphics, 120 -  optionItems[row].getWidth() / 2, (rowY + 1) - 0, Graphics.TOP | Graphics.LEFT);
      rowY += rowStep + (offset >> 2);
    }

    // When any choice is locked, the wrapped text of string 23 is centered below the last option
    // row, one font height per line.
    if (isOutOfRange()) {
      String[] lines = wrapText(StringTable.strings[23], 236, BitmapFont.FONT_MEDIUM);
      for (int line = 0; line < lines.length; line++) {
        BitmapFont label;
        (label = new BitmapFont(lines[line], BitmapFont.FONT_MEDIUM)).draw(graphics, 120 - label.getWidth() / 2, (rowY + 1) + line * BitmapFont.heightForStyle(BitmapFont.FONT_MEDIUM), Graphics.TOP | Graphics.LEFT);
        label.clear();
      }
    }
  }
}
