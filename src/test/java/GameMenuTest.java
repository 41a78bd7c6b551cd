/*
 * Drives the in-game menu by key taps on the event thread and checks GameCanvas.screenState and
 * the shared static arrays after each step. tab(i) reaches a tab the same way every time: the left
 * soft key opens the menu, RIGHT moves i tabs along and SELECT opens that tab. Tests set statics
 * such as itemCounts directly before opening a tab, so its list is built from known contents.
 * frame() paints one frame between steps so that paint errors also fail the test. Each test backs
 * out with the right soft key, and PlayHarness.leaveClean returns the game to the title
 * afterwards.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 8: the in-game menu opened by the left soft key on the map. */
public class GameMenuTest extends PlayHarness {

    /** 0 属性, 1 物品, 2 技能, 3 任务, 4 系统 */
    static void tab(int i) {
        tap(LSOFT);
        for (int k = 0; k < i; k++) {
            tap(RIGHT);
        }
        tap(SELECT);
    }

    @Test
    public void leftSoftKeyOpensTheMenuWhoseQuestTabShowsTheHint() {
        newGame();
        tap(LSOFT);
        // On the map LSOFT gives state 16, the menu; three RIGHTs and SELECT then open tab 3,
        // whose hint is shown as a message in state 14.
        assertEquals(16, GameCanvas.screenState);
        frame();
        tap(RIGHT, RIGHT, RIGHT, SELECT);
        assertEquals(14, GameCanvas.screenState);
        assertEquals("start.s: r0", "先走着吧", message());
        // SELECT closes the message back to the menu, and RSOFT then leaves the menu for the map,
        // state 11.
        tap(SELECT);
        assertEquals(16, GameCanvas.screenState);
        tap(RSOFT);
        assertEquals(11, GameCanvas.screenState);
    }

    @Test
    public void attributesCycleTheOwnedEquipmentThatFitsAndChangeTheStats() {
        GameCanvas g = newGame();
        line("d1,true"); // 丁满, on the map in a new game, joins
        assertEquals(2, GameCanvas.activeFighters.size());
        // The bag is emptied so the only items the equipment rows can cycle through are the four
        // set below.
        Arrays.fill(GameCanvas.itemCounts, 0);
        GameCanvas.itemCounts[3] = 1; // 布衣: body, anyone, HP +20
        GameCanvas.itemCounts[4] = 1; // 运动服: body, anyone, HP +45 from level 3
        GameCanvas.itemCounts[6] = 1; // 教鞭: weapon of 凌冰, attack +12, MP +5
        GameCanvas.itemCounts[7] = 1; // 木尺: weapon of 丁满
        // Baseline stats are read before anything is equipped, so each assert below checks an
        // exact change, for example maxHp[0] + 20 for 布衣.
        int hp = GameCanvas.maxHp[0], atk = g.attack[0], mp = GameCanvas.maxMp[0];
        tab(0);
        assertEquals(20, GameCanvas.screenState);
        frame();
        // DOWN moves to row 1, the body slot, and RIGHT equips the next owned item that fits:
        // index 3, 布衣, comes before 4.
        tap(DOWN, RIGHT);
        assertEquals(3, GameCanvas.equipSlots[0][1]);
        assertEquals(hp + 20, GameCanvas.maxHp[0]);
        tap(DOWN, RIGHT);
        assertEquals("not 丁满's 木尺", 6, GameCanvas.equipSlots[0][2]);
        assertEquals(atk + 12, g.attack[0]);
        assertEquals(mp + 5, GameCanvas.maxMp[0]);
        // Nothing after index 6 fits 凌冰 (7 is 丁满's), so one more RIGHT empties the slot (-1) and
        // undoes both bonuses.
        tap(RIGHT);
        assertEquals("nothing further fits: taken off", -1, GameCanvas.equipSlots[0][2]);
        assertEquals(atk, g.attack[0]);
        assertEquals(mp, GameCanvas.maxMp[0]);
        tap(LEFT);
        assertEquals(6, GameCanvas.equipSlots[0][2]);

        // On this screen LSOFT moves to the next party member, and the cursor stays on the weapon
        // row.
        tap(LSOFT);
        assertEquals(1, g.partyIndex);
        tap(RIGHT);
        assertEquals(7, GameCanvas.equipSlots[1][2]);
        int hp1 = GameCanvas.maxHp[1];
        // There is only one 布衣 and 凌冰 wears it, so UP and RIGHT give 丁满 item 4 instead.
        tap(UP, RIGHT);
        assertEquals("the one 布衣 is worn by 凌冰", 4, GameCanvas.equipSlots[1][1]);
        assertEquals("运动服 counts from level 3 only", hp1, GameCanvas.maxHp[1]);
        frame();
        tap(RSOFT);
        assertEquals(16, GameCanvas.screenState);
        tap(RSOFT);
    }

