/*
 * Shows one received message and lets the user send a single reply to it. initMessages fills the
 * screen from the extras name, date, body, isNew and messageID, and hides the reply button unless
 * isNew is true. Tapping the button opens a dialog through OnCreateReplyDialog. Its send button
 * passes the text to SendMessageToUser, which posts it with the messageID to
 * /SendMessageToUserMonitor. An accepted reply hides the button again, while an empty text or a
 * rejected reply reopens the dialog.
 */
package assist.taxiguardian.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailMessages extends ActionBarActivity {
	
	ApplicationState appState;
	String name;
	String date;
	String body;
	boolean isNew;
	/**
	 * Identifier of the message being read; it is sent back as messageID so the server can link
	 * the reply to it.
	 */
	int messageID;
	
	UserInfo userInfo;
	
	ImageView btnReplyMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			userInfo = UserInfo.getInstance(getApplicationContext());
			appState = (ApplicationState)getApplicationContext();
			initMessages();
		}
		catch (Exception e){
			// A failure while reading extras or binding views, such as a missing extras Bundle,
			// ends here and is reported with the generic error text.
			Utililities.handleError(this, "DetailMessage.onCreate", e.getMessage(), 
					getResources().getString(R.string.GenericError));
		}
	}
	
	private void initMessages() {
		setContentView(R.layout.message_detail);
		
		//Get values from previus itent
		name = getIntent().getExtras().getString("name");
		date = getIntent().getExtras().getString("date");
		body = getIntent().getExtras().getString("body");
		isNew = getIntent().getExtras().getBoolean("isNew");
		messageID = getIntent().getExtras().getInt("messageID");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		getSupportActionBar().setHomeButtonEnabled(true);
		// With DISPLAY_SHOW_CUSTOM as the only display option, the bar shows the custom title
		// layout set on the next line.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.Amarillo)));
		
		TextView title = (TextView) findViewById(R.id.txtTitleOption);
		if (title != null)
			title.setText(getResources().getString(R.string.message_upp));

		RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.rl_back_to_main);
		if (btnBack != null){
			btnBack.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();		
					}
				}
			);
		}
		
		//Retrive
		TextView txtName = (TextView)findViewById(R.id.txtMessageDetailName);
		txtName.setText(name);
		
		TextView txtdate = (TextView)findViewById(R.id.txtMessageDetailDate);
		txtdate.setText(date);
		
		TextView txtbody = (TextView)findViewById(R.id.txtMessageDetailBody);
		txtbody.setText(body);
		
		btnReplyMessage = (ImageView)findViewById(R.id.img_reply_message);
		// Only messages marked new can be answered. INVISIBLE rather than GONE keeps the button's
		// space, so the other views keep their positions.
		if(isNew == false){
			btnReplyMessage.setVisibility(View.INVISIBLE);
		}
		btnReplyMessage.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnCreateReplyDialog();
					}
				});
	}
	
	@Override
	protected void onResume() {
		try {
			Log.i("DetailMessage", "onResume");
			
			super.onResume();
			
			//Salir
			if (appState.isClosing()){
				Log.i("DetailMessage", "onResume.finish");
		 		finish();
			}
		}
		catch (Exception e){
			Utililities.handleError(this, "DetailMessage.onResume", e, 
					getResources().getString(R.string.GenericError));
		}
	}
	
	@Override
	protected void onStop() {
		try {
			Log.i("DetailMessage", "onStop");
			
			super.onStop();
			
			// UserInfo is saved each time the screen leaves view, but only while a user is logged
			// in.
			if (appState.isLogged())
				UserInfo.saveInstance(this.getApplicationContext());
		}
		catch (Exception e){
			Utililities.handleError(this, "DetailMessage.onStop", e, 
					getResources().getString(R.string.GenericError));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("DetailMessage", "onPause");
	}
	
	public void OnCreateReplyDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    final View vDialog = getLayoutInflater().inflate(R.layout.dialog_reply, null);
	
	    
	    // Because the dialog is not cancelable, it closes only through Send or Cancel, and Cancel
	    // just dismisses it.
	    builder.setView(vDialog).setCancelable(false).
		    setPositiveButton(
		    		getResources().getString(R.string.send), 
		    new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   TextView NewMsg = (TextView)vDialog.findViewById(R.id.etReplyMsg);
		        	   
		        	   //Check that the reply is not empty
		        	   if(!NewMsg.getText().toString().equals("")){
		        		   //SEND REPLY NEW MESSAGE TO MONITOR
		        		   try {
							SendMessageToUser(NewMsg.getText().toString());
		        		   
		        		   } catch (JSONException e) {
		   	                Utililities.handleError(DetailMessages.this, "SendMessage", e, 
		   	                		getResources().getString(R.string.ErrorSendMessage));
		      	            
		        		   }
		        	   }
		        	   else{
		        		   //Message empty
		        		 Utililities.SendToast(DetailMessages.this, 
		        				   getResources().getString(R.string.MsgEmptyMessage), 
		        					Toast.LENGTH_SHORT);
		        		 
		        		 // The dialog has already closed on Send, so a new one is built from a
		        		 // fresh layout whose text field starts empty.
		        		 OnCreateReplyDialog();
		        	   }
		           }
		    }
		   ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	           }
       });

		   Dialog dialog = builder.create();
		   dialog.show();
	}
	
	private void SendMessageToUser(String newMsg) throws JSONException {
		// Accents and special characters are stripped first, so both the subject and the body use
		// the cleaned text.
		newMsg = Utililities.RemoveAccents(newMsg);
		newMsg = Utililities.RemoveSpecialCharacters(newMsg);
		
		JSONObject jsonParams = new JSONObject();
        // The subject is at most 75 characters plus "...". A 100-character reply gives its first
        // 75 characters and "...", 78 in all. A 10-character reply is used whole with "..." added,
        // 13 in all.
        jsonParams.put("subject", Utililities.RemoveAccents(
        		newMsg.substring(0, newMsg.length() > 74? 75 : newMsg.length()) + "..."));
        jsonParams.put("body", newMsg);
        jsonParams.put("messageID", messageID);
        

        WcfClient.post(getApplicationContext(), "/SendMessageToUserMonitor", jsonParams, userInfo,
           new JsonHttpResponseHandler(){
               @Override
               public void onSuccess(JSONObject timeline) {
             	  try {
           				// The outcome is read from status.status in the JSON answer; a missing
           				// field throws JSONException, which is reported by the catch below.
           				int status = timeline.getJSONObject("status").getInt("status");
           				
           				if (status == Utililities.Status.OK.GetID()) {
           					Utililities.SendToast(DetailMessages.this, 
           						getResources().getString(R.string.MsgMessageSend), Toast.LENGTH_SHORT);
           					
           					//Change visibility of btnReplyMessage
           					btnReplyMessage.setVisibility(View.INVISIBLE);
           				}
           				else if (status == Utililities.Status.SessionExpired.GetID()) {
           					//Session expired: nothing is done here
           				}
           				else {                                                                                           
           					// Validation errors show the server's errorMessage to the user; other
           					// failures log that message and show the local ErrorSendMessage text.
           					if (status == Utililities.Status.ValidationError.GetID()) {
           						Utililities.handleError(DetailMessages.this, "SendMessageToUserMonitor", 
           								timeline.getJSONObject("status").getString("errorMessage"), 
           								timeline.getJSONObject("status").getString("errorMessage"));
           					}
           					else {
           						Utililities.handleError(DetailMessages.this, "SendMessageToUserMonitor", 
           								timeline.getJSONObject("status").getString("errorMessage"), 
           								getResources().getString(R.string.ErrorSendMessage));
           					}
           					
           					// Any status other than OK or SessionExpired reopens the reply dialog
           					// so the user can try again.
           					OnCreateReplyDialog();
           				}
             	  }
             	  catch (JSONException e) {
           		 		Utililities.handleError(DetailMessages.this, "SendMessageToUserMonitor", e,
           		 				getResources().getString(R.string.ErrorSendMessage));
              	  }
               }
               
               @Override
               public void onFailure(Throwable e, String response) {
            	   // Network or HTTP failures are only reported, and the dialog is not reopened,
            	   // unlike when a status is rejected.
            	   Utililities.handleError(DetailMessages.this, "SendMessageToUserMonitor", e,
            			   getResources().getString(R.string.ErrorSendMessage));
               }

               @Override
               public void onFinish() {
                  
               }
        });
	}
}
