import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle and map canvas. Each update fills the charge of party members and enemies; a full charge
 * queues the unit, and states 51 to 58 and 60 drive one action's animation, result and cleanup
 * through setState and onPhaseEnd.
 */
public class GameCanvas extends Canvas implements Runnable {

    boolean isBoss = false;

    int frameCount = 0;

    static Image[] frameImages = new Image[((GameCanvas) null).frameImageCount];
    static byte screenState;
    public static int screenWidth = 128;
    static Image frameBuffer;
    static Image backgroundImage2;

    Image iconImage;

    public boolean needsFullRedraw = true;

    static ResourceLoader resourceLoader;

    static int backgroundColor = 0x000000;
    static int colorMask = 0xFF00;

    static int state;
    boolean secondSideActive;
    boolean showingDamage;
    static boolean comboActive;
    static boolean attackPending;
    boolean effectActive;
    boolean paused;
    int damage;
    int attackPower;
    int effectIndex;

    Image[] imageCache;

    static Vector party = new Vector();
    static Unit[] partyMembers;
    static Unit[] enemies;

    public static int scrollX;
    public static int scrollY;

    String mapName;
    int mapCols;
    int mapRows2;
    int tileWidth;
    int tileHeight;

    int focusRow;

    int mapRows3;
    static boolean isPanningLeft;
    static boolean downHeld;
    static boolean isPanningRight;
    static boolean isPanningDown;
    static boolean busy;
    int animStep;
    boolean drawPending;
    int cursorIndex;

    static Image[] effectImages = new Image[3];

    static Image cachedImage;

    public static Random random = new Random();

    int dialogLine;
    int dialogPage;

    public static String[] itemNames;
    static int[] itemCounts;

    int[] mpStats = new int[3];
    int[] equipLevels = new int[3];
    static int[] critStats = new int[3];
    static int[] maxHp = new int[3];
    static int[] curMp = new int[3];
    static int[] curAtk = new int[3];
    static int[] baseAtk = new int[3];

    MenuPanel itemDialog;
    MenuPanel loadDialog;
    MenuPanel choiceBox;
    MenuPanel actionMenu;
    MenuPanel confirmMenu;
    MenuPanel animTimer;
    MenuPanel cameraCache;

    public static String statusText;

    /**
     * activeUnits and attackerIndexes keep their head at slot 0. selectedCount and attackerCount
     * hold the index of the last filled slot, so -1 means the queue is empty.
     */
    public int[] activeUnits;
    public int[] attackerIndexes;
    /**
     * defenderQueue and enemyQueue hold a living count in slot 0 and unit indexes from slot 1 on,
     * with -1 after the last entry.
     */
    public int[] defenderQueue;
    public int[] enemyQueue;
    public int selectedCount;
    public int attackerCount;
    public int activeUnitIndex;
    public int defenderIndex;
    public static int[] charge;
    public int[] attackCounts;

    public byte phase;

    public final int[] spriteX;
    public final int[] spriteY;
    public int playerBaseX;
    public int playerBaseY;
    public int enemyBaseX;
    public int enemyBaseY;
    public int centerX;
    public int centerY;
    public int shakeX;
    public int shakeY;
    public int startX;
    public int classId;
    public int overlayColor;
    public Vector effects;
    public boolean isAutoMode;
    public int autoTimer;

    public boolean hasOptions;
    public String[] optionTexts;
    public String[] secondaryOptions;

    public byte[][] sideKeys;
    public byte[] animCounts;
    boolean hasPending;
    public int nextSpawnTurn;
    public int counter;
    public int turnCount;
    public boolean canAct;
    public boolean[] statReady;

    public int lastSelection;

    public boolean isAllTargets;

    public Stage bgData;
    byte pendingAction;

