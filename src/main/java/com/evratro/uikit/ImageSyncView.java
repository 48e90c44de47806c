/*
 * An image view that shows a bitmap from an http address, using IMAGE_TYPE to choose the scale
 * type, the placeholder and the cache. loadImageFromURL checks AppCenter's bitmap maps first; on a
 * miss it shows a placeholder and starts a worker thread. The worker decodes a downsampled bitmap,
 * stores it in a map and posts it to the Handler, which applies it on the thread that created the
 * view. urlStr holds the latest request, and workers deliver only while it still matches the
 * address they started with.
 */
package com.evratro.uikit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import com.evratro.AppCenter;
import com.evratro.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageSyncView  extends AppCompatImageView{

	/**
	 * Type codes are public, non-final ints compared with ==.
	 */
	public static int IMAGE_TYPE_HOTEL_LIST = 2;
	public static int IMAGE_TYPE_CITY_IMG = 22;
	public static int IMAGE_TYPE_HOTEL_DETAIL = 3;
	public static int IMAGE_TYPE_HOTEL_DETAIL_FULL = 33;
	public static int IMAGE_TYPE_STORE_BESTIMG = 11;
	public static int IMAGE_TYPE_MEMBER_IMG = 4;
	public static int IMAGE_TYPE_OTALOGO = 5;
	public static int IMAGE_TYPE_MAIN_BANNER = 6;
	
	/**
	 * Every constructor sets this to IMAGE_TYPE_HOTEL_LIST; callers change it before
	 * loadImageFromURL when they need another type.
	 */
	public int IMAGE_TYPE = 0;
	public int current_index;
	
	public ImageSyncView(Context con){
		super(con);
		this.IMAGE_TYPE = ImageSyncView.IMAGE_TYPE_HOTEL_LIST;
		this.context= con;
	}
	public ImageSyncView(Context con , AttributeSet attr) {
		super(con, attr,0);

		this.IMAGE_TYPE = ImageSyncView.IMAGE_TYPE_HOTEL_LIST;
		this.context= con;
	}
	public ImageSyncView(Context con , AttributeSet attr ,int type ) {
		super(con, attr,type);

		this.IMAGE_TYPE = ImageSyncView.IMAGE_TYPE_HOTEL_LIST;
		this.context= con;
	}
	
	Context context;
	



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

	private boolean isEmptyString(String str){
		if(str==null || str.length()==0) return true;
		return false;
	}

	private void setImage(Bitmap image){
		this.setImageBitmap(image);
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructs the view. what 1 carries a bitmap, what 2 asks for the placeholder, and what 0
	 * does nothing.
	 */
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0 ) {
            	
            } else if(msg.what == 1){ 
            	Bitmap downImage = (Bitmap)msg.obj;
            	
            	if(downImage!=null){
                    // Types not listed here keep their current scale type when the bitmap arrives.
                    if(IMAGE_TYPE==IMAGE_TYPE_HOTEL_LIST || IMAGE_TYPE==IMAGE_TYPE_CITY_IMG){
                	    setScaleType(ScaleType.CENTER_CROP);
                	} else if(IMAGE_TYPE==IMAGE_TYPE_HOTEL_DETAIL)
                	{
                		setScaleType(ScaleType.CENTER_CROP);
                	}
                    else if(IMAGE_TYPE==IMAGE_TYPE_OTALOGO){
                		setScaleType(ScaleType.FIT_XY);
            		}
                    else if(IMAGE_TYPE==IMAGE_TYPE_MAIN_BANNER)
                	{
                		setScaleType(ScaleType.CENTER_CROP);
                	}
            		setImage(downImage);
            	}
            }else if(msg.what == 2){ 
            	setEmptyImage();
            }
        }
    };
    
    /**
     * The latest worker; it is replaced on every new request.
     */
    Thread downloadThread = null;
    
    public void downloadFromNewThread(final int index){
		// This compares references, so a download starts unless urlStr is the very String object
		// that was last started.
		if(startedUrlStr!=urlStr)
		{			
			if(downloadThread!=null && downloadThread.isAlive())
			{
				// The worker never checks its interrupted flag, so results from old workers are
				// filtered by the urlStr check below.
				downloadThread.interrupt();
			}
			
			startedUrlStr = urlStr;
			
			downloadThread =new Thread(new Runnable(){
				@Override
				public void run(){
					Bitmap bmp=null;					
					// A snapshot of the requested address, compared with the current urlStr before
					// any message is posted.
					final String urlUsedInThread = urlStr;
					String urlString=new String(urlStr);
					URL url = null;
					
					try {  
						url = new URL(urlString);  
					} catch (MalformedURLException e) {  
						e.printStackTrace(); 
					}
					
					// A malformed address cannot be downloaded; show the empty image instead
					if (url == null) {
						if (urlStr.equals(urlUsedInThread)) {
							handler.sendEmptyMessage(2);
						}
						return;
					}
					
					try {
						// Two passes: the first decodes only the bounds to get the size; the
						// stream is then reopened because that pass has consumed it.
						BitmapFactory.Options opt = new BitmapFactory.Options();
				    	opt.inJustDecodeBounds=true;
				    	InputStream in = url.openStream();
				    	BitmapFactory.decodeStream(in,null, opt);
				    	in.close();
				    	in = url.openStream();
		       	    	int scale = 1;
		    	        int original_width = opt.outWidth;
                        int original_height = opt.outHeight;

                        // Pick a sample size from the image height relative to the screen density
                        if(original_height<=AppCenter.defaultCenter().dpi * 98.0f * 2.0f){
                            // For example, with dpi 3 and a height of 1000: 1000 is above 588 and
                            // 882 and at most 1176, so scale becomes 3.
                            scale = 1;
                        } else if(original_height>AppCenter.defaultCenter().dpi * 98.0f * 2.0f &&  original_height<=AppCenter.defaultCenter().dpi * 98.0f * 3.0f){
                            scale = 2;
                        } else if(original_height>AppCenter.defaultCenter().dpi * 98.0f * 3.0f &&  original_height<=AppCenter.defaultCenter().dpi * 98.0f * 4.0f){
                            scale = 3;
                        } else if(original_height>AppCenter.defaultCenter().dpi * 98.0f * 4.0f){
                            scale = 4;
                        } else {
                            scale = 5;
                        }

		    	    	// Banners always use a sample size of 3, whatever their height.
		    	    	if(IMAGE_TYPE==IMAGE_TYPE_MAIN_BANNER){
                            scale = 3;
                        }
		    	    	
		                opt.inJustDecodeBounds = false;
		                // A sample size of n decodes about one pixel in n along each dimension; 3
		                // gives roughly a third of the width and height.
		                opt.inSampleSize = scale;
				        bmp = BitmapFactory.decodeStream(in, null, opt);
				        in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// With no center after the download, nothing is cached and no message is sent.
					if(AppCenter.defaultCenter()==null){
                        return;
                    }
					
					if (bmp!=null){
						// Logos go into img_dict_ota, banners are not cached, and every other type
						// goes into img_dict_hotel, each keyed by the address string.
						if(IMAGE_TYPE==ImageSyncView.IMAGE_TYPE_OTALOGO){
                            AppCenter.defaultCenter().img_dict_ota.put(url.toString(), bmp);
                        }  else if(IMAGE_TYPE != IMAGE_TYPE_MAIN_BANNER){
                            AppCenter.defaultCenter().img_dict_hotel.put(url.toString(), bmp);
                        }
						
						// A bitmap is posted only if the view has not been asked for another
						// address in the meantime.
						if (urlStr.equals(urlUsedInThread)){							
							Message msgObj = new Message();
							msgObj.what = 1;
							msgObj.obj = bmp;
							handler.sendMessage(msgObj);
						}
					} else {
						if (urlStr.equals(urlUsedInThread)){
							handler.sendEmptyMessage(2);
						}
					}
				}
			});
			downloadThread.start();
		}
    }

	/**
	 * Delegates straight to downloadFromNewThread; index is not used there.
	 */
	public  void getImage(final int index ) {
		downloadFromNewThread(index);
	}
	
	/**
	 * Shows the type's placeholder. For logos only the scale type changes and the current drawable
	 * stays; types not listed are left untouched.
	 */
	public void setEmptyImage(){		
		if(this.IMAGE_TYPE==IMAGE_TYPE_HOTEL_LIST){
			this.setScaleType(ScaleType.CENTER);
			this.setImageResource(R.drawable.blank_photo);
		} else if(this.IMAGE_TYPE==IMAGE_TYPE_HOTEL_DETAIL){
			this.setScaleType(ScaleType.CENTER);
			this.setImageResource(R.drawable.detail_noimage);
		} else if(this.IMAGE_TYPE==IMAGE_TYPE_HOTEL_DETAIL_FULL){
			this.setScaleType(ScaleType.CENTER);
			this.setImageResource(R.drawable.detail_noimage);
		} else if(this.IMAGE_TYPE== ImageSyncView.IMAGE_TYPE_OTALOGO){
			this.setScaleType(ScaleType.FIT_XY);
		} else if(this.IMAGE_TYPE== ImageSyncView.IMAGE_TYPE_MAIN_BANNER){
			this.setScaleType(ScaleType.CENTER);
			this.setImageResource(R.drawable.blank_photo);
		}
		
	}
	
	/**
	 * The latest address passed to loadImageFromURL; worker threads read it, so it is shared
	 * across threads.
	 */
	public String urlStr;
	/**
	 * The address of the most recently started download.
	 */
	public String startedUrlStr;
	
	/**
	 * Entry point; it changes the view directly, so call it on the thread that owns the view.
	 */
	public void loadImageFromURL(String urlStr , int index)
    {
		Log.d("url : " , String.valueOf(urlStr));
		// These rejections leave this.urlStr unchanged, so a download still running for the
		// previous address can still deliver its bitmap over the placeholder.
		if(urlStr== null ){
			setEmptyImage();
		} else if(isEmptyString(urlStr))	{
			 setEmptyImage();
		}  else if(urlStr.startsWith("http")==false){
			 setEmptyImage();
		}
		 else {
			 
			this.urlStr = urlStr;
			
			current_index = index;
			
			if(IMAGE_TYPE==IMAGE_TYPE_HOTEL_LIST || IMAGE_TYPE==IMAGE_TYPE_CITY_IMG){
				this.setScaleType(ScaleType.CENTER_CROP);
		    	// A cache hit is shown at once; a miss shows a blank drawable and starts a
		    	// download.
		    	Bitmap bitmap = AppCenter.defaultCenter().img_dict_hotel.get(urlStr);
		    	
		    	if(bitmap!=null){
		    		setImage(bitmap);
		    	} else {
		    		this.setImageResource(R.drawable.clear);
		    		
		    		getImage(index);
		    	}
		    	return;
			} else if(IMAGE_TYPE==IMAGE_TYPE_HOTEL_DETAIL){
				this.setScaleType(ScaleType.CENTER_CROP);
				
		    	Bitmap bitmap = AppCenter.defaultCenter().img_dict_hotel.get(urlStr);
		    	
		    	if(bitmap!=null){
		    		setImage(bitmap);
		    	} else {					
		    		this.setImageResource(R.drawable.detail_noimage);
		    		getImage(index);
		    	}
		    	
				return;
			} else if(IMAGE_TYPE==IMAGE_TYPE_HOTEL_DETAIL_FULL){
				this.setScaleType(ScaleType.FIT_CENTER);
				
		    	Bitmap bitmap = AppCenter.defaultCenter().img_dict_hotel.get(urlStr);
		    	
		    	if(bitmap!=null){
		    		setImage(bitmap);
		    	} else {					
		    		this.setImageResource(R.drawable.detail_noimage);
		    		getImage(index);
		    	}
		    	
				return;
			} else if(IMAGE_TYPE==IMAGE_TYPE_OTALOGO){
				this.setScaleType(ScaleType.FIT_XY);
				if(urlStr.length()==0){
					return;
				}
		    	Bitmap bitmap = AppCenter.defaultCenter().img_dict_ota.get(urlStr);
		    	
		    	if(bitmap!=null){
		    		setImage(bitmap);
		    	} else {
		    		this.setImageResource(R.drawable.clear);
		    		
		    		getImage(index);
		    	}
		    	
				return;
			} else if(IMAGE_TYPE==IMAGE_TYPE_MAIN_BANNER){
				this.setScaleType(ScaleType.CENTER_CROP);
				if(urlStr.length()==0){
					return;
				}
				this.setImageResource(R.drawable.clear);
				getImage(index);		    	    	
				return;
			}
			
		}  	 
	}	
	
}
