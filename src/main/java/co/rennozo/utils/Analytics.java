/*
 * Reports user properties and events to Firebase Analytics, turning counts into range labels and
 * enum constants into the lowercase or fixed strings that Firebase receives. The update methods
 * read current values from Pref and ContactsArray and pass them through setProperty. The event
 * helpers pack alternating key/value AnalyticsEnum arguments into a Bundle before logging. Each
 * nested enum carries its wire name in analyticsName, and AnalyticsEnum is the common contract
 * that lets parameters, events and buckets be mixed in one varargs list.
 */
package co.rennozo.utils;

import android.os.Bundle;

import co.rennozo.maintabs.BaseContactsFragment;
import co.rennozo.models.ContactsArray;
import co.rennozo.models.StoreItem;

public final class Analytics {

    private Analytics() {
        // prevent instatiation
    }

    /**
     * Sends the stored paid flag as the text "true" or "false"; Pref.setIsPaid calls this right
     * after writing, so the property follows each change made through that setter.
     */
    public static void updatePurchaseProperty() {
        boolean isPaid = Pref.getIsPaid();
        setProperty(UserProperty.MadePurchase, String.valueOf(isPaid));
    }

    /**
     * Buckets the stored contact count: zero and the unset default of -1 both give "0", 1 to 15
     * are sent as the exact number, and anything larger is sent as "16+". For example, 7 gives "7"
     * and 20 gives "16+". Pref.setNumContacts calls this after each write.
     */
    public static void updateContactCountProperty() {
        int contactCount = Pref.getNumContacts();

        String bucket = "0";
        if (contactCount < 0 || contactCount == 0) {
            bucket = "0";
        } else if (contactCount <= 15) {
            bucket = String.valueOf(contactCount);
        } else {
            bucket = "16+";
        }
        setProperty(UserProperty.NumberOfContacts, bucket);
    }

    /**
     * Sends three fact counts and the reply count through FactBucket, so each property holds a
     * range label rather than a raw number. ReceivedReply is sent as "true" once at least one
     * reply is counted. The reply count is read twice, once for each of those two properties.
     */
    public static void updateFactBucketProperties() {
        setProperty(UserProperty.FactsRemaining, FactBucket.getBucket(ContactsArray.howManyLeft()));
        setProperty(UserProperty.FactsRemainingTotal, FactBucket.getBucket(ContactsArray.howManyLeftTotal()));
        setProperty(UserProperty.TotalFacts, FactBucket.getBucket(ContactsArray.getUserTotalMsgs()));

        setProperty(UserProperty.TotalReplies, FactBucket.getBucket(ContactsArray.getTotalReplyCount()));
        setProperty(UserProperty.ReceivedReply, String.valueOf(ContactsArray.getTotalReplyCount() > 0));
    }

    /**
     * Logs a Play purchase with the item's SKU as the parameter; SKUs that match no known constant
     * are reported as "undefined". item must be non-null, since the lookup calls item.getSku().
     */
    public static void playPurchaseSuccessEvent(StoreItem item) {
        event(Event.event_play_purchase_success,
                Parameter.purchase_sku,
                PurchaseSku.getSkuFromStoreItem(item));
    }

    /**
     * The fail reason is passed directly as the parameter value, so FailReason has to implement
     * AnalyticsEnum, and its getAnalyticsName decides the reported text.
     */
    public static void contactFailEvent(final BaseContactsFragment.FailReason failReason) {
        event(Event.error_contact_add,
                Parameter.contact_fail_reason,
                failReason);
    }

    /**
     * Wraps the exception in a throwaway AnalyticsEnum so that only its simple class name is
     * reported, for example "IOException", not its message.
     */
    public static void contactRequestError(final Exception e) {
        event(Event.error_contact_request,
                Parameter.contact_request_fail_reason,
                new AnalyticsEnum() {
                    @Override
                    public String getAnalyticsName() {
                        return e.getClass().getSimpleName();
                    }
                });
    }

    /**
     * Builds the Firebase parameter bundle from alternating arguments: even indices are keys and
     * odd indices are values. A null array falls back to the parameterless overload, and an odd
     * count drops the event without logging anything.
     */
    private static void event(Event event, AnalyticsEnum... parameters) {
        if (parameters == null) {
            // Overload resolution picks event(AnalyticsEvent) here, because Event implements that
            // interface and a non-varargs match wins; so this logs with no bundle rather than
            // recursing.
            event(event);
            return;
        }

        if (parameters.length % 2 != 0) {
            return;
        }

        Bundle bundle = new Bundle();
        // i advances twice per pass, once inside the key expression and once in the loop header,
        // so each pass consumes one pair. For (purchase_sku, SKU_DOG) the bundle gets
        // "purchase_sku" -> "type_dog".
        for (int i = 0; i < parameters.length; i++) {
            bundle.putString(parameters[i++].getAnalyticsName(), parameters[i].getAnalyticsName());
        }

        Utils.getFirebaseAnalytics().logEvent(event.getAnalyticsName(), bundle);
    }

