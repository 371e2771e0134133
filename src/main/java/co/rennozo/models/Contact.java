/*
 * A Jackson-mapped contact record that holds send settings, counters and an optional message
 * thread. Setters bound to JSON keys take integer flags and codes from the input (active as 1/0,
 * fact type through FactType.fromInt), while the getters return booleans and enums. Reply, unread
 * and sent counts are not stored; they are computed from the thread on each call. toCardItem turns
 * the record into a ContactCardItem, either seeded with defaults for a new card or filled from
 * these fields. Equality and hashing use _id alone.
 */
package co.rennozo.models;

import co.rennozo.enums.FactType;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Utils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Contact {
    private int _id;
    private String _name;
    private String _number;
    private int _interval;
    private int _msgsSent;
    private int _msgsTotal;
    private boolean _isActive;
    /**
     * Defaults to CAT, so a contact read from JSON without fact_type still has a type.
     */
    private FactType _factType = FactType.CAT;
    /**
     * Stays null when no msg_thread was supplied; the counting methods check for that before
     * iterating.
     */
    private List<ConvoMessage> _msgThread;

    public int getID() { return _id; }
    @JsonProperty("_id")
    public void setID(int id) {
        _id = id;
    }

    public String getName() { return _name; }
    @JsonProperty("name")
    public void setName(String name) {
        _name = name;
    }

    public String getNumber() { return _number; }
    @JsonProperty("number")
    public void setNumber(String num) {
        _number = num;
    }

    public int getInterval() { return _interval; }
    @JsonProperty("interval")
    public void setInterval(int intervalVal) {_interval = intervalVal;}
    @JsonIgnore
    public String getIntervalString() {return Utils.intervalToString(_interval);}

    public int getMsgsSent() { return _msgsSent; }

    @JsonProperty("msgs_sent")
    public void setMsgsSent(int msgsSent) {_msgsSent = msgsSent;}

    public int getMsgsTotal() { return _msgsTotal; }
    @JsonProperty("msgs_total")
    public void setMsgsTotal(int msgsTotal) {_msgsTotal = msgsTotal;}

    public boolean getIsActive() {return _isActive;}
    /**
     * Only the value 1 means active; 0, 2 or any other integer becomes false.
     */
    @JsonProperty("active")
    public void setIsActive(int isActive) {_isActive = isActive==1;}

    public FactType getFactType() {return _factType;}
    @JsonProperty("fact_type")
    public void setFactType(int facttype) {_factType = FactType.fromInt(facttype);}

    @JsonIgnore
    public List<ConvoMessage> getMsgThread() {
        // When unset, a fresh empty list is returned, so adding to it does not attach it to this
        // contact; it must be passed back through setMsgThread.
        if(_msgThread == null) { return new ArrayList<>();}
        return _msgThread;
    }
    @JsonProperty("msg_thread")
    public void setMsgThread(List<ConvoMessage> thread) {_msgThread = thread;}

    @JsonIgnore
    public ContactCardItem toCardItem(boolean isNewCard){
        ContactCardItem ci = new ContactCardItem();
        ci.setContactId(_id);
        ci.setName(_name);
        if (isNewCard){
            // A new card gets a total equal to what the user has left, capped at 5: 12 left gives
            // 5, 3 left gives 3. It starts with 0 sent, the default rate and CAT, and is inactive
            // and flagged new.
            int howMany = ContactsArray.howManyLeft();
            if (howMany >= 5) { howMany = 5;}
            ci.initCard(0, howMany, Constants.DEFAULT_RATE, FactType.CAT);
            ci.setNumReplies("0");
            ci.setNumNewReplies("0");
            ci.initActiveStatus(false);
            ci.setNew(true);
        }
        else{
            // An existing card takes its settings from the stored fields, and its reply counts are
            // recomputed from the thread.
            ci.initCard(_msgsSent, _msgsTotal, _interval, _factType);
            ci.setNumReplies(Integer.toString(getNumberReplies()));
            ci.setNumNewReplies(Integer.toString(getNumberUnread()));
            ci.initActiveStatus(_isActive);
        }
        return ci;
    }

    @JsonIgnore
    public int getNumberReplies(){
        int replies = 0;
        if (_msgThread != null){
            for (ConvoMessage msg: _msgThread)
            {
                    // Null entries add nothing; only messages flagged as coming from the contact
                    // count as replies.
                    replies += msg == null || !msg.getIsContact() ? 0 : 1;
            }
        }
        return replies;
    }

    @JsonIgnore
    private int getNumberUnread(){
        int unreadMsgs = 0;
        if (_msgThread != null){
            for (ConvoMessage msg: _msgThread)
                unreadMsgs += msg == null || !msg.getIsUnread() ? 0 : 1;
        }
        return unreadMsgs;
    }

    @JsonIgnore
    public int getNumberSent(){
        int msgsSent = 0;
        if (_msgThread != null){
            for (ConvoMessage msg: _msgThread)
                msgsSent += msg == null || msg.getIsContact() ? 0 : 1;
        }
        return msgsSent;
    }

    @JsonIgnore
    public void markAsRead(String lookBackDate){
        Date thresholdDate = Utils.dateFromString(lookBackDate);
        for(int i=0; i < _msgThread.size(); i++){
            ConvoMessage msg = _msgThread.get(i);
            Date msgDate = Utils.dateFromString(msg.getTimeStamp());
            if(thresholdDate.compareTo(msgDate) >= 0){
                msg.setIsUnread(0);
                _msgThread.set(i, msg);
            }
        }
        save();
    }

    @JsonIgnore
    public String getAsJSON(){
        // Built by hand with org.json, so fact type and the message thread are left out. Active is
        // written as 1/0 to match what setIsActive reads.
        JSONObject json = new JSONObject();
        try {
            json.put("_id", this._id);
            json.put("name", this._name);
            json.put("number", this._number);
            json.put("interval", this._interval);
            json.put("msgs_sent", this._msgsSent);
            json.put("msgs_total", this._msgsTotal);
            json.put("active", this._isActive?1:0);

        } catch (JSONException e) {
            // A JSON error is only printed; whatever was built so far is still returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int hashCode() {
        // The hash is the id itself, consistent with equals. Two contacts with the same id but
        // different names are equal.
        return this._id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        Contact that = (Contact)other;
        return this._id == that._id;
    }
    @JsonIgnore
    private void save(){
    }
}
