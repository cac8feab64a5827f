// Replacement for the sunrise/sunset calculator the app was built with: hands on to ca.rmen's lib-sunrise-sunset.
package solar.calc.times;

import ca.rmen.sunrisesunset.SunriseSunset;

import java.util.Calendar;

public class SunTimes {
    /** {sunrise, sunset} of the given day at the given place. */
    public static Calendar[] getSunTimes(Calendar day, double latitude, double longitude) {
        return SunriseSunset.getSunriseSunset(day, latitude, longitude);
    }
}
