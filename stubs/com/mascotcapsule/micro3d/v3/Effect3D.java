/*
 * Stand-in for the micro3d v3 renderer's Effect3D (no registry serves that renderer): it holds the
 * light, shading, transparency and texture it is given.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private final Light light;
    private final int shading;
    private boolean transparency;
    private final Texture sphereTexture;

    public Effect3D(Light light, int shading, boolean transparency, Texture sphereTexture) {
        this.light = light;
        this.shading = shading;
        this.transparency = transparency;
        this.sphereTexture = sphereTexture;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
