/*
 * Starts the emulated MIDlet once per JVM and gives tests blocking helpers around it. Every key
 * goes through onEventThread, which queues the work on the display's serial queue and waits up to
 * 20 s for it, while waitFor polls the game's static state every 20 ms. betweenTicks parks the
 * game loop by stretching frameDelay, for work that must not interleave with a tick. settle,
 * toTitle and newGame build on these to bring the game to a known screen. TextRecorder captures
 * painted strings so tests can check menu text.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared harness: starts MainMidlet once per JVM in headless MicroEmulator (in-memory RMS) and
 * drives its GameCanvas with key presses while the game thread runs on its own. Tests extend it.
 */
abstract class GameHarness {
    /**
     * The negative values are the key codes these tests send for the directions, select and the
     * soft keys; KEY5 is the character code of '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LSOFT = -6, RSOFT = -7, KEY5 = 53;

    /** The settings as the constructor left them, seen on the prompt before any key. */
    static byte[] settingsAtPrompt;
    /**
     * Read and set only inside the synchronized game(), so the emulator starts once even if the
     * first calls race; it is never reset, so every test class shares one running game.
     */
    private static boolean started;

    static synchronized GameCanvas game() {
        if (!started) {
            started = true;
            // The in-memory RMS means saves last only as long as this JVM.
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" });
            waitFor("the prompt", () -> MainMidlet.screen != null && GameCanvas.screenState == 1, 20000);
            // Cloned at once, so the copy holds the settings before any key can change them.
            settingsAtPrompt = GameCanvas.settingsData.clone();
        }
        return MainMidlet.screen;
    }

    static void waitFor(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition runs on the test thread; a timeout reports both state fields to show where
        // the game stopped.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState " + GameCanvas.screenState
                        + ", gameState " + GameCanvas.gameState + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs r on the emulator's event thread, where MIDP delivers keys (serialised with paint), and
     * rethrows here what it threw, so that the event thread lives on.
     */
    static void onEventThread(Runnable r) {
        game();
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        // Any throwable is caught on the event thread and passed back through the array, and the
        // latch counts down in finally, so the wait below ends even when r fails.
        MainMidlet.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // The 20 s limit turns a stuck event thread into a test failure instead of a hang.
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError("thrown on the event thread: " + thrown[0], thrown[0]);
        }
    }

    static void keyDown(int key) {
        onEventThread(() -> game().keyPressed(key));
    }

    static void keyUp(int key) {
        onEventThread(() -> game().keyReleased(key));
    }

    /**
     * Press and release are two separate event-thread calls, so a tick may or may not fall between
     * them; hold keeps the key down long enough for several ticks to see it.
     */
    static void press(int key) {
        keyDown(key);
        keyUp(key);
    }

    static void hold(int key, long ms) {
        keyDown(key);
        sleep(ms);
        keyUp(key);
    }

    /**
     * Runs r on the event thread while the game loop waits between two ticks: a long frameDelay
     * holds the loop in its wait meanwhile. For keys whose work the game thread must not meet
     * halfway: closing the help panel (textPanel is nulled before state 102 is left), and
     * starting or loading a game (loadGame steps the scripts that run() also steps in state -1).
     */
    static void betweenTicks(Runnable r) {
        game();
        int delay = GameCanvas.frameDelay;
        // A 60 s delay keeps the loop in its wait while r runs; the finally block restores the old
        // delay even if r throws, so the loop goes back to its normal pace.
        GameCanvas.frameDelay = 60000;
        try {
            sleep(150); // a tick under way ends, then the loop waits
            onEventThread(r);
        } finally {
            GameCanvas.frameDelay = delay;
        }
    }

    static void pressBetweenTicks(int key) {
        betweenTicks(() -> {
            game().keyPressed(key);
            game().keyReleased(key);
        });
    }

    /** Waits until the hero stands on the map with no script running, paging dialogue and closing menus. */
    static void settle() {
        // The condition both checks and acts: each poll pages dialogue (12) with SELECT or closes
        // a menu (16, 18, 75) with RSOFT, and reports done only at state 11 with gameState 5.
        waitFor("the map with no script running", () -> {
            byte s = GameCanvas.screenState;
            if (s == 12) {
                press(SELECT);
            } else if (s == 16 || s == 18 || s == 75) {
                press(RSOFT);
            }
            return s == 11 && GameCanvas.gameState == 5;
        }, 30000);
    }