    /**
     * Logs an event with no parameters; any AnalyticsEvent can be passed, not only Event
     * constants.
     */
    public static void event(AnalyticsEvent event) {
        Utils.getFirebaseAnalytics().logEvent(event.getAnalyticsName(), null);
    }

    /**
     * Every property write in this class goes through here, keyed by the UserProperty's fixed
     * name.
     */
    private static void setProperty(UserProperty userProperty, String value) {
        Utils.getFirebaseAnalytics().setUserProperty(userProperty.getAnalyticsName(), value);
    }

    /**
     * Maps store SKUs to analytics values; each constant's analyticsName is the raw SKU string
     * from Constants.PurchaseTier, so it also serves as the lookup key.
     */
    public enum PurchaseSku implements AnalyticsEnum {
        SKU_TIER1(Constants.PurchaseTier.SKU_TIER1),
        SKU_TIER2(Constants.PurchaseTier.SKU_TIER2),
        SKU_TIER3(Constants.PurchaseTier.SKU_TIER3),

        SKU_DOG(Constants.PurchaseTier.SKU_DOG),
        SKU_SLOTH(Constants.PurchaseTier.SKU_SLOTH),
        SKU_XMAS(Constants.PurchaseTier.SKU_XMAS),

        UNDEFINED("undefined");

        private final String analyticsName;

        PurchaseSku(String analyticsName) {
            this.analyticsName = analyticsName;
        }

        /**
         * Linear search comparing the item's SKU to the analyticsName before lowercasing, so
         * matching is case-sensitive. UNDEFINED takes part in the search too, so an item whose SKU
         * is exactly "undefined" also maps to it.
         */
        static PurchaseSku getSkuFromStoreItem(StoreItem item) {
            for (PurchaseSku sku : PurchaseSku.values()) {
                if (item.getSku().equals(sku.analyticsName)) {
                    return sku;
                }
            }
            return UNDEFINED;
        }

        @Override
        public String getAnalyticsName() {
            // Lowercasing leaves the current SKU strings unchanged, because they are already
            // lowercase.
            return analyticsName.toLowerCase();
        }
    }

    /**
     * Bundle keys used by the event helpers; each constant uses the no-argument constructor, so
     * its key is its own name lowercased.
     */
    public enum Parameter implements AnalyticsEnum {
        contact_fail_reason,
        purchase_sku,
        contact_request_fail_reason;

        private final String analyticsName;

        Parameter() {
            this(null);
        }

        Parameter(String analyticsName) {
            // A null argument means "use the constant's own name", which is how the no-argument
            // constructor works.
            this.analyticsName = analyticsName == null ? this.name() : analyticsName;
        }

        @Override
        public String getAnalyticsName() {
            return analyticsName.toLowerCase();
        }
    }

    /**
     * Event names sent to Firebase: each is the constant's name lowercased, unless a constructor
     * argument overrides it. Implementing both interfaces lets a constant also be passed to the
     * public event method.
     */
    public enum Event implements AnalyticsEnum, AnalyticsEvent {
        click_refresh,
        click_fact_count,

        click_anon_tab,
        click_overflow_more_facts,
        click_add_user,
        click_settings,
        click_go_to_website,
        click_go_to_facebook,
        click_go_to_twitter,
        click_restore_purchase,
        click_send_feedback,
        click_notif_target_replies,
        /**
         * Both toggles share the plain click_notif_target_replies name, so on, off and the base
         * constant appear as one event in reports. The same override pattern reports
         * click_conversation_paid as click_conversation and event_free_contact_added as
         * event_contact_added.
         */
        click_notif_target_replies_on("click_notif_target_replies"),
        click_notif_target_replies_off("click_notif_target_replies"),
        click_agree_tos,
        click_tab_paid,
        click_tab_free,
        click_buy_item,
        click_buy_shirt,

        click_buy_tier1,
        click_buy_tier2,
        click_buy_tier3,
        click_buy_sloth,
        click_buy_xmas,
        click_buy_dog,
        click_delete_free_contact,
        click_delete_paid_contact,
        click_conversation_paid("click_conversation"),
        click_paid_contact_update,
        click_paid_contact_first_save,
        click_paid_contact_stop_sending,
        event_paid_contact_update_success,

        event_upsell_add_contact,
        event_upsell_amount_contact_card,
        event_upsell_type_contact_card,
        event_show_contact_picker,
        event_sms_permission,
        event_sms_sent,

        error_contact_add,

