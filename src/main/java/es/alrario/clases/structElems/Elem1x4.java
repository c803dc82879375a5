package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class Elem1x4 extends Elem1x3 {

    /**
     * Constructor
     *
     * @param context
     */
    public Elem1x4(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public Elem1x4(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public Elem1x4(Context context, AttributeSet attr, int defStyle) {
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
    public Elem1x4(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
    }

    /**
     * onMeasure
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Units
        Point size = getScreenSize();
        int unit = size.x;

        // Sizes
        int newMeasureSpecW = View.MeasureSpec.makeMeasureSpec(unit*39/45, View.MeasureSpec.EXACTLY);
        // Fixed 39 x 9 units, 936 x 216 at 1080. Because they are nonzero, Elem1x3.onMeasure uses
        // them as given, so its 29-unit fallback never applies here, but its padding still does.
        int newMeasureSpecH = View.MeasureSpec.makeMeasureSpec(unit*9/45, View.MeasureSpec.EXACTLY);

        // Mesures
        super.onMeasure(newMeasureSpecW, newMeasureSpecH);
    }
}
