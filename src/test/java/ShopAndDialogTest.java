/*
 * Drives the shop, the dragon, the inn and the paid offers by key taps. SmsBilling.purchase
 * answers unpaid unless setPaidForTest(true) is in force, and every paid part resets it in
 * finally, so a failing assert doesn't leave later tests paid. Each test checks coins, itemCounts,
 * learnedSkills and the S1 record before and after a purchase, and that the screen goes back to
 * the map.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 9: shop, gold offer, dragon, inn, revive and buy-level dialogs. */
public class ShopAndDialogTest extends PlayHarness {
    /**
     * In MIDP the '#' and '*' keys have the key codes 35 and 42, the values of those characters.
     */
    static final int HASH = '#', STAR = '*';

    @Test
    public void shopShowsTheOfferAndAnUnpaidPurchaseGivesNothing() {
        GameCanvas g = newGame();
        g.coins = 500;
        int[] items = GameCanvas.itemCounts.clone();
        byte[] skills = g.learnedSkills[0].clone();
        // On the map RSOFT opens the shop, state 126.
        tap(RSOFT);
        assertEquals(126, GameCanvas.screenState);
        frame();
        tap(SELECT); // 买三明治(10个)
        assertEquals(14, GameCanvas.screenState);
        assertEquals(GameCanvas.itemDescriptions[28], message());
        // DOWN leaves the item description open; only a confirm key goes on.
        tap(DOWN);
        assertEquals("only a confirm key goes on", 14, GameCanvas.screenState);
        tap(SELECT);
        assertEquals(127, GameCanvas.screenState);
        // The popup's price text is SmsBilling.priceText, "2元", followed by the offer.
        assertArrayEquals(new String[] { "2元买10个", "取消" }, g.popupPanel.labels);
        frame();
        // An unpaid purchase leaves the popup open and gives nothing.
        tap(SELECT); // unpaid
        assertEquals(127, GameCanvas.screenState);
        tap(RSOFT);
        assertEquals(126, GameCanvas.screenState);
        tap(DOWN, SELECT); // 野蛮逆反(凌冰)
        assertTrue(message().contains("野蛮逆反"));
        tap(SELECT);
        assertArrayEquals(new String[] { "2元永久获得", "取消" }, g.popupPanel.labels);
        tap(SELECT); // unpaid
        tap(DOWN, SELECT); // 取消
        assertEquals(126, GameCanvas.screenState);
        // After both unpaid attempts, the coins, the items and 凌冰's skills are all unchanged.
        assertEquals(500, g.coins);
        assertArrayEquals(items, GameCanvas.itemCounts);
        assertArrayEquals(skills, g.learnedSkills[0]);
        tap(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT); // 板擦强袭(凌冰), learned in start.s
        assertEquals("此技能已学习!", message());
        // The 此技能已学习! message times out back to the shop.
        waitState(126);
        tap(RSOFT);
        assertEquals(11, GameCanvas.screenState);
    }

    @Test
    public void afterAnOfferIsConfirmedTheVillageHeadStillTalks() {
        newGame();
        tap(RSOFT, SELECT, SELECT, RSOFT, RSOFT); // 买三明治(10个), its offer, back to the shop, to the map
        assertEquals(11, GameCanvas.screenState);
        // n2.s sets give to 1, so the flag shows his talk still runs after the confirmed offer.
        bumpFromBelow(unitNamed("村长"));
        settle();
        assertEquals("n2.s ran", 1, flag("give"));
    }

    @Test
    public void paidPurchaseGivesTenSandwichesOrTheSkillWithThreeAndSaves() throws Exception {
        GameCanvas g = newGame();
        // Saving first gives a record to compare with the one a paid purchase writes.
        onEvent(g::saveGame);
        byte[] saved = record("S1");
        int sandwiches = GameCanvas.itemCounts[28];
        try {
            SmsBilling.setPaidForTest(true);
            // RSOFT opens the shop, then SELECT picks the sandwiches, passes the description and
            // confirms the popup.
            tap(RSOFT, SELECT, SELECT, SELECT);
            assertEquals("得到10个三明治", message());
            assertEquals(sandwiches + 10, GameCanvas.itemCounts[28]);
            byte[] afterTen = record("S1");
            // A paid purchase saves, so record S1 changes.
            assertFalse("saved", Arrays.equals(saved, afterTen));
            saved = afterTen;
            waitState(11);
            // The skill purchase also gives three sandwiches, so the total is sandwiches + 10 + 3.
            tap(RSOFT, DOWN, SELECT, SELECT, SELECT); // 野蛮逆反(凌冰)
            assertEquals("凌冰习得: 野蛮逆反", message());
        } finally {
            SmsBilling.setPaidForTest(false);
        }
        assertEquals(0, g.learnedSkills[0][1]);
        assertEquals(1, g.lastLearnedSkill[0]);
        assertEquals(sandwiches + 13, GameCanvas.itemCounts[28]);
        assertFalse("saved again", Arrays.equals(saved, record("S1")));
        waitState(11);
    }

