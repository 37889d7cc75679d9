package main;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Drives the real MIDlet in MicroEmulator's headless mode: keys in, screen and fields out. */
final class Phone {
    /**
     * Number keys, the same on every handset, are used rather than game actions.
     */
    static final int KEY_SELECT = Canvas.KEY_NUM5;
    static final int KEY_LEFT = Canvas.KEY_NUM4;
    static final int KEY_RIGHT = Canvas.KEY_NUM6;
    static final int KEY_UP = Canvas.KEY_NUM2;
    static final int KEY_DOWN = Canvas.KEY_NUM8;
    /**
     * The screen size the pixel checks assume; the start test asserts the width.
     */
    static final int W = 240;
    static final int H = 320;

    static GameScreen screen;

    static void start() {
        // The system class loader gives the test and the game one copy of the game's classes and
        // their static fields.
        Headless.main(new String[] {"--usesystemclassloader", "main.game"});
        await("the game screen", () -> display() != null && display().getCurrent() instanceof GameScreen);
        screen = (GameScreen) display().getCurrent();
    }

    static DisplayAccess display() {
        // Null until the MIDlet is up, which start waits for.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    /** The screen as the game paints it now, ARGB. */
    static int[] paint() {
        // Painted into an offscreen image, so reading pixels does not depend on the emulator's own
        // screen.
        Image img = Image.createImage(W, H);
        display().paint(img.getGraphics());
        int[] px = new int[W * H];
        img.getRGB(px, 0, W, 0, 0, W, H);
        return px;
    }

    /** Pixels of the given RGB colour inside a rectangle. */
    static int count(int[] px, int rgb, int x, int y, int w, int h) {
        int n = 0;
        // No bounds check: the rectangle must lie within W by H.
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // Alpha is masked off, so only the colour is compared.
                if ((px[j * W + i] & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    static Object get(String name) {
        try {
            // Only fields declared in GameScreen itself, private ones included.
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            // A misspelled field name fails the test instead of throwing a checked exception.
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        // For int fields only; a field of another type throws ClassCastException.
        return ((Integer) get(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static void await(String what, BooleanSupplier condition) {
        // Each wait gets 15 seconds, and the failure message names the state the game was in.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + " (state " + (screen == null ? "-" : get("state")) + ")");
            }
            // sleep, not spin: the game loop and its key thread get the CPUs, as they would without a test
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The player reads the line for a while, as on a phone: the story must still take keys after it. */
    static void readAWhile() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the panel of this state is fully open and takes keys. */
    static void awaitOpen(final int state) {
        await("state " + state + " open", () -> {
            // Open means the state is reached, nothing is animating or scrolling, and the offset
            // has its panel's final value.
            if (num("state") != state || flag("animating") || flag("scrolling")) {
                return false;
            }
            int offset = num("animOffset");
            switch (state) {
                case 5:
                case 6:
                    // The size check stops both values matching at 0 before the list is measured.
                    return num("listHeight") > 0 && offset == num("listHeight");
                case 7:
                    // For example, a spacing of 12 gives 5 * 12 / 2 = 30.
                    return offset == 5 * FontRenderer.font1Spacing / 2;
                case 10:
                    return offset == FontRenderer.font2Spacing;
                default:
                    // For example, icons 40 high and a spacing of 12 give (40 + 12 + 10) / 2 = 31.
                    return offset == (((Image) get("iconsImage")).getHeight() + FontRenderer.font1Spacing + 10) / 2;
            }
        });
    }

    /** Waits until the story shows a loaded scene. */
    static void awaitScene(final int id) {
        // The first token must also be the scene's id, so the scene's text is loaded, not just its
        // number set.
        await("scene " + id, () -> num("state") == 8 && !flag("needLoad") && num("sceneId") == id
                && String.valueOf(id).equals(((String[]) get("sceneTokens"))[0]));
    }

    /** Language en, sound off or on, up to the open main menu. */
    static void toMainMenu(boolean sound) {
        start();
        awaitOpen(9);
        press(KEY_SELECT);
        // Loading runs its offset up to 80; by 75 a key is taken.
        await("loaded", () -> num("state") == 1 && num("animOffset") >= 75);
        press(KEY_SELECT);
        awaitOpen(4);
        if (sound) {
            // In the sound prompt, right turns the sound on, as left does in the start test.
            press(KEY_RIGHT);
            await("sound on chosen", () -> flag("soundOn"));
        }
        press(KEY_SELECT);
        awaitOpen(2);
    }

    /** From the open main menu: New game, past the intro overlay, at scene 1. */
    static void newGame() {
        press(KEY_SELECT);
        awaitScene(1);
        // Only the first game of a run shows the intro.
        if (flag("introPending")) {
            press(KEY_SELECT);
            await("intro gone", () -> !flag("introPending"));
        }
    }

    /** Confirms the shown line, then its reply, and waits for the scene that follows. */
    static void answer(int next) {
        // A reply line of " (-)" means no reply: one press goes straight on to the next scene.
        boolean showsReply = !line(1).equals(" (-)");
        press(KEY_SELECT);
        if (showsReply) {
            await("reply", () -> num("subStep") == 1);
            press(KEY_SELECT);
        }
        awaitScene(next);
    }

    /** The scenario line of the chosen option (step 0) or of its reply (step 1). */
    static String line(int step) {
        // Two line numbers per option, line then reply: option 1 at step 1 reads index 3.
        return ((String[]) get("scenarioLines"))[((int[]) get("lineNumbers"))[2 * num("optionIndex") + step]];
    }

    /** Scene 2: dismisses the hint and turns to the given answer. */
    static void choose(final int option) {
        // While the hint shows, the first right only dismisses it.
        if (flag("hintPending")) {
            press(KEY_RIGHT);
            await("hint gone", () -> !flag("hintPending"));
        }
        while (num("optionIndex") != option) {
            final int before = num("optionIndex");
            press(KEY_RIGHT);
            await("next answer", () -> num("optionIndex") != before);
        }
    }
}
