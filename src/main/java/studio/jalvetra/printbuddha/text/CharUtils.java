/*
 * Tests characters for CJK and finds the first one at or after a given index, or the last one at
 * or before it.
 */
package studio.jalvetra.printbuddha.text;

public class CharUtils {
    public static int indexOfCjk(String str, int fromIndex) {
        int length = str.length();

        // A negative or past-end fromIndex fails the loop test at once and returns -1 instead of
        // throwing.
        for (int i = fromIndex; i >= 0 && i < length; i++) {
            if (isCjk(str.charAt(i))) {
                return i;
            }
        }

        return -1;
    }

    public static boolean isCjk(char c) {
        // The CJK Unified Ideographs block; the switch adds single characters from outside it.
        if (c >= '\u4e00' && c <= '\u9fff') {
            return true;
        }

        switch (c) {
            case '\u3538':
            case '\u35CC':
            case '\u35BF':
            case '\u35DA':
            case '\u348B':
            case '\u4B7E':
            case '\u3611':
            case '\u3604':
            case '\u3615':
            case '\u3601':
            case '\u3779':
            case '\u47FD':
            case '\u45CD':
            case '\u3738':
            case '\u3b88':
            case '\u3cb2':
            case '\u3dbf':
            case '\u3cf7':
            case '\u38a1':
                return true;
        }

        return false;
    }

    public static int lastIndexOfCjk(String str, int fromIndex) {
        // Unlike indexOfCjk, a fromIndex at or past the length makes charAt throw; a negative one
        // returns -1.
        for (int i = fromIndex; i >= 0; i--) {
            if (isCjk(str.charAt(i))) {
                return i;
            }
        }

        return -1;
    }
}
