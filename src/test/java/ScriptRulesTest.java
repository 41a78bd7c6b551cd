/*
 * Tests the script interpreter directly: executeLine runs single lines, flags are read back,
 * evalLogic judges condition strings, step() walks a short script and wrapText is checked against
 * the screen width. Lines starting with 8 assign a flag, and flag names are not case-sensitive:
 * "8SS=GS+1" with gs at 7 gives ss 8.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Job 7: the rules the jobs rest on: script expressions, conditions, jumps, text wrapping. */
public class ScriptRulesTest extends GameHarness {

    @Test
    public void flagExpressions() {
        GameCanvas g = game();
        // Integer arithmetic: 7/2 = 3, 7%4 = 3, and division by zero gives 0 rather than throwing.
        String[][] lineAndValue = { { "8gs=7", "7" }, { "8ss=gs+3", "10" }, { "8ss=gs-3", "4" }, { "8ss=gs*3", "21" },
                { "8ss=gs/2", "3" }, { "8ss=gs%4", "3" }, { "8ss=gs/0", "0" }, { "8ss=gs", "7" }, { "8ss=-3", "-3" },
                { "8ss = 2*3+1", "1" }, // only the first of + - * / % found counts: "2*3" + "1", "2*3" reads 0
                { "8SS=GS+1", "8" } };
        for (String[] c : lineAndValue) {
            g.executeLine(c[0]);
            // The two characters after the leading 8 are the flag name, lower-cased before being
            // read.
            assertEquals(c[0], Integer.parseInt(c[1]), flag(c[0].substring(1, 3).toLowerCase()));
        }
    }

    @Test
    public void conditions() {
        GameCanvas g = game();
        g.executeLine("8gs=3");
        g.executeLine("8ss=5");
        // With gs 3 and ss 5: ] is at-least ("gs]3" true, "gs]4" false), [ is at-most ("gs[3"
        // true, "gs[2" false), ! is not-equal, and an unknown flag reads 0.
        for (String t : new String[] { "gs<ss", "gs=3", "ss>gs", "gs!4", "gs]3", "gs[3", "nosuch=0", "gs=3 && ss=5", "gs=4 || ss=5" }) {
            assertTrue(t, g.evalLogic(t));
        }
        for (String f : new String[] { "ss<gs", "gs=4", "gs>ss", "gs!3", "gs]4", "gs[2", "gs=3 && ss=4", "gs=4 || ss=4" }) {
            assertFalse(f, g.evalLogic(f));
        }
    }

    @Test
    public void jumpsLabelsAndBlocks() throws Exception {
        GameCanvas g = toTitle(); // the game thread runs no script on the title
        g.executeLine("8gs=3");
        g.executeLine("8ss=0");
        g.executeLine("8bao=0");
        // Trace: gs=3 is true, so it jumps to SKIP: and 8ss=1 never runs; ss = 0 + 2 = 2; gs=4 is
        // false and has no label, so it skips to "a" past 8ss=100; bao = 2; ";" stops before
        // 8bao=99.
        Vector lines = new Vector(Arrays.asList("9gs=3,Skip", "8ss=1", "SKIP:", "8ss=ss+2", "9gs=4", "8ss=100", "a",
                "8bao=ss", ";", "8bao=99"));
        setStatic("scriptLines", lines);
        setStatic("scriptCursor", 0);
        // gameState 3 makes step() run the lines; the loop ends at state 5 or after 50 steps.
        GameCanvas.gameState = 3;
        for (int i = 0; i < 50 && GameCanvas.gameState != 5; i++) {
            g.step();
        }
        assertEquals("';' ends the script", 5, GameCanvas.gameState);
        assertEquals("true condition jumps to its label, whatever the case", 2, flag("ss"));
        assertEquals("false condition without label skips to 'a'; ';' stops", 2, flag("bao"));
    }

    @Test
    public void wrappedLinesFitTheWidth() {
        game();
        int width = GameCanvas.screenWidth - 10;
        for (String line : GameCanvas.wrapText(GameCanvas.helpTexts[0], width)) {
            assertTrue(line, GameCanvas.measureText(line, GameCanvas.font) < width);
        }
    }

    /**
     * The script fields are private, so reflection sets them.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
