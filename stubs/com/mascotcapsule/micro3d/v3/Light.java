/*
 * Stand-in for the micro3d v3 renderer's Light (no registry serves that renderer): it holds the
 * direction and intensities it is given.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    private Vector3D direction;
    private int parallelIntensity;
    private int ambientIntensity;

    public Light(Vector3D direction, int parallelIntensity, int ambientIntensity) {
        this.direction = direction;
        this.parallelIntensity = parallelIntensity;
        this.ambientIntensity = ambientIntensity;
    }

    public int getParallelLightIntensity() {
        return parallelIntensity;
    }

    public void setParallelLightIntensity(int intensity) {
        parallelIntensity = intensity;
    }

    public void setParallelLightDirection(Vector3D direction) {
        this.direction = direction;
    }

    public void setAmbientIntensity(int intensity) {
        ambientIntensity = intensity;
    }
}
