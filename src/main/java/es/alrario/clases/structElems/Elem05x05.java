/*
 * Shows a square image cell with a side of 4/45 of the screen width, 48 pixels at width 1080. Its
 * inner ImageView holds either a remote image loaded with Picasso or a drawable resource. The last
 * setImage call sets isUrl. The next measure pass reads isUrl: a remote image gets no inner
 * padding, and a resource keeps half a 45th on each side. setImage does not request a new layout
 * itself.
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
* This class is 0.5x0.5 size column.
*
* */
public class Elem05x05 extends SquareFrameLayout {

    /**
     * Starts false, so a cell with no image set yet is padded as if it held a resource.
     */
    private Boolean isUrl = false;

    /**
     * Constructor
     *
     * @param context
     */
    public Elem05x05(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public Elem05x05(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public Elem05x05(Context context, AttributeSet attr, int defStyle) {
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
    public Elem05x05(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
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

        // Padding
        if (isUrl){
            // A remote image fills the whole cell.
            this.setPadding(0, 0, 0, 0);
        }
        else{
            // This is half a 45th, truncated to int. At width 1080 that is 12 pixels per side,
            // which leaves a 24-pixel area inside the 48-pixel cell.
            int paddingSquare = (int) (unit * 0.5/45);
            this.setPadding(paddingSquare, paddingSquare, paddingSquare, paddingSquare);
        }

        // Sizes
        int newMeasureSpec = View.MeasureSpec.makeMeasureSpec(unit*4/45,View.MeasureSpec.EXACTLY);

        // Mesures
        super.onMeasure(newMeasureSpec, newMeasureSpec);
    }

    /**
     * setUrlImage
     *
     * @param image_url
     */
    public void setImage(String image_url){
        // Set before the load starts, so the next measure drops the padding.
        this.isUrl = true;

        // Units
        Point size = getScreenSize();
        int unit = size.x;

        // The cell must contain the ImageView with the config id, or the call below throws
        // NullPointerException.
        ImageView cardImg = (ImageView) findViewById(config.getAlrarioCardImg());
        // Passes the URL and the cell side, 48 at width 1080, to getImageThumb and loads the
        // result. It uses no fade, no placeholder and no memory cache.
        Picasso.with(cardImg.getContext())
                .load(getImageThumb(image_url, unit * 4/45))
                .noFade()
                .noPlaceholder()
                .skipMemoryCache()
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
