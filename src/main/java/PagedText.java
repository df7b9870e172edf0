/*
 * Word-wraps pages of text and shows one page at a time, scrollable, in a font 8 pixels a
 * character wide. wrapPages breaks each line of a page to fit the width, keeping the centring
 * marker and indent, then computePageHeight stores how far that page can scroll, in 1/256 pixel.
 * scroll moves scrollOffset by 4 pixels per call within that limit, and drawPage draws the title,
 * scroll arrows, an optional background sprite and the visible lines clipped to the text area.
 * pageHeights must be filled for currentPage before scroll or drawPage reads it.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PagedText {
    static String[] titles;
    static String[][] pages;
    /**
     * Per page, the largest scrollOffset, in 1/256 pixel; allocated on the first computePageHeight
     * call.
     */
    static int[] pageHeights;
    static int currentPage;
    /**
     * Scroll position in 1/256 pixel; drawPage moves the text up by scrollOffset >> 8 pixels.
     */
    static int scrollOffset;

    /**
     * Each call moves 1024, which is 4 pixels: the first mask moves toward 0 and wins if both
     * match, the second moves toward the page's limit.
     */
    public static void scroll(int keys) {
        if ((keys & 0x1004) != 0) {
            int next = scrollOffset - 1024;
            scrollOffset = next > 0 ? next : 0;
        } else if ((keys & 0x8100) != 0) {
            int next = scrollOffset + 1024;
            scrollOffset = next < pageHeights[currentPage] ? next : pageHeights[currentPage];
        }
    }

    /**
     * Stores text height minus visible height, at least 0, times 256; lines are 8 pixels with
     * 2-pixel gaps, matching drawPage's 10-pixel step. With 20 lines and height 160: 198 − 116 =
     * 82, stored as 20992.
     */
    public static void computePageHeight(int page, int height) {
        // The 44 pixels are the 28 drawPage uses above the text area and the 16 below it, where
        // the down arrow sits.
        int available = height - 44;
        if (pageHeights == null) {
            pageHeights = new int[pages.length];
        }
        int length = pages[page].length;
        pageHeights[page] = length * 8 + (length - 1) * 2 - available;
        if (pageHeights[page] < 0) {
            pageHeights[page] = 0;
        }
        pageHeights[page] = pageHeights[page] << 8;
    }

    /**
     * Replaces pages[page] with lines no wider than width − 8, then sets that page's scroll range.
     * A leading %C% marker is carried to every piece of its line, and each leading %I% becomes one
     * space of indent, repeated at the start of every continuation.
     */
    public static void wrapPages(int page, Font font, int width, int height) {
        Vector vector = new Vector(0, 1);
        int maxWidth = width - 8;
        for (int line = 0; line < pages[page].length; line++) {
            int done = 0;
            String text = (pages[page][line].indexOf("%C%") != 0 ? pages[page][line] : pages[page][line].substring("%C%".length())).trim();
            String indent = "";
            while (text.indexOf("%I%") == 0) {
                text = text.substring("%I%".length());
                indent = new StringBuffer().append(indent).append(" ").toString();
            }
            String remaining = new StringBuffer().append(indent).append(text).toString();
            while (done == 0) {
                int split = -1;
                if (Localizer.latinText) {
                    // Latin text breaks at the last space after the indent that still fits; the space
                    // is dropped. A word wider than the line is split at its first space and may overflow.
                    if (8 * remaining.length() > maxWidth && remaining.indexOf(" ", 0) != -1) {
                        int found = 0;
                        int pos = 0;
                        while (found == 0) {
                            int prev = pos - 1;
                            pos = remaining.indexOf(" ", pos);
                            if (pos != -1 && 8 * remaining.substring(0, pos).length() <= maxWidth) {
                                pos++;
                            } else {
                                found = 1;
                                split = prev >= indent.length() ? prev : pos;
                            }
                        }
                    }
                } else if (remaining.length() * 8 > maxWidth) {
                    int found = 0;
                    int pos = 0;
                    while (found == 0) {
                        pos++;
                        if (pos <= remaining.length() && 8 * remaining.substring(0, pos).length() <= maxWidth) {
                        } else {
                            found = 1;
                            split = pos > remaining.length() ? -1 : pos - 1;
                        }
                    }
                }
                if (split == -1) {
                    done = 1;
                    vector.addElement(new StringBuffer().append(pages[page][line].indexOf("%C%") != 0 ? "" : "%C%").append(remaining).toString());
                } else {
                    vector.addElement(new StringBuffer().append(pages[page][line].indexOf("%C%") != 0 ? "" : "%C%").append(remaining.substring(0, split)).toString());
                    if (Localizer.latinText) {
                        // Latin breaks drop the space at the break; the indent is put back in
                        // front of the rest.
                        remaining = new StringBuffer().append(indent).append(remaining.substring(split + 1)).toString();
                    } else {
                        remaining = new StringBuffer().append(indent).append(remaining.substring(split)).toString();
                    }
                }
            }
        }
        pages[page] = new String[vector.size()];
        for (int line = 0; line < vector.size(); line++) {
            pages[page][line] = (String) vector.elementAt(line);
        }
        System.gc();
        computePageHeight(page, height);
    }

    /**
     * Draws the title at y 4, an up arrow (tile 64) when scrolled and a down arrow (tile 65) when
     * more remains, then the lines in a clipped area from y 28, height − 44 pixels tall.
     */
    public static void drawPage(Graphics graphics, Graphics3D graphics3d, int width, int height) {
        int available = height - 44;
        int y = 4;
        if (titles[PagedText.currentPage] != null) {
            String title = titles[PagedText.currentPage];
            HudRenderer.drawText(graphics, width - title.length() * 8 >> 1, y, title);
        }
        y += 12;
        if (PagedText.scrollOffset > 0) {
            HudRenderer.drawTile(graphics, width - 8 >> 1, y, 64);
        }
        y += 12;
        int top = y;
        int bottom = y + available;
        if (PagedText.scrollOffset < pageHeights[PagedText.currentPage]) {
            HudRenderer.drawTile(graphics, width - 8 >> 1, bottom + 4, 65);
        }
        // Pages 3, 4 and 5 get no background sprite; an exception while drawing it is ignored and
        // the 3D context is still released.
        if (PagedText.currentPage != 3 && PagedText.currentPage != 4 && PagedText.currentPage != 5) {
            graphics3d.bind(graphics);
            try {
                HudRenderer.drawSprite(graphics3d, 0, 0, 2, y - 2, width - 8 + 4, available + 4);
            } catch (Exception ex) {
            }
            graphics3d.release(graphics);
        }
        graphics.setClip(4, y, width - 8, available);
        int lineY = y - (PagedText.scrollOffset >> 8);
        int lineIndex = 0;
        // Lines start scrollOffset >> 8 pixels above the area's top, 10 pixels apart; lines wholly
        // above the area are skipped, and drawing stops at its bottom.
        while (lineIndex < pages[PagedText.currentPage].length && lineY < bottom) {
            if (lineY + 8 >= top) {
                String line = pages[PagedText.currentPage][lineIndex];
                // Lines beginning with %C% are centred with the marker removed; the rest start at
                // x 4.
                if (line.indexOf("%C%") != 0) {
                    HudRenderer.drawText(graphics, 4, lineY, line);
                } else {
                    String line2 = line.substring("%C%".length());
                    HudRenderer.drawText(graphics, width - line2.length() * 8 >> 1, lineY, line2);
                }
            }
            lineY += 10;
            lineIndex++;
        }
        // Restores a full-screen clip for later drawing.
        graphics.setClip(0, 0, width, height);
    }
}
