/*
 * Adapts a list of Photo objects to a grid where each cell stacks a square thumbnail, the photo
 * name and its short date. Photos not marked toUpload take their thumbnail from the local
 * PTDProgressPhotos folder when the file exists and otherwise load it from the photo URL with Ion;
 * photos marked toUpload are decoded from their own file path. Tapping a thumbnail opens
 * ProgressPhotoFullscreen with the matching path and URL, and a static helper decodes a file
 * downsampled by a power of two.
 */
package com.taldarel.support;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldarel.ProgressPhotoFullscreen;
import com.taldarel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/*
 * Image adapter class for GridView
 */
public class GridViewImageAdapter extends BaseAdapter {
	
    private Activity mContext;
    
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    
    TimeHelper timeHelper = new TimeHelper();
    
    FileHelper fileHelper;
    
    ImageLoader imageLoader = ImageLoader.getInstance();
    
    private int imageWidth;
    
    /**
     * The list is kept by reference, so later changes show once the grid is notified; imageWidth
     * sets both sides of each thumbnail.
     */
    public GridViewImageAdapter(Activity activity, ArrayList<Photo> photos,
            int imageWidth) {
    	
        this.mContext = activity;
        this.photos = photos;
        this.imageWidth = imageWidth;
        
        //init file helper
	    fileHelper = new FileHelper(mContext);
    }
 
    @Override
    public int getCount() {
        return this.photos.size();
    }
 
    @Override
    public Object getItem(int position) {
        return this.photos.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change if the list is reordered.
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LinearLayout holderView;
        if (convertView == null) {
        	holderView = new LinearLayout(mContext);
        	holderView.setOrientation(LinearLayout.VERTICAL);
			holderView.setGravity(Gravity.CENTER_HORIZONTAL);
			AbsListView.LayoutParams gridLayout = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			holderView.setLayoutParams(gridLayout);

		} else {
			holderView = (LinearLayout) convertView;
		}

		// Recycled cells are emptied and rebuilt on every call, so only the outer LinearLayout is
		// reused and no children carry over from another position.
		holderView.removeAllViews();
        TextView photoName = new TextView(mContext);
        photoName.setTextColor(Color.WHITE);
        photoName.setTypeface(null, Typeface.BOLD);
        photoName.setText(this.photos.get(position).getName());
        
        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
        
        photoName.setLayoutParams(LLParams);
        
        
        TextView photoDate = new TextView(mContext);
        photoDate.setTextColor(Color.WHITE);
        photoDate.setText(this.timeHelper.timestampToShortDate(this.photos.get(position).getDate()));
        photoDate.setLayoutParams(LLParams);
 
        ImageView imageView = new ImageView(mContext);
        
        
        if (!this.photos.get(position).getToUpload()) {
	        //set image
	        String RootDir = Environment.getExternalStorageDirectory() + File.separator + "PTDProgressPhotos";
	    	String pathName = RootDir + "/" + this.photos.get(position).getFilename();
	    	
	    	if (fileHelper.fileExists(pathName)) {
	    		// Loads the full-size bitmap, not the downsampled decodeFile helper below.
	    		Bitmap bmp = BitmapFactory.decodeFile(pathName);
	    		imageView.setImageBitmap(bmp);
	    	} else {
	    		String url = this.photos.get(position).getUrl();
	    		// Shows the placeholder until the bitmap arrives in this freshly created
	    		// ImageView.
	    		Ion.with(mContext)
	    	    .load(url)
	    	    .withBitmap()
	    	    .placeholder(R.drawable.thumbnail_placeholder)
	    	    .intoImageView(imageView);
	    	} 
        } else {
        	Bitmap bitmap = BitmapFactory.decodeFile(this.photos.get(position).getFilePath());
        	imageView.setImageBitmap(bitmap);
        }
        
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                imageWidth, imageWidth));

        // image view click listener
        imageView.setOnClickListener(new OnImageClickListener(position));
        
        holderView.addView(imageView);
        holderView.addView(photoName);
        holderView.addView(photoDate);
        return holderView;
    }
	/**
	 * Two-pass decode: the first pass reads only dimensions, then scale doubles while halving
	 * still leaves both sides at least the requested size. For 4000x3000 with 500x500 requested,
	 * scale goes 1, 2, 4 and stops since 3000/4/2 is 375, so the bitmap decodes at 1000x750. A
	 * missing file returns null.
	 */
	public static Bitmap decodeFile(String filePath, int requiredWidth, int requiredHeight){
        Bitmap bitmap = null;
        try {
            File f = new File(filePath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in,null,o);
            in.close();
             int scale = 1;
             while(o.outWidth/scale/2>=requiredWidth && o.outHeight/scale/2>=requiredHeight)
                 scale *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(in,null,o2);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    /*
     * Click event listener for the grid cell
     * Launching ProgressPhotoFullscreen
     */
    class OnImageClickListener implements View.OnClickListener {
 
        int position;
        
        // constructor
        public OnImageClickListener(int position) {
            this.position = position;
        }
 
        @Override
        public void onClick(View v) {
            // on selecting grid view image
            // launch full screen activity
            Intent i = new Intent(mContext, ProgressPhotoFullscreen.class);
            // Extras follow getView's choice of source: the local folder path when not marked
            // toUpload, otherwise the photo's own file path; url is passed either way.
            if (!photos.get(position).getToUpload()) {
	            String RootDir = Environment.getExternalStorageDirectory() + File.separator + "PTDProgressPhotos";
	            String pathName = RootDir + "/" + photos.get(position).getFilename();
	            i.putExtra("filepath", pathName);
	            i.putExtra("url",photos.get(position).getUrl());
            } else {
            	i.putExtra("filepath", photos.get(position).getFilePath());
            	i.putExtra("url",photos.get(position).getUrl());
            }
            mContext.startActivity(i);
        }
 
    }

}
