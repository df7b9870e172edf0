/*
 * Draws the race HUD, partly through the 2D Graphics API and partly through MascotCapsule's
 * Graphics3D, and turns palette images into 8-bit BMP byte arrays that it can recolor in place.
 * loadImages fills the shared images array from a packed resource and a localized PNG, and later
 * draw calls read fixed slots from it: slot 0 is the 8-pixel glyph sheet, 1 and 3 hold digit
 * strips, 9 is the background tile and 10 is the text sheet. Flat or translucent rectangles go
 * through drawSprite, which callers wrap in g3d.bind and release so 2D and 3D drawing can
 * alternate on one Graphics. Textured quads are queued with addSprite and drawn as one batch by
 * flushSprites. Speed, rpm, countdown and message state are set through setters and read on the
 * next draw.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class HudRenderer {

    /**
     * Eleven slots indexed by image id (0 to 10); draw methods read fixed slots and expect them to
     * be loaded.
     */
    public static Image[] images;
    /**
     * One slot, filled by setTexture and used as the texture for every batch in flushSprites.
     */
    private static Texture[] textures;
    private static final byte[] bmpHeader = {
        'B', 'M', 0x32, 3, 0, 0, 0, 0, 0, 0,
        0x4a, 0, 0, 0, 40, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 0, 8, 0, 0, 0,
        0, 0, (byte)0xe8, 2, 0, 0,
        (byte)0xeb, 0x0a, 0, 0, (byte)0xeb, 0x0a, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Shared by both renderPrimitives paths; setupLayout gives it an identity transform and unit
     * scale.
     */
    private static FigureLayout layout;

    private static Effect3D effect;

    private static Transform3D transform;

    /**
     * Three ints per queued sprite, of which only x and y are written; 15 entries hold the
     * five-sprite maximum.
     */
    private static int[] spriteCenters;

    /**
     * Eight ints per queued sprite (size, a zero, source rectangle corners and a trailing 2); 40
     * entries hold five sprites.
     */
    private static int[] spriteData;

    static int spriteCount;

    /**
     * Passed to renderPrimitives for array arguments that this code leaves at zero.
     */
    static final int[] zeroInts = new int[1];

    private static final int[] paramBuf = new int[1];

    /**
     * Four corners of three coordinates each, rewritten by every drawSprite call, so drawSprite is
     * not reentrant.
     */
    private static int[] quadVerts;

    private static int rpm;

    private static int speed;

    private static boolean messageShown;

    /**
     * A negative value hides the countdown; the static block starts it at -1.
     */
    private static int countdown;

    private static final int[] cornerCoords = new int[8];

    /**
     * Four (x, y) offsets of the arrow shape before rotation: left wing, tip, right wing and an
     * inner notch point.
     */
    private static final int[] shapeOffsets = {-5, 5, 0, -7, 5, 5, 0, 3};

    private static final String[] labels = {
        "1", "2", "3"
    };

    private static int frameCount;

    /**
     * Bit 1 of mode loads the text images (ids 0 and 9) and bit 2 loads the rest plus the
     * localized sheet in slot 10. With mode 1, for example, only ids 0 and 9 are read and the
     * other eight blocks are skipped. Any exception ends loading quietly, so some slots can stay
     * null.
     */
    public static void loadImages(int mode) {
        ResourceReader reader = new ResourceReader("image.dat");
        try {
            // The ten blocks sit one after another in the stream, so a skipped id must still call
            // skipBlock to keep the reader aligned with the next block.
            for (int id = 0; id < 10; id++) {
                boolean isText = (id == 0 || id == 9);
                boolean skip = (!isText && (mode & 2) == 0) || (isText && (mode & 1) == 0);
                if (skip) {
                    reader.skipBlock();
                } else {

                    byte[] data = reader.readBytes();
                    images[id] = Image.createImage(data, 0, data.length);
                    // Keeps only the bottom-left 24x24 square of image 9; drawBackground checks
                    // for that height before tiling.
                    if (id == 9) {
                        images[9] = Image.createImage(images[9], 0,
                                images[9].getHeight() - 24, 24, 24, 0);
                    }
                }
            }
            reader.close();
            byte[] data = null;
            if ((mode & 2) != 0) {
                String path = "/text_";
                // The localized sheet is chosen by language: French gets text_fr.png and any other
                // language text_en.png.
                path = Localizer.isLanguage("fr") ? new StringBuffer().append(path).append("fr.png").toString()
                                                 : new StringBuffer().append(path).append("en.png").toString();
                images[10] = Image.createImage(path);
            }
        } catch (Exception e) {
        } finally {
            reader = null;
        }
        System.gc();
    }

    /**
     * Fills the area black, then tiles image 9 in a checkerboard of 24-pixel cells centred on the
     * screen. Tiling is skipped when image 9 is missing or was not cropped to 24 pixels high.
     */
    public static void drawBackground(Graphics g, int height) {
        int row = 0;
        // Half the leftover width, then one cell further left so partial tiles cover the edge;
        // with a width of 176 the leftover is 8, so x becomes 4 - 24 = -20.
        int x = (Screen.screenWidth - (Screen.screenWidth / 24) * 24 >> 1) - 24;
        int top = (height - (height / 24) * 24 >> 1) - 24;
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, height);
        if (images[9] != null && images[9].getHeight() == 24) {
            for (int y = top; y <= height; y += 24) {
                // Odd rows start one cell further left and columns step 48, so tiles alternate
                // with black cells from row to row.
                int col = (row & 1) == 0 ? x : x - 24;
                for (; col <= Screen.screenWidth; col += 48) {
                g.drawImage(images[9], col, y, 20);
                }
                row++;
            }
        }
    }

    public static void setTexture(Texture t, int idx) {
        textures[idx] = t;
    }

    /**
     * Builds an 8-bit indexed BMP: the 54-byte header, a 1024-byte table of 256 four-byte palette
     * entries, then w*h index bytes starting at 1078. Rows are stored bottom-up, so image row y
     * goes to stored row h - y - 1. Colours are matched by linear search in first-seen order;
     * alpha is masked off before comparing.
     */
    public static byte[] encodeBmp(Image img, int w, int h) {
        byte[] data = new byte[bmpHeader.length + w * h + 1024];
        int[] palette = new int[256];
        int count = 0;
        int idx = 0;
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgba = 0xffffff & rgb[y * w + x];

                int i;
                for (i = 0; i < count && i < 256; i++) {
                    if (palette[i] == rgba) {
                        idx = i;
                        break;
                    }
                }

                // The scan reached the end without a match, so the colour takes the next free slot
                // and its index is written.
                if (i == count || i == 256) {
                    if (count < 256) palette[count] = rgba;
                    idx = count;
                    count++;
                }
                data[1078 + (h - y - 1) * w + x] = (byte)idx;
            }
        }

        rgb = null;
        for (int i = 0; i < bmpHeader.length; i++) data[i] = bmpHeader[i];
        // palette entry 0 is always black
        for (int i = 0; i < 1; i++) palette[i] = 0;
        // Writes each entry in blue, green, red, fourth-byte order, least significant byte first.
        for (int i = 0; i < count && i < 256; i++) {
            data[54 + i * 4 + 0] = (byte)(palette[i] & 0xff);
            data[54 + i * 4 + 1] = (byte)(palette[i] >> 8 & 0xff);
            data[54 + i * 4 + 2] = (byte)(palette[i] >> 16 & 0xff);
            data[54 + i * 4 + 3] = (byte)(palette[i] >> 24 & 0xff);
        }

        // Bytes 2 to 5 hold the total length, 1078 + w*h, stored least significant byte first.
        int total = data.length;
        data[2] = (byte)(total & 0xff);
        data[3] = (byte)(total >> 8 & 0xff);
        data[4] = (byte)(total >> 16 & 0xff);
        data[5] = (byte)(total >> 24 & 0xff);

        // 54 + 4 * 256 = 1078, the pixel offset that the index writes above use.
        data[10] = 54;
        data[11] = 4;
        data[12] = 0;
        data[13] = 0;

        data[18] = (byte)(w & 0xff);
        data[19] = (byte)(w >> 8 & 0xff);
        data[20] = (byte)(w >> 16 & 0xff);
        data[21] = (byte)(w >> 24 & 0xff);

        data[22] = (byte)(h & 0xff);
        data[23] = (byte)(h >> 8 & 0xff);
        data[24] = (byte)(h >> 16 & 0xff);
        data[25] = (byte)(h >> 24 & 0xff);

        // Both colour-count fields get the number of distinct colours found.
        data[46] = (byte)(count & 0xff);
        data[47] = (byte)(count >> 8 & 0xff);
        data[48] = (byte)(count >> 16 & 0xff);
        data[49] = (byte)(count >> 24 & 0xff);

        data[50] = (byte)(count & 0xff);
        data[51] = (byte)(count >> 8 & 0xff);
        data[52] = (byte)(count >> 16 & 0xff);
        data[53] = (byte)(count >> 24 & 0xff);

        img = null;

        return data;
    }

    /**
     * Decodes a PNG through Image and re-encodes it with encodeBmp; returns null if decoding or
     * encoding throws.
     */
    public static byte[] toBmp(byte[] png) {
        byte[] bmp = null;
        try {
            Image img = Image.createImage(png, 0, png.length);
            bmp = encodeBmp(img, img.getWidth(), img.getHeight());
        } catch (Exception e) {
        }
        png = null;
        System.gc();
        return bmp;
    }

    /**
     * Compares each of the 256 palette entries as a 32-bit little-endian value and overwrites only
     * the first match; if nothing matches, the array is left unchanged.
     */
    public static void replacePaletteColor(byte[] bmp, int oldColor, int newColor) {
        for (int a = 54; a < 1078; a += 4) {
            if (((0xff & bmp[a]) | (0xff & bmp[a + 1]) << 8
                    | (0xff & bmp[a + 2]) << 16
                    | (0xff & bmp[a + 3]) << 24) ==
                    oldColor) {
                bmp[a + 0] = (byte)(newColor & 0xff);
                bmp[a + 1] = (byte)(newColor >> 8 & 0xff);
                bmp[a + 2] = (byte)(newColor >> 16 & 0xff);
                bmp[a + 3] = (byte)(newColor >> 24 & 0xff);
                return;
            }
        }
    }

    /**
     * Fills n rectangles, given as x, y, w, h groups of four ints in rects, with the palette index
     * whose entry equals color. Index 0 is used when no entry matches.
     */
    public static void fillBmpRects(byte[] bmp, int[] rects, int n, int color) {
        byte target = 0;
        for (int a = 54; a < 1078; a += 4) {
            if (((0xff & bmp[a]) | (0xff & bmp[a + 1]) << 8
                    | (0xff & bmp[a + 2]) << 16
                    | (0xff & bmp[a + 3]) << 24) ==
                    color) {
                target = (byte)(a - 54 >> 2);
                break;
            }
        }

        int w = 0xff & bmp[18] | (0xff & bmp[19]) << 8
                                | (0xff & bmp[20]) << 16
                                | (0xff & bmp[21]) << 24;
        int h = 0xff & bmp[22] | (0xff & bmp[23]) << 8
                                | (0xff & bmp[24]) << 16
                                | (0xff & bmp[25]) << 24;
        // Rounds the row stride up to a multiple of four: a width of 30 becomes 34 & ~3 = 32,
        // while 32 stays 32.
        if ((w & 3) != 0) {
            w += 4;
            w &= ~3;
        }

        int idx = 0;
        while (n > 0) {
            int rx = rects[idx++];
            int ry = rects[idx++];
            int rw = rects[idx++];
            int rh = rects[idx++];
            // Reads the pixel-data offset back from header bytes 10 to 13 rather than assuming
            // 1078.
            int off = (0xff & bmp[10]) | (0xff & bmp[11]) << 8
                                    | (0xff & bmp[12]) << 16
                                    | (0xff & bmp[13]) << 24;
            // Rows are stored bottom-up, so filling starts at stored row h - ry - rh, the
            // rectangle's bottom row, and walks upward; with h = 100, ry = 10 and rh = 5 it fills
            // stored rows 85 to 89.
            off += (h - ry - rh) * w + rx;

            for (int y = rh - 1; y >= 0; y--) {
                for (int x = rw - 1; x >= 0; x--) bmp[off++] = target;
                off += w - rw;
            }
            n--;
        }
    }

    /**
     * Gives the shared layout an identity transform and a centre at the origin, with 4096 on both
     * axes, the fixed-point unit the trig code divides by.
     */
    public static void setupLayout() {
        transform.setIdentity();
        layout.setAffineTrans(transform);
        layout.setCenter(0, 0);
        layout.setScale(4096, 4096);
    }

    public static void clearSprites() {
        spriteCount = 0;
    }

    /**
     * Queues a textured quad centred on the destination box. Calls past the fifth are ignored
     * until flushSprites or clearSprites resets the count.
     */
    public static void addSprite(int mode, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        if (spriteCount >= 5) return;

        int id = spriteCount * 3;
        spriteCenters[id++] = x + (w / 2);
        spriteCenters[id] = y + (h / 2);

        id = spriteCount * 8;
        spriteData[id++] = w;
        spriteData[id++] = h;
        spriteData[id++] = 0;
        spriteData[id++] = sx;
        spriteData[id++] = sy;
        spriteData[id++] = sx + sw;
        spriteData[id++] = sy + sh;
        spriteData[id] = 2;
        spriteCount++;
    }

    /**
     * Draws all queued sprites in one call, opaque and using textures[0], then empties the queue;
     * nothing happens when the queue is empty.
     */
    public static void flushSprites(Graphics3D g3d) {
        if (spriteCount == 0) return;
        effect.setTransparency(false);
        g3d.renderPrimitives(
            textures[0],
            0,
            0,
            layout,
            effect,
            83894288,
            spriteCount,
            spriteCenters,
            zeroInts,
            spriteData,
            zeroInts
        );

        g3d.flush();
        spriteCount = 0;
    }

    /**
     * Draws one untextured rectangle with transparency on. Mode picks the primitive type: 0, 1 and
     * 2 have constants, and any other value passes 0. The colour goes in paramBuf.
     */
    public static void drawSprite(Graphics3D g3d, int mode, int color, int x, int y, int w, int h) {
        int type = 0;
        switch (mode) {
            case 0:
                type = 67110960;
                break;
            case 1:
                type = 67110992;
                break;
            case 2:
                type = 67111024;
                break;
            default:
                break;
        }

        // Corners go clockwise from top-left, (x,y), (x+w,y), (x+w,y+h), (x,y+h), all with z 0.
        quadVerts[9] = quadVerts[0] = x;
        quadVerts[4] = quadVerts[1] = y;
        quadVerts[2] = quadVerts[5] = quadVerts[8] = quadVerts[11] = 0;

        quadVerts[3] = quadVerts[6] = x + w;
        quadVerts[7] = quadVerts[10] = y + h;

        paramBuf[0] = color;

        effect.setTransparency(true);
        g3d.renderPrimitives(
                (Texture)null,
                0,
                0,
                layout,
                effect,
                type,
                1,
                quadVerts,
                zeroInts,
                zeroInts,
                paramBuf
        );

        g3d.flush();
    }

    public static void drawImageRegion(Graphics g, int id, int dx, int dy, int sx, int sy, int sw, int sh) {
        g.drawRegion(images[id], sx, sy, sw, sh, Sprite.TRANS_NONE, dx, dy, 20);
    }

    /**
     * Glyph i sits in a sheet 16 cells wide of 8-pixel cells; i = 43, for example, reads sx 88, sy
     * 16.
     */
    public static void drawTile(Graphics g, int x, int y, int i) {
        int sx = i % 16 * 8;
        int sy = i / 16 * 8;
        g.drawRegion(images[0], sx, sy, 8, 8, Sprite.TRANS_NONE, x, y, 20);
    }

    public static void drawSpeedometer(Graphics g) {
        // Anchors the dial 2 pixels in from the bottom-right corner.
        int x = Screen.screenWidth - images[2].getWidth() - 2;
        int y = Screen.screenHeight - images[2].getHeight() - 2;
        g.drawImage(images[2], x, y, 20);

        // rpm is scaled by 1024/4000 and offset by 2304 before the sine and cosine lookups;
        // the needle is 28 pixels long, and the 4096 divisor takes out the fixed-point scale.
        int angle = 2304 + (rpm * 1024 / 4000);
        int sx = 28 * TrigUtil.sin(angle) / 4096;
        int sy = -(28 * TrigUtil.cos(angle)) / 4096;
        // Moves to the needle pivot, 28 right and 27 down from the dial's top-left corner.
        x += 28;
        y += 27;

        int dx = 7 + x;
        int dy = 20 + y;
        g.setColor(16776992);
        g.drawLine(x, y, x + sx, y + sy);

        int dist = speed;
        // Draws the three low decimal digits right to left; a speed of 1000 or more shows only
        // its last three digits.
        for (int i = 0; i < 3; i++) {
            // Digit d is read from x = 7d in image 3, a 6x7 cell.
            drawImageRegion(g, 3, dx, dy, (dist % 10) * 7, 0, 6, 7);
            dist /= 10;
            dx -= 7;
        }

        dx = x + 13;
        dy = y + 20;
        // Draws a fixed 14x8 label under the needle; the gear digit is drawn 8 pixels above it, 7
        // pixels per digit.
        drawImageRegion(g, 3, dx, dy, 86, 0, 14, 8);
        if (Player2.main != null) {
            drawImageRegion(g, 3, 4 + dx, dy - 8, Player2.main.gear * 7, 0, 7, 7);
        }
    }

    public static void setSpeedAndRpm(int speed, int rpm) {
        HudRenderer.speed = speed;
        HudRenderer.rpm = rpm;
    }

    /**
     * Draws a two-digit timer, the player's two-digit position and the two-digit car count, spaced
     * evenly across the width to the right of the minimap image.
     */
    private static void drawStatusBar(Graphics g) {
        int x = 4 + images[4].getWidth();
        int y = 21;
        int space = (Screen.screenWidth - x - 100) / 3;
        int dx = x + space;

        // The timer is stateTimer divided by 30 and clamped to 0..99 so that two digits always
        // fit.
        int time = RaceStateMachine.stateTimer / 30;
        if (time < 0) time = 0;
        if (time > 99) time = 99;

        drawImageRegion(g, 10, dx, y, 80, 16, 80, 8);

        drawImageRegion(g, 1, dx, y + 8, (time / 10) * 18, 0, 18, 18);
        dx += 16;
        drawImageRegion(g, 1, dx, y + 8, (time % 10) * 18, 0, 18, 18);
        dx += 16 + space;

        drawImageRegion(g, 10, dx + 8, y, 0, 24, 80, 8);
        y += 8;
        int position = (Player2.main != null) ? Player2.main.position : 0;
        drawImageRegion(g, 1, dx, y, (position / 10) * 18, 0, 18, 18);
        dx += 16;
        drawImageRegion(g, 1, dx, y, position % 10 * 18, 0, 18, 18);
        dx += 16;

        y += 6;
        drawImageRegion(g, 1, dx, y, 120, 18, 12, 12);
        dx += 12;
        drawImageRegion(g, 1, dx, y, (RaceStateMachine.carCount / 10) * 12, 18, 12, 12);
        dx += 12;
        drawImageRegion(g, 1, dx, y, (RaceStateMachine.carCount % 10) * 12, 18, 12, 12);
    }

    /**
     * The background comes from image 5 for stages 1 and 2 and image 4 after that. Arrows are
     * drawn for one opponent and then the player, so the player's arrow is on top.
     */
    public static void drawMinimap(Graphics g, Graphics3D g3d) {
        int x = 4;
        int y = 10;

        if (RaceStateMachine.stageNumber < 3) {
            g.drawImage(images[5], x, y, 20);
        } else {
            g.drawImage(images[4], x, y, 20);
        }

        if (Player2.main != null) {
            // Counts active cars from index 10 down and draws the one reached when rank hits zero;
            // positions 1 and 2 both select the first active car found. While state is below 2, a
            // car at index 5 or above ends the search with no arrow drawn.
            int rank = Player2.main.position - 2;
            for (int a = 10; a >= 0; a--) {
                Car car = Car.cars[a];
                if (car != null && car.status == 1) {
                    if (rank <= 0) {
                    if (RaceStateMachine.state < 2 && a >= 5) break;
                        drawDirectionArrow(g, car, 16776960);
                        break;
                    }
                    rank--;
                }
            }

            drawDirectionArrow(g, Player2.main, 16711680);
        }
    }

    /**
     * Lays out eight 8-pixel tiles, M'SS"mmm, 64 pixels wide; 83456 ms draws as 1'23"456. Tiles 43
     * and 38 are where drawTextDirected places the apostrophe and double quote. The minutes value
     * is used directly as the tile index.
     */
    public static void drawTime(Graphics g, int x, int y, int ms) {
        int sec = ms / 1000;
        int min = sec / 60;
        sec = sec % 60;
        ms = ms % 1000;

        drawTile(g, x, y, min);
        x += 8;
        drawTile(g, x, y, 43);
        x += 8;
        drawTile(g, x, y, sec / 10);
        x += 8;
        drawTile(g, x, y, sec % 10);
        x += 8;
        drawTile(g, x, y, 38);
        x += 8;
        drawTile(g, x, y, ms / 100);
        x += 8;
        drawTile(g, x, y, ms / 10 % 10);
        x += 8;
        drawTile(g, x, y, ms % 10);
    }

    /**
     * Draws a translucent box in the colour's 24-bit complement before the digits, then a mode 2
     * pass after them, so white (0xFFFFFF) gets a black box (0). Each 3D step is bracketed by bind
     * and release so drawTime can use g in between.
     */
    public static void drawTimeWithOutline(Graphics g, Graphics3D g3d, int x, int y, int color, int ms) {
        int inverse = ~color & 16777215;
        g3d.bind(g);
        try {
            drawSprite(g3d, 1, inverse, x, y, 64, 8);
        } catch (Exception e) {
        }
        g3d.release(g);

        drawTime(g, x, y, ms);

        g3d.bind(g);
        try {
            drawSprite(g3d, 2, inverse, x, y, 64, 8);
        } catch (Exception e) {
        }
        g3d.release(g);
    }

    /**
     * Shows the best lap and best total for the stage at the top and the player's lap times at the
     * bottom left. stageNumber is 1-based, hence the minus one when indexing GameConfig.
     */
    public static void drawInfoPanel(Graphics g) {
        int space = 4 + images[4].getWidth() - 16;
        int space2 = (Screen.screenWidth - space - 128) / 3;

        int x = space + space2;
        int y = 1;
        drawImageRegion(g, 10, x + 8, y, 0, 0, 80, 8);
        drawTime(g, x, y + 8, GameConfig.bestLaps[RaceStateMachine.stageNumber - 1]);

        x += 64 + space2;
        drawImageRegion(g, 10, x + 8, y, 80, 0, 80, 8);
        drawTime(g, x, y + 8, GameConfig.bestTotals[RaceStateMachine.stageNumber - 1]);

        x = 30;
        y = Screen.screenHeight - 36;
        drawImageRegion(g, 10, x, y, 0, 8, 80, 8);
        y += 9;

        int runLaps = (Player2.main != null) ? Player2.main.lapCount : 0;
        // Caps the laps shown at maxLaps; each remaining row is filled with dashes.
        if (runLaps >= RaceStateMachine.maxLaps) runLaps = RaceStateMachine.maxLaps;

        for (int a = 0; a < RaceStateMachine.maxLaps; a++) {
            if (a < runLaps) {
                drawTime(g, x, y, Player2.main.lapTimes[a]);
            } else {
                drawText(g, x, y, "-\'--\"---");
            }
            y += 8;
        }
    }

    public static void drawSideGauge(Graphics g) {
        int x = 3;
        int y = Screen.screenHeight - 50;
        // Gear g highlights 8-pixel row g - 1 of a 24x48 strip, so the strip holds six rows.
        int pos = (Player2.main != null) ? 0 + (Player2.main.gear - 1) : 0;

        drawImageRegion(g, 6, x, y, 24, 0, 24, 48);
        drawImageRegion(g, 6, x, y + pos * 8, 0, pos * 8, 24, 8);
    }

    private static void drawMessage(Graphics g) {
        if (messageShown) {
            int x = Screen.screenWidth - 78 >> 1;
            // Places the banner about 64/180 of the bar height below barY, over a 90x17 black
            // backing box.
            int y = Screen.barY + (Screen.barHeight << 6) / 180;
            g.setColor(0);
            g.fillRect(x - 6, y - 3, 90, 17);
            drawImageRegion(g, 10, x, y, 0, 80, 78, 11);
        }
    }

    public static void setMessageShown(boolean show) {
        messageShown = show;
    }

    public static void drawMessageLayer(Graphics g, Graphics3D g3d) {
        drawMessage(g);
    }

    /**
     * Draws the parts in this order, so later parts cover earlier ones where they overlap.
     */
    public static void drawHud(Graphics g, Graphics3D g3d) {
        drawMinimap(g, g3d);
        drawSpeedometer(g);
        drawSideGauge(g);
        drawStatusBar(g);
        drawInfoPanel(g);
    }

    public static void drawSoundIcon(Graphics g, boolean mute) {
        if (mute) drawTile(g, Screen.screenWidth - 8 - 1, 1, 93);
    }

    /**
     * A positive count draws its digit from image 1 at count * 18 (3 gives 54); zero draws a 36x18
     * graphic from the text sheet instead.
     */
    public static void drawCountdown(Graphics g) {
        if (countdown < 0) return;
        int y = Screen.barY + Screen.barHeight / 2 - 9;

        if (countdown > 0) {
            drawImageRegion(g, 1, Screen.barX + Screen.barWidth / 2 - 9, y, countdown * 24 * 3 >> 2, 0, 18, 18);
        } else {
            drawImageRegion(g, 10, Screen.barX + Screen.barWidth / 2 - 18, y, 0, 47, 36, 18);
        }
    }

    public static void setCountdown(int count) {
        countdown = count;
    }

    public static void drawTimeOutBanner(Graphics g) {
        drawImageRegion(
            g,
            10,
            Screen.barX + (Screen.barWidth - 120 >> 1),
            Screen.barY + (Screen.barHeight - 15 >> 1),
            0, 65, 120, 15
        );
    }

    /**
     * Drops the only reference this class holds to image 8, so drawOverlayImage then draws
     * nothing.
     */
    public static void clearOverlayImage() {
        images[8] = null;
        System.gc();
    }

    public static void drawOverlayImage(Graphics g, int x, int y) {
        if (images[8] != null) g.drawImage(images[8], x, y, 20);
    }

    public static void drawText(Graphics g, int x, int y, String text) {
        drawTextDirected(g, x, y, text, false);
    }

    /**
     * Maps each character to an 8x8 cell of image 0. Digits start at row 0. 'A' to 'Z' continue
     * from cell 10, so 'Z' lands at (24,16). ASCII 33 to 47 start at cell 37. Unmapped characters
     * fall back to (112,16). Spaces always advance x by 8, even when vertical is set.
     */
    public static void drawTextDirected(Graphics g, int x, int y, String text, boolean vertical) {
        int flip = 0;
        int code = 0;

        for (int a = 0; a < text.length(); ) {
            int sx, sy;
            // Second pass for an accented letter: draws the accent cell at 8*(8+code) over the
            // base glyph just drawn, then lets the position advance.
            if (flip != 0) {
                sx = 8 * (8 + code);
                sy = 32;
                flip = 0;
            } else {
                code = text.charAt(a);
                if (48 <= code && code <= 57) {
                    sx = (code - 48) * 8;
                    sy = 0;
                } else if (65 <= code && code <= 90) {
                    code = (code - 65) + 10;
                    sx = (code % 16) * 8;
                    sy = (code / 16) * 8;
                } else if (33 <= code && code <= 47) {
                    code = (code - 33) + 37;
                    sx = (code % 16) * 8;
                    sy = (code / 16) * 8;
                } else if (58 <= code && code <= 63) {
                    sx = (4 + (code - 58)) * 8;
                    sy = 24;
                } else if (91 <= code && code <= 93) {
                    sx = (11 + (code - 91)) * 8;
                    sy = 24;
                } else {
                    sx = 112;
                    sy = 16;

                    switch (code) {
                    case 32:
                        x += 8;
                        a++;
                        continue;
                    // An accented letter draws its base glyph and sets flip, which keeps a and x
                    // unchanged so the next loop pass overlays the accent; for 201 the base is
                    // (32,32) and the accent (72,32).
                    case 192:
                    case 193:
                    case 194:
                        sx = 24;
                        sy = 32;
                        flip = 1;
                        code -= 192;
                        break;
                    case 196:
                        sx = 24;
                        sy = 32;
                        flip = 1;
                        code -= 193;
                        break;
                    case 199:
                        sx = 112;
                        sy = 40;
                        break;
                    case 200:
                    case 201:
                    case 202:
                    case 203:
                        sx = 32;
                        sy = 32;
                        flip = 1;
                        code -= 200;
                        break;
                    case 204:
                    case 205:
                    case 206:
                    case 207:
                        sx = 40;
                        sy = 32;
                        flip = 1;
                        code -= 204;
                        break;
                    case 209:
                        sx = 120;
                        sy = 40;
                        break;
                    case 210:
                    case 211:
                    case 212:
                    case 214:
                        sx = 48;
                        sy = 32;
                        flip = 1;
                        // 214 subtracts 211 so it shares accent 3 with 196 and 220.
                        code -= (code == 214 ? 211 : 210);
                        break;
                    case 217:
                    case 218:
                    case 219:
                    case 220:
                        sx = 56;
                        sy = 32;
                        flip = 1;
                        code -= 217;
                        break;
                    case 124:
                        sx = 8;
                        sy = 32;
                        break;
                    case 161:
                        sx = 120;
                        sy = 32;
                        break;
                    case 170:
                        sx = 112;
                        sy = 32;
                        break;
                    case 176:
                        sx = 96;
                        sy = 32;
                        break;
                    case 99:
                        sx = 32;
                        sy = 16;
                        break;
                    case 64:
                        sx = 80;
                        sy = 24;
                        break;
                    case 191:
                        sx = 104;
                        sy = 32;
                        break;
                    case 94:
                        sx = 0;
                        sy = 32;
                        break;
                    case 102:
                        sx = 16;
                        sy = 32;
                        break;
                    }
                }
            }

            g.drawRegion(images[0], sx, sy, 8, 8, Sprite.TRANS_NONE, x, y, 20);

            if (flip == 0) {
                if (vertical) y += 8;
                else x += 8;
                a++;
            }
        }
    }

    /**
     * Same box, text and box order as drawTimeWithOutline, with the box width set to 8 pixels per
     * character.
     */
    public static void drawOutlinedText(Graphics g, Graphics3D g3d, int x, int y, int color, String text) {
        int w = text.length() * 8;
        int h = 8;
        int inverse = ~color & 16777215;
        g3d.bind(g);
        try {
            drawSprite(g3d, 1, inverse, x, y, w, h);
        } catch (Exception e) {
        }
        g3d.release(g);

        drawTextDirected(g, x, y, text, false);

        g3d.bind(g);
        try {
            drawSprite(g3d, 2, inverse, x, y, w, h);
        } catch (Exception e) {
        }
        g3d.release(g);
    }

    /**
     * Maps world x and z to minimap pixels around (51,5), with x mirrored, then rotates the
     * four-point arrow outline by 2048 minus the yaw and fills it as two triangles. The integer
     * steps run left to right; an x of 12288 becomes 10 pixels, so px is 41.
     */
    public static void drawDirectionArrow(Graphics g, FigureObject obj, int color) {
        int idx = 0;
        int ox = 51;
        int oy = 5;
        int x = ox - obj.translation.x * 16 / 12 / 256 / 4 * 2 / 3;
        int y = oy + obj.translation.z * 16 / 12 / 256 / 4 * 2 / 3;

        int d = 2048 - obj.rotation.y;
        int sx = TrigUtil.sin(d);
        int sy = TrigUtil.cos(d);

        for (int a = 0; a < 4; a++) {
            // Rotates each offset with fixed-point sin and cos and divides out the 4096 scale.
            int px = x + (
                sy * shapeOffsets[a * 2] +
                sx * shapeOffsets[a * 2 + 1]
            ) / 4096;

            int py = y + (
                -(sx * shapeOffsets[a * 2]) +
                sy * shapeOffsets[a * 2 + 1]
            ) / 4096;
            cornerCoords[idx++] = px;
            cornerCoords[idx++] = py;
        }

        g.setColor(color);
        // Two triangles, tip-left-notch and tip-right-notch, cover the dart with a notch at the
        // back.
        g.fillTriangle(
            cornerCoords[0],
            cornerCoords[1],
            cornerCoords[2],
            cornerCoords[3],
            cornerCoords[6],
            cornerCoords[7]
        );

        g.fillTriangle(
            cornerCoords[2],
            cornerCoords[3],
            cornerCoords[4],
            cornerCoords[5],
            cornerCoords[6],
            cornerCoords[7]
        );
    }

    public static void resetFrameCount() {
        frameCount = 0;
    }

    /**
     * Reads Player2.main with no null check, so it must be set before this is called. The panel
     * height grows by 8 pixels per completed lap.
     */
    public static void drawPlayerPanel(Graphics g, Graphics3D g3d) {
        Player2 player = Player2.main;
        int x = Screen.barX + 12;
        int y = Screen.barY + 12;
        int w = 128;
        int h = 18 + 9 + 8 * (5 + player.lapCount);

        frameCount++;

        g3d.bind(g);
        try {
        drawSprite(g3d, 0, 0, x, y, w, h);
        } catch (Exception e) {
        }
        g3d.release(g);

        x += 8;
        y += 8;
        // Places 1 to 3 each have their own label; 4 and above share a label followed by the
        // number.
        int place = (player.position < 4) ? player.position : 4;

        if (player.position >= 10) {
        x += 18;
        }

        // Places 1 and 2 read row sy 92 and places 3 and 4 row 110, with even places in the right
        // column at 48. The shared label is 5 pixels wider.
        drawImageRegion(g, 10, x, y,
            (place & 1) == 0 ? 48 : 0,
            32 + ((80 + (place - 1 >> 1) * 24) * 3 >> 2),
            48 + ((4 <= place) ? 5 : 0),
            18
        );

        if (4 <= place) {
            if (player.position >= 10) {
            // The tens digit always uses the cell at x 18, the digit 1 in these 18-pixel cells.
            drawImageRegion(g, 1, x - 18, y, 18, 0, 18, 18);
            }
            drawImageRegion(g, 1, x, y, player.position % 10 * 18, 0, 18, 18);
        }

        x = 24 + (Screen.barX + 12);
        y += 26;
        drawImageRegion(g, 10, x, y, 0, 16, 80, 8);

        x += 8;
        y += 11;
        // Lists lapCount - 1 laps labelled from the three-entry labels array, so lapCount - 1 must
        // not exceed 3; the best lap is drawn in 0xFF4040 and the rest in white.
        for (int a = 0; a < player.lapCount - 1; a++) {
            int color = (player.bestLap == a) ? 16728128 : 16777215;
            drawOutlinedText(g, g3d, x, y, color, labels[a]);
            drawTimeWithOutline(g, g3d, 16 + x, y, color, player.lapTimes[a]);
            y += 8;
        }

        x = 24 + (Screen.barX + 12);
        y = 3 + y;
        drawImageRegion(g, 10, x, y, 80, 8, 80, 8);

        x += 20;
        y += 11;
        int pointColor = 16777215;
        // The total turns the highlight colour only when it equals the stored best total for this
        // stage.
        if (GameConfig.bestTotals[RaceStateMachine.stageNumber - 1] == RaceStateMachine.totalTime) {
            pointColor = 16728128;
        }

        drawTimeWithOutline(g, g3d, x, y, pointColor, RaceStateMachine.totalTime);
    }

    public static void reset() {
        setupLayout();
    }

    static {
        textures = new Texture[1];
        layout = new FigureLayout();
        effect = new Effect3D(null, 0, false, null);
        transform = new Transform3D();
        // Sizes match the five-sprite limit in addSprite: 5 * 3 and 5 * 8.
        spriteCenters = new int[15];
        spriteData = new int[40];
        rpm = 0;
        speed = 0;
        messageShown = false;
        countdown = -1;
        frameCount = 0;
        quadVerts = new int[12] ;
        images = new Image[11];
    }
}
