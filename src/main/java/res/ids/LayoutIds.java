/*
 * Holds two int constants assigned once during class initialization.
 */
package res.ids;

public abstract class LayoutIds {

    public static final int layoutFirst;

    public static final int layoutSecond;

    static {
        layoutFirst = 2130903182;

        layoutSecond = 2130903184;
    }

}
