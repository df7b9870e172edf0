/**
 * The rivals: eleven cars driving the course at their own paces. In a race (phase 0, or 3 when it
 * restarts) they stand on the grid ahead of the player and cars stays in running order with the
 * leader last, as the HUD's arrow reads it; in the title demo (phase 1) car 0 alone laps the
 * course; after the finish (phase 2) car 0 runs on for the camera until its own phase reaches 2.
 * A car that RaceStage.checkCollision flags (finished 1) is knocked along its velocity, in 1/256
 * units a frame, spinning by spinStep, and then races on. Speeds (timer) are in km/h * 16, and a
 * car covers timer / 8 world units a frame.
 */
public class Car extends RaceStage {
    static Car[] cars;
    static boolean reversed;
    private static int mode;

    public int status;
    public int inRace;
    public int phase;
    public int spinStep;
    public Vec3 prevPos = new Vec3();
    private int pace;
    private int runFrames;

    /**
     * Builds the eleven rivals once, then gives each its skin (1 to 11) and figure again.
     */
    static void initAll() {
        if (cars == null) {
            cars = new Car[11];
            for (int i = 0; i < 11; i++) {
                cars[i] = new Car();
            }
        }
        for (int i = 0; i < 11; i++) {
            Car car = cars[i];
            car.reset();
            car.carId = i + 1;
            car.setFigure(RaceStage.carFigures[RaceStage.carModels[car.carId]]);
            car.active = 0;
            car.inRace = 0;
            car.status = 0;
        }
    }

    /**
     * Puts a car on grid slot 0 (the front) to 11 (the last, the player's), two abreast behind the
     * start line; its progress (lapIndex) counts from that line.
     */
    static void toGrid(RaceStage car, int slot) {
        Track track = Track.current;
        int pos = track.move(0, -(150 + slot / 2 * 150));
        standAt(car, pos, ((slot & 1) == 0) ? -80 : 80, pos - track.segmentCount * 256);
    }

    /**
     * Stands a car on the course at a position and lane offset, facing along it, with its
     * progress.
     */
    private static void standAt(RaceStage car, int pos, int laneOffset, int progress) {
        car.trackId = pos;
        car.laneOffset = laneOffset;
        car.lapIndex = progress;
        car.rotation.y = Track.current.directionAt(pos);
        Track.current.place(car);
    }

    static void setPhase(int n) {
        mode = n;
        int top = Player2.STAGE_TOP_SPEED[RaceStateMachine.stageNumber - 1] * 16;
        for (int i = 0; i < 11; i++) {
            Car car = cars[i];
            car.finished = 0;
            car.spinStep = 0;
            car.velocity.scale(0, 1);
            car.prevPos.scale(0, 1);
            car.runFrames = 0;
            car.phase = 0;
            if (n == 2) {
                // The race is over: the cars run on, out of the race.
                car.inRace = 0;
                car.status = 0;
                if (i == 0) {
                    car.phase = 1;
                }
                continue;
            }
            if (n == 1) {
                car.active = (i == 0) ? 1 : 0;
                car.inRace = 0;
                car.status = 0;
                standAt(car, 0, 0, 0);
                car.pace = top * 9 / 10;
                car.timer = car.pace;
                continue;
            }
            // Cars nearer the front of the grid are faster: 90% of the stage's top speed down to
            // 70% at the back.
            toGrid(car, 10 - i);
            car.active = 1;
            car.inRace = 1;
            car.status = 1;
            car.pace = top * (70 + 2 * i) / 100;
            car.timer = 0;
        }
    }

    static void updateAll() {
        for (int i = 0; i < 11; i++) {
            if (cars[i].active != 0) {
                cars[i].drive(Track.current);
            }
        }
        if (mode == 0 || mode == 3) {
            // Keeps the running order, the leader last.
            for (int i = 1; i < 11; i++) {
                Car car = cars[i];
                int j = i - 1;
                for (; j >= 0 && cars[j].lapIndex > car.lapIndex; j--) {
                    cars[j + 1] = cars[j];
                }
                cars[j + 1] = car;
            }
        }
    }

    private void drive(Track track) {
        int lastX = translation.x;
        int lastZ = translation.z;
        int lastTrack = trackId;
        int heading = track.directionAt(trackId);
        if (finished == 1) {
            int along = (velocity.x * TrigUtil.sin(heading) + velocity.z * TrigUtil.cos(heading)) / 4096 >> 8;
            int across = (velocity.x * TrigUtil.cos(heading) - velocity.z * TrigUtil.sin(heading)) / 4096 >> 8;
            trackId = track.move(trackId, along);
            laneOffset += across;
            velocity.scale(7, 8);
            rotation.y += spinStep * 64;
            if (Math.abs(velocity.x) < 512 && Math.abs(velocity.z) < 512) {
                finished = 0;
                spinStep = 0;
                rotation.y = track.directionAt(trackId);
            }
        } else {
            // Slows for the bend ahead.
            int bend = Math.abs(Track.angleDelta(heading, track.directionAt(trackId + 768)));
            int target = pace - pace * bend / 1024;
            timer = (timer < target) ? Math.min(target, timer + pace / 120) : Math.max(target, timer - pace / 60);
            trackId = track.move(trackId, timer / 8);
            rotation.y = track.directionAt(trackId);
        }
        laneOffset = Math.max(25 - Track.HALF_WIDTH, Math.min(Track.HALF_WIDTH - 25, laneOffset));
        track.place(this);
        prevPos.x = translation.x - lastX;
        prevPos.z = translation.z - lastZ;
        lapIndex += track.progress(lastTrack, trackId);
        if (phase == 1 && ++runFrames >= 150) {
            phase = 2;
        }
    }

    /**
     * Drops the figures and textures a race held; the cars themselves stay.
     */
    static void releaseStatics() {
        if (cars != null) {
            for (int i = 0; i < 11; i++) {
                cars[i].clear();
                cars[i].active = 0;
            }
        }
    }
}
