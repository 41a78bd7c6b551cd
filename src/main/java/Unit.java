/*
 * Holds one character's stats, map position and animation state, and draws it on the map or on a
 * battle screen. The constructor reads the stats of its type and loads its frame sheet.
 * setDirection and step, used alone or through moveInBounds, move the unit on the map; faceTowards
 * and applyFacing turn it; and playAnim starts a timed pose. draw decides from the canvas state
 * whether it is a battle draw, chooses a position and facing, and lets frameIndex pick the frame
 * from the facing, pose and animation phase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A character on the map and in battle: the hero (id 0), a companion, an NPC or an enemy
 * (negative id). Its type, a row of g.spr, gives its stats by column (0, 1 frame size; 2 hp;
 * 4, 5 charge rate and charge needed; 6 px per move; 7 attack; 8 defence; 9 experience given;
 * 10 to 13 hitbox, 0 = the feet; 14 flags: 1 floating, 2 triggers its event, 4 fixed, 8 not
 * selectable; 15 draw-order depth). Its g.sps pair is its name and its image sheet in co.pak:
 * frames of width x height side by side, 0 and 1 walking down, 2 and 3 walking up, 4 attacking,
 * 5 hurt; turned right draws the left frame mirrored. On the map draw(g, ox, oy) draws at the
 * position plus the scroll; in battle at the side's anchor plus (ox, oy).
 */
public class Unit {
    /** Anchor of the enemy side in battle (top-left of the middle enemy slot). */
    public static int enemySideX = GameCanvas.screenWidth / 4 - 2;
    /**
     * These anchors are computed once, when the class is first loaded, from the screen size at
     * that moment: a 176 x 208 screen gives the enemy side (42, 50) and the party side (136, 92).
     */
    public static int enemySideY = GameCanvas.screenHeight / 4 - 2;
    /** Anchor of the party side in battle (top-left of the middle party slot). */
    public static int partySideX = GameCanvas.screenWidth - 40;
    public static int partySideY = GameCanvas.screenHeight / 2 - 12;
    /** Screen x where particles falling on the middle enemy start (centre of its frame). */
    public static int particleStartX = enemySideX + 7;

    // Cardinal parts of the diagonal directions 5 to 8 (u_l, u_r, d_l, d_r).
    private static final int[][] DIAGONAL_PARTS = { { 3, 2 }, { 3, 4 }, { 1, 2 }, { 1, 4 } };
    // How long a one-shot animation lasts when no time is given, in ms.
    private static final int DEFAULT_ANIM_MS = 400;

    // identity
    public byte classId;
    public int id;
    public String name;
    public boolean isHero;
    public String imageName;
    public byte iconType;
    /** Script run when the unit is talked to, bumped into, or beaten as a boss; null = none. */
    public String script;

    // position and size (map pixels; posX/posY is the top-left corner of the frame)
    public int posX;
    public int posY;
    public int lastX;
    public int lastY;
    public int drawX;
    public int drawY;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int hitWidth;
    public int hitHeight;
    public int depthOffset;

    // direction: 1 down, 2 left, 3 up, 4 right, 5 up-left, 6 up-right, 7 down-left, 8 down-right
    public byte direction = 7;
    /**
     * Each pair holds the vertical part (3 up, 1 down) and then the horizontal part (2 left, 4
     * right) of a diagonal, indexed by direction - 5; the start value { 1, 2 } belongs to the
     * start direction 7.
     */
    public int[] cardinalParts = DIAGONAL_PARTS[2];
    public int facing = 7;
    public boolean facesPlayer = true;
    /** Pixels per move. */
    public int step = 4;
    public int moveCount;
    public boolean moving;
    public boolean movable = true;
    public boolean selectable = true;
    public boolean floating;
    public boolean triggersEvent;
    public boolean inParty;
    public boolean visible = true;
    public int action;
    public boolean acted;

    // battle
    public int hp;
    public int attack;
    public int defense;
    public boolean dead;
    public boolean selected;
    public int maxCharge;
    public int chargeRate;
    public int expValue;
    public int shield;
    /** Set while the unit lunges; it then shows its attack pose. */
    public boolean lunging;
    /** Image drawn over the unit in battle while it is not null. */
    public Image overlay;

