package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/*
*
* This class is 0.5x4 size column.
*
* */
public class Elem05x4 extends Elem05x35 {

    /**
     * Constructor
     *
     * @param context
     */
    public Elem05x4(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public Elem05x4(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public Elem05x4(Context context, AttributeSet attr, int defStyle) {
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
    public Elem05x4(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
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
        // Fixed 39 x 4 units, 936 x 96 at 1080, replace the parent's specs. Because they are
        // nonzero, Elem05x35.onMeasure keeps them and runs its text padding step instead of its
        // 34-unit fallback.
        int newMeasureSpecH = View.MeasureSpec.makeMeasureSpec(unit*4/45, View.MeasureSpec.EXACTLY);

        // Mesures
        super.onMeasure(newMeasureSpecW, newMeasureSpecH);
    }
}
