/*
 * Plays a new game on the map in real time: keys are held with keyDown/keyUp, waitFor polls until
 * a position or screenState changes, and positions are checked in pixels. Tiles are 16 px square,
 * so tile (4,3) is at (64,48). placeHero moves the hero before a walk, and its third argument
 * shifts him on screen: 150 - 64 = 86.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 and 5: a new game on the map, walking, walls, talking. */
public class MapTest extends PlayHarness {

    @Test
    public void newGamePutsTheHeroOnTheMapWhereHeWalksAndWallsStopHim() {
        GameCanvas g = newGame();
        Unit hero = GameCanvas.playerUnit;
        assertTrue(GameCanvas.allSprites.contains(hero));
        assertNotNull(g.mapData);
        assertEquals("m1.m is 12 columns", 12, g.mapCols);
        assertEquals("s1.s puts him on tile (4,3)", 64, hero.posX);
        assertEquals(48, hero.posY);

        int x0 = hero.posX, y0 = hero.posY;
        keyDown(RIGHT); // the arrows walk diagonally: right is down-right, like key 9
        waitFor("the hero walking down-right", () -> hero.posX > x0 && hero.posY > y0, 3000);
        keyUp(RIGHT);
        // Releasing the key leaves none of the four panning flags set.
        assertFalse(GameCanvas.isPanningUp || GameCanvas.isPanningDown || GameCanvas.isPanningLeft || GameCanvas.isPanningRight);
        // The pause lets a step that is under way finish before the reference position is taken;
        // 500 ms later he must still be there.
        sleep(200);
        int x1 = hero.posX, y1 = hero.posY;
        sleep(500);
        assertEquals("he stops when the key is released", x1, hero.posX);
        assertEquals(y1, hero.posY);

        // Tile (10,2): wall (-2) above, in row 1, and to the right, in column 11.
        placeHero(160, 12, -64, 0);
        // Up-right from (160,12) meets the wall in row 1 and the wall in column 11, so neither
        // coordinate changes.
        hold(UP, 600); // up-right, like key 3
        assertEquals("walls stop him", 160, hero.posX);
        assertEquals(12, hero.posY);
    }

    @Test
    public void walkingIntoAnNpcOrPressing5RunsHisScript() {
        GameCanvas g = newGame();
        Unit teacher = unitNamed("老师"); // tile (7,1), n1.s sets long=1
        assertEquals(0, flag("long"));
        // n1.s sets long to 1, so the flag changing from 0 shows that his script ran.
        bumpFromBelow(teacher);
        assertEquals("bumping into him makes him the talk target", teacher.id, g.touchedUnitId);
        settle();
        assertEquals(1, flag("long"));

        // The flag is reset to 0 so that it rising to 1 again can only come from KEY5 talking to
        // the touched unit.
        GameCanvas.commandValues[g.indexOfCommand("long")] = 0;
        press(KEY5);
        waitFor("his dialogue again", () -> GameCanvas.screenState == 12, 3000);
        settle();
        assertEquals(1, flag("long"));
    }

    @Test
    public void oneStepMovesTheHeroOneStepOnAScrolledMap() {
        newGame();
        Unit hero = placeHero(150, 60, -64, 0); // at the right edge, on screen at (86, 60)
        keyDown(LEFT); // up-left
        waitFor("a step", () -> hero.posX != 150 || hero.posY != 60, 3000);
        keyUp(LEFT);
        sleep(200);
        // A single step, even on a scrolled map, moves him at most two step lengths to the left.
        assertTrue("moved " + (150 - hero.posX) + " px", 150 - hero.posX <= 2 * hero.step);
    }

    @Test
    public void aCompanionWhoJoinedFollowsTheHeroAndNeverBlocksHim() {
        newGame();
        Unit ding = unitNamed("丁满"); // tile (5,6); c1.s takes him into the party
        // Ten pixels above him, RIGHT (down-right) walks the hero into 丁满.
        Unit hero = placeHero(ding.posX, ding.posY - 10, 0, 0); // just above him
        keyDown(RIGHT);
        waitFor("his dialogue", () -> GameCanvas.screenState == 12, 3000);
        keyUp(RIGHT);
        settle();
        assertTrue(ding.inParty);
        line("d1,false"); // he leaves: further down allSprites than in the party
        assertFalse(ding.inParty);

        // With every nextInt() returning 1, no random battle interrupts the walk to the field.
        roll(1); // no random battle in the field
        // LEFT walks up-left through the door; s2.s puts him on tile (5,3), which is (80,48).
        placeHero(28, 72, 0, 0); // beside the village's door, column 1
        keyDown(LEFT);
        waitFor("the field: s2.s puts him on tile (5,3)", () -> hero.posX == 80 && hero.posY == 48, 5000);
        keyUp(LEFT);
        settle();
        assertTrue("s2.s adds him to the party again", unitNamed("丁满").inParty);
        // Three steps or more down-right in 600 ms show the rejoined companion is not blocking his
        // path.
        hold(RIGHT, 600);
        assertTrue("he walks on: " + hero.posX + "," + hero.posY, hero.posX >= 80 + 3 * hero.step && hero.posY > 48);
    }
}
