/*
 * Lets the user set a new password using a validation code, with prefix, mobile and email taken
 * from the starting intent's extras. The button's click listener checks the code and both password
 * fields in turn, then posts them to /ChangeTaxiClientPassword. The listener is removed on each
 * click and re-attached by addListenerOnButton after a failed check, an exception, a request
 * failure or a finished request, so only one submission runs at a time. A successful status closes
 * the activity.
 */
package assist.taxiguardian.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPassword extends Activity {

	ApplicationState appState;
	String prefix;
	String mobile;
	String email;	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
        
		try {
			Log.i("NewPassword", "onCreate");
			setContentView(R.layout.new_password);
			appState = (ApplicationState) getApplicationContext();
			
			// getStringExtra returns null for an absent extra; these values are only read again
			// when changePassword builds the request.
			prefix = getIntent().getStringExtra("prefix");
			mobile = getIntent().getStringExtra("mobile");
			email = getIntent().getStringExtra("email");			
			
			this.addListenerOnButton();
		} catch (Exception e) {
			Utililities.handleError(NewPassword.this, "RecoverPassword.onCreate", e, this.getResources().getString(R.string.GenericError));
		}
		
	}
	
	
	
	private void addListenerOnButton() {


		final RelativeLayout btn_NewPassword = (RelativeLayout) findViewById(R.id.btn_NewPassword);
		if (btn_NewPassword != null) {
			btn_NewPassword.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {						
						// Detaching the listener first keeps a second tap from sending a duplicate
						// request. Each branch that stops early calls addListenerOnButton to
						// restore it.
						btn_NewPassword.setOnClickListener(null);
						
						EditText txtValidationCode = (EditText) findViewById(R.id.txtValidationCode);
						String token = txtValidationCode.getText().toString();
						
						// Checks run in order: code, new password, confirmation, format, then
						// equality. The first failure shows its toast and stops.
						if(token.equals("")){
							Utililities.SendToast(NewPassword.this, NewPassword.this.getResources().getString(R.string.MsgEmptyToken),Toast.LENGTH_SHORT);
							addListenerOnButton();
						}else{
							EditText txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
							String pass = txtNewPassword.getText().toString();					
							
							if (pass.equals("")) {
								Utililities.SendToast(NewPassword.this,NewPassword.this.getResources().getString(R.string.MsgEmptyNewPassword),Toast.LENGTH_SHORT);							
								addListenerOnButton();
							} else {							
								EditText txtConfirmNewPassword = (EditText) findViewById(R.id.txtConfirmNewPassword);
								String pass2 = txtConfirmNewPassword.getText().toString();
								
								if (pass2.equals("")) {
									Utililities.SendToast(NewPassword.this,NewPassword.this.getResources().getString(R.string.MsgEmptyValidationNewPassword),Toast.LENGTH_SHORT);							
									addListenerOnButton();
								} else {								
									
									// The two lookaheads require at least one digit and one
									// letter, and the body allows 6 to 100 characters from
									// letters, digits and @*#-_?¿%&!. For example, "abc123"
									// passes, "abcdef" lacks a digit and "ab1" is too short.
									boolean m = Pattern.matches("^(?=.*[0-9])(?=.*[a-zA-Z])^[a-zA-Z0-9@*#\\-_?¿%&!]{6,100}$", pass);
									if(m==false){
										Utililities.SendToast(NewPassword.this,NewPassword.this.getResources().getString(R.string.MsgInvalidPassword),Toast.LENGTH_SHORT);							
										addListenerOnButton();
									} else {
										// Compared only after the format check, so the mismatch
										// message appears only when the new password is itself
										// valid.
										if (!pass.equals(pass2)) {
											Utililities.SendToast(NewPassword.this,NewPassword.this.getResources().getString(R.string.MsgPasswordNotMatch),Toast.LENGTH_SHORT);							
											addListenerOnButton();
										} else {
											ProgressBar pb = (ProgressBar) findViewById(R.id.pb_NewPass);						
											pb.setVisibility(View.VISIBLE);
											
											changePassword(pass, token,prefix,mobile,email);										
												
											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(v.getWindowToken(), 0);										
										}								
									}
								}
							}
						}						

					} catch (Exception e) {
						// Any exception re-attaches the listener first, so the button stays usable
						// after the error is reported.
						addListenerOnButton();
						Utililities.handleError(NewPassword.this, "login", e,NewPassword.this.getResources().getString(R.string.ErrorLogin));												
					}
				}
			});
		}
	}
	
	
	/**
	 * Posts the five fields with null passed in place of user info. Status OK shows a toast and
	 * finishes; ValidationError shows the server's own message to the user, and other statuses
	 * show a generic one. The progress bar is hidden for both error cases.
	 */
	private void changePassword(String pass,String token,String prefix,String mobile,String email) throws JSONException {
		JSONObject jsonParams = new JSONObject();				
						
		jsonParams.put("password", pass);
		jsonParams.put("token", token);
		jsonParams.put("prefix", prefix);
		jsonParams.put("mobile", mobile);
		jsonParams.put("email", email);
		
		WcfClient.post(getApplicationContext(), "/ChangeTaxiClientPassword", jsonParams,null, new JsonHttpResponseHandler() {
		 
		 
		 @Override
         public void onSuccess(JSONObject result) {
		   		int status;
				try {
					status = result.getJSONObject("status").getInt("status");
					
					if (status == Utililities.Status.OK.GetID()) {
						Utililities.SendToast(NewPassword.this, NewPassword.this.getResources().getString(R.string.MsgPassCreated),Toast.LENGTH_SHORT);
						finish();
					} else {								
						ProgressBar pb = (ProgressBar) findViewById(R.id.pb_NewPass);						
						pb.setVisibility(View.INVISIBLE);
						 if(status == Utililities.Status.ValidationError.GetID())
						 {
							 Utililities.handleError(NewPassword.this, "RecoverPassword", result.getJSONObject("status").getString("errorMessage"), result.getJSONObject("status").getString("errorMessage"));
						 }
						 else
						 {
							 Utililities.handleError(NewPassword.this, "RecoverPassword", result.getJSONObject("status").getString("errorMessage"), NewPassword.this.getResources().getString(R.string.ErrorNewPass));							 						 
						 }
						
					}
				} catch (JSONException e) {
					Utililities.handleError(NewPassword.this, "RecoverPassword", e, NewPassword.this.getResources().getString(R.string.ErrorNewPass));
				}				
				
			 }
			
			 @Override
             public void onFailure(Throwable e,String response) {				
				 Utililities.handleError(NewPassword.this, "RecoverPassword", e, NewPassword.this.getResources().getString(R.string.ErrorNewPass));				 			 
				 ProgressBar pb = (ProgressBar) findViewById(R.id.pb_NewPass);						
				 pb.setVisibility(View.INVISIBLE);
				 addListenerOnButton();
			 }
			 
			 @Override
             public void onFinish() {
				 // Runs after success or failure, so the button is re-enabled whenever onSuccess
				 // did not finish the activity. On failure the listener is attached twice, and the
				 // second call replaces the first.
				 addListenerOnButton();
			 }
			});
	}
}