    // drawing
    public Image[] frames;
    public int frameCount = 4;
    public int frameStep = 2;
    public int frameTick;
    /** 1 shows the attack pose (the enemy hop); 0 the normal frames. */
    public int spriteMode;
    /** Height of a battle jump (negative = up); a shadow stays on the ground meanwhile. */
    public int floatY;

    // one-shot animation: 0 attack pose, 3 hurt (with a shake), others the walking frames
    private int animId = -1;
    private long animEnd;
    // counts battle draws, for the idle step and the hurt shake
    private int battleTick;

    public Unit(int type, int id) {
        this.classId = (byte) type;
        this.id = id;
        // Stats come first because the frame size they set is what loadImageSequence cuts the
        // sheet with.
        loadStats(type);
        name = GameCanvas.spriteKeys[type];
        imageName = GameCanvas.spriteTexts[type];
        frames = GameCanvas.loadImageSequence(GameCanvas.altResourceLoader, imageName, width, height);
        setDirection(7);
    }

    private void loadStats(int type) {
        width = GameCanvas.spriteField(type, 0);
        height = GameCanvas.spriteField(type, 1);
        hp = GameCanvas.spriteField(type, 2);
        chargeRate = GameCanvas.spriteField(type, 4);
        maxCharge = GameCanvas.spriteField(type, 5);
        step = GameCanvas.spriteField(type, 6);
        attack = GameCanvas.spriteField(type, 7);
        defense = GameCanvas.spriteField(type, 8);
        expValue = GameCanvas.spriteField(type, 9);
        offsetX = GameCanvas.spriteField(type, 10);
        offsetY = GameCanvas.spriteField(type, 11);
        hitWidth = GameCanvas.spriteField(type, 12);
        hitHeight = GameCanvas.spriteField(type, 13);
        // A 16 x 24 frame with no hitbox in its row gets an 11 x 6 box at offset (2, 17).
        if (hitWidth <= 0 || hitHeight <= 0) {
            // The feet: the lowest quarter of the frame, 5 px narrower, centred.
            hitWidth = width - 5;
            hitHeight = height / 4;
            offsetX = (width - hitWidth) / 2;
            offsetY = height - hitHeight - 1;
        }
        int flags = GameCanvas.spriteField(type, 14);
        floating = (flags & 1) != 0;
        triggersEvent = (flags & 2) != 0;
        // The fixed and not-selectable bits are inverted into movable and selectable.
        movable = (flags & 4) == 0;
        selectable = (flags & 8) == 0;
        depthOffset = GameCanvas.spriteField(type, 15);
        // A depth of 0 falls back to the frame height.
        if (depthOffset == 0) {
            depthOffset = height;
        }
    }

    /**
     * True when the map point (x, y) lies inside the hitbox (edges included). A party member
     * other than the hero follows him and contains no point, so it never blocks or is bumped.
     */
    public boolean containsPoint(int x, int y) {
        if (inParty && !isHero) {
            return false;
        }
        int left = posX + offsetX;
        int top = posY + offsetY;
        // Edges are inclusive, so the box tested is hitWidth + 1 by hitHeight + 1 px.
        return x >= left && x <= left + hitWidth && y >= top && y <= top + hitHeight;
    }

    /**
     * Sets the direction. For a diagonal (5 to 8) cardinalParts becomes its two cardinal parts;
     * for 1 to 4 cardinalParts is left alone, since callers loop over it while stepping through
     * the parts.
     */
    public void setDirection(int d) {
        direction = (byte) d;
        if (d >= 5 && d <= 8) {
            cardinalParts = DIAGONAL_PARTS[d - 5];
        }
    }

    /**
     * After stepping through the cardinal parts, shows the unit facing d (also a plain turn).
     */
    public void applyFacing(int d) {
        setDirection(d);
        facing = d;
    }

