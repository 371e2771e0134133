/*
 * Holds the string keys, action names and fixed values shared across the app: request argument
 * names, server action names, intent and broadcast keys, error codes with user-facing messages,
 * purchase SKUs, default flags and limits, and push types. The nested holder classes have private
 * constructors, so they act only as namespaces. Push converts between push-type strings and enum
 * constants.
 */
package co.rennozo.utils;

public final class Constants {

    private Constants() {
    }

    /**
     * The field names differ in style from their lowercase snake_case values, so code must use the
     * constants rather than spelling the keys from the field names.
     */
    public final class ApiArgument {
        public static final String Action = "action";
        public static final String RegId = "reg_id";
        public static final String Zip = "zip";
        public static final String Name = "name";
        public static final String Amount = "amount";
        public static final String PhoneNumber = "phone_number";
        public static final String TotalMsgs = "total_msgs";
        public static final String ContactId = "contact_id";
        public static final String Interval = "interval";
        public static final String UID = "uid";
        public static final String MessageId = "message_id";
        public static final String CardId = "card_id";
        public static final String Error = "error";
        public static final String MsgsTotal = "msgs_total";
        public static final String IsPaid = "is_paid";
        public static final String AddressId = "address_id";
        public static final String HiddenContacts = "hidden_contacts";
        public static final String FactType = "fact_type";
        public static final String FactTypes = "fact_types";
        public static final String Hidden = "hidden";
        public static final String ContactIdList = "contact_id_list";
        public static final String MessageTitle = "message_title";
        public static final String MessageBody = "message_body";
        public static final String MessageDate = "msg_date";
        public static final String UntilDate = "until_date";
        public static final String City = "city";
        public static final String State = "state";
        public static final String Line1 = "line1";
        public static final String Line2 = "line2";
        public static final String Size = "size";
        public static final String CustomerId = "customer_id";
        public static final String Contact = "contact";
        public static final String Contacts = "contacts";
        public static final String MessageSent = "msg_sent";
        public static final String Quantity = "quantity";
        public static final String Country = "country";
        public static final String Email = "email";
        public static final String ServersWorking = "servers_working";

        private ApiArgument() {
        }
    }

    public final class API {

        public static final String NOT_FOUND = "NOT_FOUND";

        /**
         * Several values differ from their constant names; for example, GetContacts is "get_nums"
         * and AddNumber is "add_num", so match by value when comparing with the strings actually
         * sent.
         */
        public static final String StoreRegistrationId = "store_reg_id";
        public static final String GetContacts = "get_nums";
        public static final String GetMessageThread = "get_message_thread";
        public static final String CreateAddress = "create_address";
        public static final String CreateUser = "create_user";
        public static final String PushType = "push_type";
        public static final String UpdateContact = "update_contact";
        public static final String MarkMessagesAsRead = "mark_messages_as_read";
        public static final String GetAllMessages = "get_all_messages";
        public static final String MarkAsPaid = "mark_as_paid";
        public static final String AddFactType = "add_fact_type";
        public static final String HideContact = "hide_contact";
        public static final String AddNumber = "add_num";
        public static final String ServerUp = "is_server_up";
        public static final String ProcessShirtPurchase = "process_shirt_purchase";
        public static final String SendFirstMessage = "send_first_message";

        private API() {
        }
    }

    public final class IntentKey {
        public static final String purchaseClickSource = "purchase_click_source";
        public static final String shirtPurchase = "shirt_purchase";
        public static final String showError = "show_error";
        public static final String contactTabNum = "contact_tab_number";

        private IntentKey() {
        }
    }

    public final class Broadcast {
        public static final String SmsMessageKey = "sms_message_key";
        public static final String FREE_CONTACTS_UPDATED = "FREE_CONTACTS_UPDATED";

        private Broadcast() {
        }
    }

    /**
     * ErrorCode is the only static nested holder; the others are inner classes, which still work
     * as namespaces because their fields are compile-time constants.
     */
    public final static class ErrorCode {
        public static final int GENERIC = 0;
        public static final int CONTACT_EXISTS = 1;
        public static final int ALREADY_ADDED = 2;
        public static final int USER_EXISTS = 3;
        public static final int UPDATE_CONTACT_EXISTS = 4;
        public static final int FAILED_INSERT = 5;
        public static final int FAILED_CONTACT_REQUEST = 20;

        /**
         * Messages indexed by error code: entries 0 through 5 follow the order GENERIC to
         * FAILED_INSERT, and FAILED_INSERT maps to an empty string.
         */
        public static String[] codeStrings = {
                "Something went wrong :(",
                "Someone else is facting this person. Wait your turn!",
                "You're already facting this person.",
                "The user already exists.",
                "Can't update now, someone else is sending this persons facts.",
                "",
        };

        private ErrorCode() {
        }
    }

    /**
     * SKU strings that Analytics.PurchaseSku wraps and matches against StoreItem SKUs, so changing
     * a value here changes both the lookup and the reported name.
     */
    public final class PurchaseTier {
        public static final String SKU_TIER1 = "tier1";
        public static final String SKU_TIER2 = "tier2";
        public static final String SKU_TIER3 = "tier3";

        public static final String SKU_DOG = "type_dog";
        public static final String SKU_SLOTH = "type_sloth";
        public static final String SKU_XMAS = "type_xmas";

        private PurchaseTier() {
        }
    }

    public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    public static final String TAG = "CF";

    public static final double SHIRT_PRICE = 19.99;
    public static final int DEFAULT_RATE = 30;

    /**
     * Default returned by Pref.getIsPaid when no paid flag has been stored.
     */
    public static final boolean IS_PAID = false;

    public static final int MSGS_TOTAL_PAID = 5;
    public static final int MSGS_TOTAL_TRIAL = 5;

    public static final boolean showConsoleLogs = false;

    public enum Push {
        TargetResponse("target_response_push"),
        FactSent("fact_sent_push"),
        Message("message_push");

        private final String text;

        Push(String text) {
            this.text = text;
        }

        /**
         * Case-insensitive match against each constant's text; returns null for null or
         * unrecognised input, so callers must handle null. For example, "FACT_SENT_PUSH" gives
         * FactSent.
         */
        public static Push fromString(String text) {
            if (text != null) {
                for (Push key : Push.values()) {
                    if (text.equalsIgnoreCase(key.text)) {
                        return key;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the push-type string, not the constant name, so the result of toString can be
         * passed back to fromString.
         */
        @Override
        public String toString() {
            return this.text;
        }
    }
}
