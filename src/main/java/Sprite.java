import javax.microedition.lcdui.Graphics;

public class Sprite {
	static Sprite cursorSprite = null;
	static short[] scratchRect = new short[4];
	static short[] cellRect = new short[4];
	private static short[] shiftedRect = new short[4];
	public int extra;
	public int physicsDirection = 3;
	public int x;
	public int y;
	public short[] bounds = new short[4];
	public short[] hitbox;
	public int scale;
	public int offsetY;
	public int[] motion;
	public int flags;
	public boolean facingLeft;
	public static boolean altLayerMode;
	public static boolean climbMode;
	public static boolean ladderMode;
	public static boolean barMode;
	public int id;
	public int spriteCode;
	public int type;
	public int state;
	public static short sentinel = 9999;
	public int group;
	short[] state2Args;
	int tileRef;
	public int[] args = null;
	public Sprite[] children = null;
	public int mode;
	public int timer2;
	public int timer;
	int stepIndex;
	boolean active;
	Sprite target;
	public int direction = 1;
	static int globalEvents;
	static int releasedEvents;
	public int startX;
	public int startY;
	private int[] respawnData;
	static int[] actionParams = new int[7];
	static int playerState = -1;
	static int stateTicks;
	static int inputKeys;
	static int stateFlags;
	static int jumpFlags;
	static int spareState = -1;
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
	static int stunTicks = -1;
	private static int brokenBlockId = -1;
	private static int transitionAnim;
	private static int transitionNext;
	private static int comboStep;
	private static int lastComboHit = -1;
	private static boolean comboQueued;
	static boolean recoverFlag;
	private static int swingAngle;
	private static int swingDirection;
	static int resolvedDx;
	static int resolvedDy;
	short[] tmpBounds = new short[4];
	static short[] spareBounds = new short[4];
	public int physics;
	static int collisionFlags;
	private static int landedOnId;
	static Sprite hitSprite;
	private static Sprite hitBlock;
	static int[] resolvedRect = new int[4];
	static int[] originalRect = new int[4];
	static short[] targetRect = new short[4];
	int frame = -1;
	boolean noCollision;
	public static boolean globalFlag;
	int anim = -1;
	int animFrame;
	private int animTimer;
	private int animCounter;
	int drawFlags;
	private int nextAnim;
	private int loops;
	private boolean loopFlag;
	BitmapFont animation;
	private static short[] motionPath;
	static Sprite[] effects = new Sprite[64];
	static int effectCount;
	int tileIndex = -1;
	private static int[] frameRect = new int[4];
	private static int scanIndex;
	static final short[] edgeOffset = { 1, 1, 0, 0 };
	static int dropY;
	static int spareCount;
	static int hitCount;
	static Sprite checkpointSprite = null;
	static BitmapFont collectAnimation = null;
	static int keyItemValue;
	static int collectCount;
	static int collectTimer;
	static int collectFrame;
	static int[] collectFrames = new int[5];
	byte[][] cells;
	public static int spareStatic;
	static short[] savedBlockIds;
	static int[] savedBlockMasks;
	static int savedBlockCount;
	private int restAnim;
	static int countdownSeconds = -1;
	static int[] zoneIds = new int[64];
	static short[] zoneRects = new short[128];
	static int zoneCount;
	public static short[] zoneRect = new short[4];
	static int itemCount;
	static short[] itemData = new short[576];
	static int[] itemIds = new int[64];
	static short[] waypointIds = new short[40];
	static short[] waypointData = new short[200];
	static int waypointCount;
	static int[] waypoint = new int[5];
	static int[] stateAnims;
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
	private static int slideDelay = 3;
	private int climbTicks;
	static Sprite reservedSprite = null;
	static int reservedX;
	static int reservedY;
	static boolean moveBlocked = false;
	static int reservedTimer;
	static int reservedMode;
	static int reservedLevel;
	static boolean bounceTriggered = false;
	static Sprite lastBounceSprite = null;
	static Sprite bounceSprite = null;
	static int bounceCount = -1;
	static Sprite reservedTarget = null;
	static int flashTimer;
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
	static int entryTarget;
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
	static int[][] hudLayout;
	static int[][] menuLayout;
	static int[][] dialogLayout;
	static int[][] itemLayout;
	static int[][] mapLayout;
	static int[][] gridLayout;
	static int[][] listLayout;
	static int[][] barLayout;
	static int[] typeData;
	public static int[] typeOffsets;

	public final void setVelocity(int i, int i1) {
		int am1 = collisionFlags;
		int al = physics;
		int i2 = motion[2];
		int i3 = motion[3];
		physics &= ~0x200;
		physics &= ~1;
		motion[2] = i;
		motion[3] = i1;
		if (i != 0 && Math.abs(i) < 256) {
			motion[2] = i < 0 ? -256 : 256;
		}
		if (i1 != 0 && Math.abs(i1) < 256) {
			motion[3] = i1 < 0 ? -256 : 256;
		}
		resolveCollisions();
		if (collisionFlags == 0) {
			translate(i, i1);
		} else {
			int i4 = i;
			int i5 = i1;
			if ((collisionFlags & 4) != 0) {
				i4 = resolvedDx;
			}
			if ((collisionFlags & 8) != 0) {
				i5 = resolvedDy;
			}
			translate(i4, i5);
		}
		collisionFlags = am1;
		physics = al;
		motion[2] = i2;
		motion[3] = i3;
	}

	private void pushOut(int i, int i1) {
		if ((physics & 0x1000000) == 0) {
			return;
		}
		int am1 = collisionFlags;
		int al = physics;
		int i2 = motion[2];
		int i3 = motion[3];
		physics &= ~0x200;
		physics &= ~1;
		motion[2] = i;
		motion[3] = i1;
		if (i != 0 && Math.abs(i) < 256) {
			motion[2] = i < 0 ? -256 : 256;
		}
		if (i1 != 0 && Math.abs(i1) < 256) {
			motion[3] = i1 < 0 ? -256 : 256;
		}
		resolveCollisions();
		if (collisionFlags != 0) {
			int i4 = i;
			int i5 = i1;
			if ((collisionFlags & 4) != 0) {
				i4 = resolvedDx;
			}
			if ((collisionFlags & 8) != 0) {
				i5 = resolvedDy;
			}
			translate(i4 - i, i5 - i1);
		}
		collisionFlags = am1;
		physics = al;
		motion[2] = i2;
		motion[3] = i3;
	}

	public final void translate(int i, int i1) {
		int f = x;
		int g = y;
		if (motion != null) {
			motion[4] += x - (motion[4] >> 8) << 8;
			motion[5] += y - (motion[5] >> 8) << 8;
			motion[4] += i;
			motion[5] += i1;
			x = motion[4] >> 8;
			y = motion[5] >> 8;
			if ((flags & 0x202) != 0) {
				consumeEvent(16);
				consumeEvent(32);
				int i2 = bounds[2] - bounds[0] >> 1;
				int i3 = bounds[3] - bounds[1];
				int d1;
				int d2;
				if ((flags & 2) != 0) {
					d1 = Game.clamp(x, Game.cameraBounds[0] + i2, Game.cameraBounds[2] - i2);
					d2 = Game.clamp(y, Game.cameraBounds[1] + i3, Game.cameraBounds[3]);
				} else {
					d1 = Game.clamp(x, Game.cameraX - 88 + i2, Game.cameraX + 88 - i2);
					d2 = Game.clamp(y, Game.cameraY - 97 + i3, Game.cameraY + 97);
				}
				if (d1 != x) {
					direction |= 0x10;
					x = d1;
					motion[4] = d1 << 8;
				}
				if (d2 != y) {
					direction |= 0x20;
					y = d2;
					motion[5] = d2 << 8;
				}
			}
		} else {
			x += i >> 8;
			y += i1 >> 8;
		}
		if (f != x || g != y) {
			short[] h = bounds;
			int i2 = x - f;
			int i3 = y - g;
			int i4 = i2;
			short[] ss = h;
			h[0] += (short) i4;
			ss[1] += (short) i3;
			ss[2] += (short) i4;
			ss[3] += (short) i3;
		}
	}

	final void stopMotion() {
		if (motion != null) {
			motion[1] = 0;
			motion[3] = 0;
			motion[2] = 0;
			motion[0] = 0;
		}
	}

	public final void moveTo(int i, int i1) {
		translate(i - (motion != null ? motion[4] : x << 8), i1 - (motion != null ? motion[5] : y << 8));
	}

	final void setMinLimits(int i, int i1) {
		motion[6] = i;
		motion[7] = i1;
	}

	final void setMaxLimits(int i, int i1) {
		motion[8] = i;
		motion[9] = i1;
	}

	final void applyAcceleration() {
		motion[2] += motion[0];
		motion[2] = Game.clamp(motion[2], motion[6], motion[7]);
		motion[3] += motion[1];
		motion[3] = Game.clamp(motion[3], motion[8], motion[9]);
	}

