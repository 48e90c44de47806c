/*
 * Full-screen image pager opened from a gallery tap. It takes the URL array from "img_arr" and the
 * start page from "idx". Its page listener jumps to another position without animation when the
 * user reaches either end of a range tied to the image count.
 */
package com.evratro.detail;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evratro.AppCenter;
import com.evratro.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class HotelDetailGalleryView extends Activity{
	ArrayList<String> imageUrls;
	ViewPager galleryPager;
    HotelDetailGalleryAdapter galleryAdapter;
	public HotelDetailGalleryView() {
		imageUrls = new ArrayList<String>();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoteldetailgalleryview);

		final Tracker tracker = AppCenter.getTracker(this);
		tracker.setScreenName("hoteldetailgallery_view");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		String[] imgArr = getIntent().getStringArrayExtra("img_arr");
		// Copies the array extra into the list that the adapter is built from.
		for (int i=0; i<imgArr.length; i++) {
			imageUrls.add(imgArr[i]);
		}

        galleryPager = (ViewPager) findViewById(R.id.view_pager_full);
        galleryPager.setVisibility(View.VISIBLE);
        final float dpi = AppCenter.defaultCenter().dpi;

        galleryAdapter = new HotelDetailGalleryAdapter(HotelDetailGalleryView.this, imageUrls);
        galleryAdapter.GALLERY_TYPE = HotelDetailGalleryAdapter.GALLERY_TYPE_FULL;
        galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // With n images, reaching page n-1 jumps to 2n-1, and reaching page 2n jumps back
                // to n. For example, with 4 images page 3 jumps to 7 and page 8 jumps to 4.
                if (position == galleryAdapter.getImgArr().size() - 1) {
                    galleryPager.setCurrentItem(galleryAdapter.getImgArr().size() * 2 - 1, false);
                } else if (position == galleryAdapter.getImgArr().size() * 2) {
                    galleryPager.setCurrentItem(galleryAdapter.getImgArr().size(), false);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
        galleryPager.setAdapter(galleryAdapter);
        // Sets a 20 dp gap between pages, converted to pixels with the stored density.
        galleryPager.setPageMargin((int) (20 * dpi));
        galleryPager.setCurrentItem(getIntent().getIntExtra("idx", 0));

	}
}
