/*
 * Keeps one process-wide list of alerts, each with a name, an integer ID and an image string, and
 * mirrors it as JSON in the app's private SharedPreferences under KEY_CONFIG. getInstance creates
 * the list on first use and fills it from the stored JSON without saving it again, while the
 * public array overload of fillAlerts appends entries and then rewrites the stored JSON from the
 * whole list. clearAlerts deletes the stored value and drops the list, so the next getInstance
 * starts over. The private fill overloads and saveInstance do nothing while the list is null, so
 * getInstance has to run first.
 */
package assist.taxiguardian.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert {
    /**
     * Null until getInstance runs and again after clearAlerts; between those points every caller
     * of getInstance gets this same list object.
     */
    private static ArrayList<Alert> instance;
    private String alertName;
    private int alertID;
    private String image;
    /**
     * Preference key in the shared preferences file that every method here opens; its value is an
     * object whose "alerts" array holds objects with alertName, alertID and image.
     */
    private static String KEY_CONFIG = "assist.taxiguardian.android.KEY_ALERT";

    /**
     * If the stored JSON fails to parse, the exception is only printed and the list keeps whatever
     * entries were added before the failure, possibly none; later calls return that list without
     * retrying the load.
     */
    public static synchronized ArrayList<Alert> getInstance(Context appContext) {
        if (instance == null) {
            instance = new ArrayList<Alert>();
            try {
                fillAlerts(appContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Returns true when the key holds a string that parses as a JSON object, even if the list is
     * still null and nothing gets added; it passes saveInstance false because the data has just
     * come from storage.
     */
    public static boolean fillAlerts(Context appContext) throws JSONException {
        boolean exists = false;

        /*leemos las alertas guardadas en el celular*/
        SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);

        String strJson = prefs.getString(KEY_CONFIG, null);

        if (strJson != null) {
            Log.i("Alerts", "fillAlerts json found: " + strJson);
            JSONObject jsonUserData = new JSONObject(strJson);
            fillAlerts(appContext, jsonUserData, false);
            exists = true;
        } else {
            Log.i("Alerts", "fillAlerts json not found");
        }

        return exists;
    }

    /**
     * Entries are appended with no check against existing alertIDs, so loading 3 entries onto a
     * list of 2 stores 5, duplicates included.
     */
    public static void fillAlerts(Context appContext, JSONArray jsonUserData) throws JSONException {
        fillAlerts(appContext, jsonUserData, true);
    }

    /**
     * A missing key or a value of the wrong type throws JSONException partway through, which
     * leaves this call's earlier entries in the list and skips the save.
     */
    private static void fillAlerts(Context appContext, JSONArray jsonUserData, boolean saveInstance) throws JSONException {
        if (instance != null) {
            for (int i = 0; i < jsonUserData.length(); i++) {
                Alert al = new Alert();
                al.setAlertName(jsonUserData.getJSONObject(i).getString("alertName"));
                al.setAlertID(jsonUserData.getJSONObject(i).getInt("alertID"));
                al.setImage(jsonUserData.getJSONObject(i).getString("image"));
                instance.add(al);
            }

            if (saveInstance){
                saveInstance(appContext);
            }
        }
    }

    /**
     * Reads the "alerts" array in the same layout that saveInstance writes, so a save and reload
     * keeps name, ID and image for each entry.
     */
    private static void fillAlerts(Context appContext, JSONObject jsonUserData, boolean saveInstance) throws JSONException {
        if (instance != null) {
            JSONArray listAlert = jsonUserData.getJSONArray("alerts");

            for (int i = 0; i < listAlert.length(); i++) {
                Alert al = new Alert();
                al.setAlertID(listAlert.getJSONObject(i).getInt("alertID"));
                al.setAlertName(listAlert.getJSONObject(i).getString("alertName"));
                al.setImage(listAlert.getJSONObject(i).getString("image"));
                instance.add(al);
            }

            if (saveInstance){
                saveInstance(appContext);
            }
        }
    }

    /**
     * Storing null removes the key, and the null list makes the next getInstance reload from the
     * now-empty preferences.
     */
    public static void clearAlerts(Context appContext){
        SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(KEY_CONFIG, null);
        prefsEditor.commit();
        instance = null;

        Log.i("Parameter", "clearParameters");
    }

    /**
     * Checks only that the key is present; it neither parses the value nor looks at the in-memory
     * list.
     */
    public static boolean isAlertsCached(Context appContext){
        SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);

        return prefs.getString(KEY_CONFIG, null) != null;
    }

    /**
     * Replaces the whole stored value with the current list; an empty list is stored as an empty
     * "alerts" array rather than removed.
     */
    public static void saveInstance(Context appContext) throws JSONException {

        if (instance != null) {
            JSONObject jsonUserData = new JSONObject();

            JSONArray jsonArray = new JSONArray();
            for (Alert alert : instance) {
                JSONObject obj = new JSONObject();
                obj.put("alertName", alert.getAlertName());
                obj.put("alertID", alert.alertID);
                obj.put("image", alert.getImage());
                jsonArray.put(obj);
            }

            jsonUserData.put("alerts", jsonArray);

            SharedPreferences prefs = appContext.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(KEY_CONFIG, jsonUserData.toString());
            prefsEditor.commit();


            Log.i("Alert", "saveAlerts");
        }
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public int getAlertID() {
        return alertID;
    }

    public void setAlertID(int alertID) {
        this.alertID = alertID;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

}
