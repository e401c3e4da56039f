/*
 * Shows a single office image, loaded over the network with Glide, with a progress bar until the
 * load ends. newInstance stores the office id and image name as arguments, and onCreate reads them
 * back. onCreateView inflates the layout and keeps the progress bar. onViewCreated builds the
 * image address from a fixed base path, the office id and the image name, passes it through
 * CoreConfig.bankUrl, and starts the load into the layout's image view.
 */
package ru.raltenor.maps.ux.geopoints.office;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ru.raltenor.core.CoreConfig;
import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.fragment.MenuFragment;

public class OfficeImageFragment extends MenuFragment {

    private static final String tag = OfficeImageFragment.class.getSimpleName();

    private String officeId;
    private ProgressBar progressBar;
    private LinearLayout imageBlock;

    private String imageName;

    public static OfficeImageFragment newInstance(String officeId, String imageName) {
        OfficeImageFragment fragment = new OfficeImageFragment();

        Bundle args = new Bundle();

        args.putString("extra_office_id", officeId);
        args.putString("extra_image", imageName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Each value is read only when its key is present, so a missing key leaves that field
        // null.
        if (args != null) {
            if (args.containsKey("extra_office_id")) {
                this.officeId = args.getString("extra_office_id");
            }
            if (args.containsKey("extra_image")) {
                this.imageName = args.getString("extra_image");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(MapResources.layout.raltenor_maps_fragment_officeimages, container, false);

        imageBlock = contentView.findViewById(MapResources.id.ll_imageBlock);
        progressBar = contentView.findViewById(MapResources.id.pb_loadingImages);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = view.findViewById(MapResources.id.imageView);

        // Example: office id "42" and image "front.jpg" append "42/front.jpg" to the base path
        // before CoreConfig.bankUrl is applied.
        String url = CoreConfig.bankUrl("https://www.bank.example/clbMobile/images/offices/" + officeId + "/" + imageName);
        // The request is tied to the activity rather than to this fragment, so its callbacks can
        // arrive after this page has been removed from the pager.
        Glide.with(getActivity())
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        hideProgress();
                        // Returning false lets Glide go on with its normal failure handling once
                        // the progress bar is hidden.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        hideProgress();
                        // Returning false lets Glide put the drawable into the image view itself.
                        return false;
                    }

                    void hideProgress() {
                        // Views are only touched while the fragment is still attached, because the
                        // load may finish after the page has left the screen.
                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                })
                .into(imageView);

    }

}
