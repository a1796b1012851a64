package app.util;

public abstract class ViewIds {

    /**
     * Resource ids copied from R when the class loads. They are not compile-time constants, so
     * they cannot be switch labels.
     */
    public static final int primaryButtonId;
    public static final int iconId;
    public static final int secondaryButtonId;
    public static final int titleId;

    static {
        primaryButtonId = R.id.primary;
        iconId = R.id.wall_animation;
        secondaryButtonId = R.id.secondary;
        titleId = R.id.alert_dialog_title;
    }

}
