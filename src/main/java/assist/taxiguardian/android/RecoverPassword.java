/*
 * Screen that lets a taxi client either request a password-recovery code or set a new password
 * with a received code, identified by phone prefix, mobile number and email. Two radio buttons
 * switch the layout between the two modes. The single action button runs validateRadio, which
 * checks the inputs in a fixed order and then posts to /RecoverTaxiClientPassword or
 * /ChangeTaxiClientPassword through WcfClient. The button's click listener is removed at the start
 * of each attempt and reattached on each early exit and when a request ends.
 */
package assist.taxiguardian.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverPassword extends Activity {

	ApplicationState appState;

	private ProgressBar pbRecoverPass;
	private RelativeLayout btn_Validar_recoverPass;
	private RadioButton radioWithCode;
	private RadioButton radioWithOutCode;
	private RelativeLayout rlCodePass;
	private TextView txtRecoverPass;
	/**
	 * The combined prefix plus mobile number must be exactly ten digits. For example, "300" plus
	 * "1234567" passes, while "57" plus "3001234567" (twelve digits) fails.
	 */
	private String reArgCellPhoneNumber = "[0-9]{10}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			Log.i("NewAccount", "onCreate");
			this.setContentView(R.layout.recover_password);

			appState = ((ApplicationState) getApplicationContext());
			pbRecoverPass = (ProgressBar) findViewById(R.id.pb_recoverPass);

			btn_Validar_recoverPass = (RelativeLayout) findViewById(R.id.btn_Validar_recoverPass);
			// Wires the action button and both radio buttons; the layout must be set first because
			// this method looks views up by id.
			addListenerOnButton();

		} catch (Exception e) {
			Utililities.handleError(RecoverPassword.this, "RecoverPassword.onCreate", e,
					this.getResources().getString(R.string.GenericError));
		}
	}

	/**
	 * Called again after each failed or finished attempt. Each call looks the mode views up again
	 * and replaces their listeners through setOnClickListener, so repeating it does not stack
	 * handlers.
	 */
	private void addListenerOnButton() {
		if (btn_Validar_recoverPass != null) {
			btn_Validar_recoverPass.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						validateRadio(btn_Validar_recoverPass, v);

					} catch (Exception e) {
						// validateRadio detaches the listener before any step that can throw, so
						// the button is rewired here before the error is reported.
						addListenerOnButton();

						Utililities.handleError(RecoverPassword.this, "login", e,
								RecoverPassword.this.getResources().getString(R.string.ErrorLogin));
					}
				}
			});
		}

		rlCodePass = (RelativeLayout) findViewById(R.id.rlWithCode);
		txtRecoverPass = (TextView) findViewById(R.id.txtValidar_recoverPass);

		radioWithOutCode = (RadioButton) findViewById(R.id.radio_with_out_code);
		radioWithOutCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// INVISIBLE hides the code and new-password fields but keeps their space. The
				// button is then anchored below the option group instead, because addRule for
				// BELOW replaces the earlier anchor.
				rlCodePass.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) btn_Validar_recoverPass
						.getLayoutParams();
				params2.addRule(RelativeLayout.BELOW, RecoverPassword.this.findViewById(R.id.rgOption).getId());
				params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				btn_Validar_recoverPass.setLayoutParams(params2);
				txtRecoverPass.setText(RecoverPassword.this.getResources().getString(R.string.txt_validar));
			}
		});

		radioWithCode = (RadioButton) findViewById(R.id.radio_with_code);
		radioWithCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Shows the code section, moves the button under it and relabels the button for
				// saving the new password.
				rlCodePass.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) btn_Validar_recoverPass
						.getLayoutParams();
				params2.addRule(RelativeLayout.BELOW, RecoverPassword.this.findViewById(R.id.rlWithCode).getId());
				params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				btn_Validar_recoverPass.setLayoutParams(params2);
				txtRecoverPass.setText(RecoverPassword.this.getResources().getString(R.string.txt_guardar));
			}
		});
	}

	/**
	 * Checks run in this order: prefix, mobile and email are present, the email format is valid,
	 * and the phone has ten digits. In code mode they continue with token, password and
	 * confirmation present, then password format and match. Each failure shows a toast, rewires
	 * the button and returns before any request is sent.
	 */
	private void validateRadio(final RelativeLayout btn_Validar_recoverPass, final View v) throws JSONException {

		// Detached so repeated taps cannot start a second validation or request while this one
		// runs.
		btn_Validar_recoverPass.setOnClickListener(null);

		EditText txtPrefix_recoverPass = (EditText) findViewById(R.id.txtPrefix_recoverPass);
		String prefix = txtPrefix_recoverPass.getText().toString();
		if (prefix.equals("")) {
			Toast.makeText(this, this.getResources().getString(R.string.MsgEmptyPrefix), Toast.LENGTH_SHORT).show();
			addListenerOnButton();
			return;
		}

		EditText txtMobile_recoverPass = (EditText) findViewById(R.id.txtMobile_recoverPass);
		String mobile = txtMobile_recoverPass.getText().toString();
		if (mobile.equals("")) {
			Toast.makeText(this, this.getResources().getString(R.string.MsgEmptyPhone), Toast.LENGTH_SHORT).show();
			addListenerOnButton();
			return;
		}

		EditText txtEmail_recoverPass = (EditText) findViewById(R.id.txtEmail_recoverPass);
		String email = txtEmail_recoverPass.getText().toString();
		if (email.equals("")) {
			Toast.makeText(this, this.getResources().getString(R.string.MsgEmptyEmail), Toast.LENGTH_SHORT).show();
			addListenerOnButton();

			return;
		}

		String emailPattern = "(['\"]{1,}.+['\"]{1,}\\s+)?<?[\\w\\.\\-]+@[^\\.][\\w\\.\\-]+\\.[a-z]{2,}>?";

		boolean m = Pattern.matches(emailPattern, email);

		if (!m) {
			Utililities.SendToast(RecoverPassword.this,
					this.getResources().getString(R.string.MsgInvalidEmail), Toast.LENGTH_SHORT);
			addListenerOnButton();
			return;
		}

		String fullCellPhone = prefix + mobile;
		if (!fullCellPhone.matches(reArgCellPhoneNumber)) {
			Utililities.SendToast(RecoverPassword.this, this.getResources()
					.getString(R.string.MsgInvalidFullCellPhone), Toast.LENGTH_SHORT);
			addListenerOnButton();
			return;
		}

		// Option 1 requests a code and option 2 changes the password with a code. If neither radio
		// is checked, option stays 0, nothing is sent and only the keyboard is hidden.
		int option = 0;
		if (radioWithOutCode.isChecked()) {
			option = 1;
		}

		if (radioWithCode.isChecked()) {
			option = 2;
		}

		if (option == 2) {

			EditText txtValidationCode = (EditText) findViewById(R.id.txtValidationCode);
			String token = txtValidationCode.getText().toString();
			if (token.equals("")) {
				Utililities
						.SendToast(RecoverPassword.this, this.getResources()
								.getString(R.string.MsgEmptyToken), Toast.LENGTH_SHORT);
				addListenerOnButton();
				return;
			}

			EditText txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
			String pass = txtNewPassword.getText().toString();
			if (pass.equals("")) {
				Utililities.SendToast(RecoverPassword.this, this.getResources()
						.getString(R.string.MsgEmptyNewPassword), Toast.LENGTH_SHORT);
				addListenerOnButton();
				return;
			}

			EditText txtConfirmNewPassword = (EditText) findViewById(R.id.txtConfirmNewPassword);
			String pass2 = txtConfirmNewPassword.getText().toString();
			if (pass2.equals("")) {
				Utililities
						.SendToast(RecoverPassword.this, this.getResources().getString(R.string.MsgEmptyValidationNewPassword),
								Toast.LENGTH_SHORT);
				addListenerOnButton();
				return;
			}

			// Allows six to 100 characters from letters, digits and the listed symbols, with at
			// least one digit and one letter: "abc123" passes, while "abcdef" and "abc12" fail.
			String passwordPattern = "^(?=.*[0-9])(?=.*[a-zA-Z])^[a-zA-Z0-9@*#\\-_?¿%&!]{6,100}$";

			m = Pattern.matches(passwordPattern, pass);

			if (!m) {
				Utililities.SendToast(RecoverPassword.this, this.getResources().getString(R.string.MsgInvalidPassword),
						Toast.LENGTH_SHORT);
				addListenerOnButton();

				return;
			}

			if (!pass.equals(pass2)) {
				Utililities.SendToast(RecoverPassword.this,
						this.getResources().getString(R.string.MsgPasswordNotMatch), Toast.LENGTH_SHORT);
				addListenerOnButton();
				return;
			}

			// The progress bar stays visible until a response handler hides it on error or the
			// activity finishes on success.
			pbRecoverPass.setVisibility(View.VISIBLE);
			// call service to change password
			changePassword(pass, token, prefix, mobile, email);
		}

		if (option == 1) {

			pbRecoverPass.setVisibility(View.VISIBLE);

			// call service to recover password
			recoverPassword(prefix, mobile, email);
		}

		// Runs right after either request is started; the request itself completes asynchronously
		// in the handlers.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void changePassword(String pass, String token, String prefix, String mobile, String email)
			throws JSONException {

		// The body carries the new password, the user's code as "token", and the same identity
		// fields the recovery request sends.
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("password", pass);
		jsonParams.put("token", token);
		jsonParams.put("prefix", prefix);
		jsonParams.put("mobile", mobile);
		jsonParams.put("email", email);
		WcfClient.post(getApplicationContext(), "/ChangeTaxiClientPassword", jsonParams, null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {

						try {

							// The server wraps its result in a "status" object; a missing field
							// throws JSONException, which the catch below handles.
							int status = response.getJSONObject("status").getInt("status");
							if (status == Utililities.Status.OK.GetID()) {

								Utililities.SendToast(RecoverPassword.this,
										RecoverPassword.this.getResources().getString(R.string.MsgPassCreated),
										Toast.LENGTH_SHORT);

								// finish activity
								RecoverPassword.this.finish();

							} else {

								pbRecoverPass.setVisibility(View.INVISIBLE);
								// For validation errors, the server's errorMessage is passed in
								// both message positions; other statuses pass ErrorNewPass as the
								// last argument instead.
								if (status == Utililities.Status.ValidationError.GetID()) {

									Utililities.handleError(RecoverPassword.this, "RecoverPassword",
											response.getJSONObject("status").getString("errorMessage"),
											response.getJSONObject("status").getString("errorMessage"));
								} else {

									Utililities.handleError(RecoverPassword.this, "RecoverPassword",
											response.getJSONObject("status").getString("errorMessage"),
											RecoverPassword.this.getResources().getString(R.string.ErrorNewPass));
								}

							}

						} catch (JSONException e) {
							Utililities.handleError(RecoverPassword.this, "RecoverPassword", e,
									RecoverPassword.this.getResources().getString(R.string.ErrorNewPass));
						}

					}

					@Override
					public void onFailure(Throwable e, String response) {

						// On transport failure the button is rewired here and again in onFinish;
						// both calls only replace listeners.
						Utililities.handleError(RecoverPassword.this, "RecoverPassword", e,
								RecoverPassword.this.getResources().getString(R.string.ErrorNewPass));

						pbRecoverPass.setVisibility(View.INVISIBLE);
						addListenerOnButton();
					}

					@Override
					public void onFinish() {

						// Runs after success or failure, so the button is usable again whenever
						// the activity stays open.
						addListenerOnButton();
					}
				});

	}

	/**
	 * Asks the server to start recovery; on success it opens NewPassword with the same prefix,
	 * mobile and email as extras.
	 */
	private void recoverPassword(String prefix, String mobile, String email) throws JSONException {

		JSONObject jsonParams = new JSONObject();
		jsonParams.put("prefix", prefix);
		jsonParams.put("mobile", mobile);
		jsonParams.put("email", email);
		WcfClient.post(getApplicationContext(), "/RecoverTaxiClientPassword", jsonParams, null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {

						try {

							int status = response.getJSONObject("status").getInt("status");
							if (status == Utililities.Status.OK.GetID()) {

								Toast.makeText(getApplicationContext(),
										RecoverPassword.this.getResources().getString(R.string.MsgRecoveryPass),
										Toast.LENGTH_LONG).show();
								// This activity finishes after starting NewPassword, so back
								// navigation skips this screen.
								Intent intent = new Intent(getApplicationContext(), NewPassword.class);
								intent.putExtra("prefix", prefix);
								intent.putExtra("mobile", mobile);
								intent.putExtra("email", email);
								startActivity(intent);

								// finish activity
								RecoverPassword.this.finish();

							} else {

								pbRecoverPass.setVisibility(View.INVISIBLE);
								// Same split as the change request: validation errors pass the
								// server errorMessage in both positions, and other statuses pass
								// ErrorRecoverPass last.
								if (status == Utililities.Status.ValidationError.GetID()) {

									Utililities.handleError(RecoverPassword.this, "RecoverPassword",
											response.getJSONObject("status").getString("errorMessage"),
											response.getJSONObject("status").getString("errorMessage"));
								} else {

									Utililities.handleError(RecoverPassword.this, "RecoverPassword",
											response.getJSONObject("status").getString("errorMessage"),
											RecoverPassword.this.getResources().getString(R.string.ErrorRecoverPass));
								}

							}

						} catch (JSONException e) {
							Utililities.handleError(RecoverPassword.this, "RecoverPassword", e,
									RecoverPassword.this.getResources().getString(R.string.ErrorRecoverPass));
						}

					}

					@Override
					public void onFailure(Throwable e, String response) {

						Utililities.handleError(RecoverPassword.this, "RecoverPassword", e,
								RecoverPassword.this.getResources().getString(R.string.ErrorRecoverPass));

						// Hides progress and rewires the button so the user can retry.
						pbRecoverPass.setVisibility(View.INVISIBLE);
						addListenerOnButton();
					}

					@Override
					public void onFinish() {

						addListenerOnButton();
					}
				});
	}
}