        event_free_contact_added("event_contact_added"),
        event_free_contact_deleted,
        event_paid_contact_added,
        event_paid_contact_deleted,

        event_fact_server_purchase_success,
        error_fact_server_purchase,

        event_type_server_purchase_success,
        error_type_server_purchase,

        event_play_purchase_success,

        event_shirt_purchase_success,
        error_shirt_purchase,

        error_contact_request,;

        private final String analyticsName;

        Event() {
            this(null);
        }

        /**
         * Same null-means-own-name rule as Parameter.
         */
        Event(String analyticsName) {
            this.analyticsName = analyticsName == null ? this.name() : analyticsName;
        }

        @Override
        public String getAnalyticsName() {
            return analyticsName.toLowerCase();
        }
    }

    /**
     * Range labels for counts, reported verbatim without lowercasing.
     */
    public enum FactBucket implements AnalyticsEnum {
        f0("0"),
        f1to5("1-5"),
        f6to10("6-10"),
        f11to20("11-20"),
        f21to30("21-30"),
        f31to40("31-40"),
        f41to50("41-50"),

        f51to100("51-100"),
        f101to150("101-150"),
        f151to200("151-200"),
        f201to250("201-250"),
        f251to300("251-300"),
        f301to500("301-500"),
        f501to750("501-750"),
        f751to1000("751-1000"),
        f1001to2000("1001-2000"),
        f2000plus("2000+");

        private final String analyticsName;

        FactBucket(String analyticsName) {
            this.analyticsName = analyticsName;
        }

        /**
         * Checks the ranges in ascending order, each branch covering the interval above its lower
         * bound up to and including its upper bound; counts above 2000 fall through to the final
         * else. For example, 37 gives "31-40", 100 gives "51-100" and 101 gives "101-150".
         */
        static String getBucket(int factCount) {
            String bucket = "0";
            if (factCount == 0) {
                bucket = f0.getAnalyticsName();
            } else if (factCount > 0 && factCount <= 5) {
                bucket = f1to5.getAnalyticsName();
            } else if (factCount > 5 && factCount <= 10) {
                bucket = f6to10.getAnalyticsName();
            } else if (factCount > 10 && factCount <= 20) {
                bucket = f11to20.getAnalyticsName();
            } else if (factCount > 20 && factCount <= 30) {
                bucket = f21to30.getAnalyticsName();
            } else if (factCount > 30 && factCount <= 40) {
                bucket = f31to40.getAnalyticsName();
            } else if (factCount > 40 && factCount <= 50) {
                bucket = f41to50.getAnalyticsName();

            } else if (factCount > 50 && factCount <= 100) {
                bucket = f51to100.getAnalyticsName();
            } else if (factCount > 100 && factCount <= 150) {
                bucket = f101to150.getAnalyticsName();
            } else if (factCount > 150 && factCount <= 200) {
                bucket = f151to200.getAnalyticsName();
            } else if (factCount > 200 && factCount <= 250) {
                bucket = f201to250.getAnalyticsName();
            } else if (factCount > 250 && factCount <= 300) {
                bucket = f251to300.getAnalyticsName();
            } else if (factCount > 300 && factCount <= 500) {
                bucket = f301to500.getAnalyticsName();
            } else if (factCount > 500 && factCount <= 750) {
                bucket = f501to750.getAnalyticsName();
            } else if (factCount > 750 && factCount <= 1000) {
                bucket = f751to1000.getAnalyticsName();
            } else if (factCount > 1000 && factCount <= 2000) {
                bucket = f1001to2000.getAnalyticsName();
            } else {
                bucket = f2000plus.getAnalyticsName();
            }
            return bucket;
        }

        @Override
        public String getAnalyticsName() {
            return analyticsName;
        }
    }

    /**
     * Firebase user property names; the strings equal the constant names and are sent as they are,
     * keeping their capitals.
     */
    public enum UserProperty implements AnalyticsEnum {
        MadePurchase("MadePurchase"),
        NumberOfContacts("NumberOfContacts"),
        FactsRemaining("FactsRemaining"),
        FactsRemainingTotal("FactsRemainingTotal"),
        TotalFacts("TotalFacts"),
        ReceivedReply("ReceivedReply"),
        TotalReplies("TotalReplies"),;

        private final String analyticsName;

        UserProperty(String analyticsName) {
            this.analyticsName = analyticsName;
        }

        @Override
        public String getAnalyticsName() {
            return analyticsName;
        }
    }

    /**
     * Lets parameter keys, parameter values and events share one type, so they can be mixed in the
     * event varargs.
     */
    public interface AnalyticsEnum {
        String getAnalyticsName();
    }

    /**
     * Separate contract for anything that can be logged without parameters through the public
     * event method.
     */
    public interface AnalyticsEvent {
        String getAnalyticsName();
    }
}