    public void setState(int newState) {
        // Flushes a frame under the old state before switching, then restarts the step counter for
        // the new state.
        this.repaintNow();
        state = newState;
        animStep = 0;
        drawPending = true;
        switch (state) {
            case 53:
                showingDamage = true;
                vibrate();
                return;
            case 54:
                showingDamage = false;
                secondSideActive = false;
                clearSceneCache();
                for (int i = 0; i < partyMembers.length; i++)
                    partyMembers[i].selected = false;
                screenState = 19;
                comboActive = true;
                // pick a random living party member as the enemy's target
                defenderIndex = defenderQueue[Math.abs(random.nextInt() % defenderQueue[0]) + 1];
                selectUnit(1);
                centerX = spriteX[attackerIndexes[0]];
                centerY = spriteY[attackerIndexes[0]];
                // Offset from the attacking enemy to the defending member.
                shakeX = spriteX[defenderIndex] - spriteX[attackerIndexes[0]];
                shakeY = spriteY[defenderIndex] - spriteY[attackerIndexes[0]];
                return;
            case 55:
                attackPending = true;
                vibrate();
                return;
            case 58:
                effectActive = true;
                startX = centerX = enemyBaseX + spriteX[activeUnits[0]];
                classId = centerY = (enemyBaseY - 5) + spriteY[activeUnits[0]];
                shakeX = spriteX[activeUnits[0]] - spriteX[activeUnitIndex];
                shakeY = spriteY[activeUnits[0]] - spriteY[activeUnitIndex];
                return;
            case 52:
                isAllTargets = false;
                secondSideActive = true;
                selectUnit(0);
                centerX = spriteX[activeUnits[0]];
                centerY = spriteY[activeUnits[0]];
                shakeX = spriteX[activeUnits[0]] - spriteX[activeUnitIndex];
                shakeY = spriteY[activeUnits[0]] - spriteY[activeUnitIndex];
                return;
        }
    }

    public void addHand(byte side, byte card, boolean show) {
        byte sideIndex = side;
        // animCounts[side] is the index of the last filled slot. A card past the end of the array
        // is dropped but is still announced when show is set.
        int count = 1 + animCounts[sideIndex];
        if (count < sideKeys[sideIndex].length) {
            sideKeys[sideIndex][count] = card;
            animCounts[sideIndex]++;
        }
        if (show) {
            this.showMessage("掌握：" + skillNames[card], 1000);
        }
    }

    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * True when none of the action states 52 to 55 or 58 is running; new menus and enemy attacks
     * start only then.
     */
    public boolean isIdleState() {
        return (state != 53)
                && (state != 52)
                && (state != 58)
                && (state != 54)
                && (state != 55);
    }

