/*
 * Stand-in for the micro3d v3 renderer's Texture (no registry serves that renderer): it holds the
 * bitmap it is given until it is disposed.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {
    private byte[] data;
    private final boolean forModel;

    public Texture(byte[] data, boolean forModel) {
        this.data = data;
        this.forModel = forModel;
    }

    public void dispose() {
        data = null;
    }
}
