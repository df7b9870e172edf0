/**
 * Positions and aims one shared camera object, instance, relative to a followed object.
 * followTarget frames a target in one of four ways: mode 0 takes the fixed trackside spot whose
 * track position is nearest the RaceStage's, moves halfway toward the target and looks at it,
 * while modes 1 to 3 copy the target's pose and offset it. followWithMode builds player views and,
 * in mode 3, smooths the heading across calls using lastMode, which resetState clears.
 * applyTransform leaves the inverse of the camera matrix in localMatrix and a translation-free
 * copy in transform, and multiplyInto multiplies by that localMatrix, so it relies on
 * applyTransform having run first.
 */
public class CameraFollower extends FigureObject {
    /**
     * Shared camera read by multiplyInto; it is built once, when the class is initialised.
     */
    public static CameraFollower instance = new CameraFollower();
    /**
     * Mode of the previous followWithMode call; -1 means none, so the next mode 3 call snaps
     * heading instead of easing it.
     */
    private int lastMode = -1;
    /**
     * Smoothed yaw for followWithMode mode 3, carried from one call to the next.
     */
    private int heading = 0;
    /**
     * Counts followTarget calls; mode 3 uses it to sway the camera's offset angle.
     */
    private int frameCount = 0;
    /**
     * Rotation-only copy of the inverted camera matrix, written by applyTransform.
     */
    public Transform3D transform = null;
    private int smoothing = 0;
    // Camera spots as (x, y, z, track position), terminated by a track position of -1.
    static final int[] trackTable = {
        46080, -96, 39424, 8192, 51968, -32, 37927, 4864,
        53736, -32, 30448, 1536, 53248, -224, 26624, 65024,
        47104, -352, 26624, 62464, 45882, -352, 27095, 61184,
        40682, -800, 21019, 55808, 42240, -3136, 11520, 53760,
        39728, -636, 6302, 49408, 30720, -96, 10752, 44800,
        21360, -480, 15856, 39680, 23572, -607, 17867, 37888,
        30464, -1536, 17664, 35840, 34946, -833, 23838, 30720,
        38080, -176, 30720, 26624, 34671, -32, 33791, 25856,
        25600, -176, 33536, 21504, 24274, -32, 34808, 18944,
        25484, -32, 38267, 18176, 34973, -64, 39908, 15872,
        36896, 166, 39358, 11264, 0, 0, 0, -1
    };
    /**
     * Same four-int layout and -1 terminator as trackTable, chosen instead of it when the current
     * track's layoutType is 2.
     */
    static final int[] trackTableAlt = {
        46080, -96, 39424, 8192, 51968, -32, 37927, 4864,
        53736, -32, 30448, 1536, 53248, -224, 26624, 93696,
        47104, -352, 26624, 91136, 45882, -352, 27095, 89856,
        40682, -800, 21019, 84480, 42240, -3136, 11520, 82432,
        39728, -636, 6302, 78080, 30720, -96, 10752, 73472,
        21360, -480, 15856, 68352, 23572, -607, 17867, 66560,
        30464, -1536, 17664, 65536, 34914, -817, 23838, 59648,
        38080, -176, 30720, 55296, 34671, -32, 33791, 54528,
        30603, -64, 33808, 51712, 24942, -176, 28541, 48128,
        23130, -176, 23697, 45568, 15604, -704, 20983, 41728,
        10018, -965, 23271, 38656, 2951, -1280, 23216, 35328,
        1636, -1248, 26449, 33792, 4750, -992, 31239, 30976,
        10776, -608, 34363, 27648, 17227, -224, 31126, 24064,
        21258, -36, 31249, 22016, 25649, -32, 38453, 17920,
        31465, -64, 39880, 14336, 34973, -64, 39908, 12800,
        37806, 166, 39358, 11264, 0, 0, 0, -1
    };

    CameraFollower() {
        translation.z = -1000;
        transform = new Transform3D();
        transform.setIdentity();
    }

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Clears the follow state but not the pose: the next mode 3 call in followWithMode sets
     * heading straight to the player's target heading, and the sway in followTarget mode 3
     * restarts from frame 0.
     */
    public void resetState() {
        lastMode = -1;
        heading = 0;
        frameCount = 0;
    }

    /**
     * Rebuilds localMatrix and then inverts it in place; transform ends up with the inverted
     * matrix's rotation and zero translation.
     */
    public void applyTransform() {
        updateMatrix();
        transform.copyFrom(localMatrix);
        transform.m03 = 0;
        transform.m13 = 0;
        transform.m23 = 0;
        // Because the inversion is in place, localMatrix holds the inverse after this call, which
        // multiplyInto depends on.
        localMatrix.invert();
        transform.copyFrom(localMatrix);
        transform.m03 = 0;
        transform.m13 = 0;
        transform.m23 = 0;
    }

