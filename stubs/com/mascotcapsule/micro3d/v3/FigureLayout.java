/*
 * Stand-in for the micro3d v3 renderer's FigureLayout (no registry serves that renderer): it
 * holds the transform, centre, scale and perspective it is given.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans transform;
    private int centerX;
    private int centerY;
    private int scaleX;
    private int scaleY;
    private int near;
    private int far;
    private int angle;

    public void setAffineTrans(AffineTrans transform) {
        this.transform = transform;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setScale(int x, int y) {
        scaleX = x;
        scaleY = y;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
