package assist.taxiguardian.android;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Resolves one Location to an address string in the background and hands the result to the handler
 * as Message.obj, whether it is an address, a no-address text or an error text.
 */
final class GetAddressTask extends AsyncTask<Location, Void, String> {

	Context localContext;
	Handler localDelegate;
	
	  public GetAddressTask(Context context, Handler handler) {
	    super();
	    localContext = context;
	    localDelegate = handler;
	  }

	  /**
	   * Get a Geocoder instance, get the latitude and longitude
	   * look up the address, and return it
	   *
	   * @params params One or more Location objects
	   * @return A string containing the address of the current
	   * location, the "no address found" text if no address can be found,
	   * or an error message
	   */
	  @Override
	  protected String doInBackground(Location... params) {
	    // Default locale, so the address text follows the device language. Only params[0] is read
	    // below: extra locations are ignored and an empty call throws
	    // ArrayIndexOutOfBoundsException.
	    Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());
	    // Get the current location from the input parameter list
	    Location loc = params[0];
	    // Create a list to contain the result address
	    List<Address> addresses = null;
	    // An IOException (geocoding service unreachable) yields the without-address message. An
	    // IllegalArgumentException (latitude outside -90..90 or longitude outside -180..180)
	    // yields a formatted error with both coordinates.
	    try {
	      /*
	       * Return 1 address.
	       */
	      addresses =
	      geocoder.getFromLocation(loc.getLatitude(),
	    		  loc.getLongitude(), 1);
	    } catch (IOException e1) {
	    Log.e(LocationUtils.APPTAG, localContext.getString(R.string.IO_Exception_getFromLocation));
	      e1.printStackTrace();
	      return (localContext.getString(R.string.MsgWithOutAddress));
	    } catch (IllegalArgumentException e2) {
	      /*
	       * Print the error message to the log
	       */
	      String errorString = localContext.getString(
	        		R.string.illegal_argument_exception,
	        		loc.getLatitude(),
	        		loc.getLongitude()
	        		);

	      Log.e(LocationUtils.APPTAG, errorString);

	      e2.printStackTrace();

	      return errorString;
	    }
	    // If the reverse geocode returned an address
	    
	    if (addresses != null && addresses.size() > 0) {
	    	
	      // Get the first address
	      Address address = addresses.get(0);
	      /*
	       * Format the first line of address
	       * (even if there are up to two lines,
	       * read only the first one)
	       */
	      String addressText = localContext.getString(R.string.address_output_string,
	          address.getMaxAddressLineIndex() >= 0 ?
	                  address.getAddressLine(0) : "",
	          "",          
	          ""
	      );

	      // address_output_string takes three arguments; only the first address line is filled and
	      // the other two are empty. getMaxAddressLineIndex() is -1 when the address has no lines,
	      // giving "".
	      return addressText;
	    } else {
	      return localContext.getString(R.string.no_address_found);
	    }
	  }

	  /**
	   * A method that's called once doInBackground() completes. Sends the
	   * address to the delegate handler. This method runs on the UI thread.
	   */
	  @Override
	  protected void onPostExecute(String address) {
		  // Any failure while sending, such as a null handler, is only printed.
		  try {
			  Log.i(LocationUtils.APPTAG, "onPostExecute");
			  
			  // Hand the address to the delegate
			  Message mensaje = Message.obtain();
			  // Concatenation turns a null result into the text "null", so obj is never null.
			  mensaje.obj = "" + address;
			  localDelegate.sendMessage(mensaje);	    
		  }catch (Exception ex) {
			  ex.printStackTrace();
		  }
	  }
}
