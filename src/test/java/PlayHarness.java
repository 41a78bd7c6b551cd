/*
 * Adds the helpers the play tests share on top of GameHarness: key taps and script lines run on
 * the event thread and rethrow their failures, a Dice that fixes GameCanvas.random, off-screen
 * frames, message text and battle set-up. roll swaps the game's Random for a Dice only once and
 * keeps the original; leaveClean restores it after every test and forces the game back to the
 * title, clearing the battle state left behind, so that tests don't leak into each other. The game
 * thread reads the same GameCanvas statics, which is why the helpers poll with waitFor instead of
 * reading once.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.After;

/** Helpers: a fixed dice for GameCanvas.random, keys and frames whose exceptions reach the test, a battle. */
abstract class PlayHarness extends GameHarness {
    /**
     * Only the no-argument nextInt() is fixed; the other Random methods still draw from the seed.
     * The value is volatile because tests set it while the game thread reads it.
     */
    static final class Dice extends Random {
        volatile int value;

        @Override
        public int nextInt() {
            return value;
        }
    }

    /**
     * Saved on the first roll and put back in leaveClean; null means no test has rolled yet.
     */
    private static Random realRandom;

    static void roll(int value) {
        // Swapping only when the random is not already a Dice keeps a second roll from saving the
        // Dice as the real random.
        if (!(GameCanvas.random instanceof Dice)) {
            realRandom = GameCanvas.random;
            GameCanvas.random = new Dice();
        }
        ((Dice) GameCanvas.random).value = value;
    }

    /** GameHarness.onEventThread, rethrowing what r threw. */
    static void onEvent(Runnable r) {
        // A one-element array lets the lambda hand back whatever the runnable threw.
        Throwable[] thrown = new Throwable[1];
        onEventThread(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        // Checked after onEventThread returns, so an exception in keyPressed or paint fails the
        // test instead of being lost on the event thread.
        if (thrown[0] != null) {
            throw new AssertionError("on the event thread: " + thrown[0], thrown[0]);
        }
    }

    static void tap(int... keys) {
        for (int k : keys) {
            onEvent(() -> {
                // Each key is pressed and released in the same event, so no key stays held between
                // taps.
                game().keyPressed(k);
                game().keyReleased(k);
            });
        }
    }

    static void line(String scriptLine) {
        onEvent(() -> game().executeLine(scriptLine));
    }

    /** One frame painted off screen: paint errors fail the test. */
    static void frame() {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        onEvent(() -> game().paint(image.getGraphics()));
    }

    static String message() {
        // The lines are joined with no separator, so where the text was wrapped doesn't show in
        // comparisons; with no message this gives null.
        return GameCanvas.messageLines == null ? null : String.join("", GameCanvas.messageLines);
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> GameCanvas.screenState == state, 10000);
    }

    /** A new game; at the given roll the script line D starts a battle; returns at the hero's menu. */
    static GameCanvas battle(int dice) {
        GameCanvas g = newGame();
        // Cleared so that line D starts a battle with no touched unit and without the boss flag.
        g.touchedUnitId = -1;
        g.bossBattle = false;
        roll(dice);
        line("D");
        heroTurn(g);
        return g;
    }

    /** Walks the hero up into npc from just below him, until his dialogue opens. */
    static void bumpFromBelow(Unit npc) {
        placeHero(npc.posX, npc.posY + 10, 0, 0);
        keyDown(UP);
        waitFor("his dialogue", () -> GameCanvas.screenState == 12, 3000);
        keyUp(UP);
    }

    static void heroTurn(GameCanvas g) {
        waitFor("the hero's action menu", () -> GameCanvas.screenState == 19 && g.actionMenu != null
                && g.actionMenu.active && g.actionMenu.visible, 15000);
    }

    /** On a fresh action menu: entry 0 攻击, 1 技能, 2 防御, 3 物品, 4 逃跑. */
    static void act(int entry) {
        for (int i = 0; i < entry; i++) {
            tap(RIGHT);
        }
        tap(SELECT);
    }

    /** Leaves a failed or unfinished test on the title, with no battle, so the next one starts clean. */
    @After
    public void leaveClean() {
        // Only a test that called roll changed the random.
        if (realRandom != null) {
            GameCanvas.random = realRandom;
        }
        GameCanvas g = game();
        // the title stops the battle clock; an update already running may set state 19 once more
        for (int i = 0; i < 5 && GameCanvas.screenState != 101; i++) {
            onEvent(() -> {
                GameCanvas.busy = false;
                g.exitRequested = false;
                g.loadTitleResources();
            });
            sleep(300);
        }
        onEvent(() -> {
            // Enemies being set means a battle was built: the party is revived and that state is
            // cleared before the flags below are reset.
            if (GameCanvas.enemies != null) {
                g.reviveParty();
                g.clearBattleState();
            }
            // what a battle stopped halfway leaves behind, read by update() and drawScene()
            g.battleRunning = false;
            GameCanvas.battleState = -1;
            GameCanvas.enemyLunging = GameCanvas.showingPartyDamage = false;
            g.showingDamage = g.partyLunging = g.effectActive = g.attackDone = false;
            g.isAllTargets = g.targetsParty = false;
            g.eventQueue.removeAllElements();
            g.isWaiting = false; // set by the last battle paint
        });
    }
}
