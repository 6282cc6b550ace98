/*
 * Screen where the user picks a cancellation reason from a radio group, or types one when radio4
 * is checked, and then cancels a trip. With a nonzero tripID it posts tripID and the reason to
 * /CancelTrip; on an OK status it stores trip ID 0 and taxi state 1, calls the location and
 * trip-state service helpers, and finishes with RESULT_OK. When the server reports an expired
 * session, it revalidates with the stored login at /SessionExpiredValidation and then repeats the
 * cancel. The cancel button stays disabled, with the progress bar showing, while a request is
 * pending. With tripID 0 it finishes with RESULT_OK and sends nothing, while the "no cancel"
 * button finishes with RESULT_CANCELED.
 */
package assist.taxiguardian.android;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelTrip extends ActionBarActivity {

    /**
     * Read from the "tripID" extra; getInt gives 0 when the key is absent, and 0 makes the cancel
     * finish locally without a server call.
     */
    private int tripID;
    RelativeLayout btnCancelTrip;
    ProgressBar pbCancelTrip;
    UserInfo userInfo;
    ApplicationState appState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            userInfo = UserInfo.getInstance(getApplicationContext());
            // This cast requires the application object to be an ApplicationState, and any
            // ClassCastException lands in the catch below.
            appState = (ApplicationState) getApplicationContext();
            setContentView(R.layout.cancel_trip);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));

            TextView title = (TextView) findViewById(R.id.txtTitleOption);
            if (title != null){
                title.setText(getResources().getString(R.string.cancel_trip_upp));
            }

            // When the intent carries no extras, the exception is caught below and
            // InitializeCancelTrip never runs, so the buttons get no listeners.
            tripID = getIntent().getExtras().getInt("tripID");

            ImageView btnBack = (ImageView)findViewById(R.id.back_to_main);
            if (btnBack != null){
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            btnCancelTrip = (RelativeLayout) findViewById(R.id.btnCancelOptionTrip);
            pbCancelTrip = (ProgressBar) findViewById(R.id.pbCancelTrip);
            // Keeps the soft keyboard hidden when the screen opens, even though it contains an
            // EditText.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            InitializeCancelTrip();
        } catch (Exception e){
            Utililities.handleError(getApplicationContext(), "CancelTrip.onCreate", e, getResources().getString(R.string.GenericError));
        }
    }

    @Override
    protected void onResume() {
        try {
            Log.i("CancelTrip", "onResume");
            super.onResume();
            // Checked on every return to the foreground, so a shared closing flag set elsewhere
            // also closes this screen.
            if (appState.isClosing()){
                Log.i("CancelTrip", "onResume.finish");
                finish();
            }
        } catch (Exception e){
            Utililities.handleError(getApplicationContext(), "CancelTrip.onResume", e, getResources().getString(R.string.GenericError));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("Account", "onPause");
        // Sets the application-wide notification flag every time this screen leaves the
        // foreground.
        appState.setNotificatioVisible(true);
    }

    private void InitializeCancelTrip() {
        RadioGroup radioOption = (RadioGroup) findViewById(R.id.radioOption);
        // Free text is enabled only while radio4 is checked, and any other choice clears it, so
        // text typed earlier is never sent with a preset reason.
        radioOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                EditText txtReason = (EditText) findViewById(R.id.txtCancelReason);

                if (findViewById(R.id.radio4).getId() == checkedId) {
                    txtReason.setEnabled(true);
                } else {
                    txtReason.setText("");
                    txtReason.setEnabled(false);
                }
            }
        });

        RelativeLayout btnNoCancelTaxi = (RelativeLayout) findViewById(R.id.btnNoCancelTaxi);
        if (btnNoCancelTaxi != null) {
            btnNoCancelTaxi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
            });
        }

        if (btnCancelTrip != null) {
            btnCancelTrip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled before any checks so a second tap can't send a duplicate request,
                    // and each validation failure below turns it back on.
                    btnCancelTrip.setEnabled(false);
                    pbCancelTrip.setVisibility(View.VISIBLE);

                    RadioGroup radioOption = (RadioGroup) findViewById(R.id.radioOption);
                    // When nothing is checked the checked id is -1, so the lookup yields null and
                    // the toast branch runs.
                    RadioButton radiobutton = (RadioButton) findViewById(radioOption.getCheckedRadioButtonId());

                    String cancelMessage;

                    if (radiobutton == null) {
                        // User did not pick an option
                        Utililities.SendToast(CancelTrip.this, getResources().getString(R.string.must_select_option), Toast.LENGTH_SHORT);
                        btnCancelTrip.setEnabled(true);
                        pbCancelTrip.setVisibility(View.INVISIBLE);
                    } else {

                        if (radiobutton.getId() == findViewById(R.id.radio4).getId()) {
                            EditText txtCancel = (EditText) findViewById(R.id.txtCancelReason);
                            cancelMessage = txtCancel.getText().toString();
                            // Only an empty string is rejected here, so a reason made only of
                            // spaces is still sent.
                            if (cancelMessage.isEmpty()){
                                Utililities.SendToast(CancelTrip.this, getResources().getString(R.string.must_enter_cancel_reason), Toast.LENGTH_SHORT);
                                btnCancelTrip.setEnabled(true);
                                pbCancelTrip.setVisibility(View.INVISIBLE);
                                return;
                            }
                        } else {
                            // For the preset options, the radio button's visible label becomes the
                            // reason text that is sent.
                            cancelMessage = radiobutton.getText().toString();
                        }

                        try {
                            if (tripID != 0) {
                                CancelCurrentTrip(Utililities.RemoveAccents(cancelMessage));
                            } else {
                                Utililities.SendToast(CancelTrip.this, getResources().getString(R.string.canceled_trip), Toast.LENGTH_SHORT);
                                Intent data = new Intent();
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * The request is asynchronous, and the outcome is read from the integer at status.status in
     * the response, compared against the Utililities.Status IDs.
     */
    private void CancelCurrentTrip(final String reason) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("tripID", tripID);
        jsonParams.put("cancelReason", reason);

        WcfClient.post(getApplicationContext(), "/CancelTrip", jsonParams, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject timeline) {
                try {
                    int status = timeline.getJSONObject("status").getInt("status");
                    if (status == Utililities.Status.OK.GetID()) {
                        // The stored trip ID and taxi state are updated before
                        // StartStopTripLocationService is called, and the trip-state service is
                        // stopped just before the screen finishes.
                        Utililities.storeCurrentTripID(getApplicationContext(), 0);
                        Utililities.storeTaxiState(getApplicationContext(), 1);
                        Utililities.StartStopTripLocationService(getApplicationContext());
                        Utililities.SendToast(CancelTrip.this, getResources().getString(R.string.canceled_trip), Toast.LENGTH_SHORT);
                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                        Utililities.StopTripStateService(getApplicationContext());
                        finish();
                    } else if (status == Utililities.Status.SessionExpired.GetID()) {
                        // The button stays disabled and the progress bar visible while the session
                        // is revalidated and the cancel is repeated.
                        ReintentCancelCurrentTrip(reason);
                    } else {
                        // Any other status passes the server's errorMessage to handleError and
                        // lets the user try again.
                        Utililities.handleError(getApplicationContext(), "CancelTrip", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorCancelTrip));
                        btnCancelTrip.setEnabled(true);
                        pbCancelTrip.setVisibility(View.INVISIBLE);
                    }

                } catch (JSONException e) {
                    Utililities.handleError(getApplicationContext(), "CancelTrip", e, getResources().getString(R.string.ErrorCancelTrip));
                    btnCancelTrip.setEnabled(true);
                    pbCancelTrip.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Utililities.handleError(getApplicationContext(), "CancelTrip", e, getResources().getString(R.string.ErrorCancelTrip));
                btnCancelTrip.setEnabled(true);
                pbCancelTrip.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Rebuilds the login request from the stored prefix, mobile, password, carID and push
     * registration ID, and logs out at once if there is no session ID. Status 0 refreshes UserInfo
     * from the response before retrying the cancel, status 4 retries without refreshing, and any
     * other status does nothing further.
     */
    private void ReintentCancelCurrentTrip(final String reason){
        try {
            if (userInfo.getSessionID() != null) {
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
                jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
                jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
                jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
                jsonParams.put("carID", Utililities.getUserLogin(getApplicationContext()).getInt("carID"));

                Log.i("Widget", "SessionExpiredValidation");
                WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject timeline) {
                        try {
                            int statusCode = timeline.getJSONObject("status").getInt("status");

                            if (statusCode == 0) {
                                UserInfo.fillUserInfo(getApplicationContext(), timeline);
                                CancelCurrentTrip(reason);
                            } else if (statusCode == 4) {
                                CancelCurrentTrip(reason);
                            }
                        } catch (JSONException e) {
                            Utililities.handleError(getApplicationContext(), "CancelTrip", e, getResources().getString(R.string.ErrorCancelTrip));
                            btnCancelTrip.setEnabled(true);
                            pbCancelTrip.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        try {
                            // When the revalidation request itself fails, the user is logged out
                            // instead of the cancel being retried.
                            Utililities.Logout(CancelTrip.this, getApplicationContext(), true, false);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                    }
                });
            } else{
                Utililities.Logout(CancelTrip.this, getApplicationContext(), true, false);
            }
        } catch(JSONException e2){

        }
    }
}
