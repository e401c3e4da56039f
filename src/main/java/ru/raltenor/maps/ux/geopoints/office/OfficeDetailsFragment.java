/*
 * Shows the details of one office and keeps them in step with two presenters. onCreate rebuilds
 * the arguments from the nested "extra_parms" bundle, and createContentView caches every view.
 * onViewCreated then either rebinds a point and service list kept from an earlier view or asks
 * OfficeDetailsPresenter for the office and its status. When a point arrives, it is stored in
 * args.geoPoint, the bind methods fill the name, work time, distance, photos, status and rates,
 * and OfficeServicesPresenter is asked for the service list. The options menu's route item and
 * photo clicks are passed to the RouteHandler set through setRouteHandler.
 */
package ru.raltenor.maps.ux.geopoints.office;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import ru.raltenor.base.fragment.BundleModel;
import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.core.CoreConfig;
import ru.raltenor.maps.R;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.services.responses.geopoints.Rate;
import ru.raltenor.maps.services.responses.geopoints.ServiceLinkJoinServiceItem;
import ru.raltenor.maps.services.responses.geopoints.WorkTime;
import ru.raltenor.maps.ui.ImageToggleButton;
import ru.raltenor.maps.ui.animation.ExpandCollapseAnimation;
import ru.raltenor.maps.ui.results.ServicesResponse;
import ru.raltenor.maps.ux.geopoints.BaseGeoPointSheetFragment;
import ru.raltenor.maps.ux.geopoints.GeoPointsFragment;
import ru.raltenor.util.GsonUtils;
import ru.raltenor.util.LocationUtils;
import ru.raltenor.format.AmountFormat;
import ru.raltenor.format.DateFormats;
import ru.raltenor.prefs.PrefsHelper.ReadOptionsListener;

/**
 * The fragment implements both view interfaces, so the office presenter and the services presenter
 * both call back into this one instance and share its fields.
 */
public class OfficeDetailsFragment extends BaseGeoPointSheetFragment implements OfficeDetailsView, OfficeServicesView {

    @Override
    public Presenter createPresenter() {
        // onViewCreated and onReload cast getPresenter() to OfficeDetailsPresenter, so this must keep
        // returning that type.
        return buildPresenter();
    }

