/*
 * Holds a text block with four TextViews, for name, category, distance and dates, found by config
 * ids. When it is measured with both sizes 0, it sizes itself to 29 by 9 45ths of the screen
 * width. Otherwise it uses the parent's specs. In both cases it pads three sides by one 45th.
 * Every setContent form ends in the four-string form. That form may centre the name, and it allows
 * the name one line when dates are shown and two lines otherwise.
 */
package es.alrario.clases.structElems;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.alrario.clases.dataBase.Establiment;

public class Elem1x3 extends MyFrameLayout {

    /**
     * Constructor
     *
     * @param context
     */
    public Elem1x3(Context context) {
        super(context);
    }
    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public Elem1x3(Context context, AttributeSet attr) {
        super(context, attr);
    }
    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public Elem1x3(Context context, AttributeSet attr, int defStyle) {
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
    public Elem1x3(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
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
        int paddingGeneric = unit * 1/45;
        // The bottom padding stays 0. The other three sides get 24 at width 1080.
        this.setPadding(paddingGeneric, paddingGeneric, paddingGeneric, 0);

        // Measure spec
        int widthCard = View.MeasureSpec.getSize(widthMeasureSpec);
        // Only the sizes are read, not the modes, so a 0 by 0 spec in any mode selects the
        // fallback.
        int heightCard = View.MeasureSpec.getSize(heightMeasureSpec);

        // Sizes
        if (widthCard == 0 && heightCard == 0) {
            // 29 by 9 45ths is 696 by 216 at width 1080. The Elem1x1 side of 9 plus its one-unit
            // right margin plus this 29 add up to the 39 units of Card1x4.
            int newMeasureSpecW = View.MeasureSpec.makeMeasureSpec(unit * 29/45, View.MeasureSpec.EXACTLY);
            int newMeasureSpecH = View.MeasureSpec.makeMeasureSpec(unit*9/45, View.MeasureSpec.EXACTLY);

            // Mesures
            super.onMeasure(newMeasureSpecW, newMeasureSpecH);
        }
        else{
            // Mesures
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * getLineHeight
     *
     *
     * @return the padding value
     */
    private int getLineHeight() {
        Point point = getScreenSize();
        return point.x*2/45;
    }

    /**
     * setMargins
     *
     *
     */
    private void setMargins(ViewGroup group){
        int childcount = group.getChildCount();
        for (int i = 0; i < childcount; i++){
            if (group.getChildAt(i) instanceof TextView ) {
                TextView textView = (TextView) group.getChildAt(i);
                textView.setLineSpacing(getLineHeight(), 1);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                params.rightMargin = getLineHeight();
                textView.setLayoutParams(params);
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
     * setEstablimentContent
     *
     * @param establishment
     */
    public void setContent(Establiment establishment){
        // establishment must not be null. Its four getters feed the string form directly, so their
        // null rules apply to what they return.
        this.setContent(
            establishment.getName(),
            establishment.getCategory(),
            establishment.getDistance(),
            establishment.getDates()
        );
    }

    /**
     * setContent
     *
     * @param name
     */
    public void setContent(String name, String category, String distance){
        // Empty dates let the name wrap to two lines.
        this.setContent(name, category, distance, "");
    }

    /**
     * setContent
     *
     * @param name
     */
    public void setContent(String name, String category, String distance, String dates){
        TextView cardName = (TextView) findViewById(config.getAlrarioCardName());
        TextView cardCategory = (TextView) findViewById(config.getAlrarioCardCategory());
        TextView cardDistance = (TextView) findViewById(config.getAlrarioCardDistance());
        TextView cardDates = (TextView) findViewById(config.getAlrarioCardDates());
        // The && chain stops at the first false test, so name, category and distance are read only
        // when centerText() is true. They must then be non-null. The name is centred only when a
        // name is given with no category and no distance, on API 17 or later. The alignment is not
        // reset here.
        if (appConfig.centerText() && !name.isEmpty() && category.isEmpty()&& distance.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            cardName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            cardName.setGravity(Gravity.CENTER);
        }
        cardName.setText(name);
        cardCategory.setText(category);
        cardDistance.setText(distance);
        // dates is always read, so it must not be null.
        cardDates.setText(dates);

        // Lines in name
        cardName.setMaxLines(dates.isEmpty()? 2:1);
    }
}
