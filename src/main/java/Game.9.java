/*
 * Runs scripted sequences one frame at a time: each call to runScripts first checks the current
 * wait mode, then, unless scripts are paused, walks every active track and each of its byte-coded
 * channels. A channel is a run of blocks, each holding a 16-bit little-endian key frame, a command
 * count and the commands. A block is read again on every frame until its key frame is reached, so
 * move commands can step the camera or an actor toward a target, while one-shot commands fire only
 * on the key frame itself. Static fields carry all shared state: camera, player, per-actor state
 * bytes, region flags, read offsets and wait state. A track whose channels are all used up is
 * released at the end of the frame.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All state lives in static fields, so every caller sees one shared game; runScripts reads and
 * writes most of them, including the camera, the player, the flags and the script tables.
 */
final class Game extends Canvas implements Runnable {
    /**
     * Fixed table of five sheets; script command 128 switches entry 0 to palette 2.
     */
    private static SpriteSheet[] uiSprites = new SpriteSheet[5];
    public static SpriteSheet[] spriteTable = new SpriteSheet[104];
    public static int frameCount;
    public static int tickCount;
    /**
     * The actor that many commands act on directly; command 119 replaces it with the actor
     * returned by actorForId, and later commands in the same frame already use the new one.
     */
    public static Actor player;
    /**
     * Set together with holdValue by the two-argument event 3, which takes the value from its
     * second argument; event 4 clears it.
     */
    private static boolean holdActive;
    private static int holdValue;
    public static Actor[] actors;
    private static int[] slotValues = new int[12];
    private static int[] counters = new int[10];
    private static int counterIndex;
    /**
     * Written by command 103 together with lastCommandTimer, which holds the script's timer
     * multiplied by 12 (5 gives 60) and stays -1 until the first such command.
     */
    private static int lastCommand;
    private static int lastCommandTimer = -1;
    /**
     * Parallel to regionRects by index: command 112 writes one byte here for every rectangle in
     * regionRects that overlaps a node's rectangle.
     */
    private static byte[] regionFlags;
    private static short[][] regionRects;
    /**
     * Stays -1 until the three-argument event 2 stores the result of indexOfId for its second
     * argument here.
     */
    private static int pendingSlot = -1;
    static int scriptValue;
    /**
     * Set from command 126's argument, and only when not skipping.
     */
    static int cameraTarget;
    /**
     * Command 125 sets this to 48 after resetting the player's event.
     */
    static int eventTimer;
    static boolean suspended;
    /**
     * Wait mode 4 ends as soon as this is zero or below.
     */
    private static int pendingEvents = 0;
    /**
     * Wait mode 5 ends as soon as this is zero or below, which also unlocks the map.
     */
    private static int focusCount = 0;
    static int cursor;
    /**
     * Script moves keep cameraX within 88..mapWidth-88 and cameraY within 97..mapHeight-97 through
     * clamp.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Wait mode 2 ends only when this and panDelay are both zero.
     */
    public static int panRemaining;
    private static int panDelay;
    /**
     * Every frame that a camera channel is processed sets this; the forced camera updates clear it
     * only around their call and restore it afterwards.
     */
    public static boolean cameraDisabled;
    /**
     * Starts at 9; the three-argument events 0 and 1 raise it to 74.
     */
    public static int maxItems = 9;
    public static int cursorIndex = 0;
    public static int maxLevel = 99;
    /**
     * Two-argument event 2 only accepts values 0 to 10 here.
     */
    private static int ambientLevel;
    static int stageIndex;
    private static int iconId = -1;
    private static boolean specialRequested = false;
    /**
     * Wait mode 0 ends once this is null.
     */
    private static byte[] dialogText;
    /**
     * Events set it to 28 or 110 and reset it to 0.
     */
    private static int screenEffect;
    private static boolean paletteSwapped;
    /**
     * One byte per scripted actor, found through actorStateIndex; command 101 sets low-nibble bits
     * here for actor ids below 9999.
     */
    private static byte[] actorStates;
    static Actor[] extraActors;
    /**
     * Indexed [track][channel]; byte 0 of each channel's data selects camera (1) or actor (2), and
     * the blocks follow.
     */
    private static byte[][][] scriptData;
    /**
     * Only its length is used here, as the number of tracks.
     */
    private static short[] scriptIds;
    /**
     * Per track, the frame to run next; a negative value marks an idle track.
     */
    private static short[] scriptFrames;
    /**
     * Per track and channel, the read position kept between frames; it only moves past a block
     * once that block's key frame is reached.
     */
    private static int[][] scriptOffsets;
    /**
     * Stops the tracks only; the wait mode is still checked every call.
     */
    private static boolean scriptsPaused;
    /**
     * While set, commands that start screens, sounds, states, delays or effects drop those
     * effects, but position, flag and state changes still apply.
     */
    private static boolean skipping;
    /**
     * Event 4 sets it, events 5 and 2 clear it.
     */
    private static boolean controlsLocked;
    private static boolean restartPending;
    /**
     * 8 means no wait is active.
     */
    private static int waitMode = 8;
    /**
     * Per track and channel, the actor id used to find the channel's actor and, for command 13, an
     * anchor actor.
     */
    private static int[][] scriptActorIds;
    private static int targetIndex = -1;
    /**
     * Bit 2 makes the camera update every tick and keeps camera channels from moving it; command
     * 118 sets it and wait mode 2 clears it.
     */
    public static int scriptFlags;
    private static int waitTicks = 0;
    /**
     * Command 129 sets it; the end of wait mode 5 clears it.
     */
    private static boolean mapLocked = false;
    /**
     * Upper camera bounds come from mapWidth and mapHeight minus 88 and 97.
     */
    static int mapWidth;
    static int mapHeight;
    static int levelIndex;
    /**
     * Command 109 stops the loop and resets this to -1.
     */
    static int loopId = -1;
    static byte[] defaultDelays = {60, 80, 100};
    static short[][] hitTable;

