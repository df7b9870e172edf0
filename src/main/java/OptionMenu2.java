/*
 * Runs a six-row setup menu. The constructor copies GameConfig into values, unlocks extra cars
 * from clearedFlags and aims the shared camera at a car figure. Each frame, update takes the held
 * and newly pressed key bits, and render draws the scrolling row titles, the current choice and a
 * detail box. saveSettings writes the choices back and drops the 3D objects. Row 0 is the car,
 * which spins in the box while selected. Row 4 is written to GameConfig.sound at once; the other
 * rows are written only on save.
 */
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

public class OptionMenu2 {

    private int[] values = new int[6];
    private int row = 0;
    private int scrollDir;
    private int scrollOffset;

    private RaceStage scene = new RaceStage();
    private FigureLayout layout = new FigureLayout();

    static final String[] titles = new String[6];
    /**
     * Maps a car choice to a car id; here it is the identity for all 13 car entries.
     */
    public static final int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    /**
     * Number of choices per row. The constructor rewrites the car count, and because the array is
     * static the change outlives this menu.
     */
    public static int[] optionCounts = {4, 2, 4, 3, 2, 2};

    static final String[][] settingValues = {
        {"F/A RACING #3", "RYUKYU #4", "SOLVALOU #2", "SOLVALOU #12", "MAPPY #15", "MAPPY #5", "GALAGA #16", "GALAGA #6", "BOSCONIAN #18", "NEBULASRAY #8", "XEVIOUS #7", "XEVIOUS #17", "DEVIL #13"},
        {null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null},
        {null, null}
    };

    static final String[][] courseInfo = new String[4][];

    static final String[][] controlLabels = {
        {"%,4/$,6", "9", "#", "&,2", "@,8", "*"},
        {"%,4/$,6", "&,2", "@,8", "9", "#", "*"},
        {"%,4/$,6", "AUTO", "5,f", "&,2", "@,8", "*"}
    };
    private final String[][] extraLabels = {{""}, {""}};
    static final String[] carNames = new String[4];
    static int maxValueLength = 14;

    OptionMenu2() {
        values[0] = GameConfig.car;
        values[1] = GameConfig.transmission;
        values[2] = GameConfig.course;
        values[3] = GameConfig.controls;
        values[4] = GameConfig.sound;
        values[5] = GameConfig.vibration;

        // All five cleared bits (31) unlock all 13 cars and the low three bits unlock 12. For
        // example, clearedFlags 7 gives 12 and 5 gives 4.
        if (GameConfig.clearedFlags == 31) {
            optionCounts[0] = 13;
        } else if ((GameConfig.clearedFlags & 7) == 7) {
            optionCounts[0] = 12;
        } else {
            optionCounts[0] = 4;
        }

        scene.reset();
        scene.carId = ids[values[0]];
        scene.setFigure(RaceStage.carFigures[RaceStage.carModels[scene.carId]]);
        RaceStage.loadTextures(new int[] {scene.carId}, 1);
        scene.setTexture(RaceStage.carTextures[scene.carId]);

        CameraFollower.instance.translation.x = 0;
        CameraFollower.instance.translation.y = -192;
        CameraFollower.instance.translation.z = -384;
        // atan2(-192, -384) comes out near 2772, so the pitch is about 1024 - 2772 + 2048 = 300
        // units of a 4096-unit turn. That is close to atan(192/384), the slope of the camera
        // offset.
        CameraFollower.instance.rotation.x = 1024 - TrigUtil.atan2(CameraFollower.instance.translation.y, CameraFollower.instance.translation.z) + 2048;
        CameraFollower.instance.rotation.y = 0;
        CameraFollower.instance.rotation.z = 0;
        CameraFollower.instance.applyTransform();

        layout.setPerspective(Screen.clipNear, 32767, 500);
        // (height + 123) >> 1 puts the projection centre about 61 pixels below mid-screen, over
        // the detail box where the car is drawn.
        layout.setCenter(Screen.screenWidth >> 1, Screen.screenHeight + 123 >> 1);
    }

