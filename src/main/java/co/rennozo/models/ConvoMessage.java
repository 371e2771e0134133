/*
 * A Jackson-mapped message in a contact's conversation. Integer flags from the input become
 * booleans, with 1 meaning true: is_unread sets the unread state and send_receive marks whether
 * the contact sent the message. Equality and hashing use only _id, which lets the contains()
 * checks on message lists in ContactsArray skip a message already present.
 */
package co.rennozo.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConvoMessage{

    private int _id;
    private int _contactId;
    private boolean _isUnread;
    private boolean _isContact;
    private String _msg;
    private String _timeStamp;

    public int getID() {
        return _id;
    }
    @JsonProperty("_id")
    public void setID(int id) {
        _id = id;
    }

    public int getContactId() {
        return _contactId;
    }
    @JsonProperty("contact_id")
    public void setContactId(int contactId) {
        _contactId = contactId;
    }

    public boolean getIsUnread() {
        return _isUnread;
    }
    @JsonProperty("is_unread")
    public void setIsUnread(int isUnread) {
        // Any value other than 1 means read.
        _isUnread = isUnread==1;
    }

    public boolean getIsContact() {
        return _isContact;
    }
    @JsonProperty("send_receive")
    public void setIsContact(int send_receive) {
        // 1 marks a message from the contact; Contact counts those as replies and the rest as
        // sent.
        _isContact = send_receive==1;
    }

    public String getMsg() {
        return _msg;
    }
    @JsonProperty("msg")
    public void setMsg(String msg) {
        _msg = msg;
    }

    public String getTimeStamp() {
        return _timeStamp;
    }
    @JsonProperty("created_on")
    public void setTimeStamp(String timeStamp) {
        _timeStamp = timeStamp;
    }


    @JsonIgnore
    public String getAsJSON(){
        // Serialized by Jackson; @JsonIgnore keeps getAsJSON itself out of the output.
        ObjectMapper mapper = new ObjectMapper();
        String returnStr = "";
        try {
            returnStr = mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // On a processing error, the exception is printed and an empty string is returned.
            e.printStackTrace();
        }
        return returnStr;
    }

    @Override
    public int hashCode() {
        // Using the id as the hash matches equals, which compares ids only.
        return this._id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        ConvoMessage that = (ConvoMessage)other;
        return this._id == that._id;
    }
}
