/*
 * Draws one round dot per adapter page inside an inflated container and colours the current page's
 * dot differently from the rest. setViewPager must come before notifyDataSetChanged, which builds
 * the dots. After that, page changes recolour the dots through the pager listener; before any dots
 * exist, a selection changes nothing.
 */
package es.alrario.clases.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import es.alrario.config.AlrarioConfig;

/**
 * One dot per page of a ViewPager; the current page's dot in the primary colour.
 */
public class WelcomeViewPagerIndicator extends FrameLayout {
    /**
     * Dot diameter in dp; each side also gets half of it as margin.
     */
    private static final int DOT_DP = 8;

    private AlrarioConfig config = AlrarioConfig.getSharedConfig();
    private LinearLayout container;
    private ViewPager viewPager;

    public WelcomeViewPagerIndicator(Context context) {
        super(context);
        init(context);
    }

    public WelcomeViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(config.getPagerIndicatorLayout(), this, true);
        // The container id must be inside the inflated indicator layout.
        container = (LinearLayout) findViewById(config.getPagerContainer());
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
    }

    /**
     * Rebuilds the dots from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        container.removeAllViews();
        // Example: at density 2.0 a dot is 16 px wide with 8 px margins on each side, so
        // neighbouring dots sit 16 px apart.
        int size = Math.round(DOT_DP * getResources().getDisplayMetrics().density);
        // Requires the pager to have an adapter.
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            // Each dot gets its own GradientDrawable so that selectDot can recolour dots one by
            // one; its cast relies on this.
            dot.setBackground(circle);
            container.addView(dot, params);
        }
        selectDot(viewPager.getCurrentItem());
    }

    private void selectDot(int position) {
        for (int i = 0; i < container.getChildCount(); i++) {
            // Config colours are resource ids resolved through ContextCompat. A position outside
            // the dots leaves every dot in the hint colour.
            int color = (i == position) ? config.getPrimaryColor() : config.getTextHintColor();
            ((GradientDrawable) container.getChildAt(i).getBackground()).setColor(ContextCompat.getColor(getContext(), color));
        }
    }
}
