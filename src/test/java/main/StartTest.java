/*
 * Runs one MIDlet from launch to the main menu, each test continuing from where the previous one
 * left the phone: the logo and resource loading, the language carousel, the loading bar and
 * blinking prompt, the sound prompt, and the five-item main menu. One test instead loads Config in
 * its own class loader to check how the configuration file is parsed. Screen checks count white
 * pixels in fixed boxes of the painted frame.
 */
package main;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static main.Phone.*;
import static org.junit.Assert.*;

/** Jobs 1 to 5: start, language choice, loading, sound prompt, main menu; one run of the MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Also serves as the mask that drops the alpha byte.
     */
    private static final int WHITE = 0xFFFFFF;

    @Test
    public void job1StartShowsTheLogoAndLoadsArtAndFonts() {
        start();
        int[] px = paint();
        assertEquals(0, num("state"));
        assertEquals(WHITE, px[0] & WHITE);
        assertEquals(0x1f4e79, px[H / 2 * W + W / 2] & WHITE);
        // Once state 9, the language carousel, is open, the fonts and pictures are expected to be
        // loaded.
        awaitOpen(9);
        assertEquals(240, Config.screenWidth);
        assertEquals(120, FontRenderer.font1Glyphs.length);
        assertEquals(120, FontRenderer.font3Glyphs.length);
        assertNotNull(get("photoImage"));
        assertNotNull(get("facesImage"));
    }

    @Test
    public void job1ConfigKeepsItsLastLineWithoutANewline() throws Exception {
        byte[] conf = Files.readAllBytes(Paths.get(Config.class.getResource("/conf.txt").toURI()));
        File dir = Files.createTempDirectory("conf").toFile();
        // Writes conf.txt without its last byte, so its final line ends without a terminator.
        Files.write(new File(dir, "conf.txt").toPath(), Arrays.copyOf(conf, conf.length - 1));
        URL classes = Config.class.getProtectionDomain().getCodeSource().getLocation();
        // The null parent and the temp folder listed first make this loader define its own Config
        // and find the shortened conf.txt first, leaving the running game's Config untouched.
        Class<?> config = new URLClassLoader(new URL[] {dir.toURI().toURL(), classes}, null).loadClass("main.Config");
        // Creating an instance runs Config's static setup against that file.
        config.newInstance();
        assertEquals("Deutsch", ((String[]) config.getField("languageLabels").get(null))[4]);
    }

    @Test
    public void job2LanguageCarouselTurnsAndPicks() {
        int[] order = (int[]) get("menuOrderC");
        // Item 9 starts centred; right gives 10, and two left presses from 9 wrap round to 13.
        assertEquals(9, order[2]);
        assertTrue("the label is drawn", count(paint(), WHITE, 40, 180, 160, 40) > 20);
        press(KEY_RIGHT);
        await("sp in the centre", () -> order[2] == 10);
        awaitOpen(9);
        press(KEY_LEFT);
        await("en in the centre", () -> order[2] == 9);
        awaitOpen(9);
        press(KEY_LEFT);
        await("de in the centre", () -> order[2] == 13);
        awaitOpen(9);
        press(KEY_SELECT);
        await("German picked", () -> "de".equals(Config.region) && num("state") == 1);
    }

    @Test
    public void job3LoadingShowsCaptionAndBarThenThePrompt() {
        // Samples while the offset is from 50 to 79, when the caption and the bar are both
        // painted.
        await("the caption and bar", () -> num("animOffset") >= 50 && num("animOffset") < 80);
        int[] loading = paint();
        assertTrue("caption", count(loading, WHITE, 40, H / 2, 160, 15) > 20);
        assertTrue("bar", count(loading, WHITE, W / 2 - 42, H / 2 + FontRenderer.font2Spacing + 2, 84, 7) > 80);
        // An offset of 80 marks loading as done, after which the German texts and all 22 scenario
        // lines are in place.
        await("loaded", () -> num("animOffset") == 80);
        String[][] texts = (String[][]) get("langStrings");
        assertEquals("Neues Spiel", texts[1][0]);
        assertEquals(" Drücke eine Taste", texts[0][1]);
        assertEquals(22, ((String[]) get("scenarioLines")).length);
        // Keeps the blink phase and its white count, then expects a different count once the phase
        // flips.
        final boolean blink = flag("blinkOn");
        int shown = count(paint(), WHITE, 0, H / 2, W, 20);
        await("the prompt blinks", () -> flag("blinkOn") != blink);
        assertNotEquals(shown, count(paint(), WHITE, 0, H / 2, W, 20));
    }

    @Test
    public void job4SoundPromptTurnsTheMusicOn() {
        press(KEY_SELECT);
        awaitOpen(4);
        assertFalse(flag("soundOn"));
        // Left chooses sound on, but the music is expected to start only after confirming.
        press(KEY_LEFT);
        await("sound on", () -> flag("soundOn"));
        assertFalse(GameScreen.musicPlaying);
        press(KEY_SELECT);
        await("music", () -> GameScreen.musicPlaying);
        assertEquals(5, MusicPlayer.volumeLevel);
    }

    @Test
    public void job5MainMenuTurnsThroughItsFiveItems() {
        awaitOpen(2);
        final int[] order = (int[]) get("menuOrderA");
        assertEquals(0, order[2]);
        assertTrue("the label is drawn", count(paint(), WHITE, 40, 180, 160, 40) > 20);
        Set<Integer> seen = new HashSet<Integer>();
        // Five right turns must visit five different items and come back to item 0.
        for (int i = 0; i < 5; i++) {
            seen.add(order[2]);
            final int before = order[2];
            press(KEY_RIGHT);
            await("the next item", () -> order[2] != before);
            awaitOpen(2);
        }
        assertEquals(5, seen.size());
        assertEquals(0, order[2]);
    }
}
