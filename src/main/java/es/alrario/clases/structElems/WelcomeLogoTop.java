package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.View;

/**
 * Clase WelcomeLogoTop.
 * Contenedor para el logo que se muestra junto con el footer.
 *
 */
public class WelcomeLogoTop extends MyRelativeLayout {

    @UiThread
    public WelcomeLogoTop(Context context){ super(context); }

    @UiThread
    public WelcomeLogoTop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @UiThread
    public WelcomeLogoTop(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @UiThread
    public WelcomeLogoTop(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The height spec is replaced by EXACTLY width*12/45, and the width spec passes through.
     * Example at width 1080: sides 144, top 48, bottom 0, height 288, leaving 240 px of content
     * height. Multiplying first keeps 2/45 from truncating to 0.
     */
    @UiThread @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point size = getScreenSize();
        int width = size.x;

        // Se define el padding en función de la resolución
        int padding = (width * 6) / 45;
        setPadding(padding, (width * 2) / 45, padding, 0);

        // Se define la altura (el ancho lo define el padding).
        int expandSpec = View.MeasureSpec.makeMeasureSpec((width * 12) / 45, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
