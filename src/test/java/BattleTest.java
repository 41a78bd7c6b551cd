/*
 * Drives whole battles through the shared play harness. A battle starts from a random step or from
 * script line D, and the tests then pick entries from the action menu and check the messages,
 * screen states, HP and MP changes, loot, experience and the revive path that follow. Each roll is
 * fixed before the step that uses it, so encounter size, escape and damage come out the same on
 * every run. The last two tests call calculateDamage, getLevelUpExp and levelUp directly from the
 * title. They build the party and enemy arrays by hand and clear them afterwards, so later battles
 * start clean.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 7: battles through the action menu; at roll 0, 3 wild dogs (type 4) fight. */
public class BattleTest extends PlayHarness {

    @Test
    public void battleStartsFromLineDOrARandomStepAndEscapingNeedsRoll85() {
        GameCanvas g = newGame();
        // random encounters: none under s1.s's "ffalse,0,0", nor before step minEncounterSteps
        roll(0);
        hold(RIGHT, 300);
        // With this line, 300 ms of walking still leaves the hero on the map (state 11); the next
        // line differs only in its middle value and makes the very next step start a battle.
        line("ftrue,100000,1");
        hold(RIGHT, 300);
        assertEquals(11, GameCanvas.screenState);
        line("ftrue,0,1");
        // The key stays down until the enemies array appears and is released only afterwards, so
        // the walk cannot stop short of the encounter.
        keyDown(RIGHT);
        waitFor("a battle on the next step", () -> GameCanvas.enemies != null, 3000);
        keyUp(RIGHT);
        heroTurn(g);
        holdEnemies();
        assertEquals("roll 0: three enemies", 3, GameCanvas.enemies.length);
        for (Unit e : GameCanvas.enemies) {
            assertEquals("of enemyTypes (s1.s: e1,4)", 4, e.classId);
        }
        // Slot 0 of the battle party is the same object as the map hero, not a copy.
        assertSame(GameCanvas.playerUnit, GameCanvas.battleParty[0]);
        frame();
        // Roll 84 fails the escape and 85 succeeds, so 85 is the lowest roll that gets away.
        roll(84);
        act(4); // 逃跑
        assertEquals("撤退失败！", message());
        assertEquals(19, GameCanvas.screenState);
        // A failed escape still spends the hero's turn, so the action menu stays gone until
        // heroTurn brings it back.
        assertNull("the turn is used", g.actionMenu);
        heroTurn(g);
        roll(85);
        act(4);
        assertEquals(11, GameCanvas.screenState);
        assertNull(GameCanvas.enemies);
        // back on the map, talks work again
        line("ffalse,0,0");
        bumpFromBelow(unitNamed("村长"));
        settle();
        assertEquals("n2.s ran", 1, flag("give"));

        // line D, for a boss: the talk target leads
        g.bossBattle = true;
        g.touchedUnitId = unitNamed("村长").id;
        line("D");
        assertEquals(3, GameCanvas.enemies[0].classId);
        assertEquals(4, GameCanvas.enemies[2].classId);
        heroTurn(g);
        frame();
        g.bossBattle = false;
    }

    @Test
    public void attackHitsTheChosenLivingEnemyForAttackMinusDefence() {
        GameCanvas g = battle(0);
        Unit[] e = GameCanvas.enemies;
        // Killing enemy 0 by hand shows that targeting starts at and cycles through living enemies
        // only: 1, DOWN to 2, DOWN wraps past the dead 0 back to 1.
        e[0].dead = true;
        act(0); // 攻击
        assertEquals("the first living enemy", 1, g.targetIndex);
        assertTrue(e[1].selected);
        tap(DOWN);
        assertEquals(2, g.targetIndex);
        tap(DOWN);
        assertEquals("wraps, skipping the dead", 1, g.targetIndex);
        tap(UP);
        assertEquals(2, g.targetIndex);
        frame();
        // RSOFT cancels targeting: the index goes back to -1, the highlight is cleared and the
        // action menu is active again.
        tap(RSOFT);
        assertEquals(-1, g.targetIndex);
        assertFalse(e[2].selected);
        assertTrue(g.actionMenu.visible && g.actionMenu.active);
        // SELECT reopens targeting on enemy 1, and UP wraps past the dead enemy 0 to enemy 2.
        tap(SELECT, UP);
        int hp1 = e[1].hp, hp2 = e[2].hp;
        // The expected hit is attack minus 95% of the defence, e.g. 60 against 20 gives 60 - 19 =
        // 41; enemy 1's HP must not change, which shows that only the chosen target is hit.
        int damage = g.attack[0] - e[2].defense * 95 / 100;
        tap(SELECT);
        waitFor("the hit", () -> e[2].hp < hp2, 5000);
        assertEquals(hp2 - damage, e[2].hp);
        assertEquals(hp1, e[1].hp);
    }

