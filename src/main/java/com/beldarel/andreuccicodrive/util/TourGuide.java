/*
 * Runs a step-by-step on-screen tour with the tourguide library, one tooltip per target view.
 * addStep appends to parallel lists of views and messages; showNext shows the current step, and a
 * click on its overlay cleans it up and advances, so a single showNext call walks every step and
 * the counter returns to 0 at the end.
 */
package com.beldarel.andreuccicodrive.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;

import com.beldarel.andreuccicodrive.R;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;

import java.util.ArrayList;

public class TourGuide {

    private Activity activity;
    private ArrayList<View> targetViews = new ArrayList<View>();
    private ArrayList<String> messages = new ArrayList<String>();
    private ArrayList<String> descriptions = new ArrayList<String>();
    private int step = 0;
    /**
     * Steps before this index use TOP gravity and later ones BOTTOM; with midIndex 2 and four
     * steps, steps 0 and 1 use TOP.
     */
    private final int midIndex;

    public TourGuide(Activity activity,int midIndex){
        this.activity = activity;
        this.midIndex = midIndex;
    }

    public void addStep(View targetView, String message){
        targetViews.add(targetView);
        messages.add(message);
    }

    public void showNext(){
        // An empty tour or an out-of-range step only resets the counter and shows nothing.
        if(step < messages.size() && step < targetViews.size()) {
            // Slides the tooltip up from 200 px below over one second with a bounce and keeps the
            // end position.
            Animation enterAnimation = new TranslateAnimation(   0,   0, 200,   0);
            enterAnimation.setDuration(1000);
            enterAnimation.setFillAfter(true);
            enterAnimation.setInterpolator(new BounceInterpolator());

            ToolTip tipView = new ToolTip()
                    .setTitle(messages.get(step))
                    .setTextColor(Color.parseColor("#FF000000"))
                    .setShadow(true)
                    .setEnterAnimation(enterAnimation);

            if(step < midIndex)
                tipView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            else
                tipView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            tipView.setBackgroundColor(activity.getResources().getColor(R.color.uccinav_red));

            //effetto al click sul bottone
            final tourguide.tourguide.TourGuide guide = tourguide.tourguide.TourGuide.init(activity)
                    .with(tourguide.tourguide.TourGuide.Technique.Click)
                    .setToolTip(tipView);

            guide.setOverlay(new Overlay().setBackgroundColor(Color.parseColor("#80000000")).setStyle(Overlay.Style.Rectangle)
                    .disableClick(true)
                    .disableClickThroughHole(true)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guide.cleanUp();
                            // Advancing the shared counter and calling showNext chains the tour;
                            // after the last step it resets so a later showNext starts over.
                            step++;
                            if (step < targetViews.size())
                                showNext();
                            else
                                step = 0;
                        }
                    })
            ).playOn(targetViews.get(step));
        }
        else
            step = 0;
    }
}
