/*
 * Displays a web page in the inherited webView, taking the address from the "url" extra and the
 * action bar title from the "title" extra of the launching intent. An "origin" of "notify" with a
 * positive "estID" records that id as a last search. Back closes the drawer first, then steps back
 * through the web history, and only then leaves the screen. Menu items reload the page, go back,
 * or share the page address.
 */
package es.alrario.clases.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.view.MenuItem;
import android.view.View;

public class ChildActivity extends WebActivity {
  public final static String CHILDREN_ANIMATION = "child:animation";

  private String  actionBarTitle  = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent_activity = getIntent();

    // Load url and addeds
    url = intent_activity.getStringExtra("url");
    if (!url.startsWith("http")) {
      url = "http://" + url;
    }
    actionBarTitle = intent_activity.getStringExtra("title");

    if (actionBarTitle != null) {
      if (getSupportActionBar() != null)
        getSupportActionBar().setTitle(actionBarTitle);
    }

    webView.loadUrl(url);
    setProgressMargin();

    // En cas que el intent hagi arribat amb dades afegides
    // ja no hi ha altra que tractar-les
    String extra_info = intent_activity.getStringExtra("origin");
    if (extra_info != null) {
      switch (extra_info) {
        case "notify":
          // estID defaults to 0 and is recorded only when it is positive.
          int estabID = intent_activity.getIntExtra("estID", 0);
          if (estabID > 0)
            sharedPreference.addLastSearch(estabID);
          break;
        default:
          break;
      }
    }

    View relViewBody = findViewById(alrarioConfig.getMainRelative());
    // This name is the one FinderResultsActivity gives the clicked list row, so the shared-element
    // animation ends on this view.
    ViewCompat.setTransitionName(relViewBody, CHILDREN_ANIMATION);
  }

  @Override
  public void onBackPressed() {
    if (isDrawerOpen())
      mDrawerLayout.closeDrawers();
    else {
      if (webView.canGoBack())
        webView.goBack();
      else
        super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // si el botó (accions) de la barra d'accions ha estat clickat/premut
    // Handle action bar actions click
    boolean return_value = true;

    final int id = item.getItemId();
    switch (id) {
      // Normal behaviour
      case android.R.id.home:
        // The up button finishes the activity with the reverse of the entry transition rather than
        // a plain finish.
        ActivityCompat.finishAfterTransition(getActivity());
        break;

      default:
        if (id == alrarioConfig.getWebRefresh())
        {
          webView.stopLoading();
          webView.reload();
        } else if (id == alrarioConfig.getBottomRefresh())
        {
          webView.stopLoading();
          // After stopLoading, the page is reloaded only when there is no progress view or it is
          // hidden.
          if ((progress == null) || progress.getVisibility() == View.GONE)
            webView.reload();
        } else if (id == alrarioConfig.getBottomBack())
        {
          if (webView.canGoBack()) {
            webView.goBack();
          }
        } else if (id == alrarioConfig.getBottomShare())
        {
          if (!url.isEmpty()) {
            // Sharing happens only for addresses containing "?app=1", and that marker is removed
            // first; e.g. "host/page?app=1" is shared as "host/page".
            if (url.contains("?app=1")) {
              startActivity(Intent.createChooser(createShareIntent(url.replace("?app=1", "")), getResources().getString(alrarioConfig.getStringIdentifier(this, "share")) + "..."));
            }
          }
        } else // return the super method
          return_value = super.onOptionsItemSelected(item);

        break;
    }

    return return_value;
  }

}
