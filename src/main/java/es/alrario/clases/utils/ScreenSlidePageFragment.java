package es.alrario.clases.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.alrario.clases.dataBase.AppConfig;
import es.alrario.clases.main.FinderActivity;
import es.alrario.clases.structElems.WizardPage;
import es.alrario.config.AlrarioConfig;

import java.util.HashMap;

//clase tipo fragment utilizada para crear nuestro gestor (un swype de bienvenida) basado en fragments
//Cada slide del swype es un fragment que creamos con el ScreenSlidePageFragment
public class ScreenSlidePageFragment extends Fragment
{
    //Clave del argumento con el que se pasa al fragment el número de página
    public static final String ARG_PAGE = "page";
    //int que vamos a usar para saber si es el fragment 0 o superior
    private int mPageNumber;
    //Creamos el objeto config de NuestraConfiguración
    private AlrarioConfig config = AlrarioConfig.getSharedConfig();
    //instanciamos el objeto config del propio Main
    private AppConfig appConfig;

    /**
     * Both this and mainActivity are plain fields, not arguments. If the system recreates the
     * fragment, only the page number comes back.
     */
    private WizardPage wizardPage = null;
    private FinderActivity mainActivity;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static ScreenSlidePageFragment create(int pageNumber, WizardPage actualWizardPage, FinderActivity mainActivity)
    {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        fragment.setMainActivity(mainActivity); //le pasamos al propio fragment cuál es el mainActivity
        fragment.setWizardPage(actualWizardPage);
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args); // le pasamos al fragment el número de pagina de forma directa
        return fragment;
    }

    /**
     * Without a wizard page, onCreateView builds the built-in generic slides.
     */
    public static ScreenSlidePageFragment create(int pageNumber, FinderActivity mainActivity)
    {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        fragment.setMainActivity(mainActivity); //le pasamos al propio fragment cuál es el mainActivity
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args); // le pasamos al fragment el número de pagina de forma directa
        return fragment;
    }

    public void setWizardPage(WizardPage actualWizard)
    {
        this.wizardPage = actualWizard;
    }

    //Método en que le seteamos al fragment el mainActivity (instancia de nuestro Main). Es para tener una referencia directa desde el fragment
    public void setMainActivity(FinderActivity mainActivity)
    {
        // mainActivity must not be null. appConfig is read from it once, here.
        this.mainActivity = mainActivity;
        appConfig = this.mainActivity.getAppConfig();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Requires the arguments set by create(); a fragment built another way has none and fails
        // here.
        super.onCreate(savedInstanceState);
        //Indicamos mPageNumber a la página que se la haya pasado al fragment mediante el SetArguments
        mPageNumber = getArguments().getInt(ARG_PAGE);
        //Si el sistema ha recreado el fragment, solo vuelve el número de página: el mainActivity es la actividad que lo aloja
        if (mainActivity == null)
            setMainActivity((FinderActivity) getActivity());
    }

    //Método para controlar cada vez que se carga una página del swype. Saltará una vez por cada "deslizamiento" que se produzca en la zona de bienvenida
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //instanciamos un grupo de vistas del fragment que contendrá el layout que se externaliza
        ViewGroup rootView = null;

        try
        {
            // An OutOfMemoryError inside this block leaves rootView as far as it got, possibly
            // null. A null rootView skips the image step and is returned as is.
            rootView = (ViewGroup) inflater.inflate(config.getWelcomeLayout(), container, false);

            //recuperamos el color de fondo configurado
            if (appConfig != null)
            {
                HashMap<String, String> colors = appConfig.getColors();

                //obtenemos el color de fondo y lo seteamos a la cardView
                if (colors != null && colors.containsKey("background") && !colors.get("background").isEmpty())
                {
                    // The background colour is stored as hex without '#', e.g. "FF8800" is parsed
                    // as "#FF8800".
                    CardView welcomeSlideCard = (CardView) rootView.findViewById(config.getWelcomeCard());
                    if (welcomeSlideCard != null)
                        welcomeSlideCard.setBackgroundColor(Color.parseColor("#" + colors.get("background")));
                }
            }

            // On the wizard path, rootView is replaced by whatever paint returns.
            if (wizardPage == null) //si el wizardPage no ha sido seteado con una propiedad de tipo "WizardPage.java" entonces
                rootView = initGenericView(rootView); //inicializamos la vista de forma Genérica
            else
                rootView = initWizardPages(rootView);
        }
        catch (OutOfMemoryError e)
        {
        }

        if (getResources() != null && rootView != null)
        {
            //obtenemos la imageView donde se va a mostrar la imagen de la pantalla
            ImageView welcomeImage = (ImageView) rootView.findViewById(config.getImageWelcome());
            try
            {
                //La ID del resource que tomaremos es "pantallaX" donde X es el número de pagina empezando por 1
                int pantalla = getResources().getIdentifier("pantalla" + (mPageNumber + 1), "drawable", getActivity().getPackageName());
                if (pantalla > 0)
                    welcomeImage.setImageResource(pantalla);
            }
            catch (OutOfMemoryError e)
            {
            }
        }
        return rootView;
    }

    public ViewGroup initWizardPages(ViewGroup rootView)
    {
        ViewGroup generalRoot = null;

        if (wizardPage != null)
            generalRoot = wizardPage.paint(rootView);

        return generalRoot;
    }

    public ViewGroup initGenericView(ViewGroup rootView)
    {
        ViewGroup includedView = null;
        // Only the first two pages have generic content. For any other page, nothing is made
        // visible and the bare layout is returned.
        switch (mPageNumber + 1)
        {
            case 1: //Pagina0: Pantalla de Bienvenida al usuario a Alrario
                if (getResources() != null)
                {
                    includedView = (ViewGroup) rootView.findViewById(config.getFirstSlideContent()); //obtenemos el View Group Slide0 donde se albergará todo el contenido

                    //En la pantalla 0 precargaremos directamente el boton para pasar a la pantalla 1.
                    RelativeLayout welcomeRelative = (RelativeLayout) rootView.findViewById(config.getWelcomeRelative()); //mantenemos un RelativeLayout para posicionar correctamente el botón

                    ImageView imgView = mainActivity.getNextWizardButton(); //insertamos el botón desde una imageView que nos da el main
                    // addView throws if the view already has a parent, so getNextWizardButton must
                    // hand out a view not attached elsewhere.
                    welcomeRelative.addView(imgView); //incorporamos la imageView next_wizard al relativeLayout
                    //configuramos el onclick del botón
                    imgView.setOnClickListener(new View.OnClickListener()
                    {
                        //Cuando sea pulsado el Next, provocaremos directamente un swype a la pantalla2.
                        @Override
                        public void onClick(View v)
                        {
                            config.changeWizardPage(mainActivity, 2);
                        }
                    });
                }
                break;
            case 2: //Pagina1: Pantalla de selección de Localidad para el usuario
                includedView = (ViewGroup) rootView.findViewById(config.getSecondSlideContent()); //obtenemos el View Group Slide1
                //ponemos el onclick para que se pueda seleccionar el pueblo
                TextView welcomeSelectTown = (TextView) includedView.findViewById(config.getWelcomeSelectTown());
                welcomeSelectTown.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Both links run setWelcome and then initFinder. Only this one goes on to
                        // startYourPlace with the tapped view.
                        config.setWelcome(mainActivity);
                        config.initFinder(mainActivity);
                        config.startYourPlace(mainActivity, v);
                    }
                });

                //mostramos un texto "no gracias" subrayado por si el usuario prefiere seleccionar el pueblo más adelante
                TextView welcomeNoThanks = (TextView) includedView.findViewById(config.getWelcomeNoThanks());
                // The OR keeps the existing paint flags and only adds underlining.
                welcomeNoThanks.setPaintFlags(welcomeNoThanks.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                welcomeNoThanks.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        config.setWelcome(mainActivity);
                        config.initFinder(mainActivity);
                    }
                });
                break;
        }

        //Solo entonces mostramos el slide en concreto.
        //Esto lo hacemos asi, para que una vez inflado el Layout completo no den conflictos el startYourPlace/nextPage
        if(includedView != null)
            includedView.setVisibility(View.VISIBLE);

        return rootView;
    }

    //Método para retornar los datos almacenados de número de página
    public int getPageNumber()
    {
        return mPageNumber;
    }
}
