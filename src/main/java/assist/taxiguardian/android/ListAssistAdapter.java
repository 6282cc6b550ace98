/*
 * Binds a list of Alert objects to rows inflated from the layout ID given to the constructor. Each
 * row's name text is set from the alert, and its image resource is looked up from the alert's
 * image string through Utililities.getDrawable.
 */
package assist.taxiguardian.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import assist.taxiguardian.android.utils.Utililities;

import java.util.ArrayList;

/**
 * Rows of the assistance list: each alert's name, with the drawable named by its image.
 */
class ListAssistAdapter extends ArrayAdapter<Alert> {
	private int R_layout_IdView;

	public ListAssistAdapter(Context context, int R_layout_IdView, ArrayList<Alert> items) {
		super(context, R_layout_IdView, items);
		this.R_layout_IdView = R_layout_IdView;
	}

	@Override
	public View getView(int posicion, View convertView, ViewGroup parent) {
		View vista = convertView;
		// A recycled row is reused when the list supplies one, so inflation happens only for new
		// rows; inflating with a null parent means the layout root's own layout parameters are not
		// applied.
		if (vista == null) {
			vista = LayoutInflater.from(getContext()).inflate(R_layout_IdView, null);
		}
		Alert alert = getItem(posicion);
		TextView txtName = (TextView) vista.findViewById(R.id.txtAlertName);
		txtName.setText(alert.getAlertName());
		ImageView imgAlert = (ImageView) vista.findViewById(R.id.imgAlert);
		imgAlert.setImageResource(Utililities.getDrawable(getContext(), alert.getImage()));
		return vista;
	}
}
