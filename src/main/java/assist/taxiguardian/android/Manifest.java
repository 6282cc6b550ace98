/*
 * Holds the two custom permission name strings under the app's package prefix as constants.
 */
package assist.taxiguardian.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "assist.taxiguardian.android.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "assist.taxiguardian.android.permission.C2D_MESSAGE";
    }
}
