/*
 * Shows establishment results in a RecyclerView that the search box filters and that can be
 * ordered alphabetically or by distance. What a row click does depends on the int "origin" extra
 * of finderIntent. With 0 or 2, the row is saved as the user's place and the screen closes. With
 * 1, the row is recorded as a last search and its page opens in ChildActivity with a
 * shared-element transition. Swipe-to-refresh starts JSONUpdateMunicipalities with the last
 * location, and onEstablimentUpdate then reapplies the saved filter text and sort order. A search
 * intent delivered to the running activity switches the origin to 1 and applies its query.
 */
package es.alrario.clases.main;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.alrario.clases.dataBase.Establiment;
import es.alrario.clases.structElems.MyCustomProgressDialog;
import es.alrario.clases.utils.EstablimentsViewAdapter;
import es.alrario.clases.utils.JSONUpdateMunicipalities;
import es.alrario.clases.utils.RecyclerItemClickListener;

import java.util.ArrayList;

public class FinderResultsActivity extends FinderActivity {

    /**
     * Refers to this activity so that inner classes can pass it to the adapter and the transition
     * call.
     */
    private FinderResultsActivity selfActivity;

    // Ordena la llista per distancia o az
    private Boolean azSorted = true;

    // Guardem una copia del filtre per tornar-lo a aplicar
    private String filterTxt = "";
    private SearchView searchView = null;

    // El RecyclerView sera global pk sera el que farem filtrar segons la query del search
    private RecyclerView                mRecyclerView;
    private LinearLayoutManager         mLayoutManager;
    private EstablimentsViewAdapter     mAdapter;

    public static final String FINDER_RESULTS_TOOLBAR_SEARCH = "finder:toolbar:search";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Point size = getScreenSize();
        int initialWidth = size.x;
        int finalWidth = size.x;

        // Side padding is 3/45 of the screen width, truncated by integer division; e.g. a width of
        // 1080 px gives 72 px on each side.
        final int initialPadding = (initialWidth * 3) / 45;
        final int finalPadding = (finalWidth * 2) / 45;

        setAlrarioListener(this);
        super.onCreate(savedInstanceState);

        setContentView(alrarioConfig.getFinderResultsLayout());
        setupDrawerAndToolbar();

