/*
 * Holds four int constants set in a static block, so other classes read them at run time instead
 * of inlining them.
 */
package res.ids;

public abstract class MenuIds {

    public static final int menuFirst;

    public static final int menuSecond;

    public static final int menuThird;

    public static final int menuFourth;

    static {
        menuFirst = 2131230782;

        menuSecond = 2131230783;

        menuThird = 2131230910;

        menuFourth = 2131230911;
    }

}
