/*
 * Shows a full-screen dialog with an optional title, a close control and an image pager for one
 * office. Callers go through showDialog, which packs the office id, start index, image names and
 * title into the arguments via newInstance. onCreate reads those arguments back, so the values
 * survive re-creation of the fragment. onViewCreated fills the title and close views and, on a
 * first creation only, adds an ImagePagerFragment built from the same values into the dialog's
 * content container.
 */
package ru.raltenor.maps.ux.geopoints.office;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.raltenor.maps.MapResources;

public class ImageDialogFragment extends DialogFragment {

    /**
     * Fragment-manager tag under which showDialog both looks up an earlier dialog and shows the
     * new one.
     */
    private static final String tag = ImageDialogFragment.class.getSimpleName();

    private long officeId;
    private String[] images;
    private int selectedIndex;
    private String title;

    public static ImageDialogFragment newInstance(long officeId, int selectedIndex, String[] images, String title) {
        ImageDialogFragment f = new ImageDialogFragment();

        Bundle args = new Bundle();

        args.putLong("extra_office_id", officeId);
        args.putInt("extra_selected_images", selectedIndex);
        args.putStringArray("extra_images", images);
        args.putString("extra_title", title);
        f.setArguments(args);

        return f;
    }

    /**
     * A previous dialog found under the tag is removed before the new one is shown, so a second
     * call replaces the first instead of adding another.
     */
    public static void showDialog(FragmentManager fragmentManager, long officeId, int selectedIndex, String[] images, String title) {
        ImageDialogFragment oldFragment = (ImageDialogFragment) fragmentManager.findFragmentByTag(tag);
        if (oldFragment != null) {
            fragmentManager.beginTransaction().remove(oldFragment).commit();
        }

        newInstance(officeId, selectedIndex, images, title).show(fragmentManager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title style drops the dialog's own title bar; the title is shown instead in
        // tv_fragmentDialogTitle from the inflated layout.
        setStyle(DialogFragment.STYLE_NO_TITLE, MapResources.style.dialog_fragment_transparent_full_screen);

        Bundle args = getArguments();
        this.officeId = args.getLong("extra_office_id");
        this.images = args.getStringArray("extra_images");
        this.selectedIndex = args.getInt("extra_selected_images");
        this.title = args.getString("extra_title");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Touching outside the content cancels the dialog, in addition to the close view wired up
        // in onViewCreated.
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        return inflater.inflate(MapResources.layout.raltenor_maps_fragment_dialog_fragmentholder, root);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleTv = view.findViewById(MapResources.id.tv_fragmentDialogTitle);
        // A null or empty title hides the view entirely instead of leaving blank space at the top.
        if (TextUtils.isEmpty(title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(title);
        }

        View closeBtn = view.findViewById(MapResources.id.tv_fragmentDialogClose);
        // The close view is forced visible here, whatever the layout sets, and a click on it
        // dismisses the dialog.
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The pager gets a null title because this dialog already shows the title;
        // ImagePagerFragment then hides its own header if its layout has one.
        ImagePagerFragment imagePagerFragment = ImagePagerFragment.newInstance(officeId, selectedIndex, images, null);
        // The pager goes through the child manager so it lives and goes away together with this
        // dialog; a restored dialog keeps the one restored with it.
        if (savedInstanceState == null) getChildFragmentManager().beginTransaction().add(MapResources.id.ll_dialogContent, imagePagerFragment).commit();
    }

}
