/*
 * Loads one level from a binary stream and draws it as an isometric scene. load reads everything
 * in one fixed order: nibble-packed tiles, objects, condition and command tables, scripts,
 * '|'-separated UTF-16 text and random encounters. load must run before any drawing, and the
 * static spriteSheet must already be set. drawEntry either draws full-screen text or calls
 * drawScene, then overlays speech or message panels for the current event step. drawScene shares
 * state with RpgCanvas through its static back buffer, cached background, cached camera and level,
 * and the player's last tile.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
  /**
   * Static, so all maps share it; tiles use frames 0 to 6 and objects use their objectSprite
   * values as frame indexes.
   */
  public static SpriteSheet spriteSheet;
  public byte width, height;
  /**
   * Indexed [x][y]; values are 0 to 15 from one nibble each; drawing uses only the low three bits
   * and skips 7, while isWalkable blocks every value of 7 or more.
   */
  public byte[][] tiles;
  public byte objectCount; // number of objects in the level
  public byte[] objectX;
  public byte[] objectY;
  public byte[] objectSprite;
  /**
   * Only objects whose state is above zero are drawn.
   */
  public byte[] objectState;
  /**
   * Camera tile; load does not set it, and every screen position is computed relative to it.
   */
  public byte cameraX, cameraY;
  public byte scriptCount;
  private byte conditionCount;
  private byte commandCount;
  private byte stringCount;
  public byte[][] scriptConditions;
  public byte[][] scriptCommands;
  public byte[] scriptTypes;
  public byte[] conditionType;
  public byte[] commandType;
  public byte[] conditionParam;
  public byte[] conditionA;
  public byte[] conditionB;
  public byte[] conditionC;
  public byte[] commandParam;
  public byte[] commandA;
  public byte[] commandB;
  public byte[] commandC;
  public String text;
  /**
   * Inclusive character ranges into text, one entry per string index; there is one slot more than
   * stringCount because the part after the last '|' is also a string.
   */
  public short[] stringStarts;
  public short[] stringEnds;
  public byte encounterCount;
  public byte battleBackgroundFrame;
  public byte[] encounterEnemies;
  public byte[] encounterSprites;
  /**
   * originX and originY are where the camera tile is drawn; the clip constants give a 22 by 31 box
   * around the player sprite, at (53, 31) when the player stands on the camera tile.
   */
  private static final int originX = 49;
  private static final int clipHeight = 31;
  private static final int originY = 48;
  private static final int clipWidth = 22;
  private static final int clipOffsetY = -17;
  private static final int clipOffsetX = 4;
  private byte level;
  /**
   * These hold the duration in milliseconds of the last drawScene phases as text, and only
   * drawScene writes them.
   */
  static String bufTimingLog = "0";
  static String tiledTimingLog = "0";
  static String objectTimingLog = "0";
  static String saveTimingLog = "0";
  static String peopleTimingLog = "0";
  static String screenTimingLog = "0";

  /**
   * Every count is read with readByte, so it is signed and must lie between 0 and 127; a negative
   * count makes the array allocation throw.
   */
  public void load(InputStream in, byte levelIndex) throws IOException {
    this.level = levelIndex;
    DataInputStream data = new DataInputStream(in);
    this.width = data.readByte();
    this.height = data.readByte();
    this.tiles = new byte[this.width][this.height];
    // Rounds up, so an odd tile count leaves one unused low nibble; for example 5 by 3 gives 15
    // tiles and (15 + 1) >> 1 = 8 bytes.
    byte[] packed = new byte[(this.width * this.height + 1) >> 1];
    data.readFully(packed);
    int n = 0;
    boolean highHalf = true;

    // two tiles per byte, high nibble first
    byte j;
    byte i;
    // The stream is row-major (y outer, x inner), but the array is stored as [x][y].
    for (i = 0; i < this.height; ++i) {
      for (j = 0; j < this.width; ++j) {
        // The byte is sign-extended before >>>, but & 15 removes the extra bits; for example 0xA3
        // gives 10 and then 3.
        this.tiles[j][i] = (byte)(highHalf
          ? packed[n] >>> 4 & 15
          : packed[n] & 15);
        highHalf = !highHalf;
        if (highHalf) {
          ++n;
        }
      }
    }

    // Each object takes four bytes in the stream: x, y, sprite frame and state.
    this.objectCount = data.readByte();
    this.objectX = new byte[this.objectCount];
    this.objectY = new byte[this.objectCount];
    this.objectSprite = new byte[this.objectCount];
    this.objectState = new byte[this.objectCount];

    for (i = 0; i < this.objectCount; ++i) {
      this.objectX[i] = data.readByte();
      this.objectY[i] = data.readByte();
      this.objectSprite[i] = data.readByte();
      this.objectState[i] = data.readByte();
    }

    this.conditionCount = data.readByte();
    // The A, B and C lists may be shorter than the condition list; only the first countA, countB
    // and countC conditions carry those bytes.
    byte countA = data.readByte();
    byte countB = data.readByte();
    byte countC = data.readByte();
    this.conditionType = new byte[this.conditionCount];
    this.conditionParam = new byte[this.conditionCount];
    this.conditionA = new byte[countA];
    this.conditionB = new byte[countB];
    this.conditionC = new byte[countC];

    byte index;
    // Per condition the stream holds a type byte, a parameter byte unless the type is 1, then an
    // A, B and C byte while the index is below each list's count.
    for (index = 0; index < this.conditionCount; ++index) {
      this.conditionType[index] = data.readByte();
      // Type 1 conditions have no parameter byte in the stream, so their conditionParam stays 0.
      if (this.conditionType[index] != 1) {
        this.conditionParam[index] = data.readByte();
      }

      if (index < countA) {
        this.conditionA[index] = data.readByte();
      }

      if (index < countB) {
        this.conditionB[index] = data.readByte();
      }

      if (index < countC) {
        this.conditionC[index] = data.readByte();
      }
    }

    // Commands use the same layout as conditions, with their own type, parameter and A/B/C counts.
    this.commandCount = data.readByte();
    countA = data.readByte();
    countB = data.readByte();
    countC = data.readByte();
    this.commandType = new byte[this.commandCount];
    this.commandParam = new byte[this.commandCount];
    this.commandA = new byte[countA];
    this.commandB = new byte[countB];
    this.commandC = new byte[countC];

    for (index = 0; index < this.commandCount; ++index) {
      this.commandType[index] = data.readByte();
      // Command types 1 and 16 have no parameter byte in the stream.
      if (this.commandType[index] != 1 && this.commandType[index] != 16) {
        this.commandParam[index] = data.readByte();
      }

      if (index < countA) {
        this.commandA[index] = data.readByte();
      }

      if (index < countB) {
        this.commandB[index] = data.readByte();
      }

      if (index < countC) {
        this.commandC[index] = data.readByte();
      }
    }

    // Each script is stored as a type byte, a length-prefixed argument list, then a
    // length-prefixed list of codes; drawEntry uses those codes as indexes into the command arrays.
    this.scriptCount = data.readByte();
    this.scriptConditions = new byte[this.scriptCount][];
    this.scriptCommands = new byte[this.scriptCount][];
    this.scriptTypes = new byte[this.scriptCount];

    for (index = 0; index < this.scriptCount; ++index) {
      this.scriptTypes[index] = data.readByte();
      // A script's argument list and its code list each carry their own one-byte length, so either
      // may be empty.
      byte argCount = data.readByte();
      this.scriptConditions[index] = new byte[argCount];

      for (byte inner = 0; inner < argCount; ++inner) {
        this.scriptConditions[index][inner] = data.readByte();
      }

      byte codeCount = data.readByte();
      this.scriptCommands[index] = new byte[codeCount];

      for (int codeIndex = 0; codeIndex < codeCount; ++codeIndex) {
        this.scriptCommands[index][codeIndex] = data.readByte();
      }
    }

    this.stringCount = data.readByte();
    // A big-endian 16-bit byte length; for example 0x01, 0x2C gives 300 bytes, which is 150
    // characters.
    int textLength = (data.readUnsignedByte() << 8) + data.readUnsignedByte();
    this.stringStarts = new short[this.stringCount + 1];
    this.stringEnds = new short[this.stringCount + 1];
    byte[] raw = new byte[textLength];
    data.readFully(raw);
    StringBuffer chars = new StringBuffer();

    // big-endian UTF-16 characters
    for (int p = 0; p < textLength; p += 2) {
      // The cast to char keeps only the low 16 bits, so the sign extension of raw[p] is dropped;
      // the low byte is masked so it cannot sign-extend. For example 0x12, 0x34 gives 0x1234.
      chars.append((char)((raw[p] << 8) + (raw[p + 1] & 255)));
    }

    this.text = new String(chars);
    byte part = 0;
    short lastBar = -1;

    // strings are separated by '|'
    for (short ch = 0; ch < textLength >> 1; ++ch) {
      if (chars.charAt(ch) == '|') {
        this.stringStarts[part] = (short)(lastBar + 1);
        this.stringEnds[part] = (short)(ch - 1);
        ++part;
        lastBar = ch;
      }
    }

    // The last string runs from after the final bar to the end. With no bars the whole text is
    // string 0, and empty text gives start 0, end -1, which is an empty substring.
    this.stringStarts[part] = (short)(lastBar + 1);
    this.stringEnds[part] = (short)((textLength >> 1) - 1);
    // The byte is signed, so a high nibble of 8 or more makes it negative and no pairs are read.
    this.encounterCount = data.readByte();
    if (this.encounterCount > 0) {
      // The high nibble is the battle background's frame and the low nibble the encounter count,
      // so at most 15 enemy and sprite pairs follow.
      this.battleBackgroundFrame = (byte)(this.encounterCount >> 4);
      // For example 0x23 gives background frame 2 and 3 encounter pairs.
      this.encounterCount = (byte)(this.encounterCount & 15);
      this.encounterEnemies = new byte[this.encounterCount];
      this.encounterSprites = new byte[this.encounterCount];

      for (byte pair = 0; pair < this.encounterCount; ++pair) {
        this.encounterEnemies[pair] = data.readByte();
        this.encounterSprites[pair] = data.readByte();
      }
    }

  }

  public boolean isWalkable(int x, int y) {
    // Off-map cells are never walkable, and tile values 7 to 15 block movement even though values
    // 8 to 14 draw as frames 0 to 6.
    return x < 0 || y < 0 || x >= this.width || y >= this.height ? false : this.tiles[x][y] < 7;
  }

  /**
   * Draws the map, objects and player into RpgCanvas.backBuffer and then onto g, reusing
   * RpgCanvas.cachedBackground when the camera has moved at most one cell since it was saved.
   */
  private void drawScene(Graphics g, int dir, int tileX, int tileY) {
    // True when the player is still on the tile from the last frame; only standing frames refresh
    // the cached background.
    boolean standing = false;
    int baseX = originX;
    int baseY = originY;
    long startTime;
    Graphics buf;

    // while moving, the origin is offset by half a step in the move direction
    if (RpgCanvas.lastX != tileX || RpgCanvas.lastY != tileY) {
      // Tiles project to screen at (dx - dy) * 16, (dx + dy) * 8, so a half step is 8 pixels
      // across and 4 down. Directions 1 and 7 move the origin left, 3 and 5 move it right, 1 and 3
      // move it up, and 5 and 7 move it down.
      baseX = baseX + (dir == 1 ? -8 : 0);
      baseX = baseX + (dir == 7 ? -8 : 0);
      baseX = baseX + (dir == 3 ? 8 : 0);
      baseX = baseX + (dir == 5 ? 8 : 0);
      baseY = baseY + (dir == 1 ? -4 : 0);
      baseY = baseY + (dir == 3 ? -4 : 0);
      baseY = baseY + (dir == 7 ? 4 : 0);
      baseY = baseY + (dir == 5 ? 4 : 0);
    } else {
      standing = true;
    }
    startTime = System.currentTimeMillis();
    buf = RpgCanvas.backBuffer.getGraphics();
    buf.setColor(0);
    buf.fillRect(0, 0, 128, 128);
    // The cache is reused only for the same level when the camera has moved at most one tile in
    // Manhattan distance, for example from (5,5) to (6,5) but not to (6,6).
    if (RpgCanvas.cachedBackground != null && RpgCanvas.cachedLevel == level && Math.abs(RpgCanvas.cachedCameraX - cameraX) + Math.abs(RpgCanvas.cachedCameraY - cameraY) <= 1) {
      long tiledStart;
      byte shiftX = 0;
      byte shiftY = 0;
    // The shift is the isometric projection of the cached camera minus the current camera; for
    // example cached (5,5) and camera (6,5) give dx = -1, so shiftX = -16 and shiftY = -8.
    shiftX = (byte)((RpgCanvas.cachedCameraX - cameraX << 4) - (RpgCanvas.cachedCameraY - cameraY << 4));
    shiftY = (byte)((RpgCanvas.cachedCameraX - cameraX << 3) + (RpgCanvas.cachedCameraY - cameraY << 3));
    // The moving half-step is added with the same signs as the baseX and baseY offsets above, so
    // the cached image lines up with the freshly drawn tiles.
    if (!standing) {
    shiftX = (byte)(shiftX - (dir == 1 ? 8 : 0));
    shiftX = (byte)(shiftX - (dir == 7 ? 8 : 0));
    shiftX = (byte)(shiftX + (dir == 3 ? 8 : 0));
    shiftX = (byte)(shiftX + (dir == 5 ? 8 : 0));
    shiftY = (byte)(shiftY - (dir == 1 ? 4 : 0));
    shiftY = (byte)(shiftY + (dir == 7 ? 4 : 0));
    shiftY = (byte)(shiftY - (dir == 3 ? 4 : 0));
    shiftY = (byte)(shiftY + (dir == 5 ? 4 : 0));
    }

    // reuse the saved background, shifted by the camera movement
    buf.setColor(0);
    buf.fillRect(0, 0, 128, 128);
    // Anchor 20 is Graphics.TOP | LEFT.
    buf.drawImage(RpgCanvas.cachedBackground, shiftX, shiftY, 20);

    bufTimingLog = "drawBufG: " + (System.currentTimeMillis() - startTime);
    tiledStart = System.currentTimeMillis();

    // redraw only the tiles along the newly exposed edge
    if (shiftX != 0 || shiftY != 0) {
    for (byte tx = 0; tx < this.width; ++tx) {
      for (byte ty = 0; ty < this.height; ++ty) {
        if ((this.tiles[tx][ty] & 7) != 7) {
          short sx = (short)(baseX + (tx - cameraX << 4) - (ty - cameraY << 4));
          short sy = (short)(baseY + (tx - cameraX << 3) + (ty - cameraY << 3));
          // Each clause only applies when the camera has moved that way along one axis, and then
          // it lets through only tiles near the edge the shifted image left bare, for example sx <
          // 16 or sy < 8 when cachedCameraX > cameraX. Tiles elsewhere are already in the shifted
          // image.
          if ((RpgCanvas.cachedCameraX <= cameraX || sx < 16 || sy < 8) && (RpgCanvas.cachedCameraY >= cameraY || sx < 16 || sy >= 102) && (RpgCanvas.cachedCameraX >= cameraX || sx >= 89 || sy >= 102) && (RpgCanvas.cachedCameraY <= cameraY || sx >= 89 || sy < 8)) {
            spriteSheet.drawFrameQuietly(buf, this.tiles[tx][ty] & 7, sx, sy);
          }
        }
      }
    }
    }

    tiledTimingLog = "drawTiled: " + (System.currentTimeMillis() - tiledStart);
    startTime = System.currentTimeMillis();

    // once one object has been drawn, all following ones are drawn too
    boolean drewObject = false;
    // With an unchanged camera and level, the cached image already holds every object, because the
    // cache is saved after objects are drawn.
    if (RpgCanvas.cachedCameraX != cameraX || RpgCanvas.cachedCameraY != cameraY || RpgCanvas.cachedLevel != level) {
    for (byte obj = 0; obj < this.objectCount; ++obj) {
      if (this.objectState[obj] > 0) {
        short ox = (short)(baseX + (this.objectX[obj] - cameraX) * 16 - (this.objectY[obj] - cameraY) * 16);
        short oy = (short)(baseY + (this.objectX[obj] - cameraX) * 8 + (this.objectY[obj] - cameraY) * 8);
        // An object is skipped only if, for each direction the camera moved,
        // spriteSheet.isFullyInside reports it inside that direction's bounds, such as 16,8 to
        // 127,127; otherwise it is redrawn over the shifted image.
        if (drewObject || ((RpgCanvas.cachedCameraX <= cameraX || !spriteSheet.isFullyInside(this.objectSprite[obj], ox, oy, 16, 8, 127, 127)) && (RpgCanvas.cachedCameraY >= cameraY || !spriteSheet.isFullyInside(this.objectSprite[obj], ox, oy, 16, 0, 127, 111)) && (RpgCanvas.cachedCameraX >= cameraX || !spriteSheet.isFullyInside(this.objectSprite[obj], ox, oy, 0, 0, 97, 111)) && (RpgCanvas.cachedCameraY <= cameraY || !spriteSheet.isFullyInside(this.objectSprite[obj], ox, oy, 0, 8, 97, 127)))) {
          spriteSheet.drawFrameQuietly(buf, this.objectSprite[obj], ox, oy);
          drewObject = true;
        }
      }
    }
    }
    }
    else
    {
        // With no usable cache, all non-7 tiles are drawn, then all visible objects, in map order.
        for (byte tx = 0; tx < this.width; ++tx) {
          for (byte ty = 0; ty < this.height; ++ty) {
            if ((this.tiles[tx][ty] & 7) != 7) {
              spriteSheet.drawFrameQuietly(buf, this.tiles[tx][ty] & 7, baseX + (tx - cameraX << 4) - (ty - cameraY << 4), baseY + (tx - cameraX << 3) + (ty - cameraY << 3));
            }
          }
        }

        for (byte obj = 0; obj < this.objectCount; ++obj) {
          if (this.objectState[obj] > 0) {
            spriteSheet.drawFrameQuietly(buf, this.objectSprite[obj], baseX + (this.objectX[obj] - cameraX << 4) - (this.objectY[obj] - cameraY << 4), baseY + (this.objectX[obj] - cameraX << 3) + (this.objectY[obj] - cameraY << 3));
          }
        }
    }

    // The cache is saved only while standing, because moving frames carry the half-step offset,
    // and before the player is drawn, so the saved image has no player in it.
    if (standing && (RpgCanvas.cachedCameraX != cameraX || RpgCanvas.cachedCameraY != cameraY || RpgCanvas.cachedLevel != level)) {
    RpgCanvas.cachedLevel = level;
    RpgCanvas.cachedCameraX = cameraX;
    RpgCanvas.cachedCameraY = cameraY;
    g.drawImage(RpgCanvas.backBuffer, 0, 0, 20);
    objectTimingLog = "drawObject: " + (System.currentTimeMillis() - startTime);
    startTime = System.currentTimeMillis();
    RpgCanvas.cachedBackground.getGraphics().drawImage(RpgCanvas.backBuffer, 0, 0, 20);
    saveTimingLog = "Save SB: " + (System.currentTimeMillis() - startTime);
    startTime = System.currentTimeMillis();
    }

    // The player's frame is dir itself, so only directions 0 to 7 are drawn, at a position built
    // from originX and originY rather than the shifted base.
    if (tileX >= 0 && tileY >= 0 && tileX < this.width && tileY < this.height && dir < 8) {
    RpgCanvas.manSheet.drawFrameQuietly(buf, dir, originX + (tileX - cameraX << 4) - (tileY - cameraY << 4), originY + (tileX - cameraX << 3) + (tileY - cameraY << 3));
    // Clips the redraw below to the box around the player sprite, so only the overlapping parts of
    // objects cover it.
    buf.setClip(originX + clipOffsetX, originY + clipOffsetY, clipWidth, clipHeight);

    // redraw objects standing in front of the player
    for (byte obj = 0; obj < this.objectCount; ++obj) {
      // An object is redrawn if it is visible, lies at or beyond the current or previous player
      // tile on both axes, is on neither of those tiles, and its sprite meets the clip box around
      // the player.
      if (this.objectState[obj] > 0 && (tileX <= this.objectX[obj] && tileY <= this.objectY[obj] || RpgCanvas.lastX <= this.objectX[obj] && RpgCanvas.lastY <= this.objectY[obj]) && (tileX != this.objectX[obj] || tileY != this.objectY[obj]) && (RpgCanvas.lastX != this.objectX[obj] || RpgCanvas.lastY != this.objectY[obj]) && spriteSheet.isInClip(this.objectSprite[obj], baseX + (this.objectX[obj] - cameraX << 4) - (this.objectY[obj] - cameraY << 4), baseY + (this.objectX[obj] - cameraX << 3) + (this.objectY[obj] - cameraY << 3), originX + clipOffsetX + (tileX - cameraX << 4) - (tileY - cameraY << 4), originY + clipOffsetY + (tileX - cameraX << 3) + (tileY - cameraY << 3), originX + clipOffsetX + clipWidth - 1 + (tileX - cameraX << 4) - (tileY - cameraY << 4), originY + clipOffsetY + clipHeight - 1 + (tileX - cameraX << 3) + (tileY - cameraY << 3))) {
        spriteSheet.drawFrameQuietly(buf, this.objectSprite[obj], baseX + (this.objectX[obj] - cameraX << 4) - (this.objectY[obj] - cameraY << 4), baseY + (this.objectX[obj] - cameraX << 3) + (this.objectY[obj] - cameraY << 3));
      }
    }

    // Resets the clip so later drawing onto the buffer is not cut off.
    buf.setClip(0, 0, 128, 128);
    }

    peopleTimingLog = "draw People: " + (System.currentTimeMillis() - startTime);
    startTime = System.currentTimeMillis();
    // Copies the finished frame, with the player and the objects redrawn over it, onto the screen.
    g.drawImage(RpgCanvas.backBuffer, 0, 0, 20);
    screenTimingLog = "draw Screen: " + (System.currentTimeMillis() - startTime);
  }

  /**
   * An eventIdx of -1 means no event is running; otherwise eventStep picks the current code of
   * that script, which is then used as an index into the command arrays.
   */
  public void drawEntry(Graphics g, int dir, int tileX, int tileY) {
    byte textIndex;
    StringBuffer sb;
    short panelTop;
    // A type 8 command is shown as full-screen centered text instead of the scene.
    if (RpgCanvas.instance.eventIdx != -1 && this.commandType[this.scriptCommands[RpgCanvas.instance.eventIdx][RpgCanvas.eventStep]] == 8) {
      sb = new StringBuffer();
      textIndex = this.commandParam[this.scriptCommands[RpgCanvas.instance.eventIdx][RpgCanvas.eventStep]];
      // The stored end is inclusive, hence the + 1 for substring's exclusive end.
      sb = sb.append(this.text.substring(this.stringStarts[textIndex], this.stringEnds[textIndex] + 1));
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      g.setColor(16777215);
      // Anchor 65 is HCENTER | BASELINE, so the text is centered on x = 64 with its baseline at y
      // = 64.
      g.drawString(sb.toString(), 64, 64, 65);
    } else {
      this.drawScene(g, dir, tileX, tileY);
    }

    if (RpgCanvas.instance.eventIdx != -1) {
      byte command = this.scriptCommands[RpgCanvas.instance.eventIdx][RpgCanvas.eventStep];
      switch (this.commandType[command]) {
        case 6:
          // The panel fills the screen from y = 81 down to 127.
          panelTop = 80;
          // The command's A byte picks the spoken string, so this command must be among the first
          // countA commands.
          byte speechIndex = this.commandA[command];
          String line = this.text.substring(this.stringStarts[speechIndex], this.stringEnds[speechIndex] + 1);
          // Parameters 1 and 2 prepend one of two fixed speaker prefixes, each ending in a
          // full-width colon.
          if (this.commandParam[command] == 1) {
            line = new StringBuffer(line).insert(0, "若寒：").toString();
          }

          if (this.commandParam[command] == 2) {
            line = new StringBuffer(line).insert(0, "微金：").toString();
          }

          RpgCanvas.drawPanel(g, 0, 1 + panelTop, 127, 127, true);
          // each page shows two lines
          int offset = RpgCanvas.subCursor * RpgCanvas.charsPerLine * 2;
          String page = line.substring(offset, offset + (RpgCanvas.charsPerLine << 1) < line.length() ? offset + (RpgCanvas.charsPerLine << 1) : line.length());
          g.setColor(Palette.colorDarkBrown);
          if (page.length() <= RpgCanvas.charsPerLine) {
            // Shift binds looser than minus, so x = (128 - charsPerLine * charWidth) >> 1 centers
            // a full line width. The y value centers two lines plus a quarter-line gap in the
            // panel: for height 12, (128 - 80 - 24 - 3) >> 1 = 10, giving y = 90. The dark outline
            // is drawn first, then the fill color on top.
            drawOutlinedString(g, page, 128 - RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中') >> 1, panelTop + (128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1), 20);
            g.setColor(16312501);
            g.drawString(page, 128 - RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中') >> 1, panelTop + (128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1), 20);
          } else {
            drawOutlinedString(g, page.substring(0, RpgCanvas.charsPerLine), 128 - RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中') >> 1, panelTop + (128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1), 20);
            // The second line sits 2 pixels plus one font height below the first.
            drawOutlinedString(g, page.substring(RpgCanvas.charsPerLine, page.length()), 128 - RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中') >> 1, panelTop + (128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + 2 + RpgCanvas.font.getHeight(), 20);
            g.setColor(16312501);
            g.drawString(page.substring(0, RpgCanvas.charsPerLine), 128 - RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中') >> 1, panelTop + (128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1), 20);
            g.drawString(page.substring(RpgCanvas.charsPerLine, page.length()), 128 - RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中') >> 1, panelTop + (128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + 2 + RpgCanvas.font.getHeight(), 20);
          }

          // on the first page the speaker's name is drawn again
          if (RpgCanvas.subCursor == 0) {
            g.setColor(Palette.colorDarkBrown);
            // If the line has no full-width colon, indexOf returns -1, so the substring is empty
            // and nothing is drawn.
            drawOutlinedString(g, page.substring(0, page.indexOf("：") + 1), 128 - RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中') >> 1, panelTop + (128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1), 20);
            g.setColor(16312501);
            g.drawString(page.substring(0, page.indexOf("：") + 1), 128 - RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中') >> 1, panelTop + (128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1), 20);
          }
          break;
        case 7:
          sb = new StringBuffer();
          // A type 7 command's parameter is a string index, and its text is handed to
          // RpgCanvas.drawMessage.
          textIndex = this.commandParam[command];
          sb = sb.append(this.text.substring(this.stringStarts[textIndex], this.stringEnds[textIndex] + 1));
          RpgCanvas.drawMessage(g, sb.toString());
      }
    }
  }

  /**
   * Draws s four times, offset by one pixel in each direction in the current color; callers then
   * draw s at (x, y) in another color to get an outline.
   */
  public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor) {
    g.drawString(s, x - 1, y, anchor);
    g.drawString(s, x + 1, y, anchor);
    g.drawString(s, x, y - 1, anchor);
    g.drawString(s, x, y + 1, anchor);
  }
}
