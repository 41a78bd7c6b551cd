/*
 * Checks the record store through the system menu. A save writes record S1 with the coins, the
 * items, the flags and the hero's position, and both the pause menu's 继续上次 and the title's 读取存档
 * restore all of them. The settings menu toggles the two settingsData bytes and writes them to the
 * ST record right away.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3 and 6: the settings record and saving / continuing, through the pause menu. */
public class SaveAndSettingsTest extends GameHarness {

    @Test
    public void savedGameComesBackByContinueLastAndThroughTheTitle() throws Exception {
        GameCanvas g = newGame();
        g.coins = 1234;
        GameCanvas.itemCounts[5] = 3;
        g.executeLine("8long=1");
        placeHero(50, 60, 0, 0);
        openSystemMenu();
        press(DOWN);
        press(DOWN);
        press(SELECT); // 保存游戏
        assertEquals("游戏已保存", String.join("", GameCanvas.messageLines));
        settle();
        assertTrue(g.hasSave);
        assertNotNull(record("S1"));

        // The loop runs twice, once for each way of continuing; beforehand every saved value is
        // changed so that only loading can bring it back.
        for (boolean fromTitle : new boolean[] { false, true }) {
            g.coins = 7;
            GameCanvas.itemCounts[5] = 0;
            g.executeLine("8long=0");
            GameCanvas.playerUnit.posX = 80;
            if (fromTitle) {
                toTitle();
                press(DOWN); // 读取存档
            } else {
                openSystemMenu();
                press(DOWN);
                press(DOWN);
                press(DOWN); // 继续上次
            }
            pressBetweenTicks(SELECT);
            settle();
            assertEquals(1234, g.coins);
            assertEquals(3, GameCanvas.itemCounts[5]);
            assertEquals(1, flag("long"));
            assertEquals(50, GameCanvas.playerUnit.posX);
            assertEquals(60, GameCanvas.playerUnit.posY);
            assertTrue(GameCanvas.allSprites.contains(GameCanvas.playerUnit));
        }
    }

    @Test
    public void settingsMenuWritesTheRecordReadAtStart() throws Exception {
        GameCanvas g = newGame();
        byte[] before = GameCanvas.settingsData.clone();
        openSystemMenu();
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(SELECT); // 游戏设置
        assertEquals(75, GameCanvas.screenState);
        press(SELECT); // 音效
        press(DOWN);
        press(SELECT); // 振动
        // 1 - b swaps 0 and 1, so settings of {0,1} become {1,0}.
        byte[] toggled = { (byte) (1 - before[0]), (byte) (1 - before[1]) };
        assertArrayEquals(toggled, GameCanvas.settingsData);
        assertEquals("音效：" + (toggled[0] == 0 ? "关" : "开"), g.settingsMenu.labels[0]);
        assertArrayEquals("ST record 1, what the constructor reads", toggled, record("ST"));
        // SELECT toggles vibration back, UP and SELECT toggle sound back, and the record matches
        // the starting bytes again.
        press(SELECT);
        press(UP);
        press(SELECT);
        assertArrayEquals(before, record("ST"));
        settle();
    }
}