    public boolean update(int heldKeys, int pressedKeys) {
        boolean back = false;
        boolean changed = false;
        int sound = -1;
        // Re-read each frame so a sound change made elsewhere shows in row 4.
        values[4] = GameConfig.sound;
        // After a row change the offset is rendered at 10, 6 and 2, then clamps to 0, which gives
        // a three-frame slide.
        scrollOffset -= 4;

        if (scrollOffset <= 0) {
            scrollOffset = 0;
            scrollDir = 0;
        }

        // The masks include the KeyPoller direction bits: 0x1000 up, 0x8000 down, 0x4000 right and
        // 0x2000 left. While a car other than the first is chosen, up, down and fire only reset
        // the car to 0. Since the row can change only while values[0] is 0, row is then always 0,
        // so the car reload below runs.
        if ((pressedKeys & 0x1004) != 0) {
            if (values[0] != 0) {
                values[0] = 0;
                changed = true;
            } else {
                sound = 13;
                row--;
                if (row < 0) {
                    row = 5;
                }
                scrollDir = 1;
                scrollOffset = 10;
            }
        } else if ((pressedKeys & 0x8100) != 0) {
            if (values[0] != 0) {
                values[0] = 0;
                changed = true;
            } else {
                sound = 13;
                row++;
                if (row >= 6) {
                    row = 0;
                }
                scrollDir = -1;
                scrollOffset = 10;
            }
        } else if ((pressedKeys & 0x4040) != 0) {
            // Left and right stop at the ends instead of wrapping, and they play a sound only when
            // the value actually moves.
            if (values[row] < optionCounts[row] - 1) {
                sound = 12;
                values[row]++;
                changed = true;
            }
        } else if ((pressedKeys & 0x2010) != 0) {
            if (values[row] > 0) {
                sound = 11;
                values[row]--;
                changed = true;
            }
        } else if ((pressedKeys & 0x10000) != 0) {
            if (values[0] != 0) {
                values[0] = 0;
                changed = true;
            } else {
                scrollDir = 0;
                scrollOffset = 0;
                back = true;
            }
        }

        if (changed) {
            if (row == 0) {
                scene.carId = ids[values[0]];
                scene.setFigure(RaceStage.carFigures[RaceStage.carModels[scene.carId]]);
                RaceStage.loadTextures(new int[] {scene.carId}, 1);
                scene.setTexture(RaceStage.carTextures[scene.carId]);
            } else if (row == 4) {
                GameConfig.sound = values[4];
                Screen.refreshSound();
            }
        }

        if (sound != -1) {
            Screen.sequencer.play(sound, true);
        }
        return back;
    }

