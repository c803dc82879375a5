package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

/*
*
* Square element: its height is its width.
*
* */
public class SquareFrameLayout extends MyFrameLayout {
    private static final String IMAGES_FOLDER = "http://panel.example/images/";

    /**
     * Constructor
     *
     * @param context
     */
    public SquareFrameLayout(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public SquareFrameLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public SquareFrameLayout(Context context, AttributeSet attr, int defStyle) {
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
    public SquareFrameLayout(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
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
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * getImageThumb
     *
     * A file name ("a.png") gives ".../images/thumb/<size>/a.png"; a full URL under the images
     * folder (".../images/mobile_apps/a.png") gives ".../images/thumb/<size>/mobile_apps/a.png".
     *
     * @param image
     * @param size
     * @return the url of the size x size thumbnail
     */
    protected String getImageThumb(String image, int size) {
        String thumb = "thumb/" + size + "/";
        if (!image.contains("http")) {
            return IMAGES_FOLDER + thumb + image;
        }
        return image.replaceFirst("/images/", "/images/" + thumb);
    }
}
