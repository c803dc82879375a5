package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import es.alrario.clases.dataBase.AppConfig;
import es.alrario.clases.preferences.SharedPreference;
import es.alrario.config.AlrarioConfig;

/*
*
* Base of the card elements: ids from the config and the stored app config.
*
* */
public class MyFrameLayout extends FrameLayout {
    protected AlrarioConfig config;
    protected AppConfig appConfig;

    /**
     * Constructor
     *
     * @param context
     */
    public MyFrameLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public MyFrameLayout(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public MyFrameLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyleAttr
     * @param defStyleRes
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyFrameLayout(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Init
     *
     * @param context
     */
    private void init(Context context) {
        config = AlrarioConfig.getSharedConfig();
        // The stored config of this package (null until the first download saved it).
        appConfig = new SharedPreference(context).getAppConfig();
    }

    /**
     * getScreenSize
     *
     * @return Point
     */
    protected Point getScreenSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
}