    public void update() {
        byte cls;
        int i;

        // charge up party members; fully charged ones join the action queue
        for (i = 0; i < partyMembers.length; i++) {
            Unit unit = partyMembers[i];
            cls = unit.classId;
            // Charge is clamped to baseAtk, so a full member is queued once. It stays out of this
            // loop until onPhaseEnd(53) resets its charge to 0.
            if (!unit.dead && charge[cls] < baseAtk[cls]) {
                charge[cls] += curAtk[cls];
                if (charge[cls] >= baseAtk[cls]) {
                    charge[cls] = baseAtk[cls];
                    activeUnits[++selectedCount] = i;
                }
            }
        }
        // Only the queue head gets a menu, and only while statReady for its class is set. The flag
        // is cleared here so the menu opens once; it is set again after every resolved action.
        if (activeUnits[0] >= 0 && statReady[partyMembers[activeUnits[0]].classId] && isIdleState()) {
            statReady[partyMembers[activeUnits[0]].classId] = false;
            partyMembers[activeUnits[0]].selected = true;
            initActionMenu();
        }

        // charge up enemies; fully charged ones join the attacker queue
        for (i = 0; i < enemies.length; i++) {
            Unit unit = enemies[i];
            // Same clamp as for the party. attackCounts goes back to 0 in onPhaseEnd(55) once the
            // attack is done.
            if (!unit.dead && attackCounts[i] < unit.maxCharge) {
                attackCounts[i] += unit.chargeRate;
                if (attackCounts[i] >= unit.maxCharge) {
                    attackCounts[i] = unit.maxCharge;
                    attackerIndexes[++attackerCount] = i;
                }
            }
        }
        // An enemy attack takes over from a pending player selection, which is released before
        // state 54 starts.
        if (attackerCount >= 0 && isIdleState()) {
            if (activeUnitIndex != -1)
                releaseSelection(canAct);
            setState(54);
        }

        // Step timelines: 52 plays its animation at step 5 and ends at step 9, 53 and 55 end at
        // step 3, 54 ends at step 12, and 51 and 57 end on their first update.
        ++animStep;
        switch (state) {
            default:
                break;
            case 52:
                if (animStep == 5) {
                    partyMembers[activeUnits[0]].playAnim(0, 600);
                }

                if (animStep > 8) {
                    onPhaseEnd(52);
                }
                break;
            case 53:
                if (animStep == 3) {
                    onPhaseEnd(53);
                }
                break;
            case 54:
                if (animStep > 11) {
                    onPhaseEnd(54);
                }
                break;
            case 55:
                if (animStep == 3) {
                    onPhaseEnd(55);
                }
                break;
            case 57:
                onPhaseEnd(57);
                break;
            case 51:
                onPhaseEnd(51);
                break;
        }
        if (effectActive) {
            // Effect phases report to onPhaseEnd as phase 58.
            cls = 58;
            switch (effectIndex) {
                default:
                    break;
                case 12:
                    // Spawned once at step 1: 20 particles at sprite activeUnits[0], offset by the
                    // enemy base, with leftward speed 0..9 and vertical speed -9..9. The phase
                    // ends at step 11.
                    if (animStep == 1) {
                        int num = 20;

                        if (effectImages[0] == null) {
                            break;
                        }

                        Effect fx = new Effect(effectImages[0], num);
                        int startX = enemyBaseX;
                        int startY = enemyBaseY;
                        int targetUnit = activeUnits[0];
                        int dir = -1;
                        for (int i1 = 0; i1 < num; i1++) {
                            fx.setParticle(i1, startX + spriteX[targetUnit], startY + spriteY[targetUnit], dir
                                            * Math.abs(random.nextInt() % 10), (random.nextInt() % 10), 20);
                        }
                        effects.addElement(fx);
                    }
                    if (animStep > 10) {
                        onPhaseEnd(cls);
                    }
                    break;

                case 11:
                    // Five particles per step rise at speed -10 from a 25 by 20 box on the acting
                    // sprite, until step 16.
                    if (animStep > 15) {
                        onPhaseEnd(cls);
                    } else {
                        int num = 5;
                        int centerX = playerBaseX;
                        int centerY = playerBaseY;
                        int spriteIndex = activeUnitIndex;

                        if (effectImages[0] == null) {
                            break;
                        }

                        Effect fx = new Effect(effectImages[0], num);
                        for (int i1 = 0; i1 < num; i1++) {
                            fx.setParticle(i1, centerX + spriteX[spriteIndex] + Math.abs(random.nextInt() % 25),
                                    centerY + spriteY[spriteIndex] + Math.abs(random.nextInt() % 20), 0, -10, 10);
                        }
                        effects.addElement(fx);
                    }
                    break;
                case 10:
                    // Ten particles per step start above the screen at y -20, at a random x within
                    // screenWidth, and move 15 left and 15 down.
                    if (animStep > 15) {
                        onPhaseEnd(cls);
                    } else {
                        int num = 10;
                        int dir = -1;

                        if (effectImages == null) {
                            break;
                        }

                        Effect fx = new Effect(effectImages, num);
                        for (int i1 = 0; i1 < num; i1++) {
                            fx.setParticle(i1, Math.abs(random.nextInt() % screenWidth), -20, dir * 15,
                                    15, 15);
                        }
                        effects.addElement(fx);
                    }
                    break;
            }
        }
        repaintNow();
    }

