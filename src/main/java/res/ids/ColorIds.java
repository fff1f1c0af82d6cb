/*
 * Holds one fixed int constant, assigned once when the class initializes.
 */
package res.ids;

public abstract class ColorIds {

    public static final int colorFirst;

    static {
        colorFirst = 2131165310;
    }

}
