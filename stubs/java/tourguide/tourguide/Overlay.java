// Replacement for TourGuide's overlay (tourguide.tourguide.Overlay): the shade over the screen, with a hole around
// the highlighted view, and what a click on it does; it takes every click.
package tourguide.tourguide;

import android.view.View;

public class Overlay {
    int color;
    View.OnClickListener listener;

    public enum Style {
        Rectangle
    }

    public Overlay setBackgroundColor(int color) {
        this.color = color;
        return this;
    }

    /** The hole's shape: always a rectangle here. */
    public Overlay setStyle(Style style) {
        return this;
    }

    /** Clicks on the shade do not reach the views under it: always so here. */
    public Overlay disableClick(boolean disableClick) {
        return this;
    }

    /** Clicks on the hole do not reach the highlighted view: always so here. */
    public Overlay disableClickThroughHole(boolean disableClickThroughHole) {
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
        return this;
    }
}
