package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import es.alrario.config.AlrarioConfig;

/*
*
* Base of the relative layouts sized from the screen width.
*
* */
public class MyRelativeLayout extends RelativeLayout {
    protected AlrarioConfig config = AlrarioConfig.getSharedConfig();

    /**
     * Constructor
     *
     * @param context
     */
    public MyRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public MyRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public MyRelativeLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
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
    public MyRelativeLayout(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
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
