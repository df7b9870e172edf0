/**
 * The player's car. update drives it one frame from the mapped keys of Screen.readKeys (0x1
 * right, 0x2 left, 0x4 accelerate, 0x8 brake, 0x20 and 0x40 shift up and down) with the car, the
 * transmission and the stage chosen in the setup; it follows the course, meets its walls and the
 * rivals through a CarController and RaceStage.checkCollision, and counts and times the laps at
 * the start line, position 0. Speeds are in km/h * 16 and a car covers speed / 8 world units a frame; lap
 * times are in milliseconds at 30 frames a second.
 */
public class Player2 extends RaceStage {
    static Player2 main;
    /** Each stage's top speed in km/h, as the setup's course row names it. */
    static final int[] STAGE_TOP_SPEED = { 160, 200, 200, 220 };

    public int position;
    public int gear;
    public int lapCount;
    public int lapsCompleted;
    public int[] lapTimes = new int[4];
    public int bestLap;
    public int qualified;
    public int prevTrack;
    /** This frame's movement in 1/256 world units. */
    public Vec3 lastPos = new Vec3();
    public int roll;
    public int targetHeading;
    public int pitchOffset;
    public int pitchBounce;
    public int pitchLift;
    public int pitchShake;
    public int speed;
    public int turnRate;
    public int throttle;
    public int brake;
    public int terrainPitch;
    public int spinOffset;
    public int bumpEnergy;
    public int bumpScale = 64;
    public int heightOffset;
    public boolean bouncing;
    public int bounceBase;
    public int bounceAmount;
    public int bounceDelta;

    private CarController controller;
    private int[] spec;
    private boolean started;
    private int heading;
    private int rpm;
    private int lapFrames;
    private int bounceFrames;
    private int bounceStart;
    private int fractionX;
    private int fractionZ;

    /**
     * Puts the player on the last grid slot for a new race, with the car chosen in the setup.
     */
    static void resetState() {
        if (main == null) {
            main = new Player2();
        }
        Player2 player = main;
        player.reset();
        player.carId = OptionMenu2.ids[GameConfig.car];
        player.setFigure(RaceStage.carFigures[RaceStage.carModels[player.carId]]);
        player.spec = RaceStage.carSpecs[player.carId];
        if (player.controller == null) {
            player.controller = new CarController(player);
        } else {
            player.controller.reset();
        }
        Car.toGrid(player, 11);
        player.heading = player.rotation.y;
        player.targetHeading = player.heading;
        player.prevTrack = player.trackId;
        player.lastPos.scale(0, 1);
        player.speed = player.turnRate = player.throttle = player.brake = player.rpm = 0;
        player.gear = 1;
        player.lapCount = player.lapsCompleted = player.lapFrames = player.bestLap = player.qualified = 0;
        player.lapTimes = new int[4];
        player.position = 12;
        player.started = player.bouncing = false;
        player.bounceFrames = player.fractionX = player.fractionZ = 0;
    }

    /**
     * Drops what a race held.
     */
    static void releaseStatics() {
        main = null;
    }

    /**
     * The start signal: from now on the car moves.
     */
    void prepare() {
        started = true;
    }

    /**
     * Shows the time of the lap under way as it runs.
     */
    void tick() {
        if (lapCount > 0 && lapCount <= lapTimes.length) {
            lapTimes[lapCount - 1] = TrigUtil.framesToMillis(lapFrames);
        }
    }

    int topSpeed() {
        return STAGE_TOP_SPEED[RaceStateMachine.stageNumber - 1] * 16 * spec[4] / 226;
    }

    void update(int keys, int newKeys) {
        Track track = Track.current;
        // After the finish or the time-out the car coasts.
        boolean driving = RaceStateMachine.state <= 3;
        throttle = (driving && (keys & 0x4) != 0) ? 255 : 0;
        brake = (driving && (keys & 0x8) != 0) ? 255 : 0;
        int steer = !driving ? 0 : ((keys & 0x1) != 0) ? 1 : ((keys & 0x2) != 0) ? -1 : 0;
        boolean manual = GameConfig.transmission != 0;
        if (manual && driving && (newKeys & 0x20) != 0 && gear < 6) {
            gear++;
        }
        if (manual && driving && (newKeys & 0x40) != 0 && gear > 1) {
            gear--;
        }
        updateSpeed(manual);
        int turnTarget = steer * Math.min(128, speed / 16) * spec[2] / 1000;
        turnRate += (turnTarget - turnRate) / 2;
        heading = heading + turnRate & 4095;

        lastPos.x = TrigUtil.sin(heading) * speed >> 7;
        lastPos.z = TrigUtil.cos(heading) * speed >> 7;
        fractionX += lastPos.x;
        fractionZ += lastPos.z;
        translation.x += fractionX >> 8;
        translation.z += fractionZ >> 8;
        fractionX &= 255;
        fractionZ &= 255;
        track.locate(this);
        targetHeading = track.directionAt(trackId);
        meetWalls();
        if (RaceStage.checkCollision()) {
            // Ran into a rival: thrown back, slowed and shaken.
            speed = speed * 2 / 3;
            controller.slide(-lastPos.x >> 9, -lastPos.z >> 9);
            controller.startSpin(1);
            Screen.setVibrateLevel(1);
        }

        rotation.y = heading;
        rotation.x = 0;
        roll = turnRate * speed / 3200;
        rotation.z = roll;
        heightOffset = 0;
        int front = track.heightAt(track.move(trackId, 35)) - translation.y;
        int rear = track.heightAt(track.move(trackId, -35)) - translation.y;
        Track.wheelPoints[0].y = Track.wheelPoints[1].y = front;
        Track.wheelPoints[2].y = Track.wheelPoints[3].y = rear;
        controller.update();
        if (bouncing) {
            // A barrier zone kicks the nose up and back down over 16 frames.
            if (bounceFrames == 0) {
                bounceStart = bounceAmount;
                speed = speed * 7 / 8;
                Screen.setVibrateLevel(1);
            }
            bounceFrames++;
            bounceAmount = bounceStart * TrigUtil.cos(bounceFrames * 256) / 4096;
            if (bounceFrames == 16) {
                bouncing = false;
                bounceFrames = 0;
            }
        }
        pitchBounce = bounceDelta;
        pitchLift = spinOffset;
        bumpEnergy = bumpEnergy * 3 / 4;
        pitchShake = ((Screen.frameCounter & 1) == 0) ? bumpEnergy : -bumpEnergy;

        if (started && driving && lapCount > 0) {
            lapFrames++;
        }
        countLaps(track, driving);
        HudRenderer.setSpeedAndRpm(speed >> 4, rpm);
    }

