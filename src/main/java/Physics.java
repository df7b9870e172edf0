import com.mascotcapsule.micro3d.v3.Figure;

/**
 * What the race view holds besides the cars: the course's own figures from course.dat (a road
 * piece, a trackside post and the sky). init loads them once; setup sets the race view's
 * perspective for each race; update queues, on each painted frame after the cars, the road and
 * the posts of the segments around the camera and the sky as an overlay, within RenderQueue's 40
 * objects and 5 overlays (the cars take at most 12).
 */
public class Physics {
    private static final int PIECES = 24;
    private static final Figure[] figures = new Figure[3];
    private static final FigureObject[] pieces = new FigureObject[PIECES];
    private static FigureObject sky;

    static void init() {
        try {
            byte[] buffer = new byte[18000];
            ResourceReader reader = new ResourceReader("course.dat");
            for (int i = 0; i < figures.length; i++) {
                reader.readBlock(buffer);
                figures[i] = new Figure(buffer);
            }
            reader.close();
        } catch (Exception e) {
        }
        for (int i = 0; i < PIECES; i++) {
            pieces[i] = new FigureObject();
        }
        sky = new FigureObject();
    }

    static void setup() {
        RenderQueue.setupCamera();
    }

    static void update(CameraFollower camera) {
        Track track = Track.current;
        int nearest = 0;
        int best = Integer.MAX_VALUE;
        for (int s = 0; s < track.segmentCount; s++) {
            int distance = Math.abs(track.nodeX[s] - camera.translation.x) + Math.abs(track.nodeZ[s] - camera.translation.z);
            if (distance < best) {
                best = distance;
                nearest = s;
            }
        }
        // Four segments behind the camera and twenty ahead; odd pieces are posts at the right edge.
        for (int i = 0; i < PIECES; i++) {
            int s = (nearest + i - 4 + track.segmentCount) % track.segmentCount;
            int side = ((i & 1) == 0) ? 0 : Track.HALF_WIDTH + 40;
            FigureObject piece = pieces[i];
            piece.setFigure(figures[i & 1]);
            piece.translation.x = track.nodeX[s] + TrigUtil.cos(track.direction[s]) * side / 4096;
            piece.translation.y = track.nodeY[s];
            piece.translation.z = track.nodeZ[s] - TrigUtil.sin(track.direction[s]) * side / 4096;
            piece.rotation.y = track.direction[s];
            piece.updateMatrix();
            piece.updateDepth();
            if (!RenderQueue.containsObject(piece)) {
                RenderQueue.addObject(piece);
            }
        }
        sky.setFigure(figures[2]);
        sky.translation.copyFrom(camera.translation);
        sky.updateMatrix();
        sky.updateDepth();
        if (!RenderQueue.containsOverlay(sky)) {
            RenderQueue.addOverlay(sky);
        }
    }
}
