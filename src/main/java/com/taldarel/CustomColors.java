/*
 * Holds the app's theme colours and background-image choice in fields loaded from a private
 * SharedPreferences file, and applies them to Android widgets. Colour updates arrive either as a
 * Bundle or as a JSON string; both paths build the same six-key map and pass it to saveColors.
 * saveColors parses the hex values, falls back to resource colours, saves everything and starts an
 * image download when the background file is absent locally. The many update methods only read the
 * cached fields, which the constructor fills through loadColors before any of them can run.
 * updateBackgroundImage remembers its view so the download callback can repaint it once the file
 * arrives.
 */
package com.taldarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldarel.support.DownloadImageCompleteListener;
import com.taldarel.support.FileHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomColors {

    Context mContext;
    FileHelper fileHelper;
    PTDUser user;
    /**
     * Red and green accent colours as packed ARGB ints; red tints buttons, text, edit fields, tabs
     * and icons, while green draws the action bar's bottom border.
     */
    private int ptdRedCust;
    private int ptdGreenCust;
    private int actionBarBgColor;
    private int actionBarTextColor;
    /**
     * Holds a file name only, which is resolved under the PTDVideos folder of external storage
     * wherever a path is built.
     */
    private String backgroundFilename;
    private Boolean usingCustomBackground;
    /**
     * Last view passed to updateBackgroundImage; the download-complete callback repaints this
     * view, and it stays null until that method is called.
     */
    View backgroundView = null;

    // Constructor to get all the shared preferences, which represent the colors and background to use
    public CustomColors(Context context) {
        // The file helper and user are kept for saveColors and the permission checks, and
        // loadColors then fills every colour field so no getter returns an unset zero.
        mContext = context;
        fileHelper = new FileHelper(mContext);
        user = new PTDUser(mContext);
        loadColors();
    }

    public void loadColors() {
        // Reads the same "com.taldarel" preferences file that saveColors writes; each missing
        // colour key falls back to its colour resource, and the background defaults to no file and
        // not in use.
        SharedPreferences settings = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        ptdRedCust = settings.getInt("ptdRedCust", mContext.getResources().getColor(R.color.ptd_red));
        ptdGreenCust = settings.getInt("ptdGreenCust", mContext.getResources().getColor(R.color.ptd_green));
        actionBarBgColor = settings.getInt("actionBarBgColor", mContext.getResources().getColor(R.color.action_bar_color));
        actionBarTextColor = settings.getInt("actionBarTextColor", mContext.getResources().getColor(R.color.action_bar_text_color));
        backgroundFilename = settings.getString("backgroundFilename", "");
        usingCustomBackground = settings.getBoolean("usingCustomBackground", false);
    }

    public int getPTDRedCust() { return ptdRedCust; }
    public int getPTDGreenCust() { return ptdGreenCust; }
    public int getActionBarBgColor() { return actionBarBgColor; }
    public int getActionBarTextColor() { return actionBarTextColor; }

    /**
     * Joins external storage, the PTDVideos folder and the stored name, e.g. a storage root of
     * /sdcard and bg.jpg give /sdcard/PTDVideos/bg.jpg; nothing here checks that the file exists.
     */
    public String getBackgroundPath() {
        String RootDir = Environment.getExternalStorageDirectory()
                + File.separator + "PTDVideos";

        return RootDir + File.separator + backgroundFilename;
    }

    public Boolean getUsingCustomBackground() { return usingCustomBackground; }

    // Changes the colors from the bundle's data and updates the local settings.
    // Returns boolean so we know if notification is required
    public Boolean updateFromBundle(Bundle dataExtras) {
        // Only the exact string "1" in the notify extra makes the result true, so "0", "true" or
        // any other text returns false.
        Boolean notify = false;
        String redString = dataExtras.getString("red_color");
        String greenString = dataExtras.getString("green_color");
        String actBarBgString = dataExtras.getString("action_bar_bg");
        String actBarTextString = dataExtras.getString("action_bar_text");
        String backgroundFilename = dataExtras.getString("background_filename_android");
        String usingCustomBackgroundString = dataExtras.getString("using_custom_background_android");
        String notifyString = dataExtras.getString("notify");
        String clientsCanUpdate = dataExtras.getString("clients_can_update_android");

        // These keys must match the names saveColors looks up; an extra absent from the bundle is
        // stored in the map as null.
        Map<String, String> colorMap = new LinkedHashMap<String, String>();
        colorMap.put("redString", redString);
        colorMap.put("greenString", greenString);
        colorMap.put("actBarBgString", actBarBgString);
        colorMap.put("actBarTextString", actBarTextString);
        colorMap.put("newBackgroundFilename", backgroundFilename);
        colorMap.put("usingCustomBackgroundString", usingCustomBackgroundString);

        // only save if clients may update (setting is 1) or the user is the trainer
        if (clientsCanUpdate.equals("1") || (user.getTrainerId() == user.getUserId())) {
            saveColors(colorMap);
        }

        if (notifyString.equals("1")) { notify = true; }

        return notify;
    }

    // update the local colors from the server
    public void updateFromServer(String colorString) {
        try {
            // Invalid JSON throws here and is only logged, so the current colours stay unchanged.
            JSONObject colorObject = new JSONObject(colorString);
            // only process if customising is allowed and this is not a custom build
            if (!colorObject.optString("customise").equals("no") && !BuildConfig.CUSTOM){
                // Missing colour keys become empty strings, which saveColors turns into the
                // resource defaults.
                String redString = colorObject.optString("red_color");
                String greenString = colorObject.optString("green_color");
                String actBarBgString = colorObject.optString("action_bar_bg");
                String actBarTextString = colorObject.optString("action_bar_text");
                String newBackgroundFilename = colorObject.optString("background_filename_android");
                String usingCustomBackgroundString = colorObject.optString("using_custom_background_android");
                String clientsCanUpdate = colorObject.optString("clients_can_update_android");

                Map<String, String> colorMap = new LinkedHashMap<String, String>();
                colorMap.put("redString", redString);
                colorMap.put("greenString", greenString);
                colorMap.put("actBarBgString", actBarBgString);
                colorMap.put("actBarTextString", actBarTextString);
                colorMap.put("newBackgroundFilename", newBackgroundFilename);
                colorMap.put("usingCustomBackgroundString", usingCustomBackgroundString);

                // only save if clients may update (setting is 1) or the user is the trainer
                if (clientsCanUpdate.equals("1") || (user.getTrainerId() == user.getUserId())) {
                    saveColors(colorMap);
                }
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    // save the colors locally
    public void saveColors(Map<String, String> colorMap) {
        // Expects the six keys built by updateFromBundle and updateFromServer. Each colour is
        // applied only when it is non-empty and accepted by checkHex; otherwise a default resource
        // colour replaces it, so a bad value resets the colour rather than keeping the previous
        // one.
        String redString = colorMap.get("redString");
        String greenString = colorMap.get("greenString");
        String actBarBgString = colorMap.get("actBarBgString");
        String actBarTextString = colorMap.get("actBarTextString");
        String newBackgroundFilename = colorMap.get("newBackgroundFilename");
        String usingCustomBackgroundString = colorMap.get("usingCustomBackgroundString");

        try {
            // set as a string so any value of 0 will be treated as off
            if (usingCustomBackgroundString.equals("1")) {
                // Any value other than exactly "1", including "true" or an empty string, turns the
                // custom background off.
                usingCustomBackground = true;
            } else {
                usingCustomBackground = false;
            }
            if (!redString.equals("") && checkHex(redString)) {
                ptdRedCust = Color.parseColor(redString);
            } else {
                ptdRedCust = mContext.getResources().getColor(R.color.ptd_red);
            }
            if (!greenString.equals("") && checkHex(greenString)) {
                ptdGreenCust = Color.parseColor(greenString);
            } else {
                ptdGreenCust = mContext.getResources().getColor(R.color.ptd_green);
            }
            if (!actBarBgString.equals("") && checkHex(actBarBgString)) {
                actionBarBgColor = Color.parseColor(actBarBgString);
            } else {
                // The action bar falls back to ptd_black and white here, not to the action-bar
                // colour resources that loadColors uses as defaults.
                actionBarBgColor = mContext.getResources().getColor(R.color.ptd_black);
            }
            if (!actBarTextString.equals("") && checkHex(actBarTextString)) {
                actionBarTextColor = Color.parseColor(actBarTextString);
            } else {
                actionBarTextColor = mContext.getResources().getColor(android.R.color.white);
            }
            // The file name is stored as given; the path check that rejects names escaping the
            // folder happens later, in downloadBackgroundImage and updateBackgroundImage.
            backgroundFilename = newBackgroundFilename;
            // save all preferences to one personal file
            SharedPreferences settings = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            edit.putInt("ptdRedCust", ptdRedCust);
            edit.putInt("ptdGreenCust", ptdGreenCust);
            edit.putInt("actionBarBgColor", actionBarBgColor);
            edit.putInt("actionBarTextColor", actionBarTextColor);
            edit.putString("backgroundFilename", backgroundFilename);
            edit.putBoolean("usingCustomBackground", usingCustomBackground);
            // apply writes in the background, but the fields above already hold the new values, so
            // the getters see them immediately.
            edit.apply();

            String RootDir = Environment.getExternalStorageDirectory()
                    + File.separator + "PTDVideos";
            // check that the required background file exists locally and, if not, download
            String backgroundFilePath = RootDir + File.separator +
                    backgroundFilename;
            // A download is attempted whenever the file is absent, whether or not the custom
            // background is switched on.
            if (!fileHelper.fileExists(backgroundFilePath)) {
                downloadBackgroundImage(backgroundFilename);
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Converts density-independent pixels using the screen's display metrics, e.g. 10 dp on a
     * screen with density 2.0 gives 20.0 px.
     */
    public static float dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    public void downloadBackgroundImage(String filename) {
        // just a quick routine to download the required background image
        String RootDir = Environment.getExternalStorageDirectory()
                + File.separator + "PTDVideos";
        // The remote URL ends with the same file name that is used for the local copy.
        String backgroundUrl = "http://backgrounds.example/app_backgrounds/" + filename;
        String destFilePath = RootDir + File.separator +
                filename;
        // Rejects names that resolve outside the folder, e.g. "../x.png" canonicalises above
        // PTDVideos, so nothing is fetched or written.
        if (!isInsideFolder(RootDir, destFilePath)) {
            return;
        }
        /* Now download the file. */
        fileHelper.setListener(new DownloadImageCompleteListener() {
            @Override
            public void onComplete() {
                updateBackgroundImage(backgroundView);
            }
        });

        fileHelper.asynchDownloadImage(backgroundUrl, destFilePath);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links, and the appended separator stops a
     * sibling folder such as PTDVideosX from matching; any IOException counts as outside.
     */
    private static boolean isInsideFolder(String rootDir, String filePath) {
        try {
            String base = new File(rootDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A string is valid when Color.parseColor accepts it, such as "#RRGGBB", "#AARRGGBB" or one of
     * its named colours; e.g. "#FF0000" passes and "#GG0000" fails.
     */
    public static boolean checkHex(String string) {
        boolean isOk = true;
        try {
            Color.parseColor(string);
        } catch (IllegalArgumentException e) {
            isOk = false;
        }
        return isOk;
    }

    public void updateElButton(Button button) {
        // Padding is set in raw pixels, so its visible size varies with screen density.
        int padLeftRight = 20;
        int padTopBottom = 6;
        button.setPadding(padLeftRight, padTopBottom, padLeftRight, padTopBottom);

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {mContext.getResources().getColor(R.color.ptd_transparent), mContext.getResources().getColor(R.color.ptd_transparent)});
        gradient.setCornerRadius(5f);
        gradient.setStroke(2, ptdRedCust);

        GradientDrawable gradientPressed = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {mContext.getResources().getColor(R.color.ptd_light_grey), mContext.getResources().getColor(R.color.ptd_light_grey)});
        gradientPressed.setCornerRadius(5f);
        gradientPressed.setStroke(2, ptdRedCust);

        // StateListDrawable uses the first entry whose states match, so the pressed fill is added
        // before the not-pressed entry, which is marked by the negated attribute.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientPressed);
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, gradient);

        // Both states share the red stroke and the red text; only the fill changes, from
        // transparent to light grey while pressed.
        button.setBackgroundDrawable(stateListDrawable);
        button.setTextColor(ptdRedCust);
    }

    public void updateActionBar(ActionBar actBar) {
        // The casts require actionbar_bg to be a layer list whose two identified layers are
        // GradientDrawables; the background layer takes the bar colour and the bottom border the
        // green accent.
        LayerDrawable layerDrawable = (LayerDrawable)
                mContext.getResources().getDrawable(R.drawable.actionbar_bg);
        GradientDrawable backgroundDrawable = (GradientDrawable) layerDrawable
                .findDrawableByLayerId(R.id.actionbar_background);
        backgroundDrawable.setColor(actionBarBgColor);
        GradientDrawable bottomDrawable = (GradientDrawable) layerDrawable
                .findDrawableByLayerId(R.id.actionbar_bottom_border);
        bottomDrawable.setColor(ptdGreenCust);
        actBar.setBackgroundDrawable(layerDrawable);
        // also set the title text color
        setActionbarTextColor(actBar, actionBarTextColor);
    }

    public void updateProgressRotator(ViewGroup progressRotator) {
        // Assumes the ProgressBar is the rotator's first child; its indeterminate spinner drawable
        // gets the red accent filter and is set back on the bar.
        ProgressBar progressBar = (ProgressBar) progressRotator.getChildAt(0);
        Drawable drawable = progressBar.getIndeterminateDrawable();
        drawable.setColorFilter(colorToColorFilter(ptdRedCust));
        progressBar.setIndeterminateDrawable(drawable);
    }

    private void setActionbarTextColor(ActionBar actBar, int color) {
        // Rewraps the current title in one span covering its full length, so a title set later
        // without this method loses the colour.
        String title = actBar.getTitle().toString();
        Spannable spannableTitle = new SpannableString(title);
        spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actBar.setTitle(spannableTitle);
    }

    public void setOverflowButtonColor(AppCompatActivity activity) {
        // The filter and the description are computed once; the overflow button is found by its
        // content description because it is located without a view id.
        final ColorFilter colorFilter = colorToColorFilter(actionBarTextColor);
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        // The listener runs after every layout pass until the overflow button exists, then tints
        // the first match and removes itself, so a button created late is still coloured.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (!outViews.isEmpty()) {
                    // The cast assumes the support library's overflow view is an
                    // AppCompatImageView.
                    AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                    overflow.setColorFilter(colorFilter);
                    removeOnGlobalLayoutListener(decorView, this);
                }
            }
        });
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){
        // Before Jelly Bean only the older-named removeGlobalOnLayoutListener exists; later
        // versions use the renamed method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public void menuItemColor(MenuItem item) {
        Drawable drawable = item.getIcon();
        // The filter is set on the icon object the item already holds, so no setter call follows.
        drawable.setColorFilter(colorToColorFilter(actionBarTextColor));
    }

    public void updateButtonImage(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        drawable.setColorFilter(colorToColorFilter(ptdRedCust));
        imageView.setImageDrawable(drawable);
    }

    /**
     * Builds a colour matrix whose first four columns are zero for red, green and blue, so each
     * pixel's colour is replaced by the constant offsets while its alpha passes through; an icon
     * keeps its shape and transparency but becomes one solid colour. The input colour's own alpha
     * is not used.
     */
    public ColorFilter colorToColorFilter(int color) {
        // splits out the colours and builds the array for the color matrix
        int color_r = (color & 0x00FF0000) / 0xFFFF;
        int color_g = (color & 0x0000FF00) / 0xFF;
        int color_b = color & 0x000000FF;
        float[] matrix = new float[]{0, 0, 0, 0, color_r ,
                0, 0, 0, 0, color_g ,
                0, 0, 0, 0, color_b ,
                0, 0, 0, 1, 0};
        ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        return colorFilter;
    }

    public void updateBackgroundImage(View view) {
        // Stored even when null, so a later download completion repaints the view most recently
        // passed here.
        backgroundView = view;

        if (backgroundView != null) {
            if (usingCustomBackground) {
                String RootDir = Environment.getExternalStorageDirectory()
                        + File.separator + "PTDVideos";
                String backgroundFilePath = RootDir + File.separator +
                        backgroundFilename;
                // If the custom file is missing or outside the folder, the view keeps its current
                // background; a download started by saveColors calls this method again when it
                // completes.
                if (isInsideFolder(RootDir, backgroundFilePath) && fileHelper.fileExists(backgroundFilePath)) {
                    // The full image is decoded from disk each time this method runs.
                    Bitmap bmp = BitmapFactory.decodeFile(backgroundFilePath);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bmp);
                    if (view != null) {
                        view.setBackgroundDrawable(bitmapDrawable);
                    }
                }
            } else {
                // Without a custom background, the bundled blurred drawable is used.
                view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_blur));
            }
        }
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it through the context.
     */
    public void updateTextView(TextView textView, int color) {
        textView.setTextColor(mContext.getResources().getColor(color));
    }

    public void updateTextView(TextView textView) {
        // This overload applies the cached red accent directly.
        textView.setTextColor(ptdRedCust);
    }

    /*
     * The code below colours the underline, the cursor (via reflection) and the background tint.
     */
    public void updateEditText(EditText editText) {
        // Each of the three steps has its own try block, so a failure in one is logged with its
        // own tag and the others still run.
        try {
            editText.getBackground().setColorFilter(colorToColorFilter(ptdRedCust));
        } catch (Exception e) {
            Log.e("Exception", "Cols EDT1: " + e.toString());
        }
        try {
            setCursorDrawableColor(editText, ptdRedCust);
        } catch (Exception e) {
            Log.e("Exception", "Cols EDT2: " + e.toString());
        }
        try {
            tintWidget(editText, ptdRedCust);
        } catch (Exception e) {
            Log.e("Exception", "Cols EDT3: " + e.toString());
        }
    }

    /**
     * Unlike the one-argument version, exceptions from the background filter and the tint reach
     * the caller; the cursor keeps the red accent while the underline and tint use the given
     * colour.
     */
    public void updateEditText(EditText editText, int underlineColor) {
        editText.getBackground().setColorFilter(colorToColorFilter(underlineColor));
        setCursorDrawableColor(editText, ptdRedCust);
        tintWidget(editText, underlineColor);
    }

    /**
     * Reaches TextView's private cursor resource id and its editor's cursor drawables by
     * reflection; any Throwable, such as a field absent on some Android version, is swallowed and
     * the default cursor stays.
     */
    private void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            // make 0 and 1 same so no blinking because of clearing the other cursor
            drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(colorToColorFilter(color));
            drawables[1].setColorFilter(colorToColorFilter(color));
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    private void tintWidget(View view, int color) {
        // Wraps the current background so the tint works across API levels, then installs the
        // wrapper as the new background.
        Drawable wrappedDrawable = DrawableCompat.wrap(view.getBackground());
        DrawableCompat.setTint(wrappedDrawable, color);
        view.setBackgroundDrawable(wrappedDrawable);
    }

    public void updateFloatingActionButton(FloatingActionButton fab) {
        // A single-colour state list gives the same red fill in every button state.
        fab.setBackgroundTintList(ColorStateList.valueOf(ptdRedCust));
    }

    public void updateTabs(TabLayout tabLayout) {
        // Only the selected-tab indicator is coloured; tab text keeps its theme colours.
        tabLayout.setSelectedTabIndicatorColor(ptdRedCust);
    }

    public void updateLine(View view) {
        view.setBackgroundColor(ptdRedCust);
    }

}
