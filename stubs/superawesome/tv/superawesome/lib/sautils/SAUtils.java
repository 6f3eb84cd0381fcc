// Stand-in for the SuperAwesome SDK (not the real SDK): only what this project calls, no network.
package tv.superawesome.lib.sautils;

import java.util.Random;

public final class SAUtils {
    private static final Random random = new Random();

    private SAUtils() {
    }

    public static int randomNumberBetween(int min, int max) {
        if (max <= min) return min;
        return min + random.nextInt(max - min + 1);
    }
}
