/*
 * Sizes the smaller welcome-screen logo container from the screen width on every measure pass. It
 * reads the display width through getScreenSize, derives the padding from it, and forces an exact
 * height before the parent measures the children.
 */
package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.View;

/**
 * Clase WelcomeLogoSmall.
 * Versión más pequeña del logo.
 *
 */
public class WelcomeLogoSmall extends MyRelativeLayout {

    @UiThread
    public WelcomeLogoSmall(Context context){ super(context); }

    @UiThread
    public WelcomeLogoSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @UiThread
    public WelcomeLogoSmall(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @UiThread
    public WelcomeLogoSmall(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @UiThread @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point size = getScreenSize();
        int width = size.x;

        // Se define el padding según la resolución
        int padding = (width * 6) / 45;
        // With a 1080 px wide screen, the sides get 1080*6/45 = 144 px and the top and bottom get
        // 1080*3/45 = 72 px; integer division truncates.
        setPadding(padding, (width * 3) / 45, padding, (width * 3) / 45);

        // Se define la altura (el ancho está definido por el padding)
        int expandSpec = View.MeasureSpec.makeMeasureSpec((width * 12) / 45, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
