package es.alrario.clases.structElems;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.UiThread;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.alrario.clases.main.FinderActivity;
import es.alrario.config.AlrarioConfig;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Clase WizardPage.
 * Cada una de las pantallas que se muestran durante el Wizard (la primera ejecución).
 *
 */
public class WizardPage {

    /** Máximas páginas totales */
    public static int MAX_PAGES = 0;
    /** Contexto de la aplicación */
    private FinderActivity context;
    /** Título de la página */
    private String mTitol;
    /** Número de página */
    private int pageNumber;
    /** Layout utilizado por defecto si no se especifica una resource concreta la DC */
    private int layout;
    /** Textos de la página */
    private ArrayList<String> texts = new ArrayList<>();
    /** Vista de texto a añadir */
    private int actualTextView = 0;
    /** Callback utilizado en las páginas de configuración */
    private Callable<Integer> callBack;
    /** Instancia de la configuración */
    private AlrarioConfig config;

    /**
     * Constructor.
     * @param context       : Contexto de la aplicación.
     * @param title         : Título de la página.
     * */
    @UiThread
    public WizardPage(FinderActivity context, String title) {
        initWizard(context, title, 0, 0);
    }

    /**
     * Constructor.
     * @param context       : Contexto de la aplicación.
     * @param title         : Título de la página.
     * @param page          : Número de página.
     * @param layoutRes     : Resource del DC que debe representar a la página.
     * */
    @UiThread
    public WizardPage(FinderActivity context, String title, int page, int layoutRes) {
        initWizard(context, title, page, layoutRes);
    }

    /**
     * Inicializa el objeto.
     * @param context       : Contexto de la aplicación.
     * @param title         : Título de la página.
     * @param page          : Número de página.
     * @param layoutRes     : Resource del DC que debe representar a la página.
     * */
    @UiThread
    private void initWizard(FinderActivity context, String title, int page, int layoutRes) {
        this.context = context;
        this.mTitol = title;
        this.pageNumber = page;
        this.layout = layoutRes;
        // This only raises MAX_PAGES, never lowers it, and the field is static, so it tracks the
        // highest page number built across all instances. The one-argument constructor passes 0
        // and leaves it unchanged. paint uses it to decide which page is the last one.
        MAX_PAGES = (page <= MAX_PAGES)?MAX_PAGES:page;
        config = AlrarioConfig.getSharedConfig();
    }

    /**
     * Obtiene el número de página.
     * @return Devuelve el número de página.
     * */
    @UiThread
    public int getPage() {
        return this.pageNumber;
    }

    /**
     * Como ya se ha dicho en el constructor, en esta ocasión se puede especificar el DC que debe representar el WizardPage, en lugar de utilizar el
     * definido por defecto.
     * @param layoutRes     : Resource del DC que debe representar a la página.
     * */
    @UiThread
    public void setLayout(int layoutRes) {
        this.layout = layoutRes;
    }

    /**
     * Obtiene el layout resource del DC de la página.
     * @return Devuelve el layout resource del DC
     * */
    @UiThread
    public int getLayout() {
        return (layout > 0)?layout:0;
    }

    /**
     * Por si, por ejemplo, se quiere asociar un callback a las páginas de configuración.
     * @param callBack      : Callback que se quiere asignar.
     * */
    @UiThread
    public void setCallBack(Callable<Integer> callBack) {
        this.callBack = callBack;
    }

    /**
     * Permite asignar un nuevo texto a mostrar.
     * @param text          : Texto que se añadirá.
     * */
    @UiThread
    public void addText(String text) {
        texts.add(text);
    }

