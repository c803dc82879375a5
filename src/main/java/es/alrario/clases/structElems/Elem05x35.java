/*
 * Holds a text strip with a name and an optional distance. When it is measured with both sizes 0,
 * it sizes itself to 34 by 4 45ths of the screen width. Otherwise it uses the parent's specs and
 * then calls setMargins. setMargins moves up, by half a 45th, each TextView whose text size equals
 * the config card text size, and it searches nested RelativeLayouts to find them. setContent fills
 * the name and distance views found by config ids.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Elem05x35 extends MyFrameLayout {

    /**
     * Constructor
     *
     * @param context
     */
    public Elem05x35(Context context) {
        super(context);
    }
    /**
     * Constructor
     *
     * @param context
     * @param attr
     */
    public Elem05x35(Context context, AttributeSet attr) {
        super(context, attr);
    }
    /**
     * Constructor
     *
     * @param context
     * @param attr
     * @param defStyle
     */
    public Elem05x35(Context context, AttributeSet attr, int defStyle) {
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
    public Elem05x35(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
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
        // The bottom padding stays 0. The other three sides get one 45th, 24 at width 1080.
        this.setPadding(paddingGeneric, paddingGeneric, paddingGeneric, 0);

        // Only the sizes are read, not the modes, so a 0 by 0 spec takes the fallback in any mode.
        int widthCard = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightCard = View.MeasureSpec.getSize(heightMeasureSpec);

        // Sizes
        if (widthCard == 0 && heightCard == 0) {
            // 34 by 4 45ths is 816 by 96 at width 1080.
            int newMeasureSpecW = View.MeasureSpec.makeMeasureSpec(unit*34/45, View.MeasureSpec.EXACTLY);
            int newMeasureSpecH = View.MeasureSpec.makeMeasureSpec(unit*4/45, View.MeasureSpec.EXACTLY);
            // Mesures
            super.onMeasure(newMeasureSpecW, newMeasureSpecH);
        }
        else{
            // Mesures
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Margin
            this.setMargins(this);
        }
    }

    /**
     * getPadding
     *
     *
     * @return the padding value
     */
    private int getPadding() {
        Point point = getScreenSize();
        // Half a 45th, truncated to int, which is 12 at width 1080.
        return (int) (point.x*0.5/45);
    }

    /**
     * setMargins
     *
     *
     */
    private void setMargins(ViewGroup group){
        // Only direct TextView children and RelativeLayout containers are visited. Views inside
        // any other ViewGroup type are never reached.
        int childcount = group.getChildCount();
        for (int i = 0; i < childcount; i++){
            if (group.getChildAt(i) instanceof TextView ) {
                TextView textView = (TextView) group.getChildAt(i);
                // Both values are float pixel sizes, and only an exact match is shifted. A
                // TextView with any other size keeps its padding.
                if (getResources().getDimension(config.getAlrarioCardTextSize()) == textView.getTextSize()){
                    // The negative top padding lifts the text by half a 45th. This call also sets
                    // the left, right and bottom padding to 0.
                    textView.setPadding(0, -getPadding(), 0, 0);
                }
            }
            else{
                if (group.getChildAt(i) instanceof RelativeLayout){
                    RelativeLayout relativeLayout = (RelativeLayout) group.getChildAt(i);
                    setMargins(relativeLayout);
                }
            }
        }
    }

    /**
     * setContent
     *
     * @param name
     */
    public void setContent(String name, Double distance){
        TextView cardName = (TextView)findViewById(config.getAlrarioCardName());
        TextView cardDistance = (TextView)findViewById(config.getAlrarioCardDistance());
        // Centring needs all four of these: the app config flag, a non-empty name, a distance of
        // exactly 0, and API 17 or later, where setTextAlignment exists. name and distance must
        // not be null once centerText() is true. The alignment is not reset here, so a centred
        // name stays centred on later calls.
        if (appConfig.centerText() && !name.isEmpty() && distance == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            cardName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            cardName.setGravity(Gravity.CENTER);
        }
        cardName.setText(name);
        // Math.round returns a long, so 3.6 shows "4 km" and 12.4 shows "12 km". Zero or a
        // negative value shows an empty text.
        cardDistance.setText(distance > 0? String.valueOf(Math.round(distance)) +" km": "");
    }
}
