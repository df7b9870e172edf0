/*
 * Stand-in for the micro3d v3 renderer's Vector3D (no registry serves that renderer): a plain
 * vector of three ints, with only the members the game uses.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