    // Advances every running script by one frame and applies the commands due on it.
    private static void runScripts() {
        // While script flag 2 is set the camera is updated every tick.
        if ((scriptFlags & 2) != 0) {
            // The camera update runs with cameraDisabled cleared, and the old value is written
            // back right after, so following the camera every tick leaves the flag as channels and
            // other code set it.
            boolean savedCameraDisabled = cameraDisabled;
            cameraDisabled = false;
            updateCamera(true);
            cameraDisabled = savedCameraDisabled;
        }
        // Wait mode 8 means no wait; the other modes end once their condition is met.
        if (waitMode != 8) {
            if (waitMode == 0) {
                if (dialogText == null) {
                    resetState2();
                }
            } else if (waitMode == 1) {
                // Wait mode 1 ends on the first tick that isAnimating reports false.
                if (!isAnimating()) {
                    resetState2();
                }
            } else if (waitMode == 2) {
                // Ending wait mode 2 also clears bit 2 of scriptFlags, which stops the per-tick
                // camera update above.
                if (panRemaining == 0 && panDelay == 0) {
                    resetState2();
                    scriptFlags &= ~2;
                }
            } else if (waitMode == 6) {
                // Wait mode 6 halves the player's velocity[2] on every tick until
                // Actor.isSpecialMap is true, e.g. 40, 20, 10, 5, 2, 1, 0; integer division also
                // takes -1 to 0. Until then cameraDisabled is cleared on each tick.
                player.velocity[2] = player.velocity[2] / 2;
                if (Actor.isSpecialMap()) {
                    resetState2();
                } else {
                    cameraDisabled = false;
                }
            } else if (waitMode == 3) {
                // Post-decrement: with waitTicks at 2 the checks see 2, 1 and then 0, so the wait
                // ends on the third tick and leaves waitTicks at -1.
                if (waitTicks-- <= 0) {
                    resetState2();
                }
            } else if (waitMode == 4) {
                if (pendingEvents <= 0) {
                    resetState2();
                }
            } else if (waitMode == 5 && focusCount <= 0) {
                // Ending wait mode 5 unlocks the map and calls clearPending before the general
                // reset.
                mapLocked = false;
                clearPending();
                resetState2();
            }
        }
        // Only the tracks stop while paused; the wait handling above has already run for this
        // call.
        if (scriptsPaused) {
            return;
        }
        // eventActor lives across all tracks and channels: an actor event (34 to 36) sets it, and
        // the dispatch further down clears it right after that event's arguments are read.
        Actor eventActor = null;
        int spare = 0;
        // scriptData, scriptFrames, scriptOffsets and scriptActorIds all use this same track
        // index.
        for (int track = 0; track < scriptIds.length; track++) {
            // The frame used in this pass is the value before the increment, so a track at 0
            // handles frame 0 now and frame 1 on the next call.
            if (scriptFrames[track] >= 0) {
                // Starts at 1 and is cleared by any channel that still has data after this frame,
                // so a track is released only when every channel is used up.
                int finished = 1;
                byte[][] channels = scriptData[track];
                short frame = scriptFrames[track]++;
                for (int channel = 0; channel < channels.length; channel++) {
                    // channelActor and channelSpare are reset for each channel, so an actor found
                    // for one channel never carries over to the next.
                    Actor channelActor = null;
                    int channelSpare = 0;
                    byte[] data = channels[channel];
                    // A channel counts as used up once its read offset is within two bytes of the
                    // end, and it is then skipped entirely.
                    if (scriptOffsets[track][channel] < data.length - 2) {
                        // The first byte tells whether the channel drives the camera or an actor.
                        byte channelType;
                        switch (channelType = data[0]) {
                            case 1:
                                // A camera channel sets cameraDisabled on every frame it is
                                // processed; the camera itself is moved further down once a target
                                // is known.
                                cameraDisabled = true;
                                break;
                            case 2:
                                // An actor channel looks up its actor by the id stored for this
                                // track and channel; if none is found, no movement is applied
                                // below.
                                channelActor = findCachedSprite(scriptActorIds[track][channel]);
                                break;
                            default:
                                break;
                        }
                        // pos is a local cursor that starts at the saved offset; the saved offset
                        // is only advanced after the commands, depending on the key frame.
                        int pos = scriptOffsets[track][channel];
                        // targetFrame stays -1 unless a move command sets a target, so no movement
                        // happens for blocks without one.
                        int targetX = 0;
                        int targetY = 0;
                        short targetFrame = -1;
                        // The key frame is two bytes, low byte first, e.g. 0x2C then 0x01 give 44
                        // + 256 = 300; the next byte is the number of commands.
                        short keyFrame = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte commandCount = data[pos++];
                        // command is declared outside the loop so that it still holds the last
                        // opcode read once the loop ends, which the camera step below checks
                        // against 13.
                        int command = 0;
                        for (int commandIndex = 0; commandIndex < commandCount; commandIndex++) {
                            // Commands from 100 on are one-shot actions run on their key frame.
                            if ((command = data[pos++] & 0xff) >= 100) {
                                // argStart and argLength let the cursor jump past a fixed argument
                                // length from commandLength, whether or not the command fires this
                                // frame and however many bytes its case reads.
                                int argStart = pos;
                                short keyFrameCopy = keyFrame;
                                short frameCopy = frame;
                                int argPos = pos;
                                byte[] args = data;
                                int opcode = command;
                                int argLength = commandLength(command);
                                // One-shot commands fire only when the frame equals the key frame;
                                // on earlier frames the block is parsed past without effect, and a
                                // block first reached after its key frame skips them.
                                if (frameCopy == keyFrameCopy) {
                                    switch (opcode) {
                                        case 100:
                                            {
                                                // Node id then tile id; the node's rectangle is
                                                // filled with the tile, and an id with no node does
                                                // nothing.
                                                short nodeId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short tile = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                int nodeIndex;
                                                if ((nodeIndex = Actor.findNodeIndex(nodeId)) != -1) {
                                                    Actor.loadNode(nodeIndex);
                                                    // clipRect is turned from x, y, width, height into
                                                    // corner form, e.g. x 16 and width 32 give a right
                                                    // edge of 48, before it is used as a region.
                                                    Actor.clipRect[2] = (short) (Actor.clipRect[0] + Actor.clipRect[2]);
                                                    Actor.clipRect[3] = (short) (Actor.clipRect[1] + Actor.clipRect[3]);
                                                    fillTileRegion(tile, -1, Actor.clipRect);
                                                }
                                                break;
                                            }
                                        case 101:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                int flagBits;
                                                // A flag value of exactly 16 also gets bit 0x80000;
                                                // any other value is used unchanged.
                                                if ((flagBits = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)))
                                                        == 16) {
                                                    flagBits |= 0x80000;
                                                }
                                                int addedFlags = flagBits;
                                                short targetId = actorId;
                                                Actor target;
                                                // A cached live actor takes the extra flags; the
                                                // state byte is updated even when none is found.
                                                if ((target = findCachedSprite(actorId)) != null) {
                                                    target.flags |= addedFlags;
                                                }
                                                // For ids below 9999, bits 4 to 7 of the flags
                                                // become set bits in the state byte's low nibble and
                                                // the same bits shifted up are cleared: for
                                                // 16|0x80000, (flags>>4)&0xf is 1, so bit 0x01 is
                                                // set and bit 0x10 cleared.
                                                if (targetId < 9999) {
                                                    int stateIndex = actorStateIndex(targetId);
                                                    int setBits;
                                                    int clearBits = (setBits = addedFlags >> 4 & 0xf) << 4;
                                                    actorStates[stateIndex] |= setBits;
                                                    actorStates[stateIndex] &= ~clearBits;
                                                }
                                                break;
                                            }
                                        case 102:
                                            {
                                                short screenId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short duration = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                if (!skipping) {
                                                    // The duration is scaled by 12/1000 with rounding:
                                                    // 1000 gives 12, 40 gives (480+500)/1000 = 0, 42
                                                    // gives 1; the mode is always 2 here.
                                                    enterScreen(screenId, (duration * 12 + 500) / 1000, 2);
                                                }
                                                break;
                                            }
                                        case 103:
                                            {
                                                short commandId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short commandCopy = commandId;
                                                short timer = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                short sameCommand = commandCopy;
                                                lastCommand = commandCopy;
                                                // Multiplied by 12, so a timer argument of 5 stores
                                                // 60.
                                                lastCommandTimer = timer * 12;
                                                break;
                                            }
                                        case 104:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                int flagBits;
                                                if ((flagBits = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)))
                                                        == 16) {
                                                    flagBits |= 0x80000;
                                                }
                                                // Same rule as command 101, with 16 becoming
                                                // 16|0x80000, but the flags go to setEntityFlags
                                                // instead of a cached actor and the state byte.
                                                setEntityFlags(actorId, flagBits);
                                                break;
                                            }
                                        case 105:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                short sameId = actorId;
                                                short sameId2 = actorId;
                                                Actor target;
                                                (target = findCachedSprite(actorId)).startWalk();
                                                target.flags |= 0x20000;
                                                break;
                                            }
                                        case 106:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                short sameId = actorId;
                                                short sameId2 = actorId;
                                                Actor target;
                                                // Only a cached actor is stopped; an unknown id is
                                                // ignored.
                                                if ((target = findCachedSprite(actorId)) != null) {
                                                    target.stopAttached();
                                                    target.flags &= ~0x20000;
                                                }
                                                break;
                                            }
                                        case 107:
                                            {
                                                short indexId;
                                                // Stores the result of indexOfId for the script id
                                                // in targetIndex, which starts at -1.
                                                targetIndex = indexOfId(indexId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)));
                                                break;
                                            }
                                        case 108:
                                            if (!skipping) {
                                                short soundId;
                                                playSlot(soundId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)));
                                            }
                                            break;
                                        case 109:
                                            // Stops the loop by passing -1 and forgets the loop
                                            // id.
                                            playLoop(-1);
                                            loopId = -1;
                                            break;
                                        case 110:
                                            {
                                                short action;
                                                short actionCopy = action = (short) ((args[argPos] & 0xff)
                                                        + ((args[argPos + 1] & 0xff) << 8));
                                                player.setAction(actionCopy);
                                                break;
                                            }
                                        case 111:
                                            {
                                                short nodeId;
                                                int nodeIndex;
                                                // A known node sets the view to its rectangle in
                                                // corner form; an unknown node id resets the view
                                                // instead.
                                                if ((nodeIndex = Actor.findNodeIndex(nodeId = (short) ((args[argPos] & 0xff)
                                                        + ((args[argPos + 1] & 0xff) << 8)))) != -1) {
                                                    Actor.loadNode(nodeIndex);
                                                    Actor.clipRect[2] = (short) (Actor.clipRect[0] + Actor.clipRect[2]);
                                                    Actor.clipRect[3] = (short) (Actor.clipRect[1] + Actor.clipRect[3]);
                                                    setViewRect(Actor.clipRect[0], Actor.clipRect[1], Actor.clipRect[2], Actor.clipRect[3]);
                                                    break;
                                                }
                                                resetView();
                                                break;
                                            }
                                        case 112:
                                            {
                                                short nodeId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short flagValue = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                int nodeIndex;
                                                // The node's rectangle is turned into corners, then
                                                // every overlapping region gets the value cast to a
                                                // byte, so only its low 8 bits are kept, e.g. 300
                                                // becomes 44.
                                                Actor.loadNode(nodeIndex = Actor.findNodeIndex(nodeId));
                                                Actor.clipRect[2] = (short) (Actor.clipRect[0] + Actor.clipRect[2]);
                                                Actor.clipRect[3] = (short) (Actor.clipRect[1] + Actor.clipRect[3]);
                                                short[] rect = Actor.clipRect;
                                                short value = flagValue;
                                                int count = regionRects.length;
                                                for (int region = 0; region < count; region++) {
                                                    if (Actor.rectsOverlap(rect, regionRects[region])) {
                                                        regionFlags[region] = (byte) value;
                                                    }
                                                }
                                                break;
                                            }
                                        case 113:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short jumpValue = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                Actor target;
                                                if ((target = findCachedSprite(actorId)) != null) {
                                                    // The jump value goes to a cached actor only; an
                                                    // unknown id is ignored.
                                                    target.startJump2(jumpValue);
                                                }
                                                break;
                                            }
                                        case 115:
                                            {
                                                short screenId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short duration = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short mode = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                if (!skipping) {
                                                    // Same rounding as command 102, but the mode comes
                                                    // from a third script argument.
                                                    enterScreen(screenId, (duration * 12 + 500) / 1000, mode);
                                                }
                                                break;
                                            }
                                        case 116:
                                            if (!skipping) {
                                                short state = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                // Both state arguments are read only when not
                                                // skipping, which is harmless because the cursor is
                                                // reset from argLength afterwards.
                                                setState(state, (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)));
                                            }
                                            break;
                                        case 117:
                                            {
                                                short timerId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                // Timers are set even while skipping.
                                                setTimer(timerId, (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)));
                                                break;
                                            }
                                        case 118:
                                            {
                                                short mode;
                                                // Mode 0 forces a single camera update now; any
                                                // other mode sets scriptFlags bit 2 so the camera is
                                                // updated every tick at the top of this method, and
                                                // mode 2 also calls setState(2, 0).
                                                if ((mode = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)))
                                                        == 0) {
                                                    boolean savedCameraDisabled = cameraDisabled;
                                                    cameraDisabled = false;
                                                    updateCamera(false);
                                                    cameraDisabled = savedCameraDisabled;
                                                    break;
                                                }
                                                scriptFlags |= 2;
                                                if (mode == 2) {
                                                    setState(2, 0);
                                                }
                                                break;
                                            }
                                        case 119:
                                            {
                                                short actorId;
                                                player = actorForId(actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)));
                                                break;
                                            }
                                        case 120:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short animation = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short delay = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                if (!skipping) {
                                                    // While skipping, the animation is still added, but
                                                    // with a delay of 0.
                                                    addAnimation(findCachedSprite(actorId), animation, delay);
                                                    break;
                                                }
                                                addAnimation(findCachedSprite(actorId), animation, 0);
                                                break;
                                            }
                                        case 121:
                                            {
                                                short icon;
                                                // Stores the script's icon id; iconId is -1 until a
                                                // script sets it.
                                                iconId = icon = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                break;
                                            }
                                        case 122:
                                            if (!skipping) {
                                                specialRequested = true;
                                            }
                                            break;
                                        case 123:
                                            // The target point is written to Actor's static fields
                                            // before the player's action is set to 33.
                                            Actor.targetX = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            Actor.targetY = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                            player.setAction(33);
                                            break;
                                        case 124:
                                            {
                                                int unusedValue = 0;
                                                short amount;
                                                // The amount is drained with a fixed second argument
                                                // of 30 even while skipping; only the sound on slot
                                                // 28 is dropped.
                                                Actor.drainScore(amount = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)), 30);
                                                if (!skipping) {
                                                    playSlot(28);
                                                }
                                                break;
                                            }
                                        case 125:
                                            // Resets the player's event and starts eventTimer at
                                            // 48.
                                            player.resetEvent();
                                            eventTimer = 48;
                                            break;
                                        case 126:
                                            if (!skipping) {
                                                short value = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                short sameValue = value;
                                                short sameValue2 = value;
                                                cameraTarget = value;
                                            }
                                            break;
                                        case 127:
                                            player.setAction(34);
                                            break;
                                        case 128:
                                            // Marks the palette as swapped and switches the first
                                            // UI sheet to palette 2.
                                            paletteSwapped = true;
                                            uiSprites[0].setActivePalette(2);
                                            break;
                                        case 129:
                                            // Locks the map and rewinds the cursor to 0; the end
                                            // of wait mode 5 unlocks it.
                                            mapLocked = true;
                                            cursor = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Always resumes right after the fixed-length arguments, whatever
                                // the case read.
                                pos = argStart + argLength;
                            } else {
                                // Set to 1 only by actor events, so a failed actor lookup is not
                                // mistaken for a global event.
                                int hasTarget = 0;
                                switch (command) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        {
                                            // Move target; -1 keeps the current coordinate.
                                            int x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            int y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            // A coordinate of -1 is replaced by the channel
                                            // actor's current position, or by the camera position
                                            // when the channel has no actor.
                                            int useCurrentX = x == -1 ? 1 : 0;
                                            int useCurrentY = y == -1 ? 1 : 0;
                                            if (useCurrentX != 0) {
                                                if (channelActor != null) {
                                                    x = channelActor.posX;
                                                } else {
                                                    x = cameraX;
                                                }
                                            }
                                            if (useCurrentY != 0) {
                                                if (channelActor != null) {
                                                    y = channelActor.posY;
                                                } else {
                                                    y = cameraY;
                                                }
                                            }
                                            // The target is taken only while the key frame is
                                            // current or still ahead; a later move in the same
                                            // block overwrites an earlier one, so the last move
                                            // read wins.
                                            if (frame <= keyFrame) {
                                                targetX = x;
                                                targetY = y;
                                                // Command 11 shifts explicit coordinates by 88 and
                                                // 97, the same amounts used as the lower camera
                                                // bounds: x 100 gives a target of 188, while a -1
                                                // coordinate keeps the current value unshifted.
                                                if (command == 11) {
                                                    if (useCurrentX == 0) {
                                                        targetX += 88;
                                                    }
                                                    if (useCurrentY == 0) {
                                                        targetY += 97;
                                                    }
                                                }
                                                targetFrame = keyFrame;
                                            }
                                            // continue goes straight to the next command, so moves
                                            // never reach the event dispatch below.
                                            continue;
                                        }
                                    case 13:
                                        {
                                            // Move target relative to another actor of the track.
                                            short actorSlot = (short) (data[pos++] & 0xff);
                                            short offsetX = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            short offsetY = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            if (frame <= keyFrame) {
                                                Actor anchor;
                                                // The anchor is the actor of another channel in the
                                                // same track, picked by the slot byte; the target is
                                                // its position plus the signed offsets, e.g. an
                                                // anchor at x 50 with offset -10 gives 40.
                                                int baseX = (anchor = findCachedSprite(scriptActorIds[track][actorSlot])).posX;
                                                int baseY = anchor.posY;
                                                targetX = baseX + offsetX;
                                                targetY = baseY + offsetY;
                                                targetFrame = keyFrame;
                                            }
                                            continue;
                                        }
                                    case 22:
                                    case 32:
                                    case 42:
                                        // Sequence and flip commands apply only once the key frame
                                        // is reached, which is the pass that also moves the offset
                                        // past the block.
                                        if (keyFrame <= frame) {
                                            channelActor.setSequence(data[pos]);
                                        }
                                        // The byte is used up on every pass, even while waiting,
                                        // so the cursor stays aligned with the next command.
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        if (keyFrame <= frame) {
                                            int flagBits;
                                            // When the value built from the four bytes has 0x10000
                                            // set, the actor is flipped; otherwise 0x800000 clears
                                            // actor flag 0x80.
                                            if (((flagBits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + (data[pos + 2] & 0xff) << 16 + ((data[pos + 3] & 0xff) << 24))
                                                    & 0x10000) != 0) {
                                                channelActor.setFlipped(true);
                                            } else if ((flagBits & 0x800000) != 0) {
                                                channelActor.flags &= ~0x80;
                                            }
                                        }
                                        // All four flag bytes are always skipped, whether or not
                                        // the key frame has been reached.
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        if (keyFrame <= frame) {
                                            int flagBits;
                                            if (((flagBits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + (data[pos + 2] & 0xff) << 16 + ((data[pos + 3] & 0xff) << 24))
                                                    & 0x10000) != 0) {
                                                // Mirror of commands 23 and 43: 0x10000 unflips the
                                                // actor, otherwise 0x800000 sets flag 0x80.
                                                channelActor.setFlipped(false);
                                            } else if ((flagBits & 0x800000) != 0) {
                                                channelActor.flags |= 0x80;
                                            }
                                        }
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36:
                                        {
                                            // The actor id comes before the event arguments; a
                                            // failed lookup still sets hasTarget, so the event is
                                            // dropped instead of running as a global event.
                                            short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            eventActor = findCachedSprite(actorId);
                                            hasTarget = 1;
                                            break;
                                        }
                                    case 37:
                                    case 38:
                                    case 39:
                                        // Global events have no actor id and go straight to the
                                        // argument reading below.
                                        break;
                                    default:
                                        // Other opcodes below 100 carry no arguments here; only
                                        // the opcode byte is used up.
                                        continue;
                                }
                                // Events 34..39 carry one to three arguments.
                                int argCount = (command - 34) % 3 + 1;
                                // (command-34)%3+1 maps 34 and 37 to one argument, 35 and 38 to
                                // two, 36 and 39 to three; arguments that are not read stay -1.
                                short arg3 = -1;
                                short arg2 = -1;
                                short arg1 = -1;
                                if (argCount >= 1) {
                                    arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    arg3 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                // Arguments are read on every pass to keep the cursor aligned, but
                                // the event fires only on the exact key frame; eventActor is
                                // cleared either way, so it never leaks into a later command.
                                if (eventActor != null) {
                                    if (keyFrame == frame) {
                                        eventActor.handleEvent(arg1, arg2, arg3, argCount);
                                    }
                                    eventActor = null;
                                } else if (hasTarget == 0 && keyFrame == frame) {
                                    int count = argCount;
                                    short third = arg3;
                                    short second = arg2;
                                    short first = arg1;
                                    if (count == 1) {
                                        switch (first) {
                                            case 0:
                                                resetPlayer();
                                                break;
                                            case 1:
                                                screenEffect = 28;
                                                break;
                                            case 2:
                                                controlsLocked = false;
                                                screenEffect = 0;
                                                break;
                                            case 3:
                                                // Resets the game first, then marks a restart as
                                                // pending.
                                                reset();
                                                restartPending = true;
                                                break;
                                            case 4:
                                                controlsLocked = true;
                                                break;
                                            case 5:
                                                controlsLocked = false;
                                                break;
                                            case 6:
                                                Actor.addRegistry(Integer.MAX_VALUE);
                                                break;
                                            case 7:
                                                Actor.removeRegistry(Integer.MAX_VALUE);
                                                break;
                                            case 8:
                                                restartGame();
                                                break;
                                            case 9:
                                                {
                                                    // Forces one camera update with cameraDisabled
                                                    // cleared and then restores the flag, as command 118
                                                    // mode 0 does.
                                                    boolean savedCameraDisabled = cameraDisabled;
                                                    cameraDisabled = false;
                                                    updateCamera(false);
                                                    cameraDisabled = savedCameraDisabled;
                                                    break;
                                                }
                                            case 10:
                                                autoSave();
                                                break;
                                            case 11:
                                                startTrack(23);
                                                break;
                                            case 13:
                                                // Only a player whose kind is not 0 has motion[0]
                                                // zeroed and its action set to 28.
                                                if (player.kind != 0) {
                                                    Actor.motion[0] = 0;
                                                    player.setAction(28);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (count == 2) {
                                        switch (first) {
                                            case 0:
                                                screenEffect = 110;
                                                break;
                                            case 1:
                                                leaveScreen();
                                                screenEffect = 0;
                                                break;
                                            case 2:
                                                // Only values 0 to 10 are accepted; 11 or -1 leave
                                                // ambientLevel as it was.
                                                if (second >= 0 && second < 11) {
                                                    ambientLevel = second;
                                                }
                                                break;
                                            case 3:
                                                // The second argument becomes the held value and the
                                                // hold is switched on; event 4 switches it off.
                                                holdValue = (short) second;
                                                holdActive = true;
                                                break;
                                            case 4:
                                                holdActive = false;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (count == 3) {
                                        switch (first) {
                                            case 0:
                                                {
                                                    // Warps to the second and third arguments, then
                                                    // raises maxItems to 74 and sets player flag 0x200.
                                                    warpTo((short) second, (short) third);
                                                    int itemLimit = 74;
                                                    maxItems = 74;
                                                    player.flags |= 0x200;
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    // Blocks Actor, resets the scale and warps to the
                                                    // fixed pair 6, 0 before the same maxItems and flag
                                                    // changes as event 0.
                                                    Actor.blocked = true;
                                                    Actor.resetScale();
                                                    warpTo(6, 0);
                                                    int itemLimit = 74;
                                                    maxItems = 74;
                                                    player.flags |= 0x200;
                                                    break;
                                                }
                                            case 2:
                                                // Remembers the index for the second argument, then
                                                // plays slot 17.
                                                pendingSlot = indexOfId(second);
                                                playSlot(17);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        // The saved offset moves past the block only once its key frame is reached
                        // or passed; before that the same block is read again next frame, which is
                        // what lets moves step gradually. A block with key frame 10 first read at
                        // frame 7 is read again at 8, 9 and 10, then left behind.
                        if (keyFrame == frame) {
                            scriptOffsets[track][channel] = pos;
                        } else if (keyFrame < frame) {
                            scriptOffsets[track][channel] = pos;
                        }
                        // Checked after the offset update, so a channel whose last block was
                        // consumed this frame already counts as used up.
                        if (scriptOffsets[track][channel] < data.length - 2) {
                            finished = 0;
                        }
                        // Step the camera or the channel's actor towards the pending target.
                        if (targetFrame >= 0) {
                            // Camera channels move the camera only while bit 2 of scriptFlags is
                            // clear; with it set, the per-tick update at the top of this method
                            // drives the camera instead.
                            if (channelType == 1 && (scriptFlags & 2) == 0) {
                                // If the last opcode read in the block was 13, the camera jumps
                                // straight to the clamped target instead of stepping.
                                if (command == 13) {
                                    cameraX = clamp(targetX, 88, mapWidth - 88);
                                    cameraY = clamp(targetY, 97, mapHeight - 97);
                                } else {
                                    // Otherwise each frame covers an equal share of the remaining
                                    // distance: camera at 100, target 200, key frame 10 and frame
                                    // 6 give a divisor of 5 and a step of 20. On the key frame the
                                    // divisor is 1, so it lands exactly unless clamped, and
                                    // integer division truncates the earlier steps.
                                    int stepX = (targetX - cameraX) / (targetFrame - frame + 1);
                                    int stepY = (targetY - cameraY) / (targetFrame - frame + 1);
                                    cameraX = clamp(cameraX + stepX, 88, mapWidth - 88);
                                    cameraY = clamp(cameraY + stepY, 97, mapHeight - 97);
                                }
                            } else if (channelActor != null) {
                                // Actors use the same formula, but the steps are shifted left by 8
                                // before move, so a step of 20 is passed as 5120; updateMode runs
                                // after every step.
                                int stepX = (targetX - channelActor.posX) / (targetFrame - frame + 1);
                                channelActor.move(stepX << 8, (targetY - channelActor.posY) / (targetFrame - frame + 1) << 8);
                                channelActor.updateMode();
                                // The player's facing follows the sign of the horizontal step, and
                                // a zero step keeps the current facing.
                                if (channelActor == player) {
                                    if (stepX < 0) {
                                        channelActor.setFlipped(true);
                                    } else if (stepX > 0) {
                                        channelActor.setFlipped(false);
                                    }
                                }
                            }
                        }
                    }
                }
                // Releases the track's slot once no channel has data left.
                if (finished != 0) {
                    releaseSlot(track);
                }
            }
        }
    }
}
