/*
 * Shows a details sheet for one ATM point: address, distance, work time, banknotes, status and a
 * route menu item. onCreate reads the arguments, and this must happen before onViewCreated, which
 * uses args to pick a source. That source is a pending loaded point, a point passed in args, or
 * only an id. The GeoPointPresenter is then asked to reload and open the point. Results come back
 * through onLoadStarted, onGeoPointLoaded and onError. These update the shared fields geoPoint,
 * pendingGeoPoint, loaded and errorReported, and then call bindGeoPoint, which fills every block.
 */
package ru.raltenor.maps.ux.geopoints.office;

import android.app.Activity;
import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.raltenor.base.fragment.BundleModel;
import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.base.mvp.ViewHost;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.services.responses.geopoints.NotesInfo;
import ru.raltenor.maps.ux.geopoints.BaseGeoPointSheetFragment;
import ru.raltenor.util.GsonUtils;
import ru.raltenor.util.LocationUtils;
import ru.raltenor.format.DateFormats;
import ru.raltenor.prefs.PrefsHelper;

public class AtmDetailsFragment extends BaseGeoPointSheetFragment implements ViewHost, AtmDetailsView {

    /**
     * The route menu item calls this with the activity, the current geoPoint and the chooser
     * title.
     */
    public interface RouteLauncher {

        void launchRoute(Context context, GeoPoint point, String chooseAppTitle);
    }

    /**
     * Default launcher; it is also used when setLauncher gets null, so launcher is never null.
     */
    public static class NoOpRouteLauncher implements RouteLauncher {
        @Override
        public void launchRoute(Context context, GeoPoint point, String chooseAppTitle) {
        }
    }

    /**
     * Delegates to buildPresenter, which wires a GeoPointInteractor and this fragment as the view.
     */
    @Override
    public Presenter createPresenter() {
        return buildPresenter();
    }

    /**
     * May be null before any point is known, or after onError clears it.
     */
    @Override
    public GeoPoint getDisplayPoint() {
        return geoPoint;
    }

    /**
     * Only assigns the point; views change only when bindGeoPoint follows, as in onViewCreated.
     */
    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    /**
     * Set true by the first successful load and never reset in this class. Once set,
     * updateStatusVisibility shows the status block without reading the stored update time.
     */
    private boolean loaded = false;
    /**
     * Last loaded point, kept so a recreated view can rebind it in onViewCreated without a new
     * request.
     */
    private GeoPoint pendingGeoPoint = null;
    /**
     * Limits the base error handling to one call between onLoadStarted calls.
     */
    private boolean errorReported = false;
    private RouteLauncher launcher = new NoOpRouteLauncher();
    /**
     * Stays null until readArguments finds the "extra_params" bundle.
     */
    private AtmDetailsArgs args;
    /**
     * The point being displayed: taken from args, replaced by each load, cleared by onError.
     */
    private GeoPoint geoPoint;

    private ProgressBar banknotesProgress;
    private ProgressBar workTimeProgress;
    private LinearLayout statusBlock;
    private TextView addressText;
    private TextView statusText;
    private ProgressBar statusProgress;
    private ImageView statusIcon;
    private TextView nameText;
    private TextView placeText;
    private TextView workTimeText;
    private LinearLayout workTimeLayout;
    private FrameLayout workTimeFrame;
    private View closeButton;
    private ImageView logoImage;
    private View placeDelimiter;
    private LinearLayout placeLayout;
    private View workTimeDelimiter;
    private View banknotesDelimiter;
    private LinearLayout banknotesBlockLayout;
    private FrameLayout banknotesBlockFrame;
    private LinearLayout banknotesLayout;
    private LinearLayout extraBanknotesLayout;
    private TextView distanceText;

    /**
     * Created lazily by getGson and used only to parse banknote JSON.
     */
    private com.google.gson.Gson gson;

