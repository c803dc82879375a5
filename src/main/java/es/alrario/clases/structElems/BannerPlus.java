package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/*
*
* This class is 3x45 size column.
*
* */
public class BannerPlus extends SquareFrameLayout {

    /**
     * Constructor
     *
     * @param context
     */
    public BannerPlus(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public BannerPlus(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public BannerPlus(Context context, AttributeSet attr, int defStyle) {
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
    public BannerPlus(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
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
        int newMeasureSpec = View.MeasureSpec.makeMeasureSpec(unit*3/45,View.MeasureSpec.EXACTLY);

        // Mesures
        super.onMeasure(newMeasureSpec, newMeasureSpec);
    }

}
