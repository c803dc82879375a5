/*
 * Builds a transparent card that is 39 by 9 45ths of the screen width, with an Elem1x1 image cell
 * and an Elem1x3 text block found by config ids. Each measure pass first sets the card's own top
 * and bottom margins from marginAtTop and marginAtBottom. It then walks nested LinearLayouts to
 * give every Elem1x1 a right margin of one 45th. The setters pass names, categories, distances or
 * an Establiment on to the text block. The two flags are read only at the next measure pass, and
 * their setters do not request one.
 */
package es.alrario.clases.structElems;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import es.alrario.clases.dataBase.Establiment;

public class Card1x4 extends MyFrameLayout {

    /**
     * When true, the top margin becomes three 45ths instead of one, and marginAtBottom is then
     * ignored.
     */
    private Boolean marginAtTop = false;
    /**
     * Used only when marginAtTop is false; it turns the bottom margin from 0 into three 45ths.
     */
    private Boolean marginAtBottom = false;

    /**
     * Constructor
     *
     * @param context
     */
    public Card1x4(Context context) {
        super(context);
        init();
    }
    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public Card1x4(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }
    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public Card1x4(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }
    /**
     * Init
     *
     */
    private void init() {
        setBackgroundColor(Color.TRANSPARENT);

        // Units
        Point size = getScreenSize();
        int unit = size.x;

        // Sizes
        this.setMeasuredDimension(unit * 39 / 45, unit * 9 / 45);
    }

    /**
     * onMeasure
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding
        this.setMargins(this);

        // Mesures
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * getMarginWidth
     *
     *
     * @return the margin
     */
    private int getMarginWidth() {
        Point point = getScreenSize();
        return point.x*1/45;
    }

    /**
     * getTopBottomMargin
     *
     *
     * @return the margin
     */
    private int getTopBottomMargin() {
        Point point = getScreenSize();
        // Three 45ths, which is 72 pixels at width 1080.
        return point.x*3/45;
    }

    /**
     * setMargins
     *
     *
     */
    private void setMargins(ViewGroup group){
        // The top call passes true so that only the card itself gets top and bottom margins; the
        // recursive calls pass false.
        setMargins(group, true);
    }

    /**
     * setMargins
     *
     *
     */
    private void setMargins(ViewGroup group, Boolean init){
        int childcount = group.getChildCount();

        if (init.equals(true)) {
            // The card's parent must supply MarginLayoutParams, or the cast throws.
            ViewGroup.MarginLayoutParams groupParams = (ViewGroup.MarginLayoutParams) group.getLayoutParams();
            // By default the card has one 45th above it and none below. At width 1080 that is 24
            // and 0, or 72 on one side when a flag is set.
            groupParams.topMargin = getMarginWidth();
            groupParams.bottomMargin = 0;
            if (marginAtTop == true) {
                groupParams.topMargin = getTopBottomMargin();
            }
            else if (marginAtBottom == true){
                groupParams.bottomMargin = getTopBottomMargin();
            }
            // Writing the params back is what makes the changed margins take effect.
            group.setLayoutParams(groupParams);
        }

        // Only Elem1x1 and LinearLayout children are handled; every other child is skipped along
        // with its subtree.
        for (int i = 0; i < childcount; i++){
            if (group.getChildAt(i) instanceof Elem1x1 ) {
                Elem1x1 element = (Elem1x1) group.getChildAt(i);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) element.getLayoutParams();
                // One 45th, 24 at width 1080, to the right of each image cell.
                params.rightMargin = getMarginWidth();

                element.setLayoutParams(params);
            }
            else {
                if (group.getChildAt(i) instanceof LinearLayout){
                    LinearLayout linearLayout = (LinearLayout) group.getChildAt(i);
                    setMargins(linearLayout, false);
                }
            }
        }
    }

    /**
     * setUrlImage
     *
     * @param image
     */
    public void setImage(String image){
        final Elem1x1 alrarioImgElem = (Elem1x1) findViewById(config.getAlrarioCardImgElem());
        alrarioImgElem.setImage(image);
    }

    /**
     * setResourceImage
     *
     * @param image
     */
    public void setImage(int image){
        final Elem1x1 alrarioImgElem = (Elem1x1) findViewById(config.getAlrarioCardImgElem());
        alrarioImgElem.setImage(image);
    }

    /**
     * setContent
     *
     * @param name
     */
    public void setContent(String name){
        // Empty category and distance let Elem1x3 centre the name when the app config allows it.
        this.setContent(name, "", "");
    }

    /**
     * setContent
     *
     * @param name
     */
    public void setContent(String name, String category){
        this.setContent(name, category, "");
    }

    /**
     * setContent
     *
     * @param name
     */
    public void setContent(String name, String category, String distance){
        final Elem1x3 alrarioContent = (Elem1x3) findViewById(config.getAlrarioCardContent());
        // Throws ClassCastException if the config id does not name an Elem1x3 in this card.
        alrarioContent.setContent(name, category, distance);
    }

    /**
     * setColor
     *
     * @param color
     */
    public void setColor(int color){
        final Elem1x3 alrarioContent = (Elem1x3) findViewById(config.getAlrarioCardContent());
        // color is a colour resource id, and it colours the text block rather than the card.
        alrarioContent.setBackgroundColor(getResources().getColor(color));
    }

    /**
     * setContent
     *
     * @param establiment
     */
    public void setContent(Establiment establiment){
        final Elem1x3 alrarioContent = (Elem1x3) findViewById(config.getAlrarioCardContent());
        // Elem1x3 reads the name, category, distance and dates from the Establiment.
        alrarioContent.setContent(establiment);
    }

    /**
     * setMarginAtTop
     *
     * @param margin
     */
    public void setMarginAtTop (Boolean margin) { marginAtTop = margin; };

    /**
     * setMarginAtBottom
     *
     * @param margin
     */
    public void setMarginAtBottom (Boolean margin) { marginAtBottom = margin; };

}