    private int drawLines(Graphics g, int x, int y, String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            HudRenderer.drawText(g, x, y, lines[i]);
            y += 8;
        }
        return y;
    }

    private void drawVolumeBars(Graphics g, int x, int y) {
        // Each stat is stretched around a baseline before scaling. For example, spec[1] = 1200
        // becomes 1300, then 50 * 1300 / 1000 = 65 and (65 + 5) / 10 = 7 bars. Stat 4 is doubled
        // around 226 instead. Bars are 3 pixels wide on a 4-pixel pitch, starting 104 pixels right
        // of the label.
        int[] spec = RaceStage.carSpecs[ids[values[0]]];
        int barValue = 0;
        int scale = 0;

        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0: barValue = (spec[4] - 226) * 2 + 226; scale = 226; break;
                case 1: barValue = (spec[1] - 1000) * 3 / 2 + 1000; scale = 1000; break;
                case 2: barValue = (spec[3] - 1000) * 3 / 2 + 1000; scale = 1000; break;
                case 3: barValue = (spec[2] - 1000) * 3 / 2 + 1000; scale = 1000; break;
            }

            barValue = (50 * barValue) / scale;

            barValue = (barValue + 5) / 10;
            HudRenderer.drawText(g, x, y, carNames[i]);
            g.setColor(0x20F820);

            for (int j = 0; j < barValue; j++) {
                g.fillRect(x + 104 + j * 4, y, 3, 7);
            }
            y += 8;
        }
    }

    public void render(Graphics g, Graphics3D g3d) {
        int topY = (Screen.screenHeight - 163) >> 1;
        HudRenderer.drawText(g, (Screen.screenWidth - Localizer.newGameSetupText.length() * 8) >> 1, topY, Localizer.newGameSetupText);
        topY += 13;
        HudRenderer.drawTile(g, (Screen.screenWidth - 8) >> 1, topY, 64);
        topY += 8;
        g.setClip(0, topY, Screen.screenWidth, 28);
        // Moving down sets scrollDir to -1, so the titles are drawn scrollOffset lower and slide
        // up to rest; moving up mirrors this.
        int scroll = (scrollDir == -1) ? scrollOffset : -scrollOffset;
        // Titles wrap around the six rows; for example, row 0 shows entries 4 and 5 above it.
        int idx = (row - 2 < 0) ? titles.length + (row - 2) : row - 2;
        // This entry and the one two rows below sit just outside the 28-pixel clip, at -10 and
        // +30, so they show only while scrolling slides them in.
        HudRenderer.drawOutlinedText(g, g3d, (Screen.screenWidth - titles[idx].length() * 8) >> 1, topY - 10 + scroll, 0x807A85, titles[idx]);

        idx = (row > 0) ? row - 1 : titles.length - 1;
        HudRenderer.drawOutlinedText(g, g3d, (Screen.screenWidth - titles[idx].length() * 8) >> 1, topY + scroll, 0x807A85, titles[idx]);
        topY += 10;

        HudRenderer.drawText(g, (Screen.screenWidth - titles[row].length() * 8) >> 1, topY + scroll, titles[row]);
        topY += 10;

        idx = (row < titles.length - 1) ? row + 1 : 0;
        HudRenderer.drawOutlinedText(g, g3d, (Screen.screenWidth - titles[idx].length() * 8) >> 1, topY + scroll, 0x807A85, titles[idx]);

        idx = row + 2;
        if (idx >= titles.length) {
            idx -= titles.length;
        }

        HudRenderer.drawOutlinedText(g, g3d, (Screen.screenWidth - titles[idx].length() * 8) >> 1, topY + 10 + scroll, 0x807A85, titles[idx]);
        topY += 8;

        Screen.resetClip(g);
        HudRenderer.drawTile(g, (Screen.screenWidth - 8) >> 1, topY, 65);
        topY += 13;

        // The arrow frame is sized for maxValueLength characters plus four tiles; the left and right
        // arrows appear only when a further option exists that way.
        int centerX = (Screen.screenWidth - (maxValueLength + 4) * 8) >> 1;
        if (values[row] > 0) {
            HudRenderer.drawTile(g, centerX, topY, 54);
        }
        centerX += 8;
        HudRenderer.drawTile(g, centerX, topY, 59);

        String optionText = settingValues[row][values[row]];
        HudRenderer.drawText(g, (Screen.screenWidth - optionText.length() * 8) >> 1, topY, optionText);

        centerX += (maxValueLength + 1) * 8;
        HudRenderer.drawTile(g, centerX, topY, 61);
        centerX += 8;

        if (values[row] < optionCounts[row] - 1) {
            HudRenderer.drawTile(g, centerX, topY, 56);
        }

        topY += 13;
        // The detail box is 152 wide, and 48 high for the car row or 64 otherwise. Row 0 keeps g3d
        // bound after the box so the car is drawn in the same binding, and it releases the binding
        // before drawing the 2D bars.
        int boxX = (Screen.screenWidth - 152) >> 1;

        g3d.bind(g);
        try {
            HudRenderer.drawSprite(g3d, 0, 0, boxX, topY, 152, row == 0 ? 48 : 64);
        } catch (Exception e) {}

        if (row != 0) {
            g3d.release(g);
        }

        boxX += 8;
        topY += 8;

        switch (row) {
            default:
                break;
            case 0:
                // sin and cos are scaled by 4096, so the car sits 24 units from the origin,
                // opposite its heading; at angle 0 it is at z = -24. Adding 0x44 (68) each frame
                // turns it once in about 60 frames.
                scene.translation.x = -(24 * TrigUtil.sin(scene.rotation.y)) >> 12;
                scene.translation.y = 0;
                scene.translation.z = -(24 * TrigUtil.cos(scene.rotation.y)) >> 12;
                scene.rotation.y += 0x44;

                try {
                    scene.updateMatrix();
                    scene.updateDepth();
                    scene.draw(g3d, layout);
                } catch (Exception e) {}

                g3d.release(g);
                drawVolumeBars(g, boxX, topY);

                // Any car but the first gets a panel at a fixed y of 99, drawn over the stats,
                // showing the logo, the car's name and the not-available message.
                if (values[0] != 0) {
                    topY = 0x63;
                    g3d.bind(g);
                    try {
                        HudRenderer.drawSprite(g3d, 0, 0, (Screen.screenWidth - 152) >> 1, topY, 152, 80);
                    } catch (Exception e) {}
                    g3d.release(g);
                    g.drawImage(Screen.logoImage, Screen.screenWidth >> 1, topY, Graphics.TOP | Graphics.HCENTER);
                    topY += 25;
                    HudRenderer.drawText(g, (Screen.screenWidth - optionText.length() * 8) >> 1, topY, optionText);
                    topY += 10;
                    HudRenderer.drawText(g, (Screen.screenWidth - Localizer.carNotAvailableMessage1.length() * 8) >> 1, topY, Localizer.carNotAvailableMessage1);
                    topY += 10;
                    HudRenderer.drawText(g, (Screen.screenWidth - Localizer.carNotAvailableMessage2.length() * 8) >> 1, topY, Localizer.carNotAvailableMessage2);
                }
                break;
            case 2:
                topY = drawLines(g, boxX, topY, courseInfo[values[2]]);
                // A course shows the mark when its bit in clearedFlags is set; for example, course
                // 2 tests the bit worth 4.
                if ((GameConfig.clearedFlags & 1 << values[2]) != 0) {
                    HudRenderer.drawOutlinedText(g, g3d, boxX, topY + 3, 0xFF2020, Localizer.markText);
                }
                break;
            case 3:
                drawLines(g, boxX, topY, controlLabels[values[3]]);
                break;
            case 4:
                // Rows 1 and 5 have no detail text; row 4 picks one of two label sets by the sound
                // value.
                drawLines(g, boxX, topY + 16, extraLabels[values[4]]);
                break;
        }

        HudRenderer.drawText(g, (Screen.screenWidth - Localizer.footerLine1.length() * 8) >> 1, Screen.screenHeight - 24, Localizer.footerLine1);
        HudRenderer.drawText(g, (Screen.screenWidth - Localizer.footerLine2.length() * 8) >> 1, (Screen.screenHeight - 24) + 10, Localizer.footerLine2);
    }

    /**
     * GameConfig.sound is not copied here, as update already writes it. Dropping the scene and layout
     * makes this object unusable afterwards.
     */
    public void saveSettings() {
        GameConfig.car = values[0];
        GameConfig.transmission = values[1];
        GameConfig.course = values[2];
        GameConfig.controls = values[3];
        GameConfig.vibration = values[5];
        scene = null;
        layout = null;
    }

}