    /**
     * Pinta el DC que representa al WizardPage.
     * @param rootView      : ViewGroup donde se enganchará la vista (DC).
     * @return Devuelve la referencia al ViewGroup que se proporcionó como parámetro.
     * */
    @UiThread
    public ViewGroup paint(ViewGroup rootView) {

        // Obtiene el ViewGroup (el <include)
        ViewGroup includedView = (ViewGroup) rootView.findViewById(
                config.getIDIdentifier(context, "wizardSlide"+String.valueOf(getPage())));

        // Si no estamos en la página final se muestra un botón para recorrer las páginas hacia adelante, si estamos en la página final se deja otro
        // botón para poder finalizar el Wizard.
        if(getPage() < MAX_PAGES) {
            // Every paint call adds the ImageView returned by getNextWizardButton to
            // welcomeRelative.
            RelativeLayout welcomeRelative = (RelativeLayout) rootView.findViewById(config.getWelcomeRelative());
            ImageView imgView = context.getNextWizardButton();
            welcomeRelative.addView(imgView);

            imgView.setOnClickListener(new View.OnClickListener() {

                @UiThread
                @Override
                public void onClick(View v) {
                    // Inside the anonymous listener, this is the listener itself, so getWizard()
                    // is used to reach the page's own number.
                    config.changeWizardPage(context, getWizard().getPage());
                }
            });
        }
        else if (getPage() == MAX_PAGES && includedView != null) {
            // The start button is looked up inside the included slide. A slide layout without it
            // gets no finishing listener.
            TextView wizardStartButton = (TextView) includedView.findViewById(config.getIDIdentifier(context, "wizardStartButton"));
            if (wizardStartButton != null) {
                wizardStartButton.setOnClickListener(new View.OnClickListener() {

                    @UiThread
                    @Override
                    public void onClick(View view) {
                        config.setWelcome(context);
                        config.initFinder(context);
                    }
                });
            }
        }

        // Ahora solo queda añadir (si es preciso) los textos
        if(includedView != null) {
            // The text counter is 1-based and is shared by the recursive initTextViews calls.
            // Resetting it here makes every paint start again from the first entry of texts.
            actualTextView = 1;
            initTextViews(includedView);
        }
        return rootView;
    }

    /**
     * Inicializa los TextViews asociados a un ViewGroup.
     * @param group         : ViewGroup del cual inicializaremos los TextViews asociados.
     * */
    public void initTextViews(ViewGroup group) {
        Point size = getScreenSize();
        int width = size.x;

        // El texto de arriba se coloca solo
        int padding = (width * 6) / 45;

        // Nested LinearLayouts are also made visible as the recursion reaches them.
        group.setVisibility(View.VISIBLE);
        // Children are walked in order, and LinearLayout children are entered depth-first, so
        // texts are matched to TextViews in layout order. TextViews inside other ViewGroup types
        // are skipped.
        for(int i = 0; i < group.getChildCount(); i++) {
            if(group.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) group.getChildAt(i);
                // Only the first TextView found gets the top padding width*6/45, e.g. 144 px at
                // width 1080. Its left, right and bottom padding are kept.
                if(actualTextView == 1)
                    textView.setPadding(textView.getPaddingLeft(), padding, textView.getPaddingRight(), textView.getPaddingBottom());
                // When there is no entry for this TextView, or the entry is empty, the text
                // defined in the layout stays. The size check keeps the 1-based counter from
                // reading past the list.
                if(texts.size() >= actualTextView && !texts.get(actualTextView - 1).isEmpty())
                    textView.setText(texts.get(actualTextView - 1));
                actualTextView++;
            }
            else if(group.getChildAt(i) instanceof LinearLayout) {
                initTextViews((ViewGroup) group.getChildAt(i));
            }
        }
    }

    /**
     * Returns this so that anonymous inner classes can reach the enclosing page.
     */
    @UiThread
    private WizardPage getWizard() {
        return this;
    }

    /** Devuelve el titulo de la página
     * @return Devuelve el titulo de la página */
    @UiThread
    public String getTitol() {
        return mTitol;
    }

    @UiThread
    @Override
    public String toString() {
        return getTitol();
    }

    /**
     * Obtiene la referencia al tamaño de la pantalla dependiendo del dispositivo.
     * @return Devuelve la referencia al tamaño de la pantalla dependiendo del dispositivo.
     */
    @UiThread
    protected Point getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
}
