// Replacement for the tour library's overlay (obfuscated name): the shade over the screen, with a hole around the
// highlighted view, and what a click on it does; it takes every click.
package f.a;

import android.view.View;

public class b_2 {
    int color;
    View.OnClickListener listener;

    public enum a_2 {
        Rectangle
    }

    public b_2 a(int color) {
        this.color = color;
        return this;
    }

    /** The hole's shape: always a rectangle here. */
    public b_2 a(a_2 style) {
        return this;
    }

    /** Clicks on the shade do not reach the views under it: always so here. */
    public b_2 b(boolean disableClick) {
        return this;
    }

    /** Clicks on the hole do not reach the highlighted view: always so here. */
    public b_2 a(boolean disableClickThroughHole) {
        return this;
    }

    public b_2 a(View.OnClickListener listener) {
        this.listener = listener;
        return this;
    }
}