    @Test
    public void goldOfferGivesTenThousandOnlyWhenPaid() {
        GameCanvas g = newGame();
        line("8long=1");
        g.coins = 100;
        // HASH with long at 1 opens the dragon menu, and SELECT asks for 500 coins, more than the
        // 100 owned.
        tap(HASH, SELECT); // 召唤小龙吧 with too little gold
        assertEquals("金钱不足,无法召唤！", message());
        // SELECT on that message opens the gold offer, state -50.
        tap(SELECT);
        assertEquals(-50, GameCanvas.screenState);
        assertArrayEquals(new String[] { "2元获得1万金币", "取消" }, g.activeDialog.labels);
        frame();
        tap(RSOFT);
        assertEquals(11, GameCanvas.screenState);
        tap(HASH, SELECT);
        // Left alone, the message times out into the same offer.
        waitState(-50); // when the message times out
        tap(SELECT); // unpaid
        assertEquals(-50, GameCanvas.screenState);
        assertEquals(100, g.coins);
        try {
            SmsBilling.setPaidForTest(true);
            tap(SELECT);
        } finally {
            SmsBilling.setPaidForTest(false);
        }
        // Paid: 100 + 10000 = 10100 coins.
        assertEquals(10100, g.coins);
        assertEquals("获得1万金币!", message());
        waitState(11);
    }

    @Test
    public void dragonSummonCosts500AndDismountingRestoresTheWalkingFrames() {
        GameCanvas g = newGame();
        Unit hero = GameCanvas.playerUnit;
        g.coins = 600;
        // While long is 0, HASH does nothing on the map.
        tap(HASH);
        assertEquals("long=0: no offer", 11, GameCanvas.screenState);
        line("8long=1");
        tap(HASH);
        assertEquals(120, GameCanvas.screenState);
        assertArrayEquals(new String[] { "召唤小龙吧", "不花冤枉钱" }, g.dragonMenu.labels);
        tap(RSOFT);
        assertEquals(11, GameCanvas.screenState);
        tap(HASH, DOWN, SELECT); // 不花冤枉钱
        assertEquals(11, GameCanvas.screenState);
        assertEquals(600, g.coins);
        tap(HASH, SELECT);
        // 600 - 500 = 100 coins; riding uses six walking frames, none of them null.
        assertEquals(100, g.coins);
        assertTrue(GameCanvas.ridingDragon);
        assertEquals(6, hero.frameCount);
        assertEquals(6, hero.frames.length);
        assertFalse(Arrays.asList(hero.frames).contains(null));
        assertEquals("500块钱没了！", message());
        waitState(11);
        frame();
        // While riding, HASH opens no second dragon menu.
        tap(HASH);
        assertEquals("no second dragon", 11, GameCanvas.screenState);
        tap(STAR);
        assertEquals(121, GameCanvas.screenState);
        assertArrayEquals(new String[] { "好吧我下来", "打死也不下" }, g.dismountMenu.labels);
        // The second entry keeps him on the dragon, and only the first (STAR, SELECT) dismounts,
        // with frameCount back to 4.
        tap(DOWN, SELECT);
        assertTrue(GameCanvas.ridingDragon);
        tap(STAR, SELECT);
        assertFalse(GameCanvas.ridingDragon);
        assertEquals(4, hero.frameCount);
        assertEquals(11, GameCanvas.screenState);
    }

    @Test
    public void innRefillsThePartysHpForThirtyCoins() {
        GameCanvas g = newGame();
        line("d1,true"); // 丁满 joins
        GameCanvas.hp[0] = 10;
        GameCanvas.hp[1] = 20;
        g.coins = 40;
        // n3.s runs on the event thread; its closing '|' line opens the inn menu once the dialogue
        // is closed.
        onEvent(() -> g.runScript("/n3.s")); // 店主: his line, then '|'
        waitState(12);
        tap(SELECT);
        waitState(122);
        assertArrayEquals(new String[] { "好的我掏钱", "还是算了吧" }, g.innMenu.labels);
        frame();
        // 40 - 30 = 10 coins left, and both members' HP is back at the maximum.
        tap(SELECT);
        assertEquals(10, g.coins);
        assertEquals(GameCanvas.maxHp[0], GameCanvas.hp[0]);
        assertEquals(GameCanvas.maxHp[1], GameCanvas.hp[1]);
        assertEquals("全员生命值加满！", message());
        tap(SELECT);
        settle();

        GameCanvas.hp[0] = 10;
        // "|" opens the inn again directly; 10 coins is under the price of 30, so nothing is
        // healed or paid.
        line("|");
        tap(SELECT); // 10 coins
        assertEquals("真遗憾，钱不够！", message());
        assertEquals(10, g.coins);
        assertEquals(10, GameCanvas.hp[0]);
        tap(SELECT);
        line("|");
        tap(DOWN, SELECT); // 还是算了吧
        assertEquals(11, GameCanvas.screenState);
        line("|");
        // RSOFT also leaves the inn without paying.
        tap(RSOFT);
        assertEquals(10, g.coins);
    }
}
