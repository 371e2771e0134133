/*
 * A view model for one contact card that keeps numeric settings alongside display strings derived
 * from them, plus a snapshot of the initial settings for undo. initCard and initActiveStatus
 * record the "last" values and then apply them through the same setters used for edits. Later
 * setter calls change only the live values, so hasChanged compares live values with the snapshot
 * and revertSettings restores it. Setting a total or an interval also rebuilds the HTML-tagged
 * settings text shown with it.
 */
package co.rennozo.models;

import co.rennozo.enums.FactType;
import co.rennozo.utils.Utils;

public class ContactCardItem {
    private int contactId;
    private String name;
    private String sentAmount;
    private int msgsTotalNum;
    private int msgsSentNum;
    private String interval;
    private int intervalNum;
    private String numReplies;
    private String numNewReplies;
    private boolean isActive;
    private FactType factType;
    private String settingsMsgsTotal;  // 'sending m facts'
    private String settingsInterval;   //  '1 fact every minute'
    private boolean isNew;

    // undo card changes tracking
    private Integer lastMsgsTotal;
    /**
     * These boxed snapshot fields stay null until initCard runs, and hasChanged treats null as no
     * change.
     */
    private Integer lastInterval;
    private FactType lastFactType;
    /**
     * Active status is snapshotted so revertSettings can restore it, but hasChanged does not
     * compare it.
     */
    private boolean lastActiveStatus;

    /**
     * msgsSentNum is set only here and through its own setter. Calling initCard again overwrites
     * the undo snapshot.
     */
    public void initCard(int sentIntAmnt, int totalIntAmnt, int interv, FactType fType){
        msgsSentNum = sentIntAmnt;
        initMsgs(sentIntAmnt, totalIntAmnt);
        initInterval(interv);
        initFactType(fType);
    }

    private static String getSendingTotalString(int totalAmnt){
        // Returns HTML font markup: a total of 5 gives "sending <font color=#fab382>5
        // facts</font>", so the text must be rendered as HTML.
        return "sending <font color=#fab382>" + totalAmnt + " facts</font>";
    }

    private static String getIntervalSettingsString(int interv){
        StringBuilder s = new StringBuilder();
        s.append("1 fact ");
        String intervalStr = Utils.intervalToString(interv);
        // Any 's' in the interval text counts as plural and inserts "every". A text such as "2
        // hours" gives "1 fact every <font color=#39955b>2 hours</font>"; without an 's', only "1
        // fact " precedes the colored text.
        if (intervalStr.contains("s")) { // plural
            s.append("every");
        }
        s.append(" <font color=#39955b>" + intervalStr + "</font>");
        return s.toString();
    }


    public boolean hasChanged() {
        // With no snapshot yet, this returns false; it also keeps the unboxing comparisons below
        // from meeting null.
        if (lastMsgsTotal == null || lastInterval == null || lastFactType == null) { return false; }
        return (msgsTotalNum != lastMsgsTotal
                || intervalNum != lastInterval
                || factType != lastFactType);
    }

    public void revertSettings(){
        // Keeps the current sent count and restores the snapshot's total, interval, active flag
        // and type. initCard must have run first, because the boxed snapshot values are unboxed
        // here.
        setSentAndMsgsTotal(msgsSentNum, lastMsgsTotal);
        setInterval(lastInterval);
        setActive(lastActiveStatus);
        setFactType(lastFactType);
    }

    private void initMsgs(int sent, int total){
        lastMsgsTotal = total;
        setSentAndMsgsTotal(sent, total);
        setSettingsMsgsTotal(total);
    }

    private void initInterval(int in){
        lastInterval = in;
        setInterval(in);
        setSettingsInterval(in);
    }

    public void initActiveStatus(boolean status){
        lastActiveStatus = status;
        setActive(status);
    }

    private void initFactType(FactType type){
        lastFactType = type;
        setFactType(type);
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) { this.contactId = contactId;}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSentAmount() {
        return sentAmount;
    }

    public void setSentAndMsgsTotal(int sent, int total) {
        // Changes the total and rebuilds both display strings. msgsSentNum is left alone; the sent
        // argument only feeds the text.
        msgsTotalNum = total;

        this.sentAmount = Utils.getSentString(sent, total);
        setSettingsMsgsTotal(total);
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(int interv) {
        // Keeps the number, the readable interval and the settings sentence in step.
        intervalNum = interv;

        this.interval = Utils.intervalToString(interv);
        setSettingsInterval(interv);
    }

    public String getNumReplies() {
        return numReplies;
    }

    public void setNumReplies(String numReplies) {
        this.numReplies = numReplies;
    }

    public String getNumNewReplies() { return numNewReplies; }

    public void setNumNewReplies(String numNewMsgs) { this.numNewReplies = numNewMsgs; }

    public String getSettingsMsgsTotal() {
        return settingsMsgsTotal;
    }

    private void setSettingsMsgsTotal(int amnt) {
        settingsMsgsTotal = getSendingTotalString(amnt);
    }

    public String getSettingsInterval() { return settingsInterval; }

    private void setSettingsInterval(int interv) {
        settingsInterval = getIntervalSettingsString(interv);
    }

    public boolean isNew(){ return isNew; }

    public void setNew(boolean isNew) {this.isNew = isNew;}

    public boolean isActive() {
        return isActive;
    }

    /**
     * Private, so the active flag changes only through initActiveStatus or revertSettings.
     */
    private void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public FactType getFactType() {
        return factType;
    }

    public void setFactType(FactType factType) {
        this.factType = factType;
    }

    public int getMsgsTotalNum() {
        return msgsTotalNum;
    }

    /**
     * Sets the number only; sentAmount and the settings text keep their old values, unlike
     * setSentAndMsgsTotal.
     */
    public void setMsgsTotalNum(int msgsTotalNum) {
        this.msgsTotalNum = msgsTotalNum;
    }

    public int getIntervalNum() {
        return intervalNum;
    }

    /**
     * Changes only the number; interval and settingsInterval are not rebuilt, unlike setInterval.
     */
    public void setIntervalNum(int intervalNum) {
        this.intervalNum = intervalNum;
    }

    public int getMsgsSentNum() {
        return msgsSentNum;
    }

    public void setMsgsSentNum(int msgsSentNum) {
        this.msgsSentNum = msgsSentNum;
    }
}
