/*
 * A process-wide static store of the user's contacts, hidden contacts and available fact types,
 * with lookups by id, index and phone number. Mutators that change the visible list call
 * changeEvent afterwards. sendContactUpdateBroadcast separately sends an Android broadcast with
 * the CONTACTS_UPDATED action. Quota figures combine the user's message allowance (a preference,
 * or a static copy) with sums over both visible and hidden contacts, and Contact.toCardItem reads
 * howManyLeft from here.
 */
package co.rennozo.models;

import android.content.Intent;

import co.rennozo.enums.FactType;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Pref;
import co.rennozo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ContactsArray {

    private ContactsArray(){}

    private static int userTotalMsgs;

    /**
     * Hidden contacts are not in _contacts but still count in the reply and message sums;
     * setAllHidden can replace this list.
     */
    public static List<Contact> _hiddenContacts = new ArrayList<>();
    private static List<Contact> _contacts = new ArrayList<>();
    private static List<FactType> _factTypes = new ArrayList<>();
    public static final String CONTACTS_UPDATED = "co.rennozo.CONTACT_UPDATED";

    public static int getUserTotalMsgs() {
        // A preference value of -1 selects the static copy; any other value, including 0, is
        // returned as is. Zero values are only logged.
        int userPref = Pref.getTotalMsgs();
        if (ContactsArray.userTotalMsgs == 0)
            CFLogger.w("zero local total messages");
        if (userPref == 0)
            CFLogger.w("zero pref total messages");
        return userPref == -1 ? ContactsArray.userTotalMsgs : userPref;
    }

    public static void setUserTotalMsgs(int total) {
        Analytics.updateFactBucketProperties();
        // Writes both the preference and the static copy, so either source read by
        // getUserTotalMsgs gives the new total.
        Pref.setTotalMsgs(total);
        ContactsArray.userTotalMsgs = total;
    }

    public static void addToHidden(Contact c){
        // Uses Contact.equals, so a second contact with the same id is not added.
        if (!_hiddenContacts.contains(c)){
            _hiddenContacts.add(c);
        }
    }

    // Get all contacts for user
    public static List<Contact> getAll() {
        // _contacts starts non-null and can only become null if setAll is given null.
        if (_contacts == null) { return new ArrayList<>();}
        return _contacts;
    }

    public static void setAll(List<Contact> contacts){
        // Stores the caller's list itself, so the caller's later changes to that list show up
        // here.
        ContactsArray._contacts = contacts;
        changeEvent();
    }

    public static void sendContactUpdateBroadcast(){
        Intent sendEvent = new Intent();
        sendEvent.setAction(CONTACTS_UPDATED);
        Utils.getAppContext().sendBroadcast(sendEvent);
    }

    public static List<ContactCardItem> getCardItems(){
        List<Contact> contacts = getAll();
        List<ContactCardItem> cardItems = new ArrayList<>();
        for (Contact contact : contacts){
            // Each card is built as an existing card, so it reflects the stored counters.
            cardItems.add(contact.toCardItem(false));
        }
        return cardItems;
    }

    public static void setAllHidden(List<Contact> contacts){
        _hiddenContacts = contacts;
    }

    public static void setAllFactTypes(List<FactType> factTypes){
        _factTypes = factTypes;
        // Inserts CAT at the front of the given list. This modifies the caller's list, and CAT
        // appears twice if it was already there.
        addFactType(0, FactType.CAT);
    }

    public static List<FactType> getFactTypes(){
        return _factTypes;
    }

    public static HashMap<String, FactType> getFactTypeStrings(){
        HashMap<String, FactType> types = new HashMap<>();
        for (FactType type : getFactTypes()){
            // Keys are FactType.toString(); if two types give the same string, the later one wins.
            types.put(type.toString(), type);
        }
        return types;
    }

    private static void addFactType(int i, FactType type){
        _factTypes.add(i, type);
    }

    public static void addFactType(FactType type){ _factTypes.add(type); }

    public static void updateContact(Contact newContact) {
        int idx = getIndexById(newContact.getID());
        // For an unknown id, the code only logs, including whether the contact is hidden, and
        // leaves the list unchanged.
        if (idx != -1) {
            ContactsArray._contacts.set(idx, newContact);
            changeEvent();
        } else {
            CFLogger.w("couldn't find contact idx to update", newContact.getAsJSON() + "--- deleted:" + _hiddenContacts.contains(newContact));
        }
    }

    /**
     * The whole list is attached to the contact of the first message, so all messages are expected
     * to share that contact id. An empty list, or one for a contact not in the list, is ignored.
     */
    public static void setMessagesForContact(List<ConvoMessage> msgs){
        if (!msgs.isEmpty()){
            int contactId = msgs.get(0).getContactId();
            Contact contact = getById(contactId);
            if (contact != null) {
                contact.setMsgThread(msgs);
                changeEvent();
            }
        }
    }

    public static void setMessageForContact(int contactId, ConvoMessage msg) {
        Contact c = getById(contactId);
        if (c != null) {
            List<ConvoMessage> msgs = c.getMsgThread();
            // getMsgThread returns a new list when unset, and an empty thread is replaced as well,
            // so the list is always set back below.
            if (msgs == null || msgs.isEmpty()) {msgs = new ArrayList<ConvoMessage>();}
            // ConvoMessage equality is by id, so a message already present with that id is ignored
            // and causes no change event.
            if (!msgs.contains(msg)) {
                msgs.add(msg);
                c.setMsgThread(msgs);

                // Only outgoing messages update the sent counter, recounted from the whole thread.
                // When it equals msgsTotal exactly, the contact is deactivated: with a total of 5,
                // the fifth outgoing message turns it off.
                if (!msg.getIsContact()){
                    int msgsSent = c.getNumberSent();
                    c.setMsgsSent(msgsSent);
                    if (msgsSent == c.getMsgsTotal()){
                        c.setIsActive(0); // deactivate 'er.
                    }
                }
                changeEvent();
            }
        } else {
            // A throwaway contact carrying only the id, so that contains() can check the hidden
            // list by id.
            Contact c2 = new Contact();
            c2.setID(contactId);
            CFLogger.w("Null contact in setMessage", "deleted?:" + _hiddenContacts.contains(c2));
        }
    }

    public static void add(Contact c){
        // New contacts go to the front, which shifts every existing index by one.
        ContactsArray._contacts.add(0, c);
        changeEvent();
    }

    public static Contact remove(int i) {
        Contact contact = ContactsArray._contacts.remove(i);
        changeEvent();
        return contact;
    }

    public static void removeById(int contactId){
        int i = getIndexById(contactId);
        if (i != -1) {
            ContactsArray._contacts.remove(i);
            changeEvent();
        }
    }

    public static Contact getByIdx(int contactIdx) {
        // -1, as returned by getIndexById, gives null; any other out-of-range index throws from
        // List.get.
        if (contactIdx != -1) {
            return ContactsArray._contacts.get(contactIdx);
        }
        return null;
    }

    public static Contact getById(int contactId) {
        for (Contact contact: ContactsArray._contacts){
            if(contact.getID() == contactId){ return contact;}
        }
        return null;
    }

    public static int getIndexById(int contactId){
        int index = 0;
        // The loop leaves index equal to size when nothing matches, and the check below maps that
        // to -1.
        for (; index < ContactsArray._contacts.size(); index++) {
            if (ContactsArray._contacts.get(index).getID() == contactId) {
                break;
            }
        }

        if (index == ContactsArray._contacts.size()) { return -1; }
        return index;
    }

    public static int getIdByIndex(int index){
        return ContactsArray._contacts.get(index).getID();
    }

    public static int getIndexByNumber(String number) {
        for (int i = 0; i < ContactsArray._contacts.size(); i++) {
            Contact c = ContactsArray._contacts.get(i);
            // An exact string match on the number; a stored contact with a null number throws
            // here.
            if(c.getNumber().equals(number)) {return i; }
        }
        return -1;
    }

    public static String getAsJson(){
        // Joins each Contact.getAsJSON with commas; an empty list gives "[]".
        String json = "[";
        int length = ContactsArray._contacts.size();
        for (int i = 0; i < length; i++) {
            Contact c = ContactsArray._contacts.get(i);
            json += c.getAsJSON();
            if (length-1 != i) { json += ","; }
        }
        json += "]";
        return json;
    }

    private static void changeEvent(){

    }

    public static int howManyLeft(){
        // The allowance minus messages already sent across visible and hidden contacts, floored at
        // 0: 20 allowed and 23 sent gives 0.
        int left = getUserTotalMsgs() - getMsgsSentSum();
        return left < 0 ? 0 : left;
    }

    public static int howManyLeftTotal(){
        // Uses the planned totals for visible contacts instead: 20 allowed, visible totals of 10
        // and 5, and 3 sent by hidden contacts gives 2.
        int left = getUserTotalMsgs() - getMsgsToSendSum();
        return left < 0 ? 0 : left;
    }

    public static int getTotalReplyCount(){
        int totalReplies = 0;
        for (Contact contact : getAll()){
            totalReplies += contact.getNumberReplies();
        }
        // Replies from hidden contacts are included in the total.
        for (Contact contact : _hiddenContacts){
            totalReplies += contact.getNumberReplies();
        }
        return totalReplies;
    }

    public static int getMsgsSentSum() {
        int sum = 0;
        for (Contact contact : getAll()){
            sum += contact.getMsgsSent();
        }
        for (Contact contact : _hiddenContacts){
            sum += contact.getMsgsSent();
        }
        return sum;
    }

    /**
     * Resolves to total amount of msgs to send (not just sent right now like getMsgsSentSum())
     * @return How many msgs have they set to send (even if they have not received all)
     */
    private static int getMsgsToSendSum() {
        int sum = 0;
        for (Contact contact : getAll()){
            sum += contact.getMsgsTotal();
        }
        // Hidden contacts add only what they have already sent, not their planned totals.
        for (Contact contact : _hiddenContacts){
            sum += contact.getMsgsSent();
        }
        return sum;
    }
}
