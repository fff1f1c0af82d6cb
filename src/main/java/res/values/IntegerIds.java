/*
 * Holds one int constant, fixed once its static block runs.
 */
package res.values;

public abstract class IntegerIds {

    public static final int integerFirst;

    static {
        integerFirst = 2130968580;
    }

}
