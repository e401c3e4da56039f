/*
 * Pages through an office's images with a swipeable pager and a dot indicator, optionally showing
 * a header title. newInstance stores the office id, image names, start index and title as
 * arguments, and onCreate reads them back. onCreateView inflates the layout and keeps the pager
 * and indicator. onViewCreated then attaches an ImagePagerAdapter that creates one
 * OfficeImageFragment per image name, using this fragment's child manager so the pages belong to
 * this fragment.
 */
package ru.raltenor.maps.ux.geopoints.office;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.fragment.MenuFragment;

public class ImagePagerFragment extends MenuFragment {

    private long officeId;
    private String[] images;
    private String title;
    private int selectedIndex;

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;

    public static ImagePagerFragment newInstance(long officeId, int selectedIndex, String[] images, String title) {
        ImagePagerFragment f = new ImagePagerFragment();

        Bundle args = new Bundle();

        args.putLong("extra_office_id", officeId);
        args.putStringArray("extra_images", images);
        args.putInt("extra_selected_images", selectedIndex);
        args.putString("extra_title", title);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        this.officeId = args.getLong("extra_office_id");
        this.selectedIndex = args.getInt("extra_selected_images");
        this.images = args.getStringArray("extra_images");
        this.title = args.getString("extra_title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(MapResources.layout.raltenor_maps_fragment_office_images, container, false);

        viewPager = view.findViewById(MapResources.id.vp_imagePager);
        pageIndicator = view.findViewById(MapResources.id.cp_imagePagerIndicator);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter has to be set before the indicator is bound, because the indicator reads its
        // pages from the pager's adapter.
        viewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager(), officeId, images));
        pageIndicator.setViewPager(viewPager);
        // Index 0 is already the pager's default page, so only indices from 1 to images.length - 1
        // move it, and out-of-range values are ignored. Example: with 3 images, selectedIndex 2
        // opens the last page, while 5 leaves page 0.
        if (selectedIndex > 0 && selectedIndex < images.length) {
            viewPager.setCurrentItem(selectedIndex);
        }

        TextView tvHeader = view.findViewById(MapResources.id.tv_header);
        // The header view is optional in the layout, so a missing one is skipped; a null or empty
        // title hides it.
        if (tvHeader != null) {
            if (!TextUtils.isEmpty(title)) {
                tvHeader.setText(title);
            } else {
                tvHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * FragmentStatePagerAdapter builds page fragments on demand through getItem and keeps only the
     * saved state of pages that go off-screen.
     */
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private final long officeId;
        private final String[] images;

        public ImagePagerAdapter(FragmentManager fm, long officeId, String[] images) {
            super(fm);
            this.officeId = officeId;
            this.images = images;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            // The office id is passed on as text because OfficeImageFragment keeps it as a String
            // for building the image address. position stays below getCount, so the modulo leaves
            // it unchanged: with 4 images, position 3 gives index 3.
            return OfficeImageFragment.newInstance(String.valueOf(officeId), images[position % images.length]);
        }

        @Override
        public int getCount() {
            return images.length;
        }
    }

}
