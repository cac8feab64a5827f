// Replacement for TourGuide's tooltip (tourguide.tourguide.ToolTip): the text, colours, gravity and entry animation
// of a tip.
package tourguide.tourguide;

import android.view.Gravity;
import android.view.animation.Animation;

public class ToolTip {
    String title;
    int textColor;
    int backgroundColor;
    int gravity = Gravity.CENTER;
    boolean shadow;
    Animation enterAnimation;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public ToolTip setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /** Where the tip stands on the screen (Gravity flags). */
    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
