/*
 * Shows one banner per pager page. create stores the page number in the arguments and sets the
 * activity and banner list on the instance. onCreate reads the page back, and onCreateView uses it
 * as an index into the list. It loads that banner's image with Picasso and, for linkable banners,
 * reveals a plus marker and makes the whole page clickable. With no banners it shows a fallback
 * drawable instead.
 */
package es.alrario.clases.utils;

import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import es.alrario.clases.dataBase.Banner;
import es.alrario.clases.main.FinderActivity;
import es.alrario.clases.structElems.BannerPlus;
import es.alrario.config.AlrarioConfig;

import java.util.ArrayList;

/**
 * Clase BannerSlideFragment.
 * Parecida a WizardSlideFragment, en este caso se trata de los Fragment asociados a Banners, por lo que poco a poco serán añadidos a un ArrayList,
 * para ser mostrados en la parte superior de la ventana principal.
 *
 */
public class BannerSlideFragment extends Fragment {

    /**
     * Key under which create stores the page number and onCreate reads it back.
     */
    public static final String ARG_PAGE = "page";
    private int mPageNumber;
    private FinderActivity mainActivity;
    private AlrarioConfig config;
    /**
     * Starts empty, so unless setBanners replaces it, onCreateView shows the fallback drawable.
     */
    private ArrayList<Banner> banners = new ArrayList<Banner>();

    /** Constructor */
    public BannerSlideFragment() {
        config = AlrarioConfig.getSharedConfig();
    }

    @UiThread
    public static BannerSlideFragment create(int pageNumber, FinderActivity mainActivity, ArrayList<Banner> banners) {
        BannerSlideFragment fragment = new BannerSlideFragment();
        // Only the page number goes into the arguments Bundle; the activity and banners are plain
        // fields set here.
        fragment.setMainActivity(mainActivity);
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        fragment.setBanners(banners);
        return fragment;
    }

    @UiThread
    public void setMainActivity(FinderActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @UiThread
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the page index is ready when the image is chosen.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @UiThread
    public void setBanners(ArrayList<Banner> banners) {
        this.banners = banners;
    }

    @UiThread
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = null;
        try {
            // An OutOfMemoryError leaves rootView null, which skips the image step and returns no
            // view.
            rootView = (ViewGroup) inflater.inflate(config.getBannerLayout(), container, false);
        }
        catch(OutOfMemoryError er) { }

        // Se pone la imagen
        try {
            if (rootView != null) {
                ImageView image = (ImageView) rootView.findViewById(config.getBannerImage());
                if (banners.size() > 0) {
                    // The page number indexes the list directly; for example, page 2 shows the
                    // third banner, so it must be below banners.size().
                    final Banner actualBanner = banners.get(mPageNumber);
                    Picasso.with(image.getContext()).load(actualBanner.getImage()).noFade().noPlaceholder().into(image);
                    BannerPlus plusLayout = (BannerPlus) rootView.findViewById(config.getBannerPlusLayout());
                    // The marker is hidden first and becomes visible only for linkable banners.
                    plusLayout.setVisibility(View.INVISIBLE);
                    if (actualBanner.isLinkable()) {
                        plusLayout.setVisibility(View.VISIBLE);
                        // The whole page, not just the image, passes clicks to the banner's
                        // clickAction together with the activity.
                        rootView.setOnClickListener(new View.OnClickListener() {
                            @UiThread
                            @Override
                            public void onClick(View v) {
                                actualBanner.clickAction(mainActivity, v);
                            }
                        });
                    }
                }
                else {
                    // The fallback image is looked up by resource name when the list is empty.
                    image.setImageResource(config.getDrawableIdentifier(getActivity(), "imatge_banner"));
                }
            }
        }
        catch(OutOfMemoryError er) { }
        return rootView;
    }

    @UiThread
    public int getPageNumber() {
        return mPageNumber;
    }
}