    public void onPhaseEnd(int which) {
        byte cls;
        int i;

        // state becomes -1 first, so a setState call below, or the next update, starts with no
        // phase running. animStep keeps counting while an effect is active, so the effect timeline
        // is not restarted.
        state = -1;
        if (!effectActive)
            animStep = 0;
        switch (which) {
            case 51:
                busy = false;
                break;
            case 52:
                secondSideActive = false;
                partyMembers[activeUnits[0]].overlay = null;
                partyMembers[activeUnits[0]].inBattle = false;
                // While an effect is running, phase 58 calls setState(53) itself once the effect
                // finishes.
                if (!effectActive)
                    setState(53);
                break;
            case 53:
                overlayColor = 0x88000000;
                showingDamage = false;
                paused = false;
                if (effectActive)
                    effectActive = false;
                boolean battleOver = false;
                byte tmp = 0;
                Unit[] units = enemies;
                int idx = activeUnitIndex;

                // When canAct is set, party members are healed; otherwise attackPower is dealt to
                // enemies.
                if (canAct) {
                    // healing: restore the target (or every living member) up to max
                    units = partyMembers;
                    for (i = 0; i < partyMembers.length; i++) {
                        if (partyMembers[i].dead)
                            continue;
                        // effectIndex 0 means a single target: i jumps to activeUnitIndex and the
                        // loop breaks after one heal.
                        if (effectIndex == 0)
                            i = activeUnitIndex;
                        tmp = partyMembers[i].classId;
                        critStats[tmp] += attackPower;
                        if (critStats[tmp] > maxHp[tmp])
                            critStats[tmp] = maxHp[tmp];
                        if (effectIndex == 0)
                            break;
                    }
                } else {
                    for (i = 0; i < enemies.length; i++) {
                        if (!enemies[i].dead) {
                            // With isAllTargets, every living enemy is hit. Otherwise the first
                            // living enemy reached ends the loop after activeUnitIndex is hit.
                            if (isAllTargets)
                                activeUnitIndex = i;
                            enemies[activeUnitIndex].hero -= attackPower;
                            if (enemies[activeUnitIndex].hero <= 0) {
                                enemies[activeUnitIndex].dead = true;
                                // When the last enemy falls, the battle ends at once through phase
                                // 60, and the queue cleanup below is skipped.
                                if (--enemyQueue[0] <= 0) {
                                    spawnBurst(playerBaseX
                                                    + spriteX[activeUnitIndex]
                                                    + enemies[activeUnitIndex].width / 2, playerBaseY
                                                    + spriteY[activeUnitIndex]
                                                    + enemies[activeUnitIndex].height / 2, 40, 20, true);

                                    onPhaseEnd(60);

                                    return;
                                }
                                // A dead enemy leaves the attacker queue so its charged attack
                                // never runs.
                                int j = -1;
                                for (int k = 0; k <= attackerCount; k++) {
                                    if (attackerIndexes[k] == activeUnitIndex) {
                                        j = k;
                                        break;
                                    }
                                }
                                if (j >= 0) {
                                    for (int k = j; k < attackerCount; k++)
                                        attackerIndexes[k] = attackerIndexes[k + 1];
                                    attackerIndexes[attackerCount] = -1;
                                    attackerCount--;
                                }

                                spawnBurst(playerBaseX + spriteX[activeUnitIndex]
                                                + enemies[activeUnitIndex].width / 2, playerBaseY
                                                + spriteY[activeUnitIndex]
                                                + enemies[activeUnitIndex].height / 2, 40, 20, true);

                                j = -1;
                                // The count was already lowered, so the scan runs to the old last
                                // slot. For example, when the count drops from 3 to 2, slots 1..3
                                // are searched, entries after the match shift left, and slot 3
                                // becomes -1.
                                for (int k = 1; k <= enemyQueue[0] + 1; k++) {
                                    if (enemyQueue[k] == activeUnitIndex) {
                                        j = k;
                                        break;
                                    }
                                }
                                if (j >= 0) {
                                    for (int k = j; k < enemyQueue[0] + 1; k++)
                                        enemyQueue[k] = enemyQueue[k + 1];
                                }
                                enemyQueue[enemyQueue[0] + 1] = -1;
                                battleOver = true;
                            }
                            if (!isAllTargets)
                                break;
                        }
                    }
                }
                // Dequeues the acting member and resets its charge so it charges again from zero.
                if (units[idx].hero > 0 || battleOver) {
                    partyMembers[activeUnits[0]].selected = false;
                    charge[partyMembers[activeUnits[0]].classId] = 0;
                    for (i = 0; i < selectedCount; i++)
                        activeUnits[i] = activeUnits[i + 1];
                    activeUnits[selectedCount] = -1;
                }
                selectedCount--;
                activeUnitIndex = -1;

                // Reopens the menu gate so the next queued member's menu can open in update.
                for (i = 0; i < partyMembers.length; i++) {
                    if (!partyMembers[i].dead)
                        statReady[partyMembers[i].classId] = true;
                }
                canAct = false;
                busy = false;
                break;
            case 54:
                System.gc();
                comboActive = false;
                setState(55);
                break;
            case 55:
                overlayColor = 0x88000000;
                // A negative shield is clamped to 0.
                if (enemies[attackerIndexes[0]].shield < 0)
                    enemies[attackerIndexes[0]].shield = 0;
                attackPending = false;
                cls = partyMembers[defenderIndex].classId;
                critStats[cls] -= damage;
                boolean hit = false;
                // Only a result below zero marks the member dead; a result of exactly 0 leaves it
                // alive.
                if (critStats[cls] < 0) {
                    critStats[cls] = 0;
                    partyMembers[defenderIndex].dead = true;
                    defenderQueue[0]--;
                    busy = true;
                    clearSceneCache();
                    busy = false;

                    // With no living member left, defeat goes through phase 60 with
                    // defenderQueue[0] held at 0.
                    if (defenderQueue[0] <= 0) {
                        defenderQueue[0] = 0;

                        onPhaseEnd(60);

                        return;
                    }

                    // The dead member is removed from the action queue so it never gets a menu.
                    int j = -1;
                    for (int k = 0; k <= selectedCount; k++) {
                        if (activeUnits[k] == defenderIndex) {
                            j = k;
                            break;
                        }
                    }
                    if (j >= 0) {
                        for (int k = j; k < selectedCount; k++)
                            activeUnits[k] = activeUnits[k + 1];
                        activeUnits[selectedCount] = -1;
                        selectedCount--;
                    }

                    j = -1;
                    // Same shift as for the enemy queue: scan to the old last slot, then end the
                    // list with -1.
                    for (int k = 1; k <= defenderQueue[0] + 1; k++) {
                        if (defenderQueue[k] == defenderIndex) {
                            j = k;
                            break;
                        }
                    }
                    if (j >= 0) {
                        for (int k = j; k < defenderQueue[0] + 1; k++) {
                            defenderQueue[k] = defenderQueue[k + 1];
                        }
                    }
                    defenderQueue[defenderQueue[0] + 1] = -1;

                    hit = true;
                }
                // Dequeues the attacker and resets its charge so it charges again from zero.
                if (critStats[cls] >= 0 || hit) {
                    enemies[attackerIndexes[0]].selected = false;
                    attackCounts[attackerIndexes[0]] = 0;

                    for (i = 0; i < attackerCount; i++)
                        attackerIndexes[i] = attackerIndexes[i + 1];
                    attackerIndexes[attackerCount] = -1;
                    attackerCount--;
                }
                for (i = 0; i < partyMembers.length; i++) {
                    if (!partyMembers[i].dead)
                        statReady[partyMembers[i].classId] = true;
                }
                defenderIndex = -1;
                busy = false;
                break;

            case 57:
                hasOptions = true;
                hasPending = true;
                effects.removeAllElements();

                // If the party is alive, the battle returns to the map with screenState 11;
                // otherwise finishBattle runs after the same reset.
                if (defenderQueue[0] > 0) {
                    if (cursorIndex >= 0
                            && getFighterById(cursorIndex).picture != null) {
                        if (isBoss) {
                            loadScript(resourceLoader, getFighterById(cursorIndex).picture);
                        }
                    } else {
                        removeFighter(cursorIndex);
                    }
                    isBoss = false;
                    screenState = 11;

                    resetUnitFlags();

                    resetLevel();

                    turnCount = 0;

                    busy = false;
                } else {
                    resetUnitFlags();

                    resetLevel();

                    turnCount = 0;

                    screenState = 11;

                    busy = false;

                    finishBattle();
                }
                break;
            case 58:
                effectActive = false;
                // Effect images are released before the damage phase applies the result.
                paused = true;
                if (effectImages != null) {
                    for (i = 0; i < effectImages.length; i++)
                        effectImages[i] = null;
                }
                System.gc();
                setState(53);
                break;
            case 60: {
                busy = true;
                drawPending = false;
                isAutoMode = true;
                if (defenderQueue[0] > 0) {
                    // victory: hand out loot and experience
                    int tmpExp = 0;
                    int k;
                    for (k = 0; k < enemies.length; k++) {
                        tmpExp += enemies[k].expValue;
                    }

                    // Adds 0 to 5 percent, so 200 total experience becomes 200 to 210; the
                    // division truncates.
                    tmpExp = tmpExp * (100 + Math.abs(random.nextInt()) % 6) / 100;

                    // Slot 0 holds the loot line and one line follows per party member, so
                    // partyMembers.length must not exceed party.size().
                    optionTexts = new String[(int) party.size() + 1];

                    // One chance in three gives 10 coins; otherwise an item is given.
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        int num = 0;
                        for (int j = 0; j < partyMembers.length; j++)
                            num = partyMembers[j].expValue / 2;
                        if (num / 6 <= 0)
                            num = 6;
                        int v = (num / 3) + Math.abs(random.nextInt() % (num / 6));

                        addCoins(10, false);

                        optionTexts[0] = "得到金币：" + 10;
                    } else {
                        // k starts in 0..length-3, but two times in three it is replaced by
                        // 21..26, so itemCounts and itemNames need at least 27 entries.
                        k = Math.abs(random.nextInt() % (itemCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1)
                            k = 21 + Math.abs(random.nextInt() % 6);
                        itemCounts[k]++;
                        optionTexts[0] = "得到：" + itemNames[k];
                    }
                    if (partyMembers.length == 1)
                        optionTexts[1] = "经验：+" + tmpExp;
                    else {
                        for (int j = 0; j < partyMembers.length; j++)
                            optionTexts[j + 1] = partyMembers[j].name + " " + "经验："
                                    + "+" + tmpExp;
                    }

                    Vector vector = new Vector();
                    for (int j = 0; j < partyMembers.length; j++) {
                        byte tmpCls = partyMembers[j].classId;
                        mpStats[tmpCls] += tmpExp;
                        // Level before the upgrade, compared afterward to report a level-up.
                        int lvl = equipLevels[tmpCls];
                        if (mpStats[tmpCls] >= getUnitCost(tmpCls))
                            upgradeUnit(tmpCls);

                        String str = "";
                        if (lvl < equipLevels[tmpCls]) {
                            if (partyMembers.length > 1)
                                str = partyMembers[j].name + " ";
                            vector.addElement(str + "升级至：" + equipLevels[tmpCls]);
                        }
                    }

                    // Result screen countdown: 10, or 20 when level-up lines follow.
                    autoTimer = 10;

                    if (vector.size() > 0) {
                        secondaryOptions = new String[vector.size()];
                        for (int j = 0; j < vector.size(); j++)
                            secondaryOptions[j] = (String) vector.elementAt(j);
                        autoTimer = 20;
                    }

                } else {
                    // Defeat: no result options are shown.
                    hasOptions = false;
                    autoTimer = 10;
                }
                busy = false;
                break;
            }
        }

        System.gc();

    }

