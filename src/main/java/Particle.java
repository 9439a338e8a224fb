/*
 * Simulates one sprite-sheet particle with positions and velocities in 8-bit fixed point. Each
 * tick, update waits out an optional start delay, then uses up lifetime, steps the animation and
 * moves, damps and pulls the particle down. render draws it at whole-pixel coordinates once the
 * delay is over.
 */
import javax.microedition.lcdui.Graphics;

final class Particle
{
	private int x;
	private int y;
	private int vx;
	private int vy;
	private int animId;
	private int frame;
	private int frameTicks;
	private int lifetime;
	private int delay;
	int kind;

	Particle(int x, int y, int vx, int vy, int kind, int lifetime, int delay, int animId)
	{
		this.x = x;
		this.y = y;
		this.vx = vx;
		this.vy = vy;
		this.lifetime = lifetime;
		this.delay = delay;
		this.animId = animId;
		this.frame = 0;
		this.frameTicks = 0;
		this.kind = kind;
	}

	final boolean isAlive()
	{
		return this.lifetime > 0;
	}

	final void update()
	{
		// The delay counts down even after it runs out, so delay 2 skips two ticks and the third
		// one moves; lifetime is not used up while waiting.
		if (this.delay-- > 0) {
			return;
		}

		this.lifetime--;

		BitmapFont sheet = Game.getSheet(47, 2);
		// The frame duration gives how many ticks each frame is held; zero or less keeps the
		// current frame.
		int ticks = sheet.getFrameDuration(this.animId, this.frame);
		if (ticks > 0) {
			this.frameTicks++;
			if (this.frameTicks >= ticks) {
				this.frameTicks = 0;
				this.frame = ((this.frame + 1) % sheet.getAnimFrameCount(this.animId));
			}

		}

		// Worked example: vy 512 (2 px per tick) becomes 512*243>>8 = 486, plus 25, giving 511, so
		// gravity roughly balances damping near that speed.
		this.x += this.vx;
		this.y += this.vy;

		// Fixed-point (8 fractional bits): damp velocity and add gravity
		this.vx = (int)(this.vx * 243L >> 8);
		this.vy = (int)(this.vy * 243L >> 8) + 25;
	}

	final void render(Graphics g)
	{
		// Hidden only while delay is still positive, so it appears at its start position on the
		// tick before it first moves.
		if (this.delay > 0) {
			return;
		}

		BitmapFont sheet = Game.getSheet(47, 2);
		sheet.drawAnimFrame(g, this.animId, this.frame, this.x >> 8, this.y >> 8, 0, 0, 0);
	}

	/**
	 * Returns the raw fixed-point value; shift right by 8 to get pixels.
	 */
	static int getX(Particle p)
	{
		return p.x;
	}

	static int getY(Particle p)
	{
		return p.y;
	}
}
