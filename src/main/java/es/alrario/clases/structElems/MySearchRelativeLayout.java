package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.UiThread;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

/**
 * Clase MySearchRelativeLayout.
 * RelativeLayout del SearchView. La idea es aprovechar el layout para incrustar el SearchView en el ActionBar y no tener botones más grandes de lo
 * necesario.
 *
 */
public class MySearchRelativeLayout extends MyRelativeLayout {

    @UiThread
    public MySearchRelativeLayout(Context context){ super(context); }

    @UiThread
    public MySearchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @UiThread
    public MySearchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @UiThread
    public MySearchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Padding and the search field's minimum height scale with screen width and are set before
     * super.onMeasure, so this pass already uses them. Example at width 1080: padding 1080*3/45 =
     * 72, minimum height 1080*6/45 = 144. Multiplying before dividing keeps 3/45 from truncating
     * to 0.
     */
    @UiThread @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Point size = getScreenSize();
        int width = size.x;

        // Se define el padding del layout en función de la resolución
        int padding = (width * 3) / 45;
        setPadding(padding, padding, padding, padding);

        // Se define la altura del propio SearchView en función de la resolución
        SearchView searchView = (SearchView) findViewById(config.getAlrarioCardSearch());
        searchView.setMinimumHeight((width * 6) / 45);

        //Se llama al método original con los nuevos parámetros
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
