/*
 * Keeps the game's shared state in static fields and, in this part, draws HUD pieces, tears down
 * and rebuilds levels, and manages entities. A level starts in enterLevel, which calls resetState
 * (which in turn calls resetWorld), then setupLevel, then startScreen(9); restartLevel repeats
 * only resetWorld and setupLevel. setupLevel does no loading itself: it queues numbered events for
 * later handling. Stored entities live as slices of entityData. getEntity turns them into pooled
 * Actor objects on demand, and cellFlags holds flag changes for entities that have no live actor
 * yet. layoutEntity and computeVisibilityMask derive boxes and screen-cell bitmasks from that
 * data.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable {

	private static int baseColor = 6074720;
	private static Game instance;

	/* Sprites and objects */
	static BitmapFont[] sprites;
	private static BitmapFont[] imageCache = new BitmapFont[5];
	public static BitmapFont[] objects = new BitmapFont[104];

	private static BitmapFont backdrop;
	public static int gameState2;
	public static Actor player;
	private static boolean menuActive;
	private static int menuCursor;
	public static boolean ready;
	/**
	 * Pool of reusable actors; the live ones are always packed in indices 0 to activeCount-1, and
	 * each live actor's speedX holds its own index.
	 */
	public static Actor[] activeSprites;
	private static int activeCount;
	public static Actor[] activeEntities;
	private static byte[] levelData;
	public static byte[] keyBuffer = new byte[64];
	private static int clipFlags;
	private static byte[] clearBuffer;
	private static short[][] levelTilesA;
	private static short[][] levelTilesB;
	private static short[][] hitBoxes;
	private static boolean hasSave;
	private static boolean demoMode;
	static int counter;
	static int bannerTimer = 0;
	/**
	 * Index into colorTable2 chosen by drawEffects and reused by drawItems, so both draw from the
	 * same table.
	 */
	private static int randomSlot = -1;
	/**
	 * One-shot switch: when set, the next resetWorld skips stopSound(-1) and then clears it.
	 */
	private static boolean skipReset = false;
	static int cameraX4;

	static Graphics graphics;
	private static int pendingEvents = 0;
	static int pressedKeys;
	public static boolean paused = false;
	static int cursor;
	public static int cameraX;
	public static int cameraY;

	public static int hoverIndex;
	public static int anchorX;
	public static int[] barPositions = { 88, 97, 88, 97 };
	public static int currentLevel;
	public static Actor boss;
	public static boolean cameraDisabled;
	private static int lastMenu;

	private static int currentLayer;
	private static int pendingLevel;

	/* entities */
	private static Actor[] movers = null;

	private static int[] moverDuration = new int[5];

	private static boolean fullRepaint;

	private static boolean barVisible = false;

	/**
	 * Start offsets of each stored entity in entityData, plus one final end offset, so entity i
	 * spans entityOffsets[i] to entityOffsets[i + 1].
	 */
	private static short[] entityOffsets;
	static short[] entityData;
	/**
	 * Per stored entity: the low nibble holds flag bits to set and the high nibble holds bits to
	 * clear; see applyEntityFlags.
	 */
	private static byte[] cellFlags;
	private static short[] entityIds;
	private static long[] entityFlags;
	static Actor[] actors;
	private static short[][] entityBoxes;
	private static byte[][][] entityData2;
	private static short[] scriptIds;
	private static short[] entityStates;
	private static int[][] scriptOffsets;
	private static int[][] entityOwners;


	private static boolean mapLoaded = false;
	private static boolean mapLocked = false;
	private static short[][] tileMaps = new short[5][];

	static int mapWidth;
	static int mapHeight;

	private static short[] layerRow;
	static int currentSlot = -1;
	/**
	 * Scratch rectangle that the measuring calls in layoutEntity fill; layoutEntity reads index 2
	 * as the width and index 3 as the height.
	 */
	static int[] clipBounds = new int[4];
	static byte[] defaultDelays = {60, 80, 100};

	private static int[] stepData;
	private static int[][] rowTables;

	private static int[][] colTables;
	private static int[] colorTable2;
	private static int[] altColorTable;

	/**
	 * Draws archive entry 0 at the fixed x 88 and the given textY, using the given font, palette
	 * and anchor.
	 */
	private static void drawSprite(int x, int y, int textY, int anchor, int width, int fontIndex, int palette) {
		int phase;

		// visible during the first half of each 12-frame blink cycle
		if ((phase = cameraX4 % 12) < 6) {
			sprites[fontIndex].setActivePalette(palette);
			sprites[fontIndex].drawString(graphics, getArchiveData(0), 88, textY, anchor);
		}

	}

	private static void drawProgressBar(int x, int y, int width, int height, int max, int value, int fillColor, int borderColor) {
		int scaled;

		if (value > max) {
			value = max;
		} else if (value < 0) {
			value = 0;
		}

		// 8-bit fixed point keeps the fraction before the multiply: width 100, max 10, value 5
		// gives 25600 / 10 * 5 = 12800, and 12800 >> 8 = 50 pixels.
		scaled = (width << 8) / max * value;
		graphics.setClip(x, y, width + 2, height + 2);
		graphics.setColor(fillColor);
		graphics.fillRect(x + 1, y, scaled >> 8, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width, height);
	}

	private static void drawHealthBar(int x, int y, int width, int height, int max, int value) {
		int phase;
		int[] colors;
		int i;

		colors = new int[] { 0, 13916676, 16564740, 16580108, 5526108, 5526108, 7632484 };

		// At a value of 3 or less, phase runs as a triangle wave from 0 up to 250 and back over
		// every 500 ms.
		if (value <= 3) {
			phase = (int) (System.currentTimeMillis() % 500L);
			if (phase > 250) {
				phase = 500 - phase;
			}

			// pulse the bar colours toward pure red
			for (i = 2; i <= 3; i++) {
				int red = (colors[i] >> 16) & 255;
				int green = (colors[i] >> 8) & 255;
				int blue = colors[i] & 255;
				// Each channel moves toward (255, 0, 0) by phase/250 in 12-bit fixed point: at
				// phase 0 the colour is unchanged, and at phase 250 it is fully red.
				colors[i] = ((red + (((255 - red) << 12) * phase / 250 >> 12)) << 16)
						| ((green + (((0 - green) << 12) * phase / 250 >> 12)) << 8)
						| (blue + (((0 - blue) << 12) * phase / 250 >> 12));
			}
		}

		graphics.setClip(49, 204, 95, 13);
		graphics.setColor(colors[0]);
		graphics.fillRect(49, 204, 95, 12);

		if (value < 0) {
			value = 0;
		}

		// 23040 is 90 << 8, so filled is 90 * value / max pixels; for example max 10 and value 5
		// give (2304 * 5) >> 8 = 45.
		int filled = (23040 / max * value) >> 8;
		graphics.setColor(colors[1]);
		graphics.fillRect(51, 206, filled + 1, 8);
		graphics.setColor(colors[2]);
		graphics.fillRect(52, 207, filled - 1, 6);
		graphics.setColor(colors[3]);
		graphics.fillRect(52, 207, filled - 1, 1);

		int left = filled + 51;
		int remaining = 90 - filled;

		// A full bar has no empty part. Otherwise a 2-pixel divider starts one pixel into the
		// fill, and the rest of the 90 pixels is drawn in two bands.
		if (max == value) {
			return;
		}

		left--;
		remaining++;
		graphics.setColor(colors[4]);
		graphics.fillRect(left, 206, 2, 8);
		left += 2;
		remaining -= 2;
		graphics.setColor(colors[5]);
		graphics.fillRect(left, 206, remaining, 2);
		graphics.setColor(colors[6]);
		graphics.fillRect(left, 208, remaining, 6);

	}

	private static void drawEffects() {
		int table;
		int i;

		// A value of -1 in altColorTable for this layer means a random table is picked from
		// colorTable2. drawItems depends on this call having set randomSlot.
		if (altColorTable[currentLayer] == -1) {
			randomSlot = nextRandom(colorTable2.length);
			table = colorTable2[randomSlot];
		} else {
			table = altColorTable[currentLayer];
		}

		int[] parts;
		int length = (parts = rowTables[table]).length;
		// Entries come in groups of five: two values select the font, and three more go to
		// Actor.addPart on layer 3.
		for (i = 0; i < length; i += 5) {
			Actor.addPart(getBitmapFont(parts[i], parts[i + 1]), parts[i + 2], parts[i + 3], parts[i + 4], 3, 131072);
		}

	}

	private static void drawItems() {
		Actor.paintLayer(3);
		int table;
		int i;
		int wrapWidth;
		int textX;
		table = altColorTable[currentLayer] == -1 ? colorTable2[randomSlot] : altColorTable[currentLayer];

		int[] entries;
		int length = (entries = colTables[table]).length;
		// Entries come in triples of text id, x and y. Ids 65632 to 65637 wrap at 116 pixels
		// instead of 156.
		for (i = 0; i < length; i += 3) {
			wrapWidth = 156;
			if (entries[i] >= 65632 && entries[i] <= 65637) {
				wrapWidth = 116;
			}

			sprites[0].setActivePalette(6);
			textX = entries[i + 1];
			int textY = entries[i + 2];
			sprites[0].drawWrapped(graphics, getArchiveData(entries[i]), textX, textY, 16777219, wrapWidth, 0, -1);
		}

	}

	private static void loadCommonSprites() {
		markLoaded(0, 2);
		markLoaded(0, 3);
		markLoaded(1, 2);
		markLoaded(45, 2);
		markLoaded(13, 2);
		markLoaded(14, 2);
		markLoaded(4, 2);
		markLoaded(12, 4);
		markLoaded(2, 2);
		markLoaded(55, 2);
		markLoaded(0, 5);
		markLoaded(16, 2);
	}

	private static void startGame() {
		clipFlags = 131076;
		// If the backdrop image is missing, checkMenuSprites has already queued its loading
		// events, and this branch adds more before showing screen 9. If the backdrop is present,
		// screen 6 opens at once and clipFlags stays 131076.
		if (checkMenuSprites()) {
			clearLoadedMarks();
			unloadUnused();
			clipFlags = 16;
			loadCommonSprites();
			queueEvent(15, -1);
			queueEvent(21, -1);
			queueEvent(25, 6);
			startScreen(9);
			return;
		}

		createBackBuffer();
		startScreen(6);
	}

	private static boolean checkMenuSprites() {
		// When image 0 of the backdrop is loaded, nothing is queued. Otherwise the backdrop is
		// dropped and load events are queued ahead of those startGame adds.
		if (backdrop != null && backdrop.images != null && backdrop.images[0] != null) {
			return false;
		}

		backdrop = null;
		queueEvent(1, 1);
		queueEvent(16, -1);
		queueEvent(26, -1);
		queueEvent(14, 16384);
		queueEvent(14, 8192);
		return true;
	}

	private static void setupLevel(int level) {
		queueEvent(4, 2);
		barVisible = false;
		BitmapFont font;
		if (isFlagged(level) && (font = getBitmapFont(0, 3)) != null) {
			font.reset();
		}

		if ((font = getBitmapFont(12, 2)) != null) {
			font.clearImages(15, -1);
		}

		loadCommonSprites();
		markLoaded(47, 2);
		markLoaded(12, 2);
		markLoaded(15, 2);
		clipFlags = 66305;
		queueEvent(1, level + 7);
		queueEvent(17, -1);
		queueEvent(11, -1);
		queueEvent(12, -1);
		queueEvent(13, -1);
		queueEvent(26, -1);
		queueEvent(1, 31);
		// stepData holds 8 values per level, a (low, high) pair for each of 4 slots.
		int step = level << 3;

		for (int slot = 0; slot < 4; slot++) {
			int low = stepData[step];
			int high = stepData[step + 1];
			step += 2;
			if (low >= 0) {
				// Packs the slot into bits 24 and up, the low byte of high into bits 16 to 23, and
				// low into bits 0 to 15. For example, slot 2, high 5 and low 300 give 33882412.
				// Slots whose low value is negative are skipped.
				queueEvent(18, (slot << 24) | ((high & 255) << 16) | (low & 0xffff));
			}
		}

		queueEvent(26, -1);
		// The shift binds after the addition, so the value is 1 << (level + 1); level 2 gives 8.
		queueEvent(14, 1 << level + 1);
		queueEvent(15, -1);
		queueEvent(9, -1);
		queueEvent(6, -1);
		queueEvent(10, -1);
		lastMenu = -1;
		// Demo mode queues event 27 instead of event 25 as the final step.
		if (demoMode) {
			queueEvent(27, 10);
			return;
		}

		queueEvent(25, 26);
	}

	private static int readShort(byte[] data, int offset) {
		// Reads a big-endian unsigned 16-bit value: bytes 0x01 and 0x02 give 258. Results range
		// from 0 to 65535.
		return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
	}

	private static void resetState() {
		bannerTimer = 0;
		menuActive = false;
		menuCursor = 0;
		resetWorld();
		clearBuffer = null;
		hitBoxes = null;
		levelTilesA = null;
		levelTilesB = null;
		// Releases the sound group of the current layer, using the same 1 << (layer + 1) bit that
		// setupLevel queued.
		releaseSounds(1 << currentLayer + 1);

		// Only slots 0 to 3 are cleared; imageCache[4] is kept.
		for (int i = 0; i < 4; i++) {
			if (imageCache[i] != null) {
				imageCache[i] = null;
			}
		}

		waitForMemoryRelease();
	}

	private static void resetWorld() {
		setCounter(2, 0, false);
		currentSlot = -1;
		bannerTimer = 0;
		leaveScreen();
		pendingEvents = 0;
		// Slots must be released while scriptIds and entityStates still exist, because both arrays
		// are set to null further down.
		if (entityData2 != null) {
			for (int i = 0; i < scriptIds.length; i++) {
				if (entityStates[i] >= 0) {
					releaseSlot(i);
				}
			}
		}

		mapLoaded = false;
		mapLocked = false;
		if (!skipReset) {
			stopSound(-1);
		}

		skipReset = false;
		levelData = null;

		for (int i = 0; i < keyBuffer.length; i++) {
			keyBuffer[i] = 0;
		}

		clearAll(true);
		cellFlags = null;
		entityOffsets = null;
		entityData = null;
		actors = null;
		entityBoxes = null;
		entityIds = null;
		entityFlags = null;
		boss = null;
		entityData2 = null;
		scriptIds = null;
		entityStates = null;
		scriptOffsets = null;
		entityOwners = null;

		for (int i = 0; i < 5; i++) {
			tileMaps[i] = null;
		}

		layerRow = null;
		waitForMemoryRelease();
	}

	private static void enterLevel(int level) {
		// Asking for level 0 with no save starts demo mode on level 6 instead.
		if (!hasSave && level == 0) {
			demoMode = true;
			level = 6;
		}

		menuActive = false;
		menuCursor = 0;
		bannerTimer = 0;
		if (backdrop != null && backdrop.images != null && backdrop.images[0] != null) {
			backdrop.images[0] = null;
		}

		releaseSounds(16384);
		pendingLevel = level;
		resetState();
		loadCommonSprites();
		unloadUnused();
		fullRepaint = true;
		currentLayer = level;
		movers = null;

		// -1 marks every mover duration slot as unset for the new level.
		for (int i = 0; i < 5; i++) {
			moverDuration[i] = -1;
		}

		setupLevel(currentLayer);
		startScreen(9);
	}

	private static void restartLevel() {
		menuActive = false;
		menuCursor = 0;
		bannerTimer = 0;
		// Keeps the sprites, tile tables and hit boxes that resetState would drop, and rebuilds
		// only the world for the same layer.
		resetWorld();
		setupLevel(currentLayer);
		startScreen(9);
	}

	static void setEntityFlags(int id, int flags) {
		Actor actor;
		if ((actor = findSprite(id)) != null) {
			actor.flags &= ~flags;
		}

		int index;
		// Ids of 9999 and above are never recorded here. Bits 4 to 7 of flags are stored in the
		// high (clear) nibble and removed from the low (set) nibble. For example, flags 0x30
		// removes 3 from the low nibble and adds 0x30.
		if (id < 9999 && (index = findEntityIndex(id)) != -1) {
			int bits;
			int clearedBits = (bits = (flags >> 4) & 15) << 4;
			cellFlags[index] &= ~bits;
			cellFlags[index] |= clearedBits;
		}

	}

	static Actor getEntity(int id) {
		// A live actor is returned as it is. Otherwise an actor is built from the stored slice and
		// then marked with 0x80000, the bit that releaseEntity clears.
		if (id <= 0) {
			return null;
		}

		Actor actor;
		if ((actor = findSprite(id)) == null) {
			int index;
			if ((index = findEntityIndex(id)) != -1) {
				actor = createEntityFromData(id, entityOffsets[index], entityOffsets[index + 1] - entityOffsets[index], index);
			}

			if (actor != null) {
				actor.flags = applyEntityFlags(index, actor.flags);
				actor.flags |= 524288;
			}
		}

		return actor;
	}

	static void layoutEntity(int index) {
		// Writes left, top, right and bottom into entityBoxes[index]. The size comes from frame
		// values 6 and 7; if either is negative, a measuring call fills clipBounds instead.
		short[] box = entityBoxes[index];
		short offset = entityOffsets[index];
		short type = entityData[offset];
		short frame = entityData[offset + 5];
		int width = Actor.frameValueAt(type, 6);
		int height = Actor.frameValueAt(type, 7);
		if (width < 0 || height < 0) {
			if (type == 83 || type == 84) {
				short objectIndex = entityData[offset + 7 + Actor.typeCode(type)];
				BitmapFont font = objects[objectIndex];
				drawSpriteWithFlags(font, -1, frame, 0);
			} else if (type != 2 && type != 82) {
				if (type == 116) {
					short size = entityData[offset + 7];
					// Height is 72 + 10 * size and width is 1.5 times that: size 2 gives 92 by
					// 138.
					clipBounds[3] = 16 + size * 10 + 56;
					clipBounds[2] = clipBounds[3] * 3 / 2;
				} else if (type != 158 && type != 161) {
					if (type == 117) {
						clipBounds[2] = 60 + (entityData[offset + 7] << 1);
						clipBounds[3] = 60 + (entityData[offset + 7] << 1);
					} else {
						BitmapFont font = getBitmapFont(Actor.frameValueAt(type, 2), Actor.frameValueAt(type, 3));
						drawSpriteWithFlags(font, frame, 0, 0);
					}
				} else {
					Actor.fillBounds(offset, clipBounds);
				}
			} else {
				short objectIndex = entityData[offset + 7 + Actor.typeCode(type)];
				BitmapFont font = objects[objectIndex];
				drawSpriteWithFlags(font, frame, 0, 0);
			}

			width = clipBounds[2];

			height = clipBounds[3];
		}

		short posX = entityData[offset + 2];
		int posY = entityData[offset + 3];
		// By default the box is centred on posX with its bottom at posY. Types 116 and 158 move
		// the bottom down by one height, and type 117 by half a height, which centres it
		// vertically.
		if (type == 116 || type == 158) {
			posY += height;
		}

		if (type == 117) {
			posY += height / 2;
		}

		box[0] = (short) (posX - (width >> 1));
		box[1] = (short) (posY - height);
		box[2] = (short) (posX + (width >> 1));

		box[3] = (short) posY;
		int shape;
		// Some shapes replace the default box with sizes and offsets read from the words after
		// offset + 7.
		if ((shape = Actor.frameValueAt(type, 5)) == 10) {
			short sizeX = entityData[offset + 7];
			short sizeY = entityData[offset + 7 + 1];
			box[0] = (short) posX;
			box[1] = (short) posY;
			box[2] = (short) (posX + sizeX);
			box[3] = (short) (posY + sizeY);
		} else if (shape == 6 || shape == 37) {
			short dx = entityData[offset + 7 + 3];
			short dy = entityData[offset + 7 + 4];
			short sizeX = entityData[offset + 7 + 1];
			short sizeY = entityData[offset + 7 + 2];
			box[0] = (short) (posX + dx);
			box[1] = (short) (posY + dy);
			box[2] = (short) (box[0] + sizeX);
			box[3] = (short) (box[1] + sizeY);
		} else if (shape == 46) {
			short dx = entityData[offset + 7 + 2];
			short dy = entityData[offset + 7 + 3];
			short sizeX = entityData[offset + 7];
			short sizeY = entityData[offset + 7 + 1];
			box[0] = (short) (posX + dx);
			box[1] = (short) (posY + dy);
			box[2] = (short) (box[0] + sizeX);
			box[3] = (short) (box[1] + sizeY);
		} else if (shape == 4) {
			short columns = entityData[offset + 7 + 3];
			short rows = entityData[offset + 7 + 4];
			int totalWidth = columns * width;
			int totalHeight = rows * height;
			// snap the position to the tile grid
			int gridX = posX / width;
			int centerX = gridX * width;
			int bottom = (posY - (height >> 1)) / height * height;
			centerX += totalWidth >> 1;
			bottom += totalHeight;
			box[0] = (short) (centerX - (totalWidth >> 1));
			box[1] = (short) (bottom - totalHeight);
			box[2] = (short) (centerX + (totalWidth >> 1));

			box[3] = (short) bottom;
			// Types 82 and 151 extend the top edge upward by 48 and 16 pixels.
			if (type == 82) {
				box[1] -= 48;
			} else if (type == 151) {
				box[1] -= 16;
			}
		} else if (shape == 8) {
			Actor.computeRect(entityData, offset, box, null, type);
		}

	}

	private static int applyEntityFlags(int index, int flags) {
		int setBits = cellFlags[index] & 15;
		int clearedBits = (cellFlags[index] >> 4) & 15;
		int combined;
		// Only bits 4 to 7 are affected. Set bits are added first and clear bits are removed
		// after, so a bit that is in both nibbles ends up cleared.
		return (combined = flags | setBits << 4) & ~(clearedBits << 4);
	}

	static void resetEntityFlags() {
		// The last entry of entityOffsets is only an end marker, so there is one fewer entity than
		// offsets.
		int count = entityOffsets.length - 1;

		for (int i = 0; i < count; i++) {
			// Writes the pending changes into the stored flag word at offset + 6, then empties the
			// pending nibbles.
			int flagIndex = entityOffsets[i] + 6;
			entityData[flagIndex] = (short) applyEntityFlags(i, entityData[flagIndex]);
			cellFlags[i] = 0;
		}

	}

	private static Actor createEntityFromData(int id, int offset, int length, int index) {
		return createEntity(entityData, length, offset, index);
	}

	private static Actor createEntity(short[] data, int length, int offset, int index) {
		// Takes the next free pooled actor. activeCount must be below activeSprites.length.
		activeSprites[activeCount].reset2();
		activeSprites[activeCount].setShape(data, length, offset, index);
		activeSprites[activeCount].update2();
		activeSprites[activeCount].speedX = activeCount;

		activeCount++;
		return activeSprites[activeCount - 1];
	}

	static int findEntitySlot(int id) {
		for (int i = 0; i < activeCount; i++) {
			if (activeSprites[i] != null && activeSprites[i].velX == id) {
				return i;
			}
		}

		return -1;
	}

	private static void releaseEntity(int slot) {
		if (activeCount < 1) {
			return;
		}
		// move the last active entity into the freed slot
		Actor last = activeSprites[activeCount - 1];
		activeSprites[activeCount - 1] = activeSprites[slot];
		activeSprites[slot].flags &= ~0x80000;
		activeSprites[slot].clearChild2();
		activeSprites[slot].release();
		activeSprites[slot] = last;

		activeSprites[slot].speedX = slot;
		activeCount--;

	}

	private static int findEntityIndex(int id) {
		// A linear search that returns the first matching entity index, or -1.
		int found = -1;
		int i = 0;

		for (i = 0; i < entityIds.length; i++) {
			if (entityIds[i] == id) {
				found = i;
				break;
			}
		}

		return found;
	}

	private static long computeVisibilityMask(short[] box) {
		// Clamps the caller's box in place to the map bounds, so the caller sees the clamped
		// values.
		if (box[0] < 0) {
			box[0] = 0;
		}

		if (box[1] < 0) {
			box[1] = 0;
		}

		if (box[2] > mapWidth) {
			box[2] = (short) mapWidth;
		}

		if (box[3] > mapHeight) {
			box[3] = (short) mapHeight;
		}

		// one bit per 704x582 screen cell covered by the box
		long mask = 0L;
		// Bits run row by row, with columns = (mapWidth - 1) / 704 + 1 bits per row. With mapWidth
		// 1500 there are 3 columns; x 600 to 800 in row 0 gives mask 3, and the same span in row 1
		// gives 24. If the current layer is flagged, every box counts as row 0.
		int columns = (mapWidth - 1) / 704;
		int lastColumn = box[2] / 704;
		int firstColumn = box[0] / 704;
		int row = 0;
		int lastRow = 0;
		if (!isFlagged(currentLayer)) {
			row = box[1] / 582;
			lastRow = box[3] / 582;
		}

		columns++;
		long rowBit = 1L << (row * columns);

		for (; row <= lastRow; row++) {
			for (int column = firstColumn; column <= lastColumn; column++) {
				mask |= rowBit << column;
			}
			rowBit <<= columns;
		}

		return mask;
	}

}
