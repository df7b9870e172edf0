import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

/**
 * Core game loop coordinator. Manages race states from countdown through results.
 *
 * <p>States:
 * <ul>
 *   <li>-2, -1: Race initialization / load car textures</li>
 *   <li>0: Opening camera</li>
 *   <li>1: Pre-race countdown</li>
 *   <li>2: Active racing</li>
 *   <li>3: Finishing (checks whether the race is complete)</li>
 *   <li>4: Finish transition</li>
 *   <li>5-6: Time-out sequence</li>
 *   <li>10-14: Post-race sequences and exit transitions</li>
 * </ul>
 *
 */
public class RaceStateMachine {

    /**
     * Current stage number, starting at 1.
     */
    public static int stageNumber;

    /**
     * Main race state (see class doc). Drives the state transitions in
     * {@link #updateState(int, int)}.
     */
    public static int state;

    /**
     * Selects which finish test state 2 uses.
     */
    public static boolean checkpointReached;

    /**
     * Set false in setup and not otherwise changed here.
     */
    public static boolean finished;

    /**
     * Shortcut reference to Player2.main, set at the top of updateState.
     */
    public static Player2 player = null;

    /**
     * Camera mode used during the race (1 or 3); mode 3 also queues the player's car for drawing.
     */
    public static int cameraMode;

    /**
     * Race time limit in frames. Decrements in states 2 and 3; at -60 the
     * time-out sequence starts.
     */
    public static int stateTimer;

    /**
     * Total laps required to finish the race. Defaults to 3; stage 1 reduces
     * this to 2.
     */
    public static int maxLaps;

    /**
     * Generic counter/timer used in many states (countdown, camera transitions).
     */
    private static int counter;

    /**
     * Sum of all lap times, compared with the stage's best time.
     */
    public static int totalTime;

    private static int phaseTimer;
    public static int bestTime;
    public static int randomChoice;
    public static boolean newRecord = false;
    public static int carCount;

    RaceStateMachine() {
    }

    /**
     * Initializes all race-related state for the current stage.
     */
    public static void setup() {
        System.gc();
        // The stage follows the stored progress value, so saved value 0 starts stage 1.
        stageNumber = GameConfig.course + 1;

        Car.initAll();
        System.gc();

        maxLaps = 3;
        if (stageNumber == 1) {
            maxLaps = 2;
        }

        state = -1;
        checkpointReached = false;
        finished = false;
        stateTimer = 1800;
        cameraMode = 1;
        bestTime = 0;

        // Stages 1 and 2 share track level 0; later stages use level 1.
        if (stageNumber < 3) {
            Track.setLevel(0);
        } else {
            Track.setLevel(1);
        }

        System.gc();
        Physics.setup();
        System.gc();

        HudRenderer.setCountdown(-1);
        System.gc();
    }

    /**
     * The race ends only once lapsesCompleted exceeds maxLaps; then the first maxLaps lap times
     * are summed and save flags updated.
     */
    private static boolean checkFinish() {
        if (player.lapsCompleted <= maxLaps) {
            return false;
        } else {
            totalTime = 0;

            // Sum the lap times
            for (int i = 0; i < maxLaps; i++) {
                totalTime += player.lapTimes[i];
            }

            // Update best time for this stage
            if (GameConfig.bestTotals[stageNumber - 1] > totalTime) {
                GameConfig.bestTotals[stageNumber - 1] = totalTime;
            }

            // Stage 4 also submits the total to the score table
            if (stageNumber == 4 && HighScoreTable.insertScore(totalTime)) {
            }

            if (Player2.main.qualified == 1) {
                int prevFlags = GameConfig.clearedFlags;
                if (stageNumber != 4) {
                    // Mark this stage as cleared
                    GameConfig.clearedFlags |= 1 << stageNumber - 1;
                } else {
                    // Stage 4: the first clear sets bit 3, a later clear sets bit 4
                    if ((GameConfig.clearedFlags & 8) != 0) {
                        GameConfig.clearedFlags |= 0x10;
                    } else {
                        GameConfig.clearedFlags |= 8;
                        newRecord = true;
                    }
                }
                if (GameConfig.clearedFlags != prevFlags) {
                    if ((GameConfig.clearedFlags & 0xF) != (prevFlags & 0xF) && (GameConfig.clearedFlags & 0xF) == 0xF) {
                    }
                }
            }
            // Saves the records and the cleared flags.
            SaveData.persist();
            SaveData.save();

            // Transition → state 4 for 120 frames
            state = 4;
            phaseTimer = 0x78;
            return true;
        }
    }

