/*
 * Adds fixed-point helpers to the MascotCapsule AffineTrans, where 4096 stands for 1.0. invert
 * treats the 3×3 part as a pure rotation: it transposes it and turns the translation into the
 * rotated negative of the old one, using a shared scratch matrix. transformVector and copyRotation
 * also work with the transposed rotation.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class Transform3D extends AffineTrans {
    private static final int[][] IDENTITY_ROWS = {
        { 4096, 0, 0, 0 },
        { 0, 4096, 0, 0 },
        { 0, 0, 4096, 0 }
    };
    private static Transform3D translation = new Transform3D();

    Transform3D() {
        set(IDENTITY_ROWS);
    }

    Transform3D(int[][] rows) {
        super(rows);
    }

    public void setIdentity() {
        set(IDENTITY_ROWS);
    }

    // Transposes the rotation and applies the negated translation.
    public synchronized void invert() {
        int tmp01 = this.m01; this.m01 = m10; m10 = tmp01;
        int tmp02 = this.m02; this.m02 = m20; m20 = tmp02;
        int tmp12 = this.m12; this.m12 = m21; m21 = tmp12;
        // this becomes Rᵀ times a translation by −t, so the new translation is −Rᵀt.
        translation.m03 = -m03;
        translation.m13 = -m13;
        translation.m23 = -m23;
        m03 = 0; m13 = 0; m23 = 0;
        multiply(translation);
    }

    public void transformVector(Vector3D dest, Vector3D src) {
        // Multiplies by the transpose, which is the inverse of a pure rotation, ignoring
        // translation; >> 12 divides by 4096, and all three results are computed before writing,
        // so dest may be src.
        int x = m00 * src.x + m10 * src.y + m20 * src.z >> 12;
        int y = m01 * src.x + m11 * src.y + m21 * src.z >> 12;
        int z = m02 * src.x + m12 * src.y + m22 * src.z >> 12;
        dest.x = x; dest.y = y; dest.z = z;
    }

    /**
     * Takes the transpose of other's rotation and zeroes the translation.
     */
    public void copyRotation(Transform3D other) {
        m00 = other.m00; m01 = other.m10; m02 = other.m20;
        m10 = other.m01; m11 = other.m11; m12 = other.m21;
        m20 = other.m02; m21 = other.m12; m22 = other.m22;
        m03 = 0; m13 = 0; m23 = 0;
    }

    public void copyFrom(Transform3D other) {
        m00 = other.m00; m01 = other.m01; m02 = other.m02; m03 = other.m03;
        m10 = other.m10; m11 = other.m11; m12 = other.m12; m13 = other.m13;
        m20 = other.m20; m21 = other.m21; m22 = other.m22; m23 = other.m23;
    }
}
