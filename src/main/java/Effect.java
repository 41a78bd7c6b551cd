/*
 * Animates a fixed pool of particles for a short visual effect. Parallel arrays indexed by
 * particle number hold each particle's position, speed, life and age. setParticle fills one slot,
 * update advances every live slot by one tick and recomputes finished, and paint draws each live
 * slot with an image picked from its age. The pool size never changes after construction, so a
 * slot is reused by calling setParticle on it again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A group of particles that share one image or one frame sequence. Each tick (update) a particle
 * moves by its velocity, gravity is added to its vertical speed and it ages; it disappears when its
 * age reaches its life. The effect is finished when no particle is left alive. Positions are screen
 * pixels, and each image is drawn centred on its particle.
 */
public class Effect {
    /**
     * Added to every particle's vertical speed after each move, in px per tick.
     */
    public int gravity = 0;
    /**
     * Ticks each frame of a frame sequence stays on screen. Values below 1 count as 1.
     */
    public int frameStep = 1;
    /**
     * Set by update once every particle is dead; the game loop then drops the effect.
     */
    public boolean finished = false;

    /**
     * Holds only non-null images, at least one; it stays null when none was given, and then paint
     * draws nothing while update still moves the particles.
     */
    private Image[] frames;
    private int[] posX;
    private int[] posY;
    private int[] speedX;
    private int[] speedY;
    /**
     * Particle i is alive exactly while age[i] < life[i], the test that update and paint both use.
     */
    private int[] life;
    private int[] age;

    public Effect(Image image, int count) {
        if (image != null) {
            frames = new Image[] { image };
        }
        allocate(count);
    }

    /**
     * Null entries of frames are skipped, so { a, null, b } animates a, b, a, b...
     */
    public Effect(Image[] frames, int count) {
        // Counts the non-null entries first so the copy is exactly that long: { a, null, b } gives
        // n = 2 and frames { a, b }. With no non-null entry, frames stays null.
        int n = 0;
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    n++;
                }
            }
        }
        if (n > 0) {
            this.frames = new Image[n];
            n = 0;
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    this.frames[n++] = frames[i];
                }
            }
        }
        allocate(count);
    }

    // Every particle starts dead (life 0) until setParticle gives it a life.
    private void allocate(int count) {
        // A negative count becomes an empty pool, which the first update reports as finished.
        if (count < 0) {
            count = 0;
        }
        posX = new int[count];
        posY = new int[count];
        speedX = new int[count];
        speedY = new int[count];
        life = new int[count];
        age = new int[count];
    }

    /**
     * Places particle i at (x, y) with speed (vx, vy) in px per tick, alive for life ticks. A life
     * of 0 or less leaves it dead. An index out of range is ignored.
     */
    public void setParticle(int i, int x, int y, int vx, int vy, int life) {
        if (i < 0 || i >= posX.length) {
            return;
        }
        posX[i] = x;
        posY[i] = y;
        speedX[i] = vx;
        speedY[i] = vy;
        this.life[i] = life;
        age[i] = 0;
        if (life > 0) {
            finished = false;
        }
    }

    private boolean isAlive(int i) {
        return age[i] < life[i];
    }

    /**
     * One tick: move, apply gravity, age. Sets finished when nothing is alive afterwards.
     */
    public void update() {
        boolean anyAlive = false;
        for (int i = 0; i < posX.length; i++) {
            if (!isAlive(i)) {
                continue;
            }
            // The move uses the speed from before gravity is added: from y 100 with vy -3 and
            // gravity 1, y goes 97, 95, 94, 94, 95 over five ticks.
            posX[i] += speedX[i];
            posY[i] += speedY[i];
            speedY[i] += gravity;
            age[i]++;
            // Tested after aging, so a particle whose age reaches its life on this tick no longer
            // counts; one with life 1 moves once and is then dead.
            if (isAlive(i)) {
                anyAlive = true;
            }
        }
        finished = !anyAlive;
    }

    /**
     * Draws every live particle. With a frame sequence, a particle shows frame (age / frameStep),
     * cycling through the frames.
     */
    public void paint(Graphics g) {
        if (frames == null) {
            return;
        }
        int ticksPerFrame = frameStep < 1 ? 1 : frameStep;
        for (int i = 0; i < posX.length; i++) {
            if (!isAlive(i)) {
                continue;
            }
            // With frameStep 2 and three frames, age 5 shows frame 5 / 2 = 2, and age 6 wraps to 3
            // % 3 = 0.
            Image image = frames[(age[i] / ticksPerFrame) % frames.length];
            g.drawImage(image, posX[i], posY[i], Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
