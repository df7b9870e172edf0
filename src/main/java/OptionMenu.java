import javax.microedition.lcdui.Graphics;

public class OptionMenu {
    static String[][] labels;
    static String[][] options;
    static int currentPage;
    static int selection;

    /**
     * Returns true only on confirm; up and down wrap the selection around the option list and
     * pass over null options.
     */
    public static boolean handleKey(int key) {
        boolean confirmed = false;
        if ((key & 0x10020) != 0) {
            confirmed = true;
        } else if ((key & 0x1004) != 0) {
            if (selection > 0) {
                selection--;
            } else {
                selection = options[currentPage].length - 1;
            }
        } else if ((key & 0x8100) != 0) {
            if (selection < options[currentPage].length - 1) {
                selection++;
            } else {
                selection = 0;
            }
        }
        // A null option is a spacer: the move goes on past it.
        if (options[currentPage][selection] == null) {
            return handleKey(key);
        }
        return confirmed;
    }

    public static void drawMenu(Graphics graphics, int height) {
        if (options != null && options[currentPage] != null) {
            int labelCount = labels[currentPage] != null ? labels[currentPage].length : 0;
            // Centres the block vertically: 8-pixel labels 1 pixel apart, 12 pixels after the
            // labels, then 8-pixel options 4 pixels apart.
            int y = height - ((labelCount > 0 ? 12 : 0) + (labelCount > 0 ? (labelCount - 1) * 1 : 0) + (labelCount + options[currentPage].length) * 8 + 4 * (options[currentPage].length - 1)) >> 1;
            for (int i = 0; i < labelCount; i++) {
                if (i > 0) {
                    y++;
                }
                HudRenderer.drawText(graphics, Screen.screenWidth - labels[currentPage][i].length() * 8 >> 1, y, labels[currentPage][i]);
                y += 8;
            }
            if (labelCount > 0) {
                y += 12;
            }
            for (int i = 0; i < options[currentPage].length; i++) {
                // A null option takes one row of space; handleKey moves past it.
                if (options[currentPage][i] == null) {
                    y += 12;
                } else {
                    int w = options[currentPage][i].length() * 8;
                    int x = Screen.screenWidth - w >> 1;
                    if (selection == i) {
                        HudRenderer.drawTile(graphics, x - 16, y, 56);
                        HudRenderer.drawTile(graphics, x + w + 8, y, 54);
                    }
                    HudRenderer.drawText(graphics, x, y, options[currentPage][i]);
                    y += 12;
                }
            }
            return;
        }
    }
}
