/*
 * Drives one running MIDlet through help, about, options, the pause menu, the handset keys and
 * exit. Each test starts in the state the previous one left, so the name-sorted order matters, and
 * only the first test starts the phone. Tests press keys, read GameScreen fields by reflection
 * through Phone, and wait with await or awaitOpen before each next key so that no key lands while
 * a panel is still moving.
 */
package main;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static main.Phone.*;
import static org.junit.Assert.*;

/** Jobs 6, 7, 10, 12 and 13: help, about, options, pause menu, handset keys, exit; one run of the MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * RGB of the scroll arrows' pixels, compared with the painted screen after its alpha byte is
     * masked off.
     */
    private static final int ARROW = 0xFFD700;

    /** Turns the carousel of this state until the item is in its centre, then picks it. */
    private static void pick(String orderField, int state, int item) {
        // The array is read once by reference, so order[2] follows the centred item as the game
        // turns the carousel.
        final int[] order = (int[]) get(orderField);
        while (order[2] != item) {
            final int before = order[2];
            press(KEY_RIGHT);
            // Each press must first move the centre and let the panel reopen, or the next press
            // would not count as a step.
            await("the next item", () -> order[2] != before);
            awaitOpen(state);
        }
        press(KEY_SELECT);
    }

    private static int upArrow() {
        // An 11 by 16 box at x 228 and, since H / 3 is 106 by integer division, rows 54 to 69.
        return count(paint(), ARROW, W - 12, H / 2 - H / 3, 11, 16);
    }

    private static int downArrow() {
        // The same box at the lower end: 160 + 106 - 16 = 250, so rows 250 to 265.
        return count(paint(), ARROW, W - 12, H / 2 + H / 3 - 16, 11, 16);
    }

    @Test
    public void menus1HelpScrollsItsLongTextAndCloses() throws Exception {
        // Sound is turned on here so that the options test later finds the music playing.
        toMainMenu(true);
        // Item 2 of the main menu (state 2) opens help, state 5.
        pick("menuOrderA", 2, 2);
        awaitOpen(5);
        assertEquals("HOW TO PLAY ", ((String[]) get("sceneTokens"))[0]);
        // each centred line, one-letter words and all, stays clear of the scroll arrows at the right edge
        Method textlen = FontRenderer.class.getDeclaredMethod("textlen", String.class, byte[][].class, int.class, boolean.class);
        textlen.setAccessible(true);
        for (String line : (String[]) get("sceneTokens")) {
            int width = (Integer) textlen.invoke(null, line.trim(), FontRenderer.font2Glyphs, 1, false);
            // A centred line ends at W / 2 + width / 2, which must stay left of x 228 where the
            // arrows begin; a width of 200 ends at 220 and passes.
            assertTrue(line, W / 2 + width / 2 < W - 12);
        }
        assertEquals(0, num("scrollPos"));
        assertTrue(downArrow() > 0);
        assertEquals(0, upArrow());
        press(KEY_DOWN);
        // A negative raw key code that is expected to scroll down like KEY_DOWN, so two steps make
        // twice the line spacing.
        press(-2);
        await("scrolled down", () -> num("scrollPos") == 2 * FontRenderer.font2Spacing);
        assertTrue(upArrow() > 0);
        // Two up presses undo both steps, and at position 0 the up arrow is gone again.
        press(KEY_UP);
        press(KEY_UP);
        await("scrolled back", () -> num("scrollPos") == 0);
        assertEquals(0, upArrow());
        press(KEY_SELECT);
        awaitOpen(2);
    }

    @Test
    public void menus2AboutShowsItsShortTextWithoutArrows() {
        pick("menuOrderA", 2, 3);
        awaitOpen(6);
        String[] lines = (String[]) get("sceneTokens");
        // The last line shows the whole short text was loaded, and no down arrow shows that it
        // fits without scrolling.
        assertEquals("Thank you for playing! ", lines[lines.length - 1]);
        assertEquals(0, downArrow());
        press(KEY_SELECT);
        awaitOpen(2);
    }

    @Test
    public void menus3OptionsChangeTheVolumeAndTheSound() {
        pick("menuOrderA", 2, 4);
        awaitOpen(7);
        assertTrue(GameScreen.musicPlaying);
        press(KEY_UP);
        press(KEY_UP);
        // Menu index 0 is Back, 1 is Sound and 2 is Volume, so two up presses reach Volume from
        // Back.
        await("on Volume", () -> num("menuIndex") == 2);
        press(KEY_RIGHT);
        // The volume starts at 5, so one right press makes it 6.
        await("louder", () -> MusicPlayer.volumeLevel == 6);
        for (int i = 0; i < 6; i++) {
            press(KEY_LEFT);
        }
        // Six steps down from 6 reach 0, and level 0 must also stop the music.
        await("silent", () -> MusicPlayer.volumeLevel == 0 && !GameScreen.musicPlaying);
        press(KEY_RIGHT);
        await("on again at 1", () -> GameScreen.musicPlaying && MusicPlayer.volumeLevel == 1);
        press(KEY_DOWN);
        press(KEY_LEFT);
        await("sound off", () -> !GameScreen.musicPlaying && !flag("soundOn"));
        // a phone may have no volume control: the sound still turns on, and the volume still turns it off
        VolumeControl control = MusicPlayer.volumeControl;
        // The control is kept and restored before Back, so the exit test can still check that it
        // gets released.
        MusicPlayer.volumeControl = null;
        press(KEY_RIGHT);
        await("sound on", () -> GameScreen.musicPlaying && MusicPlayer.volumeLevel == 5);
        press(KEY_UP);
        for (int i = 0; i < 5; i++) {
            press(KEY_LEFT);
        }
        await("silent without a volume control", () -> MusicPlayer.volumeLevel == 0 && !GameScreen.musicPlaying);
        MusicPlayer.volumeControl = control;
        press(KEY_DOWN);
        press(KEY_DOWN);
        await("on Back", () -> num("menuIndex") == 0);
        press(KEY_SELECT);
        awaitOpen(2);
    }

    @Test
    public void menus4PauseMenuOpensOverTheStoryAndReturns() throws InterruptedException {
        // Item 0 starts a new game at scene 1, and the intro is dismissed before * can open the
        // pause menu.
        pick("menuOrderA", 2, 0);
        awaitScene(1);
        press(KEY_SELECT);
        await("intro gone", () -> !flag("introPending"));
        press(Canvas.KEY_STAR);
        awaitOpen(3);
        assertEquals(6, ((int[]) get("menuOrderB"))[2]);
        // The pixel at row 80 in the centre column must still show the scene colour, so the pause
        // menu is drawn over the story.
        assertEquals("the scene behind", 0x2e4d2e, paint()[80 * W + W / 2] & 0xFFFFFF);
        pick("menuOrderB", 3, 2);
        awaitOpen(5);
        press(KEY_SELECT);
        awaitOpen(3);
        pick("menuOrderB", 3, 4);
        awaitOpen(7);
        press(KEY_SELECT);
        awaitOpen(3);
        // Item 6 resumes the story (state 8) at the same scene and its first sub-step.
        pick("menuOrderB", 3, 6);
        await("the story again", () -> num("state") == 8);
        assertEquals(1, num("sceneId"));
        assertEquals(0, num("subStep"));
        press(Canvas.KEY_STAR);
        awaitOpen(3);
        // Item 5 goes back to the main menu and marks the scene for reloading, keeping scene 1.
        pick("menuOrderB", 3, 5);
        awaitOpen(2);
        assertTrue(flag("needLoad"));
        assertEquals(1, num("sceneId"));
        // the second game has no intro: the first * opens the pause menu, and so does each * after Continue,
        // while the loop turns in state 8 (a race: the menu must not read the old slide direction and close)
        press(KEY_SELECT);
        awaitScene(1);
        // Fifteen rounds, each after a short sleep, give that race repeated chances to appear.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            press(Canvas.KEY_STAR);
            awaitOpen(3);
            press(KEY_SELECT);
            await("the story again", () -> num("state") == 8 && !flag("animating"));
        }
        press(Canvas.KEY_STAR);
        awaitOpen(3);
        pick("menuOrderB", 3, 5);
        awaitOpen(2);
    }

    @Test
    public void menus5HandsetKeysMapOntoTheKeypad() {
        final int[] order = (int[]) get("menuOrderA");
        final int before = order[2];
        // Under project code mot, the raw codes -5 and -20 are expected to turn and to select;
        // finally puts nk back even if an assertion fails.
        Config.projectCode = "mot";
        try {
            press(-5);
            await("mot's -5 turns right", () -> order[2] != before);
            awaitOpen(2);
            assertEquals(4, order[2]);
            // Selects options (state 7), and the second -20 selects there and returns to the main
            // menu.
            press(-20);
            awaitOpen(7);
            press(-20);
            awaitOpen(2);
        } finally {
            Config.projectCode = "nk";
        }
    }

    @Test
    public void menus6ExitEndsTheLoopReleasesTheMusicAndDestroysTheMidlet() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof game);
        // Item 1 is Exit.
        pick("menuOrderA", 2, 1);
        await("the loop ends", () -> !game.main_game_running);
        await("the music released", () -> MusicPlayer.volumeControl == null && !GameScreen.musicPlaying);
        await("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
