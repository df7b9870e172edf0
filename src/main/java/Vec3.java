/*
 * Adds field copying and multiply-first integer scaling to the library vector, so 10 scaled by 3/4
 * gives 7.
 */
import com.mascotcapsule.micro3d.v3.Vector3D;

public class Vec3 extends Vector3D {

	void copyFrom(Vec3 other) {
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
	}

	void scale(int num, int den) {
		this.x = this.x * num / den;
		this.y = this.y * num / den;
		this.z = this.z * num / den;
	}
}
