/*
 * Shows one schedule CalendarEntry as a card with a title, notes, a check-in toolbar titled with
 * the entry's time, and a date toolbar that appears on request. The constructor inflates the
 * layout, looks up the views, wires the toolbar menu and then fills the texts. Tapping the
 * check-in item toggles the entry's state and re-syncs the button label and a dim overlay, which
 * fades in when the entry is checked in and out when it is not. All check-in state is read from
 * the CalendarEntry; the view keeps no flag of its own.
 */
package com.taldarel.views;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;
import com.taldarel.support.CalendarEntry;
import com.taldarel.support.TimeHelper;

import java.util.Arrays;

public class ScheduleEntryView extends LinearLayout {

    TimeHelper timeHelper;
    CalendarEntry theCalendarEntry;
    Context mContext;
    /**
     * Duration in milliseconds shared by the overlay fade and the title colour animation.
     */
    int transitionTime = 1000;

    Toolbar dateToolbar;
    Toolbar checkInToolbar;
    TextView titleText;
    TextView noteText;
    Space bottomSpace;
    ViewGroup dimLayer;

    public ScheduleEntryView(Context context, CalendarEntry theCalendarEntry) {
        this(context, null, theCalendarEntry);
    }

    /**
     * The AttributeSet goes only to LinearLayout; all content comes from the entry.
     */
    public ScheduleEntryView(Context context, AttributeSet attrs, CalendarEntry theCalendarEntry) {
        super(context, attrs);
        mContext = context;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.START);

        //Inflate layout into this calendar entry view
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.schedule_entry_view_layout, this, true);

        timeHelper = new TimeHelper();
        this.theCalendarEntry = theCalendarEntry;

        dateToolbar = (Toolbar) findViewById(R.id.dateToolbar);
        checkInToolbar = (Toolbar) findViewById(R.id.checkInToolbar);
        titleText = (TextView) findViewById(R.id.titleText);
        noteText = (TextView) findViewById(R.id.noteText);
        bottomSpace = (Space) findViewById(R.id.bottomSpace);

        dimLayer = (ViewGroup) findViewById(R.id.dimLayer);

        // Must run after the view lookups, because it uses checkInToolbar and, through
        // setCheckInButtonTextAndDim, dimLayer.
        setUpToolbar();

        setUp();
    }

    /**
     * Refreshes only the texts; the check-in label and the overlay are left as they are.
     */
    public void setUp(){

        setTitleText();
        setNoteText();
        setTimeText();

    }

    public void setUpToolbar(){

        // Exceptions here are logged with the line of their top stack frame instead of being
        // thrown, so construction carries on.
        try {

            /* Inflate toolbar menu */
            checkInToolbar.inflateMenu(R.menu.sched_entry_toolbar);

            //Calendar entry types that shouldn't show companion "view" button
            String []noViewEventTypes = {"Other"};
            // Only an entry whose type is exactly "Other" hides the view-companion item, because
            // List.contains uses case-sensitive equals.
            if (Arrays.asList(noViewEventTypes).contains(theCalendarEntry.getType())){
                checkInToolbar.getMenu().findItem(R.id.schedView).setVisible(false);
            }

            // Initial sync: a checked-in entry starts fading to dim, while unDim does nothing
            // unless the overlay is already visible.
            setCheckInButtonTextAndDim(true);

            checkInToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    boolean success = false;


                    if (menuItem.getItemId() == R.id.schedCheckIn) {

                        checkIn();
                        // checkIn() has just changed the entry, so this call reads the new
                        // check-in time to choose both the label and the fade direction.
                        setCheckInButtonTextAndDim(true);
                        success = true;

                    } else if (menuItem.getItemId() == R.id.schedView) {

                        theCalendarEntry.viewCompanion();
                        success = true;

                    }

                    // Returning false leaves other menu items unconsumed.
                    return success;
                }
            });
        } catch (Exception e){
            Log.e("Exception", "e1: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
        }

    }

    /**
     * A positive check-in time counts as checked in, so the same button undoes a check-in or
     * performs one.
     */
    private void checkIn(){
        if (theCalendarEntry.getCheckInTime() > 0){
            theCalendarEntry.checkInUndo();
        } else {
            theCalendarEntry.checkIn();
        }
    }

    /**
     * With dim false only the label changes; with true the overlay also animates in or out to
     * match.
     */
    private void setCheckInButtonTextAndDim(Boolean dim){
        MenuItem item = checkInToolbar.getMenu().findItem(R.id.schedCheckIn);
        if (theCalendarEntry.getCheckInTime() > 0){
            item.setTitle(mContext.getString(R.string.undo_check_in));
            if (dim) dim();
        } else {
            item.setTitle(mContext.getString(R.string.check_in));
            if (dim) unDim();
        }
    }



    /**
     * Nothing in this class hides the date toolbar again once it has been shown.
     */
    public void showDate(){
        dateToolbar.setVisibility(View.VISIBLE);
        dateToolbar.setTitle(theCalendarEntry.getDateText());
    }

    public void setTimeText(){
        checkInToolbar.setTitle(theCalendarEntry.getTimeText());
    }

    public void setTitleText(){
        titleText.setText(theCalendarEntry.getTitle());
    }

    public void setNoteText(){
        noteText.setText(theCalendarEntry.getNotes());
    }

    public void removeBottomSpace(){
        bottomSpace.setVisibility(View.GONE);
    }


    /**
     * Shows the overlay and fades it from transparent to opaque. setFillAfter keeps it at full
     * alpha after the animation ends.
     */
    public void dim(){

        dimLayer.setVisibility(View.VISIBLE);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(transitionTime);
        fadeIn.setFillEnabled(true);
        fadeIn.setFillAfter(true);
        dimLayer.startAnimation(fadeIn);

        //Fade toolbar title text to grey.
        ObjectAnimator colorAnim = ObjectAnimator.ofInt(checkInToolbar, "titleTextColor", Color.WHITE, Color.GRAY);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setDuration(transitionTime);
        colorAnim.start();

    }

    public void unDim(){

        // Only a visible overlay is faded out, so repeated unDim calls have no effect.
        if (dimLayer.getVisibility() == View.VISIBLE) {

            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Without fill-after the overlay would snap back to full opacity, so hiding it
                    // when the animation ends is what keeps it off the card.
                    dimLayer.setVisibility(View.GONE);
                }
            });
            fadeOut.setDuration(transitionTime);
            dimLayer.startAnimation(fadeOut);

            //Fade toolbar title text back to white
            ObjectAnimator colorAnim = ObjectAnimator.ofInt(checkInToolbar, "titleTextColor", Color.GRAY, Color.WHITE);
            colorAnim.setEvaluator(new ArgbEvaluator());
            colorAnim.setDuration(transitionTime);
            colorAnim.start();

        }
    }
}
