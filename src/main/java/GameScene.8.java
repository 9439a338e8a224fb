import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScene
{
  private static final String STORE_NAME = "ShrekParty600k";
  private static final int STORE_DATA_LENGTH = 202;
  private static final int STORE_SLOT_SIZE = 47;
  private static final int STORE_LEVEL_STATUS = 5;
  private static final int STORE_LEVEL_RANK = 6;
  private static final int STORE_LEVEL_SCORE = 8;
  private static final int STORE_LEVEL_TIMER = 10;
  private static final int STORE_LEVEL_STATS_START = 11;
  private static final int STORE_SELECTED_LEVEL = 146;
  private static final int STORE_UNLOCKED_LEVELS = 147;
  private static final int STORE_TOP_SCORE = 149;
  private static final int STORE_LEVEL_BITS_START = 153;

  private static int[] shadeSource;
  private static int[][] cheatSequences = 
  { 
    { 512, 128, 2, 8 }, 
    { 16, 16, 64, 64 }, 
    { 1, 1, 1, 4 }, 
    { 2, 2, 2, 8 }, 
    { 8, 8, 8, 2 }, 
    { 128, 8, 2, 512 }, 
    { 4, 1, 1, 1 }, 
    { 256, 4, 8, 8 } 
  };

  static void openResource(String sceneCode)
    throws IOException
  {
    // if required file is already open
    if ((GameState.resourcePath != null) && (sceneCode.compareTo(GameState.resourcePath) == 0))
    {
      // just use it
      return;
    }

    // if any file is open
    if (GameState.resourceStream != null)
    {
      // close it
      closeStream();
    }

    // memorize new file and open it
    GameState.resourcePath = sceneCode;
    GameState.resourceStream = sceneCode.getClass().getResourceAsStream(GameState.resourcePath);

    // reset file position
    GameState.streamPosition = 0;

    // read total entry count
    GameState.blockTotal = (short)GameScene.readShort();

    // read chunks count
    GameState.blockStarts = new short[GameState.blockCount = (short)GameScene.readShort()];

    // for each chunk
    for (int i = 0; i < GameState.blockCount; i++)
    {
      // read index of its first entry
      GameState.blockStarts[i] = (short)GameScene.readShort();
    }

    GameState.blockIndex = 0;
    GameScene.readBlockTable();
  }

  private static void readBlockTable()
    throws IOException
    {
      // read file offset table
      int length;
  
      // if it is last chunk
      if (GameState.blockIndex == (GameState.blockCount - 1))
      {
        length = GameState.blockTotal - GameState.blockStarts[GameState.blockIndex];
      }
      else
      {
        length = GameState.blockStarts[GameState.blockIndex + 1] - GameState.blockStarts[GameState.blockIndex];
      }
  
      // set array length
      GameState.blockOffsets = new int[length + 1];
  
      // read all offsets
      for (int i = 0; i < (length + 1); i++)
      {
        GameState.blockOffsets[i] = (GameScene.readByte() & 255) |
          ((GameScene.readByte() & 255) << 8) | ((GameScene.readByte() & 255) << 16) |
          ((GameScene.readByte() & 255) << 24);
      }
    }

  static void closeStream()
    throws IOException
  {
    // close file
    if (GameState.resourceStream != null)
    {
      GameState.resourceStream.close();
      GameState.resourceStream = null;
    }

    // reset position
    GameState.streamPosition = 0;

    System.gc();
    try
    {
      Thread.sleep(30);
    }
    catch (Exception e)
    {
    }
  }

  private static int seekEntry(int entryIndex)
    throws IOException
  {
    // find chunk where entry start
    int frameIndex;
    
    for (frameIndex = GameState.blockCount - 1; frameIndex >= 0; --frameIndex)
    {
      // stop at the first chunk starting at or before the entry
      if (GameState.blockStarts[frameIndex] <= entryIndex)
      {
        // it is right
        break;
      }
    }

    // if need to change file
    if (GameState.blockIndex != frameIndex)
    {
      // change file
      GameState.blockIndex = frameIndex;

      GameScene.closeStream();

      // if 0, open main file => skip header
      if (GameState.blockIndex == 0)
      {
        // open file (main)
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath);
        skipTo((2 + 2) + (GameState.blockCount << 1));
      }
      else
      {
        // open additional file
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath + "." + GameState.blockIndex);
      }

      // read offset table for this file
      GameScene.readBlockTable();
    }
    else if (GameState.resourceStream == null)
    {
      // open file again (after closeStream)
      if (GameState.blockIndex == 0)
      {
        // if 0 => main file
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath);
      }
      else
      {
        // open additional file
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath + "." + GameState.blockIndex);
      }
    }

    // remove initial offset from index => index always starts at zero offset of current file
    entryIndex -= GameState.blockStarts[GameState.blockIndex];

    // jump to data offset
    int entryOffset = GameState.blockOffsets[entryIndex];
    int entryLen = GameState.blockOffsets[entryIndex + 1] - GameState.blockOffsets[entryIndex] - 1;
    skipTo(entryOffset);

    // skip data type
    GameScene.readByte();

    return entryLen;
  }

  private static byte[] readEntry(int entryIndex)
    throws IOException
  {
    // seek to entry and get its length
    int dsize = seekEntry(entryIndex);
    if (dsize < 0)
    {
      // return null
      return null;
    }

    // read entry bytes
    byte[] data = new byte[dsize];
    GameScene.readFully(data, 0, data.length);

    return data;
  }

  private static void skipTo(int toffset)
    throws IOException
  {
    // if stream is already at target position
    if (GameState.streamPosition == toffset)
    {
      return;
    }

    int skip;
    if (GameState.streamPosition > toffset)
    {
      // close and reopen file
      closeStream();
      if (GameState.blockIndex == 0)
      {
        // open file again
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath);
      }
      else
      {
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath + "." + GameState.blockIndex);
      }

      // skip offset
      skip = toffset;
    }
    else
    {
      // skip from current position to target position
      skip = toffset - GameState.streamPosition;
    }

    // skip data
    skipBytes(skip);
  }

  private static void skipBytes(int count)
    throws IOException
  {
    // skip bytes by reading them into a scratch buffer
    if (count == 0)
    {
      return;
    }

    if (GameState.skipBuffer == null)
    {
      GameState.skipBuffer = new byte[256];
    }

    while (count > 256)
    {
      // read one chunk data
      GameScene.readFully(GameState.skipBuffer, 0, 256);

      // decrement length
      count -= 256;
    }

    if (count > 0)
    {
      // read rest
      GameScene.readFully(GameState.skipBuffer, 0, count);
    }
  }

  private static int readByte()
    throws IOException
  {
    int i = GameState.resourceStream.read();

    // if a byte was read
    if (i >= 0)
    {
      GameState.streamPosition++;
    }

    return i;
  }

  private static int readShort()
    throws IOException
  {
    return (GameScene.readByte() & 255) | ((GameScene.readByte() & 255) << 8);
  }

  private static int readFully(byte[] buff, int offset, int len)
    throws IOException
  {
    int p = 0, l = len, read = 0;

    // while not full length 
    while (l > 0)
    {
      // read remaining bytes
      read = GameState.resourceStream.read(buff, p, l);

      l -= read;
      p += read;
    }

    GameState.streamPosition += len;

    return len;
  }

  private static void buildShades()
  {
    for (int i = 0; i < 2; i++)
    {
      if (GameState.rawBanks[i] != null)
      {
        GameState.shadeTables[i] = new byte[GameState.rawBanks[i].length];
      }
    }

    for (int i = 0; i < 2; i++)
    {
      boolean isBlack = !(
        (GameState.bankSizes[i][0] >= GameState.mapWidth) &&
        (GameState.bankSizes[i][1] >= GameState.mapHeight) &&
        (shadeSource[i] >= 128) &&
        (i != 1) &&
        !GameState.isBonusUnlocked(GameState.gameMode));

      // default shade
      GameState.bankSizes[i][5] = (short)(isBlack ? 1 : i);

      GameState.bankSizes[i][4] = (short)((i == 1) ? 32 : 128);
      GameState.bankSizes[i][3] = (short)((i == 1) ? 31 : (isBlack ? 127 : 255));
      GameState.bankSizes[i][2] = (short)((i == 1) ? 31 : (isBlack ? 127 : 255));

      // for all map cells
      for (int j = 0; j < GameState.rawBanks[i].length; j++)
      {
        short tmp = (short)(GameState.rawBanks[i][j] & 255);

        // if transparent
        if (GameState.rawBanks[i][j] == -1)
        {
          tmp = GameState.bankSizes[i][3];
        }
        else
        {
          // if mask on cell
          if ((GameState.bankMasks[i][j >> 3] & (1 << (j & 7))) != 0)
          {
            GameState.shadeTables[GameState.bankSizes[i][5]][j] |= GameState.bankSizes[i][4];
          }
        }

        if (i == 1)
        {
          tmp &= GameState.bankSizes[i][2];
        }

        GameState.shadeTables[i][j] |= tmp;
      }

      // clear memory
      GameState.rawBanks[i] = null;
      GameState.bankMasks[i] = null;
      GameState.shadeTable = GameState.shadeTables[1];
    }

    // clear memory
    shadeSource = null;
  }

  private static void loadBanks(int mode)
    throws IOException
  {
    TileLayer.bankImage = null;
    TileLayer.bankImage = new int[1];
    System.gc();
    try
    {
      Thread.sleep(30);
    }
    catch (Exception e)
    {
    }

    GameState.maxWidth = 0;
    GameState.maxHeight = 0;

    // for each bank
    for (int bankIndex = 0; bankIndex < 2; bankIndex++)
    {
      int bankEntry = 0 + (bankIndex * 3);

      GameState.bankSizes[bankIndex][0] = 0;
      GameState.bankSizes[bankIndex][1] = 0;

      byte[] map = readEntry(bankEntry);

      // if not exist
      if (map == null)
      {
        GameState.rawBanks[bankIndex] = null;
      }
      else
      {
        seekEntry(bankEntry + 1);

        // read bank size
        GameState.bankSizes[bankIndex][0] = (short)GameScene.readShort();
        GameState.bankSizes[bankIndex][1] = (short)GameScene.readShort();

        // read count of different tiles in this bank
        int memCount = GameScene.readByte();

        // read memory values
        byte[] mems = new byte[memCount << 1];
        readFully(mems, 0, mems.length);

        // read one flag bit per tile
        memCount = seekEntry(bankEntry + 2);
        byte[] tmp = new byte[(memCount + 1) / 8 + 1];

        for (int i = 0; i < memCount; i++)
        {
          tmp[i >> 3] |= (byte)((GameScene.readByte() != 0 ? 1 : 0) << (i & 7));
        }

        closeStream();

        GameState.bankMasks[bankIndex] = tmp;

        if (shadeSource == null)
        {
          shadeSource = new int[2];
        }

        int transMax = 0;

        // for all different tiles
        for (int j = 0; j < mems.length; j += 2)
        {
          // get memory
          byte daddyMemory = mems[j];

          // find highest value, ignoring -1
          if (daddyMemory != -1)
          {
            int memP = daddyMemory & 255;
            if (memP > transMax)
            {
              transMax = memP;
            }
          }
        }

        shadeSource[bankIndex] = transMax;

        // replace each tile index by its value from the memory table
        for (int j = 0; j < map.length; j++)
        {
          map[j] = mems[(map[j] & 255) << 1];
        }

        // memorize bank
        GameState.rawBanks[bankIndex] = map;

        if (shadeSource[bankIndex] > 254)
        {
          // clamp
          shadeSource[bankIndex] = 254;
        }

        System.gc();
        try
        {
          Thread.sleep(30);
        }
        catch (Exception ex)
        {
        }
      }

      // compute max bank size
      int mapWidth = GameState.bankSizes[bankIndex][0] << 4;
      int mapHeight = GameState.bankSizes[bankIndex][1] << 4;

      if (GameState.maxWidth < mapWidth)
      {
        GameState.maxWidth = mapWidth;
      }

      if (GameState.maxHeight < mapHeight)
      {
        GameState.maxHeight = mapHeight;
      }

      if (GameState.isBonusUnlocked(mode) && (bankIndex == 1))
      {
        GameState.rawBanks[bankIndex] = null;
      }
    }

    // bank 1 determines real level size
    GameState.mapWidth = GameState.bankSizes[1][0];
    GameState.mapHeight = GameState.bankSizes[1][1];

    closeStream();
    closeStream();

    System.gc();
    try
    {
      Thread.sleep(30);
    }
    catch (Exception e)
    {
    }
  }

  /** Returns tile type at given cell position. */
  public static int getTileType(int x, int y, int layer)
  {
    // if x is invalid
    if ((x < 0) || (x >= GameState.mapWidth))
    {
      return 6;
    }

    // if y is above the map
    if (y < 0)
    {
      return 31;
    }

    // if below the bottom level
    if (y >= GameState.mapHeight)
    {
      // if more than 48 below
      if ((y - GameState.mapHeight) > 48)
      {
        return 0x6;
      }
      else
      {
        return 31;
      }
    }

    // if blocked
    if (GameState.isBlocked(x, y) && ((layer & 1) != 0))
    {
      return 6;
    }

    int ct = x + (y * GameState.mapWidth);
    int t;

    // if cell value is 31
    if ((t = (GameState.shadeTable[ct] & 127)) == 31)
    {
      if ((layer & 2) != 0)
      {
        return 6;
      }

      return 31;
    }

    GameState.flagBit = (t & 32) != 0;

    // if tile has varied access
    if ((t & 64) == 64)
    {
      // return tile by type [tile type index, cell index]
      return GameState.flagValue(t & 63, ct);
    }

    return t & 31;
  }

  private static void saveRecord()
  {
    try
    {
      // open main store -> persistent data
      RecordStore rs = RecordStore.openRecordStore(GameScene.STORE_NAME, true);

      // if there is no record yet
      if (rs.getNumRecords() <= 0)
      {
        // append main data
        rs.addRecord(GameState.saveData, 0, GameScene.STORE_DATA_LENGTH);
      }
      else
      {
        // overwrite primary game data
        rs.setRecord(1, GameState.saveData, 0, GameScene.STORE_DATA_LENGTH);
      }

      // free associated resources
      rs.closeRecordStore();

      System.gc();
      try
      {
        Thread.sleep(30);
      }
      catch (Exception e)
      {
      }
    }
    catch (Exception e)
    {
      // ignore all exceptions
    }
  }

  /** Loads record for persistent data. */
  static void loadRecord()
  {
    try
    {
      // open main store -> persistent data
      RecordStore rs = RecordStore.openRecordStore(GameScene.STORE_NAME, true);

      // if there is no record
      if (rs.getNumRecords() <= 0)
      {
        // free store
        rs.closeRecordStore();

        System.gc();
        try
        {
          Thread.sleep(30);
        }
        catch (Exception e)
        {
        }

        GameScene.resetRecord(true);
        return;
      }

      // create record buffer
      GameState.saveData = new byte[GameScene.STORE_DATA_LENGTH];

      // get primary game data
      rs.getRecord(1, GameState.saveData, 0);

      // free record store
      rs.closeRecordStore();

      System.gc();
      try
      {
        Thread.sleep(30);
      }
      catch (Exception e)
      {
      }
    }
    catch (Exception ex)
    {
      // if any error, don't load saved data
    }

    GameState.musicOn = (GameState.saveData[1] != 0);
    GameState.soundOn = (GameState.saveData[3] != 0);
    GameState.sfxOn = (GameState.saveData[148] != 0);

    GameState.highScore = GameScene.readInt(GameScene.STORE_TOP_SCORE);
  }

  private static void resetRecord(boolean firstRun)
  {
    // first run?
    byte soundOn = 0;
    byte musicOn = 0;

    if (!firstRun)
    {
      // preserve last state
      soundOn = (byte)GameState.saveData[3];
      musicOn = (byte)GameState.saveData[2];
    }
    
    GameState.saveData = new byte[GameScene.STORE_DATA_LENGTH];

    // clear memory
    for (int i = 0; i < GameState.saveData.length; i++)
    {
      GameState.saveData[i] = 0;
    }
    
    // for all levels
    for (int i = 1; i <= 3; i++)
    {
      GameScene.setSlotStatus(0x6, i);
      GameScene.setSlotFlags(2, i);
      GameScene.setSlotTimer(-1, i);
      GameState.saveData[GameScene.STORE_UNLOCKED_LEVELS] &= ~(1 << i);
      GameState.setTileFlag(0, i);
      GameScene.setSlotCount(0, i);
    }
    
    GameScene.setLevelByte(2);
    GameState.saveData[1] = 1;
    GameState.saveData[GameScene.STORE_UNLOCKED_LEVELS] = 0;
    
    // set bits 1 and 2 of the first bit field
    for (int i = 1; i <= 2; i++)
    {
      GameScene.setBit(0, i);
    }
    
    if (!firstRun)
    {
      GameState.saveData[3] = soundOn;
      GameState.saveData[2] = musicOn;
    }

    GameScene.saveRecord();
    GameState.loadTables();
  }

  private static void saveFlags()
  {
    GameState.saveData[1] = (byte)(GameState.musicOn ? 1 : 0);
    GameState.saveData[3] = (byte)(GameState.soundOn ? 1 : 0);
    GameScene.saveRecord();
  }

  /** Returns starting data address for given level. */
  public static int slotOffset(int levelIndex)
  {
    return (levelIndex - 1) * GameScene.STORE_SLOT_SIZE;
  }

  private static void setSlotStatus(int flag, int levelIndex)
  {
    GameState.saveData[GameScene.STORE_LEVEL_STATUS + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)flag;
  }

  private static void setSlotFlags(int rank, int levelIndex)
  {
    GameState.saveData[GameScene.STORE_LEVEL_RANK + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)rank;
  }

  private static int getSlotCount(int levelIndex)
  {
    return ((GameState.saveData[GameScene.STORE_LEVEL_SCORE + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] & 255)
      << 8) + (GameState.saveData[GameScene.STORE_LEVEL_SCORE + 1 + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] &
      255);
  }

  private static void setSlotCount(int score, int levelIndex)
  {
    GameState.saveData[GameScene.STORE_LEVEL_SCORE + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)(score >> 8);
    GameState.saveData[GameScene.STORE_LEVEL_SCORE + 1 + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] =
      (byte)score;
  }

  /** Returns saved stat value for level. */
  public static int getSlotValue(int statIndex, int levelIndex)
  {
    return GameScene.readInt(GameScene.STORE_LEVEL_STATS_START + 1 + (statIndex * 5) + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE));
  }

  private static int readInt(int offset)
  {
    return ((GameState.saveData[offset] & 255) << 24) | ((GameState.saveData[offset + 1] & 255) << 16) | ((GameState.saveData[offset + 2] & 255)
      << 8) | (GameState.saveData[offset + 3] & 255);
  }

  private static void writeInt(int offset, int toWrite)
  {
    GameState.saveData[offset] = (byte)(toWrite >> 24);
    GameState.saveData[offset + 1] = (byte)((toWrite >> 16) & 255);
    GameState.saveData[offset + 2] = (byte)((toWrite >> 8) & 255);
    GameState.saveData[offset + 3] = (byte)(toWrite & 255);
  }

  private static boolean hasBit(int levelIndex, int bitIndex)
  {
    if ((GameState.saveData[GameScene.STORE_LEVEL_BITS_START + levelIndex] & (1 << bitIndex)) != 0)
    {
      return true;
    }

    return false;
  }

  private static boolean isUnlocked(int levelIndex)
  {
    if ((GameState.saveData[GameScene.STORE_UNLOCKED_LEVELS] & (1 << levelIndex)) != 0)
    {
      return true;
    }

    return false;
  }

  private static int findTopBit()
  {
    // get selected level
    int levelIndex = GameState.saveData[GameScene.STORE_SELECTED_LEVEL];

    // from highest
    for (int i = 7; i > 0; --i)
    {
      if (GameScene.hasBit(i, levelIndex))
      {
        // return first
        return i;
      }
    }

    return -1;
  }

  private static void setBit(int levelIndex, int bitIndex)
  {
    GameState.saveData[GameScene.STORE_LEVEL_BITS_START + levelIndex] |= (byte)(1 << bitIndex);
  }

  private static void setLevelByte(int levelCode)
  {
    GameState.saveData[GameScene.STORE_SELECTED_LEVEL] = (byte)levelCode;
  }

  private static void setSlotTimer(int timer, int levelIndex)
  {
    if (timer >= 8)
    {
      timer = 7;
    }

    GameState.saveData[GameScene.STORE_LEVEL_TIMER + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)timer;
  }

  /** Returns an angle in degrees for the given vector, using a lookup table. */
  static int atan2Degrees(int y, int x)
  {
    if (GameState.atanTable == null)
    {
      int tmp1, tmp2;

      GameState.atanTable = new int[45 + 1];
      for (int i = 0; i <= 45; ++i)
      {
        tmp1 = GameState.sinTable[i];
        tmp2 = GameState.sinTable[90 - i];

        GameState.atanTable[i] = (tmp1 << 14) / tmp2;
      }
    }

    int off, z, w;

    if (y < 0)
    {
      off = -y;
    }
    else
    {
      off = y;
    }

    if (x < 0)
    {
      z = -x;
    }
    else
    {
      z = x;
    }

    if ((off == 0) && (z == 0))
    {
      return 0;
    }

    if (off > z)
    {
      w = (z << 14) / off;
    }
    else
    {
      w = (off << 14) / z;
    }

    int l = 0, h = 45, m;
    while ((l + 1) < h)
    {
      m = (l + h) / 2;
      if (GameState.atanTable[m] > w)
      {
        h = m;
      }
      else
      {
        l = m;
      }
    }

    if ((GameState.atanTable[h] - w) < (w - GameState.atanTable[l]))
    {
      m = h;
    }
    else
    {
      m = l;
    }

    if (z > off)
    {
      m = 90 - m;
    }

    if (y >= 0)
    {
      if (x >= 0)
      {
        return m;
      }
      else
      {
        return 360 - m;
      }
    }
    else
    {
      if (x >= 0)
      {
        return 180 - m;
      }
      else
      {
        return 180 + m;
      }
    }
  }

  static boolean segmentsIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
  {
    long abX = bx - ax;
    long abY = by - ay;
    long cdX = dx - cx;
    long cdY = dy - cy;

    GameState.crossNum = cdY * (ax - cx) - cdX * (ay - cy);
    GameState.crossA = abY * (ax - cx) - abX * (ay - cy);

    // if the segments are not parallel and the crossing lies on both of them
    if (((GameState.crossDen = cdX * abY - abX * cdY) != 0)
      && (((0 <= GameState.crossNum) && (GameState.crossNum <= GameState.crossDen)) || ((GameState.crossDen <= GameState.crossNum) && (GameState.crossNum <= 0)))
      && (((0 <= GameState.crossA) && (GameState.crossA <= GameState.crossDen)) || ((GameState.crossDen <= GameState.crossA) && (GameState.crossA <= 0))))
    {
      GameState.hitX = GameState.interpolate(ax, bx, GameState.crossNum, 0L, GameState.crossDen);
      GameState.hitY = GameState.interpolate(ay, by, GameState.crossNum, 0L, GameState.crossDen);

      return true;
    }

    return false;
  }

  /** Cheat codes handling, etc. */
  private static void checkCheat()
  {
    if (GameState.isPaused())
    {
      // if not in cheat mode
      if (GameState.cheatState == -1)
      {
        // find a sequence whose first key is pressed
        for (int i = 0; i < GameScene.cheatSequences.length; i++)
        {
          if (GameState.keyPressed(GameScene.cheatSequences[i][0]))
          {
            // memorize command
            GameState.cheatState = i;
            GameState.cheatIndex++;

            return;
          }
        }
      }
      else if (!GameState.keyPressed(GameScene.cheatSequences[GameState.cheatState][GameState.cheatIndex]))
      {
        // reset current cheat sequence
        GameState.cheatIndex = 0;
        GameState.cheatState = -1;
      }
      else
      {
        // key pressed in cheat mode
        GameState.cheatIndex++;
        if (GameScene.cheatSequences[GameState.cheatState].length == GameState.cheatIndex)
        {
          // sequence entered
          switch (GameState.cheatState)
          {
            case 0 :
              // toggle
              if (((GameState.cheatMask ^= 1) & 1) != 0)
              {
                GameState.spriteFlags[6] = -1;
              }
              else
              {
                GameState.spriteFlags[6] = 0;
              }
              break;

            case 7 :
              Sprite.startSpin = true;
              break;

            default :
              GameState.cheatMask |= (1 << (GameState.cheatState));
              break;
          }

          GameState.cheatIndex = 0;
          GameState.cheatState = -1;
        }
      }
    }
  }

  public static void updateKeyTimers()
  {
    // increment time without pressing key
    if (GameState.keysPressed != 0)
    {
      GameState.holdFrames = 0;
    }
    
    GameState.holdFrames++;

    // increment time with pressing key
    if (GameState.prevKeys != GameState.keyState)
    {
      GameState.releasedKeys = -1;
    }

    if (GameState.prevKeys != 0)
    {
      GameState.releasedKeys++;
    }

    GameState.prevKeys = GameState.keyState;
    GameState.frameCount = 0;
    GameState.keysPressed = 0;
  }

  private static String mimeTypeFor(byte mediaCode)
  {
    int i = 0;
    while ((i < GameState.soundTypes.length) && (GameState.soundTypes[i] != mediaCode))
    {
      i++;
    }

    if (i < GameState.soundTypes.length)
    {
      return GameState.soundNames[i];
    }
    else
    {
      return "";
    }
  }

  /** Converts index of sound to player array index. */
  private static int lookupPlayerIndex(int soundCode)
  {
    Integer index = (Integer)GameState.playerMap.get(new Integer(soundCode));
    if (index == null)
    {
      return -1;
    }
    else
    {
      return index.intValue();
    }
  }

  /** Starts playing sound. */
  static void playSound(int channelIndex, int soundIndex, int looped, int volume, int priority)
    throws MediaException
  {
    int soundP;

    // empty request
    if (soundIndex < 0)
    {
      return;
    }

    // if sound is not available on phone
    if ((soundP = lookupPlayerIndex(soundIndex)) < 0)
    {
      return;
    }

    boolean sameSound =
      ((GameState.playerIds[channelIndex] == soundP) && (GameState.playerStatus[channelIndex] == 1));

    // if it is not the same prepared sound
    if (!sameSound)
    {
      // if the channel is playing and the request may not replace it
      if ((GameState.players[channelIndex] != null) &&
        (GameState.players[channelIndex].getState() == Player.STARTED) &&
        ((GameState.playerPriority[channelIndex] < priority) ||
        ((GameState.playerIds[channelIndex] == soundP))))
      {
        return;
      }

      // on channel 0
      if ((channelIndex == 0))
      {
        // stop current channel
        releasePlayer(channelIndex);
      }
    }

    GameState.playerCommand[channelIndex] = 2;
    GameState.playerIds[channelIndex] = soundP;
    GameState.playerPriority[channelIndex] = priority;
    GameState.playerX[channelIndex] = looped;
    GameState.playerY[channelIndex] = volume;

    if (!sameSound)
    {
      GameState.playerStatus[channelIndex] = 0;
    }
  }

  /** Stops playing sound slot. */
  static void pauseSound(int soundSlot)
  {
    GameState.playerPriority[soundSlot] = 16;
    GameState.playerCommand[soundSlot] = 3;
  }

  /** Starts stopping game sounds. */
  static void requestStop(int removeSlot)
  {
    // if nothing to process
    if (GameState.playerStatus == null)
    {
      return;
    }

    GameState.playerCommand[0] = 4;
  }

  /** Creates new player for desired channel. */
  static void createPlayer(int channelIndex)
    throws IOException, MediaException
  {
    // if sounds are disabled
    if (!GameState.soundEnabled)
    {
      return;
    }

    int activeSound = GameState.playerIds[channelIndex];
    GameState.players[channelIndex] = Manager.createPlayer(new ByteArrayInputStream(GameState.soundData[activeSound]), GameScene.mimeTypeFor(GameState.soundData[activeSound][0]));
    GameState.players[channelIndex].realize();
    GameState.players[channelIndex].prefetch();

    // control status
    if (GameState.players[channelIndex] == null)
    {
      return;
    }

    GameState.playerStatus[channelIndex] = 1;
  }

  static void processPlayerCommands()
  {
    if (GameState.playerCommand == null)
    {
      // no sounds
      return;
    }

    // process all channels
    for (int i = 0; i < 1; i++)
    {
      try
      {
        // if there is no command
        if (GameState.playerCommand[0] == 0)
        {
          continue;
        }
        
        switch (GameState.playerCommand[0])
        {
          // if we want to create new player
          case 1 :
            GameScene.createPlayer(0);
            break;

          // play new request
          case 2 :
            GameState.releaseSound(0);
            break;

          // just pause player
          case 3 :
            if (GameState.players[0] != null)
            {
              GameState.players[0].stop();
              GameState.playerStatus[0] = 1;
            }
            break;

          // stop player if started
          case 4 :
            if (GameState.players[0] != null)
            {
              if (GameState.players[0].getState() == Player.STARTED)
              {
                GameState.players[0].stop();
              }

              GameState.playerStatus[0] = 3;
            }
            break;

          case 5 :
            if (GameState.players[0] != null)
            {
              GameState.players[0].start();
              GameState.playerStatus[0] = 2;
            }
            break;
        }

        // reset command
        GameState.playerCommand[0] = 0;
      }
      catch (Exception ex)
      {
      }
    }
  }

  /** Removes player from given channel after stopping sound. */
  private static void releasePlayer(int channelIndex)
    throws MediaException
  {
    // if player is created
    if (GameState.players[channelIndex] != null)
    {
      // stop the player
      GameState.players[channelIndex].stop();
        
      GameState.players[channelIndex].close();
      GameState.players[channelIndex] = null;

      // run garbage collector
      System.gc();
      try
      {
        Thread.sleep(30);
      }
      catch (Exception e)
      {
      }
    }

    GameState.playerStatus[channelIndex] = 0;
    GameState.playerCommand[channelIndex] = 0;
  }

  /** Stops game sound slots. */
  private static void stopSoundsMatching(int stopMask)
  {
    int lastIntervalFlag;

    // for all sound slots
    for (lastIntervalFlag = 0; lastIntervalFlag < GameState.soundSlots.length; lastIntervalFlag++)
    {
      // if is not valid
      if (GameState.soundSlots[lastIntervalFlag] == -1)
      {
        continue;
      }

      // skip slot 0 when mask is 4096
      if ((lastIntervalFlag == 0) && (stopMask == 4096))
      {
        continue;
      }

      // unpack flags and sound code
      int flags = (GameState.soundSlots[lastIntervalFlag] >> 16) & 65535;
      int tmCode = GameState.soundSlots[lastIntervalFlag] & 255;

      // if flags match the mask, dump sound
      if ((flags & stopMask) != 0)
      {
        // if given sound is active
        int currFlag;
        if (GameState.activeSound == lastIntervalFlag)
        {
          // inactive
          GameState.activeSound = -1;
        }

        // release sound
        try
        {
          // remove sound from memory
          if ((currFlag = tmCode) >= 0)
          {
            Integer tmp = new Integer(currFlag);
            int dumpResult = GameScene.lookupPlayerIndex(currFlag);

            // forget it on the channel if it is the current one
            for (int i = 0; i < 1; i++)
            {
              if (GameState.playerIds[0] == dumpResult)
              {
                GameState.playerIds[0] = -1;
              }
            }

            GameState.playerMap.remove(tmp);
            GameState.soundData[dumpResult] = null;

            System.gc();
            try
            {
              Thread.sleep(30);
            }
            catch (Exception e)
            {
            }
          }
        }
        catch (Exception e)
        {
          // ignore
        }
      }
    }

    // reset last played sound
    GameState.lastSlot = -1;
  }

  /** Starts playing sound slot. */
  static void playEffect(int soundSlot)
  {
    int soundCode, flags, noise;

    if (soundSlot < 0)
    {
      return;
    }

    if (soundSlot >= GameState.soundSlots.length)
    {
      return;
    }

    // make sure it contain sound
    if (GameState.soundSlots[soundSlot] == -1)
    {
      return;
    }

    // take flags for sound
    flags = (GameState.soundSlots[soundSlot] & 4096) != 0 ? 0 : 1;
    soundCode = (GameState.soundSlots[soundSlot] >> 8) & 15;
    noise = GameState.soundSlots[soundSlot] & 255;

    // start playing sound
    try
    {
      // if slot has bit 4096 set
      if (flags == 0)
      {
        // make current active
        GameState.activeSound = soundSlot;
      }

      // if sound is not mapped
      if (noise == 255)
      {
        return;
      }

      GameState.startSound(0, noise, flags, 100, soundCode);
      GameState.lastSlot = soundSlot;
    }
    catch (Exception e)
    {
    }
  }

  static void handlePending()
  {
    if ((GameState.lastSlot == 0) || (GameState.lastSlot == 24))
    {
      try
      {
        GameScene.pauseSound(0);
      }
      catch (Exception ex)
      {
      }

      // continue processing
      GameScene.processPlayerCommands();

      // continue playing
      GameState.playSlot(GameState.lastSlot);
    }
  }
}
