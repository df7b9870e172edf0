/*
 * Keeps the six best times, in ascending order, in GameConfig.rankingTimes. It draws them with
 * their rank names and the best lap, centred on screen in 8-pixel character cells.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

public class HighScoreTable {

    static int nameLength;

    static final String[] rankNames = new String[6];

    public static boolean insertScore(int time) {
        // Times are sorted ascending, so a time no better than the sixth never enters. With
        // {60,70,80,90,100,110}, 75 stops the search at 2, shifts 80 to 100 down one slot, drops
        // 110 and lands in slot 2. An equal time goes after the existing one.
        if (GameConfig.rankingTimes[5] <= time) {
            return false;
        }
        int i;
        for (i = 0; i < 6 && GameConfig.rankingTimes[i] <= time; i++);
        for (int j = 5; j > i; j--) {
            GameConfig.rankingTimes[j] = GameConfig.rankingTimes[j - 1];
        }
        GameConfig.rankingTimes[i] = time;
        return true;
    }

    public static void drawHighScores(Graphics g, Graphics3D g3d) {
        int yOffset = 0;
        int y = ((Screen.screenHeight - 80) - 12) >> 1;

        HudRenderer.drawOutlinedText(g, g3d, (Screen.screenWidth - Localizer.timeTrialRecordsText.length() * 8) >> 1, y, 0xFFFF80, Localizer.timeTrialRecordsText);
        y += 16;

        for (int i = 0; i < 6; i++) {
            // Each row is nameLength characters, a one-cell gap and eight cells for the time.
            int x = (Screen.screenWidth - (nameLength + 9) * 8) >> 1;
            HudRenderer.drawOutlinedText(g, g3d, x, y, 0x4080E0, rankNames[i]);
            HudRenderer.drawTime(g, x + (nameLength + 1) * 8, y, GameConfig.rankingTimes[i]);
            y += 10;
        }

        y += 8;
        int x = (Screen.screenWidth - (Localizer.bestLapText.length() + 9) * 8) >> 1;
        HudRenderer.drawOutlinedText(g, g3d, x, y, 0xFF8000, Localizer.bestLapText);
        HudRenderer.drawTimeWithOutline(g, g3d, x + (Localizer.bestLapText.length() + 1) * 8, y, 0xFF00D2, GameConfig.bestLaps[3]);
    }

}
