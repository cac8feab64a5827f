/*
 * Wraps an Autovelox as an Instruction2 so it can sit among guidance instructions. The constructor
 * copies its coordinates into a Location and takes its text from the autovelox string resource,
 * which getText and toString both return.
 */
package com.beldarel.andreuccicodrive.autovelox;

import android.location.Location;

import com.beldarel.andreuccicodrive.MainApplication;
import com.beldarel.andreuccicodrive.R;
import com.beldarel.andreuccicodrive.guidance.Instruction2;

public class AutoveloxItem extends Instruction2 {

    public Autovelox autovelox;

    public AutoveloxItem(Autovelox autovelox) {
        this.autovelox = autovelox;

        this.location = new Location("");
        this.location.setLatitude(autovelox.lat);
        this.location.setLongitude(autovelox.lon);
        // Requires MainApplication's context to be available when the item is built.
        this.text = MainApplication.getAppContext().getString(R.string.autovelox);
        this.type = ROUNDABOUT_EXIT;
        this.label = "";
    }


    @Override
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