    @Test
    public void skillsCostMpAndHitOneOrAllEnemies() {
        GameCanvas g = battle(0);
        holdEnemies(); // three turns of the hero in a row
        Unit[] e = GameCanvas.enemies;
        g.learnedSkills[0][1] = 3; // after start.s's 板擦强袭 (one enemy): 棒球天袭 (all enemies), 野蛮逆反 (heals one)
        g.learnedSkills[0][2] = 0;
        g.lastLearnedSkill[0] = 2;
        // The first argument is the skill id as stored in learnedSkills (5 for the first listed
        // skill here) and field 2 is its MP cost, so MP one short of it must refuse the cast.
        int cost = GameCanvas.skillField(5, 2);
        GameCanvas.mp[0] = cost - 1;
        act(1); // 技能
        assertEquals(32, GameCanvas.screenState);
        assertArrayEquals(new String[] { "板擦强袭", "棒球天袭", "野蛮逆反", "学习技能" }, g.skillMenu.labels);
        tap(SELECT);
        // The refusal leaves targeting closed, with the index still at -1.
        assertEquals("法力不足，无法使用此武术！", message());
        assertEquals(-1, g.targetIndex);
        GameCanvas.mp[0] = cost;
        tap(SELECT); // aims at the first living enemy
        assertEquals(0, g.targetIndex);
        tap(DOWN);
        assertTrue(e[1].selected);
        frame();
        tap(RSOFT);
        assertEquals("back to the skill list", -1, g.targetIndex);
        // SELECT reopens targeting on enemy 0 and DOWN moves to enemy 1, so only e[1] should lose
        // HP.
        tap(SELECT, DOWN);
        int[] hp = { e[0].hp, e[1].hp, e[2].hp };
        tap(SELECT); // cast
        // MP was exactly the cost, so it is already 0 at the cast, before the hit is shown.
        assertEquals(0, GameCanvas.mp[0]);
        waitFor("the skill's hit", () -> e[1].hp < hp[1], 5000);
        assertEquals(hp[0], e[0].hp);
        assertEquals(hp[2], e[2].hp);

        heroTurn(g);
        // Two MP above the all-enemy skill's cost, so 2 left after the cast proves that only the
        // cost is taken.
        GameCanvas.mp[0] = GameCanvas.skillField(3, 2) + 2;
        int[] hp2 = { e[0].hp, e[1].hp, e[2].hp };
        act(1);
        tap(DOWN, SELECT);
        // An all-enemy skill highlights every living enemy at once, and one more SELECT casts it.
        assertTrue(e[0].selected && e[1].selected && e[2].selected);
        tap(SELECT);
        assertEquals(2, GameCanvas.mp[0]);
        waitFor("every enemy hit", () -> e[0].hp < hp2[0] && e[1].hp < hp2[1] && e[2].hp < hp2[2], 8000);

        heroTurn(g);
        GameCanvas.mp[0] = GameCanvas.skillField(0, 2);
        GameCanvas.hp[0] = 10;
        act(1);
        // The two DOWN presses pick the third entry, the healing skill.
        tap(DOWN, DOWN, SELECT, SELECT); // on the first living member: the hero
        assertEquals(0, GameCanvas.mp[0]);
        waitFor("the heal", () -> GameCanvas.hp[0] > 10, 8000);
        // At roll 0 the heal adds exactly field 3 of the skill, e.g. 10 HP plus a power of 30 ends
        // at 40.
        assertEquals("its power, at roll 0", 10 + GameCanvas.skillField(0, 3), GameCanvas.hp[0]);
    }

    @Test
    public void theHeroGetsHisTurnBackWhileTheEnemiesKeepAttacking() {
        GameCanvas g = battle(0);
        act(2);
        // A large negative charge keeps the hero's gauge from filling, so only the dogs act until
        // the HP drop is seen.
        GameCanvas.charge[0] = -100000;
        waitFor("a dog's hit", () -> GameCanvas.hp[0] < GameCanvas.maxHp[0], 8000);
        GameCanvas.charge[0] = 0; // ready again in ten ticks, while the dogs attack in turn
        heroTurn(g);
    }