    /**
     * Central state-machine tick. Called once per frame.
     *
     * @param keys    mapped keys held, passed on to the player
     * @param newKeys mapped keys newly pressed (0x10 toggles the camera mode)
     * @return {@code true} when the current sequence has ended
     */
    public static boolean updateState(int keys, int newKeys) {
        boolean completed = false;
        player = Player2.main;

        // Only during states 2+ — toggle camera mode on button 0x10
        if (state >= 2 && (newKeys & 0x10) != 0) {
            if (cameraMode == 1) {
                cameraMode = 3;
            } else {
                cameraMode = 1;
            }
        }

        switch (state) {
            case -2:
            case -1:
                System.gc();

                Track.trackData.select(0);
                Player2.resetState();
                CameraFollower.instance.resetState();

                if (state == -2) {
                    Car.setPhase(3);
                } else {
                    Car.setPhase(0);
                }

                // Load per-car textures only on state -1 (not on state -2)
                if (state != -2) {
                    // Sized 12 for up to 11 rivals plus the player, whose id always goes last.
                    int[] carIds = new int[12];
                    int count = 0;
                    for (int i = 0; i < 11; i++) {
                        Car cur = Car.cars[i];
                        if (cur.active == 1) {
                            carIds[count] = cur.carId;
                            count++;
                        }
                    }
                    carIds[count] = Player2.main.carId;
                    RaceStage.loadTextures(carIds, count + 1);
                }

                // Assign textures from the loaded car texture array
                for (int i = 0; i < 11; i++) {
                    Car cur = Car.cars[i];
                    if (cur.active == 1) {
                        // Indexes textures by carId, which relies on the loaded slots lining up
                        // with car ids.
                        cur.setTexture(RaceStage.carTextures[cur.carId]);
                    }
                }
                Player2.main.setTexture(RaceStage.carTextures[Player2.main.carId]);

                // Opening camera runs 90 frames before starting the countdown
                counter = 90;
                Screen.setBarState(1);
                Screen.setBarState(2);
                state = 0;
                System.gc();
                break;

            case 0:
                player.update(keys, newKeys);
                player.prevTrack = player.trackId;
                CameraFollower.instance.followWithMode(4, player, counter);
                counter--;
                if (counter == 0) {
                    // Transition to state 1
                    state = 1;
                    // 90 frames give three 30-frame countdown steps.
                    counter = 0x5A;
                }
                break;

            case 1:
                if (counter == 0) {
                    player.prepare();
                    state = 2;
                    Screen.sequencer.play(8, true);
                } else if ((counter % 0x1E) == 0) {
                    // One cue per 30-frame countdown step
                    Screen.sequencer.play(8 - counter / 0x1E, true);
                }
                counter--;
                // Counter 89 shows 3, 30 shows 2 and 0 shows 1 before the go.
                HudRenderer.setCountdown(counter / 0x1E + 1);
                player.update(keys, newKeys);
                player.prevTrack = player.trackId;
                CameraFollower.instance.followDefault(cameraMode, player);
                break;

            case 2:
                stateTimer--;
                player.update(keys, newKeys);
                player.prevTrack = player.trackId;
                CameraFollower.instance.followDefault(cameraMode, player);
                Car.updateAll();
                boolean crossed = false;

                // Check if the player has crossed the finish line
                if (checkpointReached) {
                    if (stageNumber < 3) {
                        crossed = Track.trackData.trackValue(player.trackId) == 0xB000;
                    } else {
                        crossed = Track.trackData.trackValue(player.trackId) == 0x12200;
                    }
                } else {
                    crossed = (player.trackId & 0xFF00) == 0x3500;
                }

                if (!Screen.sequencer.isActive(8) && !Screen.sequencer.isActive(0x11)) {
                    Screen.sequencer.play(0x11, true);
                }
                if (crossed) {
                    state = 3;
                    if (stageNumber < 3) {
                        Track.trackData.select(1);
                    } else {
                        Track.trackData.select(2);
                    }
                    HudRenderer.setCountdown(-1);
                }

                // Show 0 for 30 frames after the start, then -1
                if (counter > -0x1E) {
                    HudRenderer.setCountdown(0);
                    counter--;
                    if (counter == -0x1E) {
                        HudRenderer.setCountdown(-1);
                    }
                }
                break;

            case 3:
                stateTimer--;
                player.tick();
                player.update(keys, newKeys);
                player.prevTrack = player.trackId;
                CameraFollower.instance.followDefault(cameraMode, player);
                if (checkFinish()) {
                    // checkFinish already sets state 4 and phaseTimer 120; this assignment repeats
                    // the state only.
                    state = 4;
                }
                Car.updateAll();
                break;

            case 4:
                phaseTimer--;
                if (phaseTimer == 0x3C) {
                    Screen.setBarState(3);
                    Screen.setBarState(0);
                }
                if (phaseTimer < 0) {
                    state = 10;
                    phaseTimer = 90;
                    counter = 0;
                    Car.setPhase(2);
                    HudRenderer.resetFrameCount();
                    Screen.instance.resetState();
                } else {
                    player.update(keys, newKeys);
                    player.prevTrack = player.trackId;
                    CameraFollower.instance.followDefault(cameraMode, player);
                    Car.updateAll();
                }
                break;

            case 5:
            case 6:
                phaseTimer--;
                if (phaseTimer < 0) {
                    // Transition to state 13
                    state = 13;
                    break;
                }
                player.update(keys, newKeys);
                player.prevTrack = player.trackId;
                CameraFollower.instance.followDefault(cameraMode, player);
                break;

            case 10:
                // Camera follows car 0
                Car.updateAll();
                CameraFollower.instance.followTarget(0, Car.cars[0]);

                // Button 0x80 skips ahead
                if (phaseTimer > 0x46 && (newKeys & 0x80) != 0) {
                    Car.cars[0].phase = 2;
                    counter = 0x28;
                    phaseTimer = 0x46;
                    Screen.setBarState(0);
                }

                if (Car.cars[0].phase >= 2 && counter >= 0x28) {
                    phaseTimer--;
                    if (phaseTimer == 0x46) {
                        Screen.setBarState(3);
                        Screen.setBarState(0);
                    }
                    if (phaseTimer <= 0) {
                        Screen.sequencer.stopAll();
                        state = 13;
                    }
                    break;
                }

                counter = counter + 1;
                // Capped at 45 so the 40-frame check below fires once.
                if (counter >= 0x2D) {
                    counter = 45;
                }

                if (counter == 0x28) {
                    Screen.setBarState(1);
                    Screen.setBarState(2);
                }
                break;

            case 11:
                Track.trackData.select(1);
                Player2.resetState();
                CameraFollower.instance.resetState();
                Car.setPhase(1);
                RaceStage.loadTextures(new int[]{Car.cars[0].carId}, 1);
                Car.cars[0].setTexture(RaceStage.carTextures[Car.cars[0].carId]);

                counter = 0;
                Screen.setBarState(1);
                Screen.setBarState(2);
                randomChoice = 0;
                Screen.sequencer.play(0x11, true);
                state = 12;
                break;

            case 12:
                Car.updateAll();
                CameraFollower.instance.followTarget(randomChoice, Car.cars[0]);
                if (counter == 0x834) {
                    Screen.setBarState(3);
                    Screen.setBarState(0);
                } else if (counter > 0x87A) {
                    completed = true;
                }
                // Picks a new camera target every 128 frames; 1 is mapped to 0, so 0 comes up
                // twice as often.
                if ((counter & 0x7F) == 0) {
                    randomChoice = TrigUtil.nextRandom() & 3;
                    if (randomChoice == 1) {
                        randomChoice = 0;
                    }
                }
                counter++;
                break;

            case 13:
                // Falls through into state 14 so the exit count starts this same frame.
                state = 14;
                counter = 0;
                Screen.setBarState(0);

            case 14:
                counter = counter + 1;
                if (counter > 0x86) {
                    completed = true;
                }
                break;
        }

        // Time limit exhausted before state 5: enter the time-out sequence
        if (state < 5 && stateTimer <= -60) {
            state = 5;
            phaseTimer = 0xA5;
            Screen.sequencer.play(0x12, true);
        }

        return completed;
    }

