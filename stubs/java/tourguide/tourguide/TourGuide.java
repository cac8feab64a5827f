// Replacement for TourGuide's guide (tourguide.tourguide.TourGuide): shades the screen except the highlighted view,
// shows the tip, and hands clicks on the shade to the overlay's listener until it is cleaned up.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TourGuide {
    private final Activity activity;
    private ToolTip toolTip;
    private Overlay overlay;
    private View shade;

    public enum Technique {
        Click
    }

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /** How the user moves on: a click, the only way here. */
    public TourGuide with(Technique technique) {
        // The technique argument is ignored in this stub and no pointer is shown, unlike
        // TourGuide, which keeps the technique and uses it to animate its pointer.
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    /** Starts the step on target. */
    public void playOn(View target) {
        FrameLayout layer = new Shade(activity, target, overlay.color);
        layer.setOnClickListener(overlay.listener);
        TextView tip = new TextView(activity);
        tip.setText(toolTip.title);
        tip.setTextColor(toolTip.textColor);
        tip.setBackgroundColor(toolTip.backgroundColor);
        tip.setPadding(24, 16, 24, 16);
        if (toolTip.shadow)
            tip.setElevation(8);
        layer.addView(tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, toolTip.gravity));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(layer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (toolTip.enterAnimation != null)
            tip.startAnimation(toolTip.enterAnimation);
        shade = layer;
    }

    /** Ends the step: the shade and the tip go. */
    public void cleanUp() {
        if (shade != null)
            ((ViewGroup) shade.getParent()).removeView(shade);
        shade = null;
    }

    private static class Shade extends FrameLayout {
        private final View target;
        private final Paint paint = new Paint();

        Shade(Context context, View target, int color) {
            super(context);
            this.target = target;
            paint.setColor(color);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int[] own = new int[2];
            int[] hole = new int[2];
            getLocationInWindow(own);
            target.getLocationInWindow(hole);
            int left = hole[0] - own[0], top = hole[1] - own[1];
            int right = left + target.getWidth(), bottom = top + target.getHeight();
            canvas.drawRect(0, 0, getWidth(), top, paint);
            canvas.drawRect(0, bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, top, left, bottom, paint);
            canvas.drawRect(right, top, getWidth(), bottom, paint);
        }
    }
}
