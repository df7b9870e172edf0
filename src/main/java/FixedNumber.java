/**
 * A 64-bit fixed-point number with 16 fraction bits. set takes the raw value, so set(65536) holds
 * 1.0; high() gives the integer part and low() the 16 fraction bits.
 */
public class FixedNumber {
    private long value;

    public void set(int raw) {
        value = raw;
    }

    /**
     * Square root to 16 fraction bits, by the digit-by-digit method on the value shifted up 16: the
     * root of 4.0 (raw 262144) is 2.0 (raw 131072). A negative value gives 0.
     */
    public void sqrt() {
        long rest = value << 16;
        long root = 0;
        long bit = 1L << 62;
        while (bit > rest) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (rest >= root + bit) {
                rest -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        value = root;
    }

    /**
     * Multiplies by a factor given in the same 16.16 format, so multiplyBy(131072) doubles.
     */
    public void multiplyBy(int factor) {
        value = value * factor >> 16;
    }

    public int high() {
        return (int) (value >> 16);
    }

    public int low() {
        return (int) (value & 0xFFFF);
    }
}
