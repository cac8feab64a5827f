/*
 * Delays filtering in an AutoCompleteTextView: each performFiltering call shows the optional
 * progress bar and replaces any pending filter request with one posted autoCompleteDelay
 * milliseconds later, and onFilterComplete hides the bar again.
 */
package com.beldarel.andreuccicodrive.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private int autoCompleteDelay = 750;
    private ProgressBar loadingIndicator;
    public DelayAutoCompleteTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar pb){
        loadingIndicator = pb;
    }

    public void setAutoCompleteDelay(int delay){
        autoCompleteDelay = delay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (!isEnabled()) {
            return;
        }
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(VISIBLE);
        }
        // Typing "a", "ab" and "abc" less than 750 ms apart cancels each earlier message, so only
        // "abc" is filtered, 750 ms after the last key.
        handler.removeMessages(100);
        handler.sendMessageDelayed(handler.obtainMessage(100, text), autoCompleteDelay);
    }

    // Runs the actual filtering once the delay has passed without new input
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // obtainMessage(what, obj) leaves arg1 at 0, so the superclass receives key code 0.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence)msg.obj, msg.arg1);
        }
    };

    @Override
    public void onFilterComplete(int count){
        if(loadingIndicator != null)
            loadingIndicator.setVisibility(GONE);
        super.onFilterComplete(count);
    }
}
