/*
 * Shows the signed-in user's messages in a list that loads page by page from the
 * "/GetMessagesByUser" service as the user scrolls. onCreate builds the list and its scroll
 * listener in initMessages, then requests the first page; each successful response appends entries
 * to datos, advances startRowIndex, records lastMessageID and removes the loading footer. The
 * loading flag, set before each request and cleared in onFinish, keeps the scroll listener from
 * starting overlapping requests, and lastPage stops further ones. Tapping an unread message (state
 * 1) first posts "/SetReadMessage", lowers the stored unread count and then opens DetailMessages;
 * other messages open directly. When a request fails while the device is offline, the screen is
 * replaced by a reload view that rebuilds the list once the connection is back.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardian.android.utils.Utililities;
import assist.taxiguardian.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListMessages extends ActionBarActivity {
	
	ApplicationState appState;
	UserInfo userInfo;
	
	private View footerView;
	ImageView selectedMessageItem;

	/**
	 * Tracks the highest totalItemCount that onScroll reports while a page is loading;
	 * ConnValidation resets it to 0.
	 */
	private int previousTotal = 0;
	/**
	 * Starts as true so that scroll events arriving before the first response cannot start a
	 * second request alongside the one onCreate sends.
	 */
	private boolean loading = true;
	/**
	 * Set once a page returns fewer than pageSize messages and never cleared, so no later page is
	 * requested after that.
	 */
	private boolean lastPage = false;
	/*
	 * Cargar los mensajes paginacion 
	 */
	ArrayList<ListMessageDetail> datos = new ArrayList<ListMessageDetail>();
	/**
	 * Created during field initialization with this activity as its context; the adapter only uses
	 * the context when getView inflates a row, after onCreate has run.
	 */
	ListMessageAdapter adapter = new ListMessageAdapter(this, R.layout.item_message, datos);

	public ListView lista;
	
	//variables para paginacion columna identity
	private int startRowIndex = 1;
	/**
	 * Sent with every request: 0 for the first page, then the id of the first message in the most
	 * recent non-empty page.
	 */
	private int lastMessageID = 0;
	/**
	 * Number of messages asked for per request; a shorter page marks the end of the list.
	 */
	private int pageSize = 7;
	
	private static Context context;
	private View emptyView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			
			// The user info supplies the session for every WcfClient call and is saved again in
			// onPause and onStop.
			userInfo = UserInfo.getInstance(getApplicationContext());
			//application state
			appState = ((ApplicationState) getApplicationContext());
			
			// initMessages must run before AddElements, because the response handler uses lista,
			// footerView and the adapter it sets up.
			initMessages();			
			AddElements();
		} catch (Exception e) {
			Utililities.handleError(this, "ListMessages.onCreate", e.getMessage(),
					getResources().getString(R.string.GenericError));
		}
	}

	private void initMessages() {

		setContentView(R.layout.list_message);
		context = getApplicationContext();
		lista = (ListView) findViewById(R.id.list_view_message);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The loading row shown at the bottom while a page request is pending.
		footerView = inflater.inflate(R.layout.loading_row, null, false);
		emptyView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.empty_message_row, null, false);
		
		lista.addFooterView(footerView);
		// The footer is added before setAdapter; older Android releases only accept footer views
		// added before the adapter is set.
		lista.setAdapter(adapter);
		lista.setOnScrollListener(new AbsListView.OnScrollListener() {
				
            @Override
            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {   
            	Log.i("onScroll", "onScroll");
                // While a request is pending, only the growing item count is recorded and no new
                // load can start.
                if ( loading)  {
                    if ( totalItemCount > previousTotal) {
                        previousTotal = totalItemCount;
                    }
                }
                // Load the next page once the end of the list is visible
                if ( !lastPage && !loading && totalItemCount - visibleItemCount <= firstVisibleItem) {
                     
                    // The load fires when the last row is on screen: with 7 messages plus the
                    // footer (total 8), 5 visible rows and first visible index 3, 8 - 5 <= 3
                    // holds.
                    loading = true;
                    // The loading footer is added for each page and removed when the response
                    // arrives; after a failed page it is still there and is not added again.
                    if (lista.getFooterViewsCount() == 0) {
                        lista.addFooterView(footerView);
                    }
                    Log.i("AddElements", "AddElements");
                    AddElements();
                }
            }
 
            @Override
            public void onScrollStateChanged( AbsListView view, int scrollState) {            	
            	Log.i("onScrollStateChanged", "scrollState: " + scrollState);
            }
		});
		
		//click elemento de lista
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the footer row yields null here, because footers are added without
				// data, so the null check ignores it.
				ListMessageDetail selectMsg = (ListMessageDetail) parent.getItemAtPosition(position);
				if (selectMsg != null) {
					//set states icon				
					ImageView imgState = (ImageView) view.findViewById(R.id.imgMessageState);
					
					Log.i("onItemClick", "onItemClick");					
					try {
						// Unread messages are opened only after the server accepts the read mark;
						// any other state opens at once with isNew false.
						if (selectMsg.get_msgState() == 1) {
							SetReadMessage(selectMsg, imgState);	
						}
						else {
							OpenMessage(selectMsg, false);	
						}
						
					} catch (Exception e) {
						Utililities.handleError(ListMessages.this, "SetReadMessage.onCreate", e, 
								getResources().getString(R.string.ErrorSetReadMessage));
					}					
				}				
			}			
		});
		
		//long click elemento de lista
		lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		    // Called when the user long-clicks on someView
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so it does not also count as a normal
				// click.
				return true;
			}
		});
		
				//Action bar
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				// setDisplayOptions replaces all display flags, so only the custom view remains
				// and it supplies the title and the back button.
				getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));		
		
				TextView title = (TextView) findViewById(R.id.txtTitleOption);
				// The title and back button come from the custom bar layout, so each is
				// null-checked before use.
				if(title != null){
					title.setText(getResources().getString(R.string.messages_upp));
				}
				
				RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.rl_back_to_main);
				if(btnBack != null){
					btnBack.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {										
							finish();			
						}
					});
				}				
	}

	@Override
	protected void onResume() {
		try {
			Log.i("ListMessages", "onResume");
			super.onResume();
			// When the shared application state is marked as closing, this activity finishes as
			// soon as it returns to the foreground.
			if (appState.isClosing())
			{
				Log.i("ListMessages", "onResume.finish");
				finish();
			}
		} catch (Exception e) {
			Utililities.handleError(this, "ListMessages.onResume", e, 
					getResources().getString(R.string.GenericError));
		}
	}
	
	@Override
	protected void onStop() {
		try {
			Log.i("ListMessages", "onStop");
			super.onStop();
			//save instance of userinfo
			if (appState.isLogged()) {
				// Saved only while the user is logged in, whereas onPause saves the user info
				// every time.
				UserInfo.saveInstance(getApplicationContext());
			}
		} catch (Exception e) {
			Utililities.handleError(this, "ListMessages.onStop", e, 
					getResources().getString(R.string.GenericError));
		}
		
	}
	   
    @Override
    protected void onPause() {
    	super.onPause();
    	appState.setNotificatioVisible(true);
    	try {
			UserInfo.saveInstance(getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	Log.i("ListMessages", "onPause");
		
    }	

	/**
	 * Called from onCreate and from the scroll listener; errors raised while building the request
	 * are reported through handleError instead of propagating to those callers.
	 */
	protected void AddElements() {
		try {
			GetMessagesByUser();
		} catch (Exception e) {
			Utililities.handleError(this, "ListMessages.AddElements", e, 
					getResources().getString(R.string.ErrorGetMessagesByUser));
		}
	}

	/**
	 * isNew is true only when the message is opened right after a successful read mark.
	 */
	private void OpenMessage(ListMessageDetail selectMsg, boolean isNew) {
		Intent i = new Intent(getApplicationContext(), DetailMessages.class);
		i.putExtra("name", selectMsg.get_txtName());
		i.putExtra("body", selectMsg.get_txtMessage());
		i.putExtra("date", selectMsg.get_txtDate());
		i.putExtra("messageID", selectMsg.get_msgID());
		i.putExtra("isNew", isNew);
		startActivity(i);
	}

	private void GetMessagesByUser() throws JSONException {

		RequestParams params = new RequestParams();
		
		// All values are sent as strings; the first request sends lastMessageID 0, startRowIndex 1
		// and pageSize 7.
		params.put("lastMessageID", Integer.toString(lastMessageID));
		params.put("startRowIndex", Integer.toString(startRowIndex));
		params.put("pageSize", Integer.toString(pageSize));

		WcfClient.get(getApplicationContext(), "/GetMessagesByUser", params, userInfo, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject timeline) {
				try {
					// Status 0 means success; any other status shows the server's errorMessage and
					// leaves the list and the footer unchanged.
					int status = timeline.getJSONObject("status").getInt("status");
					if (status == 0) {

						int length = timeline.getJSONArray("messages").length();
						if (length < pageSize)
						{
							lastPage = true;
						}

						// A first page of 7 messages moves startRowIndex from 1 to 8; a following
						// page of 3 moves it to 11 and sets lastPage, since 3 < 7.
						startRowIndex += timeline.getJSONArray("messages").length();

						for (int i = 0; i < timeline.getJSONArray("messages").length(); i++) {
							int id = timeline.getJSONArray("messages").getJSONObject(i).getInt("id");
							int state = timeline.getJSONArray("messages").getJSONObject(i).getInt("messageState");
							String nombre = timeline.getJSONArray("messages").getJSONObject(i).getString("userName");
							String date = timeline.getJSONArray("messages").getJSONObject(i).getString("sMessageDate");
							String body = timeline.getJSONArray("messages").getJSONObject(i).getString("body");
							// datos is the list the adapter holds, so these entries appear once
							// notifyDataSetChanged runs below.
							datos.add(new ListMessageDetail(id, state, nombre, date, body));
						}
						if (timeline.getJSONArray("messages").length() != 0) {
							// Only the first message of the page is used, whatever order the
							// server returns.
							lastMessageID = timeline.getJSONArray("messages").getJSONObject(0).getInt("id");
						} 
						else 
						{
							// An empty page while only one row is on screen, the loading footer,
							// means the user has no messages, so the footer is replaced by the
							// empty-message row and item clicks are switched off.
							if(lista.getChildCount() == 1){
								//Message to the list if there is not any message
								lista.removeFooterView(footerView);
								emptyView = ((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_message_row, null, false);
								lista.addFooterView(emptyView);
								lista.setOnItemClickListener(null);
							}
							// Any empty page removes the scroll listener, so scrolling requests no
							// more pages.
							lista.setOnScrollListener(null);
						}
						
						// Removed after every successful page; the scroll listener adds it back
						// before asking for the next page.
						lista.removeFooterView(footerView);
						adapter.notifyDataSetChanged();
					}
					else {
						Utililities.handleError(ListMessages.this, "ListMessages.GetMessagesByUser", 
								timeline.getJSONObject("status").getString("errorMessage"),
								getResources().getString(R.string.ErrorGetMessagesByUser));
					}
				} catch (Exception e) {
					Utililities.handleError(ListMessages.this, "ListMessages.GetMessagesByUser", e, 
							getResources().getString(R.string.ErrorGetMessagesByUser));
				}
			}
			
			@Override
			public void onFailure(Throwable e, String err) {
				Utililities.handleError(ListMessages.this, "ListMessages.GetMessagesByUser", e, 
						getResources().getString(R.string.ErrorGetMessagesByUser));
				
				//Check if connection is present
				ConnValidation();
			}

			@Override
			public void onFinish() {
				// The library calls onFinish after both success and failure, so a failed page lets
				// a later scroll retry the request.
				loading = false;
			}
		});
	}

	private void SetReadMessage(final ListMessageDetail selectMsg, final ImageView imgMessageState) throws JSONException {

		if (selectMsg.get_msgState() == 1) {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("messageID", selectMsg.get_msgID());			
			// The session id goes in the request body in addition to the user info handed to
			// WcfClient.
			jsonParams.put("sessionID", userInfo.getSessionID());

			WcfClient.post(getApplicationContext(), "/SetReadMessage", jsonParams, userInfo, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject timeline) {
					try {
						int status = timeline.getJSONObject("status").getInt("status");
						if (status == 0) {
						
							SharedPreferences prefMessages = getSharedPreferences("prefMessages", Context.MODE_PRIVATE);
							// The stored unread counter is lowered but never below zero: 3 becomes
							// 2, 0 stays 0.
							int msgCount = prefMessages.getInt("unreadMessages", 0);
							if (msgCount > 0)
							{
								msgCount--;
							}
							SharedPreferences.Editor editor = prefMessages.edit();  
							editor.putInt("unreadMessages", msgCount);  
							// commit writes the preference synchronously on the UI thread before
							// the detail screen opens.
							editor.commit(); 							
				
							imgMessageState.setBackgroundResource(R.drawable.ic_message_open);
							OpenMessage(selectMsg, true);
							// Marking the entry as state 2 makes a later tap open it directly
							// without another server call, and rebinding the row then shows the
							// opened icon.
							selectMsg.setMsgState(2);
														
						} else {
							Utililities.handleError(ListMessages.this, "ListMessages.SetReadMessage",
									timeline.getJSONObject("status").getString("errorMessage"),
									getResources().getString(R.string.ErrorSetReadMessage));
						}
					} catch (Exception e) {
						Utililities.handleError(ListMessages.this, "ListMessages.SetReadMessage", e, 
								getResources().getString(R.string.ErrorSetReadMessage));
					}
				}
				
				@Override
				public void onFailure(Throwable e, String err) {
					// On failure the message stays unread and its detail does not open.
					Utililities.handleError(ListMessages.this, "ListMessages.SetReadMessage", e,
							getResources().getString(R.string.ErrorSetReadMessage));				
				}
				
			});
		}
		else {
			OpenDetail(selectMsg);
		} 
	}
	   
  private void OpenDetail(ListMessageDetail SelectMsg) {
	
  }
  
  /**
   * Replaces the whole screen with the validation layout only when the device is offline; a
   * failure while online only shows the error reported by handleError.
   */
  private void ConnValidation()
  {
	  //Check if connection is present
		if(!Utililities.isOnline(getApplicationContext())){
			
			//Connection error message			
			setContentView(R.layout.validation);
			
			// Clearing loading lets the scroll listener that initMessages installs request pages
			// again; datos, startRowIndex and lastMessageID are kept, so the rebuilt list shows
			// the messages already loaded and continues from the same offset.
			loading = false;
			previousTotal = 0;
			
			//On click, reload the messages if the connection is back
			RelativeLayout imgReload = (RelativeLayout) findViewById(R.id.imgReload);
			imgReload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//Check if connection is present
					if(Utililities.isOnline(getApplicationContext())){
						
						//Start progress bar
						ProgressBar pbValidation = (ProgressBar) findViewById(R.id.pbValidation);
						pbValidation.setVisibility(View.VISIBLE);
 
						// initMessages sets the list layout and adapter again but sends no request
						// itself; the next page is requested by the new scroll listener.
						initMessages();
					}else{
						// Still offline: only a short toast is shown and the reload view stays on
						// screen.
						Utililities.SendToast(ListMessages.this, getResources().getString(R.string.MsgWithOutConnection), Toast.LENGTH_SHORT );
					}				
				}
			});
		}
	  
  }
}
