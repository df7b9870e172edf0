/*
 * Stand-in for the micro3d v3 renderer's Graphics3D (no registry serves that renderer): it holds
 * the graphics it is bound to and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics target;

    public void bind(Graphics graphics) {
        target = graphics;
    }

    public void release(Graphics graphics) {
        target = null;
    }

    public void flush() {
    }

    public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command,
            int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }
}