    /**
     * Turns to the diagonal that points at the unit with the given id (on the map).
     */
    public void faceTowards(int targetId) {
        Unit target = MainMidlet.screen.getFighterById(targetId);
        if (target == null || target == this) {
            return;
        }
        // Compares frame centres horizontally and bottom edges vertically. A level target counts
        // as below, and one straight above or below counts as to the right, so the result is
        // always a diagonal.
        int dx = (target.posX + target.width / 2) - (posX + width / 2);
        int dy = (target.posY + target.height) - (posY + height);
        int d;
        if (dy < 0) {
            d = dx < 0 ? 5 : 6;
        } else {
            d = dx < 0 ? 7 : 8;
        }
        applyFacing(d);
    }

    /**
     * Moves one step in dir without any check: step px sideways, step / 2 up or down (like the
     * canvas's moveUnit). Diagonals move on both axes.
     */
    public void step(int dir) {
        int dx = 0;
        int dy = 0;
        switch (dir) {
            case 1:
                dy = 1;
                break;
            case 2:
                dx = -1;
                break;
            case 3:
                dy = -1;
                break;
            case 4:
                dx = 1;
                break;
            case 5:
                dx = -1;
                dy = -1;
                break;
            case 6:
                dx = 1;
                dy = -1;
                break;
            case 7:
                dx = -1;
                dy = 1;
                break;
            case 8:
                dx = 1;
                dy = 1;
                break;
            default:
                return;
        }
        posX += dx * step;
        // Vertical moves use half the step, rounded down: step 4 gives 4 px sideways and 2 px up
        // or down, and step 3 gives 3 and 1.
        posY += dy * (step / 2);
        ++moveCount;
    }

    /**
     * Steps in dir, then keeps the whole frame inside the screen rectangle minX..maxX,
     * minY..maxY; the screen position is the map position plus the view offset (scrollX/Y).
     */
    public void moveInBounds(int dir, int minX, int minY, int maxX, int maxY) {
        step(dir);
        int sx = posX + GameCanvas.scrollX;
        int sy = posY + GameCanvas.scrollY;
        // Limits are compared in screen coordinates and written back as map coordinates. The upper
        // limits are applied before the lower ones, so when the rectangle is narrower than the
        // frame the lower limit wins.
        if (sx > maxX - width) {
            posX = maxX - width - GameCanvas.scrollX;
        }
        if (sx < minX) {
            posX = minX - GameCanvas.scrollX;
        }
        if (sy > maxY - height) {
            posY = maxY - height - GameCanvas.scrollY;
        }
        if (sy < minY) {
            posY = minY - GameCanvas.scrollY;
        }
    }

    /**
     * Clears the moving and animation state (new map, teleport). The position, direction and
     * stats are kept.
     */
    public void reset() {
        moving = false;
        moveCount = 0;
        frameTick = 0;
        spriteMode = 0;
        floatY = 0;
        lunging = false;
        overlay = null;
        selected = false;
        acted = false;
        animId = -1;
        animEnd = 0;
        battleTick = 0;
    }

    /**
     * Plays a one-shot animation: 0 the attack pose, 3 the hurt pose with a shake.
     */
    public void playAnim(int anim) {
        playAnim(anim, DEFAULT_ANIM_MS);
    }

    /**
     * Plays a one-shot animation for ms milliseconds.
     */
    public void playAnim(int anim, int ms) {
        animId = anim;
        // The end is wall-clock time, so the animation lasts ms milliseconds whatever the frame
        // rate.
        animEnd = System.currentTimeMillis() + ms;
    }

    // Running one-shot animation, or -1.
    private int currentAnim() {
        // An expired animation is cleared lazily, when it is next read.
        if (animId >= 0 && System.currentTimeMillis() >= animEnd) {
            animId = -1;
        }
        return animId;
    }

