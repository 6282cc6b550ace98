/*
 * Shows an about screen whose body text comes from the server, followed by the device's Android
 * release and the app's version name. onCreate sets the layout, starts the asynchronous request,
 * and then styles the action bar with a custom title view whose back control finishes the
 * activity. The success handler fills a text view of the layout that is already set, so the layout
 * must be in place before GetAboutUs runs. Each failure goes to Utililities.handleError with the
 * about-us error text.
 */
package assist.taxiguardian.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class AboutUs  extends ActionBarActivity {

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // The layout is set first because the response handler started next looks up
            // txtAboutAs in it.
            setContentView(R.layout.about_us);

            GetAboutUs();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // The custom title layout supplies both the title text view and the back control that
            // are looked up below.
            getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));

            TextView title = (TextView) findViewById(R.id.txtTitleOption);
            if (title != null) {
                title.setText("ACERCA DE");
            }

            RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.rl_back_to_main);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        finish();
                    }
                });
            }
        }
        catch (Exception ex) {

            // Any exception while building the screen is reported with the generic error text
            // instead of ending the activity.
            Utililities.handleError(this, "AboutUs.onCreate", ex,
                    getResources().getString(R.string.GenericError));
        }
    }
    /**
     * Fetches the about text and, on success, appends the two version lines to it.
     */
    private void GetAboutUs(){

        RequestParams params = new RequestParams();
        params.put("companyCode", "");

        String androidVersion = Build.VERSION.RELEASE;

        PackageInfo pInfo = null;
        try
        {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e){e.printStackTrace();}

        String appVersion = pInfo.versionName;

        // Both lines are built before the request and made final so that the anonymous handler can
        // read them when the response arrives. Each is a string resource prefix followed by the
        // value, such as the Android prefix followed by 4.4.
        final String textAndroidVersion= getResources().getString(R.string.text_android_version)+androidVersion;
        final String textAppVersion= getResources().getString(R.string.text_app_version)+appVersion;



        WcfClient.get(getApplicationContext(), "/GetAboutUs", params, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getJSONObject("status").getInt("status");

                    // Only the OK status fills the text. Any other status reports the server's
                    // errorMessage together with the about-us error text.
                    if (status == Utililities.Status.OK.GetID()) {
                        TextView txtAboutAs=(TextView)findViewById(R.id.txtAboutAs);
                        // The server text, the Android line, a <br> break and the app version line
                        // are joined and parsed as HTML, so markup in the server text is rendered.
                        txtAboutAs.setText(Html.fromHtml(result.getString("text")+textAndroidVersion+"<br>"+textAppVersion));
                    } else
                        Utililities.handleError(AboutUs.this, "AboutUs.GetAboutUs",
                                result.getJSONObject("status").getString("errorMessage"),
                                getResources().getString(R.string.ErrorAboutUs));
                } catch (Exception ex) {
                    Utililities.handleError(AboutUs.this, "AboutUs.GetAboutUs", ex,
                            getResources().getString(R.string.ErrorAboutUs));
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                // Network and HTTP failures show the same about-us error.
                Utililities.handleError(AboutUs.this, "AboutUs.GetAboutUs", e,
                        getResources().getString(R.string.ErrorAboutUs));
            }
        });

    }
}
