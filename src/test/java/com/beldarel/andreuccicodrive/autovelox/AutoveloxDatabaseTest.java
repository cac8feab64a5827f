/*
 * Checks AutoveloxDatabase.findInBounds on two cameras written straight into its table. One lies
 * inside the box, the other north of it at latitude 45.0790, above the box's 45.0750, and only the
 * inside one must come back with its exact coordinates.
 */
package com.beldarel.andreuccicodrive.autovelox;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Speed cameras between two notes, looked up as onStartNavigation does. */
@RunWith(RobolectricTestRunner.class)
public class AutoveloxDatabaseTest {
    @Test
    public void findsTheCameraInsideTheBoxOnly() {
        AutoveloxDatabase cameras = new AutoveloxDatabase(RuntimeEnvironment.getApplication());
        String insert = "INSERT INTO autovelox (latitude, longitude) VALUES (?, ?)";
        cameras.database.execSQL(insert, new Object[] {45.0712, 7.6811});
        cameras.database.execSQL(insert, new Object[] {45.0790, 7.6811});

        // The second longitude, 7.6800, is smaller than the first, 7.6830, so the lookup has to
        // work when the corners are not given lowest first.
        ArrayList<Autovelox> found = cameras.findInBounds(45.0700, 7.6830, 45.0750, 7.6800);

        assertEquals(1, found.size());
        assertEquals(45.0712, found.get(0).lat, 1e-9);
        assertEquals(7.6811, found.get(0).lon, 1e-9);
    }
}