    // Distance between two track positions, wrapping around the lap.
    private int trackDistance(Track track, int a, int b) {
        int a1 = track.normalizePosition(a);
        int a2 = track.normalizePosition(b);
        int dist;
        if (a1 < a2) {
            dist = a2 - a1;
            // A gap longer than half the lap (segmentCount × 256) is measured the other way round:
            // with 100 segments the lap is 25600, so positions 1000 and 25000 give 24000, then
            // 25600 − 24000 = 1600.
            if (dist > track.segmentCount * 256 / 2) {
                dist = track.segmentCount * 256 - dist;
            }
        } else {
            dist = a1 - a2;
            if (dist > track.segmentCount * 256 / 2) {
                dist = track.segmentCount * 256 - dist;
            }
        }
        return dist;
    }

    /**
     * Returns the table offset (a multiple of 4, pointing at x) of the entry whose track position
     * is closest by trackDistance to stage.trackId. The first entry is the starting best with no
     * terminator check, so the table needs at least one entry; the strict comparison keeps the
     * earlier entry on ties.
     */
    private int nearestTrackIndex(Track track, RaceStage stage) {
        int[] table;
        if (track.layoutType == 2) {
            table = trackTableAlt;
        } else {
            table = trackTable;
        }
        int best = 0;
        int i = 0;
        int bestDist = trackDistance(track, stage.trackId, table[i + 3]);
        i += 4;
        // The -1 terminator entry is never compared.
        while (table[i + 3] != -1) {
            int dist = trackDistance(track, stage.trackId, table[i + 3]);
            if (dist < bestDist) {
                best = i;
                bestDist = dist;
            }
            i += 4;
        }
        return best;
    }

    /**
     * Passes the sum of squared differences to TrigUtil.nextFixed and shifts the result right by
     * 6. The squares are ints, so the sum must stay below 2^31; a gap of 46341 on one axis already
     * exceeds it.
     */
    int pointDistance(Vec3 p1, Vec3 p2) {
        int dx = p1.x - p2.x;
        int dy = p1.y - p2.y;
        int dz = p1.z - p2.z;
        return TrigUtil.nextFixed(dx * dx + dy * dy + dz * dz) >> 6;
    }

    /**
     * Inside ±4096 the result is (TrigUtil.cos(value / 2) + 4096) / 2, a raised cosine; outside
     * that range it is 0.
     */
    private int sinScale(int value) {
        if (value < -4096 || value > 4096) {
            return 0;
        }
        return (TrigUtil.cos(value / 2) + 4096) / 2;
    }

    /**
     * Sets the pose for the given mode and counts the frame; a mode other than 0 to 3 leaves the
     * pose unchanged but still advances frameCount.
     */
    public void followTarget(int mode, FigureObject target) {
        Track track = Track.current;
        int[] table;
        if (track.layoutType == 2) {
            table = trackTableAlt;
        } else {
            table = trackTable;
        }
        switch (mode) {
            case 0: {
                // Mode 0 needs target to be a RaceStage; its trackId selects the nearest spot.
                int index = nearestTrackIndex(track, (RaceStage) target);
                translation.x = table[index + 0];
                translation.y = table[index + 1];
                translation.z = table[index + 2];
                // The camera starts at the spot and moves halfway to the target: spot x 46080 and
                // target x 46180 give 46130.
                translation.x += (target.translation.x - translation.x) / 2;
                translation.y += (target.translation.y - translation.y) / 2;
                translation.z += (target.translation.z - translation.z) / 2;
                int dist = pointDistance(translation, target.translation) * 2;
                // Doubling the halfway distance gives the spot-to-target distance; sinScale turns
                // it into a shift toward −y scaled by 32/4096, which is 0 once that distance
                // passes 4096.
                translation.y -= sinScale(dist) * 32 / 4096;
                int dx = target.translation.x - translation.x;
                int dy = target.translation.y - translation.y;
                int dz = target.translation.z - translation.z;
                // Yaw and pitch come from the offset to the target, the pitch measured against the
                // horizontal distance worked out as in pointDistance, so the camera looks at the
                // target with no roll.
                rotation.y = 1024 - TrigUtil.atan2(dx, dz);
                rotation.x = 1024 - TrigUtil.atan2(dy, TrigUtil.nextFixed(dx * dx + dz * dz) >> 6);
                rotation.z = 0;
                break;
            }
            // Mode 1: the target's own pose, 24 units lower in y, with its roll mirrored.
            case 1:
                translation.copyFrom(target.translation);
                rotation.copyFrom(target.rotation);
                translation.y -= 24;
                rotation.z = -rotation.z;
                break;
            // Mode 2: 80 units lower in y, moved against the target's yaw by a sixteenth of its
            // sine and cosine, pitched by 192 and level.
            case 2:
                translation.copyFrom(target.translation);
                rotation.copyFrom(target.rotation);
                translation.y -= 80;
                translation.x -= TrigUtil.sin(rotation.y) / 16;
                translation.z -= TrigUtil.cos(rotation.y) / 16;
                rotation.x += 192;
                rotation.z = 0;
                break;
            // Mode 3: offset the opposite way from mode 2, by a twelfth of the sine and cosine,
            // and turned by 2048 so it faces the other way.
            case 3: {
                translation.copyFrom(target.translation);
                rotation.copyFrom(target.rotation);
                // The offset angle sways by TrigUtil.sin(frameCount × 16) / 32, so the camera
                // drifts from side to side as frames pass.
                int angle = rotation.y + TrigUtil.sin(frameCount * 16) / 32;
                translation.x += TrigUtil.sin(angle) / 12;
                translation.z += TrigUtil.cos(angle) / 12;
                translation.y -= 80;
                rotation.y += 2048;
                rotation.x += 192;
                rotation.z = 0;
                break;
            }
        }
        frameCount++;
    }

