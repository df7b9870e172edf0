/**
 * Holds two ints, first and second, with no behaviour of its own.
 */
public class IntPair {

    int first;
    int second;

}
