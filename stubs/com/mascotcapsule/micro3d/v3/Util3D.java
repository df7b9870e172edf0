/*
 * Stand-in for the micro3d v3 renderer's Util3D (no registry serves that renderer): sine and
 * cosine of an angle of 4096 to a turn, scaled by 4096.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static int sin(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
    }

    public static int cos(int angle) {
        return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
    }
}