    /**
     * The arguments are nested under "extra_parms". When parms is null the key is missing, and
     * onCreate then leaves args unset.
     */
    public static Fragment newInstance(AtmDetailsArgs parms) {
        OfficeDetailsFragment fragment = new OfficeDetailsFragment();

        Bundle args = new Bundle();
        if (parms != null) {
            args.putBundle("extra_parms", parms.toBundle());
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * onCreate must run before onViewCreated, because every later method reads args. Enabling the
     * options menu is what makes createMenu and prepareMenu run, and pull-to-refresh is turned off
     * for this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        setRefreshEnabled(false);

        if (getArguments() != null) {
            if (getArguments().containsKey("extra_parms")) {
                final Bundle extra = getArguments().getBundle("extra_parms");
                args = BundleModel.create(extra, AtmDetailsArgs.class);
            }
        }
    }

    /**
     * Holds geoPoint and officeId. onGeoPointReceived and onViewCreated overwrite geoPoint, and
     * all bind methods read the point from here rather than from a parameter.
     */
    private AtmDetailsArgs args;
    /**
     * Created on first use by getGson, and shared by the work time, rates and image parsing.
     */
    private Gson gson;

    private LinearLayout ratesProgress;
    private LinearLayout servicesBlock;
    private LinearLayout servicesProgress;
    private LinearLayout servicesList;
    private View servicesDelimiter;

    private LinearLayout statusBlock;
    private TextView statusText;
    private ImageView statusIcon;
    private ProgressBar statusProgress;

    private ImageToggleButton servicesToggle;
    private TextView nameText;
    private TextView addressText;
    private TextView localWorkTimeText;
    private LinearLayout localWorkTimeBlock;
    private LinearLayout workTimeBlock;
    private ProgressBar workTimeProgress;

    private TextView localWorkTime1Text;
    private TextView localWorkTime2Text;
    private TextView localWorkTime3Text;

    private LinearLayout ratesBlock;
    private LinearLayout servicesHeader;

    private View ratesDelimiter;

    private LinearLayout imagesBlock;
    private ProgressBar imagesProgress;
    private LinearLayout imagesList;
    private View imagesDelimiter;

    private TextView row1Col1Text;
    private TextView row1Col2Text;
    private TextView row1Col3Text;

    private TextView row2Col1Text;
    private TextView row2Col2Text;
    private TextView row2Col3Text;

    private TextView mskWorkTime1Text;
    private TextView mskWorkTime2Text;
    private TextView mskWorkTime3Text;

    private View closeButton;
    private TextView distanceText;

    /**
     * Set to true by onGeoPointReceived. updateStatusVisibility shows the status block at once
     * when this is true, and otherwise checks the stored status update time.
     */
    private boolean pointReceived = false;

    /**
     * Starts as a no-op handler, and setRouteHandler swaps a null argument for a new
     * NoOpRouteHandler, so onOptionsItemSelected can call it without a null check.
     */
    private RouteHandler routeHandler = new NoOpRouteHandler();

    /**
     * Built on demand by getServicesPresenter and removed from the base presenter list in
     * onDestroyView.
     */
    private OfficeServicesPresenter servicesPresenter;

    /**
     * The last point from onGeoPointReceived. It lives on the fragment rather than the view, so a
     * recreated view rebinds it in onViewCreated instead of requesting the office again.
     */
    private GeoPoint pendingGeoPoint = null;
    /**
     * The last non-empty service list from showServices, rebound in onViewCreated in the same way
     * as pendingGeoPoint.
     */
    private ServiceLinkJoinServiceItem[] pendingServices = null;
    /**
     * Number of photo views currently built, with -1 for none. For example, three photos leave 3
     * here; a recreated view resets it to -1, so bindImages sees -1 != 3 and fills the new empty
     * list.
     */
    private int imageCount = -1;

    /**
     * Inflates the layout and caches each child view. Every bind method uses these fields without
     * a null check, so they may run only after this has returned.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.raltenor_maps_fragment_office_details, container, false);
        ratesProgress = (LinearLayout) root.findViewById(R.id.ll_progressRates);
        servicesBlock = (LinearLayout) root.findViewById(R.id.ll_perechenUslug);
        servicesProgress = (LinearLayout) root.findViewById(R.id.ll_progressPerechenUslug);
        servicesList = (LinearLayout) root.findViewById(R.id.ll_services);
        servicesDelimiter = root.findViewById(R.id.delimeter_perechenUslug);

        statusBlock = (LinearLayout) root.findViewById(R.id.ll_statusBlock);
        statusText = (TextView) root.findViewById(R.id.tv_status);
        statusIcon = (ImageView) root.findViewById(R.id.iv_status);
        statusProgress = (ProgressBar) root.findViewById(R.id.pb_statusProgress);

        servicesToggle = (ImageToggleButton) root.findViewById(R.id.bt_toggle);
        nameText = (TextView) root.findViewById(R.id.tv_name);
        addressText = (TextView) root.findViewById(R.id.tv_address);
        localWorkTimeText = (TextView) root.findViewById(R.id.tv_mestnoeVremya);
        localWorkTimeBlock = (LinearLayout) root.findViewById(R.id.ll_mestnoeVremya);
        workTimeBlock = (LinearLayout) root.findViewById(R.id.ll_workTimeBlock);
        workTimeProgress = (ProgressBar) root.findViewById(R.id.pb_workTimeProgressBar);

        localWorkTime1Text = (TextView) root.findViewById(R.id.tv_localWorkTime1);
        localWorkTime2Text = (TextView) root.findViewById(R.id.tv_localWorkTime2);
        localWorkTime3Text = (TextView) root.findViewById(R.id.tv_localWorkTime3);

        ratesBlock = (LinearLayout) root.findViewById(R.id.ll_rates);
        servicesHeader = (LinearLayout) root.findViewById(R.id.ll_perechenUslugHeader);

        ratesDelimiter = root.findViewById(R.id.delimiter_rates);

        imagesBlock = (LinearLayout) root.findViewById(R.id.ll_officeImages);
        imagesProgress = (ProgressBar) root.findViewById(R.id.pb_progressOfficeImages);
        imagesList = (LinearLayout) root.findViewById(R.id.ll_officePhotosList);
        imagesDelimiter = root.findViewById(R.id.delimiter_images);

        row1Col1Text = (TextView) root.findViewById(R.id.tv_row1col1);
        row1Col2Text = (TextView) root.findViewById(R.id.tv_row1col2);
        row1Col3Text = (TextView) root.findViewById(R.id.tv_row1col3);

        row2Col1Text = (TextView) root.findViewById(R.id.tv_row2col1);
        row2Col2Text = (TextView) root.findViewById(R.id.tv_row2col2);
        row2Col3Text = (TextView) root.findViewById(R.id.tv_row2col3);

        mskWorkTime1Text = (TextView) root.findViewById(R.id.tv_mskWorkTime1);
        mskWorkTime2Text = (TextView) root.findViewById(R.id.tv_mskWorkTime2);
        mskWorkTime3Text = (TextView) root.findViewById(R.id.tv_mskWorkTime3);

        closeButton = root.findViewById(R.id.ib_fragmentDialogClose);

        distanceText = (TextView) root.findViewById(R.id.tv_geoPointDistance);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(R.string.office);

        view.requestFocus();
        // The close button appears only when a result receiver was passed in. A click sends code
        // 10 with an empty bundle to that receiver.
        if (closeButton != null && args.resultReceiver != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (args.resultReceiver != null) {
                        args.resultReceiver.send(10, Bundle.EMPTY);
                    }
                }
            });

        }

        // Any running animation is cancelled before a new one starts, so two animations never
        // resize servicesList at once. The toggle is flipped first, and the animation is given the
        // negation of its new checked state.
        servicesHeader.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (servicesList.getAnimation() != null) {
                    servicesList.getAnimation().cancel();
                }
                servicesToggle.setChecked(!servicesToggle.isChecked());
                ExpandCollapseAnimation animation = new ExpandCollapseAnimation(servicesList, 250, !servicesToggle.isChecked());

                servicesList.startAnimation(animation);
            }
        });

        // INVISIBLE rather than GONE keeps the block's space while the spinner shows. bindStatus
        // later hides the spinner and decides the block's visibility.
        statusBlock.setVisibility(View.INVISIBLE);
        statusProgress.setVisibility(View.VISIBLE);

        // A point kept from an earlier view is reused. imageCount is reset because the new
        // imagesList is empty even though the photo count has not changed.
        if (pendingGeoPoint != null) {
            args.geoPoint = pendingGeoPoint;
            imageCount = -1;

            bindGeoPoint();
        } else {
            ((OfficeDetailsPresenter) getPresenter()).requestOffice(getOfficeId());
        }

        // A cached service list is rebound directly; otherwise requestOfficeStatus is issued with
        // the same id as the office request.
        if (pendingServices != null) {
            bindServices(pendingServices);
        } else {
            ((OfficeDetailsPresenter) getPresenter()).requestOfficeStatus(getOfficeId());
        }

        // Makes prepareMenu run again, so the route item can reflect whether args.geoPoint now has
        // coordinates.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Null until an office point has been received or passed in through the arguments.
     */
    @Override
    public GeoPoint getDisplayPoint() {
        return args.geoPoint;
    }

    /**
     * A reload refreshes only the office status through the presenter; the office details and
     * service list are not requested again.
     */
    @Override
    public void onReload() {
        super.onReload();

        ((OfficeDetailsPresenter) getPresenter()).requestOfficeStatus(getOfficeId());
    }

    /**
     * Prefers the id of the loaded point and falls back to the id from the arguments. For example,
     * officeId 5 with no point gives 5, and after a point with office_id 7 arrives it gives 7.
     */
    private long getOfficeId() {
        return args.geoPoint != null ? args.geoPoint.office_id : args.officeId;
    }

    /**
     * Does nothing until args.geoPoint is set. bindStatus fills the status block and
     * bindRates fills the rates table.
     */
    private void bindGeoPoint() {
        if (args.geoPoint != null) {
            showGeoPointOnMap(getDisplayPoint());

            bindName(args.geoPoint);
            bindWorkTime(args.geoPoint);

            bindDistance(args.geoPoint);
            bindImages(args.geoPoint);

            bindStatus();
            bindRates();

            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * The address is inserted into the R.string.address_x template, while the label is shown as it
     * is.
     */
    private void bindName(GeoPoint point) {
        nameText.setText(point.label);
        addressText.setText(getString(R.string.address_x, point.getAddress()));
    }

    /**
     * Distance is hidden when there is no last known location or the point lacks a coordinate.
     * Location.distanceBetween writes metres into r[0], which is cut to a whole number, so 1234.7
     * shows as 1234. The colour is chosen by the first matching type check, cashin before atm
     * before office; when none matches, the colour is left unchanged.
     */
    private void bindDistance(GeoPoint point) {
        Location location = LocationUtils.getBestLastLocation(getActivity());
        if (location == null || point.latitude == null || point.longitude == null) {
            distanceText.setVisibility(View.GONE);
        } else {
            float[] r = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), point.latitude, point.longitude, r);
            distanceText.setVisibility(View.VISIBLE);

            distanceText.setText(LocationUtils.formatDistance(getActivity(), ((long) r[0])));
            if (point.isCashin()) {
                distanceText.setTextColor(getResources().getColor(R.color.green));
            } else if (point.isAtm()) {
                distanceText.setTextColor(getResources().getColor(R.color.green_cash));
            } else if (point.isOffice()) {
                distanceText.setTextColor(getResources().getColor(R.color.orange));
            }

        }
    }

    /**
     * workTime holds JSON that is either an array or a single object. Only a string whose first
     * character is '[' is read as an array, and a single object is wrapped in a one-element array,
     * so WorkTimeFormatter always receives an array. The local block shows only for a non-null,
     * non-zero timeShiftInHour and holds the shifted hours. The msk rows always get the unshifted
     * hours, and the spinner is hidden either way.
     */
    private void bindWorkTime(GeoPoint point) {
        if (point != null) {
            if (!TextUtils.isEmpty(point.workTime)) {
                WorkTime[] workTimes;
                if (point.workTime.indexOf("[") == 0) {
                    workTimes = getGson().fromJson(point.workTime, WorkTime[].class);
                } else {
                    workTimes = new WorkTime[]{ getGson().fromJson(point.workTime, WorkTime.class)};
                }

                WorkTimeFormatter formatter = new WorkTimeFormatter(getActivity(), workTimes, point);
                WorkTimeFormatter.WorkTimeText workTimeText = formatter.formatWorkTimes();

                if (point.timeShiftInHour != null && point.timeShiftInHour.intValue() != 0) {
                    localWorkTimeText.setVisibility(View.VISIBLE);
                    localWorkTimeBlock.setVisibility(View.VISIBLE);

                    localWorkTime1Text.setText(workTimeText.dayRanges);
                    localWorkTime2Text.setText(workTimeText.shiftedWorkHours);
                    localWorkTime3Text.setText(workTimeText.shiftedLunchHours);
                } else {
                    localWorkTimeText.setVisibility(View.GONE);
                    localWorkTimeBlock.setVisibility(View.GONE);
                }

                mskWorkTime1Text.setText(workTimeText.dayRanges);
                mskWorkTime2Text.setText(workTimeText.workHours);
                mskWorkTime3Text.setText(workTimeText.lunchHours);

                workTimeBlock.setVisibility(View.VISIBLE);
            } else {
                workTimeBlock.setVisibility(View.GONE);
            }
            workTimeProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the rates table. Row 1 is USD and row 2 is EUR. Column 2 holds the currency-to-RUR
     * rate and column 3 the RUR-to-currency rate. The table appears only when officeRates parses
     * to a non-empty array. All four pairs are looked up; a pair missing from officeRates leaves
     * its cell empty.
     */
    private void bindRates() {
        if (args.geoPoint != null) {
            if (!TextUtils.isEmpty(args.geoPoint.officeRates)) {
                // Gson returns null for the JSON literal null, which is why the result is checked
                // for null as well as for length.
                Rate[] rates = getGson().fromJson(args.geoPoint.officeRates, Rate[].class);
                if (rates != null && rates.length != 0) {
                    ratesProgress.setVisibility(View.GONE);
                    ratesBlock.setVisibility(View.VISIBLE);

                    ratesDelimiter.setVisibility(View.VISIBLE);

                    row1Col1Text.setText("USD");

                    // findRate returns a new Rate instead of null for a missing pair, so rate can
                    // be read here without a check, and its rate value goes to formatAmount as it
                    // is.
                    Rate rate = findRate(rates, "USD", "RUR");
                    row1Col2Text.setText(formatAmount(rate.rate));

                    rate = findRate(rates, "RUR", "USD");
                    row1Col3Text.setText(formatAmount(rate.rate));

                    row2Col1Text.setText("EUR");

                    rate = findRate(rates, "EUR", "RUR");
                    row2Col2Text.setText(formatAmount(rate.rate));

                    rate = findRate(rates, "RUR", "EUR");
                    row2Col3Text.setText(formatAmount(rate.rate));
                } else {
                    ratesBlock.setVisibility(View.GONE);
                    ratesDelimiter.setVisibility(View.GONE);

                    ratesProgress.setVisibility(View.GONE);
                }
            } else {
                ratesBlock.setVisibility(View.GONE);
                ratesDelimiter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * officeImages holds a JSON array of image names. Each name becomes one inflated item view,
     * and that view's click passes the item's position, the whole array and the company name on to
     * the route handler.
     */
    public void bindImages(final GeoPoint point) {
        imagesProgress.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(point.officeImages)) {
            final String[] images = getGson().fromJson(point.officeImages, String[].class);
            if (images != null && images.length > 0) {
                // the list is rebuilt only when the number of images changed
                if (imageCount != images.length) {
                    // Only the count is compared. A different set of photos with the same length
                    // keeps the old views and their old images.
                    imageCount = images.length;

                    imagesList.removeAllViews();

                    int i = 0;
                    for (String image : images) {
                        View view = View.inflate(getActivity(), R.layout.raltenor_maps_list_office_image, null);

                        loadImage(view, point, image);

                        // The loop counter changes on each pass, so each click listener needs its
                        // own final copy of the position.
                        final int index = i;
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click is forwarded only when the route handler also
                                // implements GeoPointsFragment.PointActionListener.
                                // NoOpRouteHandler does not, so with the default handler photo
                                // clicks do nothing.
                                if (isAdded() && routeHandler instanceof GeoPointsFragment.PointActionListener) {
                                    ((GeoPointsFragment.PointActionListener)routeHandler).onImageClick(getOfficeId(), index, images, point.companyName);
                                }
                            }
                        });

                        imagesList.addView(view);
                        i++;
                    }
                }
                // The block is shown even when the existing views were kept, because the earlier
                // call may have run on a view that has since been rebuilt.
                imagesBlock.setVisibility(View.VISIBLE);
                imagesDelimiter.setVisibility(View.VISIBLE);
            } else {
                imagesBlock.setVisibility(View.GONE);
                imagesDelimiter.setVisibility(View.GONE);
            }
        } else {
            imagesBlock.setVisibility(View.GONE);
            imagesDelimiter.setVisibility(View.GONE);
        }
    }

    /**
     * Hides one photo's spinner when its load ends, whether it succeeded or failed. Returning
     * false leaves the rest of the result handling to Glide and the target. The isAdded check
     * avoids touching views after the fragment has been detached.
     */
    private class ImageLoadListener implements RequestListener<Drawable> {

        private final ProgressBar progressBar;

        private ImageLoadListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            hideProgress();

            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            hideProgress();

            return false;
        }

        private void hideProgress() {
            if (isAdded()) {
                if (null != progressBar) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Photos load only for a positive office_id; otherwise the item is left without an image and
     * its spinner keeps its layout default. The URL joins the office id and image name and passes
     * through CoreConfig.bankUrl, and Glide ties the request to the activity.
     */
    private void loadImage(View view, GeoPoint point, String image) {
        if (point.office_id > 0) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.iv_progress);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);

            progressBar.setVisibility(View.VISIBLE);

            String url = CoreConfig.bankUrl("https://www.bank.example/clbMobile/images/offices/" + point.office_id + "/" + image);

            Glide.with(getActivity())
                    .load(url)
                    .listener(new ImageLoadListener(progressBar))
                    .into(imageView);
        }
    }

    /**
     * Used for every rate cell, including null values from a missing pair; AmountFormat.formatRate
     * decides what such a value shows as.
     */
    public String formatAmount(Double amount) {
        return AmountFormat.formatRate(getActivity(), amount);
    }

    /**
     * The spinner is hidden and the block made invisible before anything is filled, so a null
     * officeStatus leaves only an empty, invisible block.
     */
    private void bindStatus() {
        statusProgress.setVisibility(View.GONE);
        statusBlock.setVisibility(View.INVISIBLE);

        if (args.geoPoint.officeStatus != null) {
            String additionalStatusText = null;
            if (args.geoPoint.officeCloseInTime != null) {
                // The close-in value picks a suffix by range: below 10, 10 to 19, 20 to 29, or 30
                // to 59. For example, 25 selects R.string.v_techenie_poly_chasa. Values of 60 and
                // above leave the suffix null, so statuses 1 and 2 fall back to their fixed texts.
                long time = args.geoPoint.officeCloseInTime;
                if (time < 10) {
                    additionalStatusText = getString(R.string.menee_chem_cherez_10_minute);
                } else if (10 <= time && time < 20) {
                    additionalStatusText = getString(R.string.v_techenie_20_minute);
                } else if (20 <= time && time < 30) {
                    additionalStatusText = getString(R.string.v_techenie_poly_chasa);
                } else if (30 <= time && time < 60) {
                    additionalStatusText = getString(R.string.v_techenie_chasa);
                }
            }

            try {
                // 0 means open, 1 and 2 are closing with an optional suffix, and 3 to 6 are closed
                // variants. Any other value leaves the icon and text as they were but still shows
                // the block. An exception while filling skips the VISIBLE call, and
                // updateStatusVisibility still decides the final visibility.
                switch (args.geoPoint.officeStatus) {
                    case 0:
                        statusIcon.setImageResource(R.drawable.ic_work);
                        statusText.setText(R.string.office_otkryt);
                        statusText.setTextColor(getResources().getColor(R.color.green));
                        break;
                    case 1:
                        statusIcon.setImageResource(R.drawable.ic_15_min);
                        if (additionalStatusText != null) {
                            statusText.setText(getString(R.string.office_zakroetsya_na_obed_x, additionalStatusText));
                        } else {
                            statusText.setText(R.string.office_zakroetsya_na_obed_v_techenii_chasa);
                        }
                        statusText.setTextColor(getResources().getColor(R.color.orange));
                        break;
                    case 2:
                        statusIcon.setImageResource(R.drawable.ic_15_min);
                        if (additionalStatusText != null) {
                            statusText.setText(getString(R.string.office_zakroetsya_x, additionalStatusText));
                        } else {
                            statusText.setText(R.string.office_zakroetsya_v_techenii_chasa);
                        }
                        statusText.setTextColor(getResources().getColor(R.color.orange));
                        break;
                    case 3:
                        statusIcon.setImageResource(R.drawable.ic_dont_work);
                        statusText.setText(R.string.office_zakryt_na_obed);
                        statusText.setTextColor(getResources().getColor(R.color.red));
                        break;
                    case 4:
                        statusIcon.setImageResource(R.drawable.ic_dont_work);
                        statusText.setText(R.string.office_zakryt_nerab_vremya);
                        statusText.setTextColor(getResources().getColor(R.color.red));
                        break;
                    case 5:
                        statusIcon.setImageResource(R.drawable.ic_dont_work);
                        statusText.setText(R.string.office_zakryt_vyhod_den);
                        statusText.setTextColor(getResources().getColor(R.color.red));
                        break;
                    case 6:
                        statusIcon.setImageResource(R.drawable.ic_dont_work);
                        statusText.setText(R.string.office_zakryt_po_teh_prichinam);
                        statusText.setTextColor(getResources().getColor(R.color.red));
                        break;
                }

                statusBlock.setVisibility(View.VISIBLE);
            } catch (Exception ignore) {
                /*NO OP*/
            }

            // Runs even after a failure in the switch, and can hide the block again after it was
            // made visible.
            updateStatusVisibility();
        }
    }

    /**
     * When no point has been received, the block stays invisible until the stored status update
     * time is read. An empty stored value counts as 0, and DateFormats.isRecent decides whether
     * the block is shown. The change is posted to statusBlock so it runs on that view's thread.
     * isAdded is checked again inside the Runnable because the callback or the post can arrive
     * after the fragment has been detached.
     */
    private void updateStatusVisibility() {
        if (pointReceived) {
            statusBlock.setVisibility(View.VISIBLE);
        } else {
            statusBlock.setVisibility(View.INVISIBLE);
            ReadOptionsListener callback = new ReadOptionsListener() {
                @Override
                public void onPut(String key, Object value) {

                    if (!isAdded()) {
                        return;
                    }

                    if (statusBlock != null) {
                        long time = 0;
                        if (String.valueOf(value).length() > 0) {
                            time = Long.valueOf(String.valueOf(value));
                        }
                        if (DateFormats.isRecent(time)) {
                            statusBlock.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        if (statusBlock != null) {
                                            statusBlock.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        } else {
                            statusBlock.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        if (statusBlock != null) {
                                            statusBlock.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            };

            MainPrefs.loadOfficeStatusUpdateTime(getActivity(), callback);
        }
    }

    /**
     * The list is cleared before it is refilled, so a rebind from pendingServices does not
     * duplicate entries. Items with an empty name are skipped, so an array of only unnamed items
     * shows a visible but empty block. The spinner is hidden on every path.
     */
    private void bindServices(ServiceLinkJoinServiceItem[] services) {
        if (services == null || services.length <= 0) {
            servicesDelimiter.setVisibility(View.GONE);
            servicesBlock.setVisibility(View.GONE);
            servicesBlock.setVisibility(View.GONE);
        } else {
            servicesDelimiter.setVisibility(View.VISIBLE);
            servicesBlock.setVisibility(View.VISIBLE);

            servicesList.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (ServiceLinkJoinServiceItem service : services) {
                if (!TextUtils.isEmpty(service.name)) {
                    TextView textView = (TextView) inflater.inflate(R.layout.raltenor_maps_list_office_service, servicesList, false);
                    textView.setText("  - " + service.name);
                    servicesList.addView(textView);
                }
            }

            servicesDelimiter.setVisibility(View.VISIBLE);
            servicesBlock.setVisibility(View.VISIBLE);
        }

        servicesProgress.setVisibility(View.GONE);
    }

    /**
     * Returns the first rate whose codes match exactly (case-sensitive), or a rate with no value
     * when none matches.
     */
    private Rate findRate(Rate[] rates, String src, String dst) {
        for (Rate rate : rates) {
            if (src.equals(rate.currencyFrom) && dst.equals(rate.currencyTo)) {
                return rate;
            }
        }
        return new Rate();
    }

    /**
     * Built on first use and then reused for all later JSON parsing in this fragment.
     */
    private Gson getGson() {
        if (gson == null) {
            gson = GsonUtils.getGson();
        }
        return gson;
    }

    /**
     * Builds the main presenter with a fresh model bound to this fragment. createPresenter calls
     * this method, so its return type is what lets the later casts work.
     */
    public OfficeDetailsPresenter buildPresenter() {
        return new OfficeDetailsPresenter( new OfficeDetailsModel(this), this);
    }

    /**
     * Ignored once the fragment is detached. pendingGeoPoint is stored even when it is null, but a
     * null point leaves args.geoPoint and the views unchanged. Each non-null point starts a
     * service load for its own office_id before the views are bound.
     */
    @Override
    public void onGeoPointReceived(GeoPoint point) {
        if (isAdded()) {
            ratesProgress.setVisibility(View.GONE);
            pointReceived = true;

            pendingGeoPoint = point;

            if (point != null) {
                getServicesPresenter().loadServices(point.office_id);

                args.geoPoint = point;
                bindGeoPoint();
            }
        }
    }

    /**
     * isInvalid from the base class decides when a new services presenter and model are built and
     * registered through addPresenter.
     */
    private OfficeServicesPresenter getServicesPresenter() {
        if (isInvalid(servicesPresenter)) {
            servicesPresenter = new OfficeServicesPresenter(new OfficeDetailsModel(this), this);
            addPresenter(servicesPresenter);
        }

        return servicesPresenter;
    }

    /**
     * The field is not cleared here, so the isInvalid check in getServicesPresenter decides
     * whether the next view gets a new presenter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (servicesPresenter != null) {
            removePresenter(servicesPresenter);
        }
    }

    /**
     * Only the rates divider responds to a load starting; the rates spinner is hidden later by
     * onGeoPointReceived or bindRates.
     */
    @Override
    public void onLoadStarted() {
        if (isAdded()) {
            ratesDelimiter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After an error, the current point is treated as freshly received. That marks pointReceived,
     * starts a new service load when the point is not null, and rebinds the views.
     * showServices(null) hides the services spinner without replacing the list.
     */
    @Override
    public void onError(ReasonException error) {
        if (isAdded()) {
            showContent();

            onGeoPointReceived(getDisplayPoint());
            showServices(null);

            super.onError(error);
        }
    }

    /**
     * The spinner is hidden before the isAdded check. A null or empty response keeps both the
     * existing list and pendingServices.
     */
    @Override
    public void showServices(ServicesResponse response) {
        servicesProgress.setVisibility(View.GONE);

        if (isAdded()) {
            if (response != null && !response.isEmpty()) {
                pendingServices = response.services;
                bindServices(response.services);
            }
        }
    }

    /**
     * Accepts null and stores a no-op handler in its place, so routeHandler always holds a
     * handler.
     */
    public void setRouteHandler(RouteHandler routeHandler) {
        if (routeHandler != null) {
            this.routeHandler = routeHandler;
        } else {
            this.routeHandler = new NoOpRouteHandler();
        }
    }

    @Override
    public void createMenu(Menu menu, MenuInflater inflater) {
        super.createMenu(menu, inflater);

        inflater.inflate(R.menu.legal_menu_office_details, menu);
    }

    /**
     * The route item hands the current args.geoPoint and a chooser title to the route handler;
     * every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_officeRoute) {
            routeHandler.openRoute(getActivity(), args.geoPoint, getString(R.string.vybor_prilojeniya));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The route item is only ever made visible here, when the point has both coordinates;
     * otherwise it keeps whatever state the menu already had. The search item is hidden on every
     * call.
     */
    @Override
    public void prepareMenu(Menu menu) {
        super.prepareMenu(menu);

        if (args != null && args.geoPoint != null && args.geoPoint.latitude != null && args.geoPoint.longitude != null) {
            MenuItem menuItem = menu.findItem(R.id.menu_officeRoute);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }

        MenuItem menuItem = menu.findItem(R.id.menu_geo_point_search);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    /**
     * Opens a route to the point; what that means is left to the implementation.
     */
    public interface RouteHandler {

        void openRoute(Context context, GeoPoint point, String title);

    }

    /**
     * Default handler used when none is set. Its onImageClick does not belong to any interface, so
     * bindImages never reaches it.
     */
    public static class NoOpRouteHandler implements RouteHandler {

        public void onImageClick(long officeId, int index, String[] images, String companyName) {
            /* no op */
        }

        @Override
        public void openRoute(Context context, GeoPoint point, String title) {
            /* no op */
        }

    }
}
