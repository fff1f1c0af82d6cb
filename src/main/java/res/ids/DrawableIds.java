/*
 * Holds four int constants set in a static block; as they are not compile-time constants, they
 * cannot serve as switch case labels.
 */
package res.ids;

public abstract class DrawableIds {

    public static final int drawableFirst;

    public static final int drawableSecond;

    public static final int drawableThird;

    public static final int drawableFourth;

    static {
        drawableFirst = 2131099750;

        drawableSecond = 2131099760;

        drawableThird = 2131099773;

        drawableFourth = 2131099774;
    }

}
