/*
 * Builds an indeterminate, non-cancelable ProgressDialog that shows the configured loader layout
 * instead of the default spinner and starts the loader image's frame animation once the dialog is
 * created.
 */
package es.alrario.clases.structElems;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import es.alrario.config.AlrarioConfig;

/*
*
* Progress dialog showing the loader animation.
*
* */
public class MyCustomProgressDialog {

    /**
     * ctor
     *
     * @param context
     * @return a dialog that shows the loader layout with its animation running
     */
    public static ProgressDialog ctor(Context context) {
        final AlrarioConfig config = AlrarioConfig.getSharedConfig();
        ProgressDialog dialog = new ProgressDialog(context) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The loader image id must exist inside getLoaderLayout, or findViewById returns
                // null.
                setContentView(config.getLoaderLayout());
                ImageView animation = (ImageView) findViewById(config.getLoaderImage());
                // The cast holds only if getLoaderAnim inflates to an AnimationDrawable, such as
                // an animation-list.
                animation.setImageResource(config.getLoaderAnim());
                ((AnimationDrawable) animation.getDrawable()).start();
            }
        };
        dialog.setIndeterminate(true);
        // Back presses leave it open, so the caller must dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }
}
