package main;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static main.Phone.*;
import static org.junit.Assert.*;

/** Jobs 8, 9 and 11: the story, the shooting minigame and the endings; one run of the MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static final int RED = 0xFF0000;

    private static String scenario(int line) {
        return ((String[]) get("scenarioLines"))[line];
    }

    @Test
    public void story1ChoiceShowsItsReplyAndLeadsToItsScene() {
        // Sound off, so the story runs without music.
        toMainMenu(false);
        newGame();
        assertEquals(scenario(1), line(0));
        // The dialogue box fills the bottom 30 rows in dark red.
        assertTrue("dialogue box", count(paint(), 0x800000, 0, H - 30, W, 30) > 1000);
        readAWhile();
        answer(2);
        choose(1);
        assertEquals(" Deep into the forest.", line(0));
        press(KEY_SELECT);
        await("the reply", () -> num("subStep") == 1);
        assertEquals(scenario(5), line(1));
        press(KEY_SELECT);
        // scene 4 begins with (-): it only changes the picture and jumps on to 5
        awaitScene(5);
        // Scene 4 set picture C before jumping on.
        assertEquals('C', ((Character) get("lastImageCode")).charValue());
    }

    @Test
    public void story2RSceneFollowsTheEarlierAnswer() {
        // This R scene follows the answer given in scene 2: answer 1 there gives option 2 here,
        // answer 0 gives option 1 (see story6).
        assertEquals('R', ((Character) get("sceneKind")).charValue());
        assertEquals(2, num("optionIndex"));
        assertEquals(scenario(10), line(0));
        answer(6);
        choose(0);
        answer(7);
    }

    @Test
    public void story3MissLeadsToAVSceneThatSaysMoreEachVisit() {
        // The tutorial is shown on the first visit to the shooting scene.
        assertTrue(flag("showTutorial"));
        press(KEY_SELECT);
        await("tutorial gone", () -> !flag("showTutorial"));
        for (int visit = 0; visit < 2; visit++) {
            // Stopping each bar at once is a miss.
            shootAt(-1, -1);
            awaitScene(8);
            assertEquals(visit, num("optionIndex"));
            assertEquals(scenario(17 + visit), line(0));
            answer(7);
        }
    }

    @Test
    public void story4TwoHitsLeadOn() {
        // Aiming at the centre hits twice.
        shootAt(W / 2, H / 2);
        awaitScene(9);
        assertEquals('F', ((Character) get("sceneKind")).charValue());
    }

    @Test
    public void story5FinalSceneEndsAndNewGameStartsAgain() {
        press(KEY_SELECT);
        // State 10 is the ending panel.
        awaitOpen(10);
        assertEquals(scenario(21), line(1));
        press(KEY_SELECT);
        awaitOpen(2);
        newGame();
        assertEquals(scenario(1), line(0));
    }

    @Test
    public void story6ReplyToZeroEndsAndTheOtherAnswerTurnsTheRScene() {
        // The new game above left the story at scene 1.
        answer(2);
        choose(0);
        answer(3);
        answer(5);
        assertEquals(1, num("optionIndex"));
        assertEquals(scenario(9), line(0));
        answer(6);
        choose(1);
        press(KEY_SELECT);
        await("the reply", () -> num("subStep") == 1);
        press(KEY_SELECT);
        awaitOpen(10);
        assertEquals(scenario(14), line(1));
        press(KEY_SELECT);
        awaitOpen(2);
    }

    @Test
    public void story7AShootingScenesPictureGivesWayToTheOneBeforeIt() {
        // the scenario begins with a shooting scene in picture A, then a D scene in picture D, the one New game remembers
        String[] labels = (String[]) get("labels");
        // These edits change the array the game reads, so the next New game uses them.
        labels[1] = "1_A_A_0_2_@A@A_2_2_15_16_15_16";
        labels[2] = "2_D_D_0_1_@@_3_2_3";
        newGame();
        assertEquals("the shooting scene's picture", 0x2e4d2e, paint()[80 * W + W / 2] & 0xFFFFFF);
        // Each press moves the shot one step, from 1 to 3.
        for (int step = 1; step <= 3; step++) {
            press(KEY_SELECT);
            final int shot = step;
            await("shot state " + shot, () -> num("shotState") == shot);
        }
        press(KEY_SELECT);
        awaitScene(2);
        assertEquals("the picture before it", 0x1e3a3a, paint()[80 * W + W / 2] & 0xFFFFFF);
    }

    /** In the shooting scene: both intro lines, then stops each bar at once (-1) or when it reaches the target. */
    private static void shootAt(int x, int y) {
        awaitScene(7);
        press(KEY_SELECT);
        await("second line", () -> num("shotState") == 1);
        // as a choice scene's pulsing arrows may leave it: the bar must still start at the picture's edge
        set("bounceUp", Boolean.FALSE);
        press(KEY_SELECT);
        await("horizontal bar", () -> num("shotState") == 2);
        await("the bar moving in from the edge", () -> {
            // A negative pulse would put the bar outside the picture.
            assertTrue("the bar left the picture", num("pulse") >= 0);
            return num("pulse") > 0;
        });
        stopBar(x, true);
        await("vertical bar", () -> num("shotState") == 3);
        stopBar(y, false);
    }

    private static void stopBar(final int target, final boolean across) {
        if (target >= 0) {
            // A tolerance of 6 pixels, as the bar moves between frames.
            await("the bar near " + target, () -> Math.abs(barAt(across) - target) <= 6);
        }
        press(KEY_SELECT);
    }

    /** Where the painted red bar is: its x on the middle row, or its y on a column beside the first mark. */
    private static int barAt(boolean across) {
        int[] px = paint();
        if (across) {
            for (int x = 0; x < W; x++) {
                if ((px[H / 2 * W + x] & 0xFFFFFF) == RED) {
                    return x;
                }
            }
            // No red means no bar; -100 lies far from any target, so the wait goes on.
            return -100;
        }
        int shotX = num("shotX");
        // If the first mark (shotX to shotX + 2) covers x = 116, column 123 is read instead: for
        // example, shotX = 115 gives 123.
        int column = shotX <= W / 2 - 4 && shotX + 2 >= W / 2 - 4 ? W / 2 + 3 : W / 2 - 4;
        for (int y = H / 2 - 100; y < H / 2 + 100; y++) {
            if ((px[y * W + column] & 0xFFFFFF) == RED) {
                return y;
            }
        }
        return -100;
    }
}