        final FinderActivity activity = this;
        setupRefreshLayout(new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            refreshAction(activity);
          }
        });

        // must be defined by onCreate activity instance
        selfActivity = this;

        mRecyclerView = (RecyclerView) findViewById(alrarioConfig.getResultRecycler());
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // The adapter starts with a null list here.
        mAdapter = new EstablimentsViewAdapter(selfActivity, null, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setPadding(initialPadding, 0, initialPadding, 0);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
          @Override
          public void onItemClick(View view, int position) {

            // A banda de determinar la id per recuperar el element
            // necesitare especificar de quin origen venim...
            Establiment estClick = mAdapter.getItemAt(position);

            // Read from finderIntent, which handleIntent replaces on every new intent; a missing
            // extra gives 0.
            switch (finderIntent.getIntExtra("origin", 0)) {
              case 0:
                // Origins 0 and 2 behave the same: the row is stored as the user's place, and the
                // screen closes with its transition.
                sharedPreference.addYourPlace(estClick);
                alrarioConfig.saveMine(getApplication(), estClick);

                ActivityCompat.finishAfterTransition(getActivity());

                break;
              case 1:
                // Origin 1 opens the establishment's page, using its name as the title of the
                // child screen.
                Intent childIntent = new Intent(getActivity(), ChildActivity.class);
                childIntent.putExtra("url", estClick.getUrl());
                childIntent.putExtra("title", estClick.getName());
                sharedPreference.addLastSearch(estClick);
                alrarioConfig.saveAppClick(getApplication(), estClick);

                // The clicked row view becomes the shared element, under the name ChildActivity
                // gives its body view.
                initTransitionToFinderResult(view, childIntent);

                break;
              case 2:
                sharedPreference.addYourPlace(estClick);
                alrarioConfig.saveMine(getApplication(), estClick);

                ActivityCompat.finishAfterTransition(getActivity());

                break;
              default:
                // Comportament per defecte que es no fer res
                break;
            }
          }

          @Override
          public void onItemLongClick(View view, int position) {
          }
        }));

    }

    public void refreshAction(FinderActivity finder) {
        // lastLocation may be null here; it is passed along as is.
        JSONUpdateMunicipalities updateTask = new JSONUpdateMunicipalities(finder, lastLocation);

        // Startejo en segon pla les actualitzaciones
        updateTask.execute("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean return_value;

        // The search and sort menu is inflated only while the drawer is closed; otherwise the
        // parent builds the menu.
        if (!isDrawerOpen()) {
            getMenuInflater().inflate(alrarioConfig.getFinderMenu(), menu);

            // Associate searchable configuration with the SearchView
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            // Define the listener
            searchView = (SearchView) menu.findItem(alrarioConfig.getSearchAction()).getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every keystroke filters the list and stores the text, so that
                    // onEstablimentUpdate can reapply it.
                    filterTxt = newText;
                    mAdapter.filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false lets SearchView run its default submit, which with the
                    // searchable info set below sends an ACTION_SEARCH intent that arrives in
                    // onNewIntent.
                    return false;
                }
            });
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setIconifiedByDefault(false);
            searchView.setFocusable(true);
            searchView.requestFocus();

            changeSearchViewTextColor(searchView);

            // Este es el evento que se ejecuta al pinchar en el item de ordenar
            MenuItem action_sort = menu.findItem(alrarioConfig.getSortAction());
            changeSortIcon(action_sort);
            action_sort.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Nomes es pot ordenar per distancia si tenim localitzacio
                    if ((lastLocation != null || !azSorted)) {
                        azSorted = !azSorted;
                        changeSortIcon(item);

                        mAdapter.sort(!azSorted);
                    }

                    // Returning false leaves the click to the menu's normal handling as well.
                    return false;
                }
            });

            ViewCompat.setTransitionName(searchView, FINDER_RESULTS_TOOLBAR_SEARCH);

            return_value = true;
        } else
            return_value = super.onCreateOptionsMenu(menu);

        return return_value;
    }

    private void changeSortIcon(MenuItem item) {
        // Shows the my-location drawable while the list is alphabetical, and the A-Z drawable
        // otherwise.
        if (azSorted)
            item.setIcon(alrarioConfig.getMyLocationDrawable());
        else
            item.setIcon(alrarioConfig.getAZSortDrawable());
    }

    // traverse through the view hierarchy, finding all the editable fields and changing the text color on them:
    private void changeSearchViewTextColor(View view) {
        // Walks the view tree depth-first: each TextView found is recolored and ends that branch,
        // and each ViewGroup is searched child by child.
        if (view != null) {
            if (view instanceof TextView) {
                TextView tv = (TextView)view;
                tv.setTextColor(getResources().getColor(alrarioConfig.getPrimaryDarkColor()));
                tv.setHintTextColor(getResources().getColor(alrarioConfig.getTextHintColor()));
                return;
            }
            else if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)view;
                for (int i=0; i<vg.getChildCount(); i++) {
                    changeSearchViewTextColor(vg.getChildAt(i));
                }
            }
        }
    }

    // Per refrescar
    @Override
    public void onEstablimentUpdate(ArrayList<Establiment> establiments)
    {
        // Tornem a aplicar el filtre i l'ordre actuals
        if (mAdapter != null)
        {
            // Applies the saved filter text first and then the current sort order, so the
            // refreshed list looks as it did before.
            mAdapter.filter(filterTxt);
            mAdapter.sort(!azSorted);
        }
    }

    private void initTransitionToFinderResult(View sharedView, Intent launchChild) {
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(selfActivity, new Pair<View, String>(sharedView, ChildActivity.CHILDREN_ANIMATION));
        ActivityCompat.startActivity(selfActivity, launchChild, options.toBundle());
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return this one, not the intent
        // that started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        // The options menu must already exist, because searchView is set only in
        // onCreateOptionsMenu. Origin 1 makes later clicks open ChildActivity.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            intent.putExtra("origin", 1);

            String query = intent.getStringExtra(SearchManager.QUERY);

            //use the query to search your data somehow
            searchView.setQuery(query, false);
            mAdapter.getFilter().filter(query);
        }

        // finderIntent is replaced for every new intent, including intents that are not searches.
        finderIntent = intent;
    }

    /**
     * Builds a new adapter from getEstabliments off the UI thread and attaches it on the UI
     * thread, while a progress dialog is showing.
     */
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //create a progress dialog
            mProgressDialog = MyCustomProgressDialog.ctor(getActivity());
            //show progress dialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Lo creo de cabo y si ya hay uno lo reemplazo
            mAdapter = new EstablimentsViewAdapter(selfActivity, getEstabliments(), mRecyclerView);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Attaching the adapter happens here, on the UI thread, after the background build has
            // finished.
            mRecyclerView.setAdapter(mAdapter);

            //dismiss the progress dialog
            mProgressDialog.dismiss();
        }
    }

    /**
     * Loads the establishment list in the background and hands the result only to the base
     * onPostExecute.
     */
    private class RefreshBackgroundTask extends AsyncTask<Void, Void, ArrayList<Establiment> > {
        static final int DURACION = 3 * 1000;

        @Override
        protected ArrayList<Establiment> doInBackground(Void... params) {
            return getEstabliments();
        }

        @Override
        protected void onPostExecute(ArrayList<Establiment> result)
        {
            super.onPostExecute(result);
        }
    }
}
