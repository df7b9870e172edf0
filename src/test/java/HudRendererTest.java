/*
 * Unit tests of HudRenderer that build Image, Graphics and Graphics3D objects directly, without
 * starting the emulator. One test records which parts of the digit image the player panel draws
 * for tenth place. The other test gives encodeBmp an image with 320 distinct colours and checks
 * how their indices are stored.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Graphics3D;

/** The HUD: the result panel's placing, and textures built from images of many colours. */
public class HudRendererTest {
    @Test
    public void tenthPlaceShowsBothDigits() {
        Player2 player = PlayerTest.race(1);
        // Each HUD image slot gets a new Image so that drawPlayerPanel has something to draw. Only
        // draws taken from images[1] are recorded, each as its source x and destination x.
        for (int i = 0; i < HudRenderer.images.length; i++) {
            HudRenderer.images[i] = new Image();
        }
        Vector<int[]> digits = new Vector<int[]>();
        Graphics g = new Graphics() {
            public void drawRegion(Image img, int sx, int sy, int sw, int sh, int t, int dx, int dy, int anchor) {
                if (img == HudRenderer.images[1]) {
                    digits.add(new int[] { sx, dx });
                }
            }
        };
        player.position = 10;
        HudRenderer.drawPlayerPanel(g, new Graphics3D());
        assertEquals(2, digits.size());
        // Tenth place draws two digits. The '1' is cut from x 18 of images[1] and the '0' from x
        // 0, drawn 18 pixels further right. So digit d sits at d * 18 in the image, and the two
        // digits are drawn left to right.
        assertEquals(18, digits.get(0)[0]);
        assertEquals(0, digits.get(1)[0]);
        assertEquals(digits.get(0)[1] + 18, digits.get(1)[1]);
    }

    @Test
    public void colorsPastTheTwoHundredFiftySixthWrapTheirIndex() {
        Image image = new Image() {
            public void getRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h) {
                for (int i = 0; i < w * h; i++) {
                    // Pixel i gets colour i + 1 with full alpha, so a 20x16 image holds 320
                    // distinct colours.
                    rgb[i] = 0xff000000 | i + 1;
                }
            }
        };
        byte[] bmp = HudRenderer.encodeBmp(image, 20, 16);
        // The bottom row, stored first, holds the 301st to 320th colours.
        for (int x = 0; x < 20; x++) {
            // Pixel data starts at byte 1078, after a 54-byte header and a 256-entry palette of 4
            // bytes each. An index byte cannot reach 300, so it wraps: the 301st colour is stored
            // as (byte) 300, which is 44.
            assertEquals((byte) (300 + x), bmp[1078 + x]);
        }
    }
}