    /**
     * Copies the target's pose when a target is given, then offsets it by mode; modes 1, 3 and 4
     * cast target to Player2, and any other mode keeps the copied pose. lastMode is updated
     * whatever the mode.
     */
    public void followWithMode(int mode, FigureObject target, int extra) {
        if (target != null) {
            translation.copyFrom(target.translation);
            rotation.copyFrom(target.rotation);
        }
        switch (mode) {
            case 1: {
                Player2 player = (Player2) target;
                translation.y -= 24;
                // Roll follows the player's roll at double strength, in the opposite sense.
                rotation.z -= player.roll * 2;
                break;
            }
            case 3: {
                Player2 player = (Player2) target;
                // Entering mode 3 snaps heading to the player's target heading; staying in it
                // moves a quarter of Track.angleDelta per call, so a delta of 400 moves it by 100.
                if (mode != lastMode) {
                    heading = player.targetHeading;
                } else {
                    int h = heading;
                    Track track = Track.current;
                    heading = h + Track.angleDelta(heading, player.targetHeading) / 4;
                }
                Track track = Track.current;
                int diff = Track.angleDelta(heading, player.rotation.y);
                // Folds the heading-to-yaw difference back inside ±1024: 1500 becomes 548 and
                // −1500 becomes −548.
                if (diff > 1024) {
                    diff = 2048 - diff;
                }
                if (diff < -1024) {
                    diff = -2048 - diff;
                }
                // A sixth of that difference swings the camera's position sideways, while the view
                // still faces heading.
                int steer = diff / 6;
                // Base pitch of 80, less the player's four pitch terms.
                rotation.x += 80 - player.pitchOffset - player.pitchBounce - player.pitchLift - player.pitchShake;
                int x = rotation.x;
                // Backs the camera off along the pitched direction: 240 units times the cosine for
                // the horizontal part, 480 units times the sine for the drop in y, with the
                // horizontal part laid along heading − steer.
                int radius = TrigUtil.cos(x) * 240 / 4096;
                translation.y -= TrigUtil.sin(x) * 480 / 4096;
                translation.x -= radius * TrigUtil.sin(heading - steer) / 4096;
                translation.z -= radius * TrigUtil.cos(heading - steer) / 4096;
                rotation.z = 0;
                rotation.y = heading;
                break;
            }
            // Mode 4 uses only extra: x moves by −8·extra, z by +2·extra, and y drops by 24 plus
            // 3·(extra²/64). With extra 16 that is x −128, z +32 and y −24 −12.
            case 4: {
                Player2 player = (Player2) target;
                translation.y -= 24;
                int offset = extra;
                int sq = offset * offset / 64;
                translation.x -= offset * 2 * 4;
                translation.z += offset * 2;
                translation.y -= sq * 3;
                break;
            }
        }
        lastMode = mode;
    }

    /**
     * Same as followWithMode with extra 0, so mode 4 only lowers the camera by 24.
     */
    public void followDefault(int mode, FigureObject target) {
        followWithMode(mode, target, 0);
    }

    /**
     * Sets dest to the shared camera's localMatrix times src; localMatrix is the inverse camera
     * matrix only after applyTransform has run.
     */
    public static void multiplyInto(Transform3D dest, Transform3D src) {
        dest.multiply(instance.localMatrix, src);
    }
}
