/*
 * Holds one int constant assigned once during class initialization.
 */
package res.ids;

public abstract class StyleIds {

    public static final int styleFirst;

    static {
        styleFirst = 2131427372;
    }

}