    @Test
    public void theShopOpensFromTheBattleAndClosesBackToTheActionMenu() {
        GameCanvas g = battle(0);
        // '#' opens the shop (126) during the hero's turn, and RSOFT returns to battle state 19
        // with the menu still active.
        tap('#');
        assertEquals(126, GameCanvas.screenState);
        tap(RSOFT);
        assertEquals(19, GameCanvas.screenState);
        assertTrue(g.actionMenu.active);
    }

    @Test
    public void winningGivesLootAndExperienceLevelsUpAndReturnsToTheMap() {
        GameCanvas g = battle(0);
        int exp = 0;
        for (Unit e : GameCanvas.enemies) {
            // Every enemy is at 1 HP so that one all-enemy skill wins; exp sums their expValue,
            // which the results must show and add.
            e.hp = 1;
            exp += e.expValue;
        }
        g.learnedSkills[0][1] = 3; // 棒球天袭 hits all
        g.lastLearnedSkill[0] = 1;
        GameCanvas.mp[0] = 40;
        int loot = GameCanvas.itemCounts[21], expBefore = g.experience[0], level = g.levels[0], maxHp = GameCanvas.maxHp[0];
        act(1);
        tap(DOWN, SELECT, SELECT);
        waitFor("the map after the results", () -> GameCanvas.screenState == 11 && GameCanvas.enemies == null, 15000);
        assertEquals("roll 0 gives item 21", loot + 1, GameCanvas.itemCounts[21]);
        assertEquals("得到：" + GameCanvas.itemNames[21], g.lootLines[0]);
        assertEquals("经验：+" + exp, g.lootLines[1]);
        assertEquals(expBefore + exp, g.experience[0]);
        // This total is enough for exactly one level: max HP grows by 5% and HP is refilled to the
        // new maximum.
        assertEquals(level + 1, g.levels[0]);
        assertEquals(maxHp * 105 / 100, GameCanvas.maxHp[0]);
        assertEquals(GameCanvas.maxHp[0], GameCanvas.hp[0]);
    }

    @Test
    public void losingOpensTheReviveMenuAnUnpaidReviveRunsEndSAndTheNextGameStarts() {
        GameCanvas g = battle(0);
        // At 1 HP a single dog hit loses the battle, and the charge hold below means the hero
        // never acts again.
        GameCanvas.hp[0] = 1;
        act(2);
        GameCanvas.charge[0] = -100000;
        waitState(124);
        // The revive menu (124) opens only after the battle is torn down, and the hero comes back
        // with 1 HP.
        assertNull(GameCanvas.enemies);
        assertEquals("revived with 1 HP", 1, GameCanvas.hp[0]);
        frame();
        tap(SELECT); // 即时复活, unpaid
        // An unpaid revive runs end.s, which shows this message in state 14; confirming it leads
        // back to the title (101).
        waitFor("end.s's message", () -> GameCanvas.screenState == 14 && "胜败乃兵家常事，请重新来过。".equals(message()), 5000);
        tap(SELECT);
        waitState(101);
        onEvent(g::openShop); // a shop panel, so that the failure is state 126 and not the game thread's end
        newGame(); // the next game goes past its opening message
    }

    @Test
    public void damageRules() {
        GameCanvas g = toTitle(); // no battle runs
        // A bare type-4 unit as the only enemy lets the damage rules be checked without a running
        // battle; the finally block resets every shared static so later tests can start battles.
        Unit dog = new Unit(4, -1);
        try {
            GameCanvas.battleParty = new Unit[] { new Unit(0, 0) };
            GameCanvas.enemies = new Unit[] { dog };
            g.readyParty = new int[] { 0 };
            g.readyEnemies = new int[] { 0 };
            g.targetIndex = 0;
            g.defenderIndex = 0;
            g.attack[0] = 200;
            dog.defense = 100;
            roll(5);
            // Argument 0 is the party hitting the target and writes attackPower: at roll 5, 200
            // against 100 gives 110.
            g.calculateDamage(0);
            assertEquals("105% of 200 - 100", 110, g.attackPower);
            dog.defense = 300;
            // A defence of 300 outweighs the attack of 200, so the floor applies: 10 + 3 = 13.
            roll(3);
            g.calculateDamage(0);
            assertEquals("no hit below 10 + roll % 10", 13, g.attackPower);

            g.defense[0] = 100;
            dog.attack = 200;
            g.defendingMember = -1;
            roll(0);
            // Argument 1 is the enemy hitting member 0 and writes damage: at roll 0, 200 - 100 *
            // 95 / 100 = 105.
            g.calculateDamage(1);
            assertEquals(105, g.damage);
            g.defendingMember = 0;
            g.calculateDamage(1);
            // Defending lifts the defence to 125, which counts at 95% as 118, so 200 - 118 = 82.
            assertEquals("defence + a quarter", 200 - 118, g.damage);
            assertEquals("for one hit", -1, g.defendingMember);
            dog.attack = 50;
            roll(7);
            g.calculateDamage(1);
            // 50 against a defence of 100 would go below the floor, so 10 + 7 = 17 applies.
            assertEquals(17, g.damage);
        } finally {
            GameCanvas.enemies = null;
            GameCanvas.battleParty = null;
            g.readyParty = g.readyEnemies = null;
            g.targetIndex = g.defenderIndex = -1; // startBattle keeps them
        }
    }

