/*
 * Shows the welcome layout in portrait and looks up its container by resource name through the
 * shared config. If the container is found, it is made visible and tagged with a transition name;
 * the start button opens the Play Store listing and then closes the screen, and the underlined "no
 * thanks" text only closes it. If the container is not found, the activity closes right away with
 * nothing wired.
 */
package es.alrario.clases.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import es.alrario.config.AlrarioConfig;

/**
 * Welcome screen offering the es.alrario.finder app. Either button closes it with a transition.
 */
public class SplashToAlrario extends AppCompatActivity {
	
	/**
	 * Transition name given to the container view when it is found.
	 */
	public static final String SPLASH_TO_ALRARIO_ANIMATION = "child:splash_to_alrario";
	
	private AlrarioConfig config = AlrarioConfig.getSharedConfig();
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstance);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // An OutOfMemoryError while inflating is swallowed; if the container cannot then be found,
        // the else branch closes the screen.
        try {
        	setContentView(config.getWelcomeLayout());
        } catch (java.lang.OutOfMemoryError e) {}
        
        ViewGroup rl = (ViewGroup) findViewById(config.getIDIdentifier(getActivity(), "wizardToUbime1"));
        if (rl != null) {
        	rl.setVisibility(View.VISIBLE);
	        TextView wizardStartButton = (TextView)rl.findViewById(config.getIDIdentifier(getActivity(), "wizardStartButton"));
			if (wizardStartButton != null)
			 	wizardStartButton.setOnClickListener(new View.OnClickListener()   
				{
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=es.alrario.finder"));
						startActivity(intent);
						ActivityCompat.finishAfterTransition(getActivity());
					}
				});
			// Unlike the start button, this view is used without a null check, so the layout must
			// provide it.
			TextView wizardNoThanks = (TextView)rl.findViewById(config.getWelcomeNoThanks());
			// OR-ing in the underline flag keeps any paint flags the text already has.
			wizardNoThanks.setPaintFlags(wizardNoThanks.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			wizardNoThanks.setOnClickListener(new View.OnClickListener()   
				{
					@Override
					public void onClick(View v) {
						ActivityCompat.finishAfterTransition(getActivity());
					}
				});
			ViewCompat.setTransitionName(rl, SPLASH_TO_ALRARIO_ANIMATION);
        }
        else {
        	ActivityCompat.finishAfterTransition(getActivity());
        }
	}

	public SplashToAlrario getActivity() {
		return this;
	}
}