    public void resetUnitFlags() {
        int i, j = 0;

        // Revives every party unit and gives it at least 1 in critStats, so the next battle starts
        // with no one dead.
        for (i = 0; i < party.size(); i++) {
            ((Unit) party.elementAt(i)).dead = false;
            byte tmp = ((Unit) party.elementAt(i)).classId;

            if (critStats[tmp] <= 0)
                critStats[tmp] = 1;
        }
    }

    public void clearSceneCache() {
        animTimer = null;
        confirmMenu = null;
        loadDialog = null;
        actionMenu = null;
        System.gc();
    }

    public void resetLevel() {
        int i;

        for (i = 0; i < enemies.length; i++) {
            releaseImage(enemies[i].imageName);
        }

        isAutoMode = false;
        pendingAction = 0;
        overlayColor = 0;
        cameraCache = null;
        actionMenu = null;
        animTimer = null;
        cachedImage = null;
        // Queues are dropped and their counters set to -1, meaning empty, so the next battle must
        // rebuild the arrays before update runs.
        activeUnits = null;
        attackerIndexes = null;
        defenderQueue = null;
        enemyQueue = null;
        statReady = null;
        secondaryOptions = null;
        lastSelection = -1;
        selectedCount = -1;
        attackerCount = -1;
        activeUnitIndex = -1;
        defenderIndex = -1;
        phase = 0;
        enemies = null;
        partyMembers = null;
        System.gc();
    }

