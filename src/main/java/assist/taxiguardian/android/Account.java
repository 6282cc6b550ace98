/*
 * Lets the signed-in user view and edit their profile. The form is filled from the shared
 * UserInfo, and a tap on the update button runs a fixed chain of checks before UpdateUser posts
 * the changes. On success the new values are written into UserInfo, persisted, and stored in
 * shared preferences, and the app returns to MainActivity. A status of 3 goes through
 * ReintentLogin, which revalidates the session and then calls UpdateUser again. While a submission
 * runs, the update button stays disabled and pbPerfil is visible; the error paths restore both.
 */
package assist.taxiguardian.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Account extends ActionBarActivity
{
    /**
     * Holds the shared profile and session data. It fills the form, is passed to each request, and
     * is rewritten after a successful update.
     */
    UserInfo userInfo;
    /**
     * The Application object, cast from the application context. onResume reads its closing flag
     * and onPause sets its notification flag.
     */
    ApplicationState appState;

    /**
     * Disabled from the first tap until a check fails or the request ends in an error, so a second
     * tap cannot start another submission.
     */
    RelativeLayout btnUpdateProfile;
    /**
     * Made visible only after all checks pass, and hidden again on each error path.
     */
    ProgressBar pbPerfil;


    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            // These are fetched first because InitializeAccount and the lifecycle callbacks read
            // them.
            userInfo = UserInfo.getInstance(getApplicationContext());
            appState = (ApplicationState) getApplicationContext();

            setContentView(R.layout.account);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));

            TextView title = (TextView) findViewById(R.id.txtTitleOption);
            if (title != null) {
                title.setText(getResources().getString(R.string.profile_upp));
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

            // Both views are looked up before InitializeAccount runs, because it attaches the
            // click handler to btnUpdateProfile and that handler later shows pbPerfil.
            btnUpdateProfile = (RelativeLayout) findViewById(R.id.btnUpdateProfile);
            pbPerfil = (ProgressBar) findViewById(R.id.pb_profile);

            InitializeAccount();

        } catch (Exception ex) {
            Utililities.handleError(getApplicationContext(),"Account.onCreate",ex,getResources().getString(R.string.GenericError));
        }
    }

    protected void onResume(){
        try {

            Log.i("Account", "onResume");

            super.onResume();

            // When the application is marked as closing, this screen finishes as soon as it
            // returns to the foreground.
            if (appState.isClosing()) {

                Log.i("Account", "onResume.finish");
                finish();
            }
        }
        catch (Exception ex){
            Utililities.handleError(getApplicationContext(),"Account.onResume",ex,getResources().getString(R.string.GenericError));
        }
    }

    protected void onPause(){
        super.onPause();

        Log.i("Account", "onPause");
        appState.setNotificatioVisible(true);
    }

    /**
     * Copies the current UserInfo values into the form fields and wires the update button to the
     * check chain.
     */
    private void InitializeAccount()
    {
        TextView txtPrefixProfile =(TextView)findViewById(R.id.txtPrefixProfile);
        txtPrefixProfile.setText(userInfo.getPrefixMobilePhone());

        TextView txtMobileProfile =(TextView)findViewById(R.id.txtMobileProfile);
        txtMobileProfile.setText(userInfo.getMobilePhone());

        TextView txtNameProfile =(TextView)findViewById(R.id.txtNameProfile);
        txtNameProfile.setText(userInfo.getFirstName());


        TextView txtLastNameProfile =(TextView)findViewById(R.id.txtLastNameProfile);
        txtLastNameProfile.setText(userInfo.getLastName());

        TextView txtEmailAccount =(TextView)findViewById(R.id.txtEmailProfile);
        txtEmailAccount.setText(userInfo.getEmail());

        TextView txtAddressProfile=(TextView)findViewById(R.id.txtAddressProfile);
        txtAddressProfile.setText(userInfo.getAddress());

        btnUpdateProfile.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Disabled before any check so that repeated taps cannot trigger duplicate
                // submissions. Every rejecting branch below re-enables it before returning.
                btnUpdateProfile.setEnabled(false);
                // reDigit also matches an empty string, which is why each emptiness check runs
                // before the digit check.
                String reDigit = "[0-9]*";
                // The prefix and mobile joined together must be 10 to 20 digits. Prefix 11 with
                // mobile 12345678 gives 1112345678, which has ten digits and passes; prefix 11
                // with 1234567 gives nine digits and is rejected.
                String reArgCellPhoneNumber = "[0-9]{10,20}";
                // Accepts a-z in both cases, the listed accented vowels and ñ in both cases, and
                // whitespace.
                String regLetters="[[a-zA-ZáéíóúñÁÉÍÓÚÑ][\\s]]*";
                // The nested class is a union of \w (ASCII letters, digits and underscore), the
                // listed accented letters and ñ, and whitespace. So Calle 5_B passes, but any
                // comma or period makes the address fail.
                String regLettersAndDigits="[[\\w][a-záéíóúñÁÉÍÓÚÑ][\\s]]*";

                TextView txtPrefixProfile = (TextView) findViewById(R.id.txtPrefixProfile);
                // Every field is trimmed, so input made only of spaces counts as empty.
                final String prefix = txtPrefixProfile.getText().toString().trim();

                TextView txtMobileProfile = (TextView) findViewById(R.id.txtMobileProfile);
                final String mobile = txtMobileProfile.getText().toString().trim();

                TextView txtNameProfile = (TextView) findViewById(R.id.txtNameProfile);
                final String name = txtNameProfile.getText().toString().trim();

                TextView txtLastNameProfile = (TextView) findViewById(R.id.txtLastNameProfile);
                final String lastName = txtLastNameProfile.getText().toString().trim();

                TextView txtEmailProfile = (TextView) findViewById(R.id.txtEmailProfile);
                final String email = txtEmailProfile.getText().toString().trim();

                TextView txtAddressProfile = (TextView) findViewById(R.id.txtAddressProfile);
                final String address = txtAddressProfile.getText().toString().trim();

                // Checks run in order: prefix, mobile, combined number, first name, last name,
                // email, address. The first failure shows its own toast and stops, so each tap
                // shows at most one message.
                if(prefix.isEmpty()){
                    Utililities.SendToast(Account.this,
                            getResources().getString(R.string.MsgEmptyPrefix),Toast.LENGTH_SHORT);
                    btnUpdateProfile.setEnabled(true);
                    return;
                }else {

                    if (!prefix.isEmpty() && !prefix.matches(reDigit)) {
                        Utililities.SendToast(Account.this,
                                getResources().getString(R.string.MsgInvalidPrefix), Toast.LENGTH_SHORT);
                        btnUpdateProfile.setEnabled(true);
                        return;
                    } else {
                        if(mobile.isEmpty()){
                            Utililities.SendToast(Account.this,
                                    getResources().getString(R.string.MsgEmptyMobile), Toast.LENGTH_SHORT);
                            btnUpdateProfile.setEnabled(true);
                            return;
                        }else{
                            if(!mobile.isEmpty() && !mobile.matches(reDigit)){
                                Utililities.SendToast(Account.this,
                                        getResources().getString(R.string.MsgInvalidMobile), Toast.LENGTH_SHORT);
                                btnUpdateProfile.setEnabled(true);
                                return;
                            }else{
                                // The two parts are joined with no separator, and the length rule
                                // applies to the result, not to each part.
                                final String fullCellPhone = prefix + mobile;
                                //Validacion de FullCellPhone
                                    if (!fullCellPhone.matches(reArgCellPhoneNumber)) {
                                        Utililities.SendToast(Account.this,
                                                getResources().getString(R.string.MsgInvalidFullCellPhone), Toast.LENGTH_SHORT);
                                        btnUpdateProfile.setEnabled(true);
                                        return;
                                    } else {
                                    if (name.isEmpty()) {
                                        Utililities.SendToast(Account.this,
                                                getResources().getString(R.string.MsgEmptyName), Toast.LENGTH_SHORT);
                                        btnUpdateProfile.setEnabled(true);
                                        return;
                                    } else {
                                        if (!name.isEmpty() && !name.matches(regLetters)) {
                                            Utililities.SendToast(Account.this,
                                                    getResources().getString(R.string.MsgInvalidName), Toast.LENGTH_SHORT);
                                            btnUpdateProfile.setEnabled(true);
                                            return;
                                        } else {
                                            if (lastName.isEmpty()) {
                                                Utililities.SendToast(Account.this,
                                                        getResources().getString(R.string.MsgEmptyLastName), Toast.LENGTH_SHORT);
                                                btnUpdateProfile.setEnabled(true);
                                                return;
                                            } else {
                                                if (!lastName.isEmpty() && !lastName.matches(regLetters)) {
                                                    Utililities.SendToast(Account.this,
                                                            getResources().getString(R.string.MsgInvalidLastName), Toast.LENGTH_SHORT);
                                                    btnUpdateProfile.setEnabled(true);
                                                    return;
                                                } else {
                                                    if (email.isEmpty()) {
                                                        Utililities.SendToast(Account.this,
                                                                getResources().getString(R.string.MsgEmptyEmail), Toast.LENGTH_SHORT);
                                                        btnUpdateProfile.setEnabled(true);
                                                        return;
                                                    } else {
                                                        boolean m = Pattern.matches("(['\"]{1,}.+['\"]{1,}\\s+)?<?[\\w\\.\\-]+@[^\\.][\\w\\.\\-]+\\.[a-z]{2,}>?", email);
                                                        if (!m) {
                                                            Utililities.SendToast(Account.this,
                                                                    getResources().getString(R.string.MsgInvalidEmail), Toast.LENGTH_SHORT);
                                                            btnUpdateProfile.setEnabled(true);
                                                            return;
                                                        } else {
                                                            if (address.isEmpty()) {
                                                                Utililities.SendToast(Account.this,
                                                                        getResources().getString(R.string.MsgEmptyAddress), Toast.LENGTH_SHORT);
                                                                btnUpdateProfile.setEnabled(true);
                                                                return;
                                                            } else {
                                                                if (!address.isEmpty() && !address.matches(regLettersAndDigits)) {
                                                                    Utililities.SendToast(Account.this,
                                                                            getResources().getString(R.string.MsgInvalidAddress), Toast.LENGTH_SHORT);
                                                                    btnUpdateProfile.setEnabled(true);
                                                                    return;
                                                                } else {
                                                                    // Only when every check has passed does the progress
                                                                    // bar appear and the request start. The button stays
                                                                    // disabled until the response is handled.
                                                                    pbPerfil.setVisibility(View.VISIBLE);
                                                                    UpdateUser(prefix, mobile, name, lastName, email, address);
                                                                    return;
                                                                }
                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the edited profile as JSON and passes userInfo to the client. First name, last name
     * and address are URL-encoded as UTF-8, while prefix, mobile and email are sent as typed, so
     * Núñez is sent as N%C3%BA%C3%B1ez.
     */
    private void UpdateUser(final String prefix, final String mobile, final String FirstName, final String LastName, final String Email, final String Address ){
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("prefix", prefix);
            jsonParams.put("mobile", mobile);
            jsonParams.put("firstName", URLEncoder.encode(FirstName, "UTF-8"));
            jsonParams.put("lastName", URLEncoder.encode(LastName, "UTF-8"));
            jsonParams.put("email", Email);
            jsonParams.put("address", URLEncoder.encode(Address, "UTF-8"));

            WcfClient.post(getApplicationContext(), "/UpdateAppTaxiUser", jsonParams, userInfo, new JsonHttpResponseHandler()  {

                public void onSuccess(JSONObject timeline) {
                    try {
                        int status = timeline.getJSONObject("status").getInt("status");

                      // Status 0 is success. The local copy is updated only at this point and uses
                      // the unencoded parameters, so UserInfo keeps the text as the user typed it.
                      if (status == 0) {

                            Utililities.SendToast(Account.this,getApplicationContext().getResources().getString(R.string.MsgUpdateUser),Toast.LENGTH_SHORT);

                            userInfo.setPrefixMobilePhone(prefix);
                            userInfo.setMobilePhone(mobile);
                            userInfo.setFirstName(FirstName);
                            userInfo.setLastName(LastName);
                            userInfo.setEmail(Email);
                            userInfo.setAddress(Address);

                            //Guardo la informacion del usuario estatica
                            UserInfo.saveInstance(getApplicationContext());

                            // Almacenar el numero de prefijo y celular
                            storeUserLogin(getApplicationContext(), prefix, mobile);

                          // If MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes
                          // the activities above it, this one included. The UpdateUser extra is
                          // set to true for MainActivity to read.
                          Intent i = new Intent(Account.this, MainActivity.class);
                          i.putExtra("UpdateUser",true);
                          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          startActivity(i);

                        } else{
                          // Status 3 passes the same values to ReintentLogin, which resubmits them
                          // once the session is revalidated. The return skips the resets below, so
                          // the button stays disabled and the progress bar stays visible while the
                          // retry runs.
                          if(status == 3){
                            ReintentLogin(prefix, mobile, FirstName, LastName, Email,Address );
                            return;
                          }
                          // For a validation error, the server's errorMessage is passed in both
                          // message positions. Any other status pairs the server message with the
                          // generic account error text.
                          if(status==Utililities.Status.ValidationError.GetID()){
                            Utililities.handleError(Account.this, "NewAccount",
                                timeline.getJSONObject("status").getString("errorMessage"),
                                timeline.getJSONObject("status").getString("errorMessage"));
                          }else {
                            Utililities.handleError(Account.this, "Account.UpdateUser",
                                timeline.getJSONObject("status").getString("errorMessage"),
                                    getApplicationContext().getResources()
                                        .getString(R.string.ErrorAccount));
                          }

                          // Restores the form for another attempt after any non-success status
                          // other than 3.
                          btnUpdateProfile.setEnabled(true);
                          pbPerfil.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException ex) {

                        Utililities.handleError(Account.this, "Account.UpdateUser", ex,
                                getApplicationContext().getResources()
                                        .getString(R.string.ErrorAccount));

                        // A response without the expected status fields lands here and restores
                        // the form the same way.
                        btnUpdateProfile.setEnabled(true);
                        pbPerfil.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {

                    Utililities.handleError(Account.this, "Account.UpdateUser", e,
                            getApplicationContext().getResources().getString(R.string.ErrorAccount));

                    // Network and HTTP failures restore the form so the user can submit again.
                    btnUpdateProfile.setEnabled(true);
                    pbPerfil.setVisibility(View.INVISIBLE);
                }
            });

        } catch (Exception ex) {

            // Reached when building the JSON or encoding a value fails before any request is sent.
            Utililities.handleError(this, "Account.UpdateUser", ex,
                    getApplicationContext().getResources().getString(R.string.ErrorAccount));

            btnUpdateProfile.setEnabled(true);
            pbPerfil.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Metodo para almacenar en las preferencias compartidas el prefijo y celular
     */
    private void storeUserLogin(Context context, String prefix, String mobile) {
        // Obtener los valores compartidos
        SharedPreferences prefs = context.getSharedPreferences(
                "assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        // Editor para los valores compartidos
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Almacenar nuevo usuario
        prefsEditor.putString("assist.taxiguardian.android.LOGIN_PREFIX", prefix);
        // The two keys sit in the same private preferences file, and a later update overwrites
        // them.
        prefsEditor.putString("assist.taxiguardian.android.LOGIN_MOBILE", mobile);
        // commit writes both values synchronously before returning.
        prefsEditor.commit();
    }

    //Reitenta el login
    private void ReintentLogin(final String prefix, final String mobile, final String FirstName, final String LastName, final String Email, final String Address) {
        // Revalidates the session using stored login data, then retries UpdateUser with the
        // profile values the user entered.
        try {
            // Without a session ID there is nothing to revalidate, so the else branch logs the
            // user out directly.
            if (userInfo.getSessionID() != null) {
                JSONObject jsonParams = new JSONObject();
                // The prefix, mobile, password, car ID and push registration ID all come from
                // Utililities' stored data, not from the edited form.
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
                            int status = timeline.getJSONObject("status").getInt("status");

                            // Status 0 refills UserInfo from the response before the update is
                            // retried. Status 4 retries without refilling. Any other status shows
                            // the close-session error and does not retry.
                            if (status == 0) {

                                UserInfo.fillUserInfo(getApplicationContext(), timeline);
                                UpdateUser(prefix, mobile, FirstName, LastName, Email,Address );

                            } else if (status == 4) {
                                UpdateUser(prefix, mobile, FirstName, LastName, Email,Address );
                            } else {
                                Utililities.handleError(Account.this, "SessionExpiredValidation",
                                        timeline.getJSONObject("status").getString("errorMessage"),
                                        getResources().getString(R.string.ErrorCloseSesion));
                            }
                        } catch (JSONException ex) {
                            Utililities.handleError(Account.this, "SessionExpiredValidation",
                                    ex.getMessage(), getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
                        }

                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        try {
                            // A network failure during revalidation logs the user out instead of
                            // showing an error.
                            Utililities.Logout(Account.this, getApplicationContext(), true, false);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {

                Utililities.Logout(Account.this, getApplicationContext(), true, false);
            }
        } catch (JSONException ex) {
            // Reached when the stored login data lacks a field read above, before any request is
            // sent.
            Utililities.handleError(Account.this, "SessionExpiredValidation",
                    ex, getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
        }
    }

}
