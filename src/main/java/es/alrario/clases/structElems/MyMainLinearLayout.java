/*
 * Lays out a LinearLayout that pads itself and spaces its direct children in 45ths of the screen
 * width each time it is measured. It pads three 45ths on the sides and bottom and two on top.
 * After the first child, each TextView gets two 45ths of top padding. A first TextView that is
 * INVISIBLE is collapsed. Every non-TextView child gets a top margin of one 45th. All of this runs
 * before super.onMeasure, so the children are measured with the new values.
 */
package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
*
* This class is general main size.
*
* */
public class MyMainLinearLayout extends LinearLayout {
    /**
     * Stored by every constructor, because getScreenSize reads it on each measure pass.
     */
    protected Context context;

    /**
     * Constructor
     *
     * @param context
     */
    public MyMainLinearLayout(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public MyMainLinearLayout(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }

    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public MyMainLinearLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.context = context;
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
    public MyMainLinearLayout(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
        this.context = context;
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
        int paddingLeft = unit * 3/45;
        int paddingTop = unit * 2/45;
        // The fourth argument is paddingLeft, so the bottom also gets three 45ths: 72 at width
        // 1080, against 48 at the top.
        this.setPadding(paddingLeft, paddingTop, paddingLeft, paddingLeft);

        // Margins
        setMargin(this);

        // Mesures
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * getScreenSize
     *
     * @return Point
     */
    protected Point getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     *
     * setMarginTopLinearLayout
     *
     */
    private void setMargin(ViewGroup group){
        // Only direct children are visited; nested views keep their own spacing.
        int childcount = group.getChildCount();
        for (int i = 0; i < childcount; i++){
            // Margin of TextView
            if (group.getChildAt(i) instanceof TextView ) {
                TextView textView = (TextView) group.getChildAt(i);
                // Any TextView after index 0 gets top padding of two 45ths, 48 at width 1080. Its
                // other padding is set to 0.
                if (i > 0){
                    textView.setPadding(0, getMarginWidth()*2, 0, 0);
                } else {
                    // A visible first TextView is left as it is. An INVISIBLE one still takes
                    // space, so its height is set to 0 and it gets negative top padding of two
                    // 45ths.
                    if (textView.getVisibility() == View.INVISIBLE){
                        textView.setHeight(0);
                        textView.setPadding(0, -(getMarginWidth()*2), 0, 0);
                    }
                }
            }
            else{
                // Margin of any other child view
                View view = group.getChildAt(i);
                // LinearLayout children carry MarginLayoutParams, so this cast holds for children
                // added to this layout, in any position.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.topMargin = getMarginWidth();

                view.setLayoutParams(params);
            }
        }
    }

    /**
     * getMarginWidth
     *
     *
     * @return the margin value
     */
    private int getMarginWidth() {
        Point point = getScreenSize();
        // Integer division gives one 45th of the screen width, 24 at width 1080.
        return point.x*1/45;
    }
}
