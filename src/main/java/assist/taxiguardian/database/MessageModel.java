/*
 * Plain holder for one message row: its ID, body text, sender user ID and owner user ID, each with
 * a getter and setter and no validation. The int fields are 0 and body is null until set.
 */
package assist.taxiguardian.database;

//Table members
public class MessageModel {

    private int messageID;
    private String body;
    private int userIDSender;
    private int ownerUserID;

    public int getMessageID() {
        return messageID;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getUserIDSender() {
        return userIDSender;
    }

    public void setUserIDSender(int userIDSender) {
        this.userIDSender = userIDSender;
    }

    public int getOwnerUserID() {
        return ownerUserID;
    }

    public void setOwnerUserID(int ownerUserID) {
        this.ownerUserID = ownerUserID;
    }
}
