/*
 * Starts a background address lookup through GetAddressTask, which reports to the given Handler;
 * the SDK check short-circuits so Geocoder.isPresent, absent before API 9, is never called there.
 */
package assist.taxiguardian.android;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

public final class LocationUtils {
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public static final String APPTAG = "GeoTeam";

    public static void getAddress(Context context, Location currentLocation, Handler delegate) {
        if (Build.VERSION.SDK_INT < 9 || Geocoder.isPresent()) {
            new GetAddressTask(context, delegate).execute(currentLocation);
        }
    }
}