    /**
     * Inflates the layout and caches its views. The views checked for null elsewhere (the ex_
     * frames and rows, and the close button) may be absent from the layout.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(MapResources.layout.raltenor_maps_fragment_atm_details, container, false);

        banknotesProgress = (ProgressBar) view.findViewById(MapResources.id.pb_progressBankNotes);
        workTimeProgress = (ProgressBar) view.findViewById(MapResources.id.pb_progressWorkTime);
        statusBlock = (LinearLayout) view.findViewById(MapResources.id.ll_statusBlock);
        addressText = (TextView) view.findViewById(MapResources.id.tv_address);
        statusText = (TextView) view.findViewById(MapResources.id.tv_status);
        statusProgress = (ProgressBar) view.findViewById(MapResources.id.pb_statusProgress);
        statusIcon = (ImageView) view.findViewById(MapResources.id.iv_status);
        nameText = (TextView) view.findViewById(MapResources.id.tv_name);
        placeText = (TextView) view.findViewById(MapResources.id.tv_place);
        workTimeText = (TextView) view.findViewById(MapResources.id.tv_workTime);
        workTimeLayout = (LinearLayout) view.findViewById(MapResources.id.ll_workTime);
        workTimeFrame = (FrameLayout) view.findViewById(MapResources.id.ex_fl_workTime);
        closeButton = view.findViewById(MapResources.id.ib_fragmentDialogClose);
        logoImage = (ImageView) view.findViewById(MapResources.id.iv_atmLogo);
        placeDelimiter = view.findViewById(MapResources.id.delimeter_place);
        placeLayout = (LinearLayout) view.findViewById(MapResources.id.ll_place);
        workTimeDelimiter = view.findViewById(MapResources.id.delimeter_workTime);
        banknotesDelimiter = view.findViewById(MapResources.id.ex_delimiter_banknotes);
        banknotesBlockLayout = (LinearLayout) view.findViewById(MapResources.id.ex_ll_banknotesBlock);
        banknotesBlockFrame = (FrameLayout) view.findViewById(MapResources.id.ex_fl_banknotesBlock);
        banknotesLayout = (LinearLayout) view.findViewById(MapResources.id.ll_banknotes);
        extraBanknotesLayout = (LinearLayout) view.findViewById(MapResources.id.ex_ll_banknotes);
        distanceText = (TextView) view.findViewById(MapResources.id.tv_geoPointDistance);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = getActivity();
        activity.setTitle(MapResources.string.bankomat);
        view.requestFocus();
        // The close button appears only when a ResultReceiver was passed. Each click sends it
        // result code 10 with an empty Bundle.
        if (closeButton != null) {
            if (args.resultReceiver != null) {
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
        }
        // Status stays hidden until bindStatus or updateStatusVisibility decides.
        statusBlock.setVisibility(View.INVISIBLE);

        // Priority order: a pending loaded point is rebound with no request. Otherwise a point
        // from args is previewed at once (address and distance) and refreshed by its atm_id.
        // Otherwise a bare atmId is fetched. With none of these, nothing is requested.
        if (pendingGeoPoint != null) {
            setGeoPoint(pendingGeoPoint);
            bindGeoPoint();
        } else if (geoPoint != null) {
            showGeoPoint(geoPoint);
            ((GeoPointPresenter) getPresenter()).reloadPoint(geoPoint.atm_id);
            ((GeoPointPresenter) getPresenter()).openPoint(geoPoint.atm_id);
        } else if (args.atmId != null) {
            ((GeoPointPresenter) getPresenter()).reloadPoint(args.atmId);
            ((GeoPointPresenter) getPresenter()).openPoint(args.atmId);
        }
        // Passes whatever getDisplayPoint holds, which is null when only an id was given.
        showGeoPointOnMap(getDisplayPoint());
    }

    /**
     * After a load the block is simply shown. Before it, the block is hidden and the stored status
     * update time is read asynchronously. The block reappears only if DateFormats.isRecent accepts
     * that time.
     */
    private void updateStatusVisibility() {
        if (loaded) {
            statusBlock.setVisibility(View.VISIBLE);
        } else {
            statusBlock.setVisibility(View.INVISIBLE);
            PrefsHelper.ReadOptionsListener readOptionsListener = new PrefsHelper.ReadOptionsListener() {
                @Override
                public void onPut(String key, Object val) {
                    if (isAdded() && statusBlock != null) {
                        long statusTime;
                        // An empty stored value becomes 0; anything else is parsed as a long. For
                        // example, "" gives 0L and "1500" gives 1500L, and either is passed to
                        // isRecent.
                        statusTime = (String.valueOf(val).length() > 0) ? Long.valueOf(String.valueOf(val)) : 0L;
                        if (DateFormats.isRecent(statusTime)) {
                            // View.post queues the change on the UI thread. isAdded is checked
                            // again because the fragment may detach before the runnable runs.
                            statusBlock.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded() && statusBlock != null) {
                                        statusBlock.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        } else {
                            statusBlock.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded() && statusBlock != null) {
                                        statusBlock.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            };
            // The result arrives later through onPut, not before this method returns.
            MainPrefs.loadAtmStatusUpdateTime(getActivity(), readOptionsListener);
        }
    }

    /**
     * Text and icon follow alive. Values other than the true/false constants keep the previous
     * text and icon, though the block is still made visible. updateStatusVisibility then decides
     * visibility again, asynchronously before the first load.
     */
    private void bindStatus() {
        statusProgress.setVisibility(View.GONE);
        statusBlock.setVisibility(View.INVISIBLE);
        if (geoPoint != null) {
            if (GeoPoint.TRUE_VALUE.equalsIgnoreCase(geoPoint.alive)) {
                statusText.setText(MapResources.string.atm_rabotaet);
                statusIcon.setImageResource(MapResources.drawable.ic_work);
            } else if (GeoPoint.FALSE_VALUE.equalsIgnoreCase(geoPoint.alive)) {
                statusText.setText(MapResources.string.atm_nerabotaet);
                statusIcon.setImageResource(MapResources.drawable.ic_dont_work);
            }
            statusBlock.setVisibility(View.VISIBLE);
        }
        updateStatusVisibility();
    }

    /**
     * Builds the Gson instance on first use, then reuses it.
     */
    private com.google.gson.Gson getGson() {
        if (gson == null) {
            gson = GsonUtils.getGson();
        }
        return gson;
    }

    /**
     * Falls back to a no-op launcher on null, so onOptionsItemSelected can call launcher without a
     * check.
     */
    public void setLauncher(RouteLauncher launcher) {
        if (launcher != null) {
            this.launcher = launcher;
        } else {
            this.launcher = new NoOpRouteLauncher();
        }
    }

    /**
     * With a point, this rebinds status and reopens it by atm_id. With only args.atmId, status is
     * hidden and its spinner shown until bindStatus hides it again. With neither, nothing happens.
     */
    @Override
    public void reload() {
        if (geoPoint != null) {
            bindStatus();
            ((GeoPointPresenter) getPresenter()).openPoint(geoPoint.atm_id);
        } else if (args.atmId != null) {
            statusBlock.setVisibility(View.INVISIBLE);
            statusProgress.setVisibility(View.VISIBLE);
            ((GeoPointPresenter) getPresenter()).openPoint(args.atmId);
        }
    }

    /**
     * A partial bind (address and distance only), used as a quick preview before the full load. It
     * is skipped when the fragment is detached.
     */
    public void showGeoPoint(GeoPoint geoPoint) {
        if (isAdded()) {
            bindAddress(geoPoint);
            bindDistance(geoPoint);
        }
    }

    /**
     * Ignored once detached. pendingGeoPoint lets a recreated view rebind this point without a new
     * request. loaded = true makes updateStatusVisibility show the status block without the recency
     * check. Invalidating the menu lets prepareMenu reveal the route item now that coordinates
     * may exist.
     */
    @Override
    public void onGeoPointLoaded(GeoPoint geoPoint) {
        if (isAdded()) {
            this.geoPoint = geoPoint;
            this.pendingGeoPoint = geoPoint;
            loaded = true;
            bindGeoPoint();
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLoadStarted() {
        // Re-arms error reporting so the next failure reaches the base handler once.
        errorReported = false;
    }

    /**
     * bindGeoPoint runs before geoPoint is cleared, so the last point stays bound while
     * the work time and banknote blocks are hidden. The base error handling runs once per load.
     */
    @Override
    public void onError(ReasonException e) {
        if (isAdded()) {
            banknotesProgress.setVisibility(View.GONE);
            statusBlock.setVisibility(View.INVISIBLE);
            bindGeoPoint();
            // After this, reload falls back to args.atmId, and getDisplayPoint returns null.
            geoPoint = null;
            workTimeDelimiter.setVisibility(View.GONE);
            if (banknotesBlockFrame != null) {
                banknotesBlockFrame.setVisibility(View.GONE);
            }
            if (workTimeFrame != null) {
                workTimeFrame.setVisibility(View.GONE);
            }
            if (!errorReported) {
                super.onError(e);
                errorReported = true;
            }
        }
    }

    /**
     * The logo follows isCashin, and the name is capitalized. The place row shows whenever
     * addressAddInfo is non-null, even when empty, whereas bindWorkTime and bindBanknotes test for
     * emptiness.
     */
    public void bindAddress(GeoPoint geoPoint) {
        if (geoPoint != null) {
            if (geoPoint.isCashin()) {
                logoImage.setImageResource(MapResources.drawable.ic_cash_in);
            } else {
                logoImage.setImageResource(MapResources.drawable.ic_cash);
            }
            logoImage.setVisibility(View.VISIBLE);
            nameText.setText(capitalize(geoPoint.companyName));
            addressText.setText(getString(MapResources.string.address_x, geoPoint.getAddress()));
            if (geoPoint.addressAddInfo != null) {
                placeDelimiter.setVisibility(View.VISIBLE);
                placeLayout.setVisibility(View.VISIBLE);
                placeText.setText(capitalize(geoPoint.addressAddInfo));
            } else {
                placeDelimiter.setVisibility(View.GONE);
                placeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the best last known location. Location.distanceBetween writes metres into results[0],
     * which is truncated; for example, 152.7 becomes 152. Colour precedence is cash-in, then ATM,
     * then office, and a point matching none keeps the previous colour. Without a location or
     * either coordinate, the distance is hidden.
     */
    public void bindDistance(GeoPoint geoPoint) {
        if (geoPoint != null) {
            Location location = LocationUtils.getBestLastLocation(getActivity());
            if (location != null && geoPoint.latitude != null && geoPoint.longitude != null) {
                float[] results = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), geoPoint.latitude, geoPoint.longitude, results);
                long distance = (long) results[0];
                distanceText.setVisibility(View.VISIBLE);
                distanceText.setText(LocationUtils.formatDistance(getActivity(), distance));
                if (geoPoint.isCashin()) {
                    distanceText.setTextColor(getResources().getColor(MapResources.color.green));
                } else if (geoPoint.isAtm()) {
                    distanceText.setTextColor(getResources().getColor(MapResources.color.green_cash));
                } else if (geoPoint.isOffice()) {
                    distanceText.setTextColor(getResources().getColor(MapResources.color.orange));
                }
            } else {
                distanceText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The work time block shows only for a non-empty workScheduler. Its delimiter appears only
     * when addressAddInfo is also non-empty. The work time spinner is hidden in both cases.
     */
    public void bindWorkTime(GeoPoint geoPoint) {
        if (geoPoint != null) {
            if (!TextUtils.isEmpty(geoPoint.workScheduler)) {
                if (workTimeFrame != null) {
                    workTimeFrame.setVisibility(View.VISIBLE);
                }
                workTimeLayout.setVisibility(View.VISIBLE);
                workTimeText.setText(geoPoint.workScheduler);
                if (!TextUtils.isEmpty(geoPoint.addressAddInfo)) {
                    workTimeDelimiter.setVisibility(View.VISIBLE);
                } else {
                    workTimeDelimiter.setVisibility(View.GONE);
                }
            } else {
                if (workTimeFrame != null) {
                    workTimeFrame.setVisibility(View.GONE);
                }
                workTimeLayout.setVisibility(View.GONE);
                workTimeDelimiter.setVisibility(View.GONE);
            }
            workTimeProgress.setVisibility(View.GONE);
        }
    }

    /**
     * notesInfo is parsed as a JSON array of NotesInfo, and each entry becomes an image chosen by
     * getResourceFromAmount. Both rows are cleared first, so rebinding does not duplicate images.
     */
    public void bindBanknotes(GeoPoint geoPoint) {
        NotesInfo[] notesInfo = null;
        if (!TextUtils.isEmpty(geoPoint.notesInfo)) {
            notesInfo = getGson().fromJson(geoPoint.notesInfo, NotesInfo[].class);
        }
        if (notesInfo != null) {
            banknotesLayout.removeAllViews();
            if (extraBanknotesLayout != null) {
                extraBanknotesLayout.removeAllViews();
            }

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ImageView notesView;
            // Iterates from last to first. With five entries a..e and an extra row present, the
            // main row gets e and d, and the extra row gets c, b and a. Without the extra row, all
            // five go to the main row as e, d, c, b, a.
            for (int i = (notesInfo.length - 1); i >= 0; --i) {
                notesView = (ImageView) inflater.inflate(MapResources.layout.raltenor_maps_list_banknote, banknotesLayout, false);
                notesView.setImageResource(notesInfo[i].getResourceFromAmount());
                // the main row holds two notes when an extra row exists, the rest go there
                if (extraBanknotesLayout == null) {
                    banknotesLayout.addView(notesView);
                } else if (banknotesLayout.getChildCount() < 2) {
                    banknotesLayout.addView(notesView);
                } else {
                    extraBanknotesLayout.addView(notesView);
                }
            }
            if (notesInfo.length != 0) {
                banknotesProgress.setVisibility(View.GONE);
            }
            if (banknotesBlockLayout != null) {
                banknotesBlockLayout.setVisibility(View.VISIBLE);
                // The delimiter is shown when either addressAddInfo or workScheduler is non-empty.
                // It is only ever made visible here.
                if (!(TextUtils.isEmpty(geoPoint.addressAddInfo) && TextUtils.isEmpty(geoPoint.workScheduler))) {
                    banknotesDelimiter.setVisibility(View.VISIBLE);
                }
            }
        } else if (banknotesBlockLayout != null) {
            banknotesBlockLayout.setVisibility(View.GONE);
        }
        banknotesProgress.setVisibility(View.GONE);
    }

    /**
     * Requires an attached fragment and a non-null point. It updates the map, then every block,
     * with status last because bindStatus also triggers the visibility check.
     */
    public void bindGeoPoint() {
        if (isAdded() && geoPoint != null) {
            showGeoPointOnMap(getDisplayPoint());
            bindAddress(geoPoint);
            bindDistance(geoPoint);
            bindWorkTime(geoPoint);
            bindBanknotes(geoPoint);
            bindStatus();
        }
    }

    public GeoPointPresenter buildPresenter() {
        // The interactor also receives this fragment.
        return new GeoPointPresenter(new GeoPointInteractor(this), this);
    }

    @Override
    public void createMenu(Menu menu, MenuInflater inflater) {
        // The base call receives null instead of menu; the items here come from
        // legal_menu_atm_details.
        super.createMenu(null, inflater);
        inflater.inflate(MapResources.menu.legal_menu_atm_details, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        if (item.getItemId() == MapResources.id.menu_atmRoute) {
            // Passes the current geoPoint, which is null after onError.
            launcher.launchRoute(getActivity(), geoPoint, getString(MapResources.string.vybor_prilojeniya));
        } else {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public void prepareMenu(Menu menu) {
        super.prepareMenu(menu);
        // The route item becomes visible only when args exist and the point has both coordinates;
        // otherwise it keeps the menu resource's setting. The search item is always hidden.
        if (args != null && geoPoint != null && geoPoint.latitude != null && geoPoint.longitude != null) {
            MenuItem menuItem = menu.findItem(MapResources.id.menu_atmRoute);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }
        MenuItem menuItem = menu.findItem(MapResources.id.menu_geo_point_search);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    private String capitalize(String source) {
        // Upper-cases only the first character, using the default locale, and returns "" for null
        // or empty input. For example, "main street" becomes "Main street".
        return TextUtils.isEmpty(source) ? "" : source.substring(0, 1).toUpperCase() + source.substring(1);
    }

    /**
     * Args are nested under "extra_params"; readArguments reads the same key, so both must
     * change together.
     */
    public static Fragment newInstance(AtmDetailsArgs args) {
        Fragment result = new AtmDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putBundle("extra_params", args.toBundle());
        result.setArguments(bundle);
        return result;
    }

    /**
     * Leaves args null when the "extra_params" key is absent. geoPoint is replaced only when args
     * carries a point.
     */
    private void readArguments() {
        if (getArguments() != null && getArguments().containsKey("extra_params")) {
            args = BundleModel.create(getArguments().getBundle("extra_params"), AtmDetailsArgs.class);
            if (args.geoPoint != null) {
                geoPoint = args.geoPoint;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read here so args is ready before onViewCreated, reload and prepareMenu
        // use it.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRefreshEnabled(false);
        readArguments();
    }

}
