/**
 * The course a race runs on. Its centre line is a closed curve drawn by CameraFollower's
 * trackside camera spots, taken in course order as the control points of a cubic B-spline, which
 * passes beside them, and cut into segmentCount segments of equal length: a position is segment *
 * 256 plus a fraction, about two world units a step on both layouts, wrapping at the lap, where
 * the start and finish line is. The road
 * is twice HALF_WIDTH wide and its height follows a quarter of the spots' heights (y grows
 * downwards). Headings run 4096 to a turn, 0 along +z and 1024 along +x; a lane offset runs along
 * (cos, -sin) of the heading, to the right of the car.
 */
public class Track {
    static Track current;
    static final Sections trackData = new Sections();
    /**
     * Ground heights under the player's wheels relative to the car, as CarController.updateDrift
     * reads them: 0 and 1 the front pair, 0 and 2 the right side.
     */
    static final Vec3[] wheelPoints = { new Vec3(), new Vec3(), new Vec3(), new Vec3() };
    static final int HALF_WIDTH = 200;
    /**
     * Barrier zones of each level by their start, each two segments long, as
     * CarController.detectBarrier knows them.
     */
    private static final int[][] ZONES = { { 13312, 30976 }, { 13312, 59648, 30464, 23808 } };
    private static final Track[] levels = new Track[2];

    int layoutType;
    int segmentCount;
    int[] nodeX;
    int[] nodeY;
    int[] nodeZ;
    /** Heading of each segment, from its node to the next. */
    int[] direction;
    /** World length of each segment. */
    int[] length;
    private int[] zones;

    /**
     * Level 0 is the normal course of stages 1 and 2, level 1 the long course of stages 3 and 4.
     */
    static void setLevel(int level) {
        if (levels[level] == null) {
            levels[level] = new Track(level);
        }
        current = levels[level];
    }

    private Track(int level) {
        int[] table = (level == 0) ? CameraFollower.trackTable : CameraFollower.trackTableAlt;
        layoutType = (level == 0) ? 1 : 2;
        segmentCount = (level == 0) ? 256 : 368;
        zones = ZONES[level];
        int spots = 0;
        while (table[spots * 4 + 3] != -1) {
            spots++;
        }
        // The table lists the spots with falling positions, so read backwards they run in course
        // order. Sixteen spline samples per spot, with their arc length from the first.
        int samples = spots * 16;
        int[] sx = new int[samples + 1];
        int[] sy = new int[samples + 1];
        int[] sz = new int[samples + 1];
        int[] arc = new int[samples + 1];
        for (int i = 0; i <= samples; i++) {
            int k = i / 16 % spots;
            int t = (i % 16) * 16;
            sx[i] = spline(table, spots, k, 0, t);
            sy[i] = spline(table, spots, k, 1, t) / 4;
            sz[i] = spline(table, spots, k, 2, t);
            if (i > 0) {
                int dx = sx[i] - sx[i - 1];
                int dz = sz[i] - sz[i - 1];
                arc[i] = arc[i - 1] + (TrigUtil.nextFixed(dx * dx + dz * dz) >> 6);
            }
        }
        int lap = segmentCount * 256;
        int first = table[(spots - 1) * 4 + 3];
        nodeX = new int[segmentCount];
        nodeY = new int[segmentCount];
        nodeZ = new int[segmentCount];
        for (int s = 0; s < segmentCount; s++) {
            int at = (int) ((long) normalize(s * 256 - first, lap) * arc[samples] / lap);
            int i = 0;
            while (arc[i + 1] <= at) {
                i++;
            }
            int part = arc[i + 1] - arc[i];
            nodeX[s] = sx[i] + (sx[i + 1] - sx[i]) * (at - arc[i]) / part;
            nodeY[s] = sy[i] + (sy[i + 1] - sy[i]) * (at - arc[i]) / part;
            nodeZ[s] = sz[i] + (sz[i + 1] - sz[i]) * (at - arc[i]) / part;
        }
        direction = new int[segmentCount];
        length = new int[segmentCount];
        for (int s = 0; s < segmentCount; s++) {
            int next = (s + 1) % segmentCount;
            int dx = nodeX[next] - nodeX[s];
            int dz = nodeZ[next] - nodeZ[s];
            direction[s] = TrigUtil.atan2(dz, dx);
            length[s] = TrigUtil.nextFixed(dx * dx + dz * dz) >> 6;
        }
    }

    /**
     * One coordinate of the B-spline between spot k and the next in course order, at t of 256.
     */
    private static int spline(int[] table, int spots, int k, int axis, int t) {
        int p0 = table[(spots - 1 - (k + spots - 1) % spots) * 4 + axis];
        int p1 = table[(spots - 1 - k) * 4 + axis];
        int p2 = table[(spots - 1 - (k + 1) % spots) * 4 + axis];
        int p3 = table[(spots - 1 - (k + 2) % spots) * 4 + axis];
        long u = 256 - t;
        long t2 = (long) t * t;
        long t3 = t2 * t;
        long sum = u * u * u * p0 + (3 * t3 - 6 * t2 * 256 + 4L * 16777216) * p1
                + (-3 * t3 + 3 * t2 * 256 + 3L * t * 65536 + 16777216) * p2 + t3 * p3;
        return (int) (sum / 100663296);
    }