    /** The title (state 101), built anew so that it sees the current save. */
    static GameCanvas toTitle() {
        GameCanvas g = game();
        // The prompt (1) is left with LSOFT; a state of 100 or more reloads the title resources;
        // any other state is first settled and then cleared as the pause menu does.
        if (GameCanvas.screenState == 1) {
            press(LSOFT);
        } else if (GameCanvas.screenState >= 100) {
            betweenTicks(g::loadTitleResources);
        } else {
            settle(); // clearScene must not meet a running script
            betweenTicks(() -> g.clearScene(0)); // what the pause menu's 返回主菜单 does
        }
        waitFor("the title", () -> GameCanvas.screenState == 101, 20000);
        return g;
    }

    /** Title, 开始游戏, then through the opening until the hero stands on the map. */
    static GameCanvas newGame() {
        GameCanvas g = toTitle();
        // UP is pressed until the title cursor reaches its first entry (0), whatever entry it
        // started on.
        while (g.titleChoice != 0) {
            press(UP);
        }
        pressBetweenTicks(SELECT);
        settle();
        return g;
    }

    /** Map: left soft key, tab 系统 (the fifth), select: the pause menu (state 18). */
    static void openSystemMenu() {
        press(LSOFT);
        // Four RIGHT presses move from the first tab to the fifth; if state 18 is not reached the
        // helper fails at once, so later steps never run on the wrong screen.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        press(SELECT);
        if (GameCanvas.screenState != 18) {
            throw new AssertionError("pause menu did not open: state " + GameCanvas.screenState);
        }
    }

    static int flag(String name) {
        // Looks up the command's index by name and returns the value stored at that index in
        // commandValues.
        return GameCanvas.commandValues[game().indexOfCommand(name)];
    }

    static Unit unitNamed(String name) {
        // A linear search that returns the first unit with this name; a name that is not there
        // fails the test.
        for (int i = 0; i < GameCanvas.allSprites.size(); i++) {
            Unit u = (Unit) GameCanvas.allSprites.elementAt(i);
            if (name.equals(u.name)) {
                return u;
            }
        }
        throw new AssertionError("no unit " + name);
    }

    /** Puts the hero at a map position and waits until he has been drawn there. */
    static Unit placeHero(int x, int y, int scrollX, int scrollY) {
        Unit hero = GameCanvas.playerUnit;
        GameCanvas.scrollX = scrollX;
        GameCanvas.scrollY = scrollY;
        hero.posX = x;
        hero.posY = y;
        // drawX and drawY equal position plus scroll only once a frame has drawn the hero at the
        // new place, so returning earlier could race the painter.
        waitFor("the hero drawn at his place", () -> hero.drawX == x + scrollX && hero.drawY == y + scrollY, 3000);
        return hero;
    }

    static byte[] record(String store) throws Exception {
        // Passing false means a missing store is not created and the open throws; record 1 is
        // read, and the store is closed even when the read fails.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Records the texts drawn in a colour other than black (black is the outline) and their x; draws nothing. */
    static final class TextRecorder extends Graphics {
        final List<String> texts = new ArrayList<>();
        final List<Integer> xs = new ArrayList<>();
        private int color;

        @Override public void setColor(int rgb) { color = rgb; }
        @Override public void drawString(String text, int x, int y, int anchor) {
            // Colour 0 is skipped, so each outlined string is recorded once, from its coloured
            // fill.
            if (color != 0) {
                texts.add(text);
                xs.add(x);
            }
        }
        @Override public void setFont(javax.microedition.lcdui.Font font) {}
        @Override public void setClip(int x, int y, int width, int height) {}
        @Override public int getClipX() { return 0; }
        @Override public int getClipY() { return 0; }
        /**
         * The clip reports the whole screen, so no string is treated as clipped away.
         */
        @Override public int getClipWidth() { return GameCanvas.screenWidth; }
        @Override public int getClipHeight() { return GameCanvas.screenHeight; }
        @Override public void drawImage(Image image, int x, int y, int anchor) {}
        @Override public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {}
        @Override public void drawRect(int x, int y, int width, int height) {}
        @Override public void fillRect(int x, int y, int width, int height) {}
        @Override public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {}
    }

    /** The texts a panel paints, on the event thread. */
    static TextRecorder paintTexts(MenuPanel panel) {
        TextRecorder recorder = new TextRecorder();
        // Painting runs on the event thread, serialised with key handling, so it cannot race a
        // key.
        onEventThread(() -> panel.paint(recorder));
        return recorder;
    }
}
