/*
 * Builds a transparent card whose size is given in 45ths of the screen width: 39 wide and 4 tall,
 * which is 936 by 96 pixels on a screen 1080 pixels wide. On each measure pass it asks for focus
 * and then walks its child tree before the children are measured. Each Elem05x05 it finds gets a
 * right margin of one 45th, and the walk descends only into LinearLayout children. The public
 * setters find the image and content children by the ids that config supplies and hand the data on
 * to Elem05x05 and Elem05x35.
 */
package es.alrario.clases.structElems;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Card05x4 extends MyFrameLayout {

    /**
     * Constructor
     *
     * @param context
     */
    public Card05x4(Context context) {
        super(context);
        // Every constructor calls init after super, so the background and the first size are set
        // the same way whichever constructor inflates the card.
        init();
    }
    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public Card05x4(Context context, AttributeSet attr) {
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
    public Card05x4(Context context, AttributeSet attr, int defStyle) {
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
        this.setMeasuredDimension(unit * 39 / 45, unit * 4 / 45);
    }

    /**
     * onMeasure
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Focus
        this.requestFocus();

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
        // Integer division gives one 45th of the screen width, so 1080 gives 24.
        return point.x*1/45;
    }

    /**
     * setMargins
     *
     *
     */
    private void setMargins(ViewGroup group){
        // Each child is handled by type: an Elem05x05 gets the margin and a LinearLayout is
        // searched in turn. Any other child is skipped with its whole subtree, including other
        // ViewGroup types.
        int childcount = group.getChildCount();
        for (int i = 0; i < childcount; i++){
            if (group.getChildAt(i) instanceof Elem05x05 ) {
                Elem05x05 element = (Elem05x05) group.getChildAt(i);
                // The cast needs the parent to hand out MarginLayoutParams; other LayoutParams
                // make it throw ClassCastException.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) element.getLayoutParams();
                params.rightMargin = getMarginWidth();
                // Writing the params back is what makes the new margin take effect.
                element.setLayoutParams(params);
            }
            else{
                if (group.getChildAt(i) instanceof LinearLayout){
                    LinearLayout linearLayout = (LinearLayout) group.getChildAt(i);
                    setMargins(linearLayout);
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
        // Throws ClassCastException if the view with that id is not an Elem05x05, and
        // NullPointerException if no view has it.
        final Elem05x05 alrarioImgElem = (Elem05x05) findViewById(config.getAlrarioCardImgElem());
        alrarioImgElem.setImage(image);
    }

    /**
     * setResourceImage
     *
     * @param image
     */
    public void setImage(int image){
        final Elem05x05 alrarioImgElem = (Elem05x05) findViewById(config.getAlrarioCardImgElem());
        alrarioImgElem.setImage(image);
    }

    /**
     * setContent
     *
     * @param name
     */
    public void setContent(String name){
        // A distance of 0.0 makes Elem05x35 leave the distance text empty, and it lets Elem05x35
        // centre the name.
        this.setContent(name, 0.0);
    }

    /**
     * setContent
     *
     * @param name
     */
    public void setContent(String name, Double distance){
        final Elem05x35 alrarioContent = (Elem05x35) findViewById(config.getAlrarioCardContent());
        alrarioContent.setContent(name, distance);
    }

    /**
     * setColor
     *
     * @param color
     */
    public void setColor(int color){
        final Elem05x35 alrarioContent = (Elem05x35) findViewById(config.getAlrarioCardContent());
        // color is a colour resource id, resolved through getResources().getColor. The background
        // goes on the content child and not on the card, which stays transparent.
        alrarioContent.setBackgroundColor(getResources().getColor(color));
    }

}
