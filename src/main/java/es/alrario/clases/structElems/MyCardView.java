/*
 * Extends CardView and keeps the Context it was built with. getScreenSize uses that Context to ask
 * the WindowManager for the size of the default display in pixels.
 */
package es.alrario.clases.structElems;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

public class MyCardView extends CardView {
    /**
     * Every constructor stores the Context here, and getScreenSize reads it.
     */
    protected Context context;

    /**
     * Constructor
     *
     * @param context
     */
    public MyCardView(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public MyCardView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }
    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public MyCardView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.context = context;
    }

    /**
     * getScreenSize
     *
     * @return Point
     */
    protected Point getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // A new Point is built on each call, so callers can change the result freely.
        Point size = new Point();
        // Display.getSize reports the app's usable area, which can leave out system decorations
        // such as the navigation bar.
        display.getSize(size);
        return size;
    }
}
