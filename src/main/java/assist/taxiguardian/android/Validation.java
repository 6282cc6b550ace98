/*
 * Shows a screen with retry and cancel controls that handles leaving while offline. Retry, when
 * the device is online, calls Server.clearServer and then leaves through the base back navigation,
 * which skips this class's own onBackPressed. Cancel and the system back key both go through the
 * onBackPressed override. That override leaves at once when online, and offline asks for
 * confirmation first. Confirming sets the shared closing flag, and onResume finishes this screen
 * whenever that flag is set.
 */
package assist.taxiguardian.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;

public class Validation extends Activity
{
    ApplicationState appState;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			// The cast needs the application class to be ApplicationState.
			appState = (ApplicationState)getApplicationContext();
			
		    setContentView(R.layout.validation);
		           
		    final ProgressBar pbValidation = (ProgressBar)findViewById(R.id.pbValidation);
		           
		    final RelativeLayout imgReload = (RelativeLayout)findViewById(R.id.imgReload);
            imgReload.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                	pbValidation.setVisibility(View.VISIBLE);
                	// The button is disabled while the check runs and enabled again at the end on
                	// both branches.
                	imgReload.setEnabled(false);
                	if (Utililities.isOnline(getApplicationContext()))
                    {
                        Server.clearServer(getApplication());
                        // Calls the base onBackPressed directly, since being online already rules
                        // out the offline dialog in the override.
                        Validation.super.onBackPressed();
                    }
                    else
                        Utililities.SendToast(Validation.this, getResources().getString(R.string.MsgWithOutConnection), Toast.LENGTH_SHORT);
                	pbValidation.setVisibility(View.INVISIBLE);
                	imgReload.setEnabled(true);
                }
            });
            
            final RelativeLayout imgCancelReload = (RelativeLayout)findViewById(R.id.imgCancelReload);
            imgCancelReload.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    // Goes through the override, so the offline confirmation applies to cancel as
                    // well.
                    Validation.this.onBackPressed();
                }
            });
		}
		catch(Exception e)
    	{
			// Any failure while building the screen, such as a missing view, is reported with the
			// generic error message.
			Utililities.handleError(this,"Validation", e, getResources().getString(R.string.GenericError));
    	}
	}

    @Override
    protected void onResume()
    {
        super.onResume();

        appState = (ApplicationState)getApplicationContext();
        // The closing flag is set by the exit confirmation, so a screen resumed while it is set
        // finishes at once.
        if (appState.isClosing())
            finish();
    }

    @Override
    public void onBackPressed()
    {
        if (Utililities.isOnline(getApplicationContext()))
            super.onBackPressed();
        else
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.ask_exit_app)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // The flag is set before leaving, so this screen, which checks it in
                            // onResume, also finishes if resumed.
                            appState.setClosing(true);
                            Validation.super.onBackPressed();
                        }
                    }).create().show();
        }
    }
}
