/*
 * Holds four int constants set in a static block; as they are not compile-time constants, they
 * cannot serve as switch case labels.
 */
package res.values;

public abstract class StringIds {

    public static final int stringFirst;

    public static final int stringSecond;

    public static final int stringThird;

    public static final int stringFourth;

    static {
        stringFirst = 2131689543;

        stringSecond = 2131689544;

        stringThird = 2131689545;

        stringFourth = 2131689560;
    }

}
