/*
 * Entry screen that either skips straight to MainActivity when a user session is already cached,
 * or collects prefix, mobile, password and car ID, checks them locally and posts them to /Login.
 * On an OK status, the response is split into user info, parameters, servers and alerts, each kept
 * by its own singleton. The credentials, taxi state and unread-message count are saved, the
 * application state is marked logged in, the location service starts and MainActivity opens. Any
 * other status or a network failure reports an error, and onFinish re-enables the form in every
 * case.
 */
package assist.taxiguardian.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the driver logs in with prefix, mobile, password and car ID. A cached session
 * goes straight to the home screen.
 */
public class Login extends Activity {
	ApplicationState appState;
	EditText txtPrefix, txtMobile, txtPassword, txtCarID;
	CheckBox chkRemember;
	RelativeLayout btnLogin;
	ProgressBar pbLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			appState = (ApplicationState) getApplicationContext();
			// This check runs before setContentView, so a returning driver never sees the form;
			// the return keeps the rest of onCreate from looking up views that were never
			// inflated.
			if (UserInfo.isUserInfoCached(getApplicationContext())) {
				startActivity(new Intent(Login.this, MainActivity.class));
				finish();
				return;
			}
			setContentView(R.layout.login);
			txtPrefix = (EditText) findViewById(R.id.txtPrefix);
			txtMobile = (EditText) findViewById(R.id.txtMobile);
			txtPassword = (EditText) findViewById(R.id.txtPassword);
			txtCarID = (EditText) findViewById(R.id.txtCarID);
			chkRemember = (CheckBox) findViewById(R.id.chkRemember);
			pbLogin = (ProgressBar) findViewById(R.id.pbLogin);

			JSONObject userLogin = Utililities.getUserLogin(getApplicationContext());
			// optBoolean gives false when the stored login has no rememberInfo key, leaving the
			// fields empty. When the flag is true, getString throws JSONException for any of the
			// four keys that is missing, and the outer catch reports that as a generic error.
			if (userLogin.optBoolean("rememberInfo")) {
				txtPrefix.setText(userLogin.getString("prefix"));
				txtMobile.setText(userLogin.getString("mobile"));
				txtPassword.setText(userLogin.getString("password"));
				txtCarID.setText(userLogin.getString("carID"));
				chkRemember.setChecked(true);
			}

			btnLogin = (RelativeLayout) findViewById(R.id.btnLogin);
			btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckLogin();
				}
			});

			TextView txtRecoverPassword = (TextView) findViewById(R.id.txtRecoverPassword);
			txtRecoverPassword.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(Login.this, RecoverPassword.class));
				}
			});
		} catch (Exception e) {
			Utililities.handleError(this, "Login.onCreate", e, getResources().getString(R.string.GenericError));
		}
	}

	/**
	 * Only the first failing check, in the order prefix, mobile, password, car ID, is shown.
	 * Prefix, mobile and car ID are trimmed, but the password is taken as typed, so a password
	 * made only of spaces passes the empty check.
	 */
	private void CheckLogin() {
		String prefix = txtPrefix.getText().toString().trim();
		String mobile = txtMobile.getText().toString().trim();
		String password = txtPassword.getText().toString();
		String carID = txtCarID.getText().toString().trim();
		// 0 means no check failed, since generated resource IDs are never 0.
		int msg = 0;
		if (prefix.isEmpty()) msg = R.string.MsgEmptyPrefix;
		else if (mobile.isEmpty()) msg = R.string.MsgEmptyMobile;
		else if (password.isEmpty()) msg = R.string.MsgEmptyPassword;
		else if (carID.isEmpty()) msg = R.string.MsgEmptyCarID;
		if (msg != 0) {
			Utililities.SendToast(this, getResources().getString(msg), Toast.LENGTH_SHORT);
			return;
		}
		try {
			DoLogin(prefix, mobile, password, carID);
		} catch (JSONException e) {
			Utililities.handleError(this, "Login", e, getResources().getString(R.string.ErrorLogin));
		}
	}

	private void DoLogin(final String prefix, final String mobile, final String password, final String carID) throws JSONException {
		// The button is disabled and the spinner shown before the request goes out, so a second
		// tap cannot send another login while one is in flight.
		btnLogin.setEnabled(false);
		pbLogin.setVisibility(View.VISIBLE);
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("prefix", prefix);
		jsonParams.put("mobile", mobile);
		jsonParams.put("userPassword", password);
		jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
		// The car ID is sent as a JSON number, so the text "12" goes out as 12.
		jsonParams.put("carID", Integer.parseInt(carID));
		Log.i("Login", "Login");
		WcfClient.post(getApplicationContext(), "/Login", jsonParams, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject timeline) {
				try {
					// Success is read from the nested status object rather than the HTTP code; a
					// response without that object throws JSONException and ends in the catch
					// below.
					int status = timeline.getJSONObject("status").getInt("status");
					if (status == Utililities.Status.OK.GetID()) {
						Context appContext = getApplicationContext();
						// Each getInstance runs before its fill method because the fill methods
						// write into an existing instance; the shown Server.fillServers, for one,
						// does nothing while its instance is null.
						UserInfo.getInstance(appContext);
						UserInfo.fillUserInfo(appContext, timeline);
						Parameter.getInstance(appContext);
						Parameter.fillParameters(appContext, timeline.getJSONArray("parameters"));
						Server.getInstance(appContext);
						Server.fillServers(appContext, timeline.getJSONArray("servers"));
						Alert.clearAlerts(appContext);
						Alert.getInstance(appContext);
						Alert.fillAlerts(appContext, timeline.getJSONArray("alerts"));
						// Credentials are stored on every successful login together with the
						// remember flag, which decides whether onCreate refills the form next
						// time.
						UserInfo.storeUserLogin(appContext, prefix, mobile, password, carID, chkRemember.isChecked());
						Utililities.storeTaxiState(appContext, UserInfo.getInstance(appContext).getTaxiStateID());
						SharedPreferences.Editor editor = getSharedPreferences("prefMessages", Context.MODE_PRIVATE).edit();
						editor.putInt("unreadMessages", UserInfo.getInstance(appContext).getUnreadMessagesCount());
						// commit writes the preference synchronously, so the count is stored
						// before the next screen is started.
						editor.commit();
						appState.setLogged(true);
						// closing is reset so that a value left from earlier in the same process
						// does not carry into the new session.
						appState.setClosing(false);
						Utililities.StartLocationService(appContext);
						startActivity(new Intent(Login.this, MainActivity.class));
						finish();
					} else {
						// The server's errorMessage is passed in both cases, but it is chosen for
						// the last argument only on a ValidationError status; any other failed
						// status gets the generic ErrorLogin string there.
						String errorMessage = timeline.getJSONObject("status").getString("errorMessage");
						Utililities.handleError(Login.this, "Login", errorMessage,
								status == Utililities.Status.ValidationError.GetID() ? errorMessage : getResources().getString(R.string.ErrorLogin));
					}
				} catch (JSONException e) {
					Utililities.handleError(Login.this, "Login", e, getResources().getString(R.string.ErrorLogin));
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// Called for network and HTTP failures, where no status object is available.
				Utililities.handleError(Login.this, "Login", e, getResources().getString(R.string.ErrorLogin));
			}

			@Override
			public void onFinish() {
				// loopj calls onFinish after both onSuccess and onFailure, so the form becomes
				// usable again after any error.
				btnLogin.setEnabled(true);
				pbLogin.setVisibility(View.INVISIBLE);
			}
		});
	}
}