    private static int normalize(int pos, int lap) {
        pos %= lap;
        return (pos < 0) ? pos + lap : pos;
    }

    int normalizePosition(int pos) {
        return normalize(pos, segmentCount * 256);
    }

    /**
     * The course's heading at a position, turning smoothly from one segment's heading to the
     * next's.
     */
    int directionAt(int pos) {
        pos = normalizePosition(pos);
        int s = pos >> 8;
        int heading = direction[s];
        return heading + angleDelta(heading, direction[(s + 1) % segmentCount]) * (pos & 255) / 256 & 4095;
    }

    int heightAt(int pos) {
        pos = normalizePosition(pos);
        int s = pos >> 8;
        return nodeY[s] + (nodeY[(s + 1) % segmentCount] - nodeY[s]) * (pos & 255) / 256;
    }

    /**
     * The barrier zone holding a position, by its start, or 0 where there is none.
     */
    int surfaceAt(int pos) {
        for (int i = 0; i < zones.length; i++) {
            if (normalizePosition(pos - zones[i]) < 512) {
                return zones[i];
            }
        }
        return 0;
    }

    /**
     * True on the inner side of the bend there (the right side where the course runs straight).
     */
    boolean checkSide(int pos, int laneOffset) {
        return angleDelta(directionAt(pos), directionAt(pos + 1024)) < 0 == laneOffset < 0;
    }

    /**
     * The signed shortest turn from one heading to another, -2048 to 2047.
     */
    static int angleDelta(int from, int to) {
        return (to - from + 2048 & 4095) - 2048;
    }

    /**
     * The unsigned difference between two headings, 0 to 2048.
     */
    static int angleBetween(int a, int b) {
        return Math.abs(angleDelta(a, b));
    }

    /**
     * How far a car went from one position to the next, the short way round the lap (negative
     * backwards).
     */
    int progress(int from, int to) {
        int lap = segmentCount * 256;
        return normalize(to - from + lap / 2, lap) - lap / 2;
    }

    /**
     * The position a world distance further along the centre line (back when negative).
     */
    int move(int pos, int distance) {
        pos = normalizePosition(pos);
        while (true) {
            int s = pos >> 8;
            int into = (pos & 255) * length[s] / 256 + distance;
            if (into >= length[s]) {
                distance = into - length[s];
                pos = normalizePosition((s + 1) * 256);
            } else if (into < 0) {
                distance = into + 1;
                pos = normalizePosition(s * 256 - 1);
            } else {
                return s * 256 + into * 256 / length[s];
            }
        }
    }

    /**
     * Puts a car on the ground at its position and lane offset.
     */
    void place(RaceStage car) {
        int pos = normalizePosition(car.trackId);
        int s = pos >> 8;
        int next = (s + 1) % segmentCount;
        int heading = direction[s];
        car.translation.x = nodeX[s] + (nodeX[next] - nodeX[s]) * (pos & 255) / 256 + TrigUtil.cos(heading) * car.laneOffset / 4096;
        car.translation.z = nodeZ[s] + (nodeZ[next] - nodeZ[s]) * (pos & 255) / 256 - TrigUtil.sin(heading) * car.laneOffset / 4096;
        car.translation.y = heightAt(pos);
    }

    /**
     * Finds a car's position and lane offset from where it stands, searching from its last
     * position.
     */
    void locate(RaceStage car) {
        int s = normalizePosition(car.trackId) >> 8;
        int along = 0;
        for (int step = 0; step < 8; step++) {
            along = ((car.translation.x - nodeX[s]) * TrigUtil.sin(direction[s]) + (car.translation.z - nodeZ[s]) * TrigUtil.cos(direction[s])) / 4096;
            if (along < 0) {
                s = (s + segmentCount - 1) % segmentCount;
            } else if (along >= length[s]) {
                s = (s + 1) % segmentCount;
            } else {
                break;
            }
        }
        along = Math.max(0, Math.min(length[s] - 1, along));
        car.trackId = s * 256 + along * 256 / length[s];
        car.laneOffset = ((car.translation.x - nodeX[s]) * TrigUtil.cos(direction[s]) - (car.translation.z - nodeZ[s]) * TrigUtil.sin(direction[s])) / 4096;
    }

    /**
     * What lies along the course besides the road: sections from a start position on, each with
     * its light (0 full light, 128 half, as in the tunnel). select picks the table of the grid (0),
     * of the normal course (1) or of the long course (2).
     */
    static class Sections {
        private static final int[][] TABLES = { { 0, 0 }, { 0, 0, 0xB000, 128, 0xC400, 0 }, { 0, 0, 0x12200, 128, 0x13600, 0 } };
        private int[] table = TABLES[0];

        void select(int n) {
            table = TABLES[n];
        }

        private int find(int pos) {
            int i = 0;
            while (i + 2 < table.length && table[i + 2] <= pos) {
                i += 2;
            }
            return i;
        }

        /**
         * The start of the section holding a position.
         */
        int trackValue(int pos) {
            return table[find(pos)];
        }

        int lightLevel(int pos) {
            return table[find(pos) + 1];
        }
    }
}
