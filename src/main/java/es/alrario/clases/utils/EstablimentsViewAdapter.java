package es.alrario.clases.utils;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import es.alrario.clases.dataBase.Establiment;
import es.alrario.clases.main.FinderResultsActivity;
import es.alrario.clases.structElems.Card1x4;
import es.alrario.config.AlrarioConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Clase EstablimentsViewAdapter.
 * Clase que utilizaremos a hora de generar los resultados de establecimientos en la aplicación.
 *
 */
public class EstablimentsViewAdapter extends RecyclerView.Adapter<EstablimentsViewAdapter.DataObjectHolder> implements Filterable {

    /** Filtro para proporcionar la funcionalidad de autocompletar */
    private Filter filter;
    /** TAG que aparecerá en la depuración */
    private static String LOG_TAG = "EstablimentsViewAdapter";
    /** Instancia de FinderResultActivity, que es donde se realiza la búsqueda de establecimientos y de donde obtendremos los resultados */
    private FinderResultsActivity context;
    /** Comunicación con las resources del XML */
    private AlrarioConfig config;
    /** Tamaño actual de la lista */
    private int actualListSize = 5;
    /** Texto que se está filtrando en su caso */
    private String filterTxt = "";
    /** Límite a partir del cual se generarán más resultados */
    private int visibleThreshold = 2;
    /** Término total de elementos en la vista */
    private int totalItemCount;
    /** Última posición visible */
    private int lastVisibleItem;
    /** Para controlar que se podrán solicitar más elementos (true) */
    private boolean loading;
    /** Dataset que contiene los resultados búsqueda y sobre el que se realizarán los filtrados (si así lo solicita el usuario, pues se empieza siendo
     * los más cercanos) */
    private ArrayList<Establiment> mDataset = new ArrayList<>();

    /**
     * Clase DataObjectHolder.
     * Ítem real de nuestra lista.
     *
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder {

        /** TextView con el nombre del establecimiento */
        TextView name;
        /** TextView en caso de ser una oferta con la fecha de finalización de la oferta */
        TextView date;
        /** TextView con la categoría del establecimiento */
        TextView category;
        /** TextView en caso de ser un establecimiento con sede con la distancia donde tiene su sede (respecto al usuario) */
        TextView distance;

