/*
 * Holds one drawable figure with its own texture, plus a transform built from three angles and a
 * translation. Each frame the caller runs updateMatrix, then updateDepth, then draw. updateMatrix
 * fills localMatrix, updateDepth combines it through CameraFollower into worldMatrix and records
 * its z as depth, and draw passes worldMatrix to the layout.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public class FigureObject {

    protected static Effect3D defaultEffect = new Effect3D(null, 0, false, null);
    public Vec3 translation = new Vec3();
    public Vec3 rotation = new Vec3();
    protected Transform3D localMatrix = new Transform3D();
    public Transform3D worldMatrix = new Transform3D();
    protected Transform3D rotationMatrix = new Transform3D();
    protected Figure figure = null;
    protected Effect3D effect = defaultEffect;
    protected Texture texture = null;
    public int depth;

    FigureObject() {
        reset();
    }

    public void reset() {
        localMatrix.setIdentity();
        worldMatrix.setIdentity();
        rotationMatrix.setIdentity();
        translation.x = translation.y = translation.z = 0;
        rotation.x = rotation.y = rotation.z = 0;
        figure = null;
        texture = null;
    }

    public void setFigure(Figure figure) {
        this.figure = figure;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
        if (figure != null) {
            figure.setTexture(texture);
        }
    }

    /**
     * Hands the texture to the figure once and clears the stored one, so draw does not override
     * it. A figure must already be set.
     */
    public void applyTexture(Texture texture) {
        this.texture = null;
        figure.setTexture(texture);
    }

    public void setPosture(ActionTable action, int pose, int frame) {
        figure.setPosture(action, pose, frame);
    }

    public void clear() {
        figure = null;
        texture = null;
    }

    /**
     * The Z and X angles are negated and combined first, then the Y rotation is applied.
     * Translation goes into the last column only after every rotation, because localMatrix doubles
     * as scratch for the Z step.
     */
    public void updateMatrix() {
        localMatrix.rotationZ(-rotation.z);
        rotationMatrix.rotationX(-rotation.x);
        rotationMatrix.multiply(localMatrix);

        localMatrix.rotationY(rotation.y);
        localMatrix.multiply(rotationMatrix);

        localMatrix.m03 = translation.x;
        localMatrix.m13 = translation.y;
        localMatrix.m23 = translation.z;
    }

    public void updateDepth() {
        CameraFollower.multiplyInto(worldMatrix, localMatrix);
        // depth copies the z translation of worldMatrix, so it is stale until updateMatrix and
        // this call have run.
        depth = worldMatrix.m23;
    }

    public void draw(Graphics3D g3d, FigureLayout layout) {
        if (figure == null) {
            return;
        }

        // Figures can be shared between objects, as the car figures are indexed by model, so the
        // stored texture is set again before each draw.
        if (texture != null) {
            figure.setTexture(texture);
        }
        layout.setAffineTrans(worldMatrix);
        g3d.drawFigure(figure, 0, 0, layout, effect);
    }

}
