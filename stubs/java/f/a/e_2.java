// Replacement for the tour library's tooltip (obfuscated name): the text, colours, gravity and entry animation of
// a tip.
package f.a;

import android.view.Gravity;
import android.view.animation.Animation;

public class e_2 {
    String text;
    int textColor;
    int backgroundColor;
    int gravity = Gravity.CENTER;
    boolean shadow;
    Animation enterAnimation;

    public e_2 a(String text) {
        this.text = text;
        return this;
    }

    public e_2 a(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public e_2 a(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public e_2 a(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    public e_2 b(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /** Where the tip stands on the screen (Gravity flags). */
    public e_2 c(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
