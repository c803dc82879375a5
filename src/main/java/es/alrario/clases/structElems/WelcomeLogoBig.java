package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.View;

/**
 * Clase WelcomeLogoBig.
 * Contenedor del logo que se mostrará en la pantalla de bienvenida de mayor tamaño.
 *
 */
public class WelcomeLogoBig extends MyRelativeLayout {

    @UiThread
    public WelcomeLogoBig(Context context){ super(context); }

    @UiThread
    public WelcomeLogoBig(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @UiThread
    public WelcomeLogoBig(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @UiThread
    public WelcomeLogoBig(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The parent's height spec is replaced by an EXACTLY spec of width*25/45, and the width spec
     * passes through unchanged. Example at width 1080: side padding 144, top and bottom 72, height
     * 600. The values depend only on screen width, so repeated measure passes set the same
     * padding.
     */
    @UiThread @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point size = getScreenSize();
        int width = size.x;

        // Se define el padding dependiendo de la resolución
        int padding = (width * 6) / 45;
        setPadding(padding, (width * 3) / 45, padding, (width * 3) / 45);

        // Se define la altura (el ancho es definido por el padding)
        int expandSpec = View.MeasureSpec.makeMeasureSpec((width * 25) / 45, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