    /**
     * Accelerates up to the gear's top speed (harder in the low gears), is held back above it,
     * coasts, brakes, and shifts by itself with the automatic transmission; rpm runs from 1000 to
     * 8000 across each gear.
     */
    private void updateSpeed(boolean manual) {
        int top = topSpeed();
        if (!started) {
            rpm = 1000 + throttle * 24;
            return;
        }
        int gearTop = top * gear / 6;
        if (speed > gearTop) {
            speed = Math.max(gearTop, speed - top / 100);
        } else if (throttle != 0) {
            speed = Math.min(gearTop, speed + top * (8 - gear) / 640 * spec[1] / 1000);
        } else {
            speed -= top / 400;
        }
        if (brake != 0) {
            speed -= top / 60 * spec[0] / 1000;
        }
        if (speed < 0) {
            speed = 0;
        }
        if (!manual) {
            if (gear < 6 && speed >= gearTop * 15 / 16) {
                gear++;
            } else if (gear > 1 && speed < top * (gear - 1) / 8) {
                gear--;
            }
        }
        rpm = 1000 + 7000 * speed / (top * gear / 6);
    }

    /**
     * Keeps the car on the road: it slides along the wall it meets, losing speed by how steeply it
     * hits it, and a hard hit at speed spins it.
     */
    private void meetWalls() {
        int limit = Track.HALF_WIDTH - 25;
        int over = (laneOffset > limit) ? laneOffset - limit : (laneOffset < -limit) ? laneOffset + limit : 0;
        if (over == 0) {
            return;
        }
        translation.x -= TrigUtil.cos(targetHeading) * over / 4096;
        translation.z += TrigUtil.sin(targetHeading) * over / 4096;
        laneOffset -= over;
        int angle = Track.angleDelta(targetHeading, heading);
        if (angle > 0 == over > 0) {
            if (speed > 1216 && Math.abs(angle) > 384) {
                controller.startSpin(2);
                Screen.setVibrateLevel(2);
                speed = speed * 2 / 3;
            } else {
                speed -= speed * Math.abs(angle) / 4096;
            }
            heading = targetHeading + angle / 4 & 4095;
        }
    }

    /**
     * Counts a lap each time the car passes the start line further than before, until the race's
     * laps are done, keeps the best lap of the race and the stage's best lap record, and places the
     * car among the rivals.
     */
    private void countLaps(Track track, boolean driving) {
        int lap = track.segmentCount * 256;
        lapIndex += track.progress(prevTrack, trackId);
        position = 1;
        RaceStateMachine.carCount = 1;
        for (int i = 0; i < 11; i++) {
            Car car = Car.cars[i];
            if (car.active == 1 && car.inRace == 1) {
                RaceStateMachine.carCount++;
                if (car.lapIndex > lapIndex) {
                    position++;
                }
            }
        }
        int passes = (lapIndex + lap) / lap;
        if (!driving || passes <= lapsCompleted || lapsCompleted > RaceStateMachine.maxLaps) {
            return;
        }
        if (lapsCompleted > 0) {
            int done = lapsCompleted - 1;
            int time = lapTimes[done] = TrigUtil.framesToMillis(lapFrames);
            if (time < lapTimes[bestLap]) {
                bestLap = done;
            }
            int stage = RaceStateMachine.stageNumber - 1;
            if (time < GameConfig.bestLaps[stage]) {
                GameConfig.bestLaps[stage] = time;
            }
        }
        lapsCompleted++;
        lapCount = lapsCompleted;
        lapFrames = 0;
        if (lapsCompleted > RaceStateMachine.maxLaps) {
            qualified = (position <= 3) ? 1 : 0;
        }
    }
}
