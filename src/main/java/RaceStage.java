/*
 * Loads the car figures and per-car textures that all race cars share, and draws each car with a
 * parallel light tilted for the current track. loadResources reads every figure from one resource,
 * and loadTextures rebuilds carTextures for the car ids it is given. Reversed variants are made by
 * recoloring the plain texture's bitmap. Each draw recomputes the light intensity from the track's
 * light level, and the light direction from the car's rotation and the follower camera.
 * checkCollision puts six sensor points around the main player's car and tests them against every
 * active racing car, setting that car's reaction state.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class RaceStage extends FigureObject {
    static final int[] carModels = {0, 0, 2, 2, 1, 1, 1, 1, 0, 0, 2, 2, 3};
    
    /**
     * Filled in order, one per block of carmdl.dat, by loadFigures.
     */
    static final Figure[] carFigures = new Figure[4];
    
    /**
     * After loadTextures this array is indexed by car id: no two textureSlots pairs are equal, so
     * a (model, reversed) key always maps back to the pair, and slot, it came from.
     */
    static final Texture[] carTextures = new Texture[13];
    /**
     * Pairs of (car model index, reversed flag); pair n is texture slot n, so 13 pairs give the 13
     * slots of carTextures.
     */
    static final int[] textureSlots = {0, 0, 1, 0, 2, 1, 2, 0, 3, 0, 3, 1, 4, 0, 4, 1, 5, 0, 5, 1, 6, 1, 6, 0, 7, 0};
    
    /**
     * Indexed by the first value of a textureSlots pair and read only for reversed slots. Every
     * reversed pair names model 2 to 6, so rows 0, 1 and 7 stay null. From index 8 on, entries are
     * (from, to) pairs passed to replacePaletteColor; row 2, for example, holds ten such pairs.
     */
    static final int[][] carMeshData = {
        null, null,
        {29, 73, 3, 15, 84, 105, 3, 15, 4312, 14211072, 15790080, 14155952, 2168, 4672514, 2192, 8423168, 4280, 12369665, 2136, 7895048, 4256, 11579392, 5791992, 12630160, 12611632, 248, 16316664, 248},
        {9, 72, 5, 18, 103, 104, 5, 18, 16277648, 455, 13633656, 98, 13512032, 856160, 15320528, 11251455},
        {9, 72, 5, 18, 103, 104, 5, 18, 10948608, 262827, 7742484, 1841764, 15679744, 299603, 16285446, 16572932, 16240401, 16544276, 12557348, 12341789, 8496851, 13750604, 9068396, 9868986},
        {48, 72, 3, 15, 68, 104, 3, 15, 15278596, 184, 9572101, 6256, 5180677, 90, 4670588, 10634837, 9279400, 12029845, 15297877, 6974167, 8993867, 4861266, 9208657, 12288081},
        {30, 73, 3, 15, 85, 105, 3, 15, 32832, 13107200, 26680, 8912896, 544816, 9961472, 14360, 6488320, 14704640, 216, 5797888, 10496136, 9990144, 7143648, 546864, 8388608},
        null
    };
    
    public int carId;
    public int trackId;
    public int lapIndex;
    public int raceMode;
    public int finished;
    public int laneOffset;
    
    public Vec3 cameraPos = new Vec3();
    public int timer;
    public int active;
    public Vec3 velocity = new Vec3();
    
    /**
     * One row of five values for each of the 13 car ids.
     */
    public static final int[][] carSpecs = {
        {1000, 1000, 1000, 1000, 226},
        {1000, 975, 1300, 1300, 223},
        {980, 1400, 650, 850, 235},
        {1160, 950, 700, 900, 255},
        {1000, 1005, 1000, 920, 223},
        {1000, 1005, 1000, 950, 224},
        {1050, 990, 800, 1100, 235},
        {1050, 990, 800, 1200, 235},
        {1050, 990, 900, 980, 235},
        {1050, 990, 900, 960, 235},
        {990, 1300, 700, 880, 235},
        {1100, 960, 750, 920, 245},
        {1180, 1200, 1500, 1500, 274}
    };
    
    /**
     * The constructor replaces this direction, and draw replaces the intensity of 4096.
     */
    private Vector3D lightDirVector = new Vector3D(0, 0, 4096);
    private Light sunLight = new Light(lightDirVector, 4096, 0x600);
    private Effect3D lightEffect = new Effect3D(sunLight, 0, false, null);
    
    private Transform3D camera = new Transform3D();
    private Vector3D tempVector = new Vector3D();
    
    /**
     * Six (x, z) offsets from the player's centre, in mirrored pairs. Rows 4 and 5 have the
     * largest x and are handled separately on a hit.
     */
    private static final int[][] sensorOffsets = {
        {-0x13, 0x16},
        {-0x13, -0x16},
        {0x23, 0x18},
        {0x23, -0x18},
        {0x4f, 0x19},
        {0x4f, -0x19}
    };
    
    /**
     * Scratch arrays, rewritten in full at the start of every checkCollision call.
     */
    private static int[] sensorX = new int[6];
    private static int[] sensorZ = new int[6];
    
    static void loadResources() {
        // One buffer holds each block in turn, so every block of carmdl.dat must fit in 18000
        // bytes.
        byte[] buf = new byte[18000];
        loadFigures(buf, true);
        buf = null;
        System.gc();
    }
    
    /**
     * isCollision only decides whether loading progress is shown after each figure. Exceptions are
     * swallowed, so figures after a failed read stay null.
     */
    static void loadFigures(byte[] buffer, boolean isCollision) {
        try {
            ResourceReader resReader = new ResourceReader("carmdl.dat");
            for (int i = 0; i < carFigures.length; i++) {
                resReader.readBlock(buffer);
                carFigures[i] = new Figure(buffer);
                if (isCollision) {
                    Screen.loadProgress++;
                    Screen.instance.repaintFrame();
                }
            }
            resReader.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * Scans the pairs from the last one down and returns the pair index, or -1 if none matches.
     * For example, (2, true) matches the pair at i=4, (2,1), so it returns 2.
     */
    private static int findTextureSlot(int carIndex, boolean isReversed) {
        int result = -1;
        for (int i = textureSlots.length - 2; i >= 0; i -= 2) {
            if (textureSlots[i] == carIndex) {
                // Parsed as (textureSlots[i+1] == 1) == isReversed.
                if (textureSlots[i + 1] == 1 == isReversed) {
                    result = i >> 1;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * carIndices holds car ids, each an index into the textureSlots pairs. Every old texture is
     * disposed first, so the array then holds only the textures requested.
     */
    static void loadTextures(int[] carIndices, int count) {
        for (int i = carTextures.length - 1; i >= 0; i--) {
            if (carTextures[i] != null) {
                Texture temp = carTextures[i];
                carTextures[i] = null;
                temp.dispose();
            }
        }
        System.gc();
        
        int[] requested = new int[count];
        for (int i = count - 1; i >= 0; i--) {
            int idx = carIndices[i] << 1;
            // Packs the key as model << 8 | flag. For example, car id 5 reads pair (3,1) and gives
            // 0x301.
            requested[i] = textureSlots[idx] << 8 | textureSlots[idx + 1];
        }
        // Sorting puts keys in file order, so cartex.dat is read forward only. For one model the
        // plain key (flag 0) comes before the reversed key.
        int[] uniqueRequested = sortUnique(requested);
        
        byte[] buf = new byte[18000];
        ResourceReader resReader = new ResourceReader("cartex.dat");
        
        int fileIdx = -1;
        try {
            for (int i = 0; i < uniqueRequested.length; i++) {
                int req = uniqueRequested[i];
                boolean isReversed = (req & 1) != 0;
                int carIdx = req >> 8;
                
                // Skips chunks until the one just before carIdx, then reads chunk carIdx. When the
                // plain and reversed keys share a model, the second key finds fileIdx already
                // equal to carIdx and reuses buf as it is.
                while (fileIdx < carIdx - 1) {
                    resReader.skipChunk();
                    fileIdx++;
                }
                if (fileIdx < carIdx) {
                    resReader.readBlock(buf);
                    fileIdx++;
                }
                
                // buf is recolored in place, after any plain texture for this model has already
                // been built from it.
                if (isReversed) {
                    int[] meshData = carMeshData[carIdx];
                    for (int j = 8; j < meshData.length; j += 2) {
                        HudRenderer.replacePaletteColor(buf, meshData[j], meshData[j + 1]);
                    }
                    HudRenderer.fillBmpRects(buf, meshData, 2, 0xFFFFFF);
                }
                
                carTextures[findTextureSlot(carIdx, isReversed)] = new Texture(buf, true);
            }
            resReader.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * Repeated selection of the smallest value above the previous one, with n passes over n
     * inputs. Because lastValue starts at -1, negative values are dropped. {0x301, 0x100, 0x301}
     * gives {0x100, 0x301}.
     */
    private static int[] sortUnique(int[] input) {
        int[] temp = new int[input.length];
        int idx = 0;
        int lastValue = -1;
        
        while (true) {
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < input.length; i++) {
                int val = input[i];
                if (val < min && val > lastValue) {
                    min = val;
                }
            }
            if (min == Integer.MAX_VALUE) {
                break;
            }
            temp[idx++] = min;
            lastValue = min;
        }
        
        int[] result = new int[idx];
        System.arraycopy(temp, 0, result, 0, idx);
        return result;
    }
    
    /**
     * Angles here are masked with 0xFFF and products shifted by 12, so a full turn is 4096 and
     * sin/cos are scaled by 4096. The light is pitched by -640 and then turned by 512, which is an
     * eighth of a turn.
     */
    RaceStage() {
        lightDirVector.z = TrigUtil.cos(-640);
        lightDirVector.y = TrigUtil.sin(-640);
        // Uses the pitched z before the next line overwrites it, so the order of these two lines
        // matters.
        lightDirVector.x = TrigUtil.cos(512) * lightDirVector.z >> 12;
        lightDirVector.z = TrigUtil.sin(512) * lightDirVector.z >> 12;
        this.effect = lightEffect;
    }
    
    public void reset() {
        super.reset();
    }
    
    /**
     * Takes over only the source's figure and texture. Transform and state are left as they were.
     */
    public void restoreFrom(FigureObject source) {
        setFigure(source.figure);
        setTexture(source.texture);
    }
    
    public static void releaseAll() {
        Car.releaseStatics();
        Player2.releaseStatics();
        System.gc();
    }
    
    public void draw(Graphics3D graphics3D, FigureLayout layout) {
        // Light level 0 gives full power 8192, and level 128 gives 128*8192/256 = 4096. The light
        // is updated only when the value changes.
        int brightness = 256 - Track.trackData.lightLevel(trackId);
        int lightPower = brightness * 8192 / 256;
        if (lightPower != sunLight.getParallelLightIntensity()) {
            sunLight.setParallelLightIntensity(lightPower);
        }
        
        // The light direction is first rotated by the car's own rotation, then by the follower
        // camera's transform, so the light keeps a fixed world direction as the car turns.
        camera.copyRotation(this.worldMatrix);
        camera.transformVector(tempVector, lightDirVector);
        CameraFollower.instance.transform.transformVector(tempVector, tempVector);
        sunLight.setParallelLightDirection(tempVector);
        
        super.draw(graphics3D, layout);
    }
    
    /**
     * Returns true only for hits marked collided. The first such car ends the scan, while milder
     * hits let later cars be checked too and may also mark them.
     */
    public static boolean checkCollision() {
        boolean collided = false;
        Player2 player = Player2.main;
        int playerRot = player.rotation.y & 0xFFF;
        
        for (int i = 0; i < 6; i++) {
            int oz = sensorOffsets[i][1];
            int ox = sensorOffsets[i][0];
            // Rotates each sensor offset by the player's heading and adds the player's position.
            int rx = (TrigUtil.cos(playerRot) * oz + TrigUtil.sin(playerRot) * ox) / 4096;
            int rz = (-TrigUtil.sin(playerRot) * oz + TrigUtil.cos(playerRot) * ox) / 4096;
            sensorX[i] = rx + player.translation.x;
            sensorZ[i] = rz + player.translation.z;
        }
        
        for (int i = 0; i < 11; i++) {
            Car car = Car.cars[i];
            if (car.active != 1 || car.inRace != 1) continue;
            
            for (int j = 0; j < 6; j++) {
                int carRot = car.rotation.y & 0xFFF;
                int rx = sensorX[j] - car.translation.x;
                int rz = sensorZ[j] - car.translation.z;
                // Brings the sensor into the car's frame. A hit needs heights within 15 of each
                // other, x in -25..25 and z in -21..80.
                int rotX = (TrigUtil.cos(carRot) * rx - TrigUtil.sin(carRot) * rz) / 4096;
                int rotZ = (TrigUtil.sin(carRot) * rx + TrigUtil.cos(carRot) * rz) / 4096;
                
                if (car.translation.y - 15 <= player.translation.y && 
                    car.translation.y + 15 >= player.translation.y) {
                    if (-25 <= rotX && rotX <= 25) {
                        if (-21 <= rotZ && rotZ <= 80) {
                            // Sound 14 plays on every hit, whatever the outcome.
                            Screen.sequencer.play(14, true);
                            
                            // Front sensors with headings under 1280 apart (under 1280/4096 of a
                            // turn), or a car timer under 800, count as collisions. Otherwise the
                            // car is knocked aside and its timer drops by a third, for example 900
                            // to 600.
                            if (j >= 4) {
                                int angleDiff = Track.angleDelta(carRot, playerRot);
                                if (-1280 < angleDiff && angleDiff < 1280) {
                                    collided = true;
                                    car.finished = 1;
                                    car.velocity.copyFrom(player.lastPos);
                                    // The spin sign depends on whether the car's lapIndex is ahead
                                    // of the player's, and Car.reversed flips it.
                                    car.spinStep = (car.lapIndex > player.lapIndex) ? 2 : -2;
                                    if (Car.reversed) {
                                        car.spinStep *= -1;
                                    }
                                } else if (car.timer < 800) {
                                    collided = true;
                                    car.finished = 1;
                                } else {
                                    car.finished = 1;
                                    car.timer = car.timer * 2 / 3;
                                    car.velocity.x = (car.prevPos.x * 256);
                                    car.velocity.z = (car.prevPos.z * 256);
                                    car.spinStep = (car.lapIndex > player.lapIndex) ? 6 : -6;
                                    if (Car.reversed) {
                                        car.spinStep *= -1;
                                    }
                                }
                            } else {
                                // Hits on the rear or middle sensors never count as collisions.
                                // They halve the car's timer and apply the strongest spin, 7.
                                car.finished = 1;
                                car.timer /= 2;
                                car.velocity.x = (car.prevPos.x * 256);
                                car.velocity.z = (car.prevPos.z * 256);
                                car.velocity.scale(1, 3);
                                car.spinStep = (car.lapIndex > player.lapIndex) ? 7 : -7;
                                if (Car.reversed) {
                                    car.spinStep *= -1;
                                }
                            }
                            // Only the first sensor hit on a car is handled.
                            break;
                        }
                    }
                }
            }
            if (collided) break;
        }
        
        if (collided) {
            return true;
        }
        return false;
    }
}
