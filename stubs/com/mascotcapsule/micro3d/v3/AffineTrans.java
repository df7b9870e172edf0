/*
 * Stand-in for the micro3d v3 renderer's AffineTrans (no registry serves that renderer): a 3x4
 * fixed-point matrix, 4096 standing for 1.0, with the products and rotations the game uses.
 * Angles run 4096 to a turn.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public AffineTrans(int[][] rows) {
        set(rows);
    }

    public void set(int[][] rows) {
        m00 = rows[0][0]; m01 = rows[0][1]; m02 = rows[0][2]; m03 = rows[0][3];
        m10 = rows[1][0]; m11 = rows[1][1]; m12 = rows[1][2]; m13 = rows[1][3];
        m20 = rows[2][0]; m21 = rows[2][1]; m22 = rows[2][2]; m23 = rows[2][3];
    }

    /** This becomes this * right. */
    public void multiply(AffineTrans right) {
        multiply(this, right);
    }

    /** This becomes left * right; either may be this matrix. */
    public void multiply(AffineTrans a, AffineTrans b) {
        int r00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20 >> 12;
        int r01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21 >> 12;
        int r02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22 >> 12;
        int r03 = (a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 >> 12) + a.m03;
        int r10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20 >> 12;
        int r11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21 >> 12;
        int r12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22 >> 12;
        int r13 = (a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 >> 12) + a.m13;
        int r20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20 >> 12;
        int r21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21 >> 12;
        int r22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22 >> 12;
        int r23 = (a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 >> 12) + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    public void rotationX(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        rotation(4096, 0, 0, 0, c, -s, 0, s, c);
    }

    public void rotationY(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        rotation(c, 0, s, 0, 4096, 0, -s, 0, c);
    }

    public void rotationZ(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        rotation(c, -s, 0, s, c, 0, 0, 0, 4096);
    }

    private void rotation(int a00, int a01, int a02, int a10, int a11, int a12, int a20, int a21, int a22) {
        m00 = a00; m01 = a01; m02 = a02; m03 = 0;
        m10 = a10; m11 = a11; m12 = a12; m13 = 0;
        m20 = a20; m21 = a21; m22 = a22; m23 = 0;
    }
}
