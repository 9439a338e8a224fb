/*
 * Game objects of many kinds share this class: the player, waypoint platforms, breakable block
 * grids, chests, traps, projectiles, portals and short-lived effects. They are told apart by type
 * and behavior and driven by per-behavior update methods. Position and velocity live in motion[]
 * in fixed point with 8 fraction bits. translate keeps x, y and bounds in step with it, and
 * resolveCollisions sweeps the bounds along the velocity against map tiles and other sprites. Its
 * results land in shared statics (collisionFlags, resolvedDx/Dy, hitSprite, hitBlock), which must
 * be read before the next sprite is resolved. The player runs a state machine: setState and
 * tickState pass phases 2, 0 and 1 to LemmingsLogic.runPlayerState, and each stateXxx method
 * handles those phases using the shared actionParams filled just before setState.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Effect used as an on-screen prompt while the player stands at a chest or pushes; both places
	 * spawn it only when this is null, and the code that ends the prompt releases it and sets it
	 * back to null.
	 */
	static Sprite cursorSprite = null;
	static short[] scratchRect = new short[4];
	/**
	 * Shared scratch rectangle for one grid cell or probe box. breakCell, initType, hitBlockCell,
	 * updateBlockGrid and jumpDirection all overwrite it, so its contents hold only until the next
	 * such call.
	 */
	static short[] cellRect = new short[4];
	/**
	 * Player bounds moved sideways by one tick of the player's horizontal speed, used by
	 * hitBlockCell to test a head hit a step ahead.
	 */
	private static short[] shiftedRect = new short[4];
	public int activeIndex;
	/**
	 * Visibility class set by updateVisibility: 0 within the view margin, 1 outside it but inside
	 * the type's own range, 3 beyond. visibilityLevel adds 2 as an extra band.
	 */
	public int visibility = 3;
	public int x;
	public int y;
	/**
	 * Left, top, right, bottom in whole pixels. For most sprites y is the bottom edge and x the
	 * horizontal centre; typeBounds, layoutGrid and resize all keep that layout, and translate
	 * shifts all four with the position.
	 */
	public short[] bounds = new short[4];
	public short[] hitbox;
	public int scale;
	public int angle;
	/**
	 * Ten fixed-point values with 8 fraction bits: [0],[1] acceleration, [2],[3] velocity, [4],[5]
	 * position, [6],[7] and [8],[9] the x and y velocity limits. applyAcceleration adds [0] to [2]
	 * and clamps with [6],[7]; translate derives x and y from [4] and [5]. Null for sprites that
	 * only move in whole pixels.
	 */
	public int[] motion;
	/**
	 * Bit 0x40 pauses animation and marks an effect as freed, and 0x1000 marks an effect released
	 * this frame. Bits 0x2 and 0x200 make translate keep the sprite inside the camera. 0x80 lets
	 * resolveCollisions count contact with it, and 0x10000000 on the player means it rides a
	 * platform.
	 */
	public int flags;
	public boolean facingLeft;
	/**
	 * When inWater or climbMode is set, tileFlags reads the player's tiles from map layer 3
	 * instead of layer 1.
	 */
	public static boolean inWater;
	public static boolean climbMode;
	public static boolean ladderMode;
	public static boolean barMode;
	public int id;
	public int saveKey;
	public int type;
	public int behavior;
	public static short lastId = 9999;
	public int layer;
	/**
	 * Per-entity parameters; each behavior reads its own indices through param(), for example
	 * first waypoint, anchor, speed and touch damage for platforms.
	 */
	short[] params;
	int waypointIndex;
	/**
	 * Working values whose layout depends on the behavior: health in args[2] for sprites using
	 * healthTier and takeHits, the base animation in args[0] for hazards, traps and projectiles,
	 * and the anchor position for platforms.
	 */
	public int[] args = null;
	public Sprite[] children = null;
	public int mode;
	public int nextMode;
	public int timer;
	int stepIndex;
	boolean active;
	Sprite target;
	/**
	 * Pending event bits. Other sprites and the player's states set them, and the owner tests and
	 * clears each one with consumeEvent, so each event is seen once.
	 */
	public int events = 1;
	static int globalEvents;
	static int releasedEvents;
	public int startX;
	public int startY;
	/**
	 * Respawn record: [0] countdown in ticks (-1 when idle), [1],[2] position (-1 keeps the
	 * current place), [3] animation, [4] behavior, [5] facing, [6] scale. Created on first use by
	 * saveRespawn.
	 */
	private int[] respawnData;
	/**
	 * Arguments handed to the next player state: callers fill them, then call setState, and the
	 * state's entry and tick phases read them. The jump states use [0] side, [1],[2] horizontal
	 * speeds, [3],[4] gravity, [5] fall animation and [6] a steering value. The hurt state uses
	 * [0],[3] as target position, [1] as animation and [2] as the state to enter afterwards.
	 */
	static int[] actionParams = new int[7];
	/**
	 * Current player state number, -1 until the first setState. stateTicks counts the ticks spent
	 * in it and restarts at 0 on every setState.
	 */
	static int playerState = -1;
	static int stateTicks;
	static int inputKeys;
	/**
	 * Keys held back from input; resetPose and resetAll clear every bit except the top one.
	 */
	static int lockedKeys;
	static int jumpFlags;
	static int spareState = -1;
	/**
	 * Sprite the player acts on and how: kind 7 means none, 3 means carrying. nearestTarget and
	 * nearestType hold this round's best candidate from offerTarget, where a lower kind wins, and
	 * states copy them into interactTarget when an action starts.
	 */
	static Sprite interactTarget;
	static int interactType = 7;
	static Sprite nearestTarget;
	static int nearestType;
	static int jumpSpeedBonus;
	static int jumpCurveIndex;
	static int jumpCurveLength;
	static int[] jumpCurve;
	static boolean useAltSpeed;
	static boolean useAltGravity;
	static boolean jumpPeaked;
	/**
	 * Ticks left in the stunned state; stateStunned counts it down and sets it to -1 on exit.
	 */
	static int stunTicks = -1;
	private static int brokenBlockId = -1;
	/**
	 * Animation and follow-up for player state 19. stateTransition plays transitionAnim once, then
	 * enters state transitionNext & 0xffff, first calling Game.changeState with it when bit
	 * 0x1000000 is set.
	 */
	private static int transitionAnim;
	private static int transitionNext;
	/**
	 * Combo progress: the step being played, the last step whose hit was delivered (so each step
	 * hits once), and whether a press was seen during the current step.
	 */
	private static int comboStep;
	private static int lastComboHit = -1;
	private static boolean comboQueued;
	static boolean driftOnLanding;
	private static int swingAngle;
	private static int swingDirection;
	/**
	 * Movement allowed by the last resolveCollisions, in 1/256 pixels per axis. All sprites share
	 * these, so they are valid only until the next sprite is resolved.
	 */
	static int resolvedDx;
	static int resolvedDy;
	/**
	 * Per-instance copy of bounds. resolveCollisions sweeps from it, and overlaps refreshes it on
	 * the other sprite, which the sprite sweep then reads to measure the gap to that sprite.
	 */
	short[] tmpBounds = new short[4];
	static short[] spareBounds = new short[4];
	public int physics;
	/**
	 * Result bits of the last resolveCollisions: 1 the ground probe was used, 2 the probe found no
	 * ground and the move was cancelled, 4 horizontal block, 8 vertical block, 0x10 and 0x20 a
	 * sprite blocked that axis, 0x100000 a vertical block while moving down, meaning landed.
	 */
	static int collisionFlags;
	private static int landedOnId;
	static Sprite hitSprite;
	/**
	 * Block sprite found by the last tileFlags call on a block tile; the trigger and ground-pound
	 * code signal it through its events.
	 */
	private static Sprite hitBlock;
	static int[] resolvedRect = new int[4];
	static int[] originalRect = new int[4];
	/**
	 * Swept rectangle: bounds with the leading edges moved by this tick's velocity, then cut back
	 * at the first tile or sprite in the way.
	 */
	static short[] targetRect = new short[4];
	int palette = -1;
	boolean noCollision;
	public static boolean globalFlag;
	int anim = -1;
	int animFrame;
	private int animTimer;
	private int animCounter;
	int drawFlags;
	private int nextAnim;
	private int loops;
	private boolean followPath;
	BitmapFont animation;
	/**
	 * Pairs of x,y pixel steps that updateAnimation applies while followPath is set; checkAction
	 * picks the pair table by the player's type.
	 */
	private static short[] motionPath;
	/**
	 * Pool of effect sprites: entries 0 to effectCount-1 are in use. A null slot 0 is filled with
	 * Game.splashActor, and updateAllEffects swaps released entries out of the used range.
	 */
	static Sprite[] effects = new Sprite[64];
	static int effectCount;
	int entityIndex = -1;
	private static int[] frameRect = new int[4];
	private static int scanIndex;
	/**
	 * Tile offset added when a leading edge is snapped: a left or top edge that hits tile n stops
	 * at (n + 1) * 16, a right or bottom edge at n * 16. Moving left into column 3 puts the left
	 * edge at 64; moving right into column 3 puts the right edge at 48.
	 */
	static final short[] edgeOffset = { 1, 1, 0, 0 };
	static int leapStartY;
	static int spareCount;
	static int hitCount;
	static Sprite checkpointSprite = null;
	static BitmapFont collectAnimation = null;
	static int keyItemSpriteId;
	static int collectCount;
	static int collectTimer;
	static int collectFrame;
	static int[] collectAnims = new int[5];
	byte[][] cells;
	public static int spareStatic;
	/**
	 * Broken-cell memory of block grids: a grid id plus a mask with one bit per cell in
	 * column-major order, so a grid remembers at most 32 cells. initSavedBlocks makes room for 64
	 * grids.
	 */
	static short[] savedBlockIds;
	static int[] savedBlockMasks;
	static int savedBlockCount;
	private int restAnim;
	/**
	 * Whole seconds left on an active portal countdown, rounded up; -1 before any countdown.
	 */
	static int countdownSeconds = -1;
	/**
	 * Zones as left, top, width, height in zoneRects, so the 128 shorts fit 32 zones; zoneIds maps
	 * each index to its id.
	 */
	static int[] zoneIds = new int[64];
	static short[] zoneRects = new short[128];
	static int zoneCount;
	public static short[] zoneRect = new short[4];
	static int itemCount;
	/**
	 * Item records of nine shorts (x, y, next id, type, subtype, sprite id, two values copied into
	 * loot params, animation), so 576 shorts hold 64 items; itemIds keeps each record's id.
	 */
	static short[] itemData = new short[576];
	static int[] itemIds = new int[64];
	static short[] waypointIds = new short[40];
	/**
	 * Waypoint records of five shorts (x, y, next id, action, action value), 40 in all;
	 * waypointIds keeps the ids that findWaypointIndex maps back to indices.
	 */
	static short[] waypointData = new short[200];
	static int waypointCount;
	/**
	 * Last record copied by loadWaypoint; shared, so it reflects only the most recent call.
	 */
	static int[] waypoint = new int[5];
	/**
	 * Animation per player state, indexed by state number; setState skips negative entries and
	 * states past the end.
	 */
	static int[] stateAnims;
	/**
	 * The three combo steps: an animation per step and the animation tick at which each step's hit
	 * lands.
	 */
	private static int[] comboAnims = { 25, 26, 27 };
	private static int[] comboAltAnims = { -1, -1, 29 };
	private static int[] comboHitFrames = { 2, 2, 1 };
	private static boolean edgeBalanced = false;
	static boolean launched = false;
	boolean marked;
	static boolean canBounce = true;
	static int reservedCount;
	static int reservedIndex;
	static boolean reservedFlag;
	static int reservedValue;
	private static int slideTicks;
	/**
	 * Ticks without push input before statePush starts slowing down.
	 */
	private static int slideDelay = 3;
	private int climbTicks;
	static Sprite reservedSprite = null;
	static int reservedX;
	static int reservedY;
	static boolean moveBlocked = false;
	static int reservedTimer;
	static int reservedMode;
	static int reservedLevel;
	/**
	 * Cannon hand-off: a touched behavior-49 sprite is stored in nextCannon with cannonPending
	 * raised, while cannon and cannonTicks describe the current one.
	 */
	static boolean cannonPending = false;
	static Sprite cannon = null;
	static Sprite nextCannon = null;
	static int cannonTicks = -1;
	static Sprite reservedTarget = null;
	/**
	 * Pulse value of the message state: it drops by 998 per tick and wraps to 12800, and its level
	 * picks the low or high text when the button is pressed.
	 */
	static int pulseSize;
	static int lowTextId;
	static int highTextId;
	static Graphics graphics;
	static int actionTimer;
	static int autoScrollSpeed;
	static short[] blastRect = new short[4];
	static int boardPos;
	static int boardSpeed;
	static int tilt;
	static int tiltDelay;
	static int lastKickFrame;
	static int bonusTimer;
	static int launchX;
	static int launchY;
	static boolean launchedFlag;
	static int collisionCount;
	static int coinSpriteId;
	static int focusIndex;
	static boolean frozen;
	static int hoverIndex;
	static int pendingCount;
	static int pendingIndex;
	static Object pendingList;
	static boolean retreating;
	static boolean startSpin;
	static int unlockMask;
	static boolean hasSpecialInput;
	static Sprite swingRope;
	static int[][] climbAnims;
	static int[][] kickAnims;
	static int[][] gridJ;
	static int[][] gridK;
	static int[][] colorTable;
	static int[][] gridCosts;
	boolean altForm;
	boolean pendingSlide;
	static int[][] enemyAnims;
	static int[][] transitions27;
	static int[][] transitions71;
	static int[][] transitions55;
	static int[][] transitions86Alt;
	static int[][] transitions86;
	static int[][] transitions87;
	static int[][] transitions97;
	static int[] typeData;
	public static int[] typeOffsets;

	/**
	 * Moves by dx, dy (1/256 pixels) through collision resolution, then restores the sprite's
	 * collision flags, physics and velocity so the caller's own motion is left as it was.
	 */
	public final void setVelocity(int dx, int dy) {
		int savedCollisionFlags = collisionFlags;
		int savedPhysics = physics;
		int savedVx = motion[2];
		int savedVy = motion[3];
		// Dropping 0x200 skips the scan of other sprites, and dropping bit 1 keeps
		// resolveCollisions from turning a downward move into a 12-pixel ground probe.
		physics &= ~0x200;
		physics &= ~1;
		motion[2] = dx;
		motion[3] = dy;
		// resolveCollisions sweeps whole pixels (velocity >> 8), so a move under one pixel is
		// widened to a full pixel to be tested at all; dx = 100 sweeps 1 pixel but still moves by
		// 100 when nothing is hit.
		if (dx != 0 && Math.abs(dx) < 256) {
			motion[2] = dx < 0 ? -256 : 256;
		}
		if (dy != 0 && Math.abs(dy) < 256) {
			motion[3] = dy < 0 ? -256 : 256;
		}
		resolveCollisions();
		// With no contact the full request is applied. Otherwise each blocked axis (4 horizontal,
		// 8 vertical) takes the resolved distance and a free axis keeps the request.
		if (collisionFlags == 0) {
			translate(dx, dy);
		} else {
			int moveX = dx;
			int moveY = dy;
			if ((collisionFlags & 4) != 0) {
				moveX = resolvedDx;
			}
			if ((collisionFlags & 8) != 0) {
				moveY = resolvedDy;
			}
			translate(moveX, moveY);
		}
		collisionFlags = savedCollisionFlags;
		physics = savedPhysics;
		motion[2] = savedVx;
		motion[3] = savedVy;
	}

	/**
	 * Undoes the part of a move that collisions would block: it resolves (dx, dy) as setVelocity
	 * does, then translates by resolved minus requested. Works only for sprites with physics
	 * 0x1000000, the same bit resolveCollisions needs.
	 */
	private void pushOut(int dx, int dy) {
		if ((physics & 0x1000000) == 0) {
			return;
		}
		int savedCollisionFlags = collisionFlags;
		int savedPhysics = physics;
		int savedVx = motion[2];
		int savedVy = motion[3];
		physics &= ~0x200;
		physics &= ~1;
		motion[2] = dx;
		motion[3] = dy;
		if (dx != 0 && Math.abs(dx) < 256) {
			motion[2] = dx < 0 ? -256 : 256;
		}
		if (dy != 0 && Math.abs(dy) < 256) {
			motion[3] = dy < 0 ? -256 : 256;
		}
		resolveCollisions();
		if (collisionFlags != 0) {
			int moveX = dx;
			int moveY = dy;
			if ((collisionFlags & 4) != 0) {
				moveX = resolvedDx;
			}
			if ((collisionFlags & 8) != 0) {
				moveY = resolvedDy;
			}
			// Only the blocked share moves. resize asks for 4 pixels right (1024); if a wall
			// allows 1 pixel, resolvedDx is 256 and the sprite shifts 768/256 = 3 pixels left, so
			// after the bounds grow 4 pixels on that side the right edge ends 1 pixel further,
			// where the wall is.
			translate(moveX - dx, moveY - dy);
		}
		collisionFlags = savedCollisionFlags;
		physics = savedPhysics;
		motion[2] = savedVx;
		motion[3] = savedVy;
	}

	/**
	 * Moves by dx, dy in 1/256 pixels and keeps x, y, the fixed-point position and bounds
	 * consistent.
	 */
	public final void translate(int dx, int dy) {
		int oldX = x;
		int oldY = y;
		if (motion != null) {
			// First resynchronises the fixed-point position with x and y, keeping its fraction, in
			// case x or y was written directly: motion[4] at 10.5 pixels (2688) with x set to 20
			// becomes 20.5 pixels (5248).
			motion[4] += x - (motion[4] >> 8) << 8;
			motion[5] += y - (motion[5] >> 8) << 8;
			motion[4] += dx;
			motion[5] += dy;
			x = motion[4] >> 8;
			y = motion[5] >> 8;
			// Flag 2 keeps the sprite inside Game.cameraBounds, and 0x200 alone keeps it in the
			// 176 by 194 area centred on the camera. Events 0x10 and 0x20 are cleared first, so
			// afterwards they report only this move's horizontal and vertical clamping.
			if ((flags & 0x202) != 0) {
				consumeEvent(16);
				consumeEvent(32);
				int halfWidth = bounds[2] - bounds[0] >> 1;
				int height = bounds[3] - bounds[1];
				int clampedX;
				int clampedY;
				if ((flags & 2) != 0) {
					clampedX = Game.clamp(x, Game.cameraBounds[0] + halfWidth, Game.cameraBounds[2] - halfWidth);
					clampedY = Game.clamp(y, Game.cameraBounds[1] + height, Game.cameraBounds[3]);
				} else {
					clampedX = Game.clamp(x, Game.cameraX - 88 + halfWidth, Game.cameraX + 88 - halfWidth);
					clampedY = Game.clamp(y, Game.cameraY - 97 + height, Game.cameraY + 97);
				}
				if (clampedX != x) {
					events |= 0x10;
					x = clampedX;
					motion[4] = clampedX << 8;
				}
				if (clampedY != y) {
					events |= 0x20;
					y = clampedY;
					motion[5] = clampedY << 8;
				}
			}
		} else {
			// Without a motion array, shifting truncates toward negative infinity: +100 does not
			// move, while -100 moves one pixel left.
			x += dx >> 8;
			y += dy >> 8;
		}
		// Bounds follow the whole-pixel change of x and y.
		if (oldX != x || oldY != y) {
			short[] h = bounds;
			int shiftX = x - oldX;
			int shiftY = y - oldY;
			int i4 = shiftX;
			short[] ss = h;
			h[0] += (short) i4;
			ss[1] += (short) shiftY;
			ss[2] += (short) i4;
			ss[3] += (short) shiftY;
		}
	}

	/**
	 * Clears acceleration and velocity on both axes; position and speed limits stay.
	 */
	final void stopMotion() {
		if (motion != null) {
			motion[1] = 0;
			motion[3] = 0;
			motion[2] = 0;
			motion[0] = 0;
		}
	}

	/**
	 * Target is absolute, in 1/256 pixels. For a sprite without motion, x << 8 is taken as the
	 * current position, so translate's >> 8 gives the pixel offset.
	 */
	public final void moveTo(int toX, int toY) {
		translate(toX - (motion != null ? motion[4] : x << 8), toY - (motion != null ? motion[5] : y << 8));
	}

	final void setSpeedLimitsX(int min, int max) {
		motion[6] = min;
		motion[7] = max;
	}

	final void setSpeedLimitsY(int min, int max) {
		motion[8] = min;
		motion[9] = max;
	}

	/**
	 * One integration step: each axis adds its acceleration to its velocity and is clamped to its
	 * limits, so equal min and max, as stateRun sets, pin the speed whatever the acceleration.
	 */
	final void applyAcceleration() {
		motion[2] += motion[0];
		motion[2] = Game.clamp(motion[2], motion[6], motion[7]);
		motion[3] += motion[1];
		motion[3] = Game.clamp(motion[3], motion[8], motion[9]);
	}

	/**
	 * Restarts the counters, the queued animation and path following only when the animation
	 * actually changes, so calling it every tick with the same value does not restart it; returns
	 * whether it changed. Also clears flag 0x40 so a paused sprite animates again.
	 */
	final boolean setAnimation(int newAnim) {
		if (newAnim != anim) {
			followPath = false;
			anim = newAnim;
			nextAnim = -1;
			animFrame = 0;
			animCounter = 0;
			animTimer = 0;
			loops = 0;
			flags &= ~0x40;
			drawFlags &= ~0x20;
			return true;
		}
		return false;
	}

	/**
	 * anim -1 makes the next setAnimation count as a change for any value.
	 */
	final void resetAnimation() {
		anim = -1;
		nextAnim = -1;
		animFrame = 0;
		animCounter = 0;
		animTimer = 0;
		loops = 0;
		flags &= ~0x40;
		drawFlags &= ~0x20;
	}

	/**
	 * Plays newAnim and then thenAnim when it ends. If newAnim is already playing, only the
	 * follow-up is replaced and the current frame keeps going.
	 */
	final boolean playAnimation(int newAnim, int thenAnim, boolean follow) {
		if (newAnim != anim) {
			setAnimation(newAnim);
			nextAnim = thenAnim;
			followPath = follow;
			return true;
		}
		nextAnim = thenAnim;
		return false;
	}

	/**
	 * True from the tick the animation wraps back to frame 0 until the next updateAnimation moves
	 * its timer. When a queued follow-up takes over instead, setAnimation resets loops, so only
	 * the follow-up's own wrap counts.
	 */
	final boolean animationLooped() {
		if (loops >= 1 && animFrame == 0 && animTimer == 0) {
			return true;
		}
		return false;
	}

	final boolean onLastFrame() {
		if (animation != null && anim >= 0 && animFrame >= animation.getAnimFrameCount(anim) - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Type 83 draws its anim value as a frame of set -1. For the player at a scale other than 100,
	 * pose animation 75 + anim is drawn at scale 100, falling back to 75 past 135: anim 10 draws
	 * 85, anim 61 draws 75. A rotated player is drawn unrotated, and mount types 20, 66 and 104
	 * are forced to scale 100.
	 */
	final void drawAt(int screenX, int screenY, int align) {
		if (animation == null) {
			return;
		}
		if (type == 83) {
			Game.drawRotated(animation, -1, anim, screenX, screenY, align, scale, angle);
			return;
		}
		if (this == Game.player && scale != 100) {
			int poseAnim = 75;
			if (anim != 75 && type == 0) {
				poseAnim = 75 + anim > 135 ? 75 : 75 + anim;
			}
			Game.drawRotated(animation, poseAnim, animFrame, screenX, screenY, align, 100, angle);
			return;
		}
		if (this == Game.player && angle != 0) {
			Game.drawRotated(animation, anim, animFrame, screenX, screenY, align, scale, 0);
			return;
		}
		if (type != 104 && type != 20 && type != 66) {
			Game.drawRotated(animation, anim, animFrame, screenX, screenY, align, scale, angle);
			return;
		}
		if (scale != 100) {
			scale = 100;
		}
		Game.drawRotated(animation, anim, animFrame, screenX, screenY, align, scale, angle);
	}

	final void drawFrameAt(int px, int py, int align) {
		if (animation != null && type == 83) {
			Game.drawRotated(animation, -1, anim, px, py, 0, scale, angle);
			return;
		}
	}

	final void draw(boolean toScreen) {
		if (animation == null) {
			return;
		}
		// World to screen: the camera sits 88 pixels from the left and 97 from the top of a play
		// area that starts 26 pixels down. A sprite at (210, 320) with the camera at (200, 300)
		// lands at (98, 143).
		int drawX = x;
		int drawY = y;
		if (toScreen) {
			drawX -= Game.cameraX - 88;
			drawY = drawY - (Game.cameraY - 97) + 26;
		}
		drawAt(drawX, drawY, drawFlags);
	}

	/**
	 * Advances one tick. A frame duration of 0 holds the frame indefinitely. animTimer counts
	 * ticks in the current frame and animCounter ticks since the animation started or last
	 * wrapped. At the end it switches to the queued animation, or wraps and counts a loop.
	 */
	final void updateAnimation() {
		if ((flags & 0x40) == 0 && animation != null) {
			if (type == 83) {
				return;
			}
			int frameTicks;
			if ((frameTicks = animation.getFrameDuration(anim, animFrame)) == 0) {
				return;
			}
			animTimer++;
			animCounter++;
			if (animTimer < frameTicks) {
				return;
			}
			animTimer = 0;
			animFrame++;
			if (animFrame >= animation.getAnimFrameCount(anim)) {
				if (nextAnim >= 0 && nextAnim != anim) {
					setAnimation(nextAnim);
				} else {
					animFrame = 0;
					animCounter = 0;
					loops++;
					nextAnim = -1;
				}
			}
			// Reached only on ticks where a frame ended, since the earlier returns skip the rest.
			// The pair index comes from animCounter, and the x step is mirrored when the player's
			// facing and this sprite's isMirrored disagree.
			int pathIndex;
			// follows the motion path frame by frame while a looped animation plays
			if (followPath && motionPath != null && (pathIndex = animCounter << 1) + 1 < motionPath.length) {
				int stepX = motionPath[pathIndex] << 8;
				int stepY = motionPath[pathIndex + 1] << 8;
				if (!Game.player.facingLeft && isMirrored() || Game.player.facingLeft && !isMirrored()) {
					stepX = -stepX;
				}
				translate(stepX, stepY);
			}
			return;
		}
	}

	/**
	 * Takes the first empty slot or the first released slot whose release was already processed
	 * (0x40 set, 0x1000 clear). An empty slot 0 uses Game.splashActor; other empty slots get a new
	 * Sprite with a fresh id and raise effectCount, while a reused slot keeps its id. The effect
	 * starts at scale 100, palette 0, with no timer and no events.
	 */
	static Sprite spawnEffect(BitmapFont sheet, int animId, int px, int py, int layer, int effectFlags, int unused) {
		int slot;
		for (slot = 0; slot < effects.length; slot++) {
			if (effects[slot] == null) {
				if (slot == 0) {
					effects[slot] = Game.splashActor;
				} else {
					effects[slot] = new Sprite();
				}
				effects[slot].id = LemmingsLogic.nextId();
				effectCount++;
				break;
			}
			if ((effects[slot].flags & 0x40) != 0 && (effects[slot].flags & 0x1000) == 0) {
				effects[slot].flags &= ~0x40;
				break;
			}
		}
		Sprite effect = effects[slot];
		Sprite lc1 = effect;
		// Clears 0x800 so a reused effect no longer follows the camera.
		effect.flags &= ~0x800;
		lc1.animation = sheet;
		lc1.setAnimation(animId);
		lc1.x = px;
		lc1.y = py;
		lc1.layer = layer;
		lc1.drawFlags = effectFlags;
		lc1.events = 0;
		lc1.timer = -1;
		lc1.palette = 0;
		lc1.scale = 100;
		lc1.angle = 0;
		return lc1;
	}

	/**
	 * Moves any pending events into the shared releasedEvents, clears flags and animation, and
	 * marks the sprite freed; an effect is then dropped from the pool by a later updateAllEffects.
	 */
	final void release() {
		if (events != 0) {
			releasedEvents |= events;
			events = 0;
		}
		flags = 0;
		drawFlags = 0;
		resetAnimation();
		facingLeft = false;
		markFree(this);
	}

	/**
	 * Clearing 0x1000 at once lets spawnEffect reuse these slots right away instead of a frame
	 * later.
	 */
	static void releaseAll() {
		for (int i = 0; i < effectCount; i++) {
			effects[i].release();
			effects[i].flags &= ~0x1000;
		}
	}

	/**
	 * 0x40 stops updating and drawing; 0x1000 keeps the slot from being reused or removed until
	 * updateEffect has run once more.
	 */
	static void markFree(Sprite effect) {
		effect.flags |= 0x40;
		effect.flags |= 0x1000;
	}

	/**
	 * The just-released mark is cleared first. drawFlags 0x80000 stops the animation on its last
	 * frame. A positive timer releases the effect when it reaches 0, with -1 meaning no timeout,
	 * and drawFlags 0x2000 releases it after one full loop.
	 */
	final void updateEffect() {
		if ((flags & 0x1000) != 0) {
			flags &= ~0x1000;
		}
		if ((drawFlags & 0x80000) == 0 || !onLastFrame()) {
			updateAnimation();
		}
		if (timer >= 0) {
			timer--;
			if (timer == 0) {
				release();
				timer = -1;
			}
		}
		if ((drawFlags & 0x2000) != 0 && animationLooped()) {
			release();
		}
	}

	/**
	 * Updates only the effects whose layer is 11.
	 */
	static void updateEffects(int layer) {
		for (int index = 0; index < effectCount; index++) {
			Sprite effect;
			if ((effect = effects[index]).layer == 11) {
				effect.updateEffect();
			}
		}
	}

	/**
	 * Draws the live effects of one layer, mirrored by facing. A one-shot effect (0x2000) that has
	 * already looped is skipped, as its release comes on the next update.
	 */
	static void drawEffects(int layer) {
		for (int index = 0; index < effectCount; index++) {
			Sprite effect;
			if ((effect = effects[index]).layer == layer && (effect.flags & 0x40) == 0) {
				if (effect.facingLeft) {
					effect.drawFlags |= 1;
				} else {
					effect.drawFlags &= ~1;
				}
				if (!effect.animationLooped() || (effect.drawFlags & 0x2000) == 0) {
					// drawFlags 0x40000 clips drawing to the current frame's width, centred on x
					// and ending at y.
					if ((effect.drawFlags & 0x40000) != 0) {
						Game.measureFrame(effect.animation, effect.anim, effects[index].animFrame);
						Game.setClipRect(effect.x - (Game.clipBounds[2] >> 1), effect.y - Game.clipBounds[3],
								Game.clipBounds[2] + 1, Game.clipBounds[3]);
					}
					// Effects with drawFlags 0x20000 or flag 0x400 are drawn at their coordinates
					// as given, while the others go through the world-to-screen conversion. Flag
					// 0x800 shifts the effect by the camera's horizontal change each time it is
					// drawn.
					boolean toScreen = (effect.drawFlags & 0x20000) == 0 && (effect.flags & 0x400) == 0;
					if ((effect.flags & 0x800) != 0) {
						effect.translate(Game.cameraDX << 8, 0);
					}
					effect.animation.setActivePalette(effect.palette);
					effect.draw(toScreen);
					if ((effect.drawFlags & 0x40000) != 0) {
						Game.clipToViewport(Game.graphics);
					}
				}
			}
		}
	}

	/**
	 * Draws at x, y as given with the sprite's own palette, unless flag 0x40 pauses it.
	 */
	final void drawSelf(boolean z) {
		if ((flags & 0x40) == 0) {
			if (facingLeft) {
				drawFlags |= 1;
			} else {
				drawFlags &= ~1;
			}
			animation.setActivePalette(palette);
			draw(false);
		}
	}

	static void clearInput() {
		inputKeys = 0;
	}

	/**
	 * True only in player state 2 after two ticks, and only when the ground found below the
	 * player's x and 16 pixels ahead in the facing direction is at least 147 pixels below viewY at
	 * both probes; nearer ground at either probe gives false.
	 */
	final boolean isFallingFar(int viewY) {
		if (playerState == 2 && stateTicks >= 2) {
			int probeX = 0;
			for (int i2 = 0; i2 < 2; i2++) {
				int groundY;
				if ((groundY = findGround(x + probeX, y, 8388616)) - viewY < 147) {
					return false;
				}
				probeX += facingLeft ? -16 : 16;
			}
			return true;
		}
		return false;
	}

	public Sprite() {
		scale = 100;
		angle = 0;
	}

	/**
	 * Hands the level record to LemmingsLogic.initEntity to fill the fields.
	 */
	public Sprite(short[] data, int length, int offset, int recordIndex) {
		LemmingsLogic.initEntity(this, data, length, offset, recordIndex);
	}

	/**
	 * Detaches the sprite from Game.actors. A block grid (behavior 4) also restores its map tiles
	 * through layoutGrid(false) and writes which cells are broken into its saved mask, so initType
	 * can rebuild them broken.
	 */
	final void dispose() {
		if (entityIndex >= 0) {
			Game.layoutEntity(entityIndex);
			Game.actors[entityIndex] = null;
			entityIndex = -1;
		}
		if (behavior == 4) {
			layoutGrid(false);
		}
		animation = null;
		if (behavior == 4) {
			Sprite lc = this;
			int savedIndex;
			// remembers which cells were broken so they stay broken when the grid is rebuilt
			if ((savedIndex = LemmingsLogic.findSavedBlock(id)) != -1) {
				savedBlockMasks[savedIndex] = 0;
				// Bits run column by column: with 3 rows, cell (1, 2) is bit 1 * 3 + 2 = 5. Cells
				// -2 (broken) and -3 (broken and settled) are recorded; -1 (intact) and item
				// indices are not.
				int cellBit = 0;
				for (int column = 0; column < lc.cells.length; column++) {
					for (int row = 0; row < lc.cells[column].length; row++) {
						int cellMask = 1 << cellBit;
						if (lc.cells[column][row] == -2 || lc.cells[column][row] == -3) {
							savedBlockMasks[savedIndex] |= cellMask;
						}
						cellBit++;
					}
				}
			}
		}
	}

	/**
	 * Returns the instance to a blank state for reuse, with no motion, params, args, hitbox or
	 * sheet.
	 */
	final void reset() {
		visibility = 3;
		respawnData = null;
		waypointIndex = 0;
		physics = 0;
		x = 0;
		y = 0;
		bounds[3] = 0;
		bounds[2] = 0;
		bounds[1] = 0;
		bounds[0] = 0;
		hitbox = null;
		motion = null;
		flags = 0;
		params = null;
		args = null;
		children = null;
		timer = 0;
		stepIndex = 0;
		target = null;
		events = 0;
		mode = 0;
		nextMode = 0;
		saveKey = 0;
		palette = -1;
		anim = -1;
		animFrame = 0;
		animTimer = 0;
		animCounter = 0;
		drawFlags = 0;
		nextAnim = 0;
		loops = 0;
		animation = null;
	}

	/**
	 * Stores where and how the sprite reappears. [0] = -1 leaves no countdown running until
	 * setRespawnDelay or hideFor sets one.
	 */
	final void saveRespawn(int respawnX, int respawnY, int respawnAnim) {
		Sprite lc = this;
		if (respawnData == null) {
			lc.respawnData = new int[7];
		}
		lc.respawnData[1] = respawnX;
		lc.respawnData[2] = respawnY;
		lc.respawnData[3] = respawnAnim;
		lc.respawnData[5] = facingLeft ? 1 : 0;
		lc.respawnData[6] = scale;
		lc.respawnData[4] = behavior;
		lc.respawnData[0] = -1;
	}

	/**
	 * Loads the sprite sheet for the type: types 83, 2 and 82 take a Game.objects index from a
	 * parameter, type 15 a special sheet, the rest the sheet and second argument at type record
	 * offsets 2 and 3. A sprite whose bounds have a negative width or height then takes the size
	 * of its first frame.
	 */
	final void initType() {
		if (type != 83 && type != 2 && type != 82) {
			int sheetId;
			if (type == 15) {
				sheetId = Game.specialSpriteIds[0];
			} else {
				sheetId = typeData[typeOffsets[type] + 2];
			}
			if (sheetId >= 0) {
				animation = Game.getSheet(sheetId, typeData[typeOffsets[type] + 3]);
			}
		} else {
			short sheetIndex;
			if ((sheetIndex = param(animationParamIndex(type))) >= 0) {
				animation = Game.objects[sheetIndex];
			}
		}
		if ((bounds[2] - bounds[0] < 0 || bounds[3] - bounds[1] < 0) && animation != null) {
			Sprite lc = this;
			if (type == 83) {
				Game.measureFrame(lc.animation, -1, lc.anim);
			} else {
				Game.measureFrame(lc.animation, lc.anim, 0);
			}
			lc.resize(Game.clipBounds[2], Game.clipBounds[3]);
		}
		updateVisibility();
		// A block grid lays out its cells and writes the item chain into them. It registers itself
		// in the saved-block table if new, then turns every remembered cell back into a settled
		// broken cell (-3) and rewrites its map tiles with the value at type offset 12.
		if (behavior == 4) {
			layoutGrid(true);
			Sprite lc = this;
			int itemIndex = LemmingsLogic.findItemIndex(param(5));
			int cellWidth = typeData[typeOffsets[lc.type] + 6];
			int cellHeight = typeData[typeOffsets[lc.type] + 7];
			// Items form a chain through their next-id field. Each item's position relative to the
			// grid's top-left corner picks the cell: an item 40 pixels right and 10 down with
			// 16-pixel cells goes to column 2, row 0.
			if (itemIndex > -1) {
				do {
					if (itemIndex < itemCount) {
						int column = (itemData[itemIndex * 9] - lc.bounds[0]) / cellWidth;
						int row = (itemData[itemIndex * 9 + 1] - lc.bounds[1]) / cellHeight;
						if (column < lc.cells.length && row < lc.cells[column].length) {
							lc.cells[column][row] = (byte) itemIndex;
						}
					}
				} while ((itemIndex = LemmingsLogic.findItemIndex(itemData[itemIndex * 9 + 2])) > -1);
			}
			if (LemmingsLogic.findSavedBlock(id) == -1) {
				savedBlockIds[savedBlockCount] = (short) id;
				savedBlockMasks[savedBlockCount] = 0;
				savedBlockCount++;
			}
			Sprite lc1 = this;
			// Cannot be -1 here, since a missing id was registered just above.
			int savedIndex = LemmingsLogic.findSavedBlock(id);
			int savedMask = savedBlockMasks[savedIndex];
			int cellBit = 0;
			for (int column = 0; column < lc1.cells.length; column++) {
				for (int row = 0; row < lc1.cells[column].length; row++) {
					if ((savedMask & 1 << cellBit) != 0) {
						lc1.cells[column][row] = -3;
						int i6 = row;
						int i7 = column;
						Sprite lc2 = lc1;
						int width = typeData[typeOffsets[lc2.type] + 6];
						int height = typeData[typeOffsets[lc2.type] + 7];
						int left = lc2.bounds[0] + i7 * width;
						int top = lc2.bounds[1] + i6 * height;
						LemmingsLogic.setRect(cellRect, left, top, left + width, top + height);
						Game.fillTileRegion(1, typeData[typeOffsets[lc2.type] + 12], cellRect);
					}
					cellBit++;
				}
			}
			return;
		}
		// Behavior 2 sprites whose param 1 has bit 8 start on animation 3.
		if (behavior == 2 && (param(1) & 8) != 0) {
			setAnimation(3);
		}
	}

	public static int animationParamIndex(int entityType) {
		if (entityType == 2) {
			return 2;
		}
		if (entityType == 82) {
			return 7;
		}
		return 0;
	}

	/**
	 * Keeps the candidate with the lowest kind offered so far: kind 1 from checkHitbox wins over
	 * kind 2 from chests.
	 */
	static void offerTarget(Sprite candidate, int kind) {
		if (kind < nearestType) {
			nearestType = kind;
			nearestTarget = candidate;
		}
	}

	/**
	 * Decides what happens when a sweep enters the block-grid cell at tile (column, row). True
	 * means the cell is already broken or breaks now; false means it stays solid. Tile coordinates
	 * are turned into cell coordinates with the grid's cell size from type offsets 6 and 7.
	 */
	final boolean hitBlockCell(int column, int row) {
		Sprite block = Game.getEntity(Game.getTileType(column, row, 0));
		Sprite lc2 = this;
		Sprite lc3 = block;
		int cellWidth = typeData[typeOffsets[lc3.type] + 6];
		int cellHeight = typeData[typeOffsets[lc3.type] + 7];
		int cellColumn = ((column << 4) - lc3.bounds[0]) / cellWidth;
		int cellRow = ((row << 4) - lc3.bounds[1]) / cellHeight;
		int solid;
		l1: {
			// A -3 cell was broken earlier and counts as broken.
			if (lc3.cells[cellColumn][cellRow] == -3) {
				solid = 1;
			} else {
				short breakModes = lc3.param(0);
				// The player breaks a cell by attacking when param 0 bit 1 is set, by hitting it
				// from below while rising when bit 2 is set, or in state 7 when bit 4 is set.
				if (lc2 == Game.player) {
					if ((breakModes & 1) != 0 && isAttacking()) {
						short[] cellBox = new short[4];
						int cellLeft = lc3.bounds[0] + cellColumn * cellWidth;
						int cellTop = lc3.bounds[1] + cellRow * cellHeight;
						LemmingsLogic.setRect(cellBox, cellLeft, cellTop, cellLeft + cellWidth, cellTop + cellHeight);
						// An attacking player whose swept box overlaps the cell while standing on
						// top of it (player y at or above the cell top) does not break what is
						// underfoot; the cell stays solid.
						if ((intersects(cellBox, targetRect) && Game.player.y <= cellBox[1] ? 1 : 0) == 0) {
							if (playerState == 5) {
								Game.player.events |= 1;
								Game.player.flags |= 0x40;
							}
							lc3.breakCell(cellColumn, cellRow, -1, 12);
							solid = 1;
							break l1;
						}
						solid = 0;
						break l1;
					}
					if ((breakModes & 2) != 0) {
						int i9 = cellRow;
						int i10 = cellColumn;
						Sprite lc4 = lc3;
						int width = typeData[typeOffsets[lc4.type] + 6];
						int height = typeData[typeOffsets[lc4.type] + 7];
						int left = lc4.bounds[0] + i10 * width;
						int top = lc4.bounds[1] + i9 * height;
						LemmingsLogic.setRect(cellRect, left, top, left + width, top + height);
						int hitFromBelow;
						// A hit counts from below when the player is under the cell and rising,
						// either now or with its bounds moved by one tick of horizontal speed.
						if (LemmingsLogic.isBelow(Game.player.bounds, cellRect) && Game.player.motion[3] < 0) {
							hitFromBelow = 1;
						} else {
							LemmingsLogic.setRect(shiftedRect, Game.player.bounds[0] + (Game.player.motion[2] >> 8),
									Game.player.bounds[1],
									Game.player.bounds[2] + (Game.player.motion[2] >> 8),
									Game.player.bounds[3]);
							hitFromBelow = LemmingsLogic.isBelow(shiftedRect, cellRect) && Game.player.motion[3] < 0 ? 1 : 0;
						}
						if (hitFromBelow != 0) {
							lc3.breakCell(cellColumn, cellRow, -1, 12);
							solid = 1;
							break l1;
						}
					}
					if ((breakModes & 4) != 0 && lc2.behavior == 0 && (playerState == 7 ? 1 : 0) != 0) {
						// Remembered so stateGroundPound can tell that the pound broke through a
						// block.
						brokenBlockId = lc3.id;
						lc3.breakCell(cellColumn, cellRow, -1, 12);
						solid = 1;
						break l1;
					}
				}
				// Types 92 and 147 break any cell they meet, and type 20 breaks it while the grid
				// plays animation 4. Type 32 starts a chain break around the cell (grid mode 6)
				// and turns into debris, while the cell itself counts as solid.
				if (lc2.type != 92 && lc2.type != 147) {
					if (lc2.type == 20 && lc3.anim == 4) {
						lc3.breakCell(cellColumn, cellRow, -1, 12);
						solid = 1;
					} else {
						if (lc2.type == 32) {
							lc3.breakNeighbor(cellColumn, cellRow);
							lc3.flags |= 0xa0000;
							lc3.mode = 6;
							lc2.onBlockHit();
						}
						solid = 0;
					}
				} else {
					lc3.breakCell(cellColumn, cellRow, -1, 12);
					solid = 1;
				}
			}
		}
		if (solid != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The rider stands on the platform when it is moving down (or rising slower than the platform)
	 * and its y is at or above the platform's y less the platform's vertical step this tick. A
	 * free behavior-8 platform not in mode 9, 13 or 14 then takes the player as rider and sets
	 * player flag 0x10000000. Returns 1056 (0x400 | 0x20, solid on the vertical axis only) while
	 * the player is its rider; otherwise it releases the rider and returns 0.
	 */
	private static int landOnPlatform(Sprite rider, Sprite platform) {
		if ((rider.motion[3] >= 0 || rider.motion[3] >= platform.motion[3]) && rider.y <= platform.y - (platform.motion[3] >> 8)) {
			Sprite lc2 = platform;
			if (platform.behavior == 8 && (collisionFlags & 0x100000) == 0) {
				int platformMode = lc2.mode & 0xffffff;
				if (lc2.target == null && (platformMode != 9 && platformMode != 13 && platformMode != 14 ? 1 : 0) != 0) {
					lc2.target = Game.player;
					Game.player.flags |= 0x10000000;
					// In mode 2 or 3, platforms with flag 0x2000000 or 0x10000 get mode bit
					// 0x80000000, and the first kind also switches to animation 1; setMode keeps
					// that top bit when it changes the low 24 bits.
					if ((lc2.flags & 0x2000000) != 0 && (platformMode == 2 || platformMode == 3)) {
						lc2.mode |= 0x80000000;
						lc2.setAnimation(1);
					} else if ((lc2.flags & 0x10000) != 0 && (platformMode == 2 || platformMode == 3)) {
						lc2.mode |= 0x80000000;
					}
				}
			}
			if ((lc2.target == Game.player ? 1 : 0) != 0) {
				return 1056;
			}
		}
		platform.releaseRider();
		return 0;
	}

	/**
	 * Iterates the sprites touching area, resuming from the shared scanIndex; restart resets it to
	 * 0. With physics 0x100 the player is returned first on every call, which is why
	 * resolveCollisions stops once it reaches the player. With 0x200 it walks Game.activeSprites
	 * and returns those with physics bit 4.
	 */
	private Sprite nextOverlap(boolean restart, short[] area) {
		if (restart) {
			scanIndex = 0;
		}
		if ((physics & 0x100) != 0 && Game.player.overlaps(area)) {
			return Game.player;
		}
		if ((physics & 0x200) != 0) {
			while (scanIndex < Game.activeCount) {
				Sprite other = Game.activeSprites[scanIndex];
				scanIndex++;
				if (other != null && other != this) {
					if ((other.physics & 4) != 0 && other.overlaps(area)) {
						return other;
					}
					// While the player sweeps, each platform passed without contact drops the
					// player as its rider, so riding ends as soon as the player leaves it.
					if (other.behavior == 8 && this == Game.player) {
						other.releaseRider();
					}
				}
			}
		}
		return null;
	}

	private void copyBounds(short[] out) {
		out[0] = bounds[0];
		out[1] = bounds[1];
		out[2] = bounds[2];
		out[3] = bounds[3];
	}

	// sweeps the bounds along the current velocity against tiles and other sprites
	final void resolveCollisions() {
		moveBlocked = false;
		// Only sprites with physics 0x1000000 are resolved. Results go to the shared statics, so
		// callers must read them before another sprite is resolved.
		if ((physics & 0x1000000) != 0) {
			hitSprite = null;
			hitBlock = null;
			resolvedDx = 0;
			resolvedDy = 0;
			copyBounds(tmpBounds);
			if (!noCollision) {
				Sprite lc = this;
				collisionFlags = 0;
				// A sprite with zero width or height is not swept, except player types 0 and 113,
				// which first take their standing size.
				if (lc.tmpBounds[0] == lc.tmpBounds[2] || lc.tmpBounds[1] == lc.tmpBounds[3]) {
					if (lc.type != 0 && lc.type != 113) {
						return;
					}
					lc.applyPose(0);
				}
				int vx = lc.motion[2];
				int vy = lc.motion[3];
				// Ground probe: a sprite with bit 1 that is not rising sweeps 12 pixels down
				// (3072) to look for ground, and flag 1 records this. The velocity itself is
				// overwritten.
				if (lc.motion[3] >= 0 && (lc.physics & 1) != 0 && !Game.isGravityOff()) {
					collisionFlags |= 1;
					vy = 3072;
					lc.motion[3] = 3072;
				}
				// Leading edges: right (2) when moving right or still, else left (0); bottom (3)
				// when moving down or still, else top (1). Steps are whole pixels carrying the
				// sign of the motion.
				int edgeX = vx >= 0 ? 2 : 0;
				int edgeY = vy >= 0 ? 3 : 1;
				int stepX = Math.abs(vx) >> 8;
				int stepY = Math.abs(vy) >> 8;
				if (edgeX == 0) {
					stepX = -stepX;
				}
				if (edgeY == 1) {
					stepY = -stepY;
				}
				System.arraycopy(lc.tmpBounds, 0, targetRect, 0, 4);
				targetRect[edgeX] += stepX;
				targetRect[edgeY] += stepY;
				short[] aj = lc.tmpBounds;
				short[] aq1 = targetRect;
				int i6 = edgeY;
				int i7 = edgeX;
				short[] ss = aq1;
				short[] ss1 = aj;
				Sprite lc1 = lc;
				int tileHits = 0;
				int tileResult;
				l1: {
					// Nothing to scan when neither leading edge moves.
					if (ss[i7] != ss1[i7] || ss[i6] != ss1[i6]) {
						// Right and bottom edges are exclusive, so one is subtracted to get the
						// last covered pixel: a right edge at 32 lies in column 1, not 2. The
						// trailing coordinates give the far side of the sprite.
						int shiftX = i7 >> 1;
						int shiftY = i6 >> 1;
						int startLeadX = ss1[i7] - shiftX;
						int startLeadY = ss1[i6] - shiftY;
						int trailX = ss1[2 - i7] - 1 + shiftX;
						int trailY = ss1[4 - i6] - 1 + shiftY;
						int endLeadX = ss[i7] - shiftX;
						int endLeadY = ss[i6] - shiftY;
						int startColumn = startLeadX / 16;
						int trailColumn = trailX / 16;
						int endColumn = endLeadX / 16;
						int startRow = startLeadY / 16;
						int trailRow = trailY / 16;
						int endRow = endLeadY / 16;
						// Steps are +1 toward right and down, -1 toward left and up.
						int columnStep = i7 - 1;
						int rowStep = i6 - 2;
						int lastSolidRow = -1;
						int newColumn;
						// If the sweep stays in one tile row, only newly entered columns can
						// block, so the scan starts one column ahead. Otherwise the new rows must
						// be checked across the whole width, so it starts at the trailing column.
						// newColumn and newRow mark tiles in a column or row entered this tick,
						// since only those can block on that axis.
						int column = (newColumn = startRow == endRow ? 1 : 0) != 0 ? startColumn + columnStep : trailColumn;
						int stopColumn = endColumn + columnStep;
						int stopRow = endRow + rowStep;
						for (; column != stopColumn; column += columnStep) {
							if (newColumn == 0) {
								newColumn = column == startColumn + columnStep ? 1 : 0;
							}
							int newRow = newColumn == 0 ? 1 : 0;
							int nextRow = newColumn != 0 ? trailRow : startRow + rowStep;
							while (true) {
								int row = nextRow;
								if (nextRow == stopRow) {
									break;
								}
								if (newRow == 0) {
									newRow = row == startRow + rowStep ? 1 : 0;
								}
								int tileBits = lc1.tileFlags(column, row);
								// Tiles with 0x40000000 are one-way and do not block a rising
								// sprite.
								if (lc1.motion[3] < 0 && (tileBits & 0x40000000) != 0) {
									tileBits &= ~8;
								}
								int solidBits = tileBits & ~0x100000;
								// Vertical block: a newly entered row with bit 8. Block-grid tiles
								// go through hitBlockCell when this sprite has physics 0x8000,
								// which tileFlags sets on meeting a grid.
								if (newRow != 0 && (solidBits & 8) != 0) {
									if ((solidBits & 0x80000) != 0 && (lc1.physics & 0x8000) != 0) {
										if (row == startRow + rowStep) {
											if (lc1.hitBlockCell(column, row)) {
												tileHits |= 0x80000;
												if (lc1.motion[3] < 0) {
													tileHits |= 8;
												} else if (lastSolidRow != row && lc1.motion[3] > 0 && lc1.behavior != 45) {
													row += rowStep;
												}
											} else {
												tileHits |= 8;
											}
										}
									} else {
										lastSolidRow = row;
										tileHits |= 8;
									}
									if (lc1.behavior != 45) {
										// Snaps the vertical leading edge to the tile edge and
										// ends the row scan: falling into row 5 puts the bottom at
										// 80, rising into row 5 puts the top at 96. Behavior 45 is
										// not snapped, and its tile result is discarded below.
										ss[i6] = (short) (row + edgeOffset[i6] << 4);
										stopRow = row + rowStep;
										break;
									}
								} else if (newColumn != 0 && (solidBits & 4) != 0) {
									if ((solidBits & 0x40000) != 0 && (lc1.physics & 0x8000) != 0) {
										if (lc1.hitBlockCell(column, row)) {
											tileHits |= 0x40000;
											nextRow = row + rowStep;
											continue;
										}
										tileHits |= 4;
									} else {
										tileHits |= 4;
									}
									// Behavior 2 sprites whose type offset 12 is 4 report the wall
									// but are not stopped by it.
									if (lc1.behavior != 45 && (lc1.behavior != 2 || typeData[typeOffsets[lc1.type] + 12] != 4)) {
										ss[i7] = (short) (column + edgeOffset[i7] << 4);
										tileResult = tileHits;
										break l1;
									}
								}
								nextRow = row + rowStep;
							}
						}
						if (lc1.behavior != 45) {
							tileResult = tileHits;
						} else {
							tileResult = 0;
						}
					} else {
						tileResult = 0;
					}
				}
				collisionFlags |= tileResult;
				resolvedRect[0] = targetRect[0];
				resolvedRect[1] = targetRect[1];
				resolvedRect[2] = targetRect[2];
				resolvedRect[3] = targetRect[3];
				// Sprite sweep, for the player (0x100) or sprites that scan others (0x200). Sweep
				// distances are whole pixels along the leading edges, and a still sprite is only
				// checked when it has physics 0x100000.
				if ((lc.physics & 0x300) != 0) {
					short[] aj1 = lc.tmpBounds;
					short[] aq2 = targetRect;
					int i11 = edgeY;
					int i12 = edgeX;
					short[] ss2 = aq2;
					short[] ss3 = aj1;
					Sprite lc2 = lc;
					int spriteHits = 0;
					int sweepX = ss2[i12] - ss3[i12];
					int sweepY = ss2[i11] - ss3[i11];
					landedOnId = -1;
					int spriteResult;
					if (sweepX == 0 && sweepY == 0 && (lc2.physics & 0x100000) == 0) {
						spriteResult = 0;
					} else {
						Sprite other = lc2.nextOverlap(true, ss2);
						while (other != null) {
							Sprite lc4 = other;
							Sprite lc5 = lc2;
							int contact = 0;
							// Only sprites with flag 0x80 take part. contact gets 0x400 for a
							// solid body and 0x20 and 0x10 to block vertical and horizontal
							// movement; 1072 is 0x400 | 0x20 | 0x10.
							if ((lc4.flags & 0x80) != 0) {
								// When self is a platform and the other is the player, the player
								// is offered as rider; that result does not change self's move.
								if (lc4 == Game.player) {
									switch (lc5.behavior) {
									case 8:
										landOnPlatform(lc4, lc5);
										break;
									}
								}
								switch (lc4.behavior) {
								// Behavior 6 sprites record how the player touched them. Mounts
								// get event bits by player state: 0x100000 in state 5, 0x400000 in
								// state 15, and for a stomp 0x20000 in state 7 or 0x200000
								// otherwise.
								case 6:
									if (lc5 == Game.player) {
										if (lc4.isMount()) {
											Sprite lc6 = lc4;
											if (lc5 == Game.player) {
												if (playerState == 5) {
													lc6.events |= 0x100000;
												} else if (playerState == 15) {
													lc6.events |= 0x400000;
												} else {
													lc6.classifyContact();
													if (lc6.consumeEvent(8)) {
														if (playerState == 7) {
															lc6.events |= 0x20000;
														} else {
															lc6.events |= 0x200000;
														}
													}
												}
											}
										} else {
											lc4.classifyContact();
										}
									}
									contact = 1072;
									break;
								case 8:
									contact = landOnPlatform(lc5, lc4);
									break;
								case 18:
									// Behavior 18 sprites trigger when the player touches them
									// with their y above the player's middle.
									if (lc5 == Game.player && lc4.y < Game.player.y
											- (Game.player.bounds[3] - Game.player.bounds[1] >> 1)) {
										lc4.trigger(true);
									}
									break;
								// The current cannon is not queued again during its first 5 ticks,
								// unless the player touches it outside state 27.
								case 49:
									if (Game.player == lc5 && playerState != 27 || cannon != lc4
											|| cannonTicks > 5) {
										nextCannon = lc4;
										cannonPending = true;
									}
									break;
								default:
									contact = 1072;
									break;
								}
							}
							if (contact != 0) {
								hitSprite = lc4;
							}
							int i18 = contact;
							if ((contact & 0x400) != 0) {
								int gapY;
								// Cuts the vertical sweep at the other sprite: the gap runs from
								// our leading edge to its facing edge, and if it lies within the
								// sweep the sweep shrinks to it. Falling 6 pixels with our bottom
								// at 100 and its top at 103 leaves a 3-pixel move; 0x28 sets 8 and
								// 0x20. Contact bit 0x20000 forces the cut whatever the gap.
								if ((i18 & 0x20) != 0 && sweepY != 0 && ((gapY = other.tmpBounds[4 - i11] - ss3[i11]) < sweepY
										&& gapY >= 0 || gapY > sweepY && gapY <= 0 || (i18 & 0x20000) != 0)) {
									sweepY = gapY;
									ss2[i11] = (short) (ss3[i11] + sweepY);
									spriteHits |= 0x28;
									landedOnId = other.id;
								}
								int gapX;
								// A sprite just landed on does not also block sideways.
								if (landedOnId != other.id && (i18 & 0x10) != 0 && sweepX != 0
										&& ((gapX = other.tmpBounds[2 - i12] - ss3[i12]) < sweepX && gapX >= 0
												|| gapX > sweepX && gapX <= 0)) {
									sweepX = gapX;
									ss2[i12] = (short) (ss3[i12] + sweepX);
									spriteHits |= 0x14;
								}
							} else if ((i18 & 0x200) != 0) {
								spriteHits |= 0x200;
							}
							// nextOverlap would return the player again on every call, so the scan
							// ends after it.
							if (other != Game.player) {
								other = lc2.nextOverlap(false, ss2);
								continue;
							}
							other = null;
						}
						spriteResult = spriteHits;
					}
					collisionFlags |= spriteResult;
				}
				originalRect[0] = lc.tmpBounds[0];
				originalRect[1] = lc.tmpBounds[1];
				originalRect[2] = lc.tmpBounds[2];
				originalRect[3] = lc.tmpBounds[3];
				resolvedRect[0] = targetRect[0];
				resolvedRect[1] = targetRect[1];
				resolvedRect[2] = targetRect[2];
				resolvedRect[3] = targetRect[3];
				int moveX = resolvedRect[edgeX] - originalRect[edgeX];
				int moveY = resolvedRect[edgeY] - originalRect[edgeY];
				// If the 12-pixel probe went its full distance, no ground was found: with physics
				// 8 the move is cancelled and flag 2 set instead of 1, otherwise flag 1 stays. If
				// something stopped it, flag 1 is cleared and the sprite follows the ground down
				// by the shorter distance.
				if (((collisionFlags & 1) != 0 ? 1 : 0) != 0) {
					if (moveY == vy >> 8) {
						if ((lc.physics & 8) != 0) {
							moveX = 0;
							moveY = 0;
							collisionFlags = (collisionFlags &= ~1) | 2;
						}
					} else {
						collisionFlags &= ~1;
					}
				}
				// A surface height from LemmingsLogic.computeGroundY at the destination overrides
				// the vertical move: always for sprites with bit 1, otherwise only when it lies
				// above the destination, lifting the sprite onto it.
				if (lc.motion[3] >= 0) {
					int nextX = (lc.x << 8 >> 8) + moveX;
					int nextY = (lc.y << 8 >> 8) + moveY;
					int groundY;
					if ((groundY = LemmingsLogic.computeGroundY(nextX, nextY)) >= 0
							&& ((lc.physics & 1) != 0 || (lc.physics & 1) == 0 && groundY < nextY)) {
						moveY += groundY - nextY;
						collisionFlags |= 8;
					}
				}
				if (lc.physics != 0) {
					resolvedDx = moveX << 8;
					resolvedDy = moveY << 8;
				}
				// 0x100000 marks a landing: a vertical stop while moving down.
				if ((collisionFlags & 8) != 0 && vy > 0) {
					collisionFlags |= 0x100000;
				}
			}
		}
	}

	/**
	 * Scans down from (px, py) one tile row at a time until a tile with any mask bit, and returns
	 * that tile's top in pixels, or the map bottom (mapRows * 16) when none. Only a mask of
	 * exactly 8 refines it with computeGroundY. From py = 70 (row 4) with row 6 solid, the result
	 * is 96.
	 */
	final int findGround(int px, int py, int mask) {
		int column = px / 16;
		int row = py / 16;
		for (; row < Game.mapRows && (tileFlags(column, row) & mask) == 0; row++) {
		}
		int groundY = row << 4;
		int slopeY;
		if (mask == 8 && (slopeY = LemmingsLogic.computeGroundY(column << 4, row << 4)) != -1) {
			groundY = slopeY;
		}
		return groundY;
	}

	/**
	 * Strict test: rectangles that only share an edge do not overlap, unlike intersects. Refreshes
	 * tmpBounds, which the sweep reads afterwards.
	 */
	private boolean overlaps(short[] area) {
		copyBounds(tmpBounds);
		if (tmpBounds[0] < area[2] && tmpBounds[1] < area[3] && tmpBounds[2] > area[0] && tmpBounds[3] > area[1]) {
			return true;
		}
		return false;
	}

	// translates the tile type at a cell into collision flags
	final int tileFlags(int column, int row) {
		int mapLayer = 1;
		if (this == Game.player && inWater) {
			mapLayer = 3;
		}
		if (this == Game.player && climbMode) {
			mapLayer = 3;
		}
		int tileType = Game.getTileType(column, row, mapLayer);
		int tileBit = 1 << tileType;
		int result = 0;
		// Block tiles: the layer-0 value names the block sprite, kept in hitBlock. A block grid
		// (behavior 4) sets physics 0x8000 on this sprite, enabling hitBlockCell in the sweep, and
		// returns its own flag set; other blocks are solid both ways (12 = 4 | 8).
		if (Game.hasTileFlag(column, row) && tileBit > 0) {
			Sprite block;
			hitBlock = block = Game.findSprite(Game.getTileType(column, row, 0));
			int blockBits;
			switch (block.behavior) {
			case 4:
				physics |= 0x8000;
				blockBits = block.type == 151 ? 19660812 : 2883596;
				break;
			default:
				blockBits = 12;
				break;
			}
			return blockBits;
		}
		// Each mask groups tile types into one result bit: 4 wall, 8 floor and ceiling, 0x40000000
		// one-way. Type 15 counts as floor only for the player.
		if ((tileBit & 0x380c0) != 0) {
			result |= 4;
		}
		if ((tileBit & 0x38140) != 0 && (this == Game.player || tileType != 15)) {
			result |= 8;
		}
		if ((tileBit & 0x40400000) != 0) {
			result |= 0x40000008;
		}
		if ((tileBit & 0x20000000) != 0) {
			result |= 0x400000;
		}
		if ((tileBit & 0x3e00) != 0) {
			result |= 0x800000;
		}
		if ((tileBit & 0x100000) != 0) {
			result |= 0x80000000;
		}
		if ((tileBit & 0x800000) != 0) {
			result |= 0x41000008;
		}
		if ((tileBit & 0x200000) != 0) {
			result |= 0x4000000;
		}
		return result;
	}

	/**
	 * Tile row of a probe point: part 0 is 8 pixels above the top, 1 the middle, anything else the
	 * bottom edge.
	 */
	final int tileRow(int part) {
		int py;
		if (part == 0) {
			py = bounds[1] - 8;
		} else if (part == 1) {
			py = bounds[1] + (bounds[3] - bounds[1] >> 1);
		} else {
			py = bounds[3];
		}
		return py / 16;
	}

	/**
	 * side 1 is the front edge by facing, -1 the back edge, 0 the centre x.
	 */
	final int tileColumn(int side) {
		int px = x;
		if (side == 1) {
			px = facingLeft ? bounds[0] : bounds[2];
		} else if (side == -1) {
			px = facingLeft ? bounds[2] : bounds[0];
		}
		return px / 16;
	}

	final int tileTypeAt(int side, int part) {
		return Game.getTileType(tileColumn(side), tileRow(part), 1);
	}

	final int tileFlagsBelow(int unused) {
		return tileFlags(tileColumn(0), tileRow(2));
	}

	/**
	 * Counts the respawn timer down. At 0 the sprite reappears only if its spot is off screen;
	 * otherwise the timer goes back to 1 and it retries next tick. With the camera at x 300 and
	 * the spot at x 350 with width 20, the distance 50 is within 88 + 10, so it waits.
	 */
	final void updateRespawn() {
		Sprite lc = this;
		if (respawnData != null && lc.respawnData[0] >= 0) {
			lc.respawnData[0]--;
			if (lc.respawnData[0] <= 0) {
				int width = lc.bounds[2] - lc.bounds[0];
				int height = lc.bounds[3] - lc.bounds[1];
				int distanceX = Math.abs(Game.cameraX - lc.respawnData[1]);
				int distanceY = Math.abs(Game.cameraY - lc.respawnData[2]);
				if (distanceX <= 88 + width / 2 && distanceY <= 194 + height / 2) {
					lc.respawnData[0]++;
				} else {
					lc.respawn();
				}
			}
		}
		Sprite lc1 = this;
		// A timed mode 8 switches to nextMode when the timer runs out; behavior 6 is excluded.
		if (behavior != 6 && lc1.mode == 8 && --lc1.timer <= 0) {
			lc1.mode = lc1.nextMode;
		}
		// Keeps the mirror bit of drawFlags in step with facing.
		if (facingLeft) {
			drawFlags |= 1;
			return;
		}
		drawFlags &= ~1;
	}

	final void setFacing(boolean left) {
		setFacingLeft(left);
		if (left) {
			drawFlags |= 1;
			return;
		}
		drawFlags &= ~1;
	}

	/**
	 * Per-tick update of a chasing sprite: it faces the player (except in mode 38), starts an
	 * attack when its timer reaches 0, and on body contact bounces the player. Returns true when
	 * it acted this tick.
	 */
	final boolean updateChase() {
		checkHitbox();
		Sprite lc = this;
		if (mode != 38) {
			lc.facingLeft = lc.x < Game.player.x;
		}
		timer--;
		// The attack command comes from Game.cmdTable for the health tier; args[9] gets 3 plus a
		// random amount.
		if (timer == 0) {
			args[12] = 0;
			args[11] = Game.cmdTable[healthTier()][0];
			startAttack();
			args[9] = 3 + Game.nextRandom(3);
			return true;
		}
		// Contact bounces the player in every case but one: the player is in state 7, no stomp
		// event is pending, and the two bounds do not overlap horizontally.
		if (intersects(hitbox, Game.player.bounds)) {
			classifyContact();
			if (consumeEvent(8)) {
				hurtPlayer(0);
				return true;
			}
			if ((!isAttacking() && playerState != 7 ? 0 : 1) == 0) {
				hurtPlayer(0);
				return true;
			}
			if (playerState != 7) {
				hurtPlayer(0);
				return true;
			}
			if (Game.player.bounds[2] >= bounds[0] && Game.player.bounds[0] <= bounds[2]) {
				hurtPlayer(0);
				return true;
			}
		}
		return false;
	}

	final void startHit() {
		mode = 2;
		setAnimation(14);
	}

	/**
	 * Leaps to a point 88 pixels behind its facing and 191 pixels up, at a velocity that covers
	 * the distance in 14 ticks: from x 200 facing right the target is x 112, so motion[2] is -88 *
	 * 256 / 14 = -1609. Clearing physics bit 4 keeps it out of other sprites' contact scan during
	 * the leap.
	 */
	final void startLeap() {
		physics &= ~4;
		args[0] = x + (facingLeft ? 88 : -88) << 8;
		args[1] = y - 191 << 8;
		setSpeedLimitsX(-10000, 10000);
		setSpeedLimitsY(-10000, 10000);
		motion[2] = (args[0] - motion[4]) / 14;
		motion[3] = (args[1] - motion[5]) / 14;
		leapStartY = y;
		// 1 above 6 health, else 2.
		args[9] = 1 + (args[2] > 6 ? 0 : 1);
		setAnimation(6);
		mode = 12;
		Game.playSlot(31);
	}

	/**
	 * Dashes along the ground to 17 pixels inside the view edge away from the player, covering 13
	 * pixels per tick and taking at least one tick: 130 pixels takes 10 ticks. The timer is the
	 * tier's default delay times 12 / 100.
	 */
	final void startDash() {
		int targetX = Game.player.x < x ? Game.cameraX + 88 - 17 : Game.cameraX - 88 + 17;
		int groundY = findGround(x, y, 8);
		args[0] = targetX << 8;
		args[1] = groundY << 8;
		int steps;
		if ((steps = Math.abs(targetX - x) / 13) == 0) {
			steps = 1;
		}
		setSpeedLimitsX(-10000, 10000);
		setSpeedLimitsY(-10000, 10000);
		motion[2] = (args[0] - motion[4]) / steps;
		motion[3] = (args[1] - motion[5]) / steps;
		facingLeft = x != targetX ? x < targetX : facingLeft;
		timer = Game.defaultDelays[healthTier()] * 12 / 100;
		setAnimation(6);
		mode = 3;
		nextMode = 2;
	}

	final void startAttack() {
		mode = 20;
		if (args[11] == 1) {
			setAnimation(1 + Game.nextRandom(2));
			return;
		}
		setAnimation(17);
	}

	/**
	 * Health tier from args[2]: 1 to 4 gives 0, 5 to 8 gives 1, 9 gives 2, clamped to the last
	 * delay entry.
	 */
	final int healthTier() {
		return Game.clamp((args[2] - 1) / 4, 0, Game.defaultDelays.length - 1);
	}

	/**
	 * Side to push the player: away from this sprite, unless fewer than 50 pixels remain on that
	 * side of Game.cameraBounds, then the other way. A player 40 pixels from the left bound who
	 * would be pushed left is pushed right.
	 */
	private int knockbackDirection() {
		int side = x < Game.player.x ? 1 : -1;
		int room;
		if (side == -1) {
			room = Game.player.x - Game.cameraBounds[0];
		} else {
			room = Game.cameraBounds[2] - Game.player.x;
		}
		if (room < 50) {
			side = side == -1 ? 1 : -1;
		}
		return side;
	}

	final void checkHitbox() {
		if (Game.player.hitbox != null && intersects(bounds, Game.player.hitbox)) {
			offerTarget(this, 1);
		}
	}

	/**
	 * Amount 0 only knocks the player back; a positive amount also deals damage and skips the
	 * knockback when the player is already in state 10. Nothing happens at zero health.
	 */
	final void hurtPlayer(int amount) {
		if (Game.getCounter(3) <= 0) {
			return;
		}
		if (amount == 0) {
			Game.player.startKnockback(knockbackDirection(), 16, 938, 3072, 0, 512);
			return;
		}
		applyDamage(amount, 32);
		Game.playSlot(28);
		if (playerState != 10) {
			Game.player.startKnockback(knockbackDirection(), 9, 2048, 4096, 128, 512);
		}
	}

	/**
	 * Marker effect lasting 24 ticks, placed at px just below the top of the view by the frame's
	 * height plus 5.
	 */
	static Sprite spawnMarker(int px, int py, int ticks, boolean z) {
		BitmapFont sheet;
		if ((sheet = Game.getSheet(14, 2)) == null) {
			return null;
		}
		Game.measureFrame(sheet, 0, 0);
		Sprite marker = spawnEffect(sheet, 0, px, Game.clipBounds[3] + 5 + (Game.cameraY - 97), 12, 0, 0);
		marker.timer = 24;
		return marker;
	}

	final void clearHits() {
		hitCount = 0;
		consumeEvent(131072);
		consumeEvent(2097152);
		consumeEvent(1048576);
		consumeEvent(2048);
	}

	/**
	 * Applies at most one hit per call, taking the first matching event in this order. Event 2048
	 * is the combo hit and counts 2 during combo step 1; each other event is consumed even when
	 * the sprite is not dazed (animation 9), but only counts, and bounces or knocks the player,
	 * while it is. Health in args[2] drops by the hits; at 0 or below, or with no args, it plays
	 * animation 11 in mode 1 and returns true.
	 */
	final boolean takeHits(int dazedAnim, int defeatAnim, int hitAnim, int i3) {
		int dazed = anim == 9 ? 1 : 0;
		int hits = 0;
		if (consumeEvent(2048)) {
			hits = comboStep == 1 ? 2 : 1;
		} else if (consumeEvent(131072) && dazed != 0) {
			Game.player.bouncePlayer(knockbackDirection());
			hits = 1;
		} else if (consumeEvent(2097152) && dazed != 0) {
			Game.player.bouncePlayer(knockbackDirection());
			hits = 1;
		} else if (consumeEvent(1048576) && dazed != 0) {
			hits = 1;
			Game.player.startKnockback(Game.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
		} else if (consumeEvent(4194304) && dazed != 0) {
			hits = 1;
			Game.player.startKnockback(Game.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
		}
		if (hits > 0) {
			facingLeft = x < Game.player.x;
			hitCount += hits;
			int defeated;
			if (args != null) {
				args[2] -= hits;
				defeated = args[2] <= 0 ? 1 : 0;
			} else {
				defeated = 1;
			}
			if (defeated != 0) {
				setAnimation(11);
				mode = 1;
				Game.playSlot(1);
				return true;
			}
			// A survivor plays hurt animation 12 and then 9, which leaves it dazed for the next
			// hits.
			playAnimation(12, 9, false);
		}
		return false;
	}

	static void knockPlayer(Sprite source, int amount) {
		applyDamage(1, 32);
		Game.playSlot(28);
		int side = Game.player.x < source.x ? -1 : 1;
		Game.player.startKnockback(side, 9, 2048, 4096, 128, 512);
	}

	/**
	 * An armed sprite (animation 1) goes to mode 1 when the player set it off, or plays animation
	 * 2 otherwise, and gives hitBlock event 0x10000. When the player set it off, the player is
	 * knocked back for 1 damage even while invulnerable.
	 */
	final void trigger(boolean byPlayer) {
		int armed = anim == 1 ? 1 : 0;
		mode = 11;
		if (armed != 0) {
			if (byPlayer) {
				mode = 1;
			} else {
				setAnimation(2);
			}
			if (hitBlock != null) {
				hitBlock.events |= 0x10000;
			}
		}
		if (byPlayer) {
			Game.player.knockAwayFrom(this, 1, true);
		}
		flags &= ~0x800;
	}

	/**
	 * The player's respawn point is 8 pixels right of x on the ground below; then Game stores the
	 * state.
	 */
	final void setCheckpoint() {
		checkpointSprite = this;
		Sprite lc = this;
		if (behavior == 0) {
			int groundY = lc.findGround(lc.x, lc.y, 8);
			lc.saveRespawn(lc.x + 8, groundY, 0);
		}
		Game.backupState();
		Game.commitEntityFlags();
		Game.saveRecord();
	}

	/**
	 * Mode 0 picks the reached look (nibble 2) or the waiting look, and flag 0x40000 stretches the
	 * trigger over the whole map height. In mode 2, touching it records the checkpoint and starts
	 * the 48-tick checkpoint timer only the first time.
	 */
	final void updateCheckpoint() {
		switch (mode) {
		case 0:
			if (Game.getStateNibble(saveKey, 15) == 2) {
				mode = 6;
				setAnimation(13);
			} else {
				setAnimation(11);
				mode = 2;
			}
			if ((flags & 0x40000) != 0) {
				bounds[1] = 0;
				bounds[3] = (short) Game.mapHeight;
				return;
			}
			break;
		case 2:
			if (intersects(bounds, Game.player.bounds)) {
				if (Game.getStateNibble(saveKey, 15) != 2) {
					Game.checkpointTimer = 48;
				}
				Game.setStateNibble(saveKey, 2, true);
				mode = 6;
				Game.player.setCheckpoint();
				Game.playSlot(13);
				setAnimation(12);
				return;
			}
			break;
		case 6:
			if (anim == 12 && animationLooped()) {
				setAnimation(13);
			}
			break;
		}
	}

	final boolean isMirrored() {
		if (type != 27 && type != 71 && type != 55 && type != 86 && type != 87 && type != 97 && type != 150
				&& !isMount()) {
			return false;
		}
		return true;
	}

	final boolean isLargeType() {
		if (type != 71 && type != 55 && type != 86 && type != 87 && type != 97 && type != 150) {
			return false;
		}
		return true;
	}

	final boolean isMount() {
		if (type != 20 && type != 66 && type != 104) {
			return false;
		}
		return true;
	}

	final boolean hitboxTouches(Sprite other) {
		if (intersects(hitbox, other.bounds)) {
			return true;
		}
		return false;
	}

	final boolean touches(Sprite other) {
		if (intersects(bounds, other.bounds)) {
			return true;
		}
		return false;
	}

	/**
	 * Ticks of 0 or less leave the sprite unchanged.
	 */
	final void startCountdown(int ticks) {
		if (ticks > 0) {
			timer = ticks;
			mode = 5;
		}
	}

	/**
	 * Takes one health point: returns 1 and plays 8 then 9 when health runs out, else plays 7 then
	 * 0 and returns 8.
	 */
	final int damage() {
		args[2]--;
		if (args[2] <= 0) {
			facingLeft = Game.player.facingLeft;
			playAnimation(8, 9, false);
			return 1;
		}
		playAnimation(7, 0, false);
		return 8;
	}

	/**
	 * Puts the player's touch into one event bit using a point two thirds down the player's bounds
	 * (top 100, bottom 130 gives 120): 0x2000 while shielded, 8 when that point is at or above our
	 * top and the player is not rising, 0x10 when at or below our bottom while rising, 4
	 * otherwise.
	 */
	final void classifyContact() {
		int playerLowY = (Game.player.bounds[1] + 2 * Game.player.bounds[3]) / 3;
		if (LemmingsLogic.isShielded()) {
			events |= 0x2000;
			return;
		}
		if (playerLowY <= bounds[1] && Game.player.motion[3] >= 0) {
			events |= 8;
			return;
		}
		if (playerLowY >= bounds[3] && Game.player.motion[3] < 0) {
			events |= 0x10;
			return;
		}
		events |= 4;
	}

	/**
	 * Restarts the script named by the parameter when cues are on and the parameter is not -1.
	 */
	final boolean triggerCue(int paramIndex) {
		if (Game.cuesEnabled) {
			short cue;
			if ((cue = param(paramIndex)) != -1) {
				Game.rewindScript(cue);
				Game.startScript(cue);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Counter 3 changes only while positive, by the difficulty-adjusted amount, calling
	 * collectBonus(3) first while below the maximum in counter 8. Counter 5 goes through
	 * collectBonus(1) and adds only amount - 1 itself. Counter 7 only shows a status animation.
	 */
	static void addStat(int counter, int amount) {
		switch (counter) {
		case 3:
			int health;
			if ((health = Game.getCounter(3)) > 0) {
				if (health < Game.getCounter(8)) {
					Game.collectBonus(3);
				}
				Game.setCounter(counter, Game.getCounter(counter) + Game.adjustForDifficulty(amount, false), true);
				return;
			}
			break;
		case 5:
			Game.collectBonus(1);
			if (amount > 1) {
				Game.setCounter(counter, Game.getCounter(counter) + amount - 1, true);
				return;
			}
			break;
		case 7:
			Game.showStatusAnimation(9);
			return;
		default:
			Game.setCounter(counter, Game.getCounter(counter) + amount, true);
			break;
		}
	}

	/**
	 * Throws a carried sprite. Kind 1 starts 28 pixels above the player's feet and flies sideways
	 * at 20 pixels per tick (5120). Kind 2 heads for the target point in |dx| / 20 + 1 steps, so a
	 * target 100 pixels away takes 6 ticks. Other kinds drop it at the player and store Game.dropX
	 * and Game.dropY.
	 */
	private void launch(int kind, int side, int targetX, int targetY) {
		flags &= ~0x200;
		Game.playSlot(8);
		if (kind == 1) {
			moveTo(Game.player.x << 8, Game.player.y - 28 << 8);
			setSpeedLimitsX(-5120, 5120);
			motion[2] = side == -1 ? -5120 : 5120;
			physics = 16777734;
			Game.rumble();
			mode = 5;
			startX = x;
			flags |= 0x20000;
		} else if (kind == 2) {
			setSpeedLimitsX(-10000, 10000);
			setSpeedLimitsY(-10000, 10000);
			int steps = Math.abs(targetX - x) / 20 + 1;
			motion[2] = (targetX - x << 8) / steps;
			motion[3] = (targetY - y << 8) / steps;
			physics = 16777734;
			Game.rumble();
			mode = 5;
			startX = x;
			flags |= 0x20000;
		} else {
			moveTo(Game.player.x << 8, Game.player.y << 8);
			Game.dropX = x;
			Game.dropY = y;
		}
		physics |= 0x200;
		if (type == 32) {
			LemmingsLogic.addFlags(4);
		}
	}

	/**
	 * Returns true; behavior 6 gets 0x2000, others 0x10000.
	 */
	final boolean markHit() {
		if (behavior == 6) {
			events |= 0x2000;
			return true;
		}
		events |= 0x10000;
		return true;
	}

	final void onBlockHit() {
		switch (type) {
		case 32:
			stopMotion();
			becomeDebris(12);
			break;
		}
	}

	/**
	 * Draws the collection banner while collectTimer counts down. Icons overlap by 2 pixels and
	 * are centred on x 140: four 20-pixel icons span 80 - 6 = 74 pixels. Below five it shows
	 * "n/5". With five, the icons slide to the centre between ticks 36 and 18, then one centred
	 * animation is shown, and on the last tick counter 5 goes up by one.
	 */
	static void drawCollectBanner() {
		if (--collectTimer > 0 && collectAnimation != null) {
			Game.measureFrame(collectAnimation, 0, 0, 0);
			collectFrame = (collectFrame + 1) % collectAnimation.getAnimFrameCount(0);
			int rowWidth = Game.clipBounds[2] * collectCount + -2 * (collectCount - 1);
			int iconX = Game.clipBounds[0] + 140 - rowWidth / 2;
			if (collectCount < 5) {
				String label = new StringBuffer().append(collectCount).append("/").append(5).toString();
				for (int i2 = 0; i2 < collectCount; i2++) {
					collectAnimation.drawAnimFrame(Game.graphics, collectAnims[i2], collectFrame, iconX, 67, 0, 0, 0);
					iconX += Game.clipBounds[2] - 2;
				}
				Game.fonts[0].setActivePalette(collectTimer % 6 < 3 ? 3 : 6);
				Game.fonts[0].drawString(Game.graphics, label.getBytes(), 140, 87, 33);
				return;
			}
			if (collectTimer > 18) {
				for (int i2 = 0; i2 < collectCount; i2++) {
					int blendedX = Game.blendLevels(iconX, iconX, 140, Game.clamp(collectTimer, 18, 36), 36, 18);
					collectAnimation.drawAnimFrame(Game.graphics, collectAnims[i2], collectFrame, blendedX, 67, 0, 0, 0);
					iconX += Game.clipBounds[2] - 2;
				}
			} else {
				Game.drawRotated(collectAnimation, 0, collectFrame, 140, 67, 0, 100, 0);
			}
			Game.fonts[0].setActivePalette(collectTimer % 4 < 2 ? 3 : 6);
			Game.fonts[0].drawString(Game.graphics, Game.getArchiveData(31), 140, 87, 33);
			if (collectTimer == 1) {
				Game.playSlot(14);
				Game.setCounter(5, Game.getCounter(5) + 1, false);
			}
		}
	}

	/**
	 * True while the player's timer runs (32 after damage) or a shield is up.
	 */
	static boolean isInvulnerable() {
		if (Game.player.timer <= 0 && !LemmingsLogic.isShielded()) {
			return false;
		}
		return true;
	}

	/**
	 * Mode 18 is not interrupted; i == 1 picks animation 2, anything else 1.
	 */
	final void startStun(int i) {
		if (mode != 18) {
			flags |= 0x20000;
			mode = 9;
			setAnimation(i == 1 ? 2 : 1);
		}
	}

	/**
	 * Switches to patrol mode 7 with speed limits from params 0 and 1. A non-negative param 2
	 * selects a schedule in Game.hitTable of (delay, x offset) pairs. When the delay, counted only
	 * while the screen step-scrolls, runs out, a marker entity goes to that offset from the view's
	 * left edge at the top, and the timer becomes 6. Type 49 first scales param 0 by 256 and sets
	 * param 2 to a level flag when it was 0, else to -1.
	 */
	final void startPatrol() {
		flags |= 0xa0;
		mode = 7;
		if (type == 49) {
			params[0] = (short) (param(0) << 8);
			params[1] = 0;
			if (param(2) == 0) {
				params[2] = (short) Game.levelFlags[Game.saveSlot - 1];
			} else {
				params[2] = -1;
			}
		}
		setSpeedLimitsX(-param(0), param(0));
		setSpeedLimitsY(-param(1), param(1));
		physics |= 0x40;
		stepIndex = 0;
		short scheduleIndex;
		if ((scheduleIndex = param(2)) >= 0) {
			short s = scheduleIndex;
			Sprite lc = this;
			short[] schedule = Game.hitTable[s];
			if (lc.target == null) {
				if (lc.timer > 0) {
					if (Game.isStepScrolling()) {
						lc.timer--;
					}
					if (lc.timer == 0) {
						lc.target = LemmingsLogic.createEntity(46, lc.x + 15, lc.y - 10);
						lc.target.behavior = 18;
						lc.target.flags |= 0x20000;
						lc.target.animation = Game.getSheet(14, 2);
						lc.target.setAnimation(0);
						int markerX = Game.hitTable[s][(lc.stepIndex << 1) + 1] + (Game.cameraX - 88);
						int screenTop = Game.cameraY - 97;
						Game.measureFrame(lc.target.animation, 0, 0);
						int markerY = screenTop + Game.clipBounds[3];
						lc.target.moveTo(markerX << 8, markerY << 8);
						lc.timer = 6;
						return;
					}
				} else {
					lc.timer = schedule[lc.stepIndex << 1];
					if (lc.timer == 0) {
						lc.timer = 1;
					}
				}
			}
		}
	}

	/**
	 * Behavior 3 and physics 0 take it out of collision; flag 0x20000 is set.
	 */
	final void becomeDebris(int debrisAnim) {
		flags |= 0x20000;
		setAnimation(debrisAnim);
		behavior = 3;
		physics = 0;
	}

	final void removeWhenDone() {
		if (animationLooped()) {
			Game.removeSprite(this);
		}
	}

	/**
	 * Restores the saved behavior once the animation ends and hides the sprite, so updateRespawn
	 * can bring it back after its delay.
	 */
	final void restoreWhenDone() {
		if (animationLooped()) {
			behavior = respawnData[4];
			hide();
		}
	}

	final void setRespawnDelay(int ticks) {
		respawnData[0] = ticks;
	}

	/**
	 * Block grid update. Mode 0 only moves to mode 2, delaying work by one tick.
	 */
	final void updateBlockGrid() {
		if (mode == 0) {
			mode = 2;
			return;
		}
		if (mode == 2) {
			short columns = param(3);
			short rows = param(4);
			int cellWidth = typeData[typeOffsets[type] + 6];
			int cellHeight = typeData[typeOffsets[type] + 7];
			for (int column = 0; column < columns; column++) {
				for (int row = 0; row < rows - 1; row++) {
					// An intact cell sitting on a broken one is marked broken, its tiles cleared
					// and entity 11 spawned at its bottom centre, unless the player is below it or
					// inside it.
					if (cells[column][row] == -1 && cells[column][row + 1] == -2) {
						int left = bounds[0] + column * cellWidth;
						int top = bounds[1] + row * cellHeight;
						LemmingsLogic.setRect(cellRect, left, top, left + cellWidth, top + cellHeight);
						if (!LemmingsLogic.isBelow(Game.player.bounds, cellRect)
								&& !intersects(Game.player.bounds, cellRect)) {
							cells[column][row] = -2;
							Game.fillTileRegion(1, typeData[typeOffsets[type] + 12], cellRect);
							Game.addEntity(LemmingsLogic.createEntity(11, left + (cellWidth >> 1), top + cellHeight));
						}
					}
				}
			}
		} else if (mode == 6) {
			// Chain break: every -2 cell breaks its four intact neighbours and becomes -3.
			// Neighbours at a higher column or row are visited later in the same pass, so the wave
			// can cover several cells in one tick. When no -2 cell is left, the grid returns to
			// mode 2 and drops flags 0xa0000.
			short columns = param(3);
			short rows = param(4);
			int spreading = 0;
			for (int column = 0; column < columns; column++) {
				for (int row = 0; row < rows; row++) {
					if (cells[column][row] == -2) {
						breakNeighbor(column + 1, row);
						breakNeighbor(column - 1, row);
						breakNeighbor(column, row + 1);
						breakNeighbor(column, row - 1);
						cells[column][row] = -3;
						spreading = 1;
					}
				}
			}
			if (spreading == 0) {
				flags &= ~0xa0000;
				mode = 2;
			}
		}
	}

	/**
	 * Only intact cells (-1) inside the grid break; cells holding items (index 0 or above) are
	 * left. With param 0 bit 8 the debris uses the grid's own layer, otherwise layer 12.
	 */
	private void breakNeighbor(int column, int row) {
		if (column >= 0 && column < param(3) && row >= 0 && row < param(4)) {
			if (cells[column][row] != -1) {
				return;
			}
			if ((param(0) & 8) != 0) {
				breakCell(column, row, 15, layer);
				return;
			}
			breakCell(column, row, -1, 12);
			return;
		}
	}

	/**
	 * Breaks one cell and plays the sound at most once per 5 cooldown ticks. It spawns a one-loop
	 * debris effect (0x2000 in its draw flags) at the cell's bottom centre, rewrites the map
	 * tiles, and marks the cell -2. The cell's item spawns if its entry is still active, with
	 * saveKey 0x2000000 plus the item index.
	 */
	private void breakCell(int column, int row, int unused, int debrisLayer) {
		if (Game.cooldown <= 0) {
			Game.playSlot(1);
			Game.cooldown = 5;
		}
		int cellWidth = typeData[typeOffsets[type] + 6];
		int cellHeight = typeData[typeOffsets[type] + 7];
		int left = bounds[0] + column * cellWidth;
		int top = bounds[1] + row * cellHeight;
		int centerX = left + (cellWidth >> 1);
		int bottom = top + cellHeight;
		short debrisAnim = param(1);
		spawnEffect(animation, debrisAnim, centerX, bottom, debrisLayer, 8192, 0);
		LemmingsLogic.setRect(cellRect, left, top, left + cellWidth, top + cellHeight);
		Game.fillTileRegion(1, typeData[typeOffsets[type] + 12], cellRect);
		byte itemIndex = cells[column][row];
		cells[column][row] = -2;
		if (itemIndex >= 0 && Game.isEntryActive(Game.spawnNibbles, itemIndex, -1)) {
			int itemType;
			Sprite loot;
			(loot = LemmingsLogic.createEntity(itemType = LemmingsLogic.getItemType(itemIndex), centerX, bottom)).saveKey = 0x2000000 | itemIndex & 0xffffff;
			int itemSubtype = LemmingsLogic.getItemSubtype(itemIndex);
			LemmingsLogic.applySubtype(loot, itemSubtype);
			if (itemType == 2 && itemSubtype == 4) {
				loot.params[1] = 4;
				loot.params[2] = (short) LemmingsLogic.getItemSheet(itemIndex);
				loot.animation = Game.objects[loot.params[2]];
				loot.setAnimation(itemAnimation(itemIndex));
			}
			if (itemType == 2 && itemSubtype == 8) {
				loot.params[1] = 8;
				loot.setAnimation(3);
			}
			if (itemType == 7) {
				loot.params[1] = (short) itemSubtype;
				loot.params[0] = itemData[itemIndex * 9 + 6];
				loot.params[2] = itemData[itemIndex * 9 + 7];
			}
		}
	}

	/**
	 * Sizes the grid from params 3 and 4 and the cell size at type offsets 6 and 7. With place, x
	 * and y snap so the grid starts on whole cells, then x becomes its centre and y its bottom:
	 * 16-pixel cells, 3 by 2, from (37, 60) give left 32, top 48, x 56, y 80.
	 */
	private void layoutGrid(boolean place) {
		short columns = param(3);
		short rows = param(4);
		int cellWidth = typeData[typeOffsets[type] + 6];
		int cellHeight = typeData[typeOffsets[type] + 7];
		int gridWidth = columns * cellWidth;
		int gridHeight = rows * cellHeight;
		int snappedLeft = x / cellWidth * cellWidth;
		int snappedTop = (y - (cellHeight >> 1)) / cellHeight * cellHeight;
		if (place) {
			x = snappedLeft + (gridWidth >> 1);
			y = snappedTop + gridHeight;
		}
		LemmingsLogic.setRect(bounds, x - (gridWidth >> 1), y - gridHeight, x + (gridWidth >> 1), y);
		if (place) {
			// A non-zero param 0 marks the covered tiles with 0x4000 | id; removing the grid
			// writes tile 31 over the whole area.
			if (param(0) != 0) {
				Game.fillTileRegion(1, 0x4000 | id, bounds);
			}
			cells = new byte[columns][];
			for (int column = 0; column < columns; column++) {
				cells[column] = new byte[rows];
				for (int row = 0; row < rows; row++) {
					cells[column][row] = -1;
				}
			}
		} else {
			Game.fillTileRegion(1, 31, bounds);
		}
	}

	/**
	 * Heads for the current waypoint at param 0 pixels per tick. When the waypoint's value field
	 * is 0, the steering acceleration becomes an instant velocity of that speed: acceleration
	 * (300, 400) has length 500, so speed 512 gives (307, 409). An out-of-range index goes to mode
	 * 2.
	 */
	final void startWaypoint() {
		stopMotion();
		if (waypointIndex >= 0 && waypointIndex < waypointCount) {
			loadWaypoint(waypointIndex);
			int speed = param(0) << 8;
			setSpeedLimitsY(-speed, speed);
			setSpeedLimitsX(-speed, speed);
			LemmingsLogic.steerToward(this, waypoint[0], waypoint[1], 256, speed);
			int length;
			if (waypoint[4] == 0 && (length = Game.isqrt(motion[0] * motion[0] + motion[1] * motion[1])) != 0) {
				motion[2] = (int) ((long) motion[0] * speed / length);
				motion[3] = (int) ((long) motion[1] * speed / length);
				motion[1] = 0;
				motion[0] = 0;
			}
			setMode(3, false);
			return;
		}
		setMode(2, false);
	}

	/**
	 * Falls with gravity at up to 10 pixels per tick vertically, in whole mode 9.
	 */
	final void startFall() {
		physics = 16777479;
		setSpeedLimitsY(-2560, 2560);
		setMode(9, true);
		stopMotion();
		flags |= 0x20000;
	}

	/**
	 * Starts moving down at 6 pixels per tick while a pull of 64 per tick upward turns it around;
	 * startY records the start.
	 */
	final void startBounce() {
		playAnimation(args[0] + 1, args[0] + 3, false);
		stopMotion();
		physics = 68;
		setSpeedLimitsY(-5120, 5120);
		setSpeedLimitsX(0, 0);
		motion[3] = 1536;
		motion[1] = -64;
		mode &= 0x7fffffff;
		setMode(13, true);
		startY = y;
	}

	/**
	 * Rises at 4 pixels per tick in whole mode 14.
	 */
	final void startRise() {
		stopMotion();
		physics = 64;
		setSpeedLimitsY(-1024, 1024);
		setSpeedLimitsX(0, 0);
		motion[3] = -1024;
		motion[1] = -1024;
		setMode(14, true);
	}

	/**
	 * The player's riding flag is cleared only when this sprite had a rider.
	 */
	final void releaseRider() {
		if (target != null) {
			target = null;
			Game.player.flags &= 0xefffffff;
		}
	}

	/**
	 * The respawn delay is animation 2's duration plus 12 ticks, with behavior 11 while it plays.
	 */
	final void startRespawn() {
		releaseRider();
		respawnData[0] = animation.getAnimDuration(2) + 12;
		Sprite lc = this;
		flags |= 0x20000;
		lc.setAnimation(2);
		lc.behavior = 11;
		lc.physics = 0;
	}

	static boolean containsPlayerHead(Sprite sprite) {
		sprite.copyBounds(sprite.tmpBounds);
		return LemmingsLogic.rectContainsPoint(sprite.tmpBounds, Game.player.x, Game.player.bounds[1]);
	}

	/**
	 * When the player touches it, it starts respawning, and with flag 0x40000000 also knocks the
	 * player back for 1.
	 */
	final void onTouched(Sprite other) {
		switch (other.behavior) {
		case 0:
			if ((flags & 0x40000000) != 0) {
				other.knockAwayFrom(this, 1, false);
			}
			startRespawn();
			break;
		case 6:
			other.events |= 8;
			return;
		}
	}

	/**
	 * With whole false the top 8 bits of mode are kept; platforms use 0x80000000 there.
	 */
	final void setMode(int newMode, boolean whole) {
		if (whole) {
			mode = newMode;
			return;
		}
		mode = mode & ~0xffffff | newMode;
	}

	/**
	 * Default bounds of a type, bottom-centred on the sprite or on the record's x, y at offsets 2
	 * and 3, with width at type offset 13 and height at 12. Width 20 at x 100 spans 90 to 110.
	 */
	public static void typeBounds(short[] data, int offset, short[] out, Sprite sprite, int entityType) {
		int px;
		int py;
		if (sprite != null) {
			px = sprite.x;
			py = sprite.y;
		} else {
			px = data[offset + 2];
			py = data[offset + 3];
		}
		int width = typeData[typeOffsets[entityType] + 13];
		int height = typeData[typeOffsets[entityType] + 12];
		out[0] = (short) (px - (width >> 1));
		out[1] = (short) (py - height);
		out[2] = (short) (px + (width >> 1));
		out[3] = (short) py;
	}

	/**
	 * Spring. Mode 0 settles onto ground within 3 pixels of its feet and becomes solid, and mode 2
	 * waits for something to launch. Modes 27 and 28 drop it with gravity until it lands, then
	 * lift it 1 pixel. The bounce animation restAnim + 1 returns to restAnim after one loop.
	 */
	final void updateSpring() {
		switch (mode) {
		case 0:
			Sprite lc = this;
			int height = bounds[3] - lc.bounds[1];
			int midY = lc.y - (height >> 1);
			int drop;
			if ((drop = lc.findGround(lc.x, midY, -2122317816) - lc.y) != 0 && Math.abs(drop) < 4) {
				lc.translate(0, drop << 8);
			}
			if (motion == null) {
				motion = new int[10];
			}
			physics = 17826304;
			mode = 2;
			restAnim = anim;
			break;
		case 2:
			if (Game.busyCount <= 0) {
				// Launches the player when the player's y is at or above the spring's y, the two
				// touch, and the player is not rising or in animation 7. Otherwise it launches
				// hitSprite when that is a behavior-2 sprite whose type offset 12 is 4.
				if (Game.player.y <= y && Game.player.anim != 7 && intersects(bounds, Game.player.bounds)
						&& Game.player.motion[3] >= 0) {
					launchFromSpring(Game.player);
					break;
				}
				if (hitSprite != null && hitSprite.behavior == 2 && typeData[typeOffsets[hitSprite.type] + 12] == 4) {
					launchFromSpring(hitSprite);
				}
			}
			break;
		case 27:
			if (motion == null) {
				motion = new int[10];
			}
			physics |= 1;
			mode = 28;
			break;
		case 28:
			if ((collisionFlags & 0x100000) != 0) {
				stopMotion();
				translate(0, -256);
				physics &= ~1;
				mode = 2;
			}
			break;
		}
		if (anim == restAnim + 1 && animationLooped()) {
			setAnimation(restAnim);
		}
	}

	/**
	 * Playing restAnim + 1 marks a launch in progress, so a second contact meanwhile does nothing.
	 * A non-player sprite is first centred on the spring, unless it is behavior 2, camera-clamped
	 * (0x202), or the player is type 51.
	 */
	private void launchFromSpring(Sprite sprite) {
		if (anim == restAnim + 1) {
			return;
		}
		setAnimation(restAnim + 1);
		short launchDirection = param(0);
		short noSteering = param(1);
		Game.playSlot(15);
		if (Game.player.type != 51 && sprite.behavior != 2 && (sprite.flags & 0x202) == 0) {
			sprite.moveTo((bounds[0] + bounds[2]) / 2 << 8, (bounds[1] + bounds[3]) / 2 << 8);
		}
		sprite.stopMotion();
		if (sprite == Game.player) {
			Sprite lc1 = sprite;
			canBounce = false;
			// Player direction: 0 straight up, 1 follows the held direction keys (straight up with
			// none), 2 left, 3 right. The jump then runs in state 3 at speed 1536 with gravity
			// 307.
			switch (launchDirection) {
			case 0:
				actionParams[0] = 0;
				break;
			case 1:
				if ((inputKeys & 0x1b) == 0) {
					actionParams[0] = 0;
					break;
				}
				actionParams[0] = lc1.facingLeft ? -1 : 1;
				break;
			case 2:
				lc1.facingLeft = true;
				actionParams[0] = -1;
				break;
			case 3:
				lc1.facingLeft = false;
				actionParams[0] = 1;
				break;
			}
			actionParams[1] = 1536;
			actionParams[2] = 1536;
			actionParams[3] = 307;
			actionParams[4] = 307;
			if (lc1.type == 0) {
				actionParams[5] = 36;
			} else {
				actionParams[5] = -1;
			}
			actionParams[6] = noSteering;
			lc1.setState(3);
			launched = true;
			return;
		}
		// Other sprites go up at 1632 and, for directions 2 and 3, sideways at 1877.
		switch (launchDirection) {
		case 0:
			sprite.setSpeedLimitsX(0, 0);
			sprite.setSpeedLimitsY(-1632, 1632);
			sprite.motion[3] = -1632;
			break;
		case 2:
			sprite.setSpeedLimitsX(-1877, 1877);
			sprite.motion[2] = -1877;
			sprite.setSpeedLimitsY(-1632, 1632);
			sprite.motion[3] = -1632;
			return;
		case 3:
			sprite.setSpeedLimitsX(-1877, 1877);
			sprite.motion[2] = 1877;
			sprite.setSpeedLimitsY(-1632, 1632);
			sprite.motion[3] = -1632;
			return;
		}
	}

	/**
	 * Params 0 and 1 give width and height from the top-left at x, y. x and y then move to the
	 * bottom centre, and param 3 is replaced by its script index.
	 */
	final void initTextZone() {
		short width = param(0);
		short height = param(1);
		LemmingsLogic.setRect(bounds, x, y, x + width, y + height);
		x += width >> 1;
		y += height;
		int cueIndex = Game.indexOfScript(param(3));
		params[3] = (short) cueIndex;
		Game.rewindScript(param(3));
		mode = 2;
	}

	/**
	 * Switches between args[0] (on) and args[0] + 1 (off): on for onTicks of every onTicks +
	 * offTicks frames, shifted by phase. With 24 on, 12 off and phase 0, frames 0 to 23 of each 36
	 * are on. Bounds follow the current frame.
	 */
	final void updateHazard() {
		if (args == null) {
			args = new int[] { anim };
		}
		short onTicks = params[0];
		short offTicks = params[1];
		short phase = params[2];
		int onPhase = (Game.frameCount + phase) % (onTicks + offTicks) < onTicks ? 1 : 0;
		setAnimation(onPhase != 0 ? args[0] : args[0] + 1);
		Game.measureFrame(animation, anim, animFrame);
		bounds[0] = (short) (x + Game.clipBounds[0]);
		bounds[1] = (short) (y + Game.clipBounds[1]);
		bounds[2] = (short) (bounds[0] + Game.clipBounds[2]);
		bounds[3] = (short) (bounds[1] + Game.clipBounds[3]);
		int harmful = 1;
		// Animation 21 does no harm for its first 8 ticks.
		if (anim == 21 && animCounter < 8) {
			harmful = 0;
		}
		if (harmful != 0 && onPhase != 0 && intersects(Game.player.bounds, bounds)) {
			Game.player.knockAwayFrom(this, 1, false);
		}
	}

	/**
	 * Trap cycle: mode 0 builds its trigger area from params 0 to 3, mode 2 waits for the player,
	 * and mode 23 counts fireDelay down then spawns a shot (entity 126) with animation base + 3.
	 * Mode 9 counts rearmDelay down and then waits until the trap is off screen (visibility not 0)
	 * before arming again.
	 */
	final void updateTrap() {
		short fireDelay = params[4];
		short rearmDelay = params[5];
		if (args == null) {
			args = new int[] { anim };
		}
		int baseAnim = args[0];
		switch (mode) {
		case 0:
			bounds[0] = (short) (x + params[2]);
			bounds[1] = (short) (y + params[3]);
			bounds[2] = (short) (bounds[0] + params[0]);
			bounds[3] = (short) (bounds[1] + params[1]);
			mode = 2;
			return;
		case 2:
			setAnimation(baseAnim);
			if (intersects(bounds, Game.player.bounds)) {
				mode = 23;
				stepIndex = fireDelay;
				return;
			}
			break;
		case 9:
			setAnimation(baseAnim + 2);
			if (stepIndex-- <= 0 && visibility != 0) {
				mode = 2;
			}
			break;
		case 23:
			setAnimation(baseAnim + 1);
			// Post-decrement: a fireDelay of 3 fires on the fourth tick.
			if (stepIndex-- == 0) {
				Sprite shot;
				(shot = LemmingsLogic.createEntity(126, x, y)).setAnimation(baseAnim + 3);
				Sprite lc1 = shot;
				// The shot's bounds come from its first frame's box, given in 1/256 pixels.
				shot.animation.computeAnimFrameBounds(frameRect, lc1.anim, lc1.animFrame, 0, 0, lc1.facingLeft ? 1 : 0, 0, 0);
				int[] cc1 = frameRect;
				Sprite lc2 = lc1;
				lc1.bounds[0] = (short) ((cc1[0] >> 8) + lc2.x);
				lc2.bounds[1] = (short) ((cc1[1] >> 8) + lc2.y);
				lc2.bounds[2] = (short) ((cc1[2] >> 8) + lc2.x);
				lc2.bounds[3] = (short) ((cc1[3] >> 8) + lc2.y);
				mode = 9;
				stepIndex = rearmDelay;
				return;
			}
			break;
		}
	}

	/**
	 * Flies in the direction set by its animation (9 down, 14 right, 19 left) at 17 pixels per
	 * tick (4352). Global event 16 turns every projectile into debris.
	 */
	final void updateProjectile() {
		if (args == null) {
			args = new int[] { anim };
		}
		if (LemmingsLogic.hasGlobalEvent(16)) {
			becomeDebris(anim + 1);
			return;
		}
		switch (mode) {
		case 0:
			physics |= 0x1000000;
			physics |= 2;
			setSpeedLimitsX(-25600, 25600);
			setSpeedLimitsY(-25600, 25600);
			switch (anim) {
			case 9:
				motion[2] = 0;
				motion[3] = 4352;
				break;
			case 14:
				motion[2] = 4352;
				motion[3] = 0;
				break;
			case 19:
				motion[2] = -4352;
				motion[3] = 0;
				break;
			}
			motion[1] = 0;
			motion[0] = 0;
			mode = 9;
			return;
		case 9:
			boolean hitPlayer;
			// It stops on touching the player, landing, or hitting a wall.
			if (!(hitPlayer = intersects(bounds, Game.player.bounds)) && (collisionFlags & 0x100000) == 0
					&& (collisionFlags & 4) == 0) {
				break;
			}
			stopMotion();
			becomeDebris(anim + 1);
			if (hitPlayer) {
				Game.player.knockAwayFrom(this, 1, false);
			}
			// Projectiles with args[6] = 1 raise the boss counter args[10] up to 3, spawning
			// entity 8 each time.
			if (Game.boss != null && args.length > 6 && args[6] == 1 && Game.boss.args[10] < 3) {
				Game.boss.args[10]++;
				LemmingsLogic.createEntity(8, x, y);
			}
			break;
		}
	}

	/**
	 * Size portal. Mode 2 waits for a touch. Mode 19 steers to 54 pixels above the player at up to
	 * 6 pixels per tick, then becomes the player's target. Mode 23 counts down and then restores
	 * the player's scale saved in args[0].
	 */
	final void updatePortal() {
		short rearmTime = params[2];
		switch (mode) {
		case 0:
			mode = 2;
			return;
		case 2:
			if (intersects(bounds, Game.player.bounds)) {
				activatePortal();
				return;
			}
			break;
		case 19:
			if (x > Game.player.x) {
				int gapX = x - Game.player.x << 8;
				motion[2] = -Math.min(1536, gapX);
			} else {
				int gapX = Game.player.x - x << 8;
				motion[2] = Math.min(1536, gapX);
			}
			int targetY = Game.player.y - 54;
			if (y > targetY) {
				int gapY = y - targetY << 8;
				motion[3] = -Math.min(1536, gapY);
			} else {
				int gapY = targetY - y << 8;
				motion[3] = Math.min(1536, gapY);
			}
			if (motion[2] == 0 && motion[3] == 0) {
				stopMotion();
				Game.player.target = this;
				Game.player.setAnimation(60);
				mode = 2;
			}
			break;
		case 23:
			if (stepIndex > 0) {
				// Seconds rounded up at 12 ticks per second: 25 ticks is 2083 ms, shown as 3.
				countdownSeconds = (stepIndex * 1000 / 12 + 999) / 1000;
			} else {
				countdownSeconds = 0;
			}
			setAnimation(1);
			if (--stepIndex == 0) {
				Game.startResize(Game.player, args[0], 10);
				Game.playSlot(36);
				if (rearmTime == -1) {
					Game.removeSprite(this);
				}
			}
			// The count runs on into negatives, and the portal rearms at minus the rearm time in
			// ticks: 2000 ms gives 24, so at -24.
			if (rearmTime != -1 && stepIndex == -((rearmTime * 12 + 500) / 1000)) {
				setAnimation(0);
				mode = 2;
				return;
			}
			break;
		}
	}

	/**
	 * The duration is params[1] ms at 12 ticks per second, rounded: 1000 ms gives 12 ticks. Saves
	 * the player's scale, then resizes both active entities to params[0].
	 */
	private void activatePortal() {
		short size = params[0];
		int ticks = (params[1] * 12 + 500) / 1000;
		mode = 23;
		stepIndex = ticks;
		args = new int[] { Game.player.scale };
		for (int i1 = 0; i1 < 2; i1++) {
			if (Game.activeEntities[i1] != null) {
				Game.startResize(Game.activeEntities[i1], size, 10);
			}
		}
	}

	/**
	 * Warp: touching it sends the player into state 28. A rearm time of -1 removes the warp;
	 * otherwise it counts up and rearms after that many milliseconds in ticks.
	 */
	final void updateWarp() {
		short rearmTime = params[0];
		switch (mode) {
		case 0:
			mode = 2;
			return;
		case 2:
			if (intersects(bounds, Game.player.bounds)) {
				actionParams[0] = 0;
				Game.player.setState(28);
				if (rearmTime == -1) {
					Game.removeSprite(this);
					return;
				}
				stepIndex = 0;
				mode = 23;
				return;
			}
			break;
		case 19:
			if (x > Game.player.x) {
				int gapX = x - Game.player.x << 8;
				motion[2] = -Math.min(1536, gapX);
			} else {
				int gapX = Game.player.x - x << 8;
				motion[2] = Math.min(1536, gapX);
			}
			int targetY = Game.player.y - 54;
			if (y > targetY) {
				int gapY = y - targetY << 8;
				motion[3] = -Math.min(1536, gapY);
			} else {
				int gapY = targetY - y << 8;
				motion[3] = Math.min(1536, gapY);
			}
			if (motion[2] == 0 && motion[3] == 0) {
				stopMotion();
				Game.player.target = this;
				Game.player.setAnimation(60);
				mode = 2;
			}
			break;
		case 23:
			setAnimation(1);
			stepIndex++;
			if (rearmTime != -1 && stepIndex == (rearmTime * 12 + 500) / 1000) {
				setAnimation(0);
				mode = 2;
				return;
			}
			break;
		}
	}

	/**
	 * Chest. Mode 0 resolves its item and hitbox, and goes straight to the opened mode 37 (no
	 * contact, animation 2) when the item was already taken. Mode 2 offers itself as a target
	 * while the player is in the hitbox and shows the prompt; a ground-pound event 0x20000 opens
	 * it through player state 18. Mode 6 plays the opening.
	 */
	final void updateChest() {
		switch (mode) {
		case 0:
			stopMotion();
			int itemIndex;
			if ((itemIndex = LemmingsLogic.findItemIndex(param(0))) > -1) {
				params[0] = (short) itemIndex;
			}
			setHitbox(param(3), param(4), param(1), param(2));
			if (itemIndex >= 0) {
				int itemType = LemmingsLogic.getItemType(itemIndex);
				int itemSubtype = LemmingsLogic.getItemSubtype(itemIndex);
				// Type 6 items are checked against counter 1's bit mask, one bit per subtype.
				if (itemType == 6 && (Game.getCounter(1) & 1 << itemSubtype) != 0) {
					physics &= ~4;
					setAnimation(2);
					mode = 37;
					return;
				}
			}
			if (itemIndex >= 0 && !Game.isEntryActive(Game.spawnNibbles, itemIndex, -1)) {
				physics &= ~4;
				setAnimation(2);
				mode = 37;
				return;
			}
			mode = 2;
			return;
		case 2:
			if ((events & 0x20000) != 0) {
				offerTarget(this, 2);
				interactType = nearestType;
				interactTarget = nearestTarget;
				Game.player.setState(18);
				physics &= ~4;
			}
			if (intersects(hitbox, Game.player.bounds)) {
				if (cursorSprite == null && ((Game.options & 1) == 0 ? 1 : 0) != 0) {
					cursorSprite = spawnEffect(Game.getSheet(14, 2), 12, x, this.y - 65, 1, 0, 0);
				}
				offerTarget(this, 2);
				return;
			}
			if (cursorSprite != null) {
				cursorSprite.release();
				cursorSprite = null;
				return;
			}
			break;
		case 6:
			short item;
			// On tick 2 of the opening the loot appears 24 pixels above the chest's y, in mode 19
			// with speed limits of 6 pixels per tick.
			if (animCounter == 2 && (item = param(0)) >= 0 && Game.isEntryActive(Game.spawnNibbles, item, -1)) {
				int itemType = LemmingsLogic.getItemType(item);
				int itemSubtype = LemmingsLogic.getItemSubtype(item);
				Sprite loot = LemmingsLogic.createEntity(itemType, x, this.y - 24);
				if (itemType == 2 && itemSubtype == 4) {
					loot.params[1] = 4;
					loot.params[2] = (short) LemmingsLogic.getItemSheet(item);
					loot.animation = Game.objects[loot.params[2]];
					loot.setAnimation(itemAnimation(item));
				}
				loot.saveKey = 0x2000000 | item & 0xffffff;
				if (loot.motion == null) {
					loot.motion = new int[10];
				}
				loot.setSpeedLimitsX(-1536, 1536);
				loot.setSpeedLimitsY(-1536, 1536);
				loot.mode = 19;
			}
			// When the opening ends, the chest's state is recorded with setStateNibble and it
			// switches to mode 37.
			if (animationLooped()) {
				Game.setStateNibble(saveKey, 1, false);
				physics &= ~4;
				setAnimation(2);
				mode = 37;
			}
			break;
		}
	}

	/**
	 * Aims at a waypoint at speed pixels per tick with the offset normalised: 30 right and 40 down
	 * at speed 2 gives (307, 409), that is 1.2 and 1.6 pixels. Action 9 sets an animation; action
	 * 10 stores a new speed in params[2] and heads on to the next waypoint at once.
	 */
	private void headToWaypoint(int index, int speed) {
		int offset = index * 5;
		short targetX = waypointData[offset];
		short targetY = waypointData[offset + 1];
		short action;
		if ((action = waypointData[offset + 3]) == 9) {
			setAnimation(waypointData[offset + 4]);
		} else if (action == 10) {
			params[2] = waypointData[offset + 4];
			headToWaypoint(LemmingsLogic.findWaypointIndex(waypointData[index * 5 + 2]), params[2]);
			return;
		}
		setSpeedLimitsY(-(speed << 8), speed << 8);
		setSpeedLimitsX(-(speed << 8), speed << 8);
		motion[2] = targetX - x << 8;
		motion[3] = targetY - y << 8;
		int length;
		if ((length = (int) Game.isqrtLong((long) motion[2] * motion[2] + (long) motion[3] * motion[3])) != 0) {
			motion[2] = (int) (((long) (speed * motion[2]) << 8) / length);
			motion[3] = (int) (((long) (speed * motion[3]) << 8) / length);
		}
	}

	/**
	 * Waypoint platform: params are first waypoint id, anchor id, speed and touch damage.
	 */
	final void updatePlatform() {
		short firstWaypoint = params[0];
		short anchorId = params[1];
		short speed = params[2];
		short touchDamage = params[3];
		switch (mode) {
		case 0: {
			this.waypointIndex = LemmingsLogic.findWaypointIndex(firstWaypoint);
			int anchorSlot;
			// The anchor's starting position is kept in args so later moves can be measured.
			if (anchorId != -1 && args == null && (anchorSlot = Game.findEntitySlot(anchorId)) >= 0) {
				Sprite anchor = Game.activeSprites[anchorSlot];
				args = new int[] { anchor.x, anchor.y };
			}
			if (type != 146) {
				physics = 16777220;
			}
			headToWaypoint(this.waypointIndex, speed);
			mode = 2;
			return;
		}
		case 2: {
			int anchorSlot;
			// carries the path along when the anchor object moves
			if (anchorId != -1 && (anchorSlot = Game.findEntitySlot(anchorId)) >= 0) {
				Sprite anchor;
				int dx = (anchor = Game.activeSprites[anchorSlot]).x - args[0];
				int dy = anchor.y - args[1];
				if (dx != 0 || dy != 0) {
					translate(dx << 8, dy << 8);
					int node = this.waypointIndex;
					int offset;
					// Follows the next links until back at the current waypoint, so the path must
					// be a closed cycle for this loop to end.
					do {
						offset = node * 5;
						waypointData[offset] += dx;
						waypointData[offset + 1] += dy;
					} while ((node = LemmingsLogic.findWaypointIndex(waypointData[offset + 2])) != this.waypointIndex);
					args[0] = anchor.x;
					args[1] = anchor.y;
				}
			}
			// A stopped platform (no waypoint) hurts for 1, a moving one for touchDamage.
			int stopped = this.waypointIndex == -1 ? 1 : 0;
			// On arrival the next id is read and mapped to an index; -1 ends the path and stops
			// the platform.
			if (this.waypointIndex != -1 && stepToWaypoint(this.waypointIndex)) {
				this.waypointIndex = waypointData[this.waypointIndex * 5 + 2];
				if (this.waypointIndex != -1) {
					this.waypointIndex = LemmingsLogic.findWaypointIndex(this.waypointIndex);
					headToWaypoint(this.waypointIndex, speed);
				} else {
					motion[3] = 0;
					motion[2] = 0;
				}
			}
			if (intersects(bounds, Game.player.bounds)) {
				Game.player.knockAwayFrom(this, stopped == 0 ? touchDamage : 1, false);
			}
			break;
		}
		}
	}

	/**
	 * args[1] holds the angle from params[9], which rotatedAnim turns into one of eight animation
	 * sets.
	 */
	final void initRotator() {
		if (mode == 0) {
			mode = 2;
			args = new int[] { 0, params[9] };
			playRotated(0, 0, false);
		}
	}

	/**
	 * Hides for ticks, then reappears in place: the -1 position tells respawn not to move it.
	 */
	final void hideFor(int ticks) {
		saveRespawn(-1, -1, -1);
		hide();
		respawnData[0] = ticks;
	}

	/**
	 * Clears 0x20 and 0x80; without 0x80 resolveCollisions ignores contact with it.
	 */
	public final void hide() {
		flags &= ~0x20;
		flags &= ~0x80;
	}

	/**
	 * When a position was saved, restores place, animation, scale and facing and clears motion.
	 * Type 7 comes back falling under gravity in mode 28.
	 */
	public final void respawn() {
		flags |= 0x20;
		flags |= 0x80;
		Sprite lc = this;
		if (respawnData[1] != -1) {
			moveTo(lc.respawnData[1] << 8, lc.respawnData[2] << 8);
			setAnimation(lc.respawnData[3]);
			scale = lc.respawnData[6];
			facingLeft = lc.respawnData[5] != 0;
			setFacingLeft(facingLeft);
			stopMotion();
			mode = 0;
			physics = 0;
		}
		if (lc.respawnData != null) {
			lc.respawnData[0] = -1;
		}
		if (type == 7) {
			if (motion == null) {
				motion = new int[10];
			}
			physics = 16777217;
			mode = 28;
		}
	}

	/**
	 * True while respawning, in a timed mode 8, or while it is the current action target or
	 * nearest target.
	 */
	final boolean isPersistent() {
		if (respawnData != null && respawnData[0] >= 0 || behavior != 6 && mode == 8 && timer > 0
				|| this == interactTarget || this == nearestTarget) {
			return true;
		}
		return false;
	}

	final void setFacingLeft(boolean left) {
		this.facingLeft = left;
		if (this.facingLeft) {
			drawFlags |= 1;
			return;
		}
		drawFlags &= ~1;
	}

	final short param(int index) {
		return params[index];
	}

	/**
	 * Grows bounds toward width by height scaled by scale percent, keeping bottom and centre; the
	 * width is rounded up to even so both sides grow alike. 18 wide at scale 150 gives 27, made
	 * 28: 10 more, 5 per side. For the player, pushOut first moves it away from walls in both
	 * directions.
	 */
	final void resize(int width, int height) {
		int scaledWidth = width * scale / 100;
		int scaledHeight = height * scale / 100;
		int growX = scaledWidth + scaledWidth % 2 - (bounds[2] - bounds[0]);
		int growY = scaledHeight - (bounds[3] - bounds[1]);
		if (behavior == 0 && bounds[2] - bounds[0] != 0) {
			if (growX > 0 && growY > 0) {
				pushOut(growX >> 1 << 8, -growY << 8);
				pushOut(-(growX >> 1) << 8, -growY << 8);
			} else if (growX > 0) {
				pushOut(growX >> 1 << 8, 0);
				pushOut(-(growX >> 1) << 8, 0);
			} else if (growY > 0) {
				pushOut(0, -growY << 8);
			}
		}
		bounds[0] -= (short) (growX >> 1);
		bounds[1] -= (short) growY;
		bounds[2] += (short) (growX >> 1);
	}

	/**
	 * Pose sizes before scaling. Type 0: pose 0 is 18 by 44, 1 is 18 by 30, 2 is 18 by 25, 3 is 58
	 * by 14, 4 is 19 by 12. Type 113 has its own set.
	 */
	final void applyPose(int pose) {
		if (type == 0) {
			switch (pose) {
			case 0:
				resize(18, 44);
				return;
			case 1:
				resize(18, 30);
				return;
			case 2:
				resize(18, 25);
				return;
			case 3:
				resize(58, 14);
				return;
			case 4:
				resize(19, 12);
				break;
			}
			return;
		}
		if (type == 113) {
			switch (pose) {
			case 0:
				resize(17, 25);
				return;
			case 1:
				resize(25, 16);
				return;
			case 2:
				resize(40, 15);
				return;
			case 3:
				resize(40, 15);
				return;
			case 4:
				resize(19, 12);
				break;
			}
		}
	}

	/**
	 * Offsets are given for the sprite's own art direction (flags bit 1); when facing differs, the
	 * box is mirrored about x, so dx 10 and width 20 become -30, spanning x - 30 to x - 10. The
	 * box sits 3 pixels higher than dy.
	 */
	final void setHitbox(int dx, int dy, int width, int height) {
		if (hitbox == null) {
			hitbox = new short[4];
		}
		if (facingLeft != ((flags & 1) != 0)) {
			dx = -width - dx;
		}
		hitbox[0] = (short) (x + dx);
		hitbox[1] = (short) (y + dy - 3);
		hitbox[2] = (short) (hitbox[0] + width);
		hitbox[3] = (short) (hitbox[1] + height);
	}

	/**
	 * Fixed 50 by 38 box in front of x, ending 3 pixels above y.
	 */
	final void setAttackHitbox(int width, int height, int i2) {
		if (hitbox == null) {
			hitbox = new short[4];
		}
		int offsetX = 0;
		if (facingLeft) {
			offsetX = 50;
		}
		hitbox[0] = (short) (x - offsetX);
		hitbox[1] = (short) (y - 38 - 3);
		hitbox[2] = (short) (hitbox[0] + 50);
		hitbox[3] = (short) (hitbox[1] + 38);
	}

	/**
	 * Inclusive test: rectangles sharing only an edge intersect.
	 */
	static boolean intersects(short[] a, short[] b) {
		short[] ss2 = b;
		short[] ss3 = a;
		if (a[0] > ss2[2]) {
			return false;
		}
		if (ss3[2] < ss2[0]) {
			return false;
		}
		if (ss3[1] > ss2[3]) {
			return false;
		}
		if (ss3[3] < ss2[1]) {
			return false;
		}
		return true;
	}

	/**
	 * Pushes away from source by the horizontal overlap plus 10 pixels (20 in water). Half widths
	 * 9 and 12 at 15 apart overlap by 6, so the push is 6 * 256 + 2560 = 4096, 16 pixels. In water
	 * a vertical push is added the same way, and an axis within 5 pixels of the source gets none.
	 */
	final boolean knockAwayFrom(Sprite source, int amount, boolean force) {
		Sprite lc1 = source;
		Sprite lc2 = this;
		int dx = x - lc1.x;
		int pushX = (((lc2.bounds[2] - lc2.bounds[0] >> 1) + (lc1.bounds[2] - lc1.bounds[0] >> 1)
				- Math.abs(dx)) << 8) + (inWater ? 5120 : 2560);
		if (x <= source.x) {
			pushX = -pushX;
		}
		int pushY = 0;
		if (inWater) {
			Sprite lc3 = source;
			Sprite lc4 = this;
			int dy = y - lc3.y;
			int height = lc4.bounds[3] - lc4.bounds[1];
			int sourceHeight = lc3.bounds[3] - lc3.bounds[1];
			int overlapY = 0;
			if (dy > 0) {
				overlapY = height - Math.abs(dy);
			} else if (dy < 0) {
				overlapY = Math.abs(dy) - sourceHeight;
			}
			pushY = (overlapY << 8) + 5120;
			if (y <= source.y) {
				pushY = -pushY;
			}
			if (Math.abs(x - source.x) <= 5) {
				pushX = 0;
			}
			if (Math.abs(y - source.y) <= 5) {
				pushY = 0;
			}
		}
		return knockBack(pushX, pushY, amount, force);
	}

	/**
	 * Ignored in state 9 or at zero health, and returns true in every other case. A hit while
	 * invulnerable does nothing unless force. Otherwise damage is dealt and the player enters
	 * state 9 aiming at the pushed position, going on to state 4 when there is no room to stand;
	 * state 34 only plays animation 9.
	 */
	final boolean knockBack(int pushX, int pushY, int amount, boolean force) {
		if (playerState != 9 && Game.getCounter(3) > 0) {
			if (!isInvulnerable() || force) {
				Game.vibrate(500);
				applyDamage(amount, 32);
				if (playerState == 34) {
					playAnimation(9, 70, false);
					Game.playSlot(28);
				} else {
					actionParams[0] = motion[4] + pushX;
					if (inWater) {
						actionParams[1] = 34;
						actionParams[2] = 13;
						actionParams[3] = motion[5] + pushY;
					} else {
						actionParams[1] = stateAnims[9];
						actionParams[2] = hasCeilingRoom() ? 0 : 4;
						actionParams[3] = motion[5];
					}
					setState(9);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Subtracts the difficulty-adjusted amount from health and gives 32 ticks of invulnerability
	 * through the player's timer; nothing happens while invulnerable or for 0.
	 */
	static void applyDamage(int amount, int blinkTicks) {
		int i3 = amount;
		if (!isInvulnerable() && i3 != 0) {
			Game.player.timer = 32;
			Game.setCounter(3, Game.getCounter(3) - Game.adjustForDifficulty(i3, true), false);
		}
	}

	/**
	 * True if any bit of mask was pending; those bits are cleared.
	 */
	final boolean consumeEvent(int mask) {
		if ((events & mask) != 0) {
			events &= ~mask;
			return true;
		}
		return false;
	}

	final void kill() {
		if (Game.getCounter(3) > 0) {
			Game.setCounter(3, 0, false);
			Game.vibrate(500);
			die();
		}
	}

	/**
	 * For the player: zero health and counter 2, stop moving, and let Game handle the death; with
	 * behavior 0 it also plays the death transition (animation 34 in water, 7 otherwise). Other
	 * sprites only switch to mode 1.
	 */
	final void die() {
		if (Game.player == this) {
			Game.setCounter(3, 0, false);
			setSpeedLimitsX(0, 0);
			setSpeedLimitsY(0, 0);
			stopMotion();
			driftOnLanding = false;
			Game.setCounter(2, 0, false);
			Game.setCameraTarget(-1);
			Game.playSlot(9);
			if (behavior == 0) {
				Game.vibrate(500);
				transitionAnim = inWater ? 34 : 7;
				transitionNext = 16777234;
				setState(19);
				globalEvents |= 2;
				Game.player.timer = 32;
				Game.pendingStatus = -1;
			}
			flags &= ~0x202;
			Game.onPlayerDeath();
			return;
		}
		mode = 1;
	}

	/**
	 * Distance class of a box from the camera centre, measured from the box's nearest edge: 0
	 * within 138 by 147, 1 within the type's range (offsets 0 and 1), 2 within that range plus 44
	 * by 48, 3 beyond. Flag 0x40000 ignores the vertical distance. A box 20 wide centred 200
	 * pixels right of the camera is 190 away, so it is not 0.
	 */
	public static int visibilityLevel(int entityType, short[] box, int entityFlags, int entityLayer) {
		short[] ss1 = box;
		int i5 = entityType;
		int halfWidth = ss1[2] - ss1[0] >> 1;
		int halfHeight = ss1[3] - ss1[1] >> 1;
		int centerX = ss1[0] + halfWidth;
		int centerY = ss1[1] + halfHeight;
		int distanceX = Game.cameraX - centerX;
		int distanceY = Game.cameraY - centerY;
		if (distanceX < 0) {
			distanceX = -distanceX;
		}
		if (distanceY < 0) {
			distanceY = -distanceY;
		}
		int rangeX = typeData[typeOffsets[i5]];
		int rangeY = typeData[typeOffsets[i5] + 1];
		int farX = rangeX + 44;
		int farY = rangeY + 48;
		int ignoreY = (entityFlags & 0x40000) != 0 ? 1 : 0;
		int gapX = distanceX - halfWidth;
		int gapY = distanceY - halfHeight;
		if (gapX < farX && (ignoreY != 0 || gapY < farY)) {
			if (gapX < 138 && (ignoreY != 0 || gapY < 147)) {
				return 0;
			}
			if (gapX < rangeX && (ignoreY != 0 || gapY < rangeY)) {
				return 1;
			}
			return 2;
		}
		return 3;
	}

	/**
	 * Sprites with flag 0x400 count as visible when any part lies within x 0 to 176 and y 26 to
	 * 220. Others use the bands of visibilityLevel without level 2, measuring behavior 6 sprites
	 * from their hitbox when they have one.
	 */
	final void updateVisibility() {
		int visible;
		if ((flags & 0x400) != 0) {
			int width = bounds[2] - bounds[0];
			int height = bounds[3] - bounds[1];
			visible = x + (width >> 1) > 0 && x - (width >> 1) < 176 && y > 26 && y - height < 220 ? 1 : 0;
			visibility = visible != 0 ? 0 : 3;
		} else {
			short[] box;
			int halfWidth = (box = behavior == 6 && hitbox != null ? hitbox : bounds)[2] - box[0] >> 1;
			int halfHeight = box[3] - box[1] >> 1;
			int centerX = box[0] + halfWidth;
			int centerY = box[1] + halfHeight;
			int distanceX = Game.cameraX - centerX;
			int distanceY = Game.cameraY - centerY;
			if (distanceX < 0) {
				distanceX = -distanceX;
			}
			if (distanceY < 0) {
				distanceY = -distanceY;
			}
			visible = distanceX < halfWidth + 138 ? 1 : 0;
			if ((flags & 0x40000) == 0) {
				visible = visible != 0 && distanceY < halfHeight + 147 ? 1 : 0;
			}
			int rangeX = typeData[typeOffsets[type]];
			int rangeY = typeData[typeOffsets[type] + 1];
			if (visible == 0 && (rangeX > 138 || rangeY > 147)) {
				int near = distanceX < rangeX + halfWidth ? 1 : 0;
				if ((flags & 0x40000) == 0) {
					near = near != 0 && distanceY < rangeY + halfHeight ? 1 : 0;
				}
				visibility = near != 0 ? 1 : 3;
			} else {
				visibility = visible != 0 ? 0 : 3;
			}
		}
	}

	static void copyRect(short[] from, short[] to) {
		to[0] = from[0];
		to[1] = from[1];
		to[2] = from[2];
		to[3] = from[3];
	}

	/**
	 * Script commands with three arguments. Command 0 places the sprite at pixel (first, second)
	 * and puts the player back to idle. Command 1 pushes with acceleration first * 256 for second
	 * ticks in mode 31.
	 */
	final void runCommand(int command, int first, int second, int argCount) {
		if (argCount == 3) {
			switch (command) {
			case 0: {
				Game.checkpointTimer = 0;
				Sprite lc = this;
				moveTo(first << 8, second << 8);
				if (lc == Game.player) {
					Game.player.resetPose();
					lc.setState(0);
				}
				return;
			}
			case 1: {
				short ticks = (short) second;
				short push = (short) first;
				Sprite lc = this;
				motion[0] = push << 8;
				lc.setSpeedLimitsX(-25600, 25600);
				lc.timer = ticks;
				lc.mode = 31;
				break;
			}
			}
		}
	}

	/**
	 * Appends a zone and returns its index; zones are read back through zoneRect, which loadZone
	 * overwrites on each call.
	 */
	static int addZone(int left, int top, int width, int height, int zoneId) {
		int offset = zoneCount << 2;
		zoneRects[offset] = (short) left;
		zoneRects[offset + 1] = (short) top;
		zoneRects[offset + 2] = (short) width;
		zoneRects[offset + 3] = (short) height;
		zoneIds[zoneCount] = zoneId;
		return zoneCount++;
	}

	static void loadZone(int index) {
		int offset = index << 2;
		for (int i3 = 0; i3 < 4; i3++) {
			zoneRect[i3] = zoneRects[offset + i3];
		}
	}

	static int zoneLeft(int index) {
		loadZone(index);
		return zoneRect[0];
	}

	static int zoneTop(int index) {
		loadZone(index);
		return zoneRect[1];
	}

	static int zoneWidth(int index) {
		loadZone(index);
		return zoneRect[2];
	}

	static int zoneHeight(int index) {
		loadZone(index);
		return zoneRect[3];
	}

	/**
	 * Ids of 0 or below never match.
	 */
	static int findZone(int zoneId) {
		if (zoneId > 0) {
			for (int i2 = 0; i2 < zoneCount; i2++) {
				if (zoneIds[i2] == zoneId) {
					return i2;
				}
			}
		}
		return -1;
	}

	/**
	 * Appends a nine-short item record, counts the item with Game, and remembers the sprite id of
	 * type 2 subtype 4 items in keyItemSpriteId.
	 */
	static int addItem(short itemX, short itemY, short nextId, short itemType, short subtype, short spriteId, short s6, short s7, short animId,
			short itemId) {
		short s14 = spriteId;
		short s15 = subtype;
		short s16 = itemType;
		int offset = itemCount * 9;
		itemData[offset] = itemX;
		itemData[offset + 1] = itemY;
		itemData[offset + 2] = nextId;
		itemData[offset + 3] = s16;
		itemData[offset + 4] = s15;
		itemData[offset + 5] = s14;
		itemData[offset + 6] = s6;
		itemData[offset + 7] = s7;
		itemData[offset + 8] = animId;
		Game.countItem(s16, s15);
		if (s16 == 2 && s15 == 4) {
			keyItemSpriteId = s14;
		}
		itemIds[itemCount] = itemId;
		return itemCount++;
	}

	private static int itemAnimation(int index) {
		return itemData[index * 9 + 8];
	}

	/**
	 * Appends a waypoint record; a next id of -1 ends a path.
	 */
	static int addWaypoint(int pointX, int pointY, int nextId, int action, int actionValue, int waypointId) {
		int offset = waypointCount * 5;
		waypointData[offset] = (short) pointX;
		waypointData[offset + 1] = (short) pointY;
		waypointData[offset + 2] = (short) nextId;
		waypointData[offset + 3] = (short) action;
		waypointData[offset + 4] = (short) actionValue;
		waypointIds[waypointCount] = (short) waypointId;
		return waypointCount++;
	}

	static void loadWaypoint(int index) {
		int offset = index * 5;
		for (int i4 = 0; i4 < 5; i4++) {
			waypoint[i4] = waypointData[offset + i4];
		}
	}

	/**
	 * An out-of-range index leaves -1.
	 */
	final void setWaypoint(int index) {
		this.waypointIndex = -1;
		if (index >= 0 && index < waypointCount) {
			this.waypointIndex = index;
		}
	}

	/**
	 * Predicts the next position as position plus velocity. On the dominant axis (vertical only
	 * for sprites without bit 1), if that would pass the target the velocity is set so the next
	 * step lands exactly on it, subtracting the acceleration that applyAcceleration adds first.
	 * Arrival is reported only when the pixel position equals the target.
	 */
	final boolean stepToWaypoint(int index) {
		loadWaypoint(index);
		int targetX = waypoint[0] << 8;
		int targetY = waypoint[1] << 8;
		int i3 = targetX;
		Sprite lc = this;
		int remainingX = i3 - (lc.motion[4] + lc.motion[2]);
		int remainingY = targetY - (lc.motion[5] + lc.motion[3]);
		int overshoot;
		if (Math.abs(remainingX) < Math.abs(remainingY) && (lc.physics & 1) == 0) {
			overshoot = lc.motion[3] > 0 && remainingY < 0 || lc.motion[3] < 0 && remainingY > 0 ? 1 : 0;
		} else {
			overshoot = lc.motion[2] > 0 && remainingX < 0 || lc.motion[2] < 0 && remainingX > 0 ? 1 : 0;
		}
		if (overshoot != 0) {
			lc.motion[2] = i3 - lc.motion[4] - lc.motion[0];
			lc.motion[3] = targetY - lc.motion[5] - lc.motion[1];
		}
		if (lc.x << 8 == i3 && lc.y << 8 == targetY) {
			return true;
		}
		return false;
	}

	/**
	 * The same overshoot check on one axis (speed 2 or 3 with position 4 or 5). With snap the
	 * velocity is trimmed to end on goal; without it an overshoot already counts as done. Zero
	 * speed counts as done.
	 */
	final boolean approach(int goal, int speedIndex, int positionIndex, boolean snap) {
		if (motion[speedIndex] == 0) {
			return true;
		}
		int accelIndex = speedIndex == 2 ? 0 : 1;
		int nextPosition = motion[positionIndex] + motion[speedIndex] + motion[accelIndex];
		if (motion[speedIndex] < 0 && nextPosition < goal || motion[speedIndex] > 0 && nextPosition > goal) {
			if (!snap) {
				return true;
			}
			motion[speedIndex] = goal - motion[positionIndex] - motion[accelIndex];
		}
		if (goal == motion[positionIndex]) {
			return true;
		}
		return false;
	}

	static int waypointNext() {
		return waypoint[2];
	}

	/**
	 * After a fall the player drifts (state 16 at 1536) when driftOnLanding is set, else stands.
	 */
	static void land() {
		if (driftOnLanding) {
			actionParams[0] = 1536;
			Game.player.setState(16);
			return;
		}
		Game.player.setState(0);
	}

	/**
	 * Speed is pinned by equal limits; taps of one key group slow it by 4 pixels per tick and the
	 * other group speeds it up.
	 */
	final void stateDrift(int phase) {
		if (phase == 1) {
			int speed = actionParams[0];
			if ((Game.keysTapped & 0x1090) != 0) {
				speed -= 1024;
			} else if ((Game.keysTapped & 0x2240) != 0) {
				speed += 1024;
			}
			setSpeedLimitsX(speed, speed);
			return;
		}
		if (phase == 0) {
			facingLeft = actionParams[0] < 0;
			setSpeedLimitsX(actionParams[0], actionParams[0]);
		}
	}

	/**
	 * Enters state 10 with actionParams[0] = stateParam, flying up at speedY and sideways at
	 * speedX with drag dragX against it. The limits allow only 0 to speedX in the flight
	 * direction, so the drag cannot reverse it. Vertical acceleration is 512.
	 */
	final void startKnockback(int side, int stateParam, int speedX, int speedY, int dragX, int gravity) {
		if (Game.getCounter(3) <= 0) {
			return;
		}
		actionParams[0] = stateParam;
		setState(10);
		if (side == -1) {
			motion[2] = -speedX;
			motion[0] = dragX;
			setSpeedLimitsX(-speedX, 0);
		} else {
			motion[2] = speedX;
			motion[0] = -dragX;
			setSpeedLimitsX(0, speedX);
		}
		motion[3] = -speedY;
		motion[1] = 512;
		setSpeedLimitsY(-speedY, speedY);
	}

	/**
	 * Shows the animation in actionParams[0] until landing.
	 */
	final void stateCustomAnim(int phase) {
		if (phase == 1) {
			if ((collisionFlags & 0x100000) != 0) {
				land();
				return;
			}
		} else {
			if (phase == 0) {
				setAnimation(actionParams[0]);
				resetPose();
				interactType = 7;
				interactTarget = null;
				return;
			}
			if (phase == 2) {
				stopMotion();
			}
		}
	}

	/**
	 * Stands up through a transition (animation 14) once there is room and key 0x40 is held;
	 * otherwise allows a slide or a drop.
	 */
	final void stateCrouch(int phase) {
		if (phase == 1) {
			Sprite lc = this;
			int stoodUp;
			if (hasCeilingRoom() && (inputKeys & 0x40) != 0) {
				lc.applyPose(0);
				transitionAnim = 14;
				transitionNext = 0;
				lc.setState(19);
				stoodUp = 1;
			} else {
				stoodUp = 0;
			}
			if (stoodUp != 0) {
				Game.rumble();
				return;
			}
			if (checkSideSlide()) {
				return;
			}
			if (checkDropOrSlide(false, false)) {
				return;
			}
		} else if (phase == 0) {
			stopMotion();
			resetPose();
		}
	}

	/**
	 * Run: lasts at least actionParams[0] ticks (10) before skidding in state 6. Over tiles with
	 * flag 0x1000000 the speed builds by 469 per tick up to 11 pixels per tick (2816); elsewhere
	 * it is 2816 at once. Event 1 bounces the runner back at 234 and keeps the run going for at
	 * least 4 more ticks, and a wall knocks the player back.
	 */
	final void stateRun(int phase) {
		if (phase == 1) {
			if (checkFalling()) {
				return;
			}
			Sprite lc = this;
			int comboStarted;
			if ((inputKeys & 0x80) != 0 && lc.type != 51 && lc.facingTarget()) {
				interactType = nearestType;
				interactTarget = nearestTarget;
				lc.startCombo();
				comboStarted = 1;
			} else {
				comboStarted = 0;
			}
			if (comboStarted != 0) {
				return;
			}
			if (checkDropOrSlide(false, false)) {
				return;
			}
			if ((inputKeys & 0x80) == 0 && (inputKeys & 0x100) != 0) {
				setState(6);
				return;
			}
			if (jumpPressed()) {
				startLongJump(41, 99);
				return;
			}
			if (stateTicks >= actionParams[0]) {
				setState(6);
				return;
			}
			int speed;
			if ((tileFlagsBelow(0) & 0x1000000) != 0) {
				if ((speed = (facingLeft ? -469 : 469) + motion[2]) > 2816) {
					speed = 2816;
				}
				if (speed < -2816) {
					speed = -2816;
				}
			} else {
				speed = facingLeft ? -2816 : 2816;
			}
			if (consumeEvent(1)) {
				Game.player.setAnimation(4);
				int endTick = stateTicks + 4;
				if (actionParams[0] < endTick) {
					actionParams[0] = endTick;
				}
				speed = facingLeft ? 234 : -234;
				flags &= ~0x40;
			}
			setSpeedLimitsX(speed, speed);
			int anchorShift;
			// During step scrolling the minimum speed rises by the camera anchor's step so the
			// runner keeps up.
			if (Game.isStepScrolling() && (anchorShift = Game.anchorStepX) > 0) {
				setSpeedLimitsX(motion[6] + (anchorShift << 8), motion[7]);
			}
			if (hitWall()) {
				startKnockback(facingLeft ? 1 : -1, 16, 512, 2560, 0, 512);
				return;
			}
		} else if (phase == 0) {
			actionParams[0] = 10;
			consumeEvent(1);
			int speed;
			if ((tileFlagsBelow(0) & 0x1000000) != 0) {
				if ((speed = (facingLeft ? -469 : 469) + motion[2]) > 2816) {
					speed = 2816;
				}
				if (speed < -2816) {
					speed = -2816;
				}
			} else {
				speed = facingLeft ? -2816 : 2816;
			}
			setSpeedLimitsX(speed, speed);
			applyPose(0);
		}
	}

	/**
	 * Key 0x200 starts a ground pound (state 7). On landing the player runs with direction keys,
	 * stands when still, or skids with speed clamped to 1 pixel per tick.
	 */
	final void stateFall(int phase) {
		if (phase == 1) {
			int pounded;
			if ((inputKeys & 0x200) != 0 && type != 51) {
				setState(7);
				pounded = 1;
			} else {
				pounded = 0;
			}
			if (pounded != 0) {
				return;
			}
			if (steer(1642, 1642, false, true)) {
				motion[0] = facingLeft ? -234 : 234;
			}
			if ((collisionFlags & 0x100000) != 0) {
				if (!turnAround() && (inputKeys & 3) != 0) {
					setState(1);
					return;
				}
				if (motion[2] == 0) {
					setSpeedLimitsX(0, 0);
					setState(0);
					return;
				}
				motion[2] = Game.clamp(motion[2], -256, 256);
				setState(6);
				return;
			}
		} else {
			if (phase == 0) {
				if (type != 51 && canBounce) {
					Game.verticalDivisor = 8;
				}
				resetPose();
				applyPose(0);
				return;
			}
			if (phase == 2) {
				canBounce = true;
				Game.verticalDivisor = 0;
				motion[3] = 0;
			}
		}
	}

	/**
	 * Floats upward, since both vertical limits are negative, and drifts by direction keys until
	 * stunTicks runs out, then stands or crouches depending on ceiling room.
	 */
	final void stateStunned(int phase) {
		if (phase == 1) {
			if ((inputKeys & 1) != 0) {
				facingLeft = true;
			} else if ((inputKeys & 2) != 0) {
				facingLeft = false;
			}
			if ((inputKeys & 3) != 0) {
				motion[0] = facingLeft ? -704 : 704;
			} else {
				motion[0] = 0;
				motion[2] = 0;
			}
			if (--stunTicks <= 0) {
				setState(hasCeilingRoom() ? 0 : 4);
				return;
			}
		} else {
			if (phase == 0) {
				physics &= ~1;
				motion[0] = facingLeft ? -704 : 704;
				motion[1] = -469;
				motion[3] = 0;
				motion[2] = 0;
				setSpeedLimitsX(-1408, 1408);
				setSpeedLimitsY(-821, -704);
				Game.playSlot(3);
				return;
			}
			if (phase == 2) {
				Game.setCounter(2, 0, false);
				stunTicks = -1;
				stopMotion();
				setSpeedLimitsY(-25600, 25600);
			}
		}
	}

	/**
	 * Moves toward the target in actionParams[0] and [3]. Horizontal speed is zeroed each tick,
	 * and the vertical gap is halved each tick. It ends when both axes are done and the animation
	 * looped, or at once during a fade or busy time, entering actionParams[2], or landing when
	 * that is 0. While riding, the target follows the player.
	 */
	final void stateHurt(int phase) {
		if (phase == 1) {
			int dy = actionParams[3] - motion[5];
			motion[2] = 0;
			motion[3] = dy / 2;
			if (Math.abs(motion[2]) < 256) {
				motion[2] = 0;
			}
			if (Math.abs(motion[3]) < 256) {
				motion[3] = 0;
			}
			if ((flags & 0x10000000) != 0) {
				actionParams[0] = motion[4];
				actionParams[3] = motion[5];
			}
			int doneX = !approach(actionParams[0], 2, 4, true) && (collisionFlags & 4) == 0 && !consumeEvent(16) ? 0 : 1;
			int doneY = !approach(actionParams[3], 3, 5, true) && (collisionFlags & 8) == 0 && !consumeEvent(32) ? 0 : 1;
			if (doneX != 0 && doneY != 0 && animationLooped() || Game.isFadeActive() || Game.isBusy()) {
				if (actionParams[2] == 0) {
					land();
					return;
				}
				setState(actionParams[2]);
				return;
			}
		} else {
			if (phase == 0) {
				interactType = 7;
				interactTarget = null;
				physics &= ~0x201;
				setAnimation(actionParams[1]);
				stopMotion();
				setSpeedLimitsX(-4096, 4096);
				setSpeedLimitsY(-4096, 4096);
				resetPose();
				Game.playSlot(28);
				return;
			}
			if (phase == 2) {
				motion[2] = 0;
			}
		}
	}

	/**
	 * Releases the player's target into mode 27 with flag 0x20000 and ends carry kind 3 while an
	 * active target is reported. Only the top bit of lockedKeys stays set, and states 0 and 1 get
	 * their base animation back.
	 */
	final void resetPose() {
		if (LemmingsLogic.hasActiveTarget()) {
			switch (interactType) {
			case 3:
				interactType = 7;
				interactTarget = null;
				break;
			}
		}
		if (target != null) {
			target.flags |= 0x20000;
			target.mode = 27;
			target = null;
		}
		lockedKeys &= 0x80000000;
		if (playerState == 1) {
			setAnimation(moveAnim(0));
			return;
		}
		if (playerState == 0) {
			setAnimation(standAnim());
		}
	}

	/**
	 * Idle: checks falling, actions, slides, ducking, jumping and walking in that order, and the
	 * first that fires ends the tick.
	 */
	final void stateIdle(int phase) {
		if (phase == 1) {
			if (checkFalling()) {
				return;
			}
			if (checkAction()) {
				return;
			}
			if (checkSideSlide()) {
				return;
			}
			if (checkDuck()) {
				return;
			}
			if (jumpPressed()) {
				startJump(99);
				return;
			}
			if (!turnAround() && (inputKeys & 0xc03) != 0) {
				setState(1);
				return;
			}
			if (type == 0 || type == 113) {
				Sprite lc = this;
				// steps back onto solid ground when standing half over an edge
				if (((flags & 0x10000000) == 0 && !lc.centerTileMatches(1590657535)
						&& (!lc.leftTileMatches(1590657535) || !lc.rightTileMatches(1590657535)) ? 1 : 0) != 0) {
					// Moves to the solid side's tile boundary: at x 37 the right step is 16 - 5 =
					// 11 pixels (to 48), the left one 32 - 37 - 1 = -6 (to 31).
					if (rightTileMatches(1590657535)) {
						setVelocity(16 - (x - (x / 16 << 4)) << 8, 0);
					} else if (leftTileMatches(1590657535)) {
						setVelocity((x / 16 << 4) - x - 1 << 8, 0);
					}
				}
				// Near an edge the balancing animation plays once, then the player steps back so
				// that side's bound sits on the solid tile; edgeBalanced stops this repeating
				// until the state is entered again.
				if (!edgeBalanced && nearEdge(-1)) {
					setAnimation(edgeAnim(true));
					if (animationLooped()) {
						edgeBalanced = true;
						setVelocity(16 - (bounds[0] - (bounds[0] / 16 << 4)) << 8, 0);
					}
				} else if (!edgeBalanced && nearEdge(1)) {
					setAnimation(edgeAnim(false));
					if (animationLooped()) {
						edgeBalanced = true;
						setVelocity((bounds[2] / 16 << 4) - bounds[2] - 1 << 8, 0);
					}
				} else if (anim == 71 || anim == 73 || anim == 72 || anim == 74) {
					setAnimation(standAnim());
				}
			}
			int idleAnim = stateAnims[0];
			// Every 120 idle ticks a fidget (animation 1) plays once, then idle resumes.
			if (anim == idleAnim && stateTicks > 0 && stateTicks % 120 == 0 && Game.busyCount <= 0) {
				playAnimation(1, idleAnim, false);
				return;
			}
		} else if (phase == 0) {
			inWater = false;
			climbMode = false;
			ladderMode = false;
			barMode = false;
			setAnimation(standAnim());
			stopMotion();
			setSpeedLimitsX(0, 0);
			setSpeedLimitsY(-25600, 25600);
			applyPose(0);
			edgeBalanced = false;
		}
	}

	/**
	 * 71 or 72 when the edge is on the side the player faces, 73 or 74 when behind; 72 and 74 are
	 * used while carrying.
	 */
	private int edgeAnim(boolean leftEdge) {
		if (interactType == 3) {
			if (leftEdge && facingLeft || !leftEdge && !facingLeft) {
				return 72;
			}
			return 74;
		}
		if (leftEdge && facingLeft || !leftEdge && !facingLeft) {
			return 71;
		}
		return 73;
	}

	private static boolean tileMatches(int px, int py, int mask) {
		if (((1 << Game.getTileType(px / 16, py / 16, 1)) & mask) != 0) {
			return true;
		}
		return false;
	}

	private boolean leftTileMatches(int mask) {
		return tileMatches(bounds[0], y, mask);
	}

	private boolean centerTileMatches(int mask) {
		return tileMatches(x, y, mask);
	}

	private boolean rightTileMatches(int mask) {
		return tileMatches(bounds[2], y, mask);
	}

	/**
	 * True when the centre tile is not one of the given kinds and exactly the given side lacks
	 * solid ground while the other side has it; a riding player never counts.
	 */
	private boolean nearEdge(int side) {
		if ((flags & 0x10000000) != 0) {
			return false;
		}
		if (centerTileMatches(504103103)) {
			return false;
		}
		boolean leftSolid = leftTileMatches(1590657535);
		boolean rightSolid = rightTileMatches(1590657535);
		if (!leftSolid && !rightSolid) {
			return false;
		}
		if (side < 0 && !leftSolid || side > 0 && !rightSolid) {
			return true;
		}
		return false;
	}

	/**
	 * Brakes with a force that grows by 234 per tick up to 1877, ending at or below 938 or when
	 * there is no floor ahead. The entry limits keep the speed between ±938 and its starting
	 * value, so it cannot reverse.
	 */
	final void stateSkid(int phase) {
		if (phase == 1) {
			if (checkFalling()) {
				return;
			}
			if (checkAction()) {
				return;
			}
			if (checkDropOrSlide(false, false)) {
				return;
			}
			if (jumpPressed()) {
				startJump(99);
				return;
			}
			if (!turnAround() && (inputKeys & 3) != 0) {
				setState(1);
				return;
			}
			if (motion[2] > 0) {
				motion[0] -= 234;
				if (motion[0] < -1877) {
					motion[0] = -1877;
				}
			} else {
				motion[0] += 234;
				if (motion[0] > 1877) {
					motion[0] = 1877;
				}
			}
			if (Math.abs(motion[2]) <= 938) {
				setState(0);
				return;
			}
			if ((tileFlags(tileColumn(1), tileRow(2)) & 8) == 0) {
				setState(0);
				return;
			}
		} else if (phase == 0) {
			if (motion[2] > 0) {
				motion[0] = -117;
				setSpeedLimitsX(938, motion[2]);
				return;
			}
			motion[0] = 117;
			setSpeedLimitsX(motion[2], -938);
		}
	}

	/**
	 * Vertical speed from the jump curve: the entry at jumpCurveIndex times the gravity
	 * (actionParams[3], or [4] for the alternate) over 256, or 0 past the table's end.
	 */
	final void applyJumpCurve(boolean alt) {
		int gravity = !alt && !useAltGravity ? actionParams[3] : actionParams[4];
		int i3 = jumpCurveIndex;
		int[] is = jumpCurve;
		int curveStep = 0;
		if (i3 < is.length) {
			curveStep = is[i3];
		}
		motion[3] = curveStep * gravity >> 8;
	}

	/**
	 * For standard jumps (both speeds 2201) with a side, drag is set against the motion and the
	 * speed limited to 256 through the maximum in the jump direction. Otherwise the speed is set
	 * directly to side times (speed plus bonus).
	 */
	final void applyJumpSpeed(boolean alt) {
		if (actionParams[1] == 2201 && actionParams[2] == 2201 && actionParams[0] != 0) {
			if (motion[3] < 0) {
				if (alt) {
					motion[0] = 0 * actionParams[0];
				}
			} else if (alt) {
				motion[0] = -(0 * actionParams[0]);
			} else {
				motion[0] = -(768 * actionParams[0]);
			}
			int speed;
			if (!alt && !useAltSpeed) {
				speed = actionParams[1];
			} else {
				speed = actionParams[2];
			}
			int maxSpeed = Game.clamp(speed + jumpSpeedBonus, -2816, 2816);
			if (actionParams[0] < 0) {
				setSpeedLimitsX(-maxSpeed, -256);
				return;
			}
			if (actionParams[0] > 0) {
				setSpeedLimitsX(256, maxSpeed);
				return;
			}
		} else {
			motion[2] = !alt && !useAltSpeed ? actionParams[1] : actionParams[2];
			motion[2] += jumpSpeedBonus;
			motion[2] *= actionParams[0];
			motion[0] = 0;
		}
	}

	/**
	 * Air steering with keys 9 for left and 0x12 for right; when both are held, the current motion
	 * decides. The limits let speed build up to maxSpeed in the held direction while keeping any
	 * speed already going the other way. Returns false when nothing is held or the speed already
	 * exceeds maxSpeed.
	 */
	final boolean steerInAir(int minSpeed, int maxSpeed, boolean unused) {
		int left = (inputKeys & 9) != 0 && ((inputKeys & 0x12) == 0 || motion[2] <= 0) ? 1 : 0;
		int right = (inputKeys & 0x12) != 0 && ((inputKeys & 9) == 0 || motion[2] >= 0) ? 1 : 0;
		if (left != 0) {
			facingLeft = true;
			if (motion[2] < -maxSpeed) {
				return false;
			}
			setSpeedLimitsX(-maxSpeed, motion[2] > 0 ? motion[2] : -minSpeed);
		} else {
			if (right == 0) {
				return false;
			}
			facingLeft = false;
			if (motion[2] > maxSpeed) {
				return false;
			}
			setSpeedLimitsX(motion[2] < 0 ? motion[2] : minSpeed, maxSpeed);
		}
		return true;
	}

	/**
	 * Drops at 5866. On landing it sends event 0x20000 to the sprite and block hit (chests in mode
	 * 2 open on it) and plays the landing transition. If it broke a grid cell and is no longer
	 * over a block, it keeps falling.
	 */
	final void stateGroundPound(int phase) {
		if (phase == 1) {
			if ((collisionFlags & 0x100000) != 0) {
				globalEvents |= 1;
				if (hitSprite != null) {
					hitSprite.events |= 0x20000;
				}
				if (hitBlock != null) {
					hitBlock.events |= 0x20000;
				}
				transitionAnim = 20;
				transitionNext = 0;
				setState(19);
				return;
			}
			if (brokenBlockId != -1 && hitBlock == null) {
				setState(2);
				return;
			}
		} else {
			if (phase == 0) {
				brokenBlockId = -1;
				setSpeedLimitsX(0, 0);
				motion[3] = 5866;
				playAnimation(18, 19, false);
				return;
			}
			if (phase == 2) {
				motion[3] = 0;
			}
		}
	}

	/**
	 * A target with 1 or 2 health starts the combo further on, at step 3 - health, so the last
	 * step finishes it: health 1 starts at step 2.
	 */
	private void startCombo() {
		lastComboHit = -1;
		comboStep = 0;
		if (interactTarget.type != 46 && interactTarget != null && interactTarget.args != null
				&& interactTarget.args[2] > 0 && interactTarget.args[2] < 3) {
			comboStep = 3 - interactTarget.args[2];
		}
		Game.playSlot(4 + comboStep);
		setState(11);
	}

	/**
	 * Each step's hit is sent once, as event 0x800 that takeHits consumes, on the step's hit tick.
	 * A press during the step queues the next one; after the third step, or without a queued
	 * press, it returns to idle.
	 */
	final void stateAttack(int phase) {
		if (phase == 1) {
			if (Game.isHeld(65568)) {
				comboQueued = true;
			}
			if (LemmingsLogic.hasActiveTarget()) {
				if (animCounter == comboHitFrames[comboStep]) {
					if (comboStep != lastComboHit) {
						interactTarget.events |= 0x800;
						lastComboHit = comboStep;
					}
					interactType = 7;
					interactTarget = null;
				}
			} else if (facingTarget()) {
				interactType = nearestType;
				interactTarget = nearestTarget;
			}
			if (animationLooped()) {
				int comboGoesOn;
				if (comboQueued && LemmingsLogic.hasActiveTarget()) {
					if (++comboStep >= comboAnims.length) {
						comboGoesOn = 0;
					} else {
						Game.playSlot(4 + comboStep);
						setState(11);
						comboGoesOn = 1;
					}
				} else {
					comboGoesOn = 0;
				}
				if (comboGoesOn == 0) {
					interactType = 7;
					interactTarget = null;
					setState(0);
					return;
				}
			}
		} else {
			// On entry the player closes the gap to the target with a collision-checked move,
			// dropping to the ground under the target when heights differ by more than 2, unless
			// riding a platform.
			if (phase == 0) {
				setSpeedLimitsX(-1642, 1642);
				if (interactTarget != null) {
					int gapX;
					if (x < interactTarget.x) {
						gapX = interactTarget.bounds[0] - bounds[2];
					} else {
						gapX = interactTarget.bounds[2] - bounds[0];
					}
					int dy = Math.abs(this.y - interactTarget.y);
					int groundY = this.y;
					if (dy > 2) {
						groundY = findGround(x + gapX, bounds[1], 8);
					}
					if ((Game.player.flags & 0x10000000) == 0) {
						setVelocity(gapX << 8, groundY - this.y << 8);
					}
				}
				stopMotion();
				setAnimation(comboAnims[comboStep]);
				comboQueued = false;
				return;
			}
			if (phase == 2) {
				motion[0] = 0;
				motion[2] = 0;
			}
		}
	}

	final void stateSlide(int phase) {
		if (phase == 1) {
			if (++Game.walkTicks == 5 && !Game.hintsDisabled) {
				Game.showWalkHint = false;
			}
			int accel = 0;
			int slowing = 0;
			boolean canStand;
			if ((canStand = hasCeilingRoom()) || motion[0] == 0) {
				int ground;
				int accelAmount;
				// With no listed ground type it brakes by 140; otherwise sliding against
				// Game.tileFlipped brakes by 58, and sliding with it accelerates.
				if ((ground = groundType()) == 0) {
					accelAmount = -140;
					slowing = 1;
				} else {
					slowing = facingLeft != Game.tileFlipped ? 1 : 0;
					if ((ground & 0x10000) != 0) {
						accelAmount = slowing != 0 ? -58 : 1408;
					} else {
						accelAmount = slowing != 0 ? -58 : 1877;
					}
				}
				accel = facingLeft ? -accelAmount : accelAmount;
			}
			if ((inputKeys & 1) != 0) {
				if (motion[0] > 0) {
					motion[0] = -motion[0];
				}
				if (motion[2] > 0) {
					motion[2] = -motion[2];
				}
				facingLeft = true;
			} else if ((inputKeys & 2) != 0) {
				if (motion[0] < 0) {
					motion[0] = -motion[0];
				}
				if (motion[2] < 0) {
					motion[2] = -motion[2];
				}
				facingLeft = false;
			}
			motion[0] = accel;
			if (slowing != 0 && Math.abs(motion[2]) < 768) {
				motion[2] = 0;
				if (canStand) {
					setState(0);
					return;
				}
				setState(4);
				return;
			}
			if (Game.isHeld(16398) && canStand) {
				Game.rumble();
				motion[2] = 0;
				setState(0);
				return;
			}
			if (hitWall()) {
				motion[2] = 0;
				return;
			}
		} else {
			if (phase == 0) {
				int startSpeed;
				if (Math.abs(startSpeed = facingLeft ? -actionParams[0] : actionParams[0]) > Math.abs(motion[2])) {
					motion[2] = startSpeed;
				}
				setSpeedLimitsX(-2816, 2816);
				applyPose(1);
				resetPose();
				if (!Game.hintsDisabled) {
					Game.showWalkHint = true;
				}
				Game.walkTicks = 0;
				return;
			}
			if (phase == 2) {
				Game.walkHint = 0;
				Game.showWalkHint = false;
			}
		}
	}

	/**
	 * Sends event 0x40 to the target on tick 3 and returns to idle after one loop.
	 */
	final void stateGrab(int phase) {
		if (phase == 1) {
			if (LemmingsLogic.hasActiveTarget() && animCounter == 3) {
				interactTarget.events |= 0x40;
				interactType = 7;
				interactTarget = null;
			}
			if (animationLooped()) {
				interactType = 7;
				interactTarget = null;
				setState(0);
				return;
			}
		} else if (phase == 0) {
			stopMotion();
			setSpeedLimitsX(0, 0);
			setSpeedLimitsY(0, 0);
			resetPose();
			interactType = nearestType;
			interactTarget = nearestTarget;
			Game.playSlot(35);
			applyPose(0);
		}
	}

	/**
	 * The action key throws the carried sprite toward the nearest target; otherwise the swing
	 * angle sways between -60 and 60 in steps of 5.
	 */
	final void stateSwing(int phase) {
		if (phase == 1) {
			if ((inputKeys & 0x80) != 0) {
				interactTarget.launch(2, facingLeft ? -1 : 1, nearestTarget.x, nearestTarget.y);
				transitionAnim = 30;
				transitionNext = 0;
				setState(19);
				target = null;
				interactType = 7;
				interactTarget = null;
				return;
			}
			if (!turnAround() && (inputKeys & 0xc03) != 0) {
				setState(1);
				return;
			}
			if (swingDirection == 0) {
				if ((swingAngle -= 5) == -60) {
					swingDirection = 2;
					return;
				}
			} else if (swingDirection == 2 && (swingAngle += 5) == 60) {
				swingDirection = 0;
			}
			return;
		}
		if (phase == 0) {
			stopMotion();
			setSpeedLimitsX(0, 0);
			setSpeedLimitsY(0, 0);
			swingAngle = 0;
			swingDirection = 0;
			Game.rumble();
			setAnimation(32);
		}
	}

	/**
	 * On tick 3 an offered chest opens (mode 6, animation 1). Animation 60 ends by collecting the
	 * target item or starting its portal. Flag 0x4000000 is set for the state's duration.
	 */
	final void stateInteract(int phase) {
		if (phase == 1) {
			if (LemmingsLogic.hasActiveTarget() && animCounter == 3) {
				Sprite opened = interactTarget;
				if (cursorSprite != null) {
					cursorSprite.release();
					cursorSprite = null;
				}
				LemmingsLogic.addFlags(1);
				opened.setAnimation(1);
				opened.mode = 6;
				interactType = 7;
				interactTarget = null;
			}
			if (anim != 0 && anim != 27 && anim != 20) {
				if (anim == 60 && animationLooped()) {
					if (target.behavior == 2) {
						LemmingsLogic.collectItem(target, false);
					} else if (target.behavior == 39) {
						target.activatePortal();
					}
					target = null;
					interactType = 7;
					interactTarget = null;
					setState(0);
					return;
				}
			} else if (animationLooped()) {
				Game.markTime();
				setAnimation(0);
				return;
			}
		} else {
			if (phase == 0) {
				stopMotion();
				setSpeedLimitsX(0, 0);
				setSpeedLimitsY(0, 0);
				flags |= 0x4000000;
				Game.playSlot(11);
				return;
			}
			if (phase == 2) {
				flags &= 0xfbffffff;
				Game.clearTimeMark();
			}
		}
	}

	/**
	 * Lasts 13 ticks at 6 pixels per tick in the facing direction, or ends early on the stop key;
	 * a wall that is not a sprite stops it.
	 */
	final void stateDash(int phase) {
		if (phase == 1) {
			int stopKey = facingLeft ? 32768 : 16384;
			if ((collisionFlags & 4) != 0 && (collisionFlags & 0x10) == 0) {
				stopMotion();
			}
			if (stateTicks >= 13 || (inputKeys & stopKey) != 0) {
				setState(13);
				return;
			}
		} else if (phase == 0) {
			physics &= ~1;
			applyPose(3);
			Game.setCameraFlags(41);
			stopMotion();
			motion[2] = facingLeft ? -1536 : 1536;
			setSpeedLimitsX(-1536, 1536);
			setSpeedLimitsY(0, 0);
		}
	}

	/**
	 * Speed stays between -2346 and -1280, so the movement is always leftward. The action key adds
	 * a burst; without it the speed eases by 1 pixel per tick after slideDelay ticks. The prompt
	 * follows 15 pixels right and 65 up.
	 */
	final void statePush(int phase) {
		if (phase == 1) {
			if ((inputKeys & 0x80) == 0 && (inputKeys & 0x4000) == 0) {
				if (++slideTicks >= slideDelay) {
					if (facingLeft && motion[2] < 0) {
						motion[2] += Math.min(-motion[2], 256);
					} else if (!facingLeft && motion[2] > 0) {
						motion[2] -= Math.min(motion[2], 256);
					}
				}
			} else {
				slideTicks = 0;
				motion[2] += facingLeft ? -1280 : 1280;
				Game.rumble();
			}
			if (cursorSprite == null) {
				cursorSprite = spawnEffect(Game.getSheet(14, 2), 25, x + 15, y - 65, 1, 0, 0);
				return;
			}
			cursorSprite.x = x + 15;
			cursorSprite.y = y - 65;
			return;
		}
		if (phase == 0) {
			setAnimation(33);
			physics &= ~1;
			setSpeedLimitsX(-2346, -1280);
			setSpeedLimitsY(0, 0);
			applyPose(2);
			slideDelay = 2;
			motion[2] = -1280;
			return;
		}
		if (phase == 2) {
			Game.setCameraFlags(9);
			Game.updateCamera(true);
			if (cursorSprite != null) {
				cursorSprite.release();
				cursorSprite = null;
			}
		}
	}

	final void stateTransition(int phase) {
		if (phase == 1) {
			if (animationLooped()) {
				int nextState = transitionNext & 0xffff;
				if ((transitionNext & 0x1000000) != 0) {
					Game.changeState(nextState);
					setState(0);
					return;
				}
				setState(nextState);
				return;
			}
		} else if (phase == 0) {
			setAnimation(transitionAnim);
		}
	}

	/**
	 * Walk: speeds up by 117 per tick in the facing direction and stops dead when moving against
	 * it. After 3 ticks without input it stands, or skids above 1172.
	 */
	final void stateMove(int phase) {
		if (phase == 1) {
			if (checkFalling()) {
				return;
			}
			if ((jumpFlags & 2) != 0 && jumpPressed()) {
				startJump(99);
				return;
			}
			if (!steer(938, 2112, true, false) && stateTicks >= 3) {
				int nextState = Math.abs(motion[2]) <= 1172 ? 0 : 6;
				if (interactType == 3) {
					nextState = 0;
				}
				setState(nextState);
				return;
			}
			if (motion[2] > 0 && facingLeft || motion[2] < 0 && !facingLeft) {
				motion[0] = 0;
				motion[2] = 0;
			} else {
				motion[0] += facingLeft ? -117 : 117;
			}
			int anchorShift;
			if (Game.isStepScrolling() && (anchorShift = Game.anchorStepX) > 0) {
				setSpeedLimitsX(motion[6] + (anchorShift << 8), motion[7]);
			}
			setAnimation(moveAnim(motion[2]));
			return;
		}
		if (phase == 0) {
			motion[2] = 0;
			motion[0] = facingLeft ? -256 : 256;
			setSpeedLimitsX(-1536, 1536);
			setAnimation(moveAnim(0));
		}
	}

	/**
	 * Jump keys rise at up to 234 with -117 acceleration, otherwise the player sinks with 117;
	 * direction keys push sideways, and on release the speed decays by a tenth. After 10 ticks,
	 * rising into tile 31 jumps out. Entry shifts the player 30 pixels down (7680).
	 */
	final void stateClimb(int phase) {
		if (phase == 1) {
			setSpeedLimitsY(-704, 704);
			setSpeedLimitsX(-469, 469);
			if ((inputKeys & 1) != 0) {
				facingLeft = true;
				this.motion[0] = -234;
			} else if ((inputKeys & 2) != 0) {
				facingLeft = false;
				this.motion[0] = 234;
			} else {
				int movingRight = this.motion[2] > 0 ? 1 : 0;
				int speed;
				if ((speed = Math.abs(this.motion[2])) > 128) {
					this.motion[0] = speed / 10;
					this.motion[0] = movingRight != 0 ? -this.motion[0] : this.motion[0];
				} else {
					this.motion[2] = 0;
					this.motion[0] = 0;
				}
			}
			if ((inputKeys & 0x8001c) != 0) {
				this.motion[3] = -234;
				this.motion[1] = -117;
			} else {
				this.motion[1] = 117;
			}
			climbTicks++;
			if (tileTypeAt(0, 0) == 31 && this.motion[3] < 0 && (inputKeys & 0x8001c) != 0 && climbTicks > 10) {
				climbMode = false;
				startClimbJump();
				return;
			}
			setAnimation(moveAnim(this.motion[2]));
			return;
		}
		if (phase == 0) {
			this.motion[0] = 0;
			this.motion[2] = 0;
			physics &= ~1;
			setSpeedLimitsX(-469, 469);
			setSpeedLimitsY(-704, 704);
			applyPose(2);
			Game.setCameraFlags(9);
			resetPose();
			setAnimation(moveAnim(0));
			climbTicks = 0;
			this.motion[5] += 7680;
		}
	}

	/**
	 * Centred on its tile column (column * 16 + 8). Diagonal keys jump off sideways after a
	 * 16-pixel step; up works only while the head tile is type 21.
	 */
	final void stateLadder(int phase) {
		if (phase == 1) {
			if (type == 0) {
				if ((inputKeys & 8) != 0) {
					ladderMode = false;
					facingLeft = true;
					translate(-4096, 0);
					startJump(-1);
					return;
				}
				if ((inputKeys & 0x10) != 0) {
					ladderMode = false;
					facingLeft = false;
					translate(4096, 0);
					startJump(1);
					return;
				}
				if ((inputKeys & 0x8001c) != 0 && tileTypeAt(0, 0) == 21) {
					motion[3] = -1173;
					motion[1] = -1173;
				} else if ((inputKeys & 0x20) != 0) {
					motion[3] = 1173;
					motion[1] = 1173;
				} else {
					motion[3] = 0;
					motion[1] = 0;
				}
				if (motion[3] != 0) {
					setAnimation(53);
					return;
				}
				setAnimation(59);
				return;
			}
		} else if (phase == 0) {
			motion[0] = 0;
			motion[2] = 0;
			physics &= ~1;
			stopMotion();
			setSpeedLimitsX(0, 0);
			setSpeedLimitsY(-1173, 1173);
			applyPose(0);
			moveTo((tileColumn(0) << 4) + 8 << 8, motion[5]);
			Game.setCameraFlags(9);
			resetPose();
			setAnimation(57);
		}
	}

	/**
	 * Jump keys let go with a jump, and direction keys move with 179 acceleration. Without input
	 * the speed drops by 192 per tick to 0.
	 */
	final void stateHang(int phase) {
		if (phase == 1) {
			if (checkFalling()) {
				return;
			}
			if (checkAction()) {
				return;
			}
			if (checkSideSlide()) {
				return;
			}
			if (checkDuck()) {
				return;
			}
			if ((inputKeys & 8) != 0) {
				barMode = false;
				facingLeft = true;
				startJump(-1);
				return;
			}
			if ((inputKeys & 0x10) != 0) {
				barMode = false;
				facingLeft = false;
				startJump(1);
				return;
			}
			if ((inputKeys & 0x8001c) != 0) {
				barMode = false;
				startJump(99);
				return;
			}
			if ((inputKeys & 1) != 0) {
				motion[0] = -179;
				facingLeft = true;
				setAnimation(moveAnim(motion[2]));
				return;
			}
			if ((inputKeys & 2) != 0) {
				motion[0] = 179;
				facingLeft = false;
				setAnimation(moveAnim(motion[2]));
				return;
			}
			motion[0] = 0;
			if (motion[2] > 0) {
				motion[2] -= 192;
			}
			if (motion[2] < 0) {
				motion[2] += 192;
			}
			if (motion[2] < 192 && motion[2] > -192) {
				motion[2] = 0;
				motion[0] = 0;
			}
			setAnimation(0);
			return;
		}
		if (phase == 0) {
			setSpeedLimitsY(0, 0);
			setSpeedLimitsX(-2112, 2112);
			applyPose(0);
			Game.setCameraFlags(9);
			resetPose();
			if (motion[2] != 0) {
				setAnimation(moveAnim(motion[2]));
				return;
			}
			setAnimation(0);
			return;
		}
		if (phase == 2) {
			barMode = false;
		}
	}

	/**
	 * Left sets vertical speed 512 and right -512; no key stops it.
	 */
	final void stateRope(int phase) {
		if (phase == 1) {
			if ((inputKeys & 1) != 0) {
				this.motion[3] = 512;
				facingLeft = true;
			} else if ((inputKeys & 2) != 0) {
				this.motion[3] = -512;
				facingLeft = false;
			} else {
				this.motion[3] = 0;
			}
			setAnimation(this.motion[3] != 0 ? 2 : 0);
			return;
		}
		if (phase == 0) {
			this.motion[1] = 0;
			this.motion[0] = 0;
			this.motion[3] = 0;
			this.motion[2] = 0;
			setSpeedLimitsX(0, 0);
			setSpeedLimitsY(-512, 512);
			physics &= ~1;
			Game.lookAheadY = -31;
		}
	}

	// offsets the animation by one of eight 45 degree steps of the stored angle
	private int rotatedAnim(int baseAnim) {
		// Adding 22 centres each 45-degree sector; negative values wrap into 0 to 359. Angle 0
		// gives sector 0; angle 90 gives -68, wrapped to 292, sector 6, so base + 24.
		int shiftedAngle = -args[1] + 22;
		int i3 = shiftedAngle;
		return baseAnim + 4 * ((shiftedAngle >= 0 ? i3 % 360 : i3 + 360 * (1 - (i3 + 1) / 360)) / 45);
	}

	final void playRotated(int baseAnim, int thenBaseAnim, boolean unused) {
		playAnimation(rotatedAnim(baseAnim), rotatedAnim(thenBaseAnim), false);
	}

	/**
	 * On entry a sparkle effect plays; after the celebration animation loops, Game picks the next
	 * action.
	 */
	final void stateCelebrate(int phase) {
		if (phase == 1) {
			if (animationLooped()) {
				setState(0);
				Game.chooseEndAction();
				return;
			}
		} else if (phase == 0) {
			stopMotion();
			setSpeedLimitsX(0, 0);
			setSpeedLimitsY(0, 0);
			Game.setCameraFlags(9);
			resetPose();
			setAnimation(62);
			Sprite sparkle;
			(sparkle = spawnEffect(Game.getSheet(15, 2), 2, x, y, 11, 40960, 0)).palette = 0;
			if ((sparkle.drawFlags & 0x400000) == 0) {
				sparkle.setFacingLeft(facingLeft);
			}
			Game.playSlot(29);
		}
	}

	/**
	 * Steering is allowed, drag eases toward 0 by 25 per tick and gravity builds to 256; it falls
	 * (state 2) once moving down.
	 */
	final void stateKnockback(int phase) {
		if (phase == 1) {
			if (steer(358, 1126, false, true)) {
				motion[0] = facingLeft ? -153 : 153;
			}
			if (motion[3] > 0) {
				setState(2);
				return;
			}
			if (motion[0] > 0) {
				motion[0] -= 25;
			}
			if (motion[0] < 0) {
				motion[0] += 25;
			}
			if (motion[1] < 256) {
				motion[1] += 25;
			}
			if (motion[2] != 0) {
				setAnimation(6);
				return;
			}
			setAnimation(63);
			return;
		}
		if (phase == 0) {
			Game.verticalDivisor = 0;
			resetPose();
			physics &= ~1;
			applyPose(0);
			setSpeedLimitsX(-2048, 2048);
			setSpeedLimitsY(-2048, 2048);
		}
	}

	/**
	 * Rises at 16 pixels per tick with gravity 256 and an optional side speed of 1126. The peak is
	 * set after 3 ticks or on a ceiling hit, which also zeroes upward speed. Once rising slower
	 * than 2 pixels per tick it falls (state 2), or after a landing it runs, stands or skids.
	 */
	final void stateJump(int phase) {
		if (phase == 1) {
			boolean hitHead;
			if (!jumpPeaked && ((hitHead = hitCeiling()) || stateTicks >= 3)) {
				if (hitHead) {
					motion[3] = 0;
				}
				jumpPeaked = true;
			}
			if (steerInAir(358, 1126, true)) {
				motion[0] = facingLeft ? -153 : 153;
				actionParams[0] = 0;
				if ((inputKeys & 0x8001c) != 0) {
					jumpFlags |= 1;
				}
			}
			if (motion[3] < 0 && hitCeiling()) {
				motion[2] = motion[2] * 192 >> 8;
				setSpeedLimitsY(0, 25600);
			}
			if (motion[3] > -512 || (collisionFlags & 0x100000) != 0) {
				if ((collisionFlags & 0x100000) == 0) {
					setAnimation(10);
					setState(2);
					if (actionParams[5] != -1) {
						setAnimation(actionParams[5]);
					}
					return;
				}
				if (!turnAround() && (inputKeys & 3) != 0) {
					setState(1);
				} else if (motion[2] == 0) {
					setSpeedLimitsX(0, 0);
					setState(0);
				} else {
					motion[2] = Game.clamp(motion[2], -256, 256);
					setState(6);
				}
			}
			if (motion[2] != 0) {
				setAnimation(6);
				return;
			}
			setAnimation(63);
			return;
		}
		if (phase == 0) {
			interactType = 7;
			interactTarget = null;
			jumpFlags |= 1;
			jumpPeaked = false;
			// Ground speed at takeoff becomes jumpSpeedBonus.
			jumpSpeedBonus = Math.abs(motion[2]);
			physics &= ~1;
			setSpeedLimitsX(-25600, 25600);
			setSpeedLimitsY(-25600, 25600);
			motion[0] = 0;
			motion[2] = 0;
			if (actionParams[0] > 0) {
				motion[2] = 1126;
			}
			if (actionParams[0] < 0) {
				motion[2] = -1126;
			}
			motion[1] = 256;
			motion[3] = -4096;
			applyPose(0);
			resetPose();
			return;
		}
		if (phase == 2 && jumpPeaked) {
			jumpFlags &= ~1;
		}
	}

	/**
	 * The button restarts the low or high text depending on the current pulse.
	 */
	final void stateMessage(int phase) {
		if (phase == 1) {
			if ((inputKeys & 0x100000) != 0) {
				if (pulseSize < 3840) {
					Game.rewindScript(Game.indexOfScript(lowTextId));
					Game.startScript(Game.indexOfScript(lowTextId));
				} else {
					Game.rewindScript(Game.indexOfScript(highTextId));
					Game.startScript(Game.indexOfScript(highTextId));
				}
				Game.nextDialogPage();
			}
			if ((pulseSize -= 998) <= 0) {
				pulseSize = 12800;
			}
			if (pulseSize >= 3840) {
				return;
			}
		} else if (phase == 0) {
			stopMotion();
		}
	}

	/**
	 * Keys 0x400 and 0x800 turn around; returns true only when facing changed.
	 */
	final boolean turnAround() {
		if (!facingLeft && (inputKeys & 0x400) != 0) {
			facingLeft = true;
		} else {
			if (!facingLeft || (inputKeys & 0x800) == 0) {
				return false;
			}
			facingLeft = false;
		}
		return true;
	}

	/**
	 * Blocked horizontally, unless the block came from a behavior-6 sprite.
	 */
	static boolean hitWall() {
		if ((collisionFlags & 4) != 0 && ((collisionFlags & 0x10) == 0 || hitSprite == null || hitSprite.behavior != 6)) {
			return true;
		}
		return false;
	}

	public static int standAnim() {
		if (interactType == 3) {
			return 32;
		}
		return stateAnims[0];
	}

	/**
	 * Speeds above 1525 use the fast animation 2.
	 */
	static int moveAnim(int speed) {
		if (interactType == 3) {
			return 31;
		}
		if (Math.abs(speed) > 1525) {
			return 2;
		}
		return stateAnims[1];
	}

	/**
	 * Like steerInAir, with keys 1 and 2, or 9 and 18 with diagonals; keepSpeed keeps speed going
	 * the other way as the limit.
	 */
	private boolean steer(int minSpeed, int maxSpeed, boolean keepSpeed, boolean withDiagonals) {
		int leftMask = 1;
		int rightMask = 2;
		if (withDiagonals) {
			leftMask = 9;
			rightMask = 18;
		}
		int left = (inputKeys & leftMask) != 0 && ((inputKeys & rightMask) == 0 || motion[2] <= 0) ? 1 : 0;
		int right = (inputKeys & rightMask) != 0 && ((inputKeys & leftMask) == 0 || motion[2] >= 0) ? 1 : 0;
		if (left != 0) {
			facingLeft = true;
			setSpeedLimitsX(-maxSpeed, motion[2] > 0 && keepSpeed ? motion[2] : -minSpeed);
		} else {
			if (right == 0) {
				return false;
			}
			facingLeft = false;
			setSpeedLimitsX(motion[2] < 0 && keepSpeed ? motion[2] : minSpeed, maxSpeed);
		}
		return true;
	}

	/**
	 * The ground probe found nothing (flag 1), with no 0x40 or 0x80 contact and no landing: start
	 * falling at 3520.
	 */
	private boolean checkFalling() {
		if ((collisionFlags & 1) != 0 && (collisionFlags & 0xc0) == 0 && (collisionFlags & 0x100000) == 0) {
			motion[3] = 3520;
			setState(2);
			return true;
		}
		return false;
	}

	/**
	 * True when the nearest target is of kind 1 and on the side the player faces.
	 */
	private boolean facingTarget() {
		if (nearestType == 1) {
			if (nearestTarget.x < x && facingLeft) {
				return true;
			}
			if (nearestTarget.x > x && !facingLeft) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks in priority order: open an offered chest, enter state 31 for an active target of type
	 * 32, the message key, then the action key. The action key throws when carrying, else grabs a
	 * carriable, attacks a faced target, or performs a plain action (state 5).
	 */
	private boolean checkAction() {
		if ((inputKeys & 0x80) != 0 && (nearestType == 2 ? 1 : 0) != 0) {
			interactType = nearestType;
			interactTarget = nearestTarget;
			setAnimation(27);
			setState(18);
			return true;
		}
		if (Game.busyCount <= 0 && LemmingsLogic.hasActiveTarget() && interactTarget.type == 32) {
			setState(31);
			return true;
		}
		if ((inputKeys & 0x100000) != 0) {
			setState(17);
			return true;
		}
		if ((inputKeys & 0x80) != 0) {
			if (LemmingsLogic.hasActiveTarget()) {
				if (interactType == 3) {
					interactTarget.launch(1, facingLeft ? -1 : 1, 0, 0);
					transitionAnim = 30;
					transitionNext = 0;
					setState(19);
					target = null;
					interactType = 7;
					interactTarget = null;
					return true;
				}
				setState(5);
			} else {
				if (nearestType == 3) {
					interactType = nearestType;
					Sprite carried = nearestTarget;
					interactTarget = carried;
					Sprite lc1 = this;
					Sprite lc2 = carried;
					// A type-32 sprite moves to the player, plays its pickup animation along the
					// grab path, and enters mode 6.
					Game.grabX = carried.x;
					Game.grabY = lc2.y;
					switch (lc2.type) {
					case 32:
						lc2.timer = 0;
						lc2.moveTo(lc1.motion[4], lc1.motion[5]);
						lc2.playAnimation(11, lc2.anim, true);
						lc2.mode = 6;
						LemmingsLogic.addFlags(2);
						lc2.physics &= ~1;
						motionPath = Game.player.type == 0 ? Game.grabPath : Game.altGrabPath;
						break;
					}
					target = interactTarget;
					stopMotion();
					setSpeedLimitsX(0, 0);
					transitionAnim = 28;
					transitionNext = 0;
					setState(19);
					return true;
				}
				if (facingTarget()) {
					interactType = nearestType;
					interactTarget = nearestTarget;
					startCombo();
				} else {
					setState(5);
				}
			}
			return true;
		}
		return false;
	}

	private boolean checkDuck() {
		if ((inputKeys & 0x20) != 0 && type != 51) {
			applyPose(1);
			resetPose();
			transitionAnim = 11;
			transitionNext = 4;
			setState(19);
			return true;
		}
		return false;
	}

	/**
	 * Drops 4 pixels into the floor and falls.
	 */
	final boolean dropThrough() {
		translate(0, 1024);
		setState(2);
		Game.rumble();
		return true;
	}

	/**
	 * Key 0x10000 drops through a sprite with flag 0x4000 (except behavior-8 platforms in mode 9,
	 * 13 or 14), or, with nothing under the player, through floor whose tiles under the whole
	 * width are types 22 or 31. Otherwise player type 0 slides at 2816, unless key 0x20 is held or
	 * the sprite below has flag 0x8000.
	 */
	final boolean checkDropOrSlide(boolean turn, boolean faceLeft) {
		int onPlatform = 0;
		if ((inputKeys & 0x10000) != 0) {
			if (hitSprite != null && (onPlatform = (hitSprite.flags & 0x4000) != 0 ? 1 : 0) != 0 && hitSprite.behavior == 8) {
				int platformMode;
				onPlatform = (platformMode = hitSprite.mode & 0xffffff) != 9 && platformMode != 13 && platformMode != 14 ? 1 : 0;
				hitSprite.releaseRider();
			}
			if (onPlatform == 0) {
				if (hitSprite == null) {
					Sprite lc = this;
					int column = (bounds[0] + 1) / 16;
					int lastColumn = (lc.bounds[2] - 1) / 16;
					int row = lc.tileRow(2);
					while (true) {
						int allThin;
						if (column <= lastColumn) {
							int tileType;
							if ((tileType = Game.getTileType(column, row, 1)) == 22 || tileType == 31) {
								column++;
								continue;
							}
							allThin = 0;
						} else {
							allThin = 1;
						}
						if (allThin != 0) {
							return dropThrough();
						}
						break;
					}
				}
				int canSlide;
				if (type != 0) {
					canSlide = 0;
				} else if (hitSprite != null) {
					canSlide = (hitSprite.flags & 0x8000) == 0 ? 1 : 0;
				} else {
					canSlide = 1;
				}
				if (canSlide != 0 && (inputKeys & 0x20) == 0) {
					if (turn) {
						this.facingLeft = faceLeft;
					}
					actionParams[0] = 2816;
					setState(15);
					return true;
				}
				return false;
			}
			return dropThrough();
		}
		return false;
	}

	/**
	 * Key 0x20000 slides left and 0x40000 right, for player type 0.
	 */
	private boolean checkSideSlide() {
		if ((inputKeys & 0x60000) != 0 && type != 51) {
			int canSlide;
			if (type != 0) {
				canSlide = 0;
			} else if (hitSprite != null) {
				canSlide = (hitSprite.flags & 0x8000) == 0 ? 1 : 0;
			} else {
				canSlide = 1;
			}
			if (canSlide != 0) {
				facingLeft = (inputKeys & 0x20000) != 0;
				actionParams[0] = 2816;
				setState(15);
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the tiles at standing head height (44 or 25 scaled) under the left and right bounds;
	 * a solid tile that is not one-way means no room.
	 */
	private boolean hasCeilingRoom() {
		int leftColumn = bounds[0] / 16;
		int rightColumn = (bounds[2] - 1) / 16;
		int headRow = 0;
		if (type == 0) {
			headRow = (bounds[3] - 44 * scale / 100) / 16;
		} else if (type == 113) {
			headRow = (bounds[3] - 25 * scale / 100) / 16;
		}
		int leftBits;
		if (((leftBits = tileFlags(leftColumn, headRow)) & 8) != 0 && (leftBits & 0x40000000) == 0) {
			return false;
		}
		int rightBits;
		if (((rightBits = tileFlags(rightColumn, headRow)) & 8) != 0 && (rightBits & 0x40000000) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * A vertical block that is not a landing and not a 0x40 or 0x80 contact.
	 */
	static boolean hitCeiling() {
		if ((collisionFlags & 8) != 0 && (collisionFlags & 0x100000) == 0 && (collisionFlags & 0xc0) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 when key 4 is held. Key 0x80000 jumps forward only when already moving (with
	 * keepMoving), or when the four tiles above the front are clear and no platform lies within
	 * one body height above. Other keys take the side from key 8.
	 */
	private int jumpDirection(boolean keepMoving) {
		if ((inputKeys & 4) != 0) {
			return 0;
		}
		int side;
		if ((inputKeys & 0x80004) != 0) {
			side = 0;
			int clearAbove = 0;
			if ((inputKeys & 0x80000) != 0) {
				int column = tileColumn(1);
				int row = tileRow(0) + 1;
				clearAbove = 1;
				for (int i4 = 0; i4 < 4; i4++) {
					if ((tileFlags(column, row - i4) & 0x400008) != 0) {
						clearAbove = 0;
						break;
					}
				}
				if (clearAbove != 0) {
					LemmingsLogic.setRect(cellRect, bounds[0], bounds[1] - (bounds[3] - bounds[1]), bounds[2],
							bounds[1]);
					clearAbove = !Game.hasPlatformIn(cellRect) ? 1 : 0;
				}
				if (hitSprite != null && (hitSprite.flags & 0x8000000) != 0) {
					clearAbove = 0;
				}
			}
			if (motion[2] != 0 && keepMoving || clearAbove != 0) {
				side = facingLeft ? -1 : 1;
			}
		} else {
			side = (inputKeys & 8) != 0 ? -1 : 1;
			facingLeft = side == -1;
		}
		return side;
	}

	/**
	 * Side 99 asks jumpDirection; transition 3 plays before state 3.
	 */
	final void startJump(int side) {
		actionParams[0] = side != 99 ? side : jumpDirection(true);
		actionParams[1] = 2201;
		actionParams[2] = 2201;
		actionParams[3] = 153;
		actionParams[4] = type == 0 ? 256 : 204;
		actionParams[5] = -1;
		actionParams[6] = 0;
		transitionAnim = 3;
		transitionNext = 3;
		setState(19);
	}

	/**
	 * Skips the transition and uses fall animation 6.
	 */
	final void startHighJump(int side) {
		actionParams[0] = side != 99 ? side : jumpDirection(true);
		actionParams[1] = 2201;
		actionParams[2] = 2201;
		actionParams[3] = 153;
		actionParams[4] = type == 0 ? 256 : 204;
		actionParams[5] = 6;
		actionParams[6] = 1;
		setState(3);
		launched = true;
	}

	final void startLongJump(int jumpAnim, int side) {
		int facingSide = facingLeft ? -1 : 1;
		actionParams[0] = side != 99 ? side : facingSide;
		actionParams[1] = 3072;
		actionParams[2] = 3072;
		actionParams[3] = 192;
		actionParams[4] = 192;
		actionParams[5] = 41;
		actionParams[6] = 0;
		setState(3);
	}

	final void startClimbJump() {
		actionParams[0] = jumpDirection(false);
		actionParams[1] = 2201;
		actionParams[2] = 2201;
		actionParams[3] = 153;
		actionParams[4] = 256;
		actionParams[5] = -1;
		actionParams[6] = 0;
		setState(3);
	}

	/**
	 * Milliseconds at 12 ticks per second, rounded: 1500 ms is 18 ticks.
	 */
	final void stun(int millis) {
		Game.setCounter(2, (millis * 12 + 500) / 1000, false);
		stunTicks = Game.getCounter(2);
		setState(12);
	}

	final void bouncePlayer(int side) {
		startKnockback(side != 99 ? side : Game.player.facingLeft ? -1 : 1, 19, 2048, 3072, 0, 512);
	}

	final void enterWater() {
		Game.playSlot(12);
		setState(13);
		inWater = true;
		findGround(x, bounds[1], 8388608);
		motion[3] = 1024;
	}

	final void startClimb() {
		setState(22);
		climbMode = true;
		motion[3] = 1280;
	}

	final void startLadder() {
		setState(23);
		ladderMode = true;
	}

	final void startHang() {
		setState(24);
		barMode = true;
	}

	/**
	 * Non-zero only with a 0x40 or 0x80 contact and the tile under the centre in one of the listed
	 * type ranges.
	 */
	final int groundType() {
		if (((collisionFlags & 0x40) == 0 && (collisionFlags & 0x80) == 0 ? 0 : 1) != 0) {
			int tileType;
			if ((tileType = tileTypeAt(0, 2)) >= 0 && tileType <= 3) {
				return 65537;
			}
			if (tileType >= 4 && tileType <= 5) {
				return 196610;
			}
			if (tileType >= 25 && tileType <= 28) {
				return 196611;
			}
			if (tileType >= 18 && tileType <= 19) {
				return 196612;
			}
		}
		return 0;
	}

	/**
	 * Only when the last resolve allowed no vertical move.
	 */
	final boolean jumpPressed() {
		if (resolvedDy == 0 && (inputKeys & 0x8001c) != 0 && type != 51) {
			return true;
		}
		return false;
	}

	static boolean isAttacking() {
		if (playerState != 5 && playerState != 15 && playerState != 14 && playerState != 11
				&& (playerState != 34 || Game.player.anim != 25)) {
			return false;
		}
		return true;
	}

	/**
	 * Runs the old state's exit phase (2). When the state changes, it sets the state's animation
	 * and the preset physics. It restarts stateTicks and resets the camera flags, except for state
	 * 3 or camera flags 74, then runs the entry phase (0). Called with the current state, it
	 * re-runs exit and entry.
	 */
	final void setState(int newState) {
		LemmingsLogic.runPlayerState(this, playerState, 2);
		if (playerState != newState) {
			physics = 16777731;
			int i1 = newState;
			if (i1 < stateAnims.length && stateAnims[i1] >= 0) {
				setAnimation(stateAnims[i1]);
			}
		}
		playerState = newState;
		stateTicks = 0;
		if (Game.cameraFlags != 74 && newState != 3) {
			Game.setCameraFlags(9);
		}
		LemmingsLogic.runPlayerState(this, playerState, 0);
	}

	final void tickState() {
		LemmingsLogic.runPlayerState(this, playerState, 1);
		stateTicks++;
	}

	/**
	 * Link offsets and angles sit in args from index 2, three values per link in 1/256 units;
	 * angles within 2 of 90 are drawn as 90. Type 158 picks one of 20 frames by angle: a link
	 * angle of 45 gives 19 * 45 / 180 = 4.
	 */
	final void drawChain() {
		short links = params[0];
		int originX = x - (Game.cameraX - 88);
		int originY = 26 + (y - (Game.cameraY - 97));
		for (int i2 = 0; i2 < links; i2++) {
			int linkX = originX + (args[2 + i2 * 3] >> 8);
			int linkY = originY + (args[2 + i2 * 3 + 1] >> 8);
			int linkAngle;
			if ((linkAngle = (args[2 + i2 * 3 + 2] >> 8) - 90) >= -2 && linkAngle <= 2) {
				linkAngle = 0;
			}
			if (type == 158) {
				int linkAnim = i2 % 2;
				int linkFrame = 19 * (90 - linkAngle) / 180;
				Game.drawRotated(animation, linkAnim, linkFrame, linkX, linkY, 0, 100, 0);
			}
		}
	}

	/**
	 * Box reaching 7 pixels around the anchor and around each link.
	 */
	final void chainBounds(short[] out) {
		short links = params[0];
		out[0] = (short) (x - 7);
		out[1] = (short) (y - 7);
		out[2] = (short) (x + 7);
		out[3] = (short) (y + 7);
		if (args == null) {
			return;
		}
		for (int i = 0; i < links; i++) {
			out[0] = (short) Math.min(out[0], x + (args[2 + i * 3] >> 8) - 7);
			out[1] = (short) Math.min(out[1], y + (args[2 + i * 3 + 1] >> 8) - 7);
			out[2] = (short) Math.max(out[2], x + (args[2 + i * 3] >> 8) + 7);
			out[3] = (short) Math.max(out[3], y + (args[2 + i * 3 + 1] >> 8) + 7);
		}
	}

	// Per-frame update of the effect list. An effect that was released (0x40 set, 0x1000 already
	// cleared by its next update) leaves the list: the last one takes its place.
	static void updateAllEffects() {
		for (int i = 0; i < effectCount; i++) {
			Sprite effect;
			if ((effect = effects[i]) != null) {
				effect.updateEffect();
				// Decrementing i makes the loop check the entry just moved into this slot.
				if ((effect.flags & 0x40) != 0 && (effect.flags & 0x1000) == 0) {
					effectCount--;
					effects[i] = effects[effectCount];
					effects[effectCount] = null;
					i--;
				}
			}
		}
	}

	static int frameValueAt(int type, int index) {
		return typeData[typeOffsets[type] + index];
	}

	// Size of the chain types 158 and 161, whose frame values give none: 14 wide, 14 per link.
	static void fillBounds(int offset, int[] out) {
		out[2] = 14;
		out[3] = Game.entityData[offset + 7] * 14;
	}

	static void resetWaypoints() {
		waypointCount = 0;
	}

	static void resetZones() {
		zoneCount = 0;
	}

	static void resetItems() {
		itemCount = 0;
	}

	// At a level's start: also lifts the input lock that state 17 leaves on when no prompt was shown.
	static void resetAll() {
		spareCount = 0;
		lockedKeys &= 0x80000000;
	}

	static void clearInteractTarget() {
		interactType = 7;
		interactTarget = null;
	}

	static void initSavedBlocks() {
		if (savedBlockIds == null) {
			savedBlockIds = new short[64];
		}
		if (savedBlockMasks == null) {
			savedBlockMasks = new int[64];
		}
		savedBlockCount = 0;
	}

	static void lockKeys(int mask) {
		lockedKeys |= mask;
	}

	static void unlockKeys(int mask) {
		lockedKeys &= ~mask;
	}

	static void addGlobalEvents(int mask) {
		globalEvents |= mask;
	}

	static boolean isSpecialMap() {
		return playerState == 0 || playerState == 13 || playerState == 34;
	}

	// true while the player carries an object
	static boolean isCarrying() {
		return interactType == 3;
	}

	// Level end (Game state 17 exit). Nothing in the entity code is left to remove here.
	static void removeAll() {
	}

	final void placeAt(int x, int y) {
		this.x = x;
		this.y = y;
	}

	final int getWidth() {
		return bounds[2] - bounds[0];
	}

	final int getHeight() {
		return bounds[3] - bounds[1];
	}

	/**
	 * Middle of the bounds, 16 pixels higher.
	 */
	final int getCenterY() {
		return ((bounds[1] + bounds[3]) >> 1) - 16;
	}

	// riding a platform
	final boolean isRiding() {
		return (flags & 0x10000000) != 0;
	}

	final boolean isHidden() {
		return this == Game.target;
	}

	final boolean isOnScreen() {
		return visibility == 0;
	}

	// Script op 106: the actor held by op 105 walks again and lets go of what it holds.
	final void stopAttached() {
		mode = 2;
		if (target != null) {
			Game.removeSprite(target);
			target = null;
		}
	}

	// Effect at (px, py) from the given sheet (Game.startResize, when the player's scale changes),
	// built like stateCelebrate's sparkle: palette set, facing copied unless 0x400000.
	final void addEffect(BitmapFont font, int animId, int effectPalette, int px, int py, int effectLayer, int effectFlags) {
		Sprite effect;
		(effect = spawnEffect(font, animId, px, py, effectLayer, effectFlags, 0)).palette = effectPalette;
		if ((effect.drawFlags & 0x400000) == 0) {
			effect.setFacingLeft(facingLeft);
		}
	}

	// Level-end pose of the hero (Game state 17).
	final void setAction(int i, int i1, int i2) {
	}

	// Player state 21: no handler is left and nothing enters this state.
	final void handleHurt(int phase) {
	}
}
