/*
 * Holds one message's id, state, user name, date text and body; only the state can change after
 * construction, through setMsgState, which ListMessages uses to mark a message as read.
 */
package assist.taxiguardian.android;

public class ListMessageDetail {

	private int msgID;
	private int msgState;
	private String txtName;
	private String txtDate;
	private String txtMessage;
	
	public ListMessageDetail(int _msgID, int _msgState, String _txtName, String _txtDate, String _txtMessage) {
		
		super();
		
		msgID = _msgID;
		msgState = _msgState;
		txtName = _txtName;
		txtDate = _txtDate;
		txtMessage = _txtMessage;
	}

	public int get_msgID() {
		return msgID;
	}

	public int get_msgState() {
		return msgState;
	}

	public void setMsgState(int _msgState) {
		this.msgState = _msgState;
	}

	public String get_txtName() {
		return txtName;
	}

	public String get_txtMessage() {
		return txtMessage;
	}

	public String get_txtDate() {
		return txtDate;
	}		
}