	final boolean setAnimation(int au) {
		if (au != anim) {
			loopFlag = false;
			anim = au;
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

	final boolean playAnimation(int i, int bY, boolean ca) {
		if (i != anim) {
			setAnimation(i);
			nextAnim = bY;
			loopFlag = ca;
			return true;
		}
		nextAnim = bY;
		return false;
	}

	final boolean animationLooped() {
		if (loops >= 1 && animFrame == 0 && animTimer == 0) {
			return true;
		}
		return false;
	}

	final boolean onLastFrame() {
		if (animation != null && anim >= 0 && animFrame >= animation.getPartCount(anim) - 1) {
			return true;
		}
		return false;
	}

	final void drawAt(int i, int i1, int i2) {
		if (animation == null) {
			return;
		}
		if (type == 83) {
			Game.drawRotated(animation, -1, anim, i, i1, i2, scale, offsetY);
			return;
		}
		if (this == Game.player && scale != 100) {
			int i3 = 75;
			if (anim != 75 && type == 0) {
				i3 = 75 + anim > 135 ? 75 : 75 + anim;
			}
			Game.drawRotated(animation, i3, animFrame, i, i1, i2, 100, offsetY);
			return;
		}
		if (this == Game.player && offsetY != 0) {
			Game.drawRotated(animation, anim, animFrame, i, i1, i2, scale, 0);
			return;
		}
		if (type != 104 && type != 20 && type != 66) {
			Game.drawRotated(animation, anim, animFrame, i, i1, i2, scale, offsetY);
			return;
		}
		if (scale != 100) {
			scale = 100;
		}
		Game.drawRotated(animation, anim, animFrame, i, i1, i2, scale, offsetY);
	}

	final void drawFrameAt(int i, int i1, int i2) {
		if (animation != null && type == 83) {
			Game.drawRotated(animation, -1, anim, i, i1, 0, scale, offsetY);
			return;
		}
	}

	final void draw(boolean z) {
		if (animation == null) {
			return;
		}
		int f = x;
		int g = y;
		if (z) {
			f -= Game.cameraX - 88;
			g = g - (Game.cameraY - 97) + 26;
		}
		drawAt(f, g, drawFlags);
	}

	final void updateAnimation() {
		if ((flags & 0x40) == 0 && animation != null) {
			if (type == 83) {
				return;
			}
			int a1;
			if ((a1 = animation.getGlyphAdvance(anim, animFrame)) == 0) {
				return;
			}
			animTimer++;
			animCounter++;
			if (animTimer < a1) {
				return;
			}
			animTimer = 0;
			animFrame++;
			if (animFrame >= animation.getPartCount(anim)) {
				if (nextAnim >= 0 && nextAnim != anim) {
					setAnimation(nextAnim);
				} else {
					animFrame = 0;
					animCounter = 0;
					loops++;
					nextAnim = -1;
				}
			}
			int i;
			// follows the motion path frame by frame while a looped animation plays
			if (loopFlag && motionPath != null && (i = animCounter << 1) + 1 < motionPath.length) {
				int i1 = motionPath[i] << 8;
				int i2 = motionPath[i + 1] << 8;
				if (!Game.player.facingLeft && isMirrored() || Game.player.facingLeft && !isMirrored()) {
					i1 = -i1;
				}
				translate(i1, i2);
			}
			return;
		}
	}

	static Sprite spawnEffect(BitmapFont ax, int i, int f, int g, int x, int aw, int i1) {
		int i2;
		for (i2 = 0; i2 < effects.length; i2++) {
			if (effects[i2] == null) {
				if (i2 == 0) {
					effects[i2] = Game.splashActor;
				} else {
					effects[i2] = new Sprite();
				}
				effects[i2].id = LemmingsLogic.nextId();
				effectCount++;
				break;
			}
			if ((effects[i2].flags & 0x40) != 0 && (effects[i2].flags & 0x1000) == 0) {
				effects[i2].flags &= ~0x40;
				break;
			}
		}
		Sprite lc = effects[i2];
		Sprite lc1 = lc;
		lc.flags &= ~0x800;
		lc1.animation = ax;
		lc1.setAnimation(i);
		lc1.x = f;
		lc1.y = g;
		lc1.group = x;
		lc1.drawFlags = aw;
		lc1.direction = 0;
		lc1.timer = -1;
		lc1.frame = 0;
		lc1.scale = 100;
		lc1.offsetY = 0;
		return lc1;
	}

	final void release() {
		if (direction != 0) {
			releasedEvents |= direction;
			direction = 0;
		}
		flags = 0;
		drawFlags = 0;
		resetAnimation();
		facingLeft = false;
		markFree(this);
	}

	static void releaseAll() {
		for (int i = 0; i < effectCount; i++) {
			effects[i].release();
			effects[i].flags &= ~0x1000;
		}
	}

	static void markFree(Sprite lc) {
		lc.flags |= 0x40;
		lc.flags |= 0x1000;
	}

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

	static void updateEffects(int i) {
		for (int i1 = 0; i1 < effectCount; i1++) {
			Sprite lc;
			if ((lc = effects[i1]).group == 11) {
				lc.updateEffect();
			}
		}
	}

	static void drawEffects(int i) {
		for (int i1 = 0; i1 < effectCount; i1++) {
			Sprite lc;
			if ((lc = effects[i1]).group == i && (lc.flags & 0x40) == 0) {
				if (lc.facingLeft) {
					lc.drawFlags |= 1;
				} else {
					lc.drawFlags &= ~1;
				}
				if (!lc.animationLooped() || (lc.drawFlags & 0x2000) == 0) {
					if ((lc.drawFlags & 0x40000) != 0) {
						Game.measureFrame(lc.animation, lc.anim, effects[i1].animFrame);
						Game.setClipRect(lc.x - (Game.clipBounds[2] >> 1), lc.y - Game.clipBounds[3],
								Game.clipBounds[2] + 1, Game.clipBounds[3]);
					}
					boolean z = (lc.drawFlags & 0x20000) == 0 && (lc.flags & 0x400) == 0;
					if ((lc.flags & 0x800) != 0) {
						lc.translate(Game.cameraDX << 8, 0);
					}
					lc.animation.setActivePalette(lc.frame);
					lc.draw(z);
					if ((lc.drawFlags & 0x40000) != 0) {
						Game.clipToViewport(Game.graphics);
					}
				}
			}
		}
	}

	final void drawSelf(boolean z) {
		if ((flags & 0x40) == 0) {
			if (facingLeft) {
				drawFlags |= 1;
			} else {
				drawFlags &= ~1;
			}
			animation.setActivePalette(frame);
			draw(false);
		}
	}

	static void clearInput() {
		inputKeys = 0;
	}

	final boolean hasHeadroom(int i) {
		if (playerState == 2 && stateTicks >= 2) {
			int i1 = 0;
			for (int i2 = 0; i2 < 2; i2++) {
				int d1;
				if ((d1 = findGround(x + i1, y, 8388616)) - i < 147) {
					return false;
				}
				i1 += facingLeft ? -16 : 16;
			}
			return true;
		}
		return false;
	}

	public Sprite() {
		scale = 100;
		offsetY = 0;
	}

	public Sprite(short[] ss, int i, int i1, int i2) {
		LemmingsLogic.initEntity(this, ss, i, i1, i2);
	}

	final void dispose() {
		if (tileIndex >= 0) {
			Game.layoutEntity(tileIndex);
			Game.actors[tileIndex] = null;
			tileIndex = -1;
		}
		if (state == 4) {
			layoutGrid(false);
		}
		animation = null;
		if (state == 4) {
			Sprite lc = this;
			int a1;
			// remembers which cells were broken so they stay broken when the grid is rebuilt
			if ((a1 = LemmingsLogic.indexOfEntityId(id)) != -1) {
				savedBlockMasks[a1] = 0;
				int i = 0;
				for (int i1 = 0; i1 < lc.cells.length; i1++) {
					for (int i2 = 0; i2 < lc.cells[i1].length; i2++) {
						int i3 = 1 << i;
						if (lc.cells[i1][i2] == -2 || lc.cells[i1][i2] == -3) {
							savedBlockMasks[a1] |= i3;
						}
						i++;
					}
				}
			}
		}
	}

	final void reset() {
		physicsDirection = 3;
		respawnData = null;
		tileRef = 0;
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
		state2Args = null;
		args = null;
		children = null;
		timer = 0;
		stepIndex = 0;
		target = null;
		direction = 0;
		mode = 0;
		timer2 = 0;
		spriteCode = 0;
		frame = -1;
		anim = -1;
		animFrame = 0;
		animTimer = 0;
		animCounter = 0;
		drawFlags = 0;
		nextAnim = 0;
		loops = 0;
		animation = null;
	}

	final void saveRespawn(int i, int i1, int i2) {
		Sprite lc = this;
		if (respawnData == null) {
			lc.respawnData = new int[7];
		}
		lc.respawnData[1] = i;
		lc.respawnData[2] = i1;
		lc.respawnData[3] = i2;
		lc.respawnData[5] = facingLeft ? 1 : 0;
		lc.respawnData[6] = scale;
		lc.respawnData[4] = state;
		lc.respawnData[0] = -1;
	}

	final void initType() {
		if (type != 83 && type != 2 && type != 82) {
			int i;
			if (type == 15) {
				i = Game.specialSpriteIds[0];
			} else {
				i = typeData[typeOffsets[type] + 2];
			}
			if (i >= 0) {
				animation = Game.getSheet(i, typeData[typeOffsets[type] + 3]);
			}
		} else {
			short p1;
			if ((p1 = param(animationParamIndex(type))) >= 0) {
				animation = Game.objects[p1];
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
		if (state == 4) {
			layoutGrid(true);
			Sprite lc = this;
			int g = LemmingsLogic.findAuxIndex(param(5));
			int i = typeData[typeOffsets[lc.type] + 6];
			int i1 = typeData[typeOffsets[lc.type] + 7];
			if (g > -1) {
				do {
					if (g < itemCount) {
						int i2 = (itemData[g * 9] - lc.bounds[0]) / i;
						int i3 = (itemData[g * 9 + 1] - lc.bounds[1]) / i1;
						if (i2 < lc.cells.length && i3 < lc.cells[i2].length) {
							lc.cells[i2][i3] = (byte) g;
						}
					}
				} while ((g = LemmingsLogic.findAuxIndex(itemData[g * 9 + 2])) > -1);
			}
			if (LemmingsLogic.indexOfEntityId(id) == -1) {
				savedBlockIds[savedBlockCount] = (short) id;
				savedBlockMasks[savedBlockCount] = 0;
				savedBlockCount++;
			}
			Sprite lc1 = this;
			int a2 = LemmingsLogic.indexOfEntityId(id);
			int i2 = savedBlockMasks[a2];
			int i3 = 0;
			for (int i4 = 0; i4 < lc1.cells.length; i4++) {
				for (int i5 = 0; i5 < lc1.cells[i4].length; i5++) {
					if ((i2 & 1 << i3) != 0) {
						lc1.cells[i4][i5] = -3;
						int i6 = i5;
						int i7 = i4;
						Sprite lc2 = lc1;
						int i8 = typeData[typeOffsets[lc2.type] + 6];
						int i9 = typeData[typeOffsets[lc2.type] + 7];
						int i10 = lc2.bounds[0] + i7 * i8;
						int i11 = lc2.bounds[1] + i6 * i9;
						LemmingsLogic.setRect(cellRect, i10, i11, i10 + i8, i11 + i9);
						Game.fillTileRegion(1, typeData[typeOffsets[lc2.type] + 12], cellRect);
					}
					i3++;
				}
			}
			return;
		}
		if (state == 2 && (param(1) & 8) != 0) {
			setAnimation(3);
		}
	}

	public static int animationParamIndex(int i) {
		if (i == 2) {
			return 2;
		}
		if (i == 82) {
			return 7;
		}
		return 0;
	}

	static void offerTarget(Sprite lc, int i) {
		if (i < nearestType) {
			nearestType = i;
			nearestTarget = lc;
		}
	}

	final boolean hitBlockCell(int i, int i1) {
		Sprite lc1 = Game.getEntity(Game.getTileType(i, i1, 0));
		Sprite lc2 = this;
		Sprite lc3 = lc1;
		int i4 = typeData[typeOffsets[lc3.type] + 6];
		int i5 = typeData[typeOffsets[lc3.type] + 7];
		int i6 = ((i << 4) - lc3.bounds[0]) / i4;
		int i7 = ((i1 << 4) - lc3.bounds[1]) / i5;
		int i8;
		l1: {
			if (lc3.cells[i6][i7] == -3) {
				i8 = 1;
			} else {
				short p1 = lc3.param(0);
				if (lc2 == Game.player) {
					if ((p1 & 1) != 0 && isAttacking()) {
						short[] ss = new short[4];
						int i9 = lc3.bounds[0] + i6 * i4;
						int i10 = lc3.bounds[1] + i7 * i5;
						LemmingsLogic.setRect(ss, i9, i10, i9 + i4, i10 + i5);
						if ((intersects(ss, targetRect) && Game.player.y <= ss[1] ? 1 : 0) == 0) {
							if (playerState == 5) {
								Game.player.direction |= 1;
								Game.player.flags |= 0x40;
							}
							lc3.breakCell(i6, i7, -1, 12);
							i8 = 1;
							break l1;
						}
						i8 = 0;
						break l1;
					}
					if ((p1 & 2) != 0) {
						int i9 = i7;
						int i10 = i6;
						Sprite lc4 = lc3;
						int i11 = typeData[typeOffsets[lc4.type] + 6];
						int i12 = typeData[typeOffsets[lc4.type] + 7];
						int i13 = lc4.bounds[0] + i10 * i11;
						int i14 = lc4.bounds[1] + i9 * i12;
						LemmingsLogic.setRect(cellRect, i13, i14, i13 + i11, i14 + i12);
						int i15;
						if (LemmingsLogic.rectsOverlap(Game.player.bounds, cellRect) && Game.player.motion[3] < 0) {
							i15 = 1;
						} else {
							LemmingsLogic.setRect(shiftedRect, Game.player.bounds[0] + (Game.player.motion[2] >> 8),
									Game.player.bounds[1],
									Game.player.bounds[2] + (Game.player.motion[2] >> 8),
									Game.player.bounds[3]);
							i15 = LemmingsLogic.rectsOverlap(shiftedRect, cellRect) && Game.player.motion[3] < 0 ? 1 : 0;
						}
						if (i15 != 0) {
							lc3.breakCell(i6, i7, -1, 12);
							i8 = 1;
							break l1;
						}
					}
					if ((p1 & 4) != 0 && lc2.state == 0 && (playerState == 7 ? 1 : 0) != 0) {
						brokenBlockId = lc3.id;
						lc3.breakCell(i6, i7, -1, 12);
						i8 = 1;
						break l1;
					}
				}
				if (lc2.type != 92 && lc2.type != 147) {
					if (lc2.type == 20 && lc3.anim == 4) {
						lc3.breakCell(i6, i7, -1, 12);
						i8 = 1;
					} else {
						if (lc2.type == 32) {
							lc3.breakNeighbor(i6, i7);
							lc3.flags |= 0xa0000;
							lc3.mode = 6;
							lc2.onBlockHit();
						}
						i8 = 0;
					}
				} else {
					lc3.breakCell(i6, i7, -1, 12);
					i8 = 1;
				}
			}
		}
		if (i8 != 0) {
			return true;
		}
		return false;
	}

	private static int landOnPlatform(Sprite lc, Sprite lc1) {
		if ((lc.motion[3] >= 0 || lc.motion[3] >= lc1.motion[3]) && lc.y <= lc1.y - (lc1.motion[3] >> 8)) {
			Sprite lc2 = lc1;
			if (lc1.state == 8 && (collisionFlags & 0x100000) == 0) {
				int i = lc2.mode & 0xffffff;
				if (lc2.target == null && (i != 9 && i != 13 && i != 14 ? 1 : 0) != 0) {
					lc2.target = Game.player;
					Game.player.flags |= 0x10000000;
					if ((lc2.flags & 0x2000000) != 0 && (i == 2 || i == 3)) {
						lc2.mode |= 0x80000000;
						lc2.setAnimation(1);
					} else if ((lc2.flags & 0x10000) != 0 && (i == 2 || i == 3)) {
						lc2.mode |= 0x80000000;
					}
				}
			}
			if ((lc2.target == Game.player ? 1 : 0) != 0) {
				return 1056;
			}
		}
		lc1.releaseRider();
		return 0;
	}

	private Sprite nextOverlap(boolean z, short[] ss) {
		if (z) {
			scanIndex = 0;
		}
		if ((physics & 0x100) != 0 && Game.player.overlaps(ss)) {
			return Game.player;
		}
		if ((physics & 0x200) != 0) {
			while (scanIndex < Game.activeCount) {
				Sprite lc = Game.activeSprites[scanIndex];
				scanIndex++;
				if (lc != null && lc != this) {
					if ((lc.physics & 4) != 0 && lc.overlaps(ss)) {
						return lc;
					}
					if (lc.state == 8 && this == Game.player) {
						lc.releaseRider();
					}
				}
			}
		}
		return null;
	}

	private void copyBounds(short[] ss) {
		ss[0] = bounds[0];
		ss[1] = bounds[1];
		ss[2] = bounds[2];
		ss[3] = bounds[3];
	}

	// sweeps the bounds along the current velocity against tiles and other sprites
	final void resolveCollisions() {
		moveBlocked = false;
		if ((physics & 0x1000000) != 0) {
			hitSprite = null;
			hitBlock = null;
			resolvedDx = 0;
			resolvedDy = 0;
			copyBounds(tmpBounds);
			if (!noCollision) {
				Sprite lc = this;
				collisionFlags = 0;
				if (lc.tmpBounds[0] == lc.tmpBounds[2] || lc.tmpBounds[1] == lc.tmpBounds[3]) {
					if (lc.type != 0 && lc.type != 113) {
						return;
					}
					lc.applyPose(0);
				}
				int i = lc.motion[2];
				int i1 = lc.motion[3];
				if (lc.motion[3] >= 0 && (lc.physics & 1) != 0 && !Game.isGravityOff()) {
					collisionFlags |= 1;
					i1 = 3072;
					lc.motion[3] = 3072;
				}
				int i2 = i >= 0 ? 2 : 0;
				int i3 = i1 >= 0 ? 3 : 1;
				int i4 = Math.abs(i) >> 8;
				int i5 = Math.abs(i1) >> 8;
				if (i2 == 0) {
					i4 = -i4;
				}
				if (i3 == 1) {
					i5 = -i5;
				}
				System.arraycopy(lc.tmpBounds, 0, targetRect, 0, 4);
				targetRect[i2] += i4;
				targetRect[i3] += i5;
				short[] aj = lc.tmpBounds;
				short[] aq1 = targetRect;
				int i6 = i3;
				int i7 = i2;
				short[] ss = aq1;
				short[] ss1 = aj;
				Sprite lc1 = lc;
				int i8 = 0;
				int i9;
				l1: {
					if (ss[i7] != ss1[i7] || ss[i6] != ss1[i6]) {
						int i10 = i7 >> 1;
						int i11 = i6 >> 1;
						int i12 = ss1[i7] - i10;
						int i13 = ss1[i6] - i11;
						int i14 = ss1[2 - i7] - 1 + i10;
						int i15 = ss1[4 - i6] - 1 + i11;
						int i16 = ss[i7] - i10;
						int i17 = ss[i6] - i11;
						int i18 = i12 / 16;
						int i19 = i14 / 16;
						int i20 = i16 / 16;
						int i21 = i13 / 16;
						int i22 = i15 / 16;
						int i23 = i17 / 16;
						int i24 = i7 - 1;
						int i25 = i6 - 2;
						int i26 = -1;
						int i27;
						int i28 = (i27 = i21 == i23 ? 1 : 0) != 0 ? i18 + i24 : i19;
						int i29 = i20 + i24;
						int i30 = i23 + i25;
						for (; i28 != i29; i28 += i24) {
							if (i27 == 0) {
								i27 = i28 == i18 + i24 ? 1 : 0;
							}
							int i31 = i27 == 0 ? 1 : 0;
							int i32 = i27 != 0 ? i22 : i21 + i25;
							while (true) {
								int i33 = i32;
								if (i32 == i30) {
									break;
								}
								if (i31 == 0) {
									i31 = i33 == i21 + i25 ? 1 : 0;
								}
								int g = lc1.tileFlags(i28, i33);
								if (lc1.motion[3] < 0 && (g & 0x40000000) != 0) {
									g &= ~8;
								}
								int i34 = g & ~0x100000;
								if (i31 != 0 && (i34 & 8) != 0) {
									if ((i34 & 0x80000) != 0 && (lc1.physics & 0x8000) != 0) {
										if (i33 == i21 + i25) {
											if (lc1.hitBlockCell(i28, i33)) {
												i8 |= 0x80000;
												if (lc1.motion[3] < 0) {
													i8 |= 8;
												} else if (i26 != i33 && lc1.motion[3] > 0 && lc1.state != 45) {
													i33 += i25;
												}
											} else {
												i8 |= 8;
											}
										}
									} else {
										i26 = i33;
										i8 |= 8;
									}
									if (lc1.state != 45) {
										ss[i6] = (short) (i33 + edgeOffset[i6] << 4);
										i30 = i33 + i25;
										break;
									}
								} else if (i27 != 0 && (i34 & 4) != 0) {
									if ((i34 & 0x40000) != 0 && (lc1.physics & 0x8000) != 0) {
										if (lc1.hitBlockCell(i28, i33)) {
											i8 |= 0x40000;
											i32 = i33 + i25;
											continue;
										}
										i8 |= 4;
									} else {
										i8 |= 4;
									}
									if (lc1.state != 45 && (lc1.state != 2 || typeData[typeOffsets[lc1.type] + 12] != 4)) {
										ss[i7] = (short) (i28 + edgeOffset[i7] << 4);
										i9 = i8;
										break l1;
									}
								}
								i32 = i33 + i25;
							}
						}
						if (lc1.state != 45) {
							i9 = i8;
						} else {
							i9 = 0;
						}
					} else {
						i9 = 0;
					}
				}
				collisionFlags |= i9;
				resolvedRect[0] = targetRect[0];
				resolvedRect[1] = targetRect[1];
				resolvedRect[2] = targetRect[2];
				resolvedRect[3] = targetRect[3];
				if ((lc.physics & 0x300) != 0) {
					short[] aj1 = lc.tmpBounds;
					short[] aq2 = targetRect;
					int i11 = i3;
					int i12 = i2;
					short[] ss2 = aq2;
					short[] ss3 = aj1;
					Sprite lc2 = lc;
					int i13 = 0;
					int i14 = ss2[i12] - ss3[i12];
					int i15 = ss2[i11] - ss3[i11];
					landedOnId = -1;
					int i16;
					if (i14 == 0 && i15 == 0 && (lc2.physics & 0x100000) == 0) {
						i16 = 0;
					} else {
						Sprite lc3 = lc2.nextOverlap(true, ss2);
						while (lc3 != null) {
							Sprite lc4 = lc3;
							Sprite lc5 = lc2;
							int i17 = 0;
							if ((lc4.flags & 0x80) != 0) {
								if (lc4 == Game.player) {
									switch (lc5.state) {
									case 8:
										landOnPlatform(lc4, lc5);
										break;
									}
								}
								switch (lc4.state) {
								case 6:
									if (lc5 == Game.player) {
										if (lc4.isMount()) {
											Sprite lc6 = lc4;
											if (lc5 == Game.player) {
												if (playerState == 5) {
													lc6.direction |= 0x100000;
												} else if (playerState == 15) {
													lc6.direction |= 0x400000;
												} else {
													lc6.classifyContact();
													if (lc6.consumeEvent(8)) {
														if (playerState == 7) {
															lc6.direction |= 0x20000;
														} else {
															lc6.direction |= 0x200000;
														}
													}
												}
											}
										} else {
											lc4.classifyContact();
										}
									}
									i17 = 1072;
									break;
								case 8:
									i17 = landOnPlatform(lc5, lc4);
									break;
								case 18:
									if (lc5 == Game.player && lc4.y < Game.player.y
											- (Game.player.bounds[3] - Game.player.bounds[1] >> 1)) {
										lc4.trigger(true);
									}
									break;
								case 49:
									if (Game.player == lc5 && playerState != 27 || lastBounceSprite != lc4
											|| bounceCount > 5) {
										bounceSprite = lc4;
										bounceTriggered = true;
									}
									break;
								default:
									i17 = 1072;
									break;
								}
							}
							if (i17 != 0) {
								hitSprite = lc4;
							}
							int i18 = i17;
							if ((i17 & 0x400) != 0) {
								int i19;
								if ((i18 & 0x20) != 0 && i15 != 0 && ((i19 = lc3.tmpBounds[4 - i11] - ss3[i11]) < i15
										&& i19 >= 0 || i19 > i15 && i19 <= 0 || (i18 & 0x20000) != 0)) {
									i15 = i19;
									ss2[i11] = (short) (ss3[i11] + i15);
									i13 |= 0x28;
									landedOnId = lc3.id;
								}
								int i20;
								if (landedOnId != lc3.id && (i18 & 0x10) != 0 && i14 != 0
										&& ((i20 = lc3.tmpBounds[2 - i12] - ss3[i12]) < i14 && i20 >= 0
												|| i20 > i14 && i20 <= 0)) {
									i14 = i20;
									ss2[i12] = (short) (ss3[i12] + i14);
									i13 |= 0x14;
								}
							} else if ((i18 & 0x200) != 0) {
								i13 |= 0x200;
							}
							if (lc3 != Game.player) {
								lc3 = lc2.nextOverlap(false, ss2);
								continue;
							}
							lc3 = null;
						}
						i16 = i13;
					}
					collisionFlags |= i16;
				}
				originalRect[0] = lc.tmpBounds[0];
				originalRect[1] = lc.tmpBounds[1];
				originalRect[2] = lc.tmpBounds[2];
				originalRect[3] = lc.tmpBounds[3];
				resolvedRect[0] = targetRect[0];
				resolvedRect[1] = targetRect[1];
				resolvedRect[2] = targetRect[2];
				resolvedRect[3] = targetRect[3];
				int i11 = resolvedRect[i2] - originalRect[i2];
				int i12 = resolvedRect[i3] - originalRect[i3];
				if (((collisionFlags & 1) != 0 ? 1 : 0) != 0) {
					if (i12 == i1 >> 8) {
						if ((lc.physics & 8) != 0) {
							i11 = 0;
							i12 = 0;
							collisionFlags = (collisionFlags &= ~1) | 2;
						}
					} else {
						collisionFlags &= ~1;
					}
				}
				if (lc.motion[3] >= 0) {
					int i14 = (lc.x << 8 >> 8) + i11;
					int i15 = (lc.y << 8 >> 8) + i12;
					int a1;
					if ((a1 = LemmingsLogic.computeGroundY(i14, i15)) >= 0
							&& ((lc.physics & 1) != 0 || (lc.physics & 1) == 0 && a1 < i15)) {
						i12 += a1 - i15;
						collisionFlags |= 8;
					}
				}
				if (lc.physics != 0) {
					resolvedDx = i11 << 8;
					resolvedDy = i12 << 8;
				}
				if ((collisionFlags & 8) != 0 && i1 > 0) {
					collisionFlags |= 0x100000;
				}
			}
		}
	}

	final int findGround(int i, int i1, int i2) {
		int i3 = i / 16;
		int i4 = i1 / 16;
		for (; i4 < Game.mapRows && (tileFlags(i3, i4) & i2) == 0; i4++) {
		}
		int i6 = i4 << 4;
		int a1;
		if (i2 == 8 && (a1 = LemmingsLogic.computeGroundY(i3 << 4, i4 << 4)) != -1) {
			i6 = a1;
		}
		return i6;
	}

	private boolean overlaps(short[] ss) {
		copyBounds(tmpBounds);
		if (tmpBounds[0] < ss[2] && tmpBounds[1] < ss[3] && tmpBounds[2] > ss[0] && tmpBounds[3] > ss[1]) {
			return true;
		}
		return false;
	}

	// translates the tile type at a cell into collision flags
	final int tileFlags(int i, int i1) {
		int i2 = 1;
		if (this == Game.player && altLayerMode) {
			i2 = 3;
		}
		if (this == Game.player && climbMode) {
			i2 = 3;
		}
		int a1 = Game.getTileType(i, i1, i2);
		int i3 = 1 << a1;
		int i4 = 0;
		if (Game.hasTileFlag(i, i1) && i3 > 0) {
			Sprite lc1;
			hitBlock = lc1 = Game.findSprite(Game.getTileType(i, i1, 0));
			int i7;
			switch (lc1.state) {
			case 4:
				physics |= 0x8000;
				i7 = lc1.type == 151 ? 19660812 : 2883596;
				break;
			default:
				i7 = 12;
				break;
			}
			return i7;
		}
		if ((i3 & 0x380c0) != 0) {
			i4 |= 4;
		}
		if ((i3 & 0x38140) != 0 && (this == Game.player || a1 != 15)) {
			i4 |= 8;
		}
		if ((i3 & 0x40400000) != 0) {
			i4 |= 0x40000008;
		}
		if ((i3 & 0x20000000) != 0) {
			i4 |= 0x400000;
		}
		if ((i3 & 0x3e00) != 0) {
			i4 |= 0x800000;
		}
		if ((i3 & 0x100000) != 0) {
			i4 |= 0x80000000;
		}
		if ((i3 & 0x800000) != 0) {
			i4 |= 0x41000008;
		}
		if ((i3 & 0x200000) != 0) {
			i4 |= 0x4000000;
		}
		return i4;
	}

	final int tileRow(int i) {
		int i1;
		if (i == 0) {
			i1 = bounds[1] - 8;
		} else if (i == 1) {
			i1 = bounds[1] + (bounds[3] - bounds[1] >> 1);
		} else {
			i1 = bounds[3];
		}
		return i1 / 16;
	}

	final int tileColumn(int i) {
		int f = x;
		if (i == 1) {
			f = facingLeft ? bounds[0] : bounds[2];
		} else if (i == -1) {
			f = facingLeft ? bounds[2] : bounds[0];
		}
		return f / 16;
	}

	final int tileTypeAt(int i, int i1) {
		return Game.getTileType(tileColumn(i), tileRow(i1), 1);
	}

	final int tileFlagsBelow(int i) {
		return tileFlags(tileColumn(0), tileRow(2));
	}

	final void updateRespawn() {
		Sprite lc = this;
		if (respawnData != null && lc.respawnData[0] >= 0) {
			lc.respawnData[0]--;
			if (lc.respawnData[0] <= 0) {
				int i = lc.bounds[2] - lc.bounds[0];
				int i1 = lc.bounds[3] - lc.bounds[1];
				int abs = Math.abs(Game.cameraX - lc.respawnData[1]);
				int abs1 = Math.abs(Game.cameraY - lc.respawnData[2]);
				if (abs <= 88 + i / 2 && abs1 <= 194 + i1 / 2) {
					lc.respawnData[0]++;
				} else {
					lc.respawn();
				}
			}
		}
		Sprite lc1 = this;
		if (state != 6 && lc1.mode == 8 && --lc1.timer <= 0) {
			lc1.mode = lc1.timer2;
		}
		if (facingLeft) {
			drawFlags |= 1;
			return;
		}
		drawFlags &= ~1;
	}

	final void setFacing(boolean z) {
		setFacingLeft(z);
		if (z) {
			drawFlags |= 1;
			return;
		}
		drawFlags &= ~1;
	}

	final boolean updateChase() {
		checkHitbox();
		Sprite lc = this;
		if (mode != 38) {
			lc.facingLeft = lc.x < Game.player.x;
		}
		timer--;
		if (timer == 0) {
			args[12] = 0;
			args[11] = Game.cmdTable[levelIndex()][0];
			startAttack();
			args[9] = 3 + Game.nextRandom(3);
			return true;
		}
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

	final void startLeap() {
		physics &= ~4;
		args[0] = x + (facingLeft ? 88 : -88) << 8;
		args[1] = y - 191 << 8;
		setMinLimits(-10000, 10000);
		setMaxLimits(-10000, 10000);
		motion[2] = (args[0] - motion[4]) / 14;
		motion[3] = (args[1] - motion[5]) / 14;
		dropY = y;
		args[9] = 1 + (args[2] > 6 ? 0 : 1);
		setAnimation(6);
		mode = 12;
		Game.playSlot(31);
	}

	final void startDash() {
		int i = Game.player.x < x ? Game.cameraX + 88 - 17 : Game.cameraX - 88 + 17;
		int d1 = findGround(x, y, 8);
		args[0] = i << 8;
		args[1] = d1 << 8;
		int i1;
		if ((i1 = Math.abs(i - x) / 13) == 0) {
			i1 = 1;
		}
		setMinLimits(-10000, 10000);
		setMaxLimits(-10000, 10000);
		motion[2] = (args[0] - motion[4]) / i1;
		motion[3] = (args[1] - motion[5]) / i1;
		facingLeft = x != i ? x < i : facingLeft;
		timer = Game.defaultDelays[levelIndex()] * 12 / 100;
		setAnimation(6);
		mode = 3;
		timer2 = 2;
	}

	final void startAttack() {
		mode = 20;
		if (args[11] == 1) {
			setAnimation(1 + Game.nextRandom(2));
			return;
		}
		setAnimation(17);
	}

	final int levelIndex() {
		return Game.clamp((args[2] - 1) / 4, 0, Game.defaultDelays.length - 1);
	}

	private int knockbackDirection() {
		int i = x < Game.player.x ? 1 : -1;
		int i2;
		if (i == -1) {
			i2 = Game.player.x - Game.cameraBounds[0];
		} else {
			i2 = Game.cameraBounds[2] - Game.player.x;
		}
		if (i2 < 50) {
			i = i == -1 ? 1 : -1;
		}
		return i;
	}

	final void checkHitbox() {
		if (Game.player.hitbox != null && intersects(bounds, Game.player.hitbox)) {
			offerTarget(this, 1);
		}
	}

	final void hurtPlayer(int i) {
		if (Game.getCounter(3) <= 0) {
			return;
		}
		if (i == 0) {
			Game.player.startKnockback(knockbackDirection(), 16, 938, 3072, 0, 512);
			return;
		}
		applyDamage(i, 32);
		Game.playSlot(28);
		if (playerState != 10) {
			Game.player.startKnockback(knockbackDirection(), 9, 2048, 4096, 128, 512);
		}
	}

	static Sprite spawnMarker(int i, int i1, int i2, boolean z) {
		BitmapFont ld;
		if ((ld = Game.getSheet(14, 2)) == null) {
			return null;
		}
		Game.measureFrame(ld, 0, 0);
		Sprite lc = spawnEffect(ld, 0, i, Game.clipBounds[3] + 5 + (Game.cameraY - 97), 12, 0, 0);
		lc.timer = 24;
		return lc;
	}

	final void clearHits() {
		hitCount = 0;
		consumeEvent(131072);
		consumeEvent(2097152);
		consumeEvent(1048576);
		consumeEvent(2048);
	}

	final boolean takeHits(int i, int i1, int i2, int i3) {
		int i4 = anim == 9 ? 1 : 0;
		int i5 = 0;
		if (consumeEvent(2048)) {
			i5 = comboStep == 1 ? 2 : 1;
		} else if (consumeEvent(131072) && i4 != 0) {
			Game.player.bouncePlayer(knockbackDirection());
			i5 = 1;
		} else if (consumeEvent(2097152) && i4 != 0) {
			Game.player.bouncePlayer(knockbackDirection());
			i5 = 1;
		} else if (consumeEvent(1048576) && i4 != 0) {
			i5 = 1;
			Game.player.startKnockback(Game.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
		} else if (consumeEvent(4194304) && i4 != 0) {
			i5 = 1;
			Game.player.startKnockback(Game.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
		}
		if (i5 > 0) {
			facingLeft = x < Game.player.x;
			hitCount += i5;
			int i6;
			if (args != null) {
				args[2] -= i5;
				i6 = args[2] <= 0 ? 1 : 0;
			} else {
				i6 = 1;
			}
			if (i6 != 0) {
				setAnimation(11);
				mode = 1;
				Game.playSlot(1);
				return true;
			}
			playAnimation(12, 9, false);
		}
		return false;
	}

	static void knockPlayer(Sprite lc, int i) {
		applyDamage(1, 32);
		Game.playSlot(28);
		int i1 = Game.player.x < lc.x ? -1 : 1;
		Game.player.startKnockback(i1, 9, 2048, 4096, 128, 512);
	}

	final void trigger(boolean z) {
		int i = anim == 1 ? 1 : 0;
		mode = 11;
		if (i != 0) {
			if (z) {
				mode = 1;
			} else {
				setAnimation(2);
			}
			if (hitBlock != null) {
				hitBlock.direction |= 0x10000;
			}
		}
		if (z) {
			Game.player.knockAwayFrom(this, 1, true);
		}
		flags &= ~0x800;
	}

	final void setCheckpoint() {
		checkpointSprite = this;
		Sprite lc = this;
		if (state == 0) {
			int d1 = lc.findGround(lc.x, lc.y, 8);
			lc.saveRespawn(lc.x + 8, d1, 0);
		}
		Game.backupState();
		Game.commitEntityFlags();
		Game.saveRecord();
	}

	final void updateCheckpoint() {
		switch (mode) {
		case 0:
			if (Game.getStateNibble(spriteCode, 15) == 2) {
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
				if (Game.getStateNibble(spriteCode, 15) != 2) {
					Game.checkpointTimer = 48;
				}
				Game.setStateNibble(spriteCode, 2, true);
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

	final boolean hitboxTouches(Sprite lc) {
		if (intersects(hitbox, lc.bounds)) {
			return true;
		}
		return false;
	}

	final boolean touches(Sprite lc) {
		if (intersects(bounds, lc.bounds)) {
			return true;
		}
		return false;
	}

	final void startCountdown(int i) {
		if (i > 0) {
			timer = i;
			mode = 5;
		}
	}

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

	final void classifyContact() {
		int i = (Game.player.bounds[1] + 2 * Game.player.bounds[3]) / 3;
		if (LemmingsLogic.getCounterNonZero()) {
			direction |= 0x2000;
			return;
		}
		if (i <= bounds[1] && Game.player.motion[3] >= 0) {
			direction |= 8;
			return;
		}
		if (i >= bounds[3] && Game.player.motion[3] < 0) {
			direction |= 0x10;
			return;
		}
		direction |= 4;
	}

	final boolean triggerCue(int i) {
		if (Game.cuesEnabled) {
			short p1;
			if ((p1 = param(i)) != -1) {
				Game.rewindScript(p1);
				Game.startScript(p1);
				return true;
			}
			return false;
		}
		return false;
	}

	static void addStat(int i, int i1) {
		switch (i) {
		case 3:
			int n;
			if ((n = Game.getCounter(3)) > 0) {
				if (n < Game.getCounter(8)) {
					Game.collectBonus(3);
				}
				Game.setCounter(i, Game.getCounter(i) + Game.adjustForDifficulty(i1, false), true);
				return;
			}
			break;
		case 5:
			Game.collectBonus(1);
			if (i1 > 1) {
				Game.setCounter(i, Game.getCounter(i) + i1 - 1, true);
				return;
			}
			break;
		case 7:
			Game.showStatusAnimation(9);
			return;
		default:
			Game.setCounter(i, Game.getCounter(i) + i1, true);
			break;
		}
	}

	private void launch(int i, int i1, int i2, int i3) {
		flags &= ~0x200;
		Game.playSlot(8);
		if (i == 1) {
			moveTo(Game.player.x << 8, Game.player.y - 28 << 8);
			setMinLimits(-5120, 5120);
			motion[2] = i1 == -1 ? -5120 : 5120;
			physics = 16777734;
			Game.rumble();
			mode = 5;
			startX = x;
			flags |= 0x20000;
		} else if (i == 2) {
			setMinLimits(-10000, 10000);
			setMaxLimits(-10000, 10000);
			int i4 = Math.abs(i2 - x) / 20 + 1;
			motion[2] = (i2 - x << 8) / i4;
			motion[3] = (i3 - y << 8) / i4;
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

	final boolean markHit() {
		if (state == 6) {
			direction |= 0x2000;
			return true;
		}
		direction |= 0x10000;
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

	static void drawCollectBanner() {
		if (--collectTimer > 0 && collectAnimation != null) {
			Game.measureFrame(collectAnimation, 0, 0, 0);
			collectFrame = (collectFrame + 1) % collectAnimation.getPartCount(0);
			int i = Game.clipBounds[2] * collectCount + -2 * (collectCount - 1);
			int i1 = Game.clipBounds[0] + 140 - i / 2;
			if (collectCount < 5) {
				String s = new StringBuffer().append(collectCount).append("/").append(5).toString();
				for (int i2 = 0; i2 < collectCount; i2++) {
					collectAnimation.drawGlyph(Game.graphics, collectFrames[i2], collectFrame, i1, 67, 0, 0, 0);
					i1 += Game.clipBounds[2] - 2;
				}
				Game.fonts[0].setActivePalette(collectTimer % 6 < 3 ? 3 : 6);
				Game.fonts[0].drawString(Game.graphics, s.getBytes(), 140, 87, 33);
				return;
			}
			if (collectTimer > 18) {
				for (int i2 = 0; i2 < collectCount; i2++) {
					int a1 = Game.blendLevels(i1, i1, 140, Game.clamp(collectTimer, 18, 36), 36, 18);
					collectAnimation.drawGlyph(Game.graphics, collectFrames[i2], collectFrame, a1, 67, 0, 0, 0);
					i1 += Game.clipBounds[2] - 2;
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

	static boolean isInvulnerable() {
		if (Game.player.timer <= 0 && !LemmingsLogic.getCounterNonZero()) {
			return false;
		}
		return true;
	}

	final void startStun(int i) {
		if (mode != 18) {
			flags |= 0x20000;
			mode = 9;
			setAnimation(i == 1 ? 2 : 1);
		}
	}

	final void startPatrol() {
		flags |= 0xa0;
		mode = 7;
		if (type == 49) {
			state2Args[0] = (short) (param(0) << 8);
			state2Args[1] = 0;
			if (param(2) == 0) {
				state2Args[2] = (short) Game.levelFlags[Game.saveSlot - 1];
			} else {
				state2Args[2] = -1;
			}
		}
		setMinLimits(-param(0), param(0));
		setMaxLimits(-param(1), param(1));
		physics |= 0x40;
		stepIndex = 0;
		short p1;
		if ((p1 = param(2)) >= 0) {
			short s = p1;
			Sprite lc = this;
			short[] ss = Game.hitTable[s];
			if (lc.target == null) {
				if (lc.timer > 0) {
					if (Game.isStepScrolling()) {
						lc.timer--;
					}
					if (lc.timer == 0) {
						lc.target = LemmingsLogic.createEntity(46, lc.x + 15, lc.y - 10);
						lc.target.state = 18;
						lc.target.flags |= 0x20000;
						lc.target.animation = Game.getSheet(14, 2);
						lc.target.setAnimation(0);
						int i1 = Game.hitTable[s][(lc.stepIndex << 1) + 1] + (Game.cameraX - 88);
						int i2 = Game.cameraY - 97;
						Game.measureFrame(lc.target.animation, 0, 0);
						int i3 = i2 + Game.clipBounds[3];
						lc.target.moveTo(i1 << 8, i3 << 8);
						lc.timer = 6;
						return;
					}
				} else {
					lc.timer = ss[lc.stepIndex << 1];
					if (lc.timer == 0) {
						lc.timer = 1;
					}
				}
			}
		}
	}

	final void becomeDebris(int i) {
		flags |= 0x20000;
		setAnimation(i);
		state = 3;
		physics = 0;
	}

	final void removeWhenDone() {
		if (animationLooped()) {
			Game.removeSprite(this);
		}
	}

	final void restoreWhenDone() {
		if (animationLooped()) {
			state = respawnData[4];
			show();
		}
	}

	final void setRespawnDelay(int i) {
		respawnData[0] = i;
	}

	final void updateBlockGrid() {
		if (mode == 0) {
			mode = 2;
			return;
		}
		if (mode == 2) {
			short p1 = param(3);
			short p2 = param(4);
			int i = typeData[typeOffsets[type] + 6];
			int i1 = typeData[typeOffsets[type] + 7];
			for (int i2 = 0; i2 < p1; i2++) {
				for (int i3 = 0; i3 < p2 - 1; i3++) {
					if (cells[i2][i3] == -1 && cells[i2][i3 + 1] == -2) {
						int i4 = bounds[0] + i2 * i;
						int i5 = bounds[1] + i3 * i1;
						LemmingsLogic.setRect(cellRect, i4, i5, i4 + i, i5 + i1);
						if (!LemmingsLogic.rectsOverlap(Game.player.bounds, cellRect)
								&& !intersects(Game.player.bounds, cellRect)) {
							cells[i2][i3] = -2;
							Game.fillTileRegion(1, typeData[typeOffsets[type] + 12], cellRect);
							Game.addEntity(LemmingsLogic.createEntity(11, i4 + (i >> 1), i5 + i1));
						}
					}
				}
			}
		} else if (mode == 6) {
			short p1 = param(3);
			short p2 = param(4);
			int i = 0;
			for (int i1 = 0; i1 < p1; i1++) {
				for (int i2 = 0; i2 < p2; i2++) {
					if (cells[i1][i2] == -2) {
						breakNeighbor(i1 + 1, i2);
						breakNeighbor(i1 - 1, i2);
						breakNeighbor(i1, i2 + 1);
						breakNeighbor(i1, i2 - 1);
						cells[i1][i2] = -3;
						i = 1;
					}
				}
			}
			if (i == 0) {
				flags &= ~0xa0000;
				mode = 2;
			}
		}
	}

	private void breakNeighbor(int i, int i1) {
		if (i >= 0 && i < param(3) && i1 >= 0 && i1 < param(4)) {
			if (cells[i][i1] != -1) {
				return;
			}
			if ((param(0) & 8) != 0) {
				breakCell(i, i1, 15, group);
				return;
			}
			breakCell(i, i1, -1, 12);
			return;
		}
	}

	private void breakCell(int i, int i1, int i2, int i3) {
		if (Game.cooldown <= 0) {
			Game.playSlot(1);
			Game.cooldown = 5;
		}
		int i4 = typeData[typeOffsets[type] + 6];
		int i5 = typeData[typeOffsets[type] + 7];
		int i6 = bounds[0] + i * i4;
		int i7 = bounds[1] + i1 * i5;
		int i8 = i6 + (i4 >> 1);
		int i9 = i7 + i5;
		short p1 = param(1);
		spawnEffect(animation, p1, i8, i9, i3, 8192, 0);
		LemmingsLogic.setRect(cellRect, i6, i7, i6 + i4, i7 + i5);
		Game.fillTileRegion(1, typeData[typeOffsets[type] + 12], cellRect);
		byte b1 = cells[i][i1];
		cells[i][i1] = -2;
		if (b1 >= 0 && Game.isEntryActive(Game.spawnNibbles, b1, -1)) {
			int d1;
			Sprite lc1;
			(lc1 = LemmingsLogic.createEntity(d1 = LemmingsLogic.getSpriteOffsetX(b1), i8, i9)).spriteCode = 0x2000000 | b1 & 0xffffff;
			int e1 = LemmingsLogic.getSpriteOffsetY(b1);
			LemmingsLogic.setAction(lc1, e1);
			if (d1 == 2 && e1 == 4) {
				lc1.state2Args[1] = 4;
				lc1.state2Args[2] = (short) LemmingsLogic.getSpriteFrame(b1);
				lc1.animation = Game.objects[lc1.state2Args[2]];
				lc1.setAnimation(itemAnimation(b1));
			}
			if (d1 == 2 && e1 == 8) {
				lc1.state2Args[1] = 8;
				lc1.setAnimation(3);
			}
			if (d1 == 7) {
				lc1.state2Args[1] = (short) e1;
				lc1.state2Args[0] = itemData[b1 * 9 + 6];
				lc1.state2Args[2] = itemData[b1 * 9 + 7];
			}
		}
	}

	private void layoutGrid(boolean z) {
		short p1 = param(3);
		short p2 = param(4);
		int i = typeData[typeOffsets[type] + 6];
		int i1 = typeData[typeOffsets[type] + 7];
		int i2 = p1 * i;
		int i3 = p2 * i1;
		int i4 = x / i * i;
		int i5 = (y - (i1 >> 1)) / i1 * i1;
		if (z) {
			x = i4 + (i2 >> 1);
			y = i5 + i3;
		}
		LemmingsLogic.setRect(bounds, x - (i2 >> 1), y - i3, x + (i2 >> 1), y);
		if (z) {
			if (param(0) != 0) {
				Game.fillTileRegion(1, 0x4000 | id, bounds);
			}
			cells = new byte[p1][];
			for (int i6 = 0; i6 < p1; i6++) {
				cells[i6] = new byte[p2];
				for (int i7 = 0; i7 < p2; i7++) {
					cells[i6][i7] = -1;
				}
			}
		} else {
			Game.fillTileRegion(1, 31, bounds);
		}
	}

	final void startWaypoint() {
		stopMotion();
		if (tileRef >= 0 && tileRef < waypointCount) {
			loadWaypoint(tileRef);
			int i = param(0) << 8;
			setMaxLimits(-i, i);
			setMinLimits(-i, i);
			LemmingsLogic.steerToward(this, waypoint[0], waypoint[1], 256, i);
			int i1;
			if (waypoint[4] == 0 && (i1 = Game.isqrt(motion[0] * motion[0] + motion[1] * motion[1])) != 0) {
				motion[2] = (int) ((long) motion[0] * i / i1);
				motion[3] = (int) ((long) motion[1] * i / i1);
				motion[1] = 0;
				motion[0] = 0;
			}
			setMode(3, false);
			return;
		}
		setMode(2, false);
	}

	final void startFall() {
		physics = 16777479;
		setMaxLimits(-2560, 2560);
		setMode(9, true);
		stopMotion();
		flags |= 0x20000;
	}

	final void startBounce() {
		playAnimation(args[0] + 1, args[0] + 3, false);
		stopMotion();
		physics = 68;
		setMaxLimits(-5120, 5120);
		setMinLimits(0, 0);
		motion[3] = 1536;
		motion[1] = -64;
		mode &= 0x7fffffff;
		setMode(13, true);
		startY = y;
	}

	final void startRise() {
		stopMotion();
		physics = 64;
		setMaxLimits(-1024, 1024);
		setMinLimits(0, 0);
		motion[3] = -1024;
		motion[1] = -1024;
		setMode(14, true);
	}

	final void releaseRider() {
		if (target != null) {
			target = null;
			Game.player.flags &= 0xefffffff;
		}
	}

	final void startRespawn() {
		releaseRider();
		respawnData[0] = animation.getTotalAdvance(2) + 12;
		Sprite lc = this;
		flags |= 0x20000;
		lc.setAnimation(2);
		lc.state = 11;
		lc.physics = 0;
	}

	static boolean containsPlayerFoot(Sprite lc) {
		lc.copyBounds(lc.tmpBounds);
		return LemmingsLogic.rectContainsPoint(lc.tmpBounds, Game.player.x, Game.player.bounds[1]);
	}

	final void onTouched(Sprite lc) {
		switch (lc.state) {
		case 0:
			if ((flags & 0x40000000) != 0) {
				lc.knockAwayFrom(this, 1, false);
			}
			startRespawn();
			break;
		case 6:
			lc.direction |= 8;
			return;
		}
	}

	final void setMode(int i, boolean z) {
		if (z) {
			mode = i;
			return;
		}
		mode = mode & ~0xffffff | i;
	}

	public static void typeBounds(short[] ss, int i, short[] ss1, Sprite lc, int i1) {
		int f;
		int g;
		if (lc != null) {
			f = lc.x;
			g = lc.y;
		} else {
			f = ss[i + 2];
			g = ss[i + 3];
		}
		int i2 = typeData[typeOffsets[i1] + 13];
		int i3 = typeData[typeOffsets[i1] + 12];
		ss1[0] = (short) (f - (i2 >> 1));
		ss1[1] = (short) (g - i3);
		ss1[2] = (short) (f + (i2 >> 1));
		ss1[3] = (short) g;
	}

	final void updateSpring() {
		switch (mode) {
		case 0:
			Sprite lc = this;
			int i = bounds[3] - lc.bounds[1];
			int i1 = lc.y - (i >> 1);
			int i2;
			if ((i2 = lc.findGround(lc.x, i1, -2122317816) - lc.y) != 0 && Math.abs(i2) < 4) {
				lc.translate(0, i2 << 8);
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
				if (Game.player.y <= y && Game.player.anim != 7 && intersects(bounds, Game.player.bounds)
						&& Game.player.motion[3] >= 0) {
					launchFromSpring(Game.player);
					break;
				}
				if (hitSprite != null && hitSprite.state == 2 && typeData[typeOffsets[hitSprite.type] + 12] == 4) {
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

	private void launchFromSpring(Sprite lc) {
		if (anim == restAnim + 1) {
			return;
		}
		setAnimation(restAnim + 1);
		short p1 = param(0);
		short p2 = param(1);
		Game.playSlot(15);
		if (Game.player.type != 51 && lc.state != 2 && (lc.flags & 0x202) == 0) {
			lc.moveTo((bounds[0] + bounds[2]) / 2 << 8, (bounds[1] + bounds[3]) / 2 << 8);
		}
		lc.stopMotion();
		if (lc == Game.player) {
			Sprite lc1 = lc;
			canBounce = false;
			switch (p1) {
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
			actionParams[6] = p2;
			lc1.setState(3);
			launched = true;
			return;
		}
		switch (p1) {
		case 0:
			lc.setMinLimits(0, 0);
			lc.setMaxLimits(-1632, 1632);
			lc.motion[3] = -1632;
			break;
		case 2:
			lc.setMinLimits(-1877, 1877);
			lc.motion[2] = -1877;
			lc.setMaxLimits(-1632, 1632);
			lc.motion[3] = -1632;
			return;
		case 3:
			lc.setMinLimits(-1877, 1877);
			lc.motion[2] = 1877;
			lc.setMaxLimits(-1632, 1632);
			lc.motion[3] = -1632;
			return;
		}
	}

	final void initTextZone() {
		short p1 = param(0);
		short p2 = param(1);
		LemmingsLogic.setRect(bounds, x, y, x + p1, y + p2);
		x += p1 >> 1;
		y += p2;
		int y = Game.indexOfScript(param(3));
		state2Args[3] = (short) y;
		Game.rewindScript(param(3));
		mode = 2;
	}

	final void updateHazard() {
		if (args == null) {
			args = new int[] { anim };
		}
		short s = state2Args[0];
		short s1 = state2Args[1];
		short s2 = state2Args[2];
		int i = (Game.frameCount + s2) % (s + s1) < s ? 1 : 0;
		setAnimation(i != 0 ? args[0] : args[0] + 1);
		Game.measureFrame(animation, anim, animFrame);
		bounds[0] = (short) (x + Game.clipBounds[0]);
		bounds[1] = (short) (y + Game.clipBounds[1]);
		bounds[2] = (short) (bounds[0] + Game.clipBounds[2]);
		bounds[3] = (short) (bounds[1] + Game.clipBounds[3]);
		int i1 = 1;
		if (anim == 21 && animCounter < 8) {
			i1 = 0;
		}
		if (i1 != 0 && i != 0 && intersects(Game.player.bounds, bounds)) {
			Game.player.knockAwayFrom(this, 1, false);
		}
	}

	final void updateTrap() {
		short s = state2Args[4];
		short s1 = state2Args[5];
		if (args == null) {
			args = new int[] { anim };
		}
		int i = args[0];
		switch (mode) {
		case 0:
			bounds[0] = (short) (x + state2Args[2]);
			bounds[1] = (short) (y + state2Args[3]);
			bounds[2] = (short) (bounds[0] + state2Args[0]);
			bounds[3] = (short) (bounds[1] + state2Args[1]);
			mode = 2;
			return;
		case 2:
			setAnimation(i);
			if (intersects(bounds, Game.player.bounds)) {
				mode = 23;
				stepIndex = s;
				return;
			}
			break;
		case 9:
			setAnimation(i + 2);
			if (stepIndex-- <= 0 && physicsDirection != 0) {
				mode = 2;
			}
			break;
		case 23:
			setAnimation(i + 1);
			if (stepIndex-- == 0) {
				Sprite lc;
				(lc = LemmingsLogic.createEntity(126, x, y)).setAnimation(i + 3);
				Sprite lc1 = lc;
				lc.animation.computeGlyphBounds(frameRect, lc1.anim, lc1.animFrame, 0, 0, lc1.facingLeft ? 1 : 0, 0, 0);
				int[] cc1 = frameRect;
				Sprite lc2 = lc1;
				lc1.bounds[0] = (short) ((cc1[0] >> 8) + lc2.x);
				lc2.bounds[1] = (short) ((cc1[1] >> 8) + lc2.y);
				lc2.bounds[2] = (short) ((cc1[2] >> 8) + lc2.x);
				lc2.bounds[3] = (short) ((cc1[3] >> 8) + lc2.y);
				mode = 9;
				stepIndex = s1;
				return;
			}
			break;
		}
	}

	final void updateProjectile() {
		if (args == null) {
			args = new int[] { anim };
		}
		if (LemmingsLogic.hasFlag(16)) {
			becomeDebris(anim + 1);
			return;
		}
		switch (mode) {
		case 0:
			physics |= 0x1000000;
			physics |= 2;
			setMinLimits(-25600, 25600);
			setMaxLimits(-25600, 25600);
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
			boolean a1;
			if (!(a1 = intersects(bounds, Game.player.bounds)) && (collisionFlags & 0x100000) == 0
					&& (collisionFlags & 4) == 0) {
				break;
			}
			stopMotion();
			becomeDebris(anim + 1);
			if (a1) {
				Game.player.knockAwayFrom(this, 1, false);
			}
			if (Game.boss != null && args.length > 6 && args[6] == 1 && Game.boss.args[10] < 3) {
				Game.boss.args[10]++;
				LemmingsLogic.createEntity(8, x, y);
			}
			break;
		}
	}

	final void updatePortal() {
		short s = state2Args[2];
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
				int i1 = x - Game.player.x << 8;
				motion[2] = -Math.min(1536, i1);
			} else {
				int i1 = Game.player.x - x << 8;
				motion[2] = Math.min(1536, i1);
			}
			int i1 = Game.player.y - 54;
			if (y > i1) {
				int i2 = y - i1 << 8;
				motion[3] = -Math.min(1536, i2);
			} else {
				int i2 = i1 - y << 8;
				motion[3] = Math.min(1536, i2);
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
				countdownSeconds = (stepIndex * 1000 / 12 + 999) / 1000;
			} else {
				countdownSeconds = 0;
			}
			setAnimation(1);
			if (--stepIndex == 0) {
				Game.startResize(Game.player, args[0], 10);
				Game.playSlot(36);
				if (s == -1) {
					Game.removeSprite(this);
				}
			}
			if (s != -1 && stepIndex == -((s * 12 + 500) / 1000)) {
				setAnimation(0);
				mode = 2;
				return;
			}
			break;
		}
	}

	private void activatePortal() {
		short s = state2Args[0];
		int i = (state2Args[1] * 12 + 500) / 1000;
		mode = 23;
		stepIndex = i;
		args = new int[] { Game.player.scale };
		for (int i1 = 0; i1 < 2; i1++) {
			if (Game.activeEntities[i1] != null) {
				Game.startResize(Game.activeEntities[i1], s, 10);
			}
		}
	}

	final void updateWarp() {
		short s = state2Args[0];
		switch (mode) {
		case 0:
			mode = 2;
			return;
		case 2:
			if (intersects(bounds, Game.player.bounds)) {
				actionParams[0] = 0;
				Game.player.setState(28);
				if (s == -1) {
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
				int i1 = x - Game.player.x << 8;
				motion[2] = -Math.min(1536, i1);
			} else {
				int i1 = Game.player.x - x << 8;
				motion[2] = Math.min(1536, i1);
			}
			int i1 = Game.player.y - 54;
			if (y > i1) {
				int i2 = y - i1 << 8;
				motion[3] = -Math.min(1536, i2);
			} else {
				int i2 = i1 - y << 8;
				motion[3] = Math.min(1536, i2);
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
			if (s != -1 && stepIndex == (s * 12 + 500) / 1000) {
				setAnimation(0);
				mode = 2;
				return;
			}
			break;
		}
	}

	final void updateChest() {
		switch (mode) {
		case 0:
			stopMotion();
			int g;
			if ((g = LemmingsLogic.findAuxIndex(param(0))) > -1) {
				state2Args[0] = (short) g;
			}
			setHitbox(param(3), param(4), param(1), param(2));
			if (g >= 0) {
				int d1 = LemmingsLogic.getSpriteOffsetX(g);
				int e1 = LemmingsLogic.getSpriteOffsetY(g);
				if (d1 == 6 && (Game.getCounter(1) & 1 << e1) != 0) {
					physics &= ~4;
					setAnimation(2);
					mode = 37;
					return;
				}
			}
			if (g >= 0 && !Game.isEntryActive(Game.spawnNibbles, g, -1)) {
				physics &= ~4;
				setAnimation(2);
				mode = 37;
				return;
			}
			mode = 2;
			return;
		case 2:
			if ((direction & 0x20000) != 0) {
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
			short p1;
			if (animCounter == 2 && (p1 = param(0)) >= 0 && Game.isEntryActive(Game.spawnNibbles, p1, -1)) {
				int d1 = LemmingsLogic.getSpriteOffsetX(p1);
				int e1 = LemmingsLogic.getSpriteOffsetY(p1);
				Sprite lc = LemmingsLogic.createEntity(d1, x, this.y - 24);
				if (d1 == 2 && e1 == 4) {
					lc.state2Args[1] = 4;
					lc.state2Args[2] = (short) LemmingsLogic.getSpriteFrame(p1);
					lc.animation = Game.objects[lc.state2Args[2]];
					lc.setAnimation(itemAnimation(p1));
				}
				lc.spriteCode = 0x2000000 | p1 & 0xffffff;
				if (lc.motion == null) {
					lc.motion = new int[10];
				}
				lc.setMinLimits(-1536, 1536);
				lc.setMaxLimits(-1536, 1536);
				lc.mode = 19;
			}
			if (animationLooped()) {
				Game.setStateNibble(spriteCode, 1, false);
				physics &= ~4;
				setAnimation(2);
				mode = 37;
			}
			break;
		}
	}

	private void headToWaypoint(int i, int i1) {
		int i3 = i * 5;
		short s = waypointData[i3];
		short s1 = waypointData[i3 + 1];
		short s2;
		if ((s2 = waypointData[i3 + 3]) == 9) {
			setAnimation(waypointData[i3 + 4]);
		} else if (s2 == 10) {
			state2Args[2] = waypointData[i3 + 4];
			headToWaypoint(LemmingsLogic.findEntryIndex(waypointData[i * 5 + 2]), state2Args[2]);
			return;
		}
		setMaxLimits(-(i1 << 8), i1 << 8);
		setMinLimits(-(i1 << 8), i1 << 8);
		motion[2] = s - x << 8;
		motion[3] = s1 - y << 8;
		int i4;
		if ((i4 = (int) Game.isqrtLong((long) motion[2] * motion[2] + (long) motion[3] * motion[3])) != 0) {
			motion[2] = (int) (((long) (i1 * motion[2]) << 8) / i4);
			motion[3] = (int) (((long) (i1 * motion[3]) << 8) / i4);
		}
	}

	final void updatePlatform() {
		short s = state2Args[0];
		short s1 = state2Args[1];
		short s2 = state2Args[2];
		short s3 = state2Args[3];
		switch (mode) {
		case 0: {
			this.tileRef = LemmingsLogic.findEntryIndex(s);
			int e1;
			if (s1 != -1 && args == null && (e1 = Game.findEntitySlot(s1)) >= 0) {
				Sprite lc = Game.activeSprites[e1];
				args = new int[] { lc.x, lc.y };
			}
			if (type != 146) {
				physics = 16777220;
			}
			headToWaypoint(this.tileRef, s2);
			mode = 2;
			return;
		}
		case 2: {
			int e1;
			// carries the path along when the anchor object moves
			if (s1 != -1 && (e1 = Game.findEntitySlot(s1)) >= 0) {
				Sprite lc;
				int i = (lc = Game.activeSprites[e1]).x - args[0];
				int i1 = lc.y - args[1];
				if (i != 0 || i1 != 0) {
					translate(i << 8, i1 << 8);
					int z = this.tileRef;
					int i2;
					do {
						i2 = z * 5;
						waypointData[i2] += i;
						waypointData[i2 + 1] += i1;
					} while ((z = LemmingsLogic.findEntryIndex(waypointData[i2 + 2])) != this.tileRef);
					args[0] = lc.x;
					args[1] = lc.y;
				}
			}
			int i = this.tileRef == -1 ? 1 : 0;
			if (this.tileRef != -1 && stepToWaypoint(this.tileRef)) {
				this.tileRef = waypointData[this.tileRef * 5 + 2];
				if (this.tileRef != -1) {
					this.tileRef = LemmingsLogic.findEntryIndex(this.tileRef);
					headToWaypoint(this.tileRef, s2);
				} else {
					motion[3] = 0;
					motion[2] = 0;
				}
			}
			if (intersects(bounds, Game.player.bounds)) {
				Game.player.knockAwayFrom(this, i == 0 ? s3 : 1, false);
			}
			break;
		}
		}
	}

	final void initRotator() {
		if (mode == 0) {
			mode = 2;
			args = new int[] { 0, state2Args[9] };
			playRotated(0, 0, false);
		}
	}

	final void hideFor(int i) {
		saveRespawn(-1, -1, -1);
		show();
		respawnData[0] = i;
	}

	public final void show() {
		flags &= ~0x20;
		flags &= ~0x80;
	}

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

	final boolean isPersistent() {
		if (respawnData != null && respawnData[0] >= 0 || state != 6 && mode == 8 && timer > 0
				|| this == interactTarget || this == nearestTarget) {
			return true;
		}
		return false;
	}

	final void setFacingLeft(boolean n) {
		this.facingLeft = n;
		if (this.facingLeft) {
			drawFlags |= 1;
			return;
		}
		drawFlags &= ~1;
	}

	final short param(int i) {
		return state2Args[i];
	}

	final void resize(int i, int i1) {
		int i2 = i * scale / 100;
		int i3 = i1 * scale / 100;
		int i5 = i2 + i2 % 2 - (bounds[2] - bounds[0]);
		int i6 = i3 - (bounds[3] - bounds[1]);
		if (state == 0 && bounds[2] - bounds[0] != 0) {
			if (i5 > 0 && i6 > 0) {
				pushOut(i5 >> 1 << 8, -i6 << 8);
				pushOut(-(i5 >> 1) << 8, -i6 << 8);
			} else if (i5 > 0) {
				pushOut(i5 >> 1 << 8, 0);
				pushOut(-(i5 >> 1) << 8, 0);
			} else if (i6 > 0) {
				pushOut(0, -i6 << 8);
			}
		}
		bounds[0] -= (short) (i5 >> 1);
		bounds[1] -= (short) i6;
		bounds[2] += (short) (i5 >> 1);
	}

	final void applyPose(int i) {
		if (type == 0) {
			switch (i) {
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
			switch (i) {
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

	final void setHitbox(int i, int i1, int i2, int i3) {
		if (hitbox == null) {
			hitbox = new short[4];
		}
		if (facingLeft != ((flags & 1) != 0)) {
			i = -i2 - i;
		}
		hitbox[0] = (short) (x + i);
		hitbox[1] = (short) (y + i1 - 3);
		hitbox[2] = (short) (hitbox[0] + i2);
		hitbox[3] = (short) (hitbox[1] + i3);
	}

	final void setAttackHitbox(int i, int i1, int i2) {
		if (hitbox == null) {
			hitbox = new short[4];
		}
		int i3 = 0;
		if (facingLeft) {
			i3 = 50;
		}
		hitbox[0] = (short) (x - i3);
		hitbox[1] = (short) (y - 38 - 3);
		hitbox[2] = (short) (hitbox[0] + 50);
		hitbox[3] = (short) (hitbox[1] + 38);
	}

	static boolean intersects(short[] ss, short[] ss1) {
		short[] ss2 = ss1;
		short[] ss3 = ss;
		if (ss[0] > ss2[2]) {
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

	final boolean knockAwayFrom(Sprite lc, int i, boolean z) {
		Sprite lc1 = lc;
		Sprite lc2 = this;
		int i1 = x - lc1.x;
		int i4 = (((lc2.bounds[2] - lc2.bounds[0] >> 1) + (lc1.bounds[2] - lc1.bounds[0] >> 1)
				- Math.abs(i1)) << 8) + (altLayerMode ? 5120 : 2560);
		if (x <= lc.x) {
			i4 = -i4;
		}
		int i5 = 0;
		if (altLayerMode) {
			Sprite lc3 = lc;
			Sprite lc4 = this;
			int i6 = y - lc3.y;
			int i7 = lc4.bounds[3] - lc4.bounds[1];
			int i8 = lc3.bounds[3] - lc3.bounds[1];
			int i9 = 0;
			if (i6 > 0) {
				i9 = i7 - Math.abs(i6);
			} else if (i6 < 0) {
				i9 = Math.abs(i6) - i8;
			}
			i5 = (i9 << 8) + 5120;
			if (y <= lc.y) {
				i5 = -i5;
			}
			if (Math.abs(x - lc.x) <= 5) {
				i4 = 0;
			}
			if (Math.abs(y - lc.y) <= 5) {
				i5 = 0;
			}
		}
		return knockBack(i4, i5, i, z);
	}

	final boolean knockBack(int i, int i1, int i2, boolean z) {
		if (playerState != 9 && Game.getCounter(3) > 0) {
			if (!isInvulnerable() || z) {
				Game.vibrate(500);
				applyDamage(i2, 32);
				if (playerState == 34) {
					playAnimation(9, 70, false);
					Game.playSlot(28);
				} else {
					actionParams[0] = motion[4] + i;
					if (altLayerMode) {
						actionParams[1] = 34;
						actionParams[2] = 13;
						actionParams[3] = motion[5] + i1;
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

	static void applyDamage(int i, int i1) {
		int i3 = i;
		if (!isInvulnerable() && i3 != 0) {
			Game.player.timer = 32;
			Game.setCounter(3, Game.getCounter(3) - Game.adjustForDifficulty(i3, true), false);
		}
	}

	final boolean consumeEvent(int i) {
		if ((direction & i) != 0) {
			direction &= ~i;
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

	final void die() {
		if (Game.player == this) {
			Game.setCounter(3, 0, false);
			setMinLimits(0, 0);
			setMaxLimits(0, 0);
			stopMotion();
			recoverFlag = false;
			Game.setCounter(2, 0, false);
			Game.setCameraTarget(-1);
			Game.playSlot(9);
			if (state == 0) {
				Game.vibrate(500);
				transitionAnim = altLayerMode ? 34 : 7;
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

	public static int visibilityLevel(int i, short[] ss, int i1, int i2) {
		short[] ss1 = ss;
		int i5 = i;
		int i6 = ss1[2] - ss1[0] >> 1;
		int i7 = ss1[3] - ss1[1] >> 1;
		int i8 = ss1[0] + i6;
		int i9 = ss1[1] + i7;
		int i10 = Game.cameraX - i8;
		int i11 = Game.cameraY - i9;
		if (i10 < 0) {
			i10 = -i10;
		}
		if (i11 < 0) {
			i11 = -i11;
		}
		int i12 = typeData[typeOffsets[i5]];
		int i13 = typeData[typeOffsets[i5] + 1];
		int i14 = i12 + 44;
		int i15 = i13 + 48;
		int i16 = (i1 & 0x40000) != 0 ? 1 : 0;
		int i17 = i10 - i6;
		int i18 = i11 - i7;
		if (i17 < i14 && (i16 != 0 || i18 < i15)) {
			if (i17 < 138 && (i16 != 0 || i18 < 147)) {
				return 0;
			}
			if (i17 < i12 && (i16 != 0 || i18 < i13)) {
				return 1;
			}
			return 2;
		}
		return 3;
	}

	final void updateVisibility() {
		int i1;
		if ((flags & 0x400) != 0) {
			int i2 = bounds[2] - bounds[0];
			int i3 = bounds[3] - bounds[1];
			i1 = x + (i2 >> 1) > 0 && x - (i2 >> 1) < 176 && y > 26 && y - i3 < 220 ? 1 : 0;
			physicsDirection = i1 != 0 ? 0 : 3;
		} else {
			short[] ss;
			int i2 = (ss = state == 6 && hitbox != null ? hitbox : bounds)[2] - ss[0] >> 1;
			int i3 = ss[3] - ss[1] >> 1;
			int i4 = ss[0] + i2;
			int i5 = ss[1] + i3;
			int i6 = Game.cameraX - i4;
			int i7 = Game.cameraY - i5;
			if (i6 < 0) {
				i6 = -i6;
			}
			if (i7 < 0) {
				i7 = -i7;
			}
			i1 = i6 < i2 + 138 ? 1 : 0;
			if ((flags & 0x40000) == 0) {
				i1 = i1 != 0 && i7 < i3 + 147 ? 1 : 0;
			}
			int i8 = typeData[typeOffsets[type]];
			int i9 = typeData[typeOffsets[type] + 1];
			if (i1 == 0 && (i8 > 138 || i9 > 147)) {
				int i10 = i6 < i8 + i2 ? 1 : 0;
				if ((flags & 0x40000) == 0) {
					i10 = i10 != 0 && i7 < i9 + i3 ? 1 : 0;
				}
				physicsDirection = i10 != 0 ? 1 : 3;
			} else {
				physicsDirection = i1 != 0 ? 0 : 3;
			}
		}
	}

	static void copyRect(short[] ss, short[] ss1) {
		ss1[0] = ss[0];
		ss1[1] = ss[1];
		ss1[2] = ss[2];
		ss1[3] = ss[3];
	}

	final void runCommand(int i, int i1, int i2, int i3) {
		if (i3 == 3) {
			switch (i) {
			case 0: {
				Game.checkpointTimer = 0;
				Sprite lc = this;
				moveTo(i1 << 8, i2 << 8);
				if (lc == Game.player) {
					Game.player.resetPose();
					lc.setState(0);
				}
				return;
			}
			case 1: {
				short s = (short) i2;
				short s1 = (short) i1;
				Sprite lc = this;
				motion[0] = s1 << 8;
				lc.setMinLimits(-25600, 25600);
				lc.timer = s;
				lc.mode = 31;
				break;
			}
			}
		}
	}

	static int addZone(int i, int i1, int i2, int i3, int i4) {
		int i10 = zoneCount << 2;
		zoneRects[i10] = (short) i;
		zoneRects[i10 + 1] = (short) i1;
		zoneRects[i10 + 2] = (short) i2;
		zoneRects[i10 + 3] = (short) i3;
		zoneIds[zoneCount] = i4;
		return zoneCount++;
	}

	static void loadZone(int i) {
		int i2 = i << 2;
		for (int i3 = 0; i3 < 4; i3++) {
			zoneRect[i3] = zoneRects[i2 + i3];
		}
	}

	static int zoneLeft(int i) {
		loadZone(i);
		return zoneRect[0];
	}

	static int zoneTop(int i) {
		loadZone(i);
		return zoneRect[1];
	}

	static int zoneRight(int i) {
		loadZone(i);
		return zoneRect[2];
	}

	static int zoneBottom(int i) {
		loadZone(i);
		return zoneRect[3];
	}

	static int findZone(int i) {
		if (i > 0) {
			for (int i2 = 0; i2 < zoneCount; i2++) {
				if (zoneIds[i2] == i) {
					return i2;
				}
			}
		}
		return -1;
	}

	static int addItem(short s, short s1, short s2, short s3, short s4, short s5, short s6, short s7, short s8,
			short s9) {
		short s14 = s5;
		short s15 = s4;
		short s16 = s3;
		int i = itemCount * 9;
		itemData[i] = s;
		itemData[i + 1] = s1;
		itemData[i + 2] = s2;
		itemData[i + 3] = s16;
		itemData[i + 4] = s15;
		itemData[i + 5] = s14;
		itemData[i + 6] = s6;
		itemData[i + 7] = s7;
		itemData[i + 8] = s8;
		Game.countItem(s16, s15);
		if (s16 == 2 && s15 == 4) {
			keyItemValue = s14;
		}
		itemIds[itemCount] = s9;
		return itemCount++;
	}

	private static int itemAnimation(int i) {
		return itemData[i * 9 + 8];
	}

	static int addWaypoint(int i, int i1, int i2, int i3, int i4, int i5) {
		int i12 = waypointCount * 5;
		waypointData[i12] = (short) i;
		waypointData[i12 + 1] = (short) i1;
		waypointData[i12 + 2] = (short) i2;
		waypointData[i12 + 3] = (short) i3;
		waypointData[i12 + 4] = (short) i4;
		waypointIds[waypointCount] = (short) i5;
		return waypointCount++;
	}

	static void loadWaypoint(int i) {
		int i3 = i * 5;
		for (int i4 = 0; i4 < 5; i4++) {
			waypoint[i4] = waypointData[i3 + i4];
		}
	}

	final void setWaypoint(int z) {
		this.tileRef = -1;
		if (z >= 0 && z < waypointCount) {
			this.tileRef = z;
		}
	}

	final boolean stepToWaypoint(int i) {
		loadWaypoint(i);
		int i1 = waypoint[0] << 8;
		int i2 = waypoint[1] << 8;
		int i3 = i1;
		Sprite lc = this;
		int i4 = i3 - (lc.motion[4] + lc.motion[2]);
		int i5 = i2 - (lc.motion[5] + lc.motion[3]);
		int i7;
		if (Math.abs(i4) < Math.abs(i5) && (lc.physics & 1) == 0) {
			i7 = lc.motion[3] > 0 && i5 < 0 || lc.motion[3] < 0 && i5 > 0 ? 1 : 0;
		} else {
			i7 = lc.motion[2] > 0 && i4 < 0 || lc.motion[2] < 0 && i4 > 0 ? 1 : 0;
		}
		if (i7 != 0) {
			lc.motion[2] = i3 - lc.motion[4] - lc.motion[0];
			lc.motion[3] = i2 - lc.motion[5] - lc.motion[1];
		}
		if (lc.x << 8 == i3 && lc.y << 8 == i2) {
			return true;
		}
		return false;
	}

	final boolean approach(int i, int i1, int i2, boolean z) {
		if (motion[i1] == 0) {
			return true;
		}
		int i3 = i1 == 2 ? 0 : 1;
		int i4 = motion[i2] + motion[i1] + motion[i3];
		if (motion[i1] < 0 && i4 < i || motion[i1] > 0 && i4 > i) {
			if (!z) {
				return true;
			}
			motion[i1] = i - motion[i2] - motion[i3];
		}
		if (i == motion[i2]) {
			return true;
		}
		return false;
	}

	static int waypointNext() {
		return waypoint[2];
	}

	static void land() {
		if (recoverFlag) {
			actionParams[0] = 1536;
			Game.player.setState(16);
			return;
		}
		Game.player.setState(0);
	}

	final void stateDrift(int i) {
		if (i == 1) {
			int i1 = actionParams[0];
			if ((Game.keysTapped & 0x1090) != 0) {
				i1 -= 1024;
			} else if ((Game.keysTapped & 0x2240) != 0) {
				i1 += 1024;
			}
			setMinLimits(i1, i1);
			return;
		}
		if (i == 0) {
			facingLeft = actionParams[0] < 0;
			setMinLimits(actionParams[0], actionParams[0]);
		}
	}

	final void startKnockback(int i, int i1, int i2, int i3, int i4, int i5) {
		if (Game.getCounter(3) <= 0) {
			return;
		}
		actionParams[0] = i1;
		setState(10);
		if (i == -1) {
			motion[2] = -i2;
			motion[0] = i4;
			setMinLimits(-i2, 0);
		} else {
			motion[2] = i2;
			motion[0] = -i4;
			setMinLimits(0, i2);
		}
		motion[3] = -i3;
		motion[1] = 512;
		setMaxLimits(-i3, i3);
	}

	final void stateCustomAnim(int i) {
		if (i == 1) {
			if ((collisionFlags & 0x100000) != 0) {
				land();
				return;
			}
		} else {
			if (i == 0) {
				setAnimation(actionParams[0]);
				resetPose();
				interactType = 7;
				interactTarget = null;
				return;
			}
			if (i == 2) {
				stopMotion();
			}
		}
	}

	final void stateCrouch(int i) {
		if (i == 1) {
			Sprite lc = this;
			int i1;
			if (hasCeilingRoom() && (inputKeys & 0x40) != 0) {
				lc.applyPose(0);
				transitionAnim = 14;
				transitionNext = 0;
				lc.setState(19);
				i1 = 1;
			} else {
				i1 = 0;
			}
			if (i1 != 0) {
				Game.rumble();
				return;
			}
			if (checkSideJump()) {
				return;
			}
			if (checkJump(false, false)) {
				return;
			}
		} else if (i == 0) {
			stopMotion();
			resetPose();
		}
	}

	final void stateRun(int i) {
		if (i == 1) {
			if (checkFalling()) {
				return;
			}
			Sprite lc = this;
			int i1;
			if ((inputKeys & 0x80) != 0 && lc.type != 51 && lc.facingTarget()) {
				interactType = nearestType;
				interactTarget = nearestTarget;
				lc.startCombo();
				i1 = 1;
			} else {
				i1 = 0;
			}
			if (i1 != 0) {
				return;
			}
			if (checkJump(false, false)) {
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
			int i2;
			if ((tileFlagsBelow(0) & 0x1000000) != 0) {
				if ((i2 = (facingLeft ? -469 : 469) + motion[2]) > 2816) {
					i2 = 2816;
				}
				if (i2 < -2816) {
					i2 = -2816;
				}
			} else {
				i2 = facingLeft ? -2816 : 2816;
			}
			if (consumeEvent(1)) {
				Game.player.setAnimation(4);
				int i4 = stateTicks + 4;
				if (actionParams[0] < i4) {
					actionParams[0] = i4;
				}
				i2 = facingLeft ? 234 : -234;
				flags &= ~0x40;
			}
			setMinLimits(i2, i2);
			int aF1;
			if (Game.isStepScrolling() && (aF1 = Game.anchorStepX) > 0) {
				setMinLimits(motion[6] + (aF1 << 8), motion[7]);
			}
			if (hitWall()) {
				startKnockback(facingLeft ? 1 : -1, 16, 512, 2560, 0, 512);
				return;
			}
		} else if (i == 0) {
			actionParams[0] = 10;
			consumeEvent(1);
			int i1;
			if ((tileFlagsBelow(0) & 0x1000000) != 0) {
				if ((i1 = (facingLeft ? -469 : 469) + motion[2]) > 2816) {
					i1 = 2816;
				}
				if (i1 < -2816) {
					i1 = -2816;
				}
			} else {
				i1 = facingLeft ? -2816 : 2816;
			}
			setMinLimits(i1, i1);
			applyPose(0);
		}
	}

	final void stateFall(int i) {
		if (i == 1) {
			int i1;
			if ((inputKeys & 0x200) != 0 && type != 51) {
				setState(7);
				i1 = 1;
			} else {
				i1 = 0;
			}
			if (i1 != 0) {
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
					setMinLimits(0, 0);
					setState(0);
					return;
				}
				motion[2] = Game.clamp(motion[2], -256, 256);
				setState(6);
				return;
			}
		} else {
			if (i == 0) {
				if (type != 51 && canBounce) {
					Game.verticalDivisor = 8;
				}
				resetPose();
				applyPose(0);
				return;
			}
			if (i == 2) {
				canBounce = true;
				Game.verticalDivisor = 0;
				motion[3] = 0;
			}
		}
	}

	final void stateStunned(int i) {
		if (i == 1) {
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
			if (i == 0) {
				physics &= ~1;
				motion[0] = facingLeft ? -704 : 704;
				motion[1] = -469;
				motion[3] = 0;
				motion[2] = 0;
				setMinLimits(-1408, 1408);
				setMaxLimits(-821, -704);
				Game.playSlot(3);
				return;
			}
			if (i == 2) {
				Game.setCounter(2, 0, false);
				stunTicks = -1;
				stopMotion();
				setMaxLimits(-25600, 25600);
			}
		}
	}

	final void stateHurt(int i) {
		if (i == 1) {
			int i1 = actionParams[3] - motion[5];
			motion[2] = 0;
			motion[3] = i1 / 2;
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
			int i2 = !approach(actionParams[0], 2, 4, true) && (collisionFlags & 4) == 0 && !consumeEvent(16) ? 0 : 1;
			int i3 = !approach(actionParams[3], 3, 5, true) && (collisionFlags & 8) == 0 && !consumeEvent(32) ? 0 : 1;
			if (i2 != 0 && i3 != 0 && animationLooped() || Game.isFadeActive() || Game.isBusy()) {
				if (actionParams[2] == 0) {
					land();
					return;
				}
				setState(actionParams[2]);
				return;
			}
		} else {
			if (i == 0) {
				interactType = 7;
				interactTarget = null;
				physics &= ~0x201;
				setAnimation(actionParams[1]);
				stopMotion();
				setMinLimits(-4096, 4096);
				setMaxLimits(-4096, 4096);
				resetPose();
				Game.playSlot(28);
				return;
			}
			if (i == 2) {
				motion[2] = 0;
			}
		}
	}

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
		stateFlags &= 0x80000000;
		if (playerState == 1) {
			setAnimation(moveAnim(0));
			return;
		}
		if (playerState == 0) {
			setAnimation(standAnim());
		}
	}

	final void stateIdle(int i) {
		if (i == 1) {
			if (checkFalling()) {
				return;
			}
			if (checkAction()) {
				return;
			}
			if (checkSideJump()) {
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
					if (rightTileMatches(1590657535)) {
						setVelocity(16 - (x - (x / 16 << 4)) << 8, 0);
					} else if (leftTileMatches(1590657535)) {
						setVelocity((x / 16 << 4) - x - 1 << 8, 0);
					}
				}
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
			int i1 = stateAnims[0];
			if (anim == i1 && stateTicks > 0 && stateTicks % 120 == 0 && Game.busyCount <= 0) {
				playAnimation(1, i1, false);
				return;
			}
		} else if (i == 0) {
			altLayerMode = false;
			climbMode = false;
			ladderMode = false;
			barMode = false;
			setAnimation(standAnim());
			stopMotion();
			setMinLimits(0, 0);
			setMaxLimits(-25600, 25600);
			applyPose(0);
			edgeBalanced = false;
		}
	}

	private int edgeAnim(boolean z) {
		if (interactType == 3) {
			if (z && facingLeft || !z && !facingLeft) {
				return 72;
			}
			return 74;
		}
		if (z && facingLeft || !z && !facingLeft) {
			return 71;
		}
		return 73;
	}

	private static boolean tileMatches(int i, int i1, int i2) {
		if (((1 << Game.getTileType(i / 16, i1 / 16, 1)) & i2) != 0) {
			return true;
		}
		return false;
	}

	private boolean leftTileMatches(int i) {
		return tileMatches(bounds[0], y, i);
	}

	private boolean centerTileMatches(int i) {
		return tileMatches(x, y, i);
	}

	private boolean rightTileMatches(int i) {
		return tileMatches(bounds[2], y, i);
	}

	private boolean nearEdge(int i) {
		if ((flags & 0x10000000) != 0) {
			return false;
		}
		if (centerTileMatches(504103103)) {
			return false;
		}
		boolean aj = leftTileMatches(1590657535);
		boolean al = rightTileMatches(1590657535);
		if (!aj && !al) {
			return false;
		}
		if (i < 0 && !aj || i > 0 && !al) {
			return true;
		}
		return false;
	}

	final void stateSkid(int i) {
		if (i == 1) {
			if (checkFalling()) {
				return;
			}
			if (checkAction()) {
				return;
			}
			if (checkJump(false, false)) {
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
		} else if (i == 0) {
			if (motion[2] > 0) {
				motion[0] = -117;
				setMinLimits(938, motion[2]);
				return;
			}
			motion[0] = 117;
			setMinLimits(motion[2], -938);
		}
	}

	final void applyJumpCurve(boolean z) {
		int i = !z && !useAltGravity ? actionParams[3] : actionParams[4];
		int i3 = jumpCurveIndex;
		int[] is = jumpCurve;
		int i4 = 0;
		if (i3 < is.length) {
			i4 = is[i3];
		}
		motion[3] = i4 * i >> 8;
	}

	final void applyJumpSpeed(boolean z) {
		if (actionParams[1] == 2201 && actionParams[2] == 2201 && actionParams[0] != 0) {
			if (motion[3] < 0) {
				if (z) {
					motion[0] = 0 * actionParams[0];
				}
			} else if (z) {
				motion[0] = -(0 * actionParams[0]);
			} else {
				motion[0] = -(768 * actionParams[0]);
			}
			int i1;
			if (!z && !useAltSpeed) {
				i1 = actionParams[1];
			} else {
				i1 = actionParams[2];
			}
			int d1 = Game.clamp(i1 + jumpSpeedBonus, -2816, 2816);
			if (actionParams[0] < 0) {
				setMinLimits(-d1, -256);
				return;
			}
			if (actionParams[0] > 0) {
				setMinLimits(256, d1);
				return;
			}
		} else {
			motion[2] = !z && !useAltSpeed ? actionParams[1] : actionParams[2];
			motion[2] += jumpSpeedBonus;
			motion[2] *= actionParams[0];
			motion[0] = 0;
		}
	}

	final boolean steerInAir(int i, int i1, boolean z) {
		int i2 = (inputKeys & 9) != 0 && ((inputKeys & 0x12) == 0 || motion[2] <= 0) ? 1 : 0;
		int i3 = (inputKeys & 0x12) != 0 && ((inputKeys & 9) == 0 || motion[2] >= 0) ? 1 : 0;
		if (i2 != 0) {
			facingLeft = true;
			if (motion[2] < -i1) {
				return false;
			}
			setMinLimits(-i1, motion[2] > 0 ? motion[2] : -i);
		} else {
			if (i3 == 0) {
				return false;
			}
			facingLeft = false;
			if (motion[2] > i1) {
				return false;
			}
			setMinLimits(motion[2] < 0 ? motion[2] : i, i1);
		}
		return true;
	}

	final void stateGroundPound(int i) {
		if (i == 1) {
			if ((collisionFlags & 0x100000) != 0) {
				globalEvents |= 1;
				if (hitSprite != null) {
					hitSprite.direction |= 0x20000;
				}
				if (hitBlock != null) {
					hitBlock.direction |= 0x20000;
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
			if (i == 0) {
				brokenBlockId = -1;
				setMinLimits(0, 0);
				motion[3] = 5866;
				playAnimation(18, 19, false);
				return;
			}
			if (i == 2) {
				motion[3] = 0;
			}
		}
	}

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

	final void stateAttack(int i) {
		if (i == 1) {
			if (Game.isHeld(65568)) {
				comboQueued = true;
			}
			if (LemmingsLogic.hasActiveTarget()) {
				if (animCounter == comboHitFrames[comboStep]) {
					if (comboStep != lastComboHit) {
						interactTarget.direction |= 0x800;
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
				int i1;
				if (comboQueued && LemmingsLogic.hasActiveTarget()) {
					if (++comboStep >= comboAnims.length) {
						i1 = 0;
					} else {
						Game.playSlot(4 + comboStep);
						setState(11);
						i1 = 1;
					}
				} else {
					i1 = 0;
				}
				if (i1 == 0) {
					interactType = 7;
					interactTarget = null;
					setState(0);
					return;
				}
			}
		} else {
			if (i == 0) {
				setMinLimits(-1642, 1642);
				if (interactTarget != null) {
					int i2;
					if (x < interactTarget.x) {
						i2 = interactTarget.bounds[0] - bounds[2];
					} else {
						i2 = interactTarget.bounds[2] - bounds[0];
					}
					int abs = Math.abs(this.y - interactTarget.y);
					int g = this.y;
					if (abs > 2) {
						g = findGround(x + i2, bounds[1], 8);
					}
					if ((Game.player.flags & 0x10000000) == 0) {
						setVelocity(i2 << 8, g - this.y << 8);
					}
				}
				stopMotion();
				setAnimation(comboAnims[comboStep]);
				comboQueued = false;
				return;
			}
			if (i == 2) {
				motion[0] = 0;
				motion[2] = 0;
			}
		}
	}

	final void stateWalk(int i) {
		if (i == 1) {
			if (++Game.walkTicks == 5 && !Game.hintsDisabled) {
				Game.showWalkHint = false;
			}
			int i1 = 0;
			int i2 = 0;
			boolean aI1;
			if ((aI1 = hasCeilingRoom()) || motion[0] == 0) {
				int av;
				int i3;
				if ((av = groundType()) == 0) {
					i3 = -140;
					i2 = 1;
				} else {
					i2 = facingLeft != Game.tileFlipped ? 1 : 0;
					if ((av & 0x10000) != 0) {
						i3 = i2 != 0 ? -58 : 1408;
					} else {
						i3 = i2 != 0 ? -58 : 1877;
					}
				}
				i1 = facingLeft ? -i3 : i3;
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
			motion[0] = i1;
			if (i2 != 0 && Math.abs(motion[2]) < 768) {
				motion[2] = 0;
				if (aI1) {
					setState(0);
					return;
				}
				setState(4);
				return;
			}
			if (Game.isHeld(16398) && aI1) {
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
			if (i == 0) {
				int i1;
				if (Math.abs(i1 = facingLeft ? -actionParams[0] : actionParams[0]) > Math.abs(motion[2])) {
					motion[2] = i1;
				}
				setMinLimits(-2816, 2816);
				applyPose(1);
				resetPose();
				if (!Game.hintsDisabled) {
					Game.showWalkHint = true;
				}
				Game.walkTicks = 0;
				return;
			}
			if (i == 2) {
				Game.walkHint = 0;
				Game.showWalkHint = false;
			}
		}
	}

	final void stateGrab(int i) {
		if (i == 1) {
			if (LemmingsLogic.hasActiveTarget() && animCounter == 3) {
				interactTarget.direction |= 0x40;
				interactType = 7;
				interactTarget = null;
			}
			if (animationLooped()) {
				interactType = 7;
				interactTarget = null;
				setState(0);
				return;
			}
		} else if (i == 0) {
			stopMotion();
			setMinLimits(0, 0);
			setMaxLimits(0, 0);
			resetPose();
			interactType = nearestType;
			interactTarget = nearestTarget;
			Game.playSlot(35);
			applyPose(0);
		}
	}

	final void stateSwing(int i) {
		if (i == 1) {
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
		if (i == 0) {
			stopMotion();
			setMinLimits(0, 0);
			setMaxLimits(0, 0);
			swingAngle = 0;
			swingDirection = 0;
			Game.rumble();
			setAnimation(32);
		}
	}

	final void stateInteract(int i) {
		if (i == 1) {
			if (LemmingsLogic.hasActiveTarget() && animCounter == 3) {
				Sprite lc = interactTarget;
				if (cursorSprite != null) {
					cursorSprite.release();
					cursorSprite = null;
				}
				LemmingsLogic.addFlags(1);
				lc.setAnimation(1);
				lc.mode = 6;
				interactType = 7;
				interactTarget = null;
			}
			if (anim != 0 && anim != 27 && anim != 20) {
				if (anim == 60 && animationLooped()) {
					if (target.state == 2) {
						LemmingsLogic.applyAction(target, false);
					} else if (target.state == 39) {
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
			if (i == 0) {
				stopMotion();
				setMinLimits(0, 0);
				setMaxLimits(0, 0);
				flags |= 0x4000000;
				Game.playSlot(11);
				return;
			}
			if (i == 2) {
				flags &= 0xfbffffff;
				Game.clearTimeMark();
			}
		}
	}

	final void stateDash(int i) {
		if (i == 1) {
			int i1 = facingLeft ? 32768 : 16384;
			if ((collisionFlags & 4) != 0 && (collisionFlags & 0x10) == 0) {
				stopMotion();
			}
			if (stateTicks >= 13 || (inputKeys & i1) != 0) {
				setState(13);
				return;
			}
		} else if (i == 0) {
			physics &= ~1;
			applyPose(3);
			Game.setCameraFlags(41);
			stopMotion();
			motion[2] = facingLeft ? -1536 : 1536;
			setMinLimits(-1536, 1536);
			setMaxLimits(0, 0);
		}
	}

	final void statePush(int i) {
		if (i == 1) {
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
		if (i == 0) {
			setAnimation(33);
			physics &= ~1;
			setMinLimits(-2346, -1280);
			setMaxLimits(0, 0);
			applyPose(2);
			slideDelay = 2;
			motion[2] = -1280;
			return;
		}
		if (i == 2) {
			Game.setCameraFlags(9);
			Game.updateCamera(true);
			if (cursorSprite != null) {
				cursorSprite.release();
				cursorSprite = null;
			}
		}
	}

	final void stateTransition(int i) {
		if (i == 1) {
			if (animationLooped()) {
				int i1 = transitionNext & 0xffff;
				if ((transitionNext & 0x1000000) != 0) {
					Game.changeState(i1);
					setState(0);
					return;
				}
				setState(i1);
				return;
			}
		} else if (i == 0) {
			setAnimation(transitionAnim);
		}
	}

	final void stateBrake(int i) {
		if (i == 1) {
			if (checkFalling()) {
				return;
			}
			if ((jumpFlags & 2) != 0 && jumpPressed()) {
				startJump(99);
				return;
			}
			if (!steer(938, 2112, true, false) && stateTicks >= 3) {
				int i1 = Math.abs(motion[2]) <= 1172 ? 0 : 6;
				if (interactType == 3) {
					i1 = 0;
				}
				setState(i1);
				return;
			}
			if (motion[2] > 0 && facingLeft || motion[2] < 0 && !facingLeft) {
				motion[0] = 0;
				motion[2] = 0;
			} else {
				motion[0] += facingLeft ? -117 : 117;
			}
			int aF1;
			if (Game.isStepScrolling() && (aF1 = Game.anchorStepX) > 0) {
				setMinLimits(motion[6] + (aF1 << 8), motion[7]);
			}
			setAnimation(moveAnim(motion[2]));
			return;
		}
		if (i == 0) {
			motion[2] = 0;
			motion[0] = facingLeft ? -256 : 256;
			setMinLimits(-1536, 1536);
			setAnimation(moveAnim(0));
		}
	}

	final void stateClimb(int i) {
		if (i == 1) {
			setMaxLimits(-704, 704);
			setMinLimits(-469, 469);
			if ((inputKeys & 1) != 0) {
				facingLeft = true;
				this.motion[0] = -234;
			} else if ((inputKeys & 2) != 0) {
				facingLeft = false;
				this.motion[0] = 234;
			} else {
				int i1 = this.motion[2] > 0 ? 1 : 0;
				int abs;
				if ((abs = Math.abs(this.motion[2])) > 128) {
					this.motion[0] = abs / 10;
					this.motion[0] = i1 != 0 ? -this.motion[0] : this.motion[0];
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
		if (i == 0) {
			this.motion[0] = 0;
			this.motion[2] = 0;
			physics &= ~1;
			setMinLimits(-469, 469);
			setMaxLimits(-704, 704);
			applyPose(2);
			Game.setCameraFlags(9);
			resetPose();
			setAnimation(moveAnim(0));
			climbTicks = 0;
			this.motion[5] += 7680;
		}
	}

	final void stateLadder(int i) {
		if (i == 1) {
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
		} else if (i == 0) {
			motion[0] = 0;
			motion[2] = 0;
			physics &= ~1;
			stopMotion();
			setMinLimits(0, 0);
			setMaxLimits(-1173, 1173);
			applyPose(0);
			moveTo((tileColumn(0) << 4) + 8 << 8, motion[5]);
			Game.setCameraFlags(9);
			resetPose();
			setAnimation(57);
		}
	}

	final void stateHang(int i) {
		if (i == 1) {
			if (checkFalling()) {
				return;
			}
			if (checkAction()) {
				return;
			}
			if (checkSideJump()) {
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
		if (i == 0) {
			setMaxLimits(0, 0);
			setMinLimits(-2112, 2112);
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
		if (i == 2) {
			barMode = false;
		}
	}

	final void stateRope(int i) {
		if (i == 1) {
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
		if (i == 0) {
			this.motion[1] = 0;
			this.motion[0] = 0;
			this.motion[3] = 0;
			this.motion[2] = 0;
			setMinLimits(0, 0);
			setMaxLimits(-512, 512);
			physics &= ~1;
			Game.lookAheadY = -31;
		}
	}

	// offsets the animation by one of eight 45 degree steps of the stored angle
	private int rotatedAnim(int i) {
		int i1 = -args[1] + 22;
		int i3 = i1;
		return i + 4 * ((i1 >= 0 ? i3 % 360 : i3 + 360 * (1 - (i3 + 1) / 360)) / 45);
	}

	final void playRotated(int i, int i1, boolean z) {
		playAnimation(rotatedAnim(i), rotatedAnim(i1), false);
	}

	final void stateCelebrate(int i) {
		if (i == 1) {
			if (animationLooped()) {
				setState(0);
				Game.chooseEndAction();
				return;
			}
		} else if (i == 0) {
			stopMotion();
			setMinLimits(0, 0);
			setMaxLimits(0, 0);
			Game.setCameraFlags(9);
			resetPose();
			setAnimation(62);
			Sprite lc;
			(lc = spawnEffect(Game.getSheet(15, 2), 2, x, y, 11, 40960, 0)).frame = 0;
			if ((lc.drawFlags & 0x400000) == 0) {
				lc.setFacingLeft(facingLeft);
			}
			Game.playSlot(29);
		}
	}

	final void stateHop(int i) {
		if (i == 1) {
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
		if (i == 0) {
			Game.verticalDivisor = 0;
			resetPose();
			physics &= ~1;
			applyPose(0);
			setMinLimits(-2048, 2048);
			setMaxLimits(-2048, 2048);
		}
	}

	final void stateJump(int i) {
		if (i == 1) {
			boolean ap1;
			if (!jumpPeaked && ((ap1 = hitCeiling()) || stateTicks >= 3)) {
				if (ap1) {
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
				setMaxLimits(0, 25600);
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
					setMinLimits(0, 0);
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
		if (i == 0) {
			interactType = 7;
			interactTarget = null;
			jumpFlags |= 1;
			jumpPeaked = false;
			jumpSpeedBonus = Math.abs(motion[2]);
			physics &= ~1;
			setMinLimits(-25600, 25600);
			setMaxLimits(-25600, 25600);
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
		if (i == 2 && jumpPeaked) {
			jumpFlags &= ~1;
		}
	}

	final void stateMessage(int i) {
		if (i == 1) {
			if ((inputKeys & 0x100000) != 0) {
				if (flashTimer < 3840) {
					Game.rewindScript(Game.indexOfScript(lowTextId));
					Game.startScript(Game.indexOfScript(lowTextId));
				} else {
					Game.rewindScript(Game.indexOfScript(highTextId));
					Game.startScript(Game.indexOfScript(highTextId));
				}
				Game.nextDialogPage();
			}
			if ((flashTimer -= 998) <= 0) {
				flashTimer = 12800;
			}
			if (flashTimer >= 3840) {
				return;
			}
		} else if (i == 0) {
			stopMotion();
		}
	}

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

	static boolean hitWall() {
		if ((collisionFlags & 4) != 0 && ((collisionFlags & 0x10) == 0 || hitSprite == null || hitSprite.state != 6)) {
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

	static int moveAnim(int i) {
		if (interactType == 3) {
			return 31;
		}
		if (Math.abs(i) > 1525) {
			return 2;
		}
		return stateAnims[1];
	}

	private boolean steer(int i, int i1, boolean z, boolean z1) {
		int i2 = 1;
		int i3 = 2;
		if (z1) {
			i2 = 9;
			i3 = 18;
		}
		int i4 = (inputKeys & i2) != 0 && ((inputKeys & i3) == 0 || motion[2] <= 0) ? 1 : 0;
		int i5 = (inputKeys & i3) != 0 && ((inputKeys & i2) == 0 || motion[2] >= 0) ? 1 : 0;
		if (i4 != 0) {
			facingLeft = true;
			setMinLimits(-i1, motion[2] > 0 && z ? motion[2] : -i);
		} else {
			if (i5 == 0) {
				return false;
			}
			facingLeft = false;
			setMinLimits(motion[2] < 0 && z ? motion[2] : i, i1);
		}
		return true;
	}

	private boolean checkFalling() {
		if ((collisionFlags & 1) != 0 && (collisionFlags & 0xc0) == 0 && (collisionFlags & 0x100000) == 0) {
			motion[3] = 3520;
			setState(2);
			return true;
		}
		return false;
	}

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
					Sprite lc = nearestTarget;
					interactTarget = lc;
					Sprite lc1 = this;
					Sprite lc2 = lc;
					Game.grabX = lc.x;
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
					setMinLimits(0, 0);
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

	final boolean dropThrough() {
		translate(0, 1024);
		setState(2);
		Game.rumble();
		return true;
	}

	final boolean checkJump(boolean z, boolean n) {
		int i = 0;
		if ((inputKeys & 0x10000) != 0) {
			if (hitSprite != null && (i = (hitSprite.flags & 0x4000) != 0 ? 1 : 0) != 0 && hitSprite.state == 8) {
				int i1;
				i = (i1 = hitSprite.mode & 0xffffff) != 9 && i1 != 13 && i1 != 14 ? 1 : 0;
				hitSprite.releaseRider();
			}
			if (i == 0) {
				if (hitSprite == null) {
					Sprite lc = this;
					int i1 = (bounds[0] + 1) / 16;
					int i2 = (lc.bounds[2] - 1) / 16;
					int f = lc.tileRow(2);
					while (true) {
						int i3;
						if (i1 <= i2) {
							int a1;
							if ((a1 = Game.getTileType(i1, f, 1)) == 22 || a1 == 31) {
								i1++;
								continue;
							}
							i3 = 0;
						} else {
							i3 = 1;
						}
						if (i3 != 0) {
							return dropThrough();
						}
						break;
					}
				}
				int i1;
				if (type != 0) {
					i1 = 0;
				} else if (hitSprite != null) {
					i1 = (hitSprite.flags & 0x8000) == 0 ? 1 : 0;
				} else {
					i1 = 1;
				}
				if (i1 != 0 && (inputKeys & 0x20) == 0) {
					if (z) {
						this.facingLeft = n;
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

	private boolean checkSideJump() {
		if ((inputKeys & 0x60000) != 0 && type != 51) {
			int i;
			if (type != 0) {
				i = 0;
			} else if (hitSprite != null) {
				i = (hitSprite.flags & 0x8000) == 0 ? 1 : 0;
			} else {
				i = 1;
			}
			if (i != 0) {
				facingLeft = (inputKeys & 0x20000) != 0;
				actionParams[0] = 2816;
				setState(15);
				return true;
			}
		}
		return false;
	}

	private boolean hasCeilingRoom() {
		int i = bounds[0] / 16;
		int i1 = (bounds[2] - 1) / 16;
		int i2 = 0;
		if (type == 0) {
			i2 = (bounds[3] - 44 * scale / 100) / 16;
		} else if (type == 113) {
			i2 = (bounds[3] - 25 * scale / 100) / 16;
		}
		int g;
		if (((g = tileFlags(i, i2)) & 8) != 0 && (g & 0x40000000) == 0) {
			return false;
		}
		int g1;
		if (((g1 = tileFlags(i1, i2)) & 8) != 0 && (g1 & 0x40000000) == 0) {
			return false;
		}
		return true;
	}

	static boolean hitCeiling() {
		if ((collisionFlags & 8) != 0 && (collisionFlags & 0x100000) == 0 && (collisionFlags & 0xc0) == 0) {
			return true;
		}
		return false;
	}

	private int jumpDirection(boolean z) {
		if ((inputKeys & 4) != 0) {
			return 0;
		}
		int i1;
		if ((inputKeys & 0x80004) != 0) {
			i1 = 0;
			int i2 = 0;
			if ((inputKeys & 0x80000) != 0) {
				int g = tileColumn(1);
				int i3 = tileRow(0) + 1;
				i2 = 1;
				for (int i4 = 0; i4 < 4; i4++) {
					if ((tileFlags(g, i3 - i4) & 0x400008) != 0) {
						i2 = 0;
						break;
					}
				}
				if (i2 != 0) {
					LemmingsLogic.setRect(cellRect, bounds[0], bounds[1] - (bounds[3] - bounds[1]), bounds[2],
							bounds[1]);
					i2 = !Game.hasPlatformIn(cellRect) ? 1 : 0;
				}
				if (hitSprite != null && (hitSprite.flags & 0x8000000) != 0) {
					i2 = 0;
				}
			}
			if (motion[2] != 0 && z || i2 != 0) {
				i1 = facingLeft ? -1 : 1;
			}
		} else {
			i1 = (inputKeys & 8) != 0 ? -1 : 1;
			facingLeft = i1 == -1;
		}
		return i1;
	}

	final void startJump(int i) {
		actionParams[0] = i != 99 ? i : jumpDirection(true);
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

	final void startHighJump(int i) {
		actionParams[0] = i != 99 ? i : jumpDirection(true);
		actionParams[1] = 2201;
		actionParams[2] = 2201;
		actionParams[3] = 153;
		actionParams[4] = type == 0 ? 256 : 204;
		actionParams[5] = 6;
		actionParams[6] = 1;
		setState(3);
		launched = true;
	}

	final void startLongJump(int i, int i1) {
		int i2 = facingLeft ? -1 : 1;
		actionParams[0] = i1 != 99 ? i1 : i2;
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

	final void stun(int i) {
		Game.setCounter(2, (i * 12 + 500) / 1000, false);
		stunTicks = Game.getCounter(2);
		setState(12);
	}

	final void bouncePlayer(int i) {
		startKnockback(i != 99 ? i : Game.player.facingLeft ? -1 : 1, 19, 2048, 3072, 0, 512);
	}

	final void enterWater() {
		Game.playSlot(12);
		setState(13);
		altLayerMode = true;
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

	final int groundType() {
		if (((collisionFlags & 0x40) == 0 && (collisionFlags & 0x80) == 0 ? 0 : 1) != 0) {
			int h;
			if ((h = tileTypeAt(0, 2)) >= 0 && h <= 3) {
				return 65537;
			}
			if (h >= 4 && h <= 5) {
				return 196610;
			}
			if (h >= 25 && h <= 28) {
				return 196611;
			}
			if (h >= 18 && h <= 19) {
				return 196612;
			}
		}
		return 0;
	}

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

	final void setState(int i) {
		LemmingsLogic.updateByMode(this, playerState, 2);
		if (playerState != i) {
			physics = 16777731;
			int i1 = i;
			if (i1 < stateAnims.length && stateAnims[i1] >= 0) {
				setAnimation(stateAnims[i1]);
			}
		}
		playerState = i;
		stateTicks = 0;
		if (Game.cameraFlags != 74 && i != 3) {
			Game.setCameraFlags(9);
		}
		LemmingsLogic.updateByMode(this, playerState, 0);
	}

	final void tickState() {
		LemmingsLogic.updateByMode(this, playerState, 1);
		stateTicks++;
	}

	final void drawChain() {
		short s = state2Args[0];
		int i = x - (Game.cameraX - 88);
		int i1 = 26 + (y - (Game.cameraY - 97));
		for (int i2 = 0; i2 < s; i2++) {
			int i3 = i + (args[2 + i2 * 3] >> 8);
			int i4 = i1 + (args[2 + i2 * 3 + 1] >> 8);
			int i5;
			if ((i5 = (args[2 + i2 * 3 + 2] >> 8) - 90) >= -2 && i5 <= 2) {
				i5 = 0;
			}
			if (type == 158) {
				int i6 = i2 % 2;
				int i7 = 19 * (90 - i5) / 180;
				Game.drawRotated(animation, i6, i7, i3, i4, 0, 100, 0);
			}
		}
	}

	final void chainBounds(short[] ss) {
		short s = state2Args[0];
		ss[0] = (short) (x - 7);
		ss[1] = (short) (y - 7);
		ss[2] = (short) (x + 7);
		ss[3] = (short) (y + 7);
		if (args == null) {
			return;
		}
		for (int i = 0; i < s; i++) {
			ss[0] = (short) Math.min(ss[0], x + (args[2 + i * 3] >> 8) - 7);
			ss[1] = (short) Math.min(ss[1], y + (args[2 + i * 3 + 1] >> 8) - 7);
			ss[2] = (short) Math.max(ss[2], x + (args[2 + i * 3] >> 8) + 7);
			ss[3] = (short) Math.max(ss[3], y + (args[2 + i * 3 + 1] >> 8) + 7);
		}
	}

	// Per-frame update of the effect list. An effect that was released (0x40 set, 0x1000 already
	// cleared by its next update) leaves the list: the last one takes its place.
	static void updateAllEffects() {
		for (int i = 0; i < effectCount; i++) {
			Sprite lc;
			if ((lc = effects[i]) != null) {
				lc.updateEffect();
				if ((lc.flags & 0x40) != 0 && (lc.flags & 0x1000) == 0) {
					effectCount--;
					effects[i] = effects[effectCount];
					effects[effectCount] = null;
					i--;
				}
			}
		}
	}

	static int frameValueAt(int type, int k) {
		return typeData[typeOffsets[type] + k];
	}

	// Size of the chain types 158 and 161, whose frame values give none: 14 wide, 14 per link.
	static void fillBounds(int offset, int[] out) {
		out[2] = 14;
		out[3] = Game.entityData[offset + 7] * 14;
	}

	static void resetShapeTable() {
		waypointCount = 0;
	}

	static void resetPathCount() {
		zoneCount = 0;
	}

	static void resetTileTable() {
		itemCount = 0;
	}

	// At a level's start: also lifts the input lock that state 17 leaves on when no prompt was shown.
	static void resetAll() {
		spareCount = 0;
		stateFlags &= 0x80000000;
	}

	static void clearBestTarget() {
		interactType = 7;
		interactTarget = null;
	}

	static void initLists() {
		if (savedBlockIds == null) {
			savedBlockIds = new short[64];
		}
		if (savedBlockMasks == null) {
			savedBlockMasks = new int[64];
		}
		savedBlockCount = 0;
	}

	static void setStateFlags(int m) {
		stateFlags |= m;
	}

	static void clearStateFlags(int m) {
		stateFlags &= ~m;
	}

	static void setGlobalFlag(int f) {
		globalEvents |= f;
	}

	static boolean isSpecialMap() {
		return playerState == 0 || playerState == 13 || playerState == 34;
	}

	// true while the player carries an object
	static boolean isWaiting() {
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

	final int getCenterY() {
		return ((bounds[1] + bounds[3]) >> 1) - 16;
	}

	// riding a platform
	final boolean isHeroFlagged() {
		return (flags & 0x10000000) != 0;
	}

	final boolean isHidden() {
		return this == Game.target;
	}

	final boolean isOnScreen() {
		return physicsDirection == 0;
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
	final void replaceChild(BitmapFont font, int anim, int palette, int px, int py, int group, int drawFlags) {
		Sprite lc;
		(lc = spawnEffect(font, anim, px, py, group, drawFlags, 0)).frame = palette;
		if ((lc.drawFlags & 0x400000) == 0) {
			lc.setFacingLeft(facingLeft);
		}
	}

	// Level-end pose of the hero (Game state 17).
	final void setAction(int i, int i1, int i2) {
	}

	// Player state 21: no handler is left and nothing enters this state.
	final void handleHurt(int phase) {
	}
}
