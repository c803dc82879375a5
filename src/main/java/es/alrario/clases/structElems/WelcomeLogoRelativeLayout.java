package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.View;

/**
 * Clase WelcomeLogoRelativeLayout.
 * RelativeLayout del logo que se mostrará en la pantalla de bienvenida más grande.
 *
 */
public class WelcomeLogoRelativeLayout extends MyRelativeLayout {

    @UiThread
    public WelcomeLogoRelativeLayout(Context context){ super(context); }

    @UiThread
    public WelcomeLogoRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @UiThread
    public WelcomeLogoRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @UiThread
    public WelcomeLogoRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The parent's height spec is replaced by an EXACTLY spec of width*16/45, and only the width
     * spec is passed on. Example at width 1080: sides 192, top 144, no bottom padding, height 384.
     * That leaves 384 - 144 = 240 px of content height.
     */
    @UiThread @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point size = getScreenSize();
        int width = size.x;

        // Se define el padding dependiendo de la resolución
        int padding = (width * 8) / 45;
        setPadding(padding, (width * 6) / 45, padding, 0);

        // Se define la altura (el ancho es definido por el padding)
        int expandSpec = View.MeasureSpec.makeMeasureSpec((width * 16) / 45, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
