/*
 * Drives a menu-based branching story on one full-screen canvas as a state machine keyed by state.
 * run() loops while game.main_game_running holds: it loads resources, steps animations and
 * switches states. paint() draws the current state, and keyPressed() mostly sets flags and indices
 * that the next run() pass or repaint acts on. Most panels open and close by growing or shrinking
 * animOffset, and act on their choice once it falls below zero. Scene records go from scenario
 * resources through parseScenario into labels, are split per scene in state 8, and the picks are
 * kept in choices for later scenes to read.
 */
package main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class GameScreen extends Canvas implements Runnable{
    /**
     * The owning MIDlet. It supplies the logo image, alphaLevels, the running flag that ends
     * run(), and exit().
     */
    private game game;
    /**
     * Five language groups filled from lang_<region>.txt. loadLanguage sizes them at 2, 8, 4, 2
     * and 3 entries, so every line in the file must name an index inside those bounds. Group 0
     * holds the loading texts, 1 the carousel captions, 2 the sound and options texts, 3 the two
     * scrolling texts and 4 the three scene hints.
     */
    private static String langStrings[][] = new String[5][];
    /**
     * Story lines in file order, with index 0 as the first line. loadScenario stores each line
     * with one leading space, so a file line reading (-) is held as " (-)", which is the marker
     * the scene code compares against. parseScenario sizes the array at lineCount + 1.
     */
    private static String scenarioLines[];
    /**
     * labels[0] holds the scene count as text. labels[1..sceneCount] hold each scene's
     * underscore-separated record in the order scenario.txt lists them, so a scene id is its index
     * here.
     */
    private static String labels[];
    /**
     * One entry per scene id. State 8 raises 0 to 1 when a scene loads, and confirming a prompt
     * adds the picked option index. A stored 1 therefore means the scene was visited and option 0
     * was taken, and 3 means option 2 was taken. Kind 'R' and 'V' scenes read these values back.
     */
    private static int choices[];
    private int sceneCount = 0;
    private int lineCount = 0;
    /**
     * Wrapped lines of langStrings[4][0..2]. They are built once in state 1 and drawn over the
     * scene in state 8 while introPending, hintPending or showTutorial is set.
     */
    private static String dialogs[][] = new String[3][];
    /**
     * Scratch text for the loaders. Both are emptied or dropped after loading, which lets the file
     * text be collected.
     */
    private String fileText = "";
    private String lineBuf = "";
    /**
     * The icon strips hold square cells side by side, each as wide as the strip is tall, so cell n
     * starts at x = n * height. With a 24-pixel-tall strip, cell 3 starts at x = 72. Cells of
     * iconsAltImage are drawn centred in a slot the size of an iconsImage cell.
     */
    private static Image iconsImage;
    private static Image iconsAltImage;
    /**
     * Faces share the strip layout, and the cell is picked by a face letter counted from 'A'.
     */
    private static Image facesImage;
    /**
     * Backdrop drawn inside every panel band. State 0 picks one of two files depending on
     * game.alphaLevels.
     */
    private static Image transImage = null;
    private static Image arrowsImage;
    private static Image titleImage;
    /**
     * Full-screen background drawn behind the scene image in the scene states and in the panels
     * opened over a scene.
     */
    private Image photoImage;
    /**
     * Shared by readText and readChars, so only one resource can be read at a time.
     */
    private InputStream resourceStream = null;
    private String resourceText;
    private static boolean ready = false;
    /**
     * State 1 blinks its prompt with this flag. States 5 and 6 reuse it to mean that their text
     * still needs wrapping.
     */
    private boolean blinkOn = true;
    /**
     * Drives the up arrow of the scrolling text panels. It is set after scrolling down and cleared
     * when scrollPos returns to 0 or the panel is confirmed.
     */
    private boolean canScrollUp = true;
    /**
     * Static and shared by most states. In state 1 it is the loading progress (20, 50, 60, 80).
     * Elsewhere it is the half-height of the open panel band, and a value below zero means a
     * closing panel has finished.
     */
    private static int animOffset = 20;
    /**
     * Selected row in the options panel: 0 is back, 1 is sound, 2 is volume.
     */
    private static int menuIndex = 0;
    /**
     * Height of the wrapped panel text in pixels. paint writes it and keyPressed reads it to limit
     * scrolling.
     */
    private int scrollLength = 0;
    /**
     * Pixels the panel text is scrolled up, always moved in whole lines of font2Spacing.
     */
    private int scrollPos = 0;
    private static boolean soundOn = false;
    /**
     * Screen size comes from Config rather than from the canvas.
     */
    private int width = Config.screenWidth;
    private int height = Config.screenHeight;
    /**
     * introPending, hintPending and showTutorial each keep an overlay text up until the first key
     * press in state 8 that reaches the flag clears it.
     */
    private boolean introPending = true;
    private boolean hintPending = true;
    private boolean showTutorial = true;
    /**
     * Marker x recorded at the horizontal shot. It stays drawn during the vertical shot.
     */
    private int shotX = 0;
    /**
     * Label index of the scene to load or of the scene already loaded. A new story starts at 1.
     */
    private static int sceneId = 1;
    /**
     * Id of the last kind 'A' scene loaded. Jump tokens written as % resolve to it.
     */
    private static int shootingScene = 0;
    /**
     * imageCode and lastImageCode are the current and the last loaded scene image codes. State 8
     * reloads obr<code>.png only when they differ, and % keeps the current image.
     */
    private static char imageCode = 'B';
    private static char lastImageCode = 'D';
    /**
     * Kind letter from token 2 of the record. It decides how state 8 loads the scene, draws it and
     * takes keys for it.
     */
    private static char sceneKind = 'D';
    /**
     * Token 3 of the record: the scene whose stored choice a kind 'R' scene reads.
     */
    private static int decidingScene;
    /**
     * Token 4 of the record. The per-option arrays below hold up to 5 options.
     */
    private static int optionCount = 1;
    /**
     * One face letter per shown line, two per option: [2i] for the prompt and [2i+1] for the
     * reply. The letter '@' draws no face.
     */
    private static char[] faceCodes = new char[10];
    /**
     * Scene id each option leads to. A target of 0 ends the story.
     */
    private static int[] jumpTargets = new int[5];
    /**
     * scenarioLines index of each shown line, two per option in the same layout as faceCodes.
     */
    private static int[] lineNumbers = new int[10];
    /**
     * Set when sceneId names a scene that state 8 must still parse. paint and keyPressed skip
     * state 8 while it is set.
     */
    private boolean needLoad = true;
    /**
     * Shared buffer. splitTokens fills it with a scene's tokens, and states 5 and 6 replace it
     * with wrapped text lines.
     */
    private static String[] sceneTokens = new String[40];
    private static Image sceneImage;
    /**
     * Selected option of the current scene. Together with subStep (0 for the prompt, 1 for the
     * reply) it picks lineNumbers[2 * optionIndex + subStep] and faceCodes at the same index.
     */
    private int optionIndex = 0;
    private int subStep = 0;
    private int textHeight = 0;
    /**
     * Animation counter. It runs 0..5 for the option pulse and 0..2 * halfWidth for the aiming
     * sweep.
     */
    private int pulse = 0;
    /**
     * Step of a kind 'A' scene: 0 and 1 show its two lines, 2 is horizontal aiming, 3 is vertical
     * aiming and 4 means finished.
     */
    private static int shotState = 0;
    /**
     * Set by a horizontal shot and a vertical shot that land within 15 pixels of the centre.
     */
    private boolean firstHit = false;
    private boolean secondHit = false;
    /**
     * keyPressed ignores every key while this is set, so no input arrives during an open, close or
     * rotation.
     */
    private boolean animating = false;
    /**
     * Set when the options panel starts music and cleared when it stops music or the loop ends.
     */
    public static boolean musicPlaying = false;
    /**
     * Half the scene image width. The aiming sweep spans twice this value.
     */
    private int halfWidth = 0;
    /**
     * Set while a story is under way. Panels 5, 6 and 7 then draw over the scene and close back to
     * the in-game carousel (3) instead of the main one (2).
     */
    private boolean overlayOn = false;
    /**
     * Direction of every back-and-forth counter: bounce in the menus and pulse in state 8. It
     * flips at each end of the range.
     */
    private boolean bounceUp = true;
    private int bounce = 0;
    /**
     * True while a panel should open or stay open. Confirm flips it, and run() closes the panel
     * while it is false.
     */
    private boolean slideForward = true;
    /**
     * scrolling is set for a whole carousel rotation and blocks new rotations and confirm.
     * scrollingUp and scrollingDown give the direction and are cleared with it when the rotation
     * ends.
     */
    private boolean scrolling = false;
    private boolean scrollingUp = false;
    private boolean scrollingDown = false;
    /**
     * Carousel orders of icon cell indices. Entry 2 is the centred item that closing acts on.
     * Rotation only shifts entries, so each array keeps its own five values.
     */
    private int[] menuOrderA = {3, 1, 0, 4, 2};
    private int[] menuOrderB = {3, 5, 6, 4, 2};
    private int[] menuOrderC = {12, 13, 9, 10, 11};
    /**
     * Scratch array for the rotations.
     */
    private int[] tempOrder = {0, 1, 2, 3, 4};
    /**
     * Starts at two fifths of the width. States 2 and 9 replace it with (width - 3h) / 3 on every
     * pass, where h is the icon height.
     */
    private int itemSpacing = (width << 1) / 5;
    /**
     * Horizontal shift of all carousel items during a rotation, up to one slot either way. It is 0
     * at rest.
     */
    private int scrollOffset = 0;
    private int loopIndex = 0;
    private int listHeight = 0;
    /**
     * Half the height of the carousel content, recomputed in paint each frame.
     */
    private int headerY = 0;
    /**
     * Written by run() and keyPressed(). Being volatile, each write is seen by the other thread's
     * next read.
     */
    private volatile int state = 0;

    /**
     * Static fields outlive any instance, so animOffset, menuIndex and soundOn are reset here.
     * animOffset starts at 20 so that state 1 runs its loading pass.
     */
    public GameScreen(game midlet){
        this.game = midlet;
        animOffset = 20;
        menuIndex = 0;
        soundOn = false;
        setFullScreenMode(true);
    }

    /**
     * Draws one cell of a single-row strip. It intersects the cell rectangle with the current
     * clip, draws the whole strip shifted left by srcX so the wanted cell lands at (destX, destY),
     * and then restores the saved clip. For example, destX 50 and srcX 72 place the strip at x =
     * -22, and the clip keeps only x 50 to 50 + drawW.
     */
    private static void drawClipped(Graphics g, Image img, int destX, int destY, int drawW, int drawH, int srcX, int srcY){
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Intersection of the cell with the current clip; x2 and y2 are exclusive edges.
        int x1 = Math.max(destX, clipX);
        int y1 = Math.max(destY, clipY);
        int x2 = Math.min(destX + drawW, clipX + clipW);
        int y2 = Math.min(destY + drawH, clipY + clipH);
        g.setClip(x1, y1, x2 - x1, y2 - y1);
        // An empty intersection, or one starting above or left of the screen, draws nothing. The
        // saved clip is put back first so the caller's band clip stays in force.
        if (x1 < 0 || y1 < 0 || x2 - x1 <= 0 || y2 - y1 <= 0){
            g.setClip(clipX, clipY, clipW, clipH);
            g.clipRect(clipX, clipY, clipW, clipH);
            return;
        }
        g.clipRect(x1, y1, x2 - x1, y2 - y1);
        // The strip is offset by srcX so that its cell at srcX falls on destX. The clip set above
        // hides every other cell.
        g.drawImage(img, destX - srcX, destY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the current state from fields that run() and keyPressed() update. Panel states clip to
     * a band of half-height animOffset around the screen middle, then draw transImage and a black
     * frame inside it. That clip holds for the rest of the frame, so content outside the band
     * stays hidden while the band opens.
     */
    protected final void paint(Graphics g){
        switch (state){
            case 0:
                // Logo on white, shown while state 0 in run() loads the shared images.
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, width, height);
                g.setColor(0, 0, 0);
                g.drawImage(game.imgLogo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                if (titleImage != null){
                    g.drawImage(titleImage, 0, 0, 0);
                }
                g.setColor(255, 255, 255);
                // The progress bar shows only while animOffset is 50..79, the values state 1 sets
                // between loading steps. The fill width equals animOffset, so at 60 the bar is 60
                // pixels full.
                if (animOffset >= 50 && animOffset < 80){
                    FontRenderer.drawText(g, langStrings[0][0], FontRenderer.font3Glyphs, FontRenderer.font3Image, width / 2, height / 2, 0, false, true);
                    g.drawRect(width / 2 - 42, height / 2 + FontRenderer.font2Spacing + 2, 82, 6);
                    g.setColor(0, 0, 0);
                    g.drawRect(width / 2 - 41, height / 2 + FontRenderer.font2Spacing + 3, 80, 4);
                    g.setColor(255, 255, 255);
                    g.fillRect(width / 2 - 40, height / 2 + FontRenderer.font2Spacing + 4, animOffset, 3);
                }
                // Once loading has set animOffset to 80, the prompt langStrings[0][1] blinks with
                // blinkOn, which run() flips every 500 ms.
                if (animOffset > 75 && blinkOn){
                    FontRenderer.drawWrappedText(g, FontRenderer.font3Glyphs, FontRenderer.font3Spacing, FontRenderer.font3Image, langStrings[0][1], width / 2, height / 2, 0, width - 40, false, true);
                }
                break;
            case 2:
                if (Config.projectCode.compareTo("se") == 0){
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, width, height);
                }
                g.drawImage(titleImage, 0, 0, 0);
                if (animOffset > 0){
                    g.setColor(255, 255, 255);
                    // Half of the icon row plus its caption and 10 pixels of padding. run() uses
                    // the same value as the fully open animOffset, so an open band fits exactly
                    // this content.
                    headerY = (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2;
                    g.setClip(0, height / 2 - animOffset, width, 2 * animOffset);
                    g.drawImage(transImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(0, height / 2 - animOffset, width - 1, 2 * animOffset - 1);
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        // Item i sits at width/2 - h/2 - 2h - 2s + i(s + h) + scrollOffset, with h
                        // the iconsImage height and s the itemSpacing. For i = 2 the terms cancel
                        // to width/2 - h/2, so menuOrderA[2] is centred and the others lie one or
                        // two slots to either side. The added (h - alt height) / 2 centres the alt
                        // cell in its slot.
                        drawClipped(g, iconsAltImage, width / 2 - (iconsImage.getHeight() / 2) - 2 * iconsImage.getHeight() - 2 * itemSpacing + loopIndex * itemSpacing + loopIndex * iconsImage.getHeight() + scrollOffset + ((iconsImage.getHeight() - iconsAltImage.getHeight()) / 2), height / 2 - headerY + 3 + ((iconsImage.getHeight() - iconsAltImage.getHeight()) / 2), iconsAltImage.getHeight(), iconsAltImage.getHeight(), menuOrderA[loopIndex] * iconsAltImage.getHeight(), 0);
                    }
                    // The large icon is drawn over the centre slot and moves with scrollOffset.
                    // During a rotation it slides with its neighbours until run() rotates the
                    // order and zeroes scrollOffset.
                    drawClipped(g, iconsImage, width / 2 - (iconsImage.getHeight() / 2) + scrollOffset, height / 2 - headerY + 3, iconsImage.getHeight(), iconsImage.getHeight(), menuOrderA[2] * iconsImage.getHeight(), 0);
                    // Both arrows use the same 11x11 cell of arrowsImage. Transform 3 turns it
                    // half a turn for the right side, and bounce pushes both arrows inward.
                    g.drawRegion(arrowsImage, 0, 0, 11, 11, 0, 2 + bounce, height / 2 - headerY + iconsImage.getHeight() + FontRenderer.font1Spacing / 2, 0);
                    g.drawRegion(arrowsImage, 0, 0, 11, 11, 3, width - 13 - bounce, height / 2 - headerY + iconsImage.getHeight() + FontRenderer.font1Spacing / 2, 0);
                    // Caption for the centred item. Icon cells map to langStrings[1] entries as
                    // 0→0, 1→1, 3→2, 2→3 and 4→4. The run() branch for the same cell decides what
                    // confirming does.
                    if (menuOrderA[2] == 0){
                        FontRenderer.drawText(g, langStrings[1][0], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderA[2] == 4){
                        FontRenderer.drawText(g, langStrings[1][4], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderA[2] == 2){
                        FontRenderer.drawText(g, langStrings[1][3], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderA[2] == 3){
                        FontRenderer.drawText(g, langStrings[1][2], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderA[2] == 1){
                        FontRenderer.drawText(g, langStrings[1][1], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    }
                }
                break;
            case 3:
                if (Config.projectCode.compareTo("se") == 0){
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, width, height);
                }
                // In-game carousel. It uses the state 2 layout over the current scene (photoImage
                // with sceneImage centred) and is driven by menuOrderB.
                g.drawImage(photoImage, 0, 0, 0);
                g.drawImage(sceneImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (animOffset > 0){
                    headerY = (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2;
                    g.setClip(0, height / 2 - animOffset, width, 2 * animOffset);
                    g.drawImage(transImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(0, height / 2 - animOffset, width - 1, 2 * animOffset - 1);
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        drawClipped(g, iconsAltImage, width / 2 - (iconsImage.getHeight() / 2) - 2 * iconsImage.getHeight() - 2 * itemSpacing + loopIndex * itemSpacing + loopIndex * iconsImage.getHeight() + scrollOffset + ((iconsImage.getHeight() - iconsAltImage.getHeight()) / 2), height / 2 - headerY + 3 + ((iconsImage.getHeight() - iconsAltImage.getHeight()) / 2), iconsAltImage.getHeight(), iconsAltImage.getHeight(), menuOrderB[loopIndex] * iconsAltImage.getHeight(), 0);
                    }
                    drawClipped(g, iconsImage, width / 2 - (iconsImage.getHeight() / 2) + scrollOffset, height / 2 - headerY + 3, iconsImage.getHeight(), iconsImage.getHeight(), menuOrderB[2] * iconsImage.getHeight(), 0);
                    g.drawRegion(arrowsImage, 0, 0, 11, 11, 0, 2 + bounce, height / 2 - headerY + iconsImage.getHeight() + FontRenderer.font1Spacing / 2, 0);
                    g.drawRegion(arrowsImage, 0, 0, 11, 11, 3, width - 13 - bounce, height / 2 - headerY + iconsImage.getHeight() + FontRenderer.font1Spacing / 2, 0);
                    // Cells 5 and 6 are captioned by langStrings[1][6] and [1][5]. Cells 2, 3 and
                    // 4 use the same captions as in state 2.
                    if (menuOrderB[2] == 5){
                        FontRenderer.drawText(g, langStrings[1][6], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderB[2] == 4){
                        FontRenderer.drawText(g, langStrings[1][4], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderB[2] == 2){
                        FontRenderer.drawText(g, langStrings[1][3], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderB[2] == 3){
                        FontRenderer.drawText(g, langStrings[1][2], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderB[2] == 6){
                        FontRenderer.drawText(g, langStrings[1][5], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    }
                }
                break;
            case 4:
                // Sound prompt: one centred icon, cell 7 when soundOn is set and cell 8 when it is
                // not, with the matching text from langStrings[2] below it.
                g.drawImage(titleImage, 0, 0, 0);
                headerY = (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2;
                if (animOffset > 0){
                    g.setClip(0, height / 2 - animOffset, width, 2 * animOffset);
                    g.drawImage(transImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(0, height / 2 - animOffset, width - 1, 2 * animOffset - 1);
                    if (soundOn){
                        drawClipped(g, iconsImage, width / 2 - (iconsImage.getHeight() / 2), height / 2 - headerY + 3, iconsImage.getHeight(), iconsImage.getHeight(), 7 * iconsImage.getHeight(), 0);
                        FontRenderer.drawText(g, langStrings[2][2], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else {
                        drawClipped(g, iconsImage, width / 2 - (iconsImage.getHeight() / 2), height / 2 - headerY + 3, iconsImage.getHeight(), iconsImage.getHeight(), 8 * iconsImage.getHeight(), 0);
                        FontRenderer.drawText(g, langStrings[2][3], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    }
                    g.setColor(0, 0, 0);
                    g.drawRegion(arrowsImage, 0, 0, 11, 11, 0, 2 + bounce, height / 2 - headerY + iconsImage.getHeight() + FontRenderer.font1Spacing / 2, 0);
                    g.drawRegion(arrowsImage, 0, 0, 11, 11, 3, width - 13 - bounce, height / 2 - headerY + iconsImage.getHeight() + FontRenderer.font1Spacing / 2, 0);
                }
                break;
            case 5:
                // When overlayOn is set the panel sits over the scene; otherwise it sits over the
                // title.
                if (overlayOn){
                    g.drawImage(photoImage, 0, 0, 0);
                    g.drawImage(sceneImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(titleImage, 0, 0, 0);
                }
                if (animOffset > 0){
                    g.setClip(0, height / 2 - animOffset, width, 2 * animOffset);
                    g.drawImage(transImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(0, height / 2 - animOffset, width - 1, 2 * animOffset - 1);
                    // Refreshed each frame from the wrapped line count, and read by keyPressed to
                    // limit scrolling down. For example, 15 lines at 12 pixels give 180.
                    scrollLength = sceneTokens.length * FontRenderer.font2Spacing;
                    // Text starts 3 pixels below the top of the band (height/2 - listHeight) and
                    // moves up by scrollPos.
                    FontRenderer.drawStrings(g, sceneTokens, sceneTokens.length, FontRenderer.font2Glyphs, FontRenderer.font2Spacing, FontRenderer.font2Image, width / 2, height / 2 - listHeight + 3 - scrollPos, 1, true, false);
                    // The lower arrow shows while text remains below the visible window of 2 *
                    // (height / 3) pixels. With height 208 the window is 138, so 180 pixels of
                    // text allow scrolling while scrollPos is below 42.
                    if (scrollLength > ((height / 3) << 1) && scrollPos < scrollLength - ((height / 3) << 1)){
                        g.drawRegion(arrowsImage, 0, 0, 11, 11, 7, width - 12, height / 2 + height / 3 - bounce - 10, 0);
                    }
                    // The upper arrow follows canScrollUp, which keyPressed sets after a scroll
                    // down and clears at scrollPos 0.
                    if (canScrollUp){
                        g.drawRegion(arrowsImage, 0, 0, 11, 11, 4, width - 12, height / 2 - height / 3 + bounce, 0);
                    }
                }
                break;
            case 6:
                // Same as state 5, for the second text that run() wraps from langStrings[3][1].
                if (overlayOn){
                    g.drawImage(photoImage, 0, 0, 0);
                    g.drawImage(sceneImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(titleImage, 0, 0, 0);
                }
                if (animOffset > 0){
                    g.setClip(0, height / 2 - animOffset, width, 2 * animOffset);
                    g.drawImage(transImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(0, height / 2 - animOffset, width - 1, 2 * animOffset - 1);
                    scrollLength = sceneTokens.length * FontRenderer.font2Spacing;
                    FontRenderer.drawStrings(g, sceneTokens, sceneTokens.length, FontRenderer.font2Glyphs, FontRenderer.font2Spacing, FontRenderer.font2Image, width / 2, height / 2 - listHeight + 3 - scrollPos, 1, true, false);
                    if (scrollLength > ((height / 3) << 1) && scrollPos < scrollLength - ((height / 3) << 1)){
                        g.drawRegion(arrowsImage, 0, 0, 11, 11, 7, width - 12, height / 2 + height / 3 - bounce - 10, 0);
                    }
                    if (canScrollUp){
                        g.drawRegion(arrowsImage, 0, 0, 11, 11, 4, width - 12, height / 2 - height / 3 + bounce, 0);
                    }
                }
                break;
            case 7:
                if (overlayOn){
                    g.drawImage(photoImage, 0, 0, 0);
                    g.drawImage(sceneImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(titleImage, 0, 0, 0);
                }
                if (animOffset > 0){
                    g.setColor(255, 255, 255);
                    headerY = (5 * FontRenderer.font1Spacing) / 2;
                    g.setClip(0, height / 2 - animOffset, width, 2 * animOffset);
                    g.drawImage(transImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(0, 0, width, height);
                    g.drawRect(0, height / 2 - animOffset, width - 1, 2 * animOffset - 1);
                    // Three rows, with f as font1Spacing. Volume (langStrings[2][0] plus
                    // MusicPlayer.volumeLevel) sits at height/2 - 2f, the sound text at height/2 -
                    // f/2, and the back text langStrings[2][1] at height/2 + f.
                    FontRenderer.drawText(g, langStrings[2][0] + " " + Integer.toString(MusicPlayer.volumeLevel), FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - 2 * FontRenderer.font1Spacing, 1, true, true);
                    FontRenderer.drawText(g, langStrings[2][1], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 + FontRenderer.font1Spacing, 1, true, true);
                    if (soundOn){
                        FontRenderer.drawText(g, langStrings[2][2], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - FontRenderer.font1Spacing / 2, 1, true, true);
                    } else {
                        FontRenderer.drawText(g, langStrings[2][3], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - FontRenderer.font1Spacing / 2, 1, true, true);
                    }
                    // The highlight's grey level follows bounce at 20 per step, and its top moves
                    // up 1.5 * f per menuIndex. With f = 12, menuIndex 0, 1 and 2 put its top at
                    // height/2 + 10, - 8 and - 26, which covers the back, sound and volume rows.
                    g.setColor(bounce * 20, bounce * 20, bounce * 20);
                    g.drawRect(5, height / 2 + FontRenderer.font1Spacing - 2 - menuIndex * (FontRenderer.font1Spacing + FontRenderer.font1Spacing / 2), width - 10, FontRenderer.font1Spacing + 4);
                    g.drawRect(4, height / 2 + FontRenderer.font1Spacing - 1 - menuIndex * (FontRenderer.font1Spacing + FontRenderer.font1Spacing / 2), width - 8, FontRenderer.font1Spacing + 4);
                    // Only the sound and volume rows take LEFT and RIGHT, so only they get arrows.
                    if (menuIndex > 0){
                        g.setColor(0, 0, 0);
                        g.drawRegion(arrowsImage, 0, 0, 11, 11, 0, bounce + 5, height / 2 + FontRenderer.font1Spacing - (menuIndex * (FontRenderer.font1Spacing + FontRenderer.font1Spacing / 2)) + 3, 0);
                        g.drawRegion(arrowsImage, 0, 0, 11, 11, 3, width - bounce - 15, height / 2 + FontRenderer.font1Spacing - (menuIndex * (FontRenderer.font1Spacing + FontRenderer.font1Spacing / 2)) + 3, 0);
                    }
                }
                break;
            case 8:
                // Nothing is drawn while needLoad is set, so the scene fields are not drawn while
                // run() is still filling them.
                if (!needLoad){
                    // Every kind but 'A' shows a text box. The line shown is lineNumbers[2 *
                    // optionIndex + subStep], so option 1's prompt is lineNumbers[2] and its reply
                    // is lineNumbers[3].
                    if (sceneKind != 'A') {
                        g.setClip(0, 0, width, height);
                        g.drawImage(photoImage, 0, 0, 0);
                        g.drawImage(sceneImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                        // The box height comes from the wrapped line count of the text at width -
                        // 40, and the box is anchored to the bottom edge.
                        textHeight = FontRenderer.countLines(FontRenderer.font2Glyphs, FontRenderer.font2Spacing, scenarioLines[lineNumbers[2 * optionIndex + subStep]], 1, width - 40, false);
                        g.setColor(128, 0, 0);
                        // While several options are offered and no reply is shown, the box red
                        // pulses from 128 to 178 as pulse runs 0..5.
                        if (optionCount > 1 && subStep == 0){
                            g.setColor(128 + 10 * pulse, 0, 0);
                        }
                        g.fillRoundRect(0, height - (textHeight + 4), width - 1, textHeight + 2, 10, 10);
                        g.setColor(255, 255, 255);
                        g.drawRoundRect(0, height - (textHeight + 4), width - 1, textHeight + 2, 10, 10);
                        if (introPending){
                            FontRenderer.drawStrings(g, dialogs[0], dialogs[0].length, FontRenderer.font3Glyphs, FontRenderer.font3Spacing, FontRenderer.font3Image, width / 2, height / 2, 0, true, true);
                        }
                        FontRenderer.drawWrappedText(g, FontRenderer.font2Glyphs, FontRenderer.font2Spacing, FontRenderer.font2Image, scenarioLines[lineNumbers[2 * optionIndex + subStep]], width / 2, height - textHeight - 2, 1, width - 40, false, true);
                        // The option arrows, and the choice hint until it is dismissed, appear
                        // only for kinds D, C and G on a prompt with more than one option.
                        if (optionCount > 1 && subStep == 0 && (sceneKind == 'D' || sceneKind == 'C' || sceneKind == 'G')){
                            if (hintPending) {
                                FontRenderer.drawStrings(g, dialogs[1], dialogs[1].length, FontRenderer.font3Glyphs, FontRenderer.font3Spacing, FontRenderer.font3Image, width / 2, height / 2, 0, true, true);
                            }
                            g.drawRegion(arrowsImage, 0, 0, 11, 11, 0, 2 + pulse, height - (textHeight / 2) - 7, 0);
                            g.drawRegion(arrowsImage, 0, 0, 11, 11, 3, width - 13 - pulse, height - (textHeight / 2) - 7, 0);
                        }
                        // Face letter '@' means no face. Any other letter picks a facesImage cell
                        // counted from 'A', so 'C' draws cell 2 just above the box's left edge.
                        if (faceCodes[2 * optionIndex + subStep] != '@'){
                            drawClipped(g, facesImage, 3, height - (textHeight + 4) - 1 - facesImage.getHeight(), facesImage.getHeight(), facesImage.getHeight(), (faceCodes[2 * optionIndex + subStep] - 65) * facesImage.getHeight(), 0);
                        }
                    } else if (showTutorial){
                        g.setClip(0, 0, width, height);
                        g.drawImage(photoImage, 0, 0, 0);
                        g.drawImage(sceneImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                        FontRenderer.drawStrings(g, dialogs[2], dialogs[2].length, FontRenderer.font3Glyphs, FontRenderer.font3Spacing, FontRenderer.font3Image, width / 2, height / 2, 0, true, true);
                    } else {
                        g.setClip(0, 0, width, height);
                        g.drawImage(photoImage, 0, 0, 0);
                        g.drawImage(sceneImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                        // The overlay appears only for shotState 2 and 3, the two aiming steps.
                        // Its tick marks repeat every 7 pixels outward from the centre, to about
                        // half the scene image each way.
                        if (shotState > 1){
                            // camera viewfinder overlay
                            g.setColor(255, 255, 255);
                            g.drawRect(width / 2 - 7, height / 2 - 7, 14, 14);
                            g.drawRect(width / 2 - 15, height / 2 - 15, 30, 30);
                            for (int i = 0; i < sceneImage.getWidth() / 2 - 10; i += 7) {
                                g.fillRect(width / 2 + 7 + i, height / 2 - 4, 3, 8);
                                g.fillRect(width / 2 - 10 - i, height / 2 - 4, 3, 8);
                            }
                            for (int i = 0; i < sceneImage.getHeight() / 2 - 10; i += 7) {
                                g.fillRect(width / 2 - 4, height / 2 + 7 + i, 8, 3);
                                g.fillRect(width / 2 - 4, height / 2 - 10 - i, 8, 3);
                            }
                            g.setColor(255, 0, 0);
                            g.fillRect(width / 2 - sceneImage.getWidth() / 2, height / 2 + sceneImage.getHeight() / 2 - FontRenderer.font2Spacing, 5, 5);
                            FontRenderer.drawText(g, "REC", FontRenderer.font2Glyphs, FontRenderer.font2Image, width / 2 - sceneImage.getWidth() / 2 + 7, height / 2 + sceneImage.getHeight() / 2 - FontRenderer.font2Spacing, 1, true, false);
                        }
                        g.setColor(255, 0, 0);
                        // In step 2 a horizontal marker sits at width/2 - halfWidth + pulse, so it
                        // sweeps the scene image's width as pulse goes 0..2 * halfWidth.
                        if (shotState == 2){
                            g.fillRect(width / 2 - halfWidth + pulse, height / 2 - 4, 3, 8);
                        }
                        // In step 3 a vertical marker sweeps with the same halfWidth offset, while
                        // the step 2 marker stays drawn at shotX, where the key was pressed.
                        if (shotState == 3){
                            g.fillRect(width / 2 - 4, height / 2 - halfWidth + pulse, 8, 3);
                            g.fillRect(shotX, height / 2 - 4, 3, 8);
                        }
                        if (shotState < 2) {
                            // Steps 0 and 1 show lineNumbers[0] and [1] with faces faceCodes[0]
                            // and [1] before aiming starts; shotState itself is the index.
                            textHeight = FontRenderer.countLines(FontRenderer.font2Glyphs, FontRenderer.font2Spacing, scenarioLines[lineNumbers[shotState]], 1, width - 40, false);
                            g.setColor(128, 0, 0);
                            g.fillRoundRect(0, height - (textHeight + 4), width - 1, textHeight + 2, 10, 10);
                            g.setColor(255, 255, 255);
                            g.drawRoundRect(0, height - (textHeight + 4), width - 1, textHeight + 2, 10, 10);
                            FontRenderer.drawWrappedText(g, FontRenderer.font2Glyphs, FontRenderer.font2Spacing, FontRenderer.font2Image, scenarioLines[lineNumbers[shotState]], width / 2, height - textHeight - 2, 1, width - 40, false, true);
                            if (faceCodes[shotState] != '@'){
                                drawClipped(g, facesImage, 3, height - (textHeight + 4) - 1 - facesImage.getHeight(), facesImage.getHeight(), facesImage.getHeight(), (faceCodes[shotState] - 65) * facesImage.getHeight(), 0);
                            }
                        }
                    }
                }
                break;
            case 9:
                if (Config.projectCode.compareTo("se") == 0){
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, width, height);
                }
                // Language carousel in the state 2 layout, driven by menuOrderC. Cells 9..13 are
                // captioned with Config.languageLabels[0..4].
                g.drawImage(titleImage, 0, 0, 0);
                if (animOffset > 0){
                    g.setColor(255, 255, 255);
                    headerY = (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2;
                    g.setClip(0, height / 2 - animOffset, width, 2 * animOffset);
                    g.drawImage(transImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(0, height / 2 - animOffset, width - 1, 2 * animOffset - 1);
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        drawClipped(g, iconsAltImage, width / 2 - (iconsImage.getHeight() / 2) - 2 * iconsImage.getHeight() - 2 * itemSpacing + loopIndex * itemSpacing + loopIndex * iconsImage.getHeight() + scrollOffset + ((iconsImage.getHeight() - iconsAltImage.getHeight()) / 2), height / 2 - headerY + 3 + ((iconsImage.getHeight() - iconsAltImage.getHeight()) / 2), iconsAltImage.getHeight(), iconsAltImage.getHeight(), menuOrderC[loopIndex] * iconsAltImage.getHeight(), 0);
                    }
                    drawClipped(g, iconsImage, width / 2 - (iconsImage.getHeight() / 2) + scrollOffset, height / 2 - headerY + 3, iconsImage.getHeight(), iconsImage.getHeight(), menuOrderC[2] * iconsImage.getHeight(), 0);
                    g.drawRegion(arrowsImage, 0, 0, 11, 11, 0, 2 + bounce, height / 2 - headerY + iconsImage.getHeight() + FontRenderer.font1Spacing / 2, 0);
                    g.drawRegion(arrowsImage, 0, 0, 11, 11, 3, width - 13 - bounce, height / 2 - headerY + iconsImage.getHeight() + FontRenderer.font1Spacing / 2, 0);
                    if (menuOrderC[2] == 9){
                        FontRenderer.drawText(g, Config.languageLabels[0], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderC[2] == 10){
                        FontRenderer.drawText(g, Config.languageLabels[1], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderC[2] == 11){
                        FontRenderer.drawText(g, Config.languageLabels[2], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderC[2] == 12){
                        FontRenderer.drawText(g, Config.languageLabels[3], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    } else if (menuOrderC[2] == 13){
                        FontRenderer.drawText(g, Config.languageLabels[4], FontRenderer.font1Glyphs, FontRenderer.font1Image, width / 2, height / 2 - headerY + 5 + iconsImage.getHeight(), 1, true, true);
                    }
                }
                break;
            case 10:
                // Ending panel. It shows the line last selected in state 8 as one centred row over
                // the scene.
                g.drawImage(photoImage, 0, 0, 0);
                g.drawImage(sceneImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (animOffset > 0){
                    g.setClip(0, height / 2 - animOffset, width, 2 * animOffset);
                    g.drawImage(transImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(0, height / 2 - animOffset, width - 1, 2 * animOffset - 1);
                    scrollLength = 2 * FontRenderer.font2Spacing;
                    FontRenderer.drawText(g, scenarioLines[lineNumbers[2 * optionIndex + subStep]], FontRenderer.font2Glyphs, FontRenderer.font2Image, width / 2, height / 2 - FontRenderer.font2Spacing / 2, 1, true, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds langStrings from lang_<region>.txt. Each line is <group>.<index>.<text> with a
     * one-digit group and index, so "1.3.Text" sets langStrings[1][3] to "Text". Lines of four
     * characters or fewer are skipped, and CR characters are dropped, so CRLF files parse the
     * same. If readText throws an IOException, fileText stays empty and every entry stays null.
     */
    private void loadLanguage(){
        // New arrays on every call, so loading again after a region change replaces all earlier
        // texts.
        langStrings[0] = new String[2];
        langStrings[1] = new String[8];
        langStrings[2] = new String[4];
        langStrings[3] = new String[2];
        langStrings[4] = new String[3];
        fileText = "";
        lineBuf = "";
        try {
            fileText = readText("/lang_" + Config.region + ".txt") + "\n"; // the last line may lack its own LF
        } catch (IOException ex){
            ex.printStackTrace();
        }
        // each line: "<group>.<index>.<text>"
        for (int i = 0; i < fileText.length(); i++) {
            if (fileText.charAt(i) == '\n') {
                if (lineBuf.length() > 4) {
                    // Only characters 0 and 2 are read as numbers; the separators at 1 and 3 are
                    // not checked.
                    langStrings[Integer.parseInt(lineBuf.substring(0, 1))][Integer.parseInt(lineBuf.substring(2, 3))] = lineBuf.substring(4);
                }
                lineBuf = "";
                continue;
            }
            if (fileText.charAt(i) != '\r'){
                lineBuf = lineBuf + fileText.charAt(i);
            }
        }
        fileText = "";
        lineBuf = "";
        System.gc();
    }

    /**
     * Reads scenario.txt, holding it briefly in lineBuf, and passes it to parseScenario, which
     * fills labels and choices and sizes scenarioLines. It then splits scenario_<region>.txt by LF
     * into scenarioLines. parseScenario must run first because it allocates scenarioLines; any
     * exception it throws is swallowed.
     */
    private void loadScenario(){
        fileText = "";
        lineBuf = "";
        int lineIdx = 0;
        try {
            lineBuf = readText("/scenario.txt");
            fileText = readText("/scenario_" + Config.region + ".txt");
        } catch (IOException ex){
            ex.printStackTrace();
        }
        try {
            parseScenario(lineBuf);
            lineBuf = "";
        } catch (Exception ex){
        }
        lineBuf = " ";
        lineBuf = "";
        for (int i = 0; i < fileText.length(); i++) {
            if (fileText.charAt(i) == '\n'){
                // The leading space added here is part of every " (-)" comparison elsewhere.
                scenarioLines[lineIdx] = " " + lineBuf;
                lineIdx++;
                lineBuf = "";
            } else {
                lineBuf = lineBuf + fileText.charAt(i);
            }
        }
        if (lineBuf.length() > 0){ // the last line had no LF of its own
            scenarioLines[lineIdx] = " " + lineBuf;
        }
        // The buffers are dropped so the file text can be collected. Both loaders reassign them
        // before use.
        fileText = null;
        lineBuf = null;
        System.gc();
    }

    // "#" separated: scene count, line count, then one label per scene
    private void parseScenario(String data){
        int scanPos = 0;
        int openIdx = 1;
        int closeIdx;
        int zone = 0;
        while (scanPos > -1) {
            scanPos = data.indexOf("#", scanPos);
            if (scanPos >= 0){
                closeIdx = data.indexOf("#", scanPos + 1);
                if (closeIdx < 0){
                    closeIdx = data.length();
                }
                // The zone tests run from high to low so that a field which advances zone is not
                // handled again by a later test in the same pass. If the zone 0 test came first,
                // the scene count would also be read as the line count.
                if (zone > 1){
                    labels[openIdx] = data.substring(scanPos + 1, closeIdx);
                    openIdx++;
                }
                if (zone == 1){
                    lineCount = Integer.parseInt(data.substring(scanPos + 1, closeIdx));
                    labels = new String[sceneCount + 1];
                    labels[0] = Integer.toString(sceneCount);
                    choices = new int[sceneCount + 1];
                    scenarioLines = new String[lineCount + 1];
                    zone++;
                }
                if (zone == 0){
                    sceneCount = Integer.parseInt(data.substring(scanPos + 1, closeIdx));
                    zone++;
                }
                // Stepping past this '#' makes the next indexOf find the following separator. The
                // loop ends when indexOf returns -1.
                if (scanPos > -1){
                    scanPos++;
                }
            }
        }
    }

    /**
     * Splits a scene label on '_' into the shared sceneTokens array and returns it. The prepended
     * '_' lets the first token be found like the others, so "4_B_D_0_1_AB_5_10_11" yields 4, B, D,
     * 0, 1, AB, 5, 10, 11. Two adjacent underscores give an empty token, and slots past the last
     * token are left untouched.
     */
    private static String[] splitTokens(String input){
        int searchPos = 0;
        int tokenIdx = 0;
        int closeIdx;
        String work = "_" + input;
        while (searchPos > -1) {
            searchPos = work.indexOf("_", searchPos);
            if (searchPos >= 0){
                closeIdx = work.indexOf("_", searchPos + 1);
                if (closeIdx < 0){
                    closeIdx = work.length();
                }
                sceneTokens[tokenIdx] = work.substring(searchPos + 1, closeIdx);
                tokenIdx++;
                if (searchPos > -1){
                    searchPos++;
                }
            }
        }
        return sceneTokens;
    }

    /**
     * Reads a whole resource as UTF-8 text through readChars in chunks of 2000 characters. A full
     * chunk means more may follow, and a short chunk is the last. Any exception while reading is
     * swallowed and the text read so far is kept. A leading byte order mark, in either of the two
     * forms checked, is then removed.
     */
    private String readText(String resourcePath) throws IOException{
        resourceStream = getClass().getResourceAsStream(resourcePath);
        resourceText = new String();
        char[] buf = new char[2000];
        int n = 0;
        try {
            // A file of exactly 2000 characters gives one full chunk and then a zero-length read
            // that appends nothing.
            while ((n = readChars(buf, 0, 2000)) == 2000) {
                resourceText = resourceText.concat(new String(buf, 0, n));
            }
            resourceText = resourceText.concat(new String(buf, 0, n));
        } catch (Exception ex){
        }
        // strip a leading byte order mark
        if (resourceText.indexOf("\u00ef\u00bb\u00bf") == 0 || resourceText.indexOf(15711167) == 0){
            resourceText = resourceText.substring(3, resourceText.length());
        }
        if (resourceText.indexOf(65279) == 0){
            resourceText = resourceText.substring(1, resourceText.length());
        }
        // The stream field is closed before returning, so the next readText opens its own stream.
        resourceStream.close();
        return resourceText;
    }

    // decodes up to n UTF-8 characters from the resource stream
    private int readChars(char[] buf, int off, int n) throws IOException{
        // Returns the number of characters stored, which is fewer than n only at end of stream.
        // The lead byte picks the length: below 128 one byte, below 224 two bytes (5 + 6 bits),
        // otherwise three bytes (4 + 6 + 6 bits). For bytes 195 and 169, (195 & 31) << 6 = 192 and
        // 169 & 63 = 41, which gives character 233, 'é'.
        int count = 0;
        int b = 0;
        while (n > 0) {
            b = resourceStream.read();
            if (b < 0) {
                return count;
            }
            if (b < 128) {
                buf[off] = (char) b;
            } else if (b < 224) {
                buf[off] = (char) (((b & 31) << 6) | (resourceStream.read() & 63));
            } else {
                buf[off] = (char) (((b & 15) << 12) | ((resourceStream.read() & 63) << 6) | (resourceStream.read() & 63));
            }
            count++;
            off++;
            n--;
        }
        return count;
    }

    /**
     * Each loop pass handles the current state once, and the sleeps inside the states pace the
     * loop. After game.main_game_running is cleared, the loop ends, music is stopped and released,
     * and the MIDlet exits.
     */
    public final void run(){
        while (game.main_game_running){
            switch (state){
                case 0:
                    // The logo is painted first. Then every shared image and the three fonts load;
                    // each failure is only printed and leaves that image null.
                    repaint();
                    // Which backdrop file is loaded depends on game.alphaLevels being above 2.
                    if (game.alphaLevels > 2){
                        try {
                            transImage = Image.createImage("/trans.png");
                        } catch (IOException ex){
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            transImage = Image.createImage("/transpwt.png");
                        } catch (IOException ex){
                            ex.printStackTrace();
                        }
                    }
                    try {
                        titleImage = Image.createImage("/title.png");
                    } catch (IOException ex){
                        ex.printStackTrace();
                    }
                    try {
                        iconsImage = Image.createImage("/icons_main" + Config.iconsSuffix + ".png");
                    } catch (IOException ex){
                        ex.printStackTrace();
                    }
                    try {
                        iconsAltImage = Image.createImage("/icons_main" + Config.iconsSuffix + "a.png");
                    } catch (IOException ex){
                        ex.printStackTrace();
                    }
                    try {
                        arrowsImage = Image.createImage("/arrows.png");
                    } catch (IOException ex){
                        ex.printStackTrace();
                    }
                    try {
                        photoImage = Image.createImage("/photo.png");
                    } catch (IOException ex){
                        ex.printStackTrace();
                    }
                    try {
                        facesImage = Image.createImage("/faces" + Config.facesSuffix + ".png");
                    } catch (IOException ex){
                        ex.printStackTrace();
                    }
                    try {
                        new FontRenderer(Config.font1Name, Config.font2Name, Config.font3Name);
                    } catch (IOException ex){
                        ex.printStackTrace();
                        System.out.println("fonts resur false");
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex){
                        ex.printStackTrace();
                    }
                    // Region "eu" first asks for a language in state 9, which then sets
                    // Config.region. Any other region goes straight to loading.
                    if (Config.region.compareTo("eu") == 0){
                        state = 9;
                    } else {
                        state = 1;
                    }
                    break;
                case 1:
                    // The loading pass runs while animOffset is below 75: 20 from the constructor,
                    // or below zero after state 9 closes. Each stage raises animOffset and
                    // repaints, which advances the progress bar in paint. After that, each pass
                    // only blinks the prompt every 500 ms until a key moves to state 4.
                    if (animOffset < 75){
                        repaint();
                        canScrollUp = false;
                        loadLanguage();
                        animOffset = 50;
                        repaint();
                        loadScenario();
                        animOffset = 60;
                        repaint();
                        // Hint texts are wrapped once, to width - 20. This needs loadLanguage to
                        // have run.
                        dialogs[0] = FontRenderer.wrapText(FontRenderer.font3Glyphs, langStrings[4][0], width - 20, 1);
                        dialogs[1] = FontRenderer.wrapText(FontRenderer.font3Glyphs, langStrings[4][1], width - 20, 1);
                        dialogs[2] = FontRenderer.wrapText(FontRenderer.font3Glyphs, langStrings[4][2], width - 20, 1);
                        try {
                            new MusicPlayer(this);
                        } catch (IOException ex){
                            ex.printStackTrace();
                        } catch (MediaException ex){
                            ex.printStackTrace();
                        }
                        animOffset = 80;
                        repaint();
                    } else {
                        try {
                            Thread.sleep(500);
                            blinkOn = !blinkOn;
                            repaint();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    // Main carousel pass: open or close the band, step any rotation, then bounce
                    // the arrows. itemSpacing is recomputed as (width - 3h) / 3, for example (176
                    // - 72) / 3 = 34 with 24-pixel icons.
                    itemSpacing = (width - 3 * iconsImage.getHeight()) / 3;
                    // Opening raises animOffset by Config.panelStep per frame, clamped to the open
                    // height (h + font1Spacing + 10) / 2, which is 23 for h = 24 and 12-pixel
                    // rows. animating stays true until that height is reached.
                    if (slideForward && animOffset <= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                        if (animOffset + Config.panelStep > (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            animOffset = (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2;
                        } else {
                            animOffset += Config.panelStep;
                        }
                        if (animOffset > (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            animOffset = (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2;
                        }
                        if (animOffset < (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                                animating = true;
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            animating = false;
                        }
                    } else if (!slideForward && animOffset >= 0){
                        animOffset -= Config.panelStep;
                        try {
                            Thread.sleep(Config.frameDelay);
                            repaint();
                            animating = true;
                        } catch (InterruptedException ex){
                            ex.printStackTrace();
                        }
                        // Cell 1 ends the game. The break leaves only the switch, and the while
                        // test then sees main_game_running cleared.
                        if (animOffset < 0 && menuOrderA[2] == 1){
                            game.main_game_running = false;
                            animating = false;
                            break;
                        } else if (animOffset < 0 && menuOrderA[2] == 0){
                            menuOrderB[0] = 3;
                            menuOrderB[1] = 5;
                            menuOrderB[2] = 6;
                            menuOrderB[3] = 4;
                            menuOrderB[4] = 2;
                            for (int i = 0; i <= Integer.parseInt(labels[0]); i++) {
                                choices[i] = 0;
                            }
                            imageCode = 'B';
                            lastImageCode = 'D';
                            animOffset = 0;
                            overlayOn = true;
                            animating = false;
                            state = 8;
                            repaint();
                        } else if (animOffset < 0 && menuOrderA[2] == 2){
                            animOffset = 0;
                            state = 5;
                            blinkOn = true;
                            scrollPos = 0;
                            animating = false;
                            slideForward = true;
                        } else if (animOffset < 0 && menuOrderA[2] == 3){
                            animOffset = 0;
                            blinkOn = true;
                            state = 6;
                            scrollPos = 0;
                            animating = false;
                            slideForward = true;
                        } else if (animOffset < 0 && menuOrderA[2] == 4){
                            animOffset = 0;
                            menuIndex = 0;
                            animating = false;
                            state = 7;
                            slideForward = true;
                        }
                    }
                    // LEFT starts scrollingUp. scrollOffset grows by panelStep + turnStep per
                    // frame up to one slot (itemSpacing + h). Then the order rotates right by one,
                    // so {3,1,0,4,2} becomes {2,3,1,0,4}, and scrollOffset returns to 0, so the
                    // item that slid into the centre is drawn there at rest.
                    if (scrollingUp){
                        if (scrollOffset < itemSpacing + iconsImage.getHeight()){
                            if ((scrollOffset + Config.panelStep + Config.turnStep) > itemSpacing + iconsImage.getHeight()) {
                                scrollOffset = itemSpacing + iconsImage.getHeight();
                            } else {
                                scrollOffset += Config.panelStep + Config.turnStep;
                            }
                        } else {
                            scrollingUp = false;
                            for (loopIndex = 1; loopIndex < 5; ++loopIndex){
                                tempOrder[loopIndex] = menuOrderA[loopIndex - 1];
                            }
                            tempOrder[0] = menuOrderA[4];
                            for (loopIndex = 0; loopIndex <= 4; ++loopIndex){
                                menuOrderA[loopIndex] = tempOrder[loopIndex];
                            }
                            scrollOffset = 0;
                            scrolling = false;
                        }
                    }
                    // RIGHT works the same way the other direction: scrollOffset falls to minus
                    // one slot and the order rotates left, so {3,1,0,4,2} becomes {1,0,4,2,3}.
                    if (scrollingDown){
                        if (scrollOffset > -itemSpacing - iconsImage.getHeight()){
                            if ((scrollOffset - Config.panelStep - Config.turnStep) < -itemSpacing - iconsImage.getHeight()){
                                scrollOffset = -itemSpacing - iconsImage.getHeight();
                            } else {
                                scrollOffset -= Config.panelStep + Config.turnStep;
                            }
                        } else {
                            scrollingDown = false;
                            for (loopIndex = 1; loopIndex < 5; ++loopIndex){
                                tempOrder[loopIndex - 1] = menuOrderA[loopIndex];
                            }
                            tempOrder[4] = menuOrderA[0];
                            for (loopIndex = 0; loopIndex <= 4; ++loopIndex){
                                menuOrderA[loopIndex] = tempOrder[loopIndex];
                            }
                            scrollOffset = 0;
                            scrolling = false;
                        }
                    }
                    // During a rotation this sleep is the only pacing, because the bounce branches
                    // below skip their sleep while scrolling.
                    if (scrolling){
                        try {
                            Thread.sleep(Config.frameDelay);
                            repaint();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The arrow bounce walks bounce from 0 up to Config.bounceHeight and back
                    // down. It repaints only while the band is fully open and no rotation is
                    // running.
                    if (bounceUp){
                        bounce++;
                        if (!scrolling && animOffset >= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (bounce >= Config.bounceHeight){
                        bounceUp = false;
                    }
                    if (!bounceUp){
                        bounce--;
                        if (!scrolling && animOffset >= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (bounce <= 0){
                        bounceUp = true;
                    }
                    break;
                case 3:
                    // In-game carousel. It uses the same open, close, rotate and bounce steps as
                    // state 2, on menuOrderB, with the itemSpacing state 2 last computed.
                    if (slideForward && animOffset <= (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2){
                        if (animOffset + Config.panelStep > (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2){
                            animOffset = (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2;
                        } else {
                            animOffset += Config.panelStep;
                        }
                        if (animOffset > (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2){
                            animOffset = (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2;
                        }
                        if (animOffset < (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                                animating = true;
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            animating = false;
                        }
                    } else if (!slideForward && animOffset >= 0){
                        animOffset -= Config.panelStep;
                        try {
                            Thread.sleep(Config.frameDelay);
                            repaint();
                        } catch (InterruptedException ex){
                            ex.printStackTrace();
                        }
                        animating = true;
                        // Cell 5 returns to the main carousel. It sets sceneId to 1 and needLoad,
                        // so the next story starts from scene 1 and parses it again.
                        if (animOffset < 0 && menuOrderB[2] == 5){
                            state = 2;
                            animOffset = 0;
                            sceneId = 1;
                            animating = false;
                            needLoad = true;
                            overlayOn = false;
                            slideForward = true;
                        } else if (animOffset < 0 && menuOrderB[2] == 6){
                            state = 8;
                            animOffset = 0;
                            animating = false;
                            repaint();
                            break;
                        } else if (animOffset < 0 && menuOrderB[2] == 2){
                            state = 5;
                            blinkOn = true;
                            animOffset = 0;
                            scrollPos = 0;
                            animating = false;
                            slideForward = true;
                        } else if (animOffset < 0 && menuOrderB[2] == 3){
                            state = 6;
                            blinkOn = true;
                            animOffset = 0;
                            scrollPos = 0;
                            animating = false;
                            slideForward = true;
                        } else if (animOffset < 0 && menuOrderB[2] == 4){
                            menuIndex = 0;
                            state = 7;
                            animOffset = 0;
                            animating = false;
                            slideForward = true;
                        }
                    }
                    if (scrollingUp){
                        if (scrollOffset < itemSpacing + iconsImage.getHeight()){
                            if ((scrollOffset + Config.panelStep + Config.turnStep) > itemSpacing + iconsImage.getHeight()){
                                scrollOffset = itemSpacing + iconsImage.getHeight();
                            } else {
                                scrollOffset += Config.panelStep + Config.turnStep;
                            }
                        } else {
                            scrollingUp = false;
                            for (loopIndex = 1; loopIndex < 5; ++loopIndex){
                                tempOrder[loopIndex] = menuOrderB[loopIndex - 1];
                            }
                            tempOrder[0] = menuOrderB[4];
                            for (loopIndex = 0; loopIndex <= 4; ++loopIndex){
                                menuOrderB[loopIndex] = tempOrder[loopIndex];
                            }
                            scrollOffset = 0;
                            scrolling = false;
                        }
                    }
                    if (scrollingDown){
                        if (scrollOffset > -itemSpacing - iconsImage.getHeight()){
                            if ((scrollOffset - Config.panelStep - Config.turnStep) < -itemSpacing - iconsImage.getHeight()){
                                scrollOffset = -itemSpacing - iconsImage.getHeight();
                            } else {
                                scrollOffset -= Config.panelStep + Config.turnStep;
                            }
                        } else {
                            scrollingDown = false;
                            for (loopIndex = 1; loopIndex < 5; ++loopIndex){
                                tempOrder[loopIndex - 1] = menuOrderB[loopIndex];
                            }
                            tempOrder[4] = menuOrderB[0];
                            for (loopIndex = 0; loopIndex <= 4; ++loopIndex){
                                menuOrderB[loopIndex] = tempOrder[loopIndex];
                            }
                            scrollOffset = 0;
                            scrolling = false;
                        }
                    }
                    if (scrolling){
                        try {
                            Thread.sleep(Config.frameDelay);
                            repaint();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bounceUp){
                        bounce++;
                        if (!scrolling && animOffset >= (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (bounce >= Config.bounceHeight){
                        bounceUp = false;
                    }
                    if (!bounceUp){
                        bounce--;
                        if (!scrolling && animOffset >= (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (bounce <= 0){
                        bounceUp = true;
                    }
                    break;
                case 4:
                    // Sound prompt. It opens like state 2, and on close it always goes to the main
                    // carousel.
                    if (slideForward && animOffset <= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                        if (animOffset + Config.panelStep > (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            animOffset = (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2;
                        } else {
                            animOffset += Config.panelStep;
                        }
                        if (animOffset > (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            animOffset = (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2;
                        }
                        if (animOffset < (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                                animating = true;
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            animating = false;
                        }
                    } else if (!slideForward && animOffset >= 0){
                        animOffset -= Config.panelStep;
                        try {
                            Thread.sleep(Config.frameDelay);
                            repaint();
                            animating = true;
                        } catch (InterruptedException ex){
                            ex.printStackTrace();
                        }
                        if (animOffset < 0){
                            slideForward = true;
                            animating = false;
                            animOffset = 0;
                            state = 2;
                        }
                    }
                    if (scrolling){
                        try {
                            Thread.sleep(Config.frameDelay);
                            repaint();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bounceUp){
                        bounce++;
                        if (!scrolling && animOffset >= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (bounce >= Config.bounceHeight){
                        bounceUp = false;
                    }
                    if (!bounceUp){
                        bounce--;
                        if (!scrolling && animOffset >= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (bounce <= 0){
                        bounceUp = true;
                    }
                    break;
                case 5:
                    // On the first pass after entry (blinkOn set), langStrings[3][0] is wrapped to
                    // width - 40 into sceneTokens, replacing any scene tokens. State 8 allocates a
                    // fresh array before its next parse.
                    if (blinkOn){
                        sceneTokens = null;
                        sceneTokens = FontRenderer.wrapText(FontRenderer.font2Glyphs, langStrings[3][0], width - 40, 1);
                        blinkOn = false;
                    }
                    // A listHeight of 0 means not yet measured. The band's half-height is then
                    // half the text height, capped at height / 3: 8 lines of 12 pixels give 48,
                    // below the cap of 69 for height 208. Closing resets it to 0 for the next
                    // panel.
                    if (listHeight == 0) {
                        listHeight = height / 3;
                        if (((sceneTokens.length * FontRenderer.font2Spacing) / 2) < (height / 3)) {
                            listHeight = (sceneTokens.length * FontRenderer.font2Spacing) / 2;
                        }
                    }
                    // During opening, each pass breaks out after one frame, so the bounce below
                    // starts only once the band is fully open. Frames run at half of
                    // Config.frameDelay.
                    if (slideForward && animOffset < listHeight){
                        if (animOffset + Config.panelStep > listHeight){
                            animOffset = listHeight;
                        } else {
                            animOffset += Config.panelStep;
                        }
                        if (animOffset > listHeight){
                            animOffset = listHeight;
                        }
                        try {
                            repaint();
                            Thread.sleep(Config.frameDelay / 2);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        animating = true;
                        break;
                    }
                    // Landing exactly on 0 neither continues nor finishes the close. The next pass
                    // subtracts again and drops below zero.
                    if (!slideForward && animOffset >= 0) {
                        animOffset -= Config.panelStep;
                        try {
                            repaint();
                            Thread.sleep(Config.frameDelay / 2);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (animOffset > 0) {
                            animating = true;
                            break;
                        }
                        if (animOffset < 0) {
                            slideForward = true;
                            animOffset = 0;
                            listHeight = 0;
                            // Returns to the in-game carousel when a story is under way, otherwise
                            // to the main one.
                            if (overlayOn) {
                                state = 3;
                            } else {
                                state = 2;
                            }
                        }
                    }
                    // Here the bounce stops at 5, always repaints, and runs at twice frameDelay.
                    animating = false;
                    if (bounceUp){
                        bounce++;
                        try {
                            repaint();
                            Thread.sleep(2 * Config.frameDelay);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bounce >= 5){
                        bounceUp = false;
                    }
                    if (!bounceUp){
                        bounce--;
                        try {
                            repaint();
                            Thread.sleep(2 * Config.frameDelay);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bounce <= 0){
                        bounceUp = true;
                    }
                    break;
                case 6:
                    // Same as state 5, for langStrings[3][1].
                    if (blinkOn){
                        sceneTokens = null;
                        sceneTokens = FontRenderer.wrapText(FontRenderer.font2Glyphs, langStrings[3][1], width - 40, 1);
                        blinkOn = false;
                    }
                    if (listHeight == 0){
                        listHeight = height / 3;
                        if ((sceneTokens.length * FontRenderer.font2Spacing) / 2 < (height / 3)){
                            listHeight = (sceneTokens.length * FontRenderer.font2Spacing) / 2;
                        }
                    }
                    if (slideForward && animOffset < listHeight){
                        if (animOffset + Config.panelStep > listHeight){
                            animOffset = listHeight;
                        } else {
                            animOffset += Config.panelStep;
                        }
                        if (animOffset > listHeight){
                            animOffset = listHeight;
                        }
                        try {
                            Thread.sleep(Config.frameDelay / 2);
                            repaint();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        animating = true;
                        break;
                    }
                    if (!slideForward && animOffset >= 0) {
                        animOffset -= Config.panelStep;
                        try {
                            Thread.sleep(Config.frameDelay / 2);
                            repaint();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (animOffset > 0) {
                            animating = true;
                            break;
                        }
                        if (animOffset < 0) {
                            animOffset = 0;
                            slideForward = true;
                            listHeight = 0;
                            if (overlayOn) {
                                state = 3;
                            } else {
                                state = 2;
                            }
                            animating = false;
                            break;
                        }
                    }
                    animating = false;
                    if (bounceUp){
                        bounce++;
                        try {
                            Thread.sleep(2 * Config.frameDelay);
                            repaint();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bounce >= 5){
                        bounceUp = false;
                    }
                    if (!bounceUp){
                        bounce--;
                        try {
                            Thread.sleep(2 * Config.frameDelay);
                            repaint();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bounce <= 0){
                        bounceUp = true;
                    }
                    break;
                case 7:
                    // The options panel opens to a half-height of 2.5 rows, 5 * font1Spacing / 2,
                    // which is 30 for 12-pixel rows. On close it returns to the carousel chosen by
                    // overlayOn.
                    if (slideForward && animOffset <= (5 * FontRenderer.font1Spacing) / 2){
                        if (animOffset + Config.panelStep > (5 * FontRenderer.font1Spacing) / 2){
                            animOffset = (5 * FontRenderer.font1Spacing) / 2;
                        } else {
                            animOffset += Config.panelStep;
                        }
                        if (animOffset > (5 * FontRenderer.font1Spacing) / 2){
                            animOffset = (5 * FontRenderer.font1Spacing) / 2;
                        }
                        if (animOffset < (5 * FontRenderer.font1Spacing) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                                animating = true;
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            animating = false;
                        }
                    } else if (!slideForward && animOffset >= 0){
                        animOffset -= Config.panelStep;
                        try {
                            Thread.sleep(Config.frameDelay);
                            repaint();
                            animating = true;
                        } catch (InterruptedException ex){
                            ex.printStackTrace();
                        }
                        if (animOffset < 0){
                            slideForward = true;
                            animOffset = 0;
                            animating = false;
                            if (overlayOn) {
                                state = 3;
                            } else {
                                state = 2;
                            }
                        }
                    }
                    if (scrolling){
                        try {
                            Thread.sleep(Config.frameDelay);
                            repaint();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bounceUp){
                        bounce++;
                        if (!scrolling && animOffset >= (5 * FontRenderer.font1Spacing) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (bounce >= Config.bounceHeight){
                        bounceUp = false;
                    }
                    if (!bounceUp){
                        bounce--;
                        if (!scrolling && animOffset >= (5 * FontRenderer.font1Spacing) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (bounce <= 0){
                        bounceUp = true;
                    }
                    break;
                case 8:
                    // Scene player. While needLoad is set, labels[sceneId] is split and decoded;
                    // otherwise the pass only animates the option pulse or the aiming marker.
                    if (needLoad){
                        // load the next scene from its label
                        sceneTokens = new String[25];
                        pulse = 0;
                        try {
                            System.out.println(labels[sceneId]);
                            splitTokens(labels[sceneId]);
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                        subStep = 0;
                        optionIndex = 0;
                        // sceneId is re-read from the record's own first token.
                        sceneId = Integer.parseInt(sceneTokens[0]);
                        imageCode = sceneTokens[1].charAt(0);
                        sceneKind = sceneTokens[2].charAt(0);
                        // A kind 'A' scene records its id so that later jump targets written as %
                        // return to it.
                        if (sceneKind == 'A'){
                            shootingScene = sceneId;
                        }
                        decidingScene = Integer.parseInt(sceneTokens[3]);
                        optionCount = Integer.parseInt(sceneTokens[4]);
                        // An image is loaded only for kinds D, C and R, only when the code changes
                        // and is not %. Kinds other than these and 'A' keep the previous image.
                        // The old image is dropped and collected first, and halfWidth follows the
                        // new width.
                        if ((sceneKind == 'D' || sceneKind == 'C' || sceneKind == 'R') && imageCode != lastImageCode){
                            if (sceneKind != 'F' && imageCode != '%'){
                                sceneImage = null;
                                System.gc();
                                try {
                                    sceneImage = Image.createImage("/obr" + imageCode + ".png");
                                    halfWidth = sceneImage.getWidth() / 2;
                                } catch (IOException ex){
                                    ex.printStackTrace();
                                }
                                lastImageCode = imageCode;
                            }
                        }
                        // Worked case with n = 2: token 5 "AB@C", tokens 6 and 7 "7" and "%", then
                        // "10" "11" "12" "13". This gives faceCodes A, B, @, C, jumpTargets 7 and
                        // shootingScene, and lineNumbers 10, 11, 12, 13.
                        for (int i = 0; i < optionCount; i++) {
                            faceCodes[i * 2] = sceneTokens[5].charAt(i * 2);
                            faceCodes[i * 2 + 1] = sceneTokens[5].charAt(i * 2 + 1);
                            if (sceneTokens[i + 6].compareTo("%") == 0){
                                jumpTargets[i] = shootingScene;
                            } else {
                                jumpTargets[i] = Integer.parseInt(sceneTokens[i + 6]);
                            }
                            lineNumbers[i * 2] = Integer.parseInt(sceneTokens[6 + optionCount + i * 2]);
                            lineNumbers[i * 2 + 1] = Integer.parseInt(sceneTokens[6 + optionCount + i * 2 + 1]);
                        }
                        // A kind 'D' scene whose first prompt line is (-) is passed through. It is
                        // marked visited, and the next pass loads jumpTargets[0] without drawing
                        // it.
                        if (sceneKind == 'D' && scenarioLines[lineNumbers[0]].compareTo(" (-)") == 0){
                            if (choices[sceneId] == 0){
                                choices[sceneId]++;
                            }
                            sceneId = jumpTargets[0];
                            needLoad = true;
                            break;
                        } else if (sceneKind == 'A'){
                            if (imageCode != lastImageCode && imageCode != '%'){
                                sceneImage = null;
                                try {
                                    sceneImage = Image.createImage("/obr" + imageCode + ".png");
                                    halfWidth = sceneImage.getWidth() / 2;
                                } catch (IOException ex){
                                    ex.printStackTrace();
                                }
                                lastImageCode = imageCode;
                            }
                            shotState = 0;
                            firstHit = false;
                            secondHit = false;
                            if (scenarioLines[lineNumbers[0]].compareTo(" (-)") == 0){
                                shotState = 1;
                            }
                            if (scenarioLines[lineNumbers[1]].compareTo(" (-)") == 0){
                                shotState = 2;
                            }
                        } else if (sceneKind == 'R'){
                            if (choices[sceneId] == 0){
                                choices[sceneId]++;
                            }
                            optionIndex = choices[decidingScene];
                            if (scenarioLines[lineNumbers[2 * optionIndex + subStep]].compareTo(" (-)") == 0){
                                sceneId = jumpTargets[choices[decidingScene]];
                                System.out.println("Sprawdzam klatke: " + labels[decidingScene]);
                                System.out.println("W klatce wynik: " + choices[decidingScene]);
                                break;
                            }
                        }
                        // Marks the scene visited unless an earlier pick is already stored.
                        if (choices[sceneId] == 0){
                            choices[sceneId]++;
                        }
                        // Kind 'V' shows a different option on each visit. The first visit shows
                        // option 0 and stores 2, the second shows option 1 and stores 3, and every
                        // later visit shows option 2.
                        if (sceneKind == 'V'){
                            optionIndex = choices[sceneId] - 1;
                            System.out.println("aktualny wybor: " + optionIndex);
                            if (choices[sceneId] < 3){
                                choices[sceneId]++;
                            }
                        }
                        // Clearing needLoad lets paint draw the scene and keyPressed act on it.
                        needLoad = false;
                        System.gc();
                        repaint();
                    }
                    // Aiming ends at shotState 4. Two hits lead to jumpTargets[0]; anything else
                    // leads to jumpTargets[1].
                    if (sceneKind == 'A' && shotState >= 4){
                        if (firstHit && secondHit){
                            sceneId = jumpTargets[0];
                            needLoad = true;
                            state = 8;
                            shotState = 0;
                            repaint();
                        } else {
                            sceneId = jumpTargets[1];
                            needLoad = true;
                            state = 8;
                            shotState = 0;
                            repaint();
                            break;
                        }
                    } else if (sceneKind == 'A' && shotState > 1 && shotState < 4){
                        if (bounceUp){
                            pulse += Config.aimStep;
                            try {
                                Thread.sleep(Config.aimDelay);
                                repaint(width / 2 - (sceneImage.getWidth() / 2), height / 2 - (sceneImage.getHeight() / 2), sceneImage.getWidth(), sceneImage.getHeight());
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (pulse >= halfWidth << 1){
                            bounceUp = false;
                        }
                        if (!bounceUp){
                            pulse -= Config.aimStep;
                            try {
                                Thread.sleep(Config.aimDelay);
                                repaint(width / 2 - (sceneImage.getWidth() / 2), height / 2 - (sceneImage.getHeight() / 2), sceneImage.getWidth(), sceneImage.getHeight());
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (pulse <= 0){
                            bounceUp = true;
                        }
                    }
                    // With several options on a kind D, C or G prompt, pulse runs 0..5 and back
                    // every 2 * frameDelay, which drives the box colour and arrow offsets in
                    // paint.
                    if (optionCount > 1 && (sceneKind == 'D' || sceneKind == 'C' || sceneKind == 'G') && subStep == 0){
                        if (bounceUp){
                            pulse++;
                            try {
                                Thread.sleep(Config.frameDelay << 1);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (pulse >= 5){
                            bounceUp = false;
                        }
                        if (!bounceUp){
                            pulse--;
                            try {
                                Thread.sleep(Config.frameDelay << 1);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (pulse <= 0){
                            bounceUp = true;
                        }
                    }
                    break;
                case 9:
                    // Language carousel, with the same open, rotate and bounce steps as state 2 on
                    // menuOrderC. Closing on cells 9..13 sets Config.region to en, sp, fr, it or
                    // de and enters state 1. animOffset is left below zero, which is under 75, so
                    // state 1 runs its loading pass with the new region's files.
                    itemSpacing = (width - 3 * iconsImage.getHeight()) / 3;
                    if (slideForward && animOffset <= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                        if (animOffset + Config.panelStep > (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            animOffset = (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2;
                        } else {
                            animOffset += Config.panelStep;
                        }
                        if (animOffset > (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            animOffset = (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2;
                        }
                        if (animOffset < (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                                animating = true;
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            animating = false;
                        }
                    } else if (!slideForward && animOffset >= 0){
                        animOffset -= Config.panelStep;
                        try {
                            Thread.sleep(Config.frameDelay);
                            repaint();
                            animating = true;
                        } catch (InterruptedException ex){
                            ex.printStackTrace();
                        }
                        if (animOffset < 0 && menuOrderC[2] == 9){
                            Config.region = "en";
                            state = 1;
                            animating = false;
                            repaint();
                            break;
                        } else if (animOffset < 0 && menuOrderC[2] == 10){
                            Config.region = "sp";
                            animating = false;
                            state = 1;
                            break;
                        } else if (animOffset < 0 && menuOrderC[2] == 11){
                            Config.region = "fr";
                            animating = false;
                            state = 1;
                            break;
                        } else if (animOffset < 0 && menuOrderC[2] == 12){
                            Config.region = "it";
                            animating = false;
                            state = 1;
                            break;
                        } else if (animOffset < 0 && menuOrderC[2] == 13){
                            Config.region = "de";
                            state = 1;
                            animating = false;
                            break;
                        }
                    }
                    if (scrollingUp){
                        if (scrollOffset < itemSpacing + iconsImage.getHeight()){
                            if ((scrollOffset + Config.panelStep + Config.turnStep) > itemSpacing + iconsImage.getHeight()){
                                scrollOffset = itemSpacing + iconsImage.getHeight();
                            } else {
                                scrollOffset += Config.panelStep + Config.turnStep;
                            }
                        } else {
                            scrollingUp = false;
                            for (loopIndex = 1; loopIndex < 5; ++loopIndex){
                                tempOrder[loopIndex] = menuOrderC[loopIndex - 1];
                            }
                            tempOrder[0] = menuOrderC[4];
                            for (loopIndex = 0; loopIndex <= 4; ++loopIndex){
                                menuOrderC[loopIndex] = tempOrder[loopIndex];
                            }
                            scrollOffset = 0;
                            scrolling = false;
                        }
                    }
                    if (scrollingDown){
                        if (scrollOffset > -itemSpacing - iconsImage.getHeight()){
                            if ((scrollOffset - Config.panelStep - Config.turnStep) < -itemSpacing - iconsImage.getHeight()){
                                scrollOffset = -itemSpacing - iconsImage.getHeight();
                            } else {
                                scrollOffset -= Config.panelStep + Config.turnStep;
                            }
                        } else {
                            scrollingDown = false;
                            for (loopIndex = 1; loopIndex < 5; ++loopIndex){
                                tempOrder[loopIndex - 1] = menuOrderC[loopIndex];
                            }
                            tempOrder[4] = menuOrderC[0];
                            for (loopIndex = 0; loopIndex <= 4; ++loopIndex){
                                menuOrderC[loopIndex] = tempOrder[loopIndex];
                            }
                            scrollOffset = 0;
                            scrolling = false;
                        }
                    }
                    if (scrolling){
                        try {
                            Thread.sleep(Config.frameDelay);
                            repaint();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bounceUp){
                        bounce++;
                        if (!scrolling && animOffset >= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (bounce >= Config.bounceHeight){
                        bounceUp = false;
                    }
                    if (!bounceUp){
                        bounce--;
                        if (!scrolling && animOffset >= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2){
                            try {
                                Thread.sleep(Config.frameDelay);
                                repaint();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (bounce <= 0){
                        bounceUp = true;
                    }
                    break;
                case 10:
                    // The ending panel opens to one row of font2Spacing. On close it returns to
                    // the main carousel with the story reset to scene 1 and overlayOn cleared.
                    listHeight = FontRenderer.font2Spacing;
                    if (slideForward && animOffset < listHeight){
                        if (animOffset + Config.panelStep > listHeight){
                            animOffset = listHeight;
                        } else {
                            animOffset += Config.panelStep;
                        }
                        if (animOffset > listHeight){
                            animOffset = listHeight;
                        }
                        try {
                            repaint();
                            Thread.sleep(Config.frameDelay / 2);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        animating = true;
                        break;
                    }
                    if (!slideForward && animOffset >= 0) {
                        animOffset -= Config.panelStep;
                        try {
                            repaint();
                            Thread.sleep(Config.frameDelay / 2);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (animOffset > 0) {
                            animating = true;
                            break;
                        }
                        if (animOffset < 0) {
                            state = 2;
                            animOffset = 0;
                            listHeight = 0;
                            sceneId = 1;
                            animating = false;
                            needLoad = true;
                            overlayOn = false;
                            slideForward = true;
                            state = 2;
                        }
                    }
                    animating = false;
                    if (bounceUp){
                        bounce++;
                        try {
                            repaint();
                            Thread.sleep(2 * Config.frameDelay);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bounce >= 5){
                        bounceUp = false;
                    }
                    if (!bounceUp){
                        bounce--;
                        try {
                            repaint();
                            Thread.sleep(2 * Config.frameDelay);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (bounce <= 0){
                        bounceUp = true;
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs once the loop has ended.
        musicPlaying = false;
        MusicPlayer.release();
        game.exit();
    }

    /**
     * Called by the platform for each key press, and ignores every key while animating is set.
     * After device codes are mapped, each state mostly sets flags and indices that the next run()
     * pass or repaint acts on.
     */
    public final void keyPressed(int i){
        if (!animating){
            // map handset specific key codes onto the keypad codes used below
            if (Config.projectCode.compareTo("sim") == 0 && i == -4){
                i = Canvas.KEY_STAR;
            }
            if (Config.projectCode.compareTo("sh") == 0 && (i == -22 || i == -21)){
                i = Canvas.KEY_STAR;
            }
            // Later cases match both raw negative codes and keypad digits. After this mapping, -5
            // under "mot" becomes 6 and acts as RIGHT, where elsewhere -5 confirms.
            if (Config.projectCode.compareTo("mot") == 0){
                if (i == -22 || i == -21){
                    i = Canvas.KEY_STAR;
                }
                if (i == -5){
                    i = Canvas.KEY_NUM6;
                }
                if (i == -1){
                    i = Canvas.KEY_NUM2;
                }
                if (i == -6){
                    i = Canvas.KEY_NUM8;
                }
                if (i == -2){
                    i = Canvas.KEY_NUM4;
                }
                if (i == -20){
                    i = Canvas.KEY_NUM5;
                }
            }
            if (Config.projectCode.compareTo("sam") == 0){
                if (i == -5){
                    i = Canvas.KEY_NUM5;
                }
                if (i == -1){
                    i = Canvas.KEY_NUM2;
                }
                if (i == -2){
                    i = Canvas.KEY_NUM8;
                }
                if (i == -3){
                    i = Canvas.KEY_NUM4;
                }
                if (i == -4){
                    i = Canvas.KEY_NUM6;
                }
            }
            switch (state){
                case 1:
                    // The title takes a key only after loading has finished (animOffset 80). The
                    // sound prompt then opens from 0.
                    if (animOffset >= 75){
                        state = 4;
                        slideForward = true;
                        animating = false;
                        blinkOn = true;
                        animOffset = 0;
                        repaint();
                    }
                    break;
                case 2:
                    switch (i){
                        case -5:
                        case Canvas.KEY_NUM5:
                            System.gc();
                            // Confirm toggles slideForward: if the band is open or opening, it
                            // starts closing, and run() then acts on the centred item. Confirm is
                            // ignored during a rotation.
                            if (!scrolling){
                                slideForward = !slideForward;
                            }
                            break;
                        case -4:
                        case Canvas.RIGHT:
                        case Canvas.KEY_NUM6:
                            // A rotation starts only when the band is fully open and no rotation
                            // is running. RIGHT rotates left (scrollingDown) and LEFT rotates
                            // right.
                            if (animOffset >= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2 && !scrolling){
                                scrollingDown = true;
                                scrolling = true;
                            }
                            break;
                        case -3:
                        case Canvas.LEFT:
                        case Canvas.KEY_NUM4:
                            if (animOffset >= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2 && !scrolling){
                                scrollingUp = true;
                                scrolling = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (i){
                        case -5:
                        case Canvas.KEY_NUM5:
                            System.gc();
                            if (!scrolling){
                                slideForward = !slideForward;
                            }
                            break;
                        case -4:
                        case Canvas.RIGHT:
                        case Canvas.KEY_NUM6:
                            if (animOffset >= (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2 && !scrolling){
                                scrollingDown = true;
                                scrolling = true;
                            }
                            break;
                        case -3:
                        case Canvas.LEFT:
                        case Canvas.KEY_NUM4:
                            if (animOffset >= (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2 && !scrolling){
                                scrollingUp = true;
                                scrolling = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (i){
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Confirm with soundOn set starts music at volume 5 before closing the
                            // prompt. With soundOn clear, it only closes the prompt.
                            if (soundOn){
                                try {
                                    MusicPlayer.volumeLevel = 5;
                                    MusicPlayer.play();
                                    soundOn = true;
                                } catch (MediaException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            System.gc();
                            if (!scrolling){
                                slideForward = !slideForward;
                            }
                            break;
                        case -4:
                        case Canvas.RIGHT:
                        case Canvas.KEY_NUM6:
                            // LEFT and RIGHT both flip soundOn once the band is open, and the
                            // repaint shows the other icon.
                            if (animOffset >= (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2) {
                                soundOn = !soundOn;
                            }
                            repaint();
                            break;
                        case -3:
                        case Canvas.LEFT:
                        case Canvas.KEY_NUM4:
                            if (animOffset >= (iconsImage.getHeight() + 10 + FontRenderer.font1Spacing) / 2){
                                soundOn = !soundOn;
                            }
                            repaint();
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (i) {
                        case -5:
                        case Canvas.KEY_NUM5:
                            System.gc();
                            if (!scrolling) {
                                slideForward = !slideForward;
                            }
                            // Confirm closes the text and hides the up arrow for the next opening.
                            canScrollUp = false;
                            break;
                        case -2:
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            // DOWN moves one line while text remains below the window, using
                            // scrollLength as paint last computed it. With scrollLength 180 and
                            // height 208, scrollPos goes 0, 12, 24, 36 and a last step to 48.
                            if (scrollPos < scrollLength - ((height / 3) << 1)){
                                scrollPos += FontRenderer.font2Spacing;
                                repaint();
                                canScrollUp = true;
                            }
                            break;
                        case -1:
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            // This test reduces to scrollPos > 0, so UP stops at the first line.
                            if (height / 2 - height / 3 - scrollPos < height / 2 - height / 3){
                                scrollPos -= FontRenderer.font2Spacing;
                                if (scrollPos == 0){
                                    canScrollUp = false;
                                }
                                repaint();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (i) {
                        case -5:
                        case Canvas.KEY_NUM5:
                            System.gc();
                            if (!scrolling) {
                                slideForward = !slideForward;
                            }
                            canScrollUp = false;
                            break;
                        case -2:
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            if (scrollPos < scrollLength - ((height / 3) << 1)){
                                scrollPos += FontRenderer.font2Spacing;
                                repaint();
                                canScrollUp = true;
                            }
                            break;
                        case -1:
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            if (height / 2 - height / 3 - scrollPos < height / 2 - height / 3){
                                scrollPos -= FontRenderer.font2Spacing;
                                if (scrollPos == 0){
                                    canScrollUp = false;
                                }
                                repaint();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    switch (i){
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Confirm closes the panel only when the back row (menuIndex 0) is
                            // selected.
                            if (menuIndex == 0){
                                System.gc();
                                if (!scrolling){
                                    slideForward = !slideForward;
                                }
                            }
                            break;
                        case -4:
                        case Canvas.RIGHT:
                        case Canvas.KEY_NUM6:
                            // On the sound row, either direction toggles music: starting it sets
                            // volume 5, and stopping it sets volume 0.
                            if (menuIndex == 1){
                                if (!musicPlaying){
                                    soundOn = !soundOn;
                                    try {
                                        MusicPlayer.volumeLevel = 5;
                                        MusicPlayer.play();
                                        musicPlaying = true;
                                        soundOn = true;
                                    } catch (MediaException ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    soundOn = false;
                                    musicPlaying = false;
                                    MusicPlayer.stop();
                                    MusicPlayer.volumeLevel = 0;
                                }
                            }
                            // On the volume row, RIGHT raises volumeLevel to at most 10 and passes
                            // it to the volume control on a 0..100 scale, so level 7 gives 70.
                            // With music off, RIGHT starts playback at level 1 instead.
                            if (menuIndex == 2 && musicPlaying){
                                if (MusicPlayer.volumeLevel < 10){
                                    MusicPlayer.volumeLevel++;
                                }
                                if (MusicPlayer.volumeControl != null){
                                    MusicPlayer.volumeControl.setLevel(MusicPlayer.volumeLevel * 10);
                                }
                            }
                            if (menuIndex == 2 && !musicPlaying){
                                soundOn = true;
                                musicPlaying = true;
                                MusicPlayer.volumeLevel = 1;
                                try {
                                    MusicPlayer.play();
                                } catch (MediaException ex) {
                                    ex.printStackTrace();
                                }
                                MusicPlayer.volumeLevel = 1;
                            }
                            break;
                        case -3:
                        case Canvas.LEFT:
                        case Canvas.KEY_NUM4:
                            if (menuIndex == 1){
                                if (!musicPlaying){
                                    soundOn = !soundOn;
                                    try {
                                        MusicPlayer.volumeLevel = 5;
                                        MusicPlayer.play();
                                        musicPlaying = true;
                                        soundOn = true;
                                    } catch (MediaException ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    soundOn = false;
                                    musicPlaying = false;
                                    MusicPlayer.stop();
                                    MusicPlayer.volumeLevel = 0;
                                }
                            }
                            // LEFT lowers the level, and reaching 0 stops the music just as the
                            // sound row would.
                            if (menuIndex == 2 && musicPlaying){
                                if (MusicPlayer.volumeLevel > 0){
                                    MusicPlayer.volumeLevel--;
                                }
                                if (MusicPlayer.volumeControl != null){
                                    MusicPlayer.volumeControl.setLevel(MusicPlayer.volumeLevel * 10);
                                }
                                if (MusicPlayer.volumeLevel == 0){
                                    soundOn = false;
                                    musicPlaying = false;
                                    MusicPlayer.stop();
                                    MusicPlayer.volumeLevel = 0;
                                }
                            }
                            break;
                        case -2:
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            // DOWN moves the highlight toward the back row (index 0) and UP toward
                            // the volume row (index 2), matching the rows' order on screen.
                            if (menuIndex > 0){
                                menuIndex--;
                            }
                            break;
                        case -1:
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            if (menuIndex < 2){
                                menuIndex++;
                            }
                            break;
                        default:
                            break;
                    }
                    repaint();
                    break;
                case 8:
                    // Keys are ignored while a scene is loading.
                    if (!needLoad){
                        if (sceneKind == 'A'){
                            if (!showTutorial){
                                // After the tutorial is dismissed, only confirm acts in kind 'A',
                                // and each press advances shotState. The return skips the repaint
                                // at the end of the method.
                                switch (i){
                                    case -5:
                                    case Canvas.KEY_NUM5:
                                        System.out.println("Strzal: " + shotState);
                                        if (shotState == 2){
                                            shotX = width / 2 - halfWidth + pulse;
                                            // The horizontal shot hits when the marker is within
                                            // 15 pixels of the centre. With width 176 and
                                            // halfWidth 40 the marker is at 48 + pulse, so pulse
                                            // 25..55 hits.
                                            if (width / 2 - halfWidth + pulse >= width / 2 - 15 && width / 2 - halfWidth + pulse <= width / 2 + 15){
                                                firstHit = true;
                                                pulse = 0;
                                            }
                                        }
                                        // The vertical shot uses the same offset along y, and it
                                        // counts only after a first hit.
                                        if (shotState == 3 && height / 2 - halfWidth + pulse >= height / 2 - 15 && height / 2 - halfWidth + pulse <= height / 2 + 15 && firstHit){
                                            secondHit = true;
                                        }
                                        // Each press restarts the sweep from 0, moving up. At
                                        // shotState 4, run() picks the jump.
                                        bounceUp = true;
                                        shotState++;
                                        pulse = 0;
                                        repaint();
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                            showTutorial = false;
                            System.gc();
                        } else if (introPending){
                            introPending = false;
                        } else {
                            // When there are several options, the next key only dismisses the
                            // choice hint.
                            if (hintPending && optionCount > 1){
                                hintPending = false;
                                return;
                            }
                            switch (i){
                                case -7:
                                // Star opens the in-game carousel. The scene stays loaded so that
                                // cell 6 can resume it.
                                case Canvas.KEY_STAR:
                                    slideForward = true;
                                    state = 3;
                                    break;
                                case -5:
                                case Canvas.KEY_NUM5:
                                    // Confirm on a reply (subStep 1) follows
                                    // jumpTargets[optionIndex], and a target of 0 shows the ending
                                    // panel, state 10. Kind 'R' instead jumps by the value stored
                                    // for decidingScene.
                                    if (subStep == 1){
                                        if (sceneKind != 'R'){
                                            sceneId = jumpTargets[optionIndex];
                                            if (sceneId == 0){
                                                slideForward = true;
                                                overlayOn = false;
                                                state = 10;
                                                break;
                                            }
                                            needLoad = true;
                                            state = 8;
                                            break;
                                        }
                                        sceneId = jumpTargets[choices[decidingScene]];
                                    } else {
                                        // Confirm on a prompt shows its reply. Kind 'F' ends the
                                        // story instead; every kind except 'V' adds the chosen
                                        // index to choices[sceneId]; and a reply of (-) is skipped
                                        // by jumping at once.
                                        subStep = 1;
                                        if (sceneKind == 'F'){
                                            slideForward = true;
                                            overlayOn = false;
                                            state = 10;
                                            break;
                                        }
                                        if (sceneKind != 'V'){
                                            choices[sceneId] += optionIndex;
                                        }
                                        if (scenarioLines[lineNumbers[2 * optionIndex + subStep]].compareTo(" (-)") != 0){
                                            break;
                                        }
                                        if (sceneKind == 'R'){
                                            sceneId = jumpTargets[choices[decidingScene]];
                                        } else {
                                            sceneId = jumpTargets[optionIndex];
                                        }
                                    }
                                    // needLoad makes the next run() pass load sceneId, since state
                                    // is already 8.
                                    needLoad = true;
                                    break;
                                case -4:
                                case Canvas.RIGHT:
                                case Canvas.KEY_NUM6:
                                    // RIGHT cycles forward through the options and wraps to 0;
                                    // only prompts of kinds D, C and G change option. If the new
                                    // option's line is (-), it jumps straight to that option's
                                    // target.
                                    if (subStep == 0 && (sceneKind == 'D' || sceneKind == 'C' || sceneKind == 'G')){
                                        if (optionCount > 1 && optionIndex < optionCount - 1){
                                            optionIndex++;
                                        } else {
                                            optionIndex = 0;
                                        }
                                    }
                                    if (scenarioLines[lineNumbers[2 * optionIndex + subStep]].compareTo(" (-)") == 0){
                                        sceneId = jumpTargets[optionIndex];
                                        needLoad = true;
                                        return;
                                    }
                                    repaint();
                                    return;
                                case -3:
                                case Canvas.LEFT:
                                case Canvas.KEY_NUM4:
                                    // LEFT cycles backward, wrapping from 0 to optionCount - 1.
                                    if (subStep == 0 && (sceneKind == 'D' || sceneKind == 'C' || sceneKind == 'G')){
                                        if (optionCount > 1 && optionIndex > 0){
                                            optionIndex--;
                                        } else {
                                            optionIndex = optionCount - 1;
                                        }
                                    }
                                    if (scenarioLines[lineNumbers[2 * optionIndex + subStep]].compareTo(" (-)") == 0){
                                        sceneId = jumpTargets[optionIndex];
                                        needLoad = true;
                                        return;
                                    }
                                    repaint();
                                    return;
                                default:
                                    return;
                            }
                        }
                        repaint();
                    }
                    break;
                case 9:
                    // The language carousel takes keys as state 2 does.
                    switch (i) {
                        case -5:
                        case Canvas.KEY_NUM5:
                            System.gc();
                            if (!scrolling) {
                                slideForward = !slideForward;
                            }
                            break;
                        case -4:
                        case Canvas.RIGHT:
                        case Canvas.KEY_NUM6:
                            if (animOffset >= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2 && !scrolling){
                                scrollingDown = true;
                                scrolling = true;
                            }
                            break;
                        case -3:
                        case Canvas.LEFT:
                        case Canvas.KEY_NUM4:
                            if (animOffset >= (iconsImage.getHeight() + FontRenderer.font1Spacing + 10) / 2 && !scrolling){
                                scrollingUp = true;
                                scrolling = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    // Only confirm acts here, and it closes the ending panel.
                    switch (i) {
                        case -5:
                        case Canvas.KEY_NUM5:
                            System.gc();
                            if (!scrolling) {
                                slideForward = !slideForward;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