        public DataObjectHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Constructor.
     * @param context       : Actividad donde se generará la lista de establecimientos.
     * @param estabLoaded   : Primer contenido.
     * @param mRecyclerView : ReyclerView donde se mostrará la lista.
     * */
    public EstablimentsViewAdapter(final FinderResultsActivity context, ArrayList<Establiment> estabLoaded, RecyclerView mRecyclerView) {
        // With no initial items, the activity's default result set is loaded. Each item gets the
        // activity's last location before being added, and the Establiment objects themselves are
        // changed, not copies.
        if(estabLoaded == null || estabLoaded.size() == 0) {
            estabLoaded = context.getEstabliments();
        }
        for(int i = 0; i < estabLoaded.size(); i++) {
            Establiment est = estabLoaded.get(i);
            est.setLocation(context.getLastLocation());
            mDataset.add(est);
        }
        config = AlrarioConfig.getSharedConfig();
        this.context = context;
        // Scroll paging needs a LinearLayoutManager; with any other manager no listener is added
        // and no further pages load.
        if(mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @UiThread
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Paging starts only once a full first page of 10 items is present.
                    if(mDataset.size() >= 10) {
                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                        // Loads when the last visible row is within visibleThreshold (2) of the
                        // end, e.g. 20 items with row 18 visible gives 20 <= 18 + 2.
                        if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            // loading is cleared before onScrolled returns, so it only blocks
                            // re-entry during this call.
                            loading = true;
                            // Pages hold 10 items: 20 loaded gives actualPage 2 and requests page
                            // 3. A size that is not a multiple of 10, e.g. 27, means the last page
                            // came back short, so nothing more is requested.
                            int actualPage = mDataset.size() / 10;
                            int nextPage = actualPage + 1;
                            int actualMod = mDataset.size() % 10;
                            if(actualMod == 0) {
                                ArrayList<Establiment> toAdd;
                                // The saved filter text keeps later pages within the same filtered
                                // query.
                                if (filterTxt.isEmpty())
                                    toAdd = context.getEstabliments(nextPage, 10);
                                else
                                    toAdd = context.getEstabliments(nextPage, 10, filterTxt);
                                // A null page adds nothing, and the list is still redrawn.
                                if(toAdd != null) {
                                    for (int i = 0; i < toAdd.size(); i++) {
                                        Establiment estScroll = toAdd.get(i);
                                        estScroll.setLocation(context.getLastLocation());
                                        mDataset.add(estScroll);
                                    }
                                }
                            }
                            notifyDataSetChanged();
                            loading = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * Permite modificar la ubicación de donde se calculan las distancias a ciertos establecimientos.
     * @param loc       : Nueva ubicación.
     * */
    public void initLocation(Location loc) {
        // Every item's location is replaced in place; the list is redrawn even when it is empty.
        if(mDataset.size() > 0) {
            for(int i = 0; i < mDataset.size(); i++) {
                Establiment est = mDataset.get(i);
                est.setLocation(loc);
                mDataset.set(i, est);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Obtiene el tipo de ítem.
     * @param position  : Índice del ítem.
     * @return Devuelve el tipo de ítem.
     */
    @UiThread
    @Override
    public int getItemViewType(int position) {
        Establiment establiment = mDataset.get(position);
        // The locale is applied before the type is read, and again on bind. The type must be 0 or
        // 1: onCreateViewHolder inflates nothing for any other value, and the holder then gets a
        // null view.
        establiment.setLocale(context.getResources().getConfiguration().locale);
        return establiment.getType();
    }

    /**
     * Método que crea los View Holders que contendrán los ítems.
     * @param parent    : Ubicación padre de las Vistas.
     * @param viewType  : Tipo de ítem a crear (0, 1,...).
     * @return Devuelve el nuevo ítem.
     */
    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(config.getElem1x4(), parent, false);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(config.getElem1x4Icon(), parent, false);
                break;
        }
        return new DataObjectHolder(view);
    }

    /**
     * Método que mueve los datos de un establecimiento a la vista.
     * @param holder    : Establecimiento a cargar en la vista.
     * @param position  : Posición donde se cargará dicho establecimiento.
     */
    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        // The item view must be a Card1x4, since the casts below require it of both inflated
        // layouts.
        Establiment establiment = mDataset.get(position);
        establiment.setLocale(context.getResources().getConfiguration().locale);

        ((Card1x4)holder.itemView).setMarginAtTop(false);
        ((Card1x4)holder.itemView).setMarginAtBottom(false);
        if(establiment.isHighlight())
            ((Card1x4)holder.itemView).setImage(establiment.getLogo());
        ((Card1x4)holder.itemView).setContent(establiment);
        // Holders are recycled, so both margins are cleared above before the first row gets a top
        // margin and the last row a bottom margin. With a single item, only the top margin is set.
        if(position == 0)
            ((Card1x4)holder.itemView).setMarginAtTop(true);
        else if(position == mDataset.size() - 1)
            ((Card1x4)holder.itemView).setMarginAtBottom(true);
    }

    /**
     * Añade un nuevo ítem a la Vista.
     * @param dataObj       : Establecimiento a añadir.
     * @param index         : Índice donde se colocará el nuevo establecimiento (el índice lo utilizaremos para mostrarle en pantalla).
     */
    @UiThread
    public void addItem(Establiment dataObj, int index) {
        // index must be in 0..size; notifyItemInserted updates just that row.
        mDataset.add(index, dataObj);
        notifyItemInserted(index);
    }

    /**
     * Elimina un ítem de la Vista.
     * @param index         : Índice del ítem a eliminar.
     */
    @UiThread
    public void deleteItem(int index) {
        // index must be in 0..size-1, or remove(int) throws.
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Devuelve el elemento indicado por el índice.
     * @param position      : Índice del elemento a obtener.
     * @return Devuelve el ítem deseado.
     */
    @UiThread
    public Establiment getItemAt(int position) {
        return mDataset.get(position);
    }

    /**
     * Devuelve el tamaño del dataset con el que estamos trabajando.
     * @return Devuelve el tamaño del dataset con el que estamos trabajando.
     */
    @UiThread
    @Override
    public int getItemCount() {
        return (mDataset == null)?0:mDataset.size();
    }

    /**
     * Obtiene el tamaño de la pantalla según el dispositivo.
     * @return Devuelve el tamaño de la pantalla
     */
    protected Point getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Vacía la lista de resultados
     */
    @UiThread
    public void clear() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    /**
     * Devuelve el filtro que se utilizará.
     * @return Devuelve el filtro que se utilizará.
     */
    @Override
    public Filter getFilter() {
        // Built once, from a copy of the dataset at the first call; items loaded or replaced later
        // are not seen by this filter.
        if (filter == null)  {
            filter = new AppFilter<Establiment>(mDataset);
        }
        return filter;

    }

    /**
     * Método de ordenación sin implementación.
     * @param i         : Comparador utilizado para ordenar.
     */
    public void sort(Comparator<? super Establiment> i) {
    }

    /**
     * Método de ordenación. Recarga la primera página de resultados con el criterio indicado.
     * @param locationSort      : Criterio de ordenación que se pasa a la actividad.
     */
    public void sort(boolean locationSort) {
        // Reloads page 1 (10 items) and replaces the list object. With filter text set, the
        // filtered first page replaces the sorted one.
        mDataset.clear();
        mDataset = context.getEstabliments(1, 10, locationSort);
        if(!filterTxt.isEmpty()) {
            mDataset = context.getEstabliments(1, 10, filterTxt);
        }
        notifyDataSetChanged();
    }

    /**
     * Filtra las aparaciones en base al parámetro introducido.
     * @param chars     : Parámetro por el que se filtrará.
     */
    public void filter(String chars) {
        mDataset.clear();
        // The text is kept so that scroll paging asks for more of the same query. chars must not
        // be null, and an empty string means no filter.
        filterTxt = chars;
        if(filterTxt.isEmpty()) {
            mDataset = context.getEstabliments(1, 10);
        }
        else {
            mDataset = context.getEstabliments(1, 10, chars);
        }
        notifyDataSetChanged();
    }

    /**
     * Clase que hereda de Filtro y que permite filtrar los resultados según el dataset serapados.
     * @param <T>   : Colección de elementos a filtrar.
     */
    private class AppFilter<T> extends Filter {

        private ArrayList<T> sourceObjects;

        public AppFilter(List<T> objects) {
            sourceObjects = new ArrayList<T>();
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @UiThread
        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            // Case-insensitive substring match on each item's toString(), using the default
            // locale. An empty constraint returns every source object.
            String filterSeq = chars.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<T> filter = new ArrayList<T>();

                for (T object : sourceObjects) {
                    if (object.toString().toLowerCase().contains(filterSeq))
                        filter.add(object);
                }
                result.count = filter.size();
                result.values = filter;
            } else {
                synchronized (this) {
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<T> filtered = (ArrayList<T>) results.values;
            notifyDataSetChanged();
            // sourceObjects is the filter's own copy, so clear() on the adapter's list does not
            // empty the results. These are then re-added one row at a time.
            clear();
            for (int i = 0, l = filtered.size(); i < l; i++)
                addItem((Establiment)filtered.get(i), i);
        }
    }
}
