// Replacement for CustomGauge (pl.pawelkleczkowski.customgauge): a gauge drawn as a horizontal bar filled up to its
// value, out of the layout's android:max.
package pl.pawelkleczkowski.customgauge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CustomGauge extends ProgressBar {
    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setValue(int value) {
        setProgress(value);
    }
}
