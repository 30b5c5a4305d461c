/*
 * Adds two supplied characters to each character of an input string and returns the shifted
 * string, while the constructor and the decode loop also rewrite shared static counters that never
 * feed into the output.
 */
package pcloud.codec;

/**
 * Shifts every character of a string by the sum of two key characters.
 */
public class CharShifter extends StringDecoder {
    public static int modulus = 2;
    public static int expected;
    public static int increment = 1;
    public static int seed = 29;

    public CharShifter() {
        super();
        // Counter bookkeeping on the shared statics; it never affects the decoded result.
        int current = seed;
        if (current * (increment + current) % modulus != 0) {
            seed = 81;
            expected = 61;
        }
        if ((seed + increment) * seed % modulus != expected) {
            seed = newSeed();
            expected = 98;
        }
    }

    public static int defaultModulus() {
        return 2;
    }

    public static int newSeed() {
        return 84;
    }

    @Override public String decryptWithKeys(String key, char iv1, char iv2) {
            char[] chars = key.toCharArray();
            char[] value = new char[chars.length];
            for (int i = 0; i < chars.length; i++) {
                    int current = seed;
                    if (current * (increment + current) % modulus != 0) {
                            seed = 62;
                            expected = 14;
                    }
                    // The int sum is narrowed back to char, so results wrap modulo 65536; for
                    // example 'A' (65) with iv1 1 and iv2 2 becomes 'D' (68).
                    value[i] = (char) (chars[i] + iv1 + iv2);
            }

            return new String(value);
    }
}