    /**
     * Updates the camera and car transforms and adds the cars to the render
     * queue; the player's car is only queued in camera mode 3.
     */
    public static void updateRace() {
        switch (GameConfig.gameState) {
            case 5:
            case 6:
                CameraFollower.instance.applyTransform();
                Player2.main.updateMatrix();
                Player2.main.updateDepth();
                if (cameraMode == 3 && Player2.main.carId != -1) {
                    RenderQueue.addObject(Player2.main);
                }
                for (int i = 0; i < 11; i++) {
                    if (Car.cars[i].active != 0) {
                        Car.cars[i].updateMatrix();
                        Car.cars[i].updateDepth();
                        RenderQueue.addObject(Car.cars[i]);
                    }
                }
                Physics.update(CameraFollower.instance);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the per-state HUD layers, with the screen's own layer drawn
     * between them.
     */
    public static void renderRace(
            Graphics g,
            Graphics3D g3d,
            Screen screen,
            boolean ghostReplay
    ) {
        if (state == 1 || state == 2) {
            HudRenderer.drawCountdown(g);
        }

        if (state == 10) {
            HudRenderer.drawPlayerPanel(g, g3d);
        }

        if (state <= 6) {
            HudRenderer.drawMessageLayer(g, g3d);
        }

        if (state == 5 || state == 6) {
            HudRenderer.drawTimeOutBanner(g);
        }

        screen.drawBar(g);

        if (state <= 6) {
            HudRenderer.drawHud(g, g3d);
        }
    }

    /**
     * Draws image 10 as two halves that open and close as the counter runs.
     */
    public static void drawTimer(Graphics g) {
        // Half the counter rises to full height 11 (drawn as 8 pixels), stays until 41, then
        // shrinks to 0 at 52 and stays 0 after.
        int barHeight = counter >> 1;
        if (barHeight > 52) {
            barHeight = 0;
        } else if (barHeight > 41) {
            barHeight = 11 - (barHeight - 41);
        } else if (barHeight > 11) {
            barHeight = 11;
        }
        int drawX = Screen.screenWidth - 120 >> 1;
        int drawY = Screen.barY + Screen.barHeight / 2;
        HudRenderer.drawImageRegion(g, 10, drawX, drawY - (barHeight * 3 >> 2), 0, 32, 120, barHeight * 3 >> 2);
        HudRenderer.drawImageRegion(g, 10, drawX, drawY, 0, 32 + (15 - (barHeight * 3 >> 2)), 120, barHeight * 3 >> 2);
    }
}