    /**
     * Draws the current frame. On the map at posX + ox, posY + oy; in battle at the side's anchor
     * plus (ox, oy). Records the position in drawX/drawY.
     */
    public void draw(Graphics g, int ox, int oy) {
        // A battle draw while a battle exists and a battle screen is shown.
        int state = GameCanvas.screenState;
        // Only these screen states count as battle; in any other state the unit is drawn at its
        // map position even while enemies exist.
        boolean battle = GameCanvas.enemies != null
                && (state == 19 || state == 32 || state == 38 || state == 22 || state == 23);
        int x;
        int y;
        int face;
        if (battle) {
            battleTick++;
            // In battle the map position is ignored: enemies stand at the enemy anchor facing 8,
            // and the party stands at the party anchor facing 5.
            if (id < 0) {
                x = enemySideX + ox;
                y = enemySideY + oy;
                face = 8;
            } else {
                x = partySideX + ox;
                y = partySideY + oy;
                face = 5;
            }
        } else {
            x = posX + ox;
            y = posY + oy;
            face = direction;
        }
        drawX = x;
        drawY = y;
        if (frames == null || frames.length == 0) {
            return;
        }

        int anim = currentAnim();
        // pose: 0 attack, 1 hurt, -1 walking
        int pose = -1;
        if (spriteMode == 1 || lunging || anim == 0) {
            pose = 0;
        } else if (anim == 3) {
            pose = 1;
            // The hurt shake alternates 1 px right and 1 px left on successive battle draws.
            x += (battleTick % 2 == 0) ? 1 : -1;
        }
        int phase;
        if (battle) {
            // In battle the phase advances every third draw. On the map it is frameTick plus
            // moveCount, halved, so every two moves or ticks change the walk frame.
            phase = battleTick / 3;
        } else {
            phase = (frameTick + moveCount) / 2;
        }
        if (anim > 0 && anim != 3) {
            // Other one-shot animations step the phase on every draw.
            phase = battleTick + frameTick;
        }
        int index = frameIndex(face, pose, phase);

        if (battle && floatY < 0) {
            // shadow on the ground under a jumping unit
            g.setColor(0);
            // The 4 px tall ellipse sits -floatY px below the bottom edge of the frame, 1 px in
            // from each side: floatY -6 and height 24 put its top at y + 27.
            g.fillArc(x + 1, y - floatY + height - 3, width - 2, 4, 0, 360);
        }
        Image image = frames[index];
        if (image != null) {
            // Right-facing directions reuse the left frames, drawn mirrored.
            boolean mirrored = face == 4 || face == 6 || face == 8;
            if (mirrored) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (battle && overlay != null) {
            g.drawImage(overlay, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (battle && selected) {
            // marker above the head
            int cx = x + width / 2;
            g.setColor(GameCanvas.highlightColor);
            // A downward triangle 3 to 7 px above the frame marks the selected unit.
            g.fillTriangle(cx - 3, y - 7, cx + 3, y - 7, cx, y - 3);
        }
    }

    /**
     * Frame for a facing, a pose and an animation phase (see the sheet layout at the top).
     */
    private int frameIndex(int face, int pose, int phase) {
        int perFacing = frameStep < 1 ? 1 : frameStep;
        int walking = frameCount;
        // A frameCount beyond the sheet, or below 1, makes the whole sheet the walking frames.
        if (walking > frames.length || walking < 1) {
            walking = frames.length;
        }
        // Poses follow the walking frames: with frameCount 4 the attack pose is frame 4 and the
        // hurt pose frame 5. A pose is used only when the sheet has that frame; otherwise the
        // walking frame is used.
        if (pose >= 0 && walking + pose < frames.length) {
            return walking + pose;
        }
        // facing group: 0 down, 1 up, 2 sideways
        int group;
        if (face == 3 || face == 5 || face == 6) {
            group = 1;
        } else if (face == 2 || face == 4) {
            group = 2;
        } else {
            group = 0;
        }
        // frameStep is the number of frames in each facing group: frameCount 4 and frameStep 2
        // give two groups, down and up.
        int groups = walking / perFacing;
        if (groups < 1) {
            groups = 1;
        }
        if (group >= groups) {
            // no sideways frames: walk sideways with the down frames
            group = group == 2 ? 0 : group % groups;
        }
        if (phase < 0) {
            phase = -phase;
        }
        // With those values, facing up at phase 5 picks 1 * 2 + 5 % 2 = 3.
        int index = group * perFacing + phase % perFacing;
        // Clamped so that a short sheet is never indexed past its end.
        if (index >= frames.length) {
            index = frames.length - 1;
        }
        return index;
    }
}