    @Test
    public void levelCostAndStatGrowth() {
        GameCanvas g = toTitle();
        // Each row is level, lastLevelExp and the expected getLevelUpExp for member 1, e.g. level
        // 3 with 1333 already paid costs 2221.
        int[][] levelPreviousCost = { { 0, 0, 100 }, { 1, 0, 250 }, { 2, 0, 350 }, { 3, 1333, 2221 }, { 7, 1200, 1860 },
                { 10, 1300, 1880 }, { 14, 5000, 7750 } };
        for (int[] c : levelPreviousCost) {
            g.levels[1] = c[0];
            g.lastLevelExp[1] = c[1];
            assertEquals("level " + c[0], c[2], g.getLevelUpExp(1));
        }
        GameCanvas.equipSlots[0] = new byte[] { -1, 3, -1, -1, -1 }; // 布衣: HP +20, not grown
        // The 220 passed here already includes the armour's +20, so growth applies to 200 only:
        // 210 + 20 = 230, and HP and MP are refilled to the new maxima.
        setStats(0, 2, 220, 50, 40, 25);
        g.levelUp(0);
        assertEquals("the cost of the level left", 350, g.lastLevelExp[0]);
        // level, max HP, max MP, attack, defence, then HP and MP refilled
        assertArrayEquals(new int[] { 3, 200 * 105 / 100 + 20, 51, 42, 26, 230, 51 }, stats(0));
        // With no equipment, member 2 grows by its own rate for each stat from level 1: +3% HP,
        // +4% MP, +3% attack and +2% defence on 1000.
        Arrays.fill(GameCanvas.equipSlots[2], (byte) -1);
        setStats(2, 1, 1000, 1000, 1000, 1000);
        g.levelUp(2);
        assertArrayEquals("阿斌's table", new int[] { 2, 1030, 1040, 1030, 1020, 1030, 1040 }, stats(2));
        setStats(2, 40, 1000, 1000, 1000, 1000);
        g.levelUp(2);
        assertArrayEquals("levels 41 to 50: +1%", new int[] { 41, 1010, 1010, 1010, 1010, 1010, 1010 }, stats(2));

        // an item usable from the new level adds its bonus
        GameCanvas.equipSlots[0] = new byte[] { -1, 4, -1, -1, -1 }; // 运动服: HP +45 from level 3
        // Here the 200 carries no bonus, since the suit is not usable at level 2; reaching level 3
        // adds its full 45.
        setStats(0, 2, 200, 50, 40, 25);
        g.levelUp(0);
        assertEquals(200 * 105 / 100 + 45, GameCanvas.maxHp[0]);
    }

    private static void holdEnemies() {
        for (Unit e : GameCanvas.enemies) {
            e.chargeRate = 0;
        }
    }

    /**
     * Sets level, max HP and MP, attack and defence but leaves hp and mp as they are, so levelUp's
     * refill shows up in stats().
     */
    private static void setStats(int m, int level, int hp, int mp, int atk, int def) {
        GameCanvas g = game();
        g.levels[m] = level;
        GameCanvas.maxHp[m] = hp;
        GameCanvas.maxMp[m] = mp;
        g.attack[m] = atk;
        g.defense[m] = def;
    }

    /**
     * Returns the stats in the order the expected arrays use: level, max HP, max MP, attack,
     * defence, HP, MP.
     */
    private static int[] stats(int m) {
        GameCanvas g = game();
        return new int[] { g.levels[m], GameCanvas.maxHp[m], GameCanvas.maxMp[m], g.attack[m], g.defense[m],
                GameCanvas.hp[m], GameCanvas.mp[m] };
    }
}
