/*
 * Stand-in for the micro3d v3 renderer's Figure (no registry serves that renderer): it holds the
 * model data, texture and posture it is given.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private final byte[] data;
    private Texture texture;
    private ActionTable action;
    private int pose;
    private int frame;

    public Figure(byte[] data) {
        this.data = data;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setPosture(ActionTable action, int pose, int frame) {
        this.action = action;
        this.pose = pose;
        this.frame = frame;
    }
}
