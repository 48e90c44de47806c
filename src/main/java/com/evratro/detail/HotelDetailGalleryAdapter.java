/*
 * Serves the hotel photo pager. Each page inflates an image cell, loads the URL for its position
 * and reports clicks to an optional listener. The URL list appears as a virtual list three times
 * its length, so page positions wrap back onto the same images. How each cell is sized depends on
 * the class-wide GALLERY_TYPE, read when the page is inflated.
 */
package com.evratro.detail;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.evratro.R;
import com.evratro.uikit.ImageSyncView;

import java.util.ArrayList;

public class HotelDetailGalleryAdapter extends PagerAdapter 
{
	/**
	 * Shared by every instance and read on each page inflation, so a change affects only pages
	 * created afterwards. The forward reference compiles because the header constant is a
	 * compile-time constant, which gives 1.
	 */
	public static int GALLERY_TYPE = HotelDetailGalleryAdapter.GALLERY_TYPE_HEADER;
	public static final int GALLERY_TYPE_HEADER = 1;
	public static final int GALLERY_TYPE_FULL = 2;
	public interface OnGalleryImageClickListener { public void didClickImageWithIndex(int idx); }
	private ArrayList<String> imageUrls = new ArrayList<String>();
	private LayoutInflater inflater;
	private OnGalleryImageClickListener listener = null;

	public HotelDetailGalleryAdapter(Context context, ArrayList<String> urls)
	{
		super();
		inflater = LayoutInflater.from(context);
		imageUrls = urls;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		// the image list is repeated three times
		return imageUrls.size() * 3;
	}

	@Override
	public Object instantiateItem(View view, final int position) {
		View image = inflater.inflate(R.layout.pagercell_hoteldetail_img, null);
		ImageSyncView iv = (ImageSyncView)image.findViewById(R.id.pagercell_img);
		// The tag holds the pager position, not the image index, so the listener gets values
		// across all three copies. For example, with 4 images page 5 shows image 1 but reports 5.
		iv.setTag(position + "");
		if (GALLERY_TYPE == GALLERY_TYPE_HEADER) {
			iv.IMAGE_TYPE = ImageSyncView.IMAGE_TYPE_HOTEL_DETAIL;
		} else if (GALLERY_TYPE == GALLERY_TYPE_FULL) {
			iv.IMAGE_TYPE = ImageSyncView.IMAGE_TYPE_HOTEL_DETAIL_FULL;
			// Full mode stretches the image to the pager's height.
			iv.getLayoutParams().height = ViewPager.LayoutParams.MATCH_PARENT;			
		}
		iv.loadImageFromURL(imageUrls.get(position % imageUrls.size()), 0);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.didClickImageWithIndex(Integer.parseInt(v.getTag().toString()));
			}
		});
		((ViewPager) view).addView(image, 0);

		return image;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}
	
	public ArrayList<String> getImgArr() {		return imageUrls;		}
	public void setonHotelDetailGalleryAdapterListener(OnGalleryImageClickListener clickListener)		{		listener = clickListener;	}

}