    public void dispatchKey() {
        // Two held flags together map to the diagonal moves 5 to 8.
        if (isPanningLeft && isPanningRight)
            moveCursor(5);
        else if (isPanningLeft && isPanningDown)
            moveCursor(6);
        else if (downHeld && isPanningRight)
            moveCursor(7);
        else if (downHeld && isPanningDown)
            moveCursor(8);
    }

    public void paintBuffer(Graphics g) {
        // Integer division truncates toward zero. With tileWidth 16 and scrollX -37, -37/16 is -2
        // and times 16 is -32, so the buffer is drawn at -37 + 32 = -5, the offset inside one
        // tile.
        int i = scrollX + Math.abs(scrollX / tileWidth * tileWidth);
        int j = scrollY + Math.abs(scrollY / tileHeight * tileHeight);

        GameCanvas.drawImageAt(g, frameBuffer, i, j);
    }

    public void renderMapBuffer() {
        Graphics g = frameBuffer.getGraphics();

        g.setColor(backgroundColor);
        g.fillRect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());

        // Buffer origin in tiles; it is stored in dialogLine and dialogPage to detect the next
        // scroll.
        int j = getColumnIndex();
        int i = getRowIndex();
        int k = getFrameX();
        int m = getFrameY();

        for (int i1 = i; i1 < i + m; i1++) {
            for (int i2 = j; i2 < j + k; i2++) {
                drawCell(g, i2, i1, j, i);
            }

        }

