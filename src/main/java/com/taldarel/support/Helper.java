/*
 * Groups small helpers: splitting a #-delimited string, reading the stored account type, finding
 * an array index, measuring screen width and lenient number parsing that falls back to zero.
 */
package com.taldarel.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class Helper {
	
	Context mContext;
	
	public Helper (Context context) {
		mContext = context;
	}

	/**
	 * Returns first part, the third and later parts joined without separators, then second part,
	 * so a#b#c#d gives a, cd, b. A non-empty second part is required or returnResult[1] throws.
	 */
	public static String[] splitContString(String resToSplit) {
		String[] retStr = new String[3];
		String[] returnResult = resToSplit.split("#");
		String tog = "";
		retStr[0] = returnResult[0];
		for (int i = 2; i < returnResult.length; i++) {
			tog = tog + returnResult[i];
		}
		retStr[1] = tog;
		retStr[2] = returnResult[1];
		return retStr;
	}
	
	public static String getType (Context ctxt) {
        SharedPreferences prefs = ctxt.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);

    	// Gives none when type was never stored.
    	String  returner = prefs.getString("type", "none");
    	return returner;
	}
	
	/**
	 * First matching index, or -1 when absent.
	 */
	public static int getIndexOf(String value, String[] array) {
		int index = -1;
	    for(int i=0; i<array.length; i++) {
	        if( array[i].equals(value) ) {
	            index = i;
	            break;
	        }
	    }
	    return index;
	}
	
	public int getScreenWidth() {
		int columnWidth;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
 
        Display display = wm.getDefaultDisplay();
 
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        columnWidth = point.x;
        return columnWidth;
	}
	
	public boolean isInteger(String input) {  
	    try
	    {
	        Integer.parseInt(input);
	        return true;
	    }
	    catch(Exception e)
	    {
	        return false;
	    }
	}
	
	public boolean isDouble(String input) {  
	    try
	    {
	        Double.parseDouble(input);
	        return true;
	    }
	    catch(Exception e)
	    {
	        return false;
	    }
	}
	
	/**
	 * Unparseable input, including null, returns 0, indistinguishable from a real 0.
	 */
	public int stringToInt(String input) {
		int returner = 0;
		if (isInteger(input)) {
			returner = Integer.parseInt(input);
		}
		return returner;
	}
	
	public double stringToDouble(String input) {
		double returner= 0;
		if (isDouble(input)) {
			returner = Double.parseDouble(input);
		}
		return returner;
	}
	
	/**
	 * Only positive values are true.
	 */
	public static boolean intToBoolean(int theInt) {
		Boolean returner = false;
    	if (theInt > 0) {
    		returner = true;
    	}
    	return returner;
	}
}