    @Test
    public void itemsRestoreUpToTheMaximumAndAreUsedUp() {
        GameCanvas g = newGame();
        Arrays.fill(GameCanvas.itemCounts, 0);
        tab(1);
        assertEquals("没有任何物品", message());
        // Waits for the empty-bag message to time out back to the menu; the cursor is still on tab
        // 1, so the next SELECT builds the item list again.
        waitState(16);
        GameCanvas.itemCounts[20] = 2; // 营养餐: HP +100, MP +30
        GameCanvas.hp[0] = 50;
        // HP 50 and MP 10 below the maximum, so a single meal (HP +100, MP +30) fills both and is
        // clamped at the maximum.
        GameCanvas.mp[0] = GameCanvas.maxMp[0] - 10;
        tap(SELECT);
        assertEquals(23, GameCanvas.screenState);
        assertEquals(20, GameCanvas.usableItems[0]);
        assertEquals("cell 0 shows the count of its item", "2", paintTexts(g.bagMenu).texts.get(0));
        frame();
        // SELECT on the item opens the member chooser, state 22, which lists only 凌冰 in a new
        // game.
        tap(SELECT);
        assertEquals(22, GameCanvas.screenState);
        assertArrayEquals(new String[] { "凌冰" }, g.memberMenu.labels);
        tap(SELECT);
        assertEquals(23, GameCanvas.screenState);
        assertEquals(GameCanvas.maxHp[0], GameCanvas.hp[0]);
        assertEquals(GameCanvas.maxMp[0], GameCanvas.mp[0]);
        assertEquals(1, GameCanvas.itemCounts[20]);
        GameCanvas.hp[0] = 1;
        // SELECT twice picks the item and then the member: HP 1 + 100 = 101, which is still under
        // the maximum, and the last meal is used up.
        tap(SELECT, SELECT);
        assertEquals(101, GameCanvas.hp[0]);
        assertEquals(0, GameCanvas.itemCounts[20]);
        // At count 0 the cell is cleared, both in usableItems and in the menu's icon.
        assertEquals("the cell is emptied", -1, GameCanvas.usableItems[0]);
        assertNull(g.bagMenu.icons[0]);
        tap(RSOFT);
        assertEquals(16, GameCanvas.screenState);
        tap(RSOFT);
    }

    @Test
    public void skillsTabNamesALearnedSkillAndItsLastEntryOpensTheShop() {
        GameCanvas g = newGame();
        tab(2);
        assertEquals(37, GameCanvas.screenState);
        assertArrayEquals(new String[] { "板擦强袭", "学习技能" }, g.skillMenu.labels);
        frame();
        // SELECT on a learned skill shows a message that names it; a second SELECT returns to the
        // skill list, state 37.
        tap(SELECT);
        assertTrue(message(), message().contains("板擦强袭"));
        tap(SELECT);
        assertEquals(37, GameCanvas.screenState);
        // The last entry, 学习技能, opens the shop (126), and RSOFT goes back to the skill list rather
        // than to the map.
        tap(DOWN, SELECT);
        assertEquals(126, GameCanvas.screenState);
        tap(RSOFT);
        assertEquals(37, GameCanvas.screenState);
        tap(RSOFT);
        assertEquals(16, GameCanvas.screenState);
        tap(RSOFT);
    }

    @Test
    public void systemMenuContinuesOpensTheShopAndGoesToTheTitle() {
        newGame();
        tab(4);
        assertEquals(18, GameCanvas.screenState);
        frame();
        tap(DOWN, SELECT); // 继续游戏
        assertEquals(16, GameCanvas.screenState);
        // The cursor is still on tab 4, so this SELECT opens the system menu again and the next
        // one picks its entry 0.
        tap(SELECT);
        tap(SELECT); // 道具商店
        assertEquals(126, GameCanvas.screenState);
        tap(RSOFT);
        // RSOFT from the shop returns to the screen it was opened from, here the system menu,
        // state 18.
        assertEquals(18, GameCanvas.screenState);
        // Five DOWNs from entry 0 reach entry 5, which leads to the title, state 101.
        tap(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT); // 返回主菜单
        assertEquals(101, GameCanvas.screenState);
    }
}
