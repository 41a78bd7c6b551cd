/*
 * Checks the start and the title. Each round of the prompt test reruns loadResources so that the
 * prompt comes back, then checks which byte its key changes and that the record is written. The
 * title test walks the list entry by entry with DOWN, opens each entry and returns with RSOFT.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** Jobs 1 and 2: the start (settings record, prompt) and the title entries. */
public class StartAndTitleTest extends GameHarness {

    @Test
    public void startReadsSettingsAndThePromptSetsVibration() throws Exception {
        GameCanvas g = toTitle();
        // A first run writes the ST record as {0,1}: sound off, vibration on.
        assertArrayEquals("first run: ST record made with sound off, vibration on", new byte[] { 0, 1 }, settingsAtPrompt);
        // The prompt reads 是否开启音乐 but its keys set vibration (keyPressed state 1); the sound stays.
        int[][] keyAndVibration = { { RSOFT, 0 }, { SELECT, 1 } };
        for (int[] c : keyAndVibration) {
            onEventThread(g::loadResources); // the start's loading (state 100), then the prompt
            waitFor("the prompt", () -> GameCanvas.screenState == 1, 5000);
            byte sound = GameCanvas.settingsData[0];
            press(c[0]);
            assertEquals("key " + c[0] + " goes on to the title", 101, GameCanvas.screenState);
            assertEquals("key " + c[0] + " sets vibration", c[1], GameCanvas.settingsData[1]);
            // The prompt never changes the sound byte.
            assertEquals(sound, GameCanvas.settingsData[0]);
            assertArrayEquals("and saves it in ST", GameCanvas.settingsData, record("ST"));
        }
    }

    // 退出游戏 (MainMidlet.quitApp ends the MIDlet) is left to a manual check.
    @Test
    public void titleEntries() throws Exception {
        game();
        try {
            // Deleting S1 leaves no save; a store that is already missing is ignored.
            RecordStore.deleteRecordStore("S1");
        } catch (RecordStoreNotFoundException none) {
        }
        GameCanvas g = toTitle();
        assertEquals(0, g.titleChoice);
        press(RIGHT);
        assertEquals("right moves down the list", 1, g.titleChoice);
        // emptyIndex 1 marks the load entry as having no save.
        assertEquals("shown as 没有存档", 1, g.titleMenu.emptyIndex);
        press(SELECT);
        assertEquals("读取存档 without a save is ignored", 101, GameCanvas.screenState);

        press(DOWN);
        press(SELECT); // 游戏帮助
        assertEquals(102, GameCanvas.screenState);
        // The panel's lines, joined, equal the help text with its newlines removed, so wrapping
        // loses no characters.
        String help = String.join("", g.textPanel.labels);
        assertEquals("the whole help text, wrapped, with the SMS price at the end",
                GameCanvas.helpTexts[0].replace("\n", ""), help);
        pressBetweenTicks(RSOFT); // see GameHarness.betweenTicks
        assertEquals(101, GameCanvas.screenState);

        press(DOWN);
        press(SELECT); // 关于游戏
        assertEquals(102, GameCanvas.screenState);
        assertTrue(String.join("", g.textPanel.labels).contains("示例游戏工作室"));
        TextRecorder lines = paintTexts(g.textPanel);
        for (int i = 0; i < lines.texts.size(); i++) {
            int x = lines.xs.get(i);
            // Every line starts at the panel's x and ends at or before screenWidth.
            assertEquals("an unbordered panel has no padding", g.textPanel.x, x);
            assertTrue(lines.texts.get(i) + " ends inside the screen", x + GameCanvas.font.stringWidth(lines.texts.get(i)) <= GameCanvas.screenWidth);
        }
        pressBetweenTicks(RSOFT);

        press(DOWN);
        press(SELECT); // 更多游戏: platformRequest, the emulator only prints it
        assertEquals(101, GameCanvas.screenState);
        // LEFT moves from entry 4 up to 3.
        press(LEFT);
        assertEquals("left moves up the list", 3, g.titleChoice);
    }
}
