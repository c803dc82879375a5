/*
 * Shows a square image cell with a side of 9/45 of the screen width, 216 pixels at width 1080. Its
 * ImageView holds a remote image loaded with Picasso or a drawable resource. The last setImage
 * call sets isUrl. The next measure pass reads it: remote images get no inner padding, and
 * resources keep two 45ths on each side.
 */
package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/*
*
* This class is 1x1 size column.
*
* */
public class Elem1x1 extends SquareFrameLayout {

    /**
     * Properties
     */
    private Boolean isUrl;

    /**
     * Constructor
     *
     * @param context
     */
    public Elem1x1(Context context) {
        super(context);
        // Every constructor sets isUrl explicitly because the field has no initializer. A null
        // Boolean would throw when onMeasure unboxes it.
        isUrl = false;
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public Elem1x1(Context context, AttributeSet attr) {
        super(context, attr);
        this.isUrl = false;
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public Elem1x1(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.isUrl = false;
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
    public Elem1x1(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
        this.isUrl = false;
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
        // All sizes in this class are 45ths of the screen width.
        int unit = size.x;

        // Padding
        if (this.isUrl){
            this.setPadding(0, 0, 0, 0);
        }
        else{
            // Two 45ths, 48 pixels per side at width 1080, which leaves a 120-pixel area for a
            // resource image.
            int paddingSquare = unit * 2/45;
            this.setPadding(paddingSquare, paddingSquare, paddingSquare, paddingSquare);
        }

        // Sizes
        int newMeasureSpec = View.MeasureSpec.makeMeasureSpec(unit*9/45, View.MeasureSpec.EXACTLY);

        // Mesures
        super.onMeasure(newMeasureSpec, newMeasureSpec);
    }

    /**
     * setUrlImage
     *
     * @param image_url
     */
    public void setImage(String image_url){
        // Set before the load starts, so the padding is dropped at the next measure pass.
        this.isUrl = true;

        // Units
        Point size = getScreenSize();
        int unit = size.x;

        ImageView cardImg = (ImageView) findViewById(config.getAlrarioCardImg());
        // Passes the URL and the cell side, 216 at width 1080, to getImageThumb, and loads the
        // result with no fade and no placeholder. Unlike Elem05x05, this load uses the memory
        // cache.
        Picasso.with(cardImg.getContext())
                .load(getImageThumb(image_url, unit * 9/45))
                .noFade()
                .noPlaceholder()
                .into(cardImg);
    }

    /**
     * setResourceImage
     *
     * @param imageRes
     */
    public void setImage(int imageRes){
        // Puts the padded layout back at the next measure pass.
        this.isUrl = false;

        ImageView cardImg = (ImageView) findViewById(config.getAlrarioCardImg());
        cardImg.setImageResource(imageRes);
    }
}
