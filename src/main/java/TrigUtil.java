/*
 * Fixed-point maths helpers. sin and cos pass through to Util3D, and atan2 builds an angle of 4096
 * units per turn from hash. nextFixed and hash share one FixedNumber, hence synchronized. There is
 * also a 15-bit random value and a frames-to-milliseconds conversion at 30 frames a second.
 */
import com.mascotcapsule.micro3d.v3.Util3D;

import java.util.Random;

public class TrigUtil {

    private static FixedNumber generator = new FixedNumber();
    private static Random random = new Random();

    public static int sin(int angle) {
        return Util3D.sin(angle);
    }

    public static int cos(int angle) {
        return Util3D.cos(angle);
    }

    public static synchronized int nextFixed(int seed) {
        // Runs FixedNumber.sqrt on seed * 16, then packs the high part above bit 12 and bits 4 to
        // 15 of the low part below it.
        generator.set(seed * 16);
        generator.sqrt();
        return generator.high() << 12 | generator.low() >> 4 & 0xFFF;
    }

    /**
     * The arctangent of the tangent ratio atan2 feeds it (0 to 1 in 16.16 fixed point) as an angle
     * of 4096 to a turn: t * (1.0584 - 0.273 t) stays within 0.004 of atan(t) in radians, and
     * multiplying by 42722829, 4096 / (2 pi) in 16.16, turns radians into that angle.
     */
    public static synchronized int hash(int seed) {
        generator.set(seed);
        generator.multiplyBy(69362 - (seed * 17891 >> 16));
        generator.multiplyBy(42722829);
        return generator.high();
    }

    public static int atan2(int x, int y) {
        int result;

        // Each octant passes hash the smaller coordinate over the larger as a 16.16 ratio and
        // mirrors the result. For example, x = y = 1 gives hash(65536), about 512 or an eighth of
        // a turn. With x > 0 and y < 0 the angle comes out negative, and the final & 4095 wraps
        // it, so -512 becomes 3584.
        if (x != 0 && y != 0) {
            if (x > 0) {
                if (y > 0) {
                    if (x < y) {
                        result = 1024 - hash(x * 1024 / y * 64);
                    } else {
                        result = hash(y * 1024 / x * 64);
                    }
                } else {
                    y = -y;
                    if (x < y) {
                        result = 3072 + hash(x * 1024 / y * 64);
                    } else {
                        result = -hash(y * 1024 / x * 64);
                    }
                }
            } else {
                x = -x;
                if (y > 0) {
                    if (x < y) {
                        result = 1024 + hash(x * 1024 / y * 64);
                    } else {
                        result = 2048 - hash(y * 1024 / x * 64);
                    }
                } else {
                    y = -y;
                    if (x < y) {
                        result = 3072 - hash(x * 1024 / y * 64);
                    } else {
                        result = 2048 + hash(y * 1024 / x * 64);
                    }
                }
            }
        } else if (x == 0 && y == 0) {
            result = 0;
        } else if (x == 0) {
            if (y > 0) {
                result = 1024;
            } else {
                result = 3072;
            }
        } else if (x > 0) {
            result = 0;
        } else {
            result = 2048;
        }

        return result & 4095;
    }

    public static int nextRandom() {
        // Keeps the low 15 bits, giving 0 to 32767.
        return random.nextInt() & Short.MAX_VALUE;
    }

    public static int framesToMillis(int frames) {
        // For example, 45 frames is 1000 + 15 * 100 / 3 = 1500 ms.
        return (frames / 30) * 1000 + ((frames % 30) * 100) / 3;
    }
}
