/*
 * Binds a list of message entries to rows inflated from the layout resource passed to the
 * constructor, reusing the recycled row when the list view supplies one. getView looks up the
 * entry at the position and hands it with the row to onEntrada, which fills the name line, the
 * body and the state icon. Items are held as an untyped list, but each non-null entry is cast to
 * ListMessageDetail, so the list must contain only that type.
 */
package assist.taxiguardian.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class ListMessageAdapter extends BaseAdapter {
	
	/**
     * The context used to inflate item views
     */
    private Context context;
    /**
     * The caller's list is kept by reference, so entries the owner adds appear after it calls
     * notifyDataSetChanged.
     */
    private ArrayList<?> items;
    private int R_layout_IdView;

    public ListMessageAdapter(Context context, int R_layout_IdView, ArrayList<?> items) {
    	this.context = context;
        this.items = items;
        this.R_layout_IdView = R_layout_IdView;
    }

    public View getView(int posicion, View convertView, ViewGroup parent) {
        View vista = convertView;
        if (vista == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vista = vi.inflate(R_layout_IdView, null);
        }
 
        Object entrada = items.get(posicion);
        onEntrada(entrada, vista);
        return vista;
    }
 
    public int getCount() {
        return items.size();
    }
 
    public Object getItem(int posicion) {
        return items.get(posicion);
    }
 
    public long getItemId(int posicion) {
        return posicion;
    }
 
    public void onEntrada(Object entrada, View vista) {
    	if (entrada != null) {		
			TextView txtName = (TextView) vista.findViewById(R.id.txtMessageName);		
			// Keeps only the first ten characters of the date text, so a date shorter than ten
			// characters throws here; a 19-character date keeps its first 10.
			txtName.setText(((ListMessageDetail) entrada).get_txtDate().substring(0, 10)
					+ " / " + ((ListMessageDetail) entrada).get_txtName());
			
			TextView txtBody = (TextView) vista.findViewById(R.id.txtMessageBody);
			txtBody.setText(((ListMessageDetail) entrada).get_txtMessage());
			
			ImageView imgState = (ImageView) vista.findViewById(R.id.imgMessageState);
			// State 1 sets the unread icon and state 2 the opened icon; any other value leaves
			// whatever background the reused row already had.
			if (((ListMessageDetail) entrada).get_msgState() == 1) {
				imgState.setBackgroundResource(R.drawable.ic_menu_mensajes);
			}
			if (((ListMessageDetail) entrada).get_msgState() == 2) {
				imgState.setBackgroundResource(R.drawable.ic_message_open);
			}
		}       
     }    
}