        dialogLine = j;
        dialogPage = i;
    }

    public void scrollView() {
        if (needsFullRedraw) {
            renderMapBuffer();
            needsFullRedraw = false;
        } else {
            int j = getColumnIndex();
            int i = getRowIndex();
            int k = getFrameX();
            int m = getFrameY();
            // Only a move of one tile per axis is handled. The buffer is shifted by one tile and
            // only the exposed column or row is redrawn.
            if (dialogLine != j || dialogPage != i) {
                // shift the existing buffer and redraw only the newly exposed tiles
                int i1 = (i + m) - 1;
                int k1 = (j + k) - 1;
                Graphics g = frameBuffer.getGraphics();
                Graphics g2 = backgroundImage2.getGraphics();
                g2.setColor(backgroundColor);

                if (dialogLine != j && dialogPage != i) {
                    int i4 = j;
                    int i5 = i;
                    if (dialogLine > j && dialogPage > i) {
                        // When the view moves down and right, the copy goes through
                        // backgroundImage2 one tile row at a time from the bottom. Each row is
                        // read before the shifted copy overwrites it.
                        for (int i2 = mapRows3 - 1; i2 >= 0; i2--) {
                            g2.fillRect(0, 0, backgroundImage2.getWidth(),
                                    backgroundImage2.getHeight());
                            GameCanvas.drawImageAt(g2, frameBuffer, 0, -i2 * tileHeight);
                            GameCanvas.drawImageAt(g, backgroundImage2, tileWidth, (i2 + 1) * tileHeight);
                        }

                        for (int i3 = i; i3 < i + m; i3++)
                            drawCell(g, i4, i3, i4, i5);

                        for (int j3 = i4 + 1; j3 < i4 + k; j3++)
                            drawCell(g, j3, i5, i4, i5);

                    } else if (dialogLine < j && dialogPage > i) {
                        for (int j2 = mapRows3 - 1; j2 >= 0; j2--) {
                            g2.fillRect(0, 0, backgroundImage2.getWidth(),
                                    backgroundImage2.getHeight());
                            GameCanvas.drawImageAt(g2, frameBuffer, -tileWidth, -j2 * tileHeight);
                            GameCanvas.drawImageAt(g, backgroundImage2, 0, (j2 + 1) * tileHeight);
                        }

                        for (int k3 = i + 1; k3 < i + m; k3++)
                            drawCell(g, k1, k3, i4, i5);

                        for (int l3 = i4; l3 < i4 + k; l3++)
                            drawCell(g, l3, i5, i4, i5);

                    } else if (dialogLine > j && dialogPage < i) {
                        GameCanvas.drawImageAt(g, frameBuffer, tileWidth, -tileHeight);
                        for (int k2 = i; k2 < i + m; k2++)
                            drawCell(g, i4, k2, i4, i5);

                        for (int l2 = i4 + 1; l2 < i4 + k; l2++)
                            drawCell(g, l2, i1, i4, i5);

                    } else if (dialogLine < j && dialogPage < i) {
                        GameCanvas.drawImageAt(g, frameBuffer, -tileWidth, -tileHeight);
                        for (int m4 = i; m4 < i + m; m4++) {
                            drawCell(g, k1, m4, i4, i5);
                        }

                        for (int k4 = i4; k4 < i4 + k - 1; k4++) {
                            drawCell(g, k4, i1, i4, i5);
                        }
                    }
                    dialogLine = j;
                    dialogPage = i;
                } else {
                    int j4 = (i + m) - 1;
                    int l4 = (j + k) - 1;
                    if (dialogLine < j) {
                        GameCanvas.drawImageAt(g, frameBuffer, -tileWidth, 0);
                        for (int j5 = i; j5 < i + m; j5++) {
                            drawCell(g, l4, j5, j, i);
                        }

                        dialogLine = j;
                    } else if (dialogLine > j) {
                        for (int k5 = mapRows3; k5 >= 0; k5--) {
                            g2.fillRect(0, 0, backgroundImage2.getWidth(),
                                    backgroundImage2.getHeight());
                            GameCanvas.drawImageAt(g2, frameBuffer, 0, -k5 * tileHeight);
                            GameCanvas.drawImageAt(g, backgroundImage2, tileWidth, k5 * tileHeight);
                        }

                        for (int k6 = i; k6 < i + m; k6++) {
                            drawCell(g, j, k6, j, i);
                        }

                        dialogLine = j;
                    } else if (dialogPage < i) {
                        GameCanvas.drawImageAt(g, frameBuffer, 0, -tileHeight);
                        for (int l5 = j; l5 < j + k; l5++) {
                            drawCell(g, l5, j4, j, i);
                        }

                        dialogPage = i;
                    } else if (dialogPage > i) {
                        for (int i6 = mapRows3; i6 >= 0; i6--) {
                            g2.fillRect(0, 0, backgroundImage2.getWidth(),
                                    backgroundImage2.getHeight());
                            GameCanvas.drawImageAt(g2, frameBuffer, 0, -i6 * tileHeight);
                            GameCanvas.drawImageAt(g, backgroundImage2, 0, (i6 + 1) * tileHeight);
                        }

                        for (int j6 = j; j6 < j + k; j6++) {
                            drawCell(g, j6, i, j, i);
                        }

                        dialogPage = i;
                    }
                }
            }
        }
    }

    public void drawCell(Graphics g, int i, int j, int k, int l) {
        // Cells outside mapCols by mapRows2 draw nothing.
        if (i < mapCols && j < mapRows2 && i >= 0 && j >= 0) {
            g.setColor(backgroundColor);
            g.fillRect((i - k) * tileWidth, (j - l) * tileHeight, tileWidth, tileHeight);

            // layer 0 is the ground tile, layer 1 the overlay tile
            if (getPixelByte(i, j, 0) != 0) {
                GameCanvas.drawImageAt(g, imageCache[getPixelByte(i, j, 0) - 1], (i - k)
                        * tileWidth, (j - l) * tileHeight);
            }

            if (getPixelByte(i, j, 1) > 0) {
                GameCanvas.drawImageAt(g, imageCache[getPixelByte(i, j, 1) - 1], (i - k)
                        * tileWidth, (j - l) * tileHeight);
            }
        }
    }

    public static void drawImageAt(Graphics g, Image img, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4); a null image is skipped.
        if (img != null)
            g.drawImage(img, x, y, 20);
    }
}
