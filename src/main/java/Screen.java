/*
 * Drives the whole game from one canvas. The constructor reads application properties into shared
 * configuration, and run() on its own thread first lays out the screen and loads text, images, 3D
 * resources and sounds while painting a progress bar. It then loops as a state machine keyed on
 * GameConfig.gameState: each iteration polls keys, advances the current state (title, menus,
 * text pages, race, results) and, unless the frame is skipped, paints through repaintFrame and
 * paintScene, then sleeps to hold a frame period that adapts to the measured frame time. Soft-key
 * labels are kept as a pair of Command objects in the KeyPoller's list instead of being given to
 * the platform, so setCommandSet, keyToMask and drawSoftKeys all rely on the first entry being the
 * left key and the last the right. Most state lives in static fields shared with the other game
 * classes, and the hide and show callbacks only set flags that the loop thread consumes.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.io.IOException;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Screen extends GameCanvas implements Runnable {
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font titleFont = Screen.smallFont;
    /**
     * Target frame periods in milliseconds, indexed by GameConfig.frameSkip minus one; the loop
     * moves between them when frameDrift crosses its limits.
     */
    final int[] frameDelays = { 33, 66, 100 };
    /**
     * Counts frames that ran faster (down) or slower (up) than the neighbouring periods; at -6 or
     * +6 the period changes and this resets to zero.
     */
    int frameDrift;
    public static Ridge midlet = null;
    public static Screen instance;
    public static Localizer localizer;
    public static Sequencer sequencer;

    KeyPoller input = new KeyPoller(this);
    public static Image logoImage;
    public static Image splashImage;
    public static int screenWidth;
    public static int screenHeight;
    static int centerX;
    static int halfWidth;
    static int textY;
    static int bottomY;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    /**
     * -1 means no property override was given; run() then uses 20.
     */
    public static int clipNear = -1;
    public static int clearColor;
    /**
     * Number of coming paints that first fill the whole screen with GameConfig.backgroundColor;
     * paintScene decrements it once per paint.
     */
    public static int redrawCount = 1;
    public static int keyState;
    public static int keyPressed;
    public static long frameTime;
    /**
     * Ring of the last four frame rates, each 100000 divided by that frame's work time in
     * milliseconds, written at frameIndex.
     */
    public static long[] frameTimes = new long[4];
    public static int frameIndex = 0;
    static boolean soundEnabled = true;
    static boolean musicEnabled = true;
    static boolean vibrateEnabled = true;
    static boolean extraOptionEnabled = true;
    static String languageCode = "";
    public static boolean pauseOpen = false;
    public static int menuSelection = 0;
    private static boolean drawing = false;
    private static boolean softKeysShown = false;
    private static TitleScreen stage = null;
    private static OptionMenu2 settingsMenu = null;
    static Command[] leftCommands = new Command[7];
    static Command[] rightCommands = new Command[7];

    /**
     * Index of the soft-key pair currently in the poller's list, or -1 before any pair has been
     * installed.
     */
    private static int commandSet = -1;
    Graphics graphics = getGraphics();
    /**
     * Guards repaintFrame against a nested call while a paint is already running.
     */
    boolean repainting;
    /**
     * Shutter bar state: fading says whether the bars are closing, barLevel runs from 0 to 1000 as
     * the fraction closed, barSpeed is the per-tick change and barFull records that the first
     * bounce at 1000 has happened.
     */
    private static boolean fading = false;
    private static boolean barFull = false;
    private static int barLevel = 0;
    private static int barSpeed = 0;
    public static int frameCounter = 0;
    long lastFrameMillis;
    Runtime runtime = Runtime.getRuntime();
    static final String[] menuLines = new String[3];
    private static int vibrateLevel;
    static Graphics3D graphics3D = new Graphics3D();
    /**
     * Set by hideNotify and showNotify on the platform's thread and cleared by the run loop, so
     * visibility changes are handled between frames.
     */
    boolean hidden;
    boolean shown;
    /**
     * Percentage shown by drawLoading; run() raises it in steps while resources load.
     */
    static int loadProgress;
    /**
     * Two-letter codes offered by the language picker, kept only while chooseLanguage runs.
     */
    String[] languages;

    /**
     * Asks the platform to open the purchase address from the application properties.
     * platformRequest returns true when the MIDlet must exit before the request can be served, so
     * only then is the application destroyed; a false result or an exception leaves the game
     * running.
     */
    void openPurchaseUrl() {
        boolean launched = false;
        try {
            launched = midlet.platformRequest(midlet.getAppProperty("NAMCO-PURCHASE-URL"));
        } catch(Exception ex) {
        }
        if (launched) {
            midlet.destroyApp(true);
        }
    }

    /**
     * Each application property that is present overrides a built-in default and is parsed as a
     * decimal integer.
     */
    Screen(Ridge app) {
        super(false);
        midlet = app;
        instance = this;
        sequencer = new VolumePlayer(true, true);
        // With frameSkip 1 every loop iteration is painted and the shutter bars advance one tick
        // per frame.
        GameConfig.frameSkip = 1;
        GameConfig.maxPolygons = 3000;
        String skipDraw;
        if ((skipDraw = midlet.getAppProperty("TH-SKIPDRAW")) != null) {
            GameConfig.frameSkip = Integer.parseInt(skipDraw);
        }
        String maxPoly;
        if ((maxPoly = midlet.getAppProperty("TH-MAXPOL")) != null) {
            GameConfig.maxPolygons = Integer.parseInt(maxPoly);
        }
        String clipNearProp;
        if ((clipNearProp = midlet.getAppProperty("TH-CLIPNEAR")) != null) {
            clipNear = Integer.parseInt(clipNearProp);
        }
        String clipHeight;
        if ((clipHeight = midlet.getAppProperty("TH-CLIPHEIGHT")) != null) {
            Screen.barHeight = Integer.parseInt(clipHeight);
        }
        // The values later picked by setVibrateLevel come from vibrateCrash (level 1) and
        // vibrateSpin1 (level 2); each can be replaced from the properties below.
        GameConfig.vibrateCrash = 5;
        GameConfig.vibrateSpin0 = 4;
        GameConfig.vibrateSpin1 = 1;
        String vibCrush;
        if ((vibCrush = midlet.getAppProperty("TH-VIB-CRUSH")) != null) {
            GameConfig.vibrateCrash = Integer.parseInt(vibCrush);
        }
        String vibSpin0;
        if ((vibSpin0 = midlet.getAppProperty("TH-VIB-SPIN0")) != null) {
            GameConfig.vibrateSpin0 = Integer.parseInt(vibSpin0);
        }
        String vibSpin1;
        if ((vibSpin1 = midlet.getAppProperty("TH-VIB-SPIN1")) != null) {
            GameConfig.vibrateSpin1 = Integer.parseInt(vibSpin1);
        }
        String vibCrush2;
        if ((vibCrush2 = midlet.getAppProperty("TH-VIB-CRUSH")) != null) {
            GameConfig.vibrateCrash = Integer.parseInt(vibCrush2);
        }
        String wait;
        // framePeriod is the frame period in milliseconds that the loop sleeps towards; the adaptive
        // step in run() later overwrites it with one of frameDelays.
        if ((wait = midlet.getAppProperty("NAMCO-WAIT")) != null) {
            GameConfig.framePeriod = Integer.parseInt(wait);
        }
        // Allocated before run() calls chooseLanguage, which writes OptionMenu.options[0].
        OptionMenu.labels = new String[5][];
        OptionMenu.options = new String[5][];
        String localeProp;
        String locale;
        // The device locale is used only when runtime localization is switched on by a property
        // starting with 'Y'. Its first two letters must appear in the available-language list, so
        // "de-DE" is kept when the list contains "de"; otherwise the default-language property is
        // used.
        if ((localeProp = midlet.getAppProperty("NAMCO-RUNTIME-LOCALIZE")) != null && localeProp.charAt(0) == 'Y') {
            locale = System.getProperty("microedition.locale");
        } else {
            locale = null;
        }
        if (locale == null || midlet.getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(locale.substring(0, 2)) == -1) {
            locale = midlet.getAppProperty("NAMCO-DEFAULT-LANGUAGE");
        }
        // If no language was settled here, localizer stays null and chooseLanguage in run() shows
        // a picker instead.
        if (locale != null) {
            localizer = new Localizer(locale);
        }
    }

    /**
     * Paints one frame into the off-screen graphics and pushes it to the display. Exceptions from
     * paintScene are swallowed, but flushGraphics and clearing the guard always run in finally, so
     * a failed paint still shows whatever was drawn and does not block later frames.
     */
    public void repaintFrame() {
            if (!repainting) {
                repainting = true;

                try {
                  paintScene(graphics);
                } catch(Exception ex) {
                } finally {
                    flushGraphics();
                    repainting = false;
                }
            }
    }

    /**
     * Clears pending input and queued 3D work, resets clearColor to 0 and asks the next paint to
     * fill the full screen once.
     */
    public void resetState() {
        input.flush();
        RenderQueue.reset();
        Screen.clearColor = 0;
        Screen.redrawCount = 1;
    }

    /**
     * Swaps the soft-key pair that is shown and accepted. The old pair is removed before the new
     * one is added, so the poller's list holds exactly two entries with the left command first and
     * the right last, which keyToMask and drawSoftKeys rely on. Selecting the pair already
     * installed does nothing.
     */
    private void setCommandSet(int mode) {
        if (mode != Screen.commandSet) {
            if (Screen.commandSet != -1) {
                removeCommand(leftCommands[Screen.commandSet]);
                removeCommand(rightCommands[Screen.commandSet]);
            }
            Screen.commandSet = mode;
            addCommand(leftCommands[mode]);
            addCommand(rightCommands[mode]);
        }
    }

    private boolean isCommandSet(int mode) {
        if (Screen.commandSet == mode) {
            return true;
        }
        return false;
    }

    public static void setDefaultCommands() {
        Screen.instance.setCommandSet(0);
    }

    /**
     * Advances the shutter bars once per game tick, running frameSkip ticks because a painted
     * frame stands for that many. Closing accelerates by 5 up to 40 per tick. The first time
     * barLevel would pass 1000 it is pinned there with speed -40, so it bounces: 980 at speed 40
     * becomes 1000, then 965, 935 and so on until the speed turns positive and it climbs again;
     * the second arrival at 1000 stops with speed 0. Opening accelerates down to -40 and stops at
     * 0.
     */
    private void updateBar() {
        for (int tick = 0; tick < GameConfig.frameSkip; ++tick) {
            if (Screen.fading) {
                Screen.barSpeed += 5;
                if (Screen.barSpeed > 40) {
                    Screen.barSpeed = 40;
                }
                if (Screen.barLevel + Screen.barSpeed > 1000) {
                    Screen.barLevel = 1000;
                    if (!Screen.barFull) {
                        Screen.barSpeed = -40;
                        Screen.barFull = true;
                        // Returning drops the remaining ticks of this frame, so the bounce starts
                        // on the next frame.
                        return;
                    }
                    Screen.barSpeed = 0;
                } else {
                    Screen.barLevel += Screen.barSpeed;
                }
            } else {
                Screen.barSpeed -= 5;
                if (Screen.barSpeed < -40) {
                    Screen.barSpeed = -40;
                }
                Screen.barLevel += Screen.barSpeed;
                if (Screen.barLevel < 0) {
                    Screen.barLevel = 0;
                }
            }
        }
    }

    /**
     * Draws the bars as two rectangles growing inward from the top and bottom of the viewport,
     * each up to just over half its height. With barHeight 132 and barLevel 500 each is 67 * 500 /
     * 1000 = 33 pixels tall. Nothing is drawn while the bars are fully open.
     */
    void drawBar(Graphics graphics) {
        if (Screen.barLevel == 0) {
            return;
        }
        int fillH = (Screen.barHeight / 2 + 1) * Screen.barLevel / 1000;
        graphics.setColor(GameConfig.backgroundColor);
        graphics.fillRect(Screen.barX, Screen.barY, Screen.barWidth, fillH);
        graphics.fillRect(Screen.barX, Screen.barY + Screen.barHeight - fillH, Screen.barWidth, fillH);
    }

    /**
     * Mode 0 starts closing from the current level, restarting the speed only if the bars were not
     * already closing; 1 snaps fully closed with the bounce treated as done; 2 starts opening,
     * keeping any downward speed already gained; 3 snaps fully open. Other values change nothing.
     */
    public static void setBarState(int mode) {
        switch (mode) {
            case 0: {
                if (!Screen.fading) {
                    Screen.barFull = false;
                    Screen.barSpeed = 0;
                }
                Screen.fading = true;
                break;
            }
            case 1: {
                Screen.fading = true;
                Screen.barFull = true;
                Screen.barLevel = 1000;
                Screen.barSpeed = 0;
                break;
            }
            case 2: {
                if (Screen.fading) {
                    Screen.barSpeed = 0;
                }
                Screen.fading = false;
                Screen.barFull = false;
                break;
            }
            case 3: {
                Screen.fading = false;
                Screen.barFull = false;
                Screen.barLevel = 0;
                Screen.barSpeed = 0;
                break;
            }
        }
    }

    /**
     * Game thread body: one-time setup behind a loading screen, then the main loop until
     * Ridge.exitRequested is set, after which the MIDlet reports itself destroyed.
     */
    public void run() {
        // Spins until the canvas reports a height above 182 pixels, so the layout below is never
        // computed for a shorter canvas.
        while (this.getHeight() <= 182) {}
        Screen.screenWidth = this.getWidth();
        Screen.screenHeight = this.getHeight();
        Screen.barX = 0;
        Screen.barWidth = Screen.screenWidth;
        Screen.halfWidth = Screen.barWidth >> 1;
        Screen.centerX = Screen.screenWidth >> 1;
        if (Screen.barHeight == 0) {
            Screen.barHeight = Screen.barWidth * 3 / 4;
        }
        // Without a property override the 3D viewport is three quarters as tall as it is wide. For
        // a 176 by 208 canvas: barHeight 132, barY (208 - 132) >> 1 plus 6 = 44, textY 100 and
        // bottomY 44 + 66 + 18 = 128. Subtraction binds tighter than the shift, so each difference
        // is halved as a whole.
        Screen.barY = Screen.screenHeight - Screen.barHeight >> 1;
        Screen.textY = Screen.screenHeight - 8 >> 1;
        Screen.barY += 6;
        Screen.bottomY = Screen.barY + (Screen.barHeight >> 1) + 18;
        if (Screen.clipNear == -1) {
            Screen.clipNear = 20;
        }
        HudRenderer.loadImages(1);
        SaveData.init();
        chooseLanguage();
        PagedText.pages[1][3] = new StringBuffer().append("%C%").append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).toString();
        PagedText.pages[1][4] = new StringBuffer().append("%C%").append(midlet.getAppProperty("MIDlet-Vendor").toUpperCase()).toString();
        PagedText.pages[1][5] = new StringBuffer().append("%C%").append(Localizer.versionText).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
        // Page 1 is measured here rather than wrapped; the wrapping loop below skips it.
        PagedText.computePageHeight(1, screenHeight);
        // State 1 makes paintScene draw the loading screen for the repaints made during setup.
        GameConfig.gameState = 1;
        loadProgress = 0;
        instance.repaintFrame();
        int pad = 9;
        // Prepends nine empty strings to pages 3 to 5, so a page of 4 lines becomes 13 entries
        // with its text starting at index 9.
        for (int row = 3; row <= 5; row++) {
            String[] padded = new String[PagedText.pages[row].length + pad];
            for (int col = pad - 1; col >= 0; col--) {
                padded[col] = "";
            }
            System.arraycopy(PagedText.pages[row], 0, padded, pad, PagedText.pages[row].length);
            PagedText.pages[row] = padded;
        }
        // Wraps pages 5, 4, 3 and 0 to the screen width with the title font, leaving 8 pixels of
        // height spare; pages 1 and 2 are not wrapped here.
        for (int row = 5; row >= 0; row--) { if (row != 2 && row != 1) PagedText.wrapPages(row, Screen.titleFont, screenWidth, screenHeight - 8); }
        loadProgress = 15;
        instance.repaintFrame();
        if ((GameConfig.clearedFlags & 8) != 0) {
            RaceStateMachine.newRecord = true;
        }
        HudRenderer.loadImages(2);
        loadProgress = 25;
        instance.repaintFrame();
        TitleScreen.loadTextures();
        loadProgress = 50;
        instance.repaintFrame();
        HudRenderer.reset();
        loadProgress = 60;
        instance.repaintFrame();
        // Installs soft-key pair 0 and clears input and the render queue before the race resources
        // load.
        setCommandSet(0);
        resetState();
        RaceStage.loadResources();
        int loopCount = 0;
        int firstTitle = 1;
        // Baseline for the first frame's timing.
        lastFrameMillis = System.currentTimeMillis();
        setBarState(3);
        Physics.init();
        // loadSounds moves loadProgress on from 60 by one per unit the sequencer reports; it is
        // then set to 100.
        loadSounds();
        refreshSound();
        try {
			// If either call throws, the exception is ignored and the remaining image is not
			// loaded; paintScene draws splashImage only when it is not null.
			logoImage = Image.createImage("/x.png");
			splashImage = Image.createImage("/demosplash.png");
		} catch (IOException e) {};
        loadProgress = 100;
        instance.repaintFrame();
        // State 2 builds the first title screen on the first loop iteration.
        GameConfig.gameState = 2;
        while (true) { if (Ridge.exitRequested) break;
            // After the canvas was hidden, the screen is fully repainted for two frames and the
            // pause menu opens if a race is running.
            if (hidden) {
            	Screen.redrawCount = 2;
            	openPauseMenu();
            	hidden = false;
            }
            // On return to view, music resumes unless the pause menu holds it, and lastFrameMillis
            // is reset so the hidden period is not measured as one long frame that would push the
            // frame period up.
            if (shown) {
                if (! pauseOpen) sequencer.resume();
                Screen.redrawCount = 2;
                lastFrameMillis = System.currentTimeMillis();
                input.flush();
                shown = false;
            }
            // While the canvas is not visible nothing is updated or painted; the loop only yields.
            if (! isShown()) { Thread.yield(); continue; }
            readKeys();
            HudRenderer.clearSprites();
            // A state that sets runFrame to 0 skips painting, timing and frame-rate adaptation for
            // this iteration.
            int runFrame = 1;
            GameConfig.eventFlags = 0;
            switch (GameConfig.gameState) {
                // Title screen. When stage.update reports a change, mode 3 opens the settings menu
                // and mode 1 installs the title soft keys and enables the 0x400 toggle and sound
                // icon. In mode 1, reaching frame 210 frees the title, sets race state 11 and
                // moves to state 6, which runs the race machine without player input.
                case 3: {
                    if (stage.update(keyState, keyPressed)) {
                        input.flush();
                        int mode = stage.getMode();
                        if (mode == 3) {
                            openSettingsMenu();
                            break;
                            }
                            else if (mode == 1) {
                            setCommandSet(1);
                            Screen.softKeysShown = true;
                            }
                        break;
                    }
                    // Only frames shown in mode 1 count; every other mode reads as 0, so the
                    // hand-over happens only from mode 1.
                    int frameValue = (stage.getMode() == 1) ? stage.getFrame() : 0;
                    if (frameValue >= 210) {
                        System.gc();
                        stage.release();
                        stage = null;
                        System.gc();
                        System.gc();
                        Screen.clearColor = 1059204;
                        GameConfig.gameState = 6;
                        Screen.redrawCount = 1;
                        runFrame = 0;
                        RaceStateMachine.setup();
                        RaceStateMachine.state = 11;
                        System.gc();
                        setCommandSet(0);
                    }
                    break;
                }
                // Settings menu. Its update returning true means leave: a sound cue plays, 3D,
                // menu and title resources are released with collections in between, settings are
                // saved, and text page 3 is shown in state 15 with soft-key pair 5, whose right
                // key starts a race.
                case 4: {
                    if (settingsMenu.update(keyState, keyPressed)) {
                        sequencer.stop(16);
                        sequencer.play(10, true);
                        System.gc();
                        RaceStage.releaseAll();
                        System.gc();
                        settingsMenu.saveSettings();
                        System.gc();
                        SaveData.persist();
                        SaveData.save();
                        System.gc();
                        stage.release();
                        stage = null;
                        settingsMenu = null;
                        System.gc();
                        clearColor = 1059204;
                        PagedText.currentPage = 3;
                        setCommandSet(5);
                        GameConfig.gameState = 15;
                        System.gc();
                        break;
                    }
                    break;
                }
                // Race in progress. With the pause menu open, keys 0x1000 and 0x8000 move the
                // selection between two entries with wrap-around (0 minus one becomes 1), and
                // 0x10000 confirms: entry 0 resumes, entry 1 opens option page 2 in state 8.
                // Otherwise the race machine gets the mapped held keys and the newly pressed ones.
                case 5: {
                    RenderQueue.reset();
                    boolean roundDone = false;
                    if (pauseOpen) {
                        if (! isCommandSet(0)) setCommandSet(0);
                        if ((keyPressed & 0x1000) != 0x0) {
                            menuSelection--;
                            if (menuSelection < 0) menuSelection = 1;
                        } else if ((keyPressed & 0x8000) != 0x0) {
                            menuSelection++;
                            if (menuSelection > 1) menuSelection = 0;
                        } else if ((keyPressed & 0x10000) != 0x0) {
                            switch (menuSelection) {
                                case -1: {
                                    RaceStateMachine.setup();
                                    RaceStateMachine.state = -2;
                                    sequencer.reset();
                                    runFrame = 0;
                                    setCommandSet(3);
                                    pauseOpen = false;
                                    break;
                                    }
                                case 0: {
                                    sequencer.resume();
                                    setCommandSet(3);
                                    pauseOpen = false;
                                    break;
                                    }
                                case 1: {
                                    OptionMenu.currentPage = 2;
                                    OptionMenu.selection = 0;
                                    GameConfig.gameState = 8;
                                    setCommandSet(4);
                                    break;
                                    }
                            }
                        }
                    }
                    else {
                        roundDone = RaceStateMachine.updateState(GameConfig.raceKeys, GameConfig.raceKeysPressed);
                    }
                    // A finished round frees race resources, stops the sequencer and shows result
                    // page 4 in state 16 with soft-key pair 6.
                    if (roundDone) {
                        RaceStage.releaseAll();
                        sequencer.reset();
                        PagedText.currentPage = 4;
                        setCommandSet(6);
                        GameConfig.gameState = 16;
                        runFrame = 0;
                        break;
                    }
                    // With frameSkip above 1 only every frameSkip-th iteration is painted; in
                    // mode 2 the odd values of loopCount skip painting.
                    if (loopCount % GameConfig.frameSkip != 0) runFrame = 0;
                    break;
                }
                // Race played without player input. It returns to state 2, a new title, when the
                // race machine returns true or 0x10000 is newly pressed; otherwise it paints on
                // the same skip rule as state 5.
                case 6: {
                    RenderQueue.reset();
                    if (! RaceStateMachine.updateState(0, 0)) {
                        if ((keyPressed & 0x10000) != 0x0) {
                        }
                        else {
                            if (loopCount % GameConfig.frameSkip != 0) runFrame = 0;
                            break;
                        }
                    }
                    System.gc();
                    RaceStage.releaseAll();
                    runFrame = 0;
                    System.gc();
                    GameConfig.gameState = 2;
                    Screen.redrawCount = 1;
                    break;
                }
                // Main menu from the title; handleKey returns true on a choice. Entry 2 builds
                // text page 2 through startGame and shows it, 3 and 4 show pages 0 and 1, 1 passes
                // a 0x10000 press to the title and opens the settings menu, 0 opens the purchase
                // address, and any other entry shows the high-score table in state 14.
                case 7: {
                    if (OptionMenu.handleKey(keyPressed)) {
                        if (OptionMenu.selection == 2) {
                            startGame();
                            GameConfig.gameState = 9;
                            break;
                        }
                        if (OptionMenu.selection == 3) {
                            PagedText.currentPage = 0;
                            GameConfig.gameState = 9;
                            break;
                        }
                        if (OptionMenu.selection == 4) {
                            PagedText.currentPage = 1;
                            GameConfig.gameState = 9;
                            break;
                        }
                        if (OptionMenu.selection == 1) {
                            stage.update(0, 65536);
                            openSettingsMenu();
                            setCommandSet(2);
                            break;
                        }
                        if (OptionMenu.selection == 0) {
                            openPurchaseUrl();
                            break;
                        }
                        GameConfig.gameState = 14;
                        break;
                    }
                    break;
                }
                // Options reached from the pause menu. Entry 2 shows page 0 and entry 1 builds
                // page 2 through startGame, both in state 11 with pair 4 so the left key returns
                // here; 0 opens the purchase address; any other shows page 5 in state 16 with pair
                // 6.
                case 8: {
                    if (OptionMenu.handleKey(keyPressed)) {
                        if (OptionMenu.selection == 2) {
                            PagedText.currentPage = 0;
                            GameConfig.gameState = 11;
                            setCommandSet(4);
                            break;
                        }
                        if (OptionMenu.selection == 1) {
                            startGame();
                            GameConfig.gameState = 11;
                            setCommandSet(4);
                            break;
                        }
                        if (OptionMenu.selection == 0) {
                            openPurchaseUrl();
                            break;
                        }
                        PagedText.currentPage = 5;
                        setCommandSet(6);
                        GameConfig.gameState = 16;
                        break;
                    }
                    break;
                }
                // Text pages scroll with the held keys; leaving them is handled by soft-key pair
                // 4.
                case 9:
                case 10: {
                    PagedText.scroll(keyState);
                    break;
                }
                case 0: {
                    break;
                }
                case 1: {
                    break;
                }
                // Starts the title: frees earlier resources, builds a TitleScreen with argument 0
                // on the very first pass and 1 afterwards, with soft-key pair 0 or 1 to match,
                // opens the bars, stops the sequencer and moves to state 3.
                case 2: {
                    System.gc();
                    resetState();
                    System.gc();
                    RaceStage.releaseAll();
                    System.gc();
                    if (firstTitle != 0) {
                        stage = new TitleScreen(0);
                        firstTitle = 0;
                        setCommandSet(0);
                    }
                    else {
                        stage = new TitleScreen(1);
                        setCommandSet(1);
                    }
                    System.gc();
                    Screen.clearColor = 0;
                    GameConfig.gameState = 3;
                    Screen.redrawCount = 1;
                    setBarState(3);
                    sequencer.reset();
                    break;
                }
                case 11: {
                    PagedText.scroll(keyState);
                    break;
                }
                case 12: {
                    break;
                }
                // Menu reached from the title's left soft key: entry 0 ends the application, any
                // other returns to the title from frame 0.
                case 13: {
                    if (OptionMenu.handleKey(keyPressed)) {
                        if (OptionMenu.selection == 0) {
                            midlet.destroyApp(true);
                            break;
                        }
                        stage.setFrame(0);
                        GameConfig.gameState = 3;
                        setCommandSet(1);
                        break;
                    }
                    break;
                }
            }
            // For each painted frame: measure the canvas again, step the race, advance the bars,
            // paint, then sleep out the frame period and adapt it.
            if (runFrame != 0) {
                Screen.screenWidth = this.getWidth();
                Screen.screenHeight = this.getHeight();
                // leave room for the soft key bar unless the screen is full-height
                switch (GameConfig.gameState) {
                    // In state 3 the full height is kept only while the title is in mode 0;
                    // otherwise case 3 falls through to default and 9 pixels are taken off. States
                    // 5 and 6 always keep the full height.
                    case 3: {
                        if (stage != null && stage.getMode() == 0) {
                            break;
                        }
                    }
                    default: {
                        Screen.screenHeight -= 9;
                        break;
                    }
                    case 5:
                    case 6: {
                        break;
                    }
                }
                if (RaceStateMachine.state >= 0) {
                    RaceStateMachine.updateRace();
                }
                updateBar();
                Screen.drawing = true;
			    instance.repaintFrame();
                long currentTimeMillis = System.currentTimeMillis();
                // frameTime is the work time since the previous frame ended, taken before
                // sleeping. The loop below sleeps out the rest of framePeriod and re-reads the
                // clock, because a sleep may end early or be interrupted.
                frameTime = currentTimeMillis - lastFrameMillis;
                for (Thread.yield(); (int)(currentTimeMillis - lastFrameMillis) < GameConfig.framePeriod; currentTimeMillis = System.currentTimeMillis()) {
                    try {
                        Thread.sleep(GameConfig.framePeriod - (int)(currentTimeMillis - lastFrameMillis));
                    } catch (InterruptedException ex) {
                    }
                }
                // Adaptation example: at frameSkip 1 the period is 33 ms; frames taking longer
                // than 33 ms raise frameDrift, and after six such frames it reaches 6, so
                // frameSkip becomes 2 and framePeriod 66. In mode 2, frames under 33 ms lower the
                // drift and frames over 66 ms raise it; mode 3 can only go down.
                if (GameConfig.frameSkip > 1 && frameTime < frameDelays[GameConfig.frameSkip - 2]) {
                    --this.frameDrift;
                }
                if (GameConfig.frameSkip < 3 && frameTime > frameDelays[GameConfig.frameSkip - 1]) {
                    ++this.frameDrift;
                }
                if (this.frameDrift < -5) {
                    if (GameConfig.frameSkip > 1) {
                        GameConfig.frameSkip--;
                        GameConfig.framePeriod = frameDelays[GameConfig.frameSkip - 1];
                        this.frameDrift = 0;
                    }
                }
                else if (this.frameDrift > 5 && GameConfig.frameSkip < 3) {
                    GameConfig.frameSkip++;
                    GameConfig.framePeriod = frameDelays[GameConfig.frameSkip - 1];
                    this.frameDrift = 0;
                }
                // Stored as frames per second times 100, so 40 ms becomes 2500. A zero-length
                // frame is stored as 0 to avoid dividing by zero.
                if (frameTime > 0L) {
                    frameTime = 100000L / frameTime;
                }
                else {
                    frameTime = 0L;
                }
                // frameIndex wraps after slot 3, so frameTimes holds the latest four rates.
                Screen.frameTimes[Screen.frameIndex++] = Screen.frameTime;
                Screen.frameIndex %= 4;
                // The end of the sleep, not the end of the work, becomes the next baseline, so the
                // next frameTime excludes this frame's sleep.
                lastFrameMillis = currentTimeMillis;
            }
            // 0x20000 is the left soft key, 0x40000 the right one
            if ((keyPressed & 393216) != 0x0) {
                // The installed pair decides what the soft keys do. The outer test needs a new
                // press, but several branches test keyState, so a key still held counts once
                // either soft key is newly pressed, and the left key is checked before the right.
                switch (Screen.commandSet) {
                    // Title soft keys: left opens option page 4 in state 13, right opens the main
                    // menu, page 1, in state 7.
                    case 1: {
                        if ((keyState & 131072) != 0x0) {
                            OptionMenu.currentPage = 4;
                            OptionMenu.selection = 0;
							GameConfig.gameState = 13;
                            setCommandSet(0);
                            break;
                        }
                        if ((keyState & 262144) != 0x0) {
                            OptionMenu.currentPage = 1;
                            OptionMenu.selection = 0;
                            GameConfig.gameState = 7;
                            setCommandSet(4);
                            break;
                        }
                        break;
                    }
                    // Settings soft keys: left frees the menu, saves settings and returns to the
                    // title in mode 1 from frame 0; right shows page 0 in state 10.
                    case 2: {
                        if ((keyState & 131072) != 0x0) {
                            System.gc();
                            RaceStage.releaseAll();
                            settingsMenu.saveSettings();
                            settingsMenu = null;
                            SaveData.persist();
                            SaveData.save();
                            System.gc();
                            setCommandSet(3);
                            sequencer.reset();
                            stage.setFrame(0);
                            stage.setMode(1);
                            GameConfig.gameState = 3;
                            setCommandSet(1);
                            break;
                        }
                        if ((keyState & 0x40000) != 0x0) {
                            PagedText.currentPage = 0;
                            GameConfig.gameState = 10;
                            setCommandSet(4);
                        }
                        break;
                    }
                    // In-race pair: a new left press opens the pause menu only in race states 1 to
                    // 3, and pauses the sequencer.
                    case 3: {
                        if ((keyPressed & 0x20000) != 0x0 && (RaceStateMachine.state == 1 || RaceStateMachine.state == 2 || RaceStateMachine.state == 3)) {
                            pauseOpen = true;
                            sequencer.pause();
                            menuSelection = 0;
                            setCommandSet(0);
                            break;
                        }
                        break;
                    }
                    // Back key for menus and pages: each state returns to the one it came from.
                    // Page states 9 and 14 go back to menu state 7, and state 8 returns to the
                    // race with its pause menu still open.
                    case 4: {
                        if ((keyPressed & 131072) != 0x0) {
                            PagedText.scrollOffset = 0;
                            switch (GameConfig.gameState) {
                                case 7: {
                                    stage.setFrame(0);
                                    GameConfig.gameState = 3;
                                    setCommandSet(1);
                                    break;
                                }
                                case 14:
                                case 9: {
                                    GameConfig.gameState = 7;
                                    break;
                                }
                                case 10: {
                                    GameConfig.gameState = 4;
                                    setCommandSet(2);
                                    break;
                                }
                                case 11: {
                                    GameConfig.gameState = 8;
                                    break;
                                }
                                case 8: {
                                    GameConfig.gameState = 5;
                                    setCommandSet(0);
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    // Pair shown with page 3 after the settings: right starts a race in state 5
                    // with pair 3, left ends the application.
                    case 5: {
                        if ((keyPressed & 0x40000) != 0x0) {
                            GameConfig.gameState = 5;
                            Screen.redrawCount = 1;
                            RaceStateMachine.setup();
                            setCommandSet(3);
                            break;
                        }
                        if ((keyState & 131072) != 0x0) {
                            midlet.destroyApp(true);
                        }
                        break;
                    }
                    // Pair shown with the result and info pages: right opens the purchase address,
                    // left ends the application.
                    case 6: {
                        if ((keyPressed & 0x40000) != 0x0) {
                            openPurchaseUrl();
                            break;
                        }
                        if ((keyState & 131072) != 0x0) {
                            midlet.destroyApp(true);
                        }
                        break;
                    }
                }
            }
            // Once the title soft keys have appeared, key 0x400 flips GameConfig.sound between 0 and 1,
            // and refreshSound applies and saves the new value.
            if (Screen.softKeysShown && (keyPressed & 0x400) != 0x0) {
                GameConfig.sound = 1 - GameConfig.sound;
                refreshSound();
            }
			// Vibration requests are cleared unless the race is in state 2 or 3, so requests made
			// in other states are dropped before vibrate2 runs.
			if (GameConfig.gameState != 5 || (RaceStateMachine.state != 2 && RaceStateMachine.state != 3)) {
                setVibrateLevel(0);
            }
            vibrate2();
            // frameCounter drives the blinking text in paintScene; loopCount drives the frame-skip
            // test.
            ++Screen.frameCounter;
            ++loopCount;
        }
        midlet.notifyDestroyed();
    }

    /**
     * Opens the settings menu in state 4 with pair 2 and the bars snapped open, playing two
     * sounds before the menu's first update.
     */
    void openSettingsMenu() {
        settingsMenu = new OptionMenu2();
        GameConfig.gameState = 4;
        Screen.redrawCount = 1;
        setBarState(3);
        setCommandSet(2);
        sequencer.play(16, true);
        sequencer.play(9, true);
    }

    /**
     * Enables the sequencer's sound when GameConfig.sound is 0 and disables it otherwise, then
     * saves so the choice persists.
     */
    public static void refreshSound() {
		if (GameConfig.sound == 0) {
            sequencer.enable();
        }
        else {
            sequencer.disable();
        }
        SaveData.persist();
        SaveData.save();
    }

    /**
     * Builds text page 2 for the control layout in GameConfig.controls. The title joins menu title 3 with the
     * chosen option, and the page has 4 lines with the automatic transmission (0) and 6,
     * with the shift keys, otherwise. All but the last line are copied from the start of the mode
     * labels and the last is always label 5, so a 4-line page holds labels 0, 1, 2 and 5.
     */
    private void startGame() {
        PagedText.currentPage = 2;
        PagedText.titles[2] = new StringBuffer().append(OptionMenu2.titles[3]).append(" - ").append(OptionMenu2.settingValues[3][GameConfig.controls]).toString();
        PagedText.pages[2] = new String[(GameConfig.transmission == 0) ? 4 : 6];
        System.arraycopy(OptionMenu2.controlLabels[GameConfig.controls], 0, PagedText.pages[2], 0, PagedText.pages[2].length - 1);
        PagedText.pages[2][PagedText.pages[2].length - 1] = OptionMenu2.controlLabels[GameConfig.controls][5];
        PagedText.computePageHeight(2, Screen.screenHeight);
    }

    /**
     * Reads the poller once per iteration. keyPressed keeps only the bits that were up last time:
     * held 0x1000 plus a new 0x10000 gives keyPressed 0x10000. The raw bits are then mapped to
     * game bits by the layout in GameConfig.controls, and the mapped set and its newly set bits go to
     * GameConfig.raceKeys and GameConfig.raceKeysPressed for the race machine.
     */
    private void readKeys() {
        int raw = input.poll();
        input.clear();
        Screen.keyPressed = (~Screen.keyState & raw);
        Screen.keyState = raw;
        int mask = 0;
        switch (GameConfig.controls) {
            case 0: {
                if ((Screen.keyState & 0x4000) != 0x0) {
                    mask |= 0x1;
                }
                if ((Screen.keyState & 0x2000) != 0x0) {
                    mask |= 0x2;
                }
                if ((Screen.keyState & 0x200) != 0x0) {
                    mask |= 0x4;
                }
                if ((Screen.keyState & 0x800) != 0x0) {
                    mask |= 0x8;
                }
                if ((Screen.keyState & 0x1000) != 0x0) {
                    mask |= 0x20;
                }
                if ((Screen.keyState & 0x8000) != 0x0) {
                    mask |= 0x40;
                }
                break;
            }
            case 1: {
                if ((Screen.keyState & 0x4000) != 0x0) {
                    mask |= 0x1;
                }
                if ((Screen.keyState & 0x2000) != 0x0) {
                    mask |= 0x2;
                }
                if ((Screen.keyState & 0x1000) != 0x0) {
                    mask |= 0x4;
                }
                if ((Screen.keyState & 0x8000) != 0x0) {
                    mask |= 0x8;
                }
                if ((Screen.keyState & 0x200) != 0x0) {
                    mask |= 0x20;
                }
                if ((Screen.keyState & 0x800) != 0x0) {
                    mask |= 0x40;
                }
                break;
            }
            case 2: {
                if ((Screen.keyState & 0x4000) != 0x0) {
                    mask |= 0x1;
                }
                if ((Screen.keyState & 0x2000) != 0x0) {
                    mask |= 0x2;
                }
                // In layout 2 exactly one of 0x8 and 0x4 is always set: 0x8 while 0x10000 is held,
                // 0x4 otherwise.
                if ((Screen.keyState & 0x10000) != 0x0) {
                    mask |= 0x8;
                }
                else {
                    mask |= 0x4;
                }
                if ((Screen.keyState & 0x1000) != 0x0) {
                    mask |= 0x20;
                }
                if ((Screen.keyState & 0x8000) != 0x0) {
                    mask |= 0x40;
                }
                break;
            }
        }
        // These three mappings apply in every layout; 0x40000 is the right soft key.
        if ((Screen.keyState & 0x10000) != 0x0) {
            mask |= 0x80;
        }
        if ((Screen.keyState & 0x40000) != 0x0) {
            mask |= 0x10;
        }
        if ((Screen.keyState & 0x400) != 0x0) {
            mask |= 0x100;
        }
        GameConfig.raceKeysPressed = (~GameConfig.raceKeys & mask);
        GameConfig.raceKeys = mask;
    }

    /**
     * Restores the clip to the area above the soft-key strip in the states where run() shortened
     * screenHeight.
     */
    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /**
     * Draws the pause box centred in the 3D viewport. Its width fits the longest of the paused
     * label and the two entries at 8 pixels per character plus one character on each side: a
     * longest text of 6 characters gives 64 pixels, drawn 68 wide. The paused label shows for four
     * frames and hides for four, and arrows flank the selected entry.
     */
    private void drawMenuBox(Graphics graphics, Graphics3D renderer3D) {
        int maxLen = Localizer.pausedText.length();
        int len1;
        if ((len1 = Screen.menuLines[0].length()) > maxLen) {
            maxLen = len1;
        }
        int len2;
        if ((len2 = Screen.menuLines[1].length()) > maxLen) {
            maxLen = len2;
        }
        int boxWidth = (maxLen + 2) * 8;
        int cx = Screen.screenWidth / 2;
        int top = Screen.barY + (Screen.barHeight - 40 >> 1);
        graphics.setColor(0);
        graphics.fillRect(cx - ((boxWidth >> 1) + 2), top - 8, boxWidth + 4, 44);
        graphics.setColor(32832);
        graphics.drawRect(cx - ((boxWidth >> 1) + 2), top - 8, boxWidth + 4, 44);
        if ((Screen.frameCounter & 0x4) == 0x0) {
            HudRenderer.drawOutlinedText(graphics, renderer3D, cx - Localizer.pausedText.length() * 8 / 2, top, 8454016, Localizer.pausedText);
        }
        top += 11;
        for (int row = 0; row < 2; ++row) {
            HudRenderer.drawText(graphics, cx - (Screen.menuLines[row].length() * 8 >> 1), top + row * 9, Screen.menuLines[row]);
        }
        int half = Screen.menuLines[Screen.menuSelection].length() * 8 >> 1;
        HudRenderer.drawText(graphics, cx - half - 9, top + Screen.menuSelection * 9, ">");
        HudRenderer.drawText(graphics, cx + half + 1, top + Screen.menuSelection * 9, "<");
    }

    /**
     * Called after the canvas was hidden: opens the pause menu only in the race states where the
     * left soft key could, but pauses the sequencer in every state.
     */
    public void openPauseMenu() {
        if (GameConfig.gameState == 5 && (RaceStateMachine.state == 1 || RaceStateMachine.state == 2 || RaceStateMachine.state == 3)) {
            pauseOpen = true;
            menuSelection = 0;
        }
    	sequencer.pause();
    }

    /**
     * Level 1 takes GameConfig.vibrateCrash and level 2 GameConfig.vibrateSpin1, both overridable by
     * properties in the constructor; 0 cancels, and other values leave the level unchanged.
     */
    public static void setVibrateLevel(int level) {
        switch (level) {
            case 0: {
                Screen.vibrateLevel = 0;
                break;
            }
            case 1: {
                Screen.vibrateLevel = GameConfig.vibrateCrash;
                break;
            }
            case 2: {
                Screen.vibrateLevel = GameConfig.vibrateSpin1;
                break;
            }
        }
    }

    /**
     * Vibrates for 67 ms per level when GameConfig.vibration is 0, so vibrateCrash 5 gives 335 ms, then clears the
     * request so it fires only once.
     */
    private void vibrate2() {
        if (GameConfig.vibration == 0 && Screen.vibrateLevel > 0) {
            Display.getDisplay(midlet).vibrate(Screen.vibrateLevel * 67);
            Screen.vibrateLevel = 0;
        }
    }

    /**
     * Paints the current state. A pending redrawCount first fills the whole clip with
     * GameConfig.backgroundColor. The title stage paints in states 3 and 4 and is dropped when its paint
     * returns true. Each state then draws its own layer, after which queued HUD sprites, the
     * timer, the sound icon and finally the soft-key strip are drawn on top.
     */
    public void paintScene(Graphics graphics) {
        if (graphics == null) {
            return;
        }
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        if (Screen.redrawCount > 0) {
            graphics.setColor(GameConfig.backgroundColor);
            graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            --Screen.redrawCount;
        }
        if (stage != null && (GameConfig.gameState == 3 || GameConfig.gameState == 4) && stage.paint(graphics, graphics3D, 0)) {
            stage = null;
            System.gc();
        }
        int bottomEdge = Screen.barY + Screen.barHeight;
        switch (GameConfig.gameState) {
            case 0:
            case 7:
            case 8:
            case 12:
            case 13: {
                if (stage != null) {
                    stage.paint(graphics, graphics3D, 1);
                }
                else {
                    HudRenderer.drawBackground(graphics, Screen.screenHeight);
                }
                OptionMenu.drawMenu(graphics, Screen.screenHeight);
                break;
            }
            case 1: {
                drawLoading(graphics);
                break;
            }
            case 4: {
                settingsMenu.render(graphics, graphics3D);
                break;
            }
            // The race screen fills the viewport with clearColor and the strips above and below it
            // with backgroundColor, renders the 3D queue clipped to the viewport, then draws the race
            // overlay at full clip. With the pause menu open and race state 0 or below, the
            // viewport is filled with backgroundColor instead of rendered.
            case 5: {
                graphics.setColor(Screen.clearColor);
                graphics.fillRect(0, Screen.barY, Screen.screenWidth, Screen.barHeight);
                graphics.setColor(GameConfig.backgroundColor);
                graphics.fillRect(0, 0, Screen.screenWidth, Screen.barY);
                graphics.fillRect(0, bottomEdge, Screen.screenWidth, Screen.screenHeight - bottomEdge);
                graphics.setClip(0, Screen.barY, Screen.screenWidth, Screen.barHeight);
                if (RaceStateMachine.state <= 0 && pauseOpen) {
                    graphics.fillRect(0, Screen.barY, Screen.screenWidth, Screen.barHeight);
                }
                else {
                    // bind and release always pair, and an exception from rendering is swallowed
                    // between them, so the renderer is released after every frame.
                    graphics3D.bind(graphics);
                    try {
                        RenderQueue.renderAll(graphics3D);
                    }
                    catch (Exception ex) {
                    }
                    graphics3D.release(graphics);
                }
                graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                RaceStateMachine.renderRace(graphics, graphics3D, this, true);
                if (pauseOpen) {
                    drawMenuBox(graphics, graphics3D);
                    break;
                }
                break;
            }
            case 15:
            case 16: {
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                if (Screen.splashImage != null) {
                    // Anchor 17 is HCENTER plus TOP, so the image is centred horizontally 11
                    // pixels below the top.
                    graphics.drawImage(Screen.splashImage, Screen.screenWidth >> 1, 11, 17);
                }
                PagedText.drawPage(graphics, graphics3D, Screen.screenWidth, Screen.screenHeight);
                break;
            }
            // Same layering as the race screen without pause handling; the winner text blinks
            // eight frames on and eight off below the viewport, and the shutter bars are drawn
            // over the scene.
            case 6: {
                graphics.setColor(Screen.clearColor);
                graphics.fillRect(0, Screen.barY, Screen.screenWidth, Screen.barHeight);
                graphics.setColor(GameConfig.backgroundColor);
                graphics.fillRect(0, 0, Screen.screenWidth, Screen.barY);
                graphics.fillRect(0, bottomEdge, Screen.screenWidth, Screen.screenHeight - bottomEdge);
                graphics.setClip(0, Screen.barY, Screen.screenWidth, Screen.barHeight);
                graphics3D.bind(graphics);

                try {
                    RenderQueue.renderAll(graphics3D);
                } catch (Exception ex) {

                }
                graphics3D.release(graphics);
                graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                if ((Screen.frameCounter & 0xF) < 8) {
                    HudRenderer.drawText(graphics, Screen.screenWidth - Localizer.winnerText.length() * 8 >> 1, Screen.barY + Screen.barHeight + 8, Localizer.winnerText);
                }
                drawBar(graphics);
                break;
            }
            case 9:
            case 10:
            case 11: {
                if (stage != null) {
                    stage.paint(graphics, graphics3D, 1);
                }
                else {
                    HudRenderer.drawBackground(graphics, Screen.screenHeight);
                }
                PagedText.drawPage(graphics, graphics3D, Screen.screenWidth, Screen.screenHeight);
                break;
            }
            case 14: {
                if (stage != null) {
                    stage.paint(graphics, graphics3D, 1);
                }
                else {
                    HudRenderer.drawBackground(graphics, Screen.screenHeight);
                }
                HighScoreTable.drawHighScores(graphics, graphics3D);
                break;
            }
            case 2:
            case 3: {
                break;
            }
        }
        // Sprites queued during this frame go through the 3D renderer after the state's own layer,
        // so they appear above it.
        if (HudRenderer.spriteCount != 0) {
            graphics3D.bind(graphics);
            try {
                HudRenderer.flushSprites(graphics3D);
            }
            catch (Exception ex2) {
            }
            graphics3D.release(graphics);
        }
        if (RaceStateMachine.state == 14) {
            RaceStateMachine.drawTimer(graphics);
        }
        if (Screen.softKeysShown && GameConfig.sound == 0 && GameConfig.gameState != 16) {
            HudRenderer.drawSoundIcon(graphics, true);
        }
        // The soft-key strip is skipped in states 0, 1, 2, 5 and 6 and while the title is in mode
        // 0; otherwise case 3 falls through to default.
        switch (GameConfig.gameState) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6: {
                break;
            }
            case 3: {
                if (stage != null && stage.getMode() == 0) {
                    break;
                }
            }
            default: {
                drawSoftKeys(graphics);
                break;
            }
        }
        Screen.drawing = false;
    }

    /**
     * Runs on the platform's thread and only sets a flag that the run loop acts on between frames.
     */
    protected void hideNotify() {
        hidden = true;
    }

    protected void showNotify() {
    	shown = true;
    }

    /**
     * Registers 19 sequence entries: indexes 0 to 15 are named like "0.wav", 16 to 18 like
     * "16.mid", and 1 and 10 have no file. The three int arrays pass per-entry values in the same
     * order. Loading then proceeds in chunks: each positive loadNext result advances loadProgress
     * and repaints once per unit, and zero, a negative result or an exception ends the loop.
     */
    private void loadSounds() {
        int[] ranks   = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 3, 3, 3 };
        int[] channels = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1 };
        int[] loopCounts = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1 };
        String[] fileNames = new String[19];
        for (int idx = 18; idx >= 0; idx--) {
            if (idx != 1 && idx != 10) {
                fileNames[idx] = new StringBuffer().append(idx).append((idx < 16) ? ".wav" : ".mid").toString();
            }
        }
        sequencer.loadSequence(fileNames, channels, ranks, loopCounts);
        try {
            int remaining;
            while ((remaining = sequencer.loadNext()) > 0) {
                while (remaining > 0) {
                    remaining--;
                    loadProgress++;
                    instance.repaintFrame();
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Platform key events only set or clear bits in input.pending; the loop reads them through
     * readKeys.
     */
    public void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        input.pending |= mask;
    }

    public void keyReleased(int keyCode) {
        input.pending &= ~keyToMask(keyCode);
    }

    /**
     * Only the soft keys are translated: key code -6 gives 0x20000 when a first command with a
     * non-empty label exists, and -7 gives 0x40000 when there are at least two commands and the
     * last has a non-empty label. Every other code maps to 0, so keyPressed and keyReleased change
     * nothing for it.
     */
    int keyToMask(int keyCode) {
        int result = 0;
        if (keyCode == -6) {
            if (input.commands.size() > 0) {
                try {
                    if (! ((Command)input.commands.firstElement()).getLabel().equals("")) {
                        result = 131072;
                    }
                }
                catch (NoSuchElementException ex) {
                }
            }
        }
        else if (keyCode == -7 && input.commands.size() > 1) {
            try {
                if (! ((Command)input.commands.lastElement()).getLabel().equals("")) {
                    result = 262144;
                }
            }
            catch (NoSuchElementException ex2) {
            }
        }
        return result;
    }

    /**
     * Overrides the canvas method without calling it, so commands stay in the poller's list for
     * drawing and key mapping instead of being handed to the platform.
     */
    public void addCommand(Command command) {
        input.commands.addElement(command);
    }

    public void removeCommand(Command command) {
        input.commands.removeElement(command);
    }

    /**
     * Draws the soft-key strip from screenHeight to the canvas bottom. The clip is widened to the
     * full canvas height first, because paintScene clips to screenHeight. The right label is
     * right-aligned at 8 pixels per character: a four-letter label on a 176-pixel screen starts at
     * 176 - 33 = 143.
     */
    private void drawSoftKeys(Graphics graphics) {
        int height = this.getHeight();
        graphics.setClip(0, 0, Screen.screenWidth, height);
        graphics.setColor(0);
        graphics.fillRect(0, Screen.screenHeight, Screen.screenWidth, height - Screen.screenHeight);
        int size = input.commands.size();
        if (size > 0) {
            String name = ((Command)input.commands.firstElement()).getLabel();
            int baseY = height - 8;
            HudRenderer.drawText(graphics, 1, baseY, name);
            if (size > 1) {
                String rightLabel = ((Command)input.commands.lastElement()).getLabel();
                HudRenderer.drawText(graphics, Screen.screenWidth - (rightLabel.length() * 8 + 1), baseY, rightLabel);
            }
        }
    }

    /**
     * Draws the loading label and a 127 by 20 outline with a fill inset by 2 pixels; loadProgress
     * maps to up to 123 pixels of fill, so 50 gives 61.
     */
    private void drawLoading(Graphics graphics) {
        int progressW = Screen.loadProgress * 123 / 100;
        int baseY = (Screen.screenHeight - 20 >> 1) - 8 - 8;
        HudRenderer.drawBackground(graphics, Screen.screenHeight);
        graphics.setColor(16777215);
        int textX = Screen.screenWidth - 8 * Localizer.loadingText.length() >> 1;
        HudRenderer.drawText(graphics, textX, baseY, Localizer.loadingText);
        baseY += 16;
        int barLeft = Screen.screenWidth - 127 >> 1;
        graphics.drawRect(barLeft, baseY, 127, 20);
        graphics.setColor(2160672);
        baseY += 2; barLeft += 2;
        graphics.fillRect(barLeft, baseY, progressW, 17);
    }

    /**
     * Runs during setup on the game thread, before the main loop. When the constructor settled no
     * language, it picks English if there is no available-language list; otherwise it builds a
     * picker from the list and blocks, reading keys and repainting, until a choice is made, saving
     * the choice if it changed. The picker arrays are dropped afterwards in every case.
     */
    void chooseLanguage() {
        if (localizer == null) {
            String langList = midlet.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
            if (langList == null) {
                localizer = new Localizer("en");
            }
            else {
                String[] langPairs = { "en", "ENGLISH", "de", "DEUTSCH", "es", "ESPA\u00d1OL", "fr", "FRAN\u00c7AIS", "it", "ITALIANO", "nl", "NEDERLANDS", "da", "DANSK", "zh", "\u4e2d\u6587", "ja", "\u65e5\u672c\u8a9e" };
                // The list is read as two-letter codes separated by one character: "en,de,fr" has
                // length 8, giving 8 / 3 + 1 = 3 entries at offsets 0, 3 and 6. Each code is
                // looked up in the pairs to get its display name.
                languages = new String[langList.length() / 3 + 1];
                OptionMenu.options[0] = new String[languages.length];
                for (int li = 0; li < languages.length; li++) {
                    languages[li] = langList.substring(li * 3, 2 + li * 3);
                    int pairIdx = 0;
                    while (!langPairs[pairIdx].equals(languages[li])) {
                        pairIdx += 2;
                    }
                    OptionMenu.options[0][li] = langPairs[pairIdx + 1];
                }
                // Preselects the saved language when its index falls within the list.
                if (GameConfig.language < OptionMenu.options[0].length) {
                    OptionMenu.selection = GameConfig.language;
                }
            }
            input.flush();
            while (localizer == null) {
                readKeys();
                if (OptionMenu.handleKey(keyPressed)) {
                    if (GameConfig.language != OptionMenu.selection) {
                        GameConfig.language = OptionMenu.selection;
                        SaveData.persist();
                        SaveData.save();
                    }
                    localizer = new Localizer(languages[OptionMenu.selection]);
                }
                instance.repaintFrame();
            }
        }
        languages = null;
        OptionMenu.options[0] = null;
    }
}
