/*
 * Runs the in-app store: it keeps a fixed list of store items, drives Play billing through an
 * anjlab BillingProcessor, and reports each bought SKU to the app's server so the user's fact
 * total or fact types are updated. A purchase goes from makePurchase to the billing library and
 * back into onProductPurchased. pushPurchaseToServer then saves the SKU in a private preference
 * list, consumes it on Play, and sends an UpdateUserRequest or AddFactTypeRequest. The success
 * callbacks remove the SKU from that list only when the server confirms, and sendUnsentPurchases
 * retries whatever is left. A static purchaseInProgress flag and a sentRequests counter are shared
 * by every instance and callback, and the owning activity must forward onResume, activity results
 * and onDestroy.
 */
package co.rennozo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import co.rennozo.R;
import co.rennozo.customviews.CatDialog;
import co.rennozo.customviews.CatLoader;
import co.rennozo.models.ContactsArray;
import co.rennozo.models.StoreItem;
import co.rennozo.requests.AddFactTypeRequest;
import co.rennozo.requests.CheckServerRequest;
import co.rennozo.requests.UpdateUserRequest;
import co.rennozo.requests.closures.IServerSuccess;
import co.rennozo.responses.GenericServerResponse;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Vector;

/**
 * Each instance wraps one BillingProcessor bound to one activity and is its own IBillingHandler,
 * so billing callbacks arrive in the override methods below.
 */
public class PurchaseManager implements BillingProcessor.IBillingHandler {

    private static final String GENERAL_FAILURE = "Please restart the app and try your purchase again. ";

    /**
     * Cleared in onDestroy, so later callbacks pass a null context and showError returns without a
     * dialog.
     */
    private Activity mActivity;
    /**
     * Also cleared in onDestroy; updateStoreItemsIfNecessary checks it for null before notifying.
     */
    private NotifyListener mNotifyListener;
    /**
     * Created in the constructor with this object as handler and released in onDestroy.
     */
    private final BillingProcessor mBillingProcessor;
    /**
     * Set true by pushPurchaseToServer just before a server save and set false by UpdateSuccess or
     * AddFactTypeSuccess on any reply. While it is true, new pushes only record and consume the
     * SKU, and sendUnsentPurchases returns at once. Because it is static, it carries across store
     * screens.
     */
    private static boolean purchaseInProgress;
    /**
     * Number of retry requests from sendUnsentPurchases still waiting for a reply. Each reply
     * lowers it, and the reply that takes it below 1 fires the finish listener and dismisses the
     * loader.
     */
    private static int sentRequests = 0;

    /**
     * Stores the SKUs that were paid for and consumed on Play but not yet confirmed by the server,
     * as one comma-joined string in a private preferences file. init must run before any other
     * method, and the outer class's static block does that.
     */
    private static final class CatStorePrefs {
        private static final String CAT_STORE_PREF_NAME = "CSPN";
        private static final String SKU_ARRAY_KEY = "SKU_ARRAY_KEY";
        private static SharedPreferences mCatStorePrefs;

        static void init(Context context) {
            mCatStorePrefs = context.getSharedPreferences(CAT_STORE_PREF_NAME, Context.MODE_PRIVATE);
        }

        /**
         * Returns a new mutable list split on commas, so callers can add or remove entries without
         * touching storage; for example, a stored "a,b" gives [a, b]. A missing key gives an empty
         * list.
         */
        static ArrayList<String> getUnsentSkus() {
            if (!mCatStorePrefs.contains(SKU_ARRAY_KEY)) {
                return new ArrayList<>();
            }
            String skuString = mCatStorePrefs.getString(SKU_ARRAY_KEY, "");
            return new ArrayList<>(Arrays.asList(TextUtils.split(skuString, ",")));
        }

        /**
         * Appends only when the SKU is absent, so the list acts as a set and a purchase recorded
         * twice is retried once. A null SKU is logged and ignored.
         */
        static void addSku(String sku) {
            if (sku == null) {
                CFLogger.purchaseError("addSku() called with null sku", null);
                return;
            }
            List<String> skuList = getUnsentSkus();
            if (skuList.contains(sku)) {
                return;
            }
            skuList.add(sku);
            putList(skuList);
        }

        /**
         * Removes one occurrence and writes the list back; if the SKU is absent, the same list is
         * written again.
         */
        static void removeSku(String sku) {
            if (sku == null) {
                CFLogger.purchaseError("removeSku() called with null sku", null);
                return;
            }
            List<String> skuList = getUnsentSkus();
            skuList.remove(sku);
            putList(skuList);
        }

        /**
         * commit() writes synchronously, so in storeSkuAndConsume the SKU is on disk before
         * consumePurchase is called.
         */
        private static void putList(List<String> skuList) {
            mCatStorePrefs.edit().putString(SKU_ARRAY_KEY, TextUtils.join(",", skuList)).commit();
        }
    }

    /**
     * Fact pack tiers pass the same count to the label text and to the item.
     * updateStoreItemsIfNecessary fills in their price from the Play listing when it is null or
     * differs.
     */
    private static final StoreItem tier1 = new StoreItem(R.drawable.purchase_tier1,
            Utils.string(R.string.purchase_tier,25),
            null,
            25, Constants.PurchaseTier.SKU_TIER1);
    private static final StoreItem tier2 = new StoreItem(R.drawable.purchase_tier2,
            Utils.string(R.string.purchase_tier,50),
            null,
            50, Constants.PurchaseTier.SKU_TIER2);
    private static final StoreItem tier3 = new StoreItem(R.drawable.purchase_tier3,
            Utils.string(R.string.purchase_tier,100),
            null,
            100, Constants.PurchaseTier.SKU_TIER3);
    /**
     * Fact type items use the constructor with a trailing true, and sendUnsentPurchases and
     * pushPurchaseToServer route them by getItemType.
     */
    private static final StoreItem dogFacts = new StoreItem(R.drawable.purchase_dog, "Dog Facts", null, Constants.PurchaseTier.SKU_DOG, true);
    private static final StoreItem slothFacts = new StoreItem(R.drawable.purchase_sloth, "Sloth Facts", null, Constants.PurchaseTier.SKU_SLOTH, true);
    private static final StoreItem xmasFacts = new StoreItem(R.drawable.purchase_xmas, "Xmas Facts", null, Constants.PurchaseTier.SKU_XMAS, true);
    /**
     * The shirt has an empty SKU, so getSkus leaves it out of the Play listing query.
     */
    private static final StoreItem shirt = new StoreItem(R.drawable.cf_shirt, "Cat Facts Shirt", Constants.SHIRT_PRICE, -1, "");

    /**
     * Shared by all instances, and getStoreItems returns this same Vector; the order of the adds
     * below is the order callers see.
     */
    private static final Vector<StoreItem> sStoreItems = new Vector<>();
    static {
        // Runs once when the class loads, before any CatStorePrefs call, and uses the app context
        // so it does not depend on a store activity.
        CatStorePrefs.init(Utils.getAppContext());
        sStoreItems.add(tier1);
        sStoreItems.add(tier2);
        sStoreItems.add(tier3);
        sStoreItems.add(slothFacts);
        sStoreItems.add(dogFacts);
        sStoreItems.add(xmasFacts);
        sStoreItems.add(shirt);
    }

    /**
     * Linear scan that matches on SKU. It returns null for SKUs not in the list, which callers
     * either skip or report as a purchase that could not be saved.
     */
    private static StoreItem getStoreItemBySku(String sku) {
        for (StoreItem item : sStoreItems) {
            if (item.getSku().equals(sku)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds the SKU list for getPurchaseListingDetails and skips empty SKUs such as the shirt's.
     */
    private static ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        for (StoreItem item : sStoreItems) {
            String sku = item.getSku();
            if (TextUtils.isEmpty(sku)) {
                continue;
            }
            skus.add(sku);
        }
        return skus;
    }

    /**
     * Returns silently on a null context, so nothing is logged either. Otherwise it dismisses any
     * loader, logs the tag and error, and shows a one-button dialog that runs the listener.
     */
    private static void showError(final Context context, String tag, String error, String title, String msg, DialogInterface.OnClickListener listener) {
        if (context == null) {
            return;
        }
        CatLoader.dismiss();
        CFLogger.purchaseError(tag, error);
        CatDialog.showSingleAction(context, title, msg, listener, true);
    }

    /**
     * Uses the default "Purchase Issue" title and a dialog button with no action.
     */
    private static void showError(final Context context, String tag, String error, String msg) {
        showError(context, tag, error, "Purchase Issue", msg, null);
    }

    /**
     * Its dialog button finishes the activity, which closes the store when there is no connection.
     */
    private static void showNetworkError(final Activity context) {
        showError(context, "No internet in store activity", null, "No internets", "It looks like you're not connected to the internet :( Please check your connection and try again!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (context != null) {
                    context.finish();
                }
            }
        });
    }

    /**
     * Logs an add-to-cart event in USD. The price is omitted while it is still null, before the
     * Play listing has loaded.
     */
    public static void logAttempt(StoreItem item) {
        if (item == null) {
            return;
        }
        AddToCartEvent event = new AddToCartEvent()
                .putCurrency(Currency.getInstance("USD"))
                .putItemName(item.getName())
                .putItemType(item.getItemTypeString())
                .putItemId(item.getSku());
        if (item.getPrice() != null) {
            event.putItemPrice(BigDecimal.valueOf(item.getPrice()));
        }
        Answers.getInstance().logAddToCart(event);
    }

    /**
     * Called after Play reports a purchase but before the server has confirmed it, so it is logged
     * as a checkout start rather than a completed purchase.
     */
    private static void logPlayStoreSuccess(StoreItem item) {
        Analytics.playPurchaseSuccessEvent(item);
        StartCheckoutEvent event = new StartCheckoutEvent()
                .putCurrency(Currency.getInstance("USD"));
        if (item.getPrice() != null) {
            event.putTotalPrice(BigDecimal.valueOf(item.getPrice()));
        }
        Answers.getInstance().logStartCheckout(event);
    }

    /**
     * Logs the final purchase event. A null item, meaning the SKU is not in the store list, logs
     * nothing.
     */
    private static void logPurchaseComplete(StoreItem item, boolean success) {
        if (item == null) {
            return;
        }
        PurchaseEvent event = new PurchaseEvent()
                .putCurrency(Currency.getInstance("USD"))
                .putItemName(item.getName())
                .putItemType(item.getItemTypeString())
                .putItemId(item.getSku())
                .putSuccess(success);
        if (item.getPrice() != null) {
            event.putItemPrice(BigDecimal.valueOf(item.getPrice()));
        }
        Answers.getInstance().logPurchase(event);
    }

    /**
     * Called by updateStoreItemsIfNecessary after an item price changes, so the holder can redraw
     * prices.
     */
    public interface NotifyListener {
        void notifyDataSetChanged();
    }

    /**
     * Called when the retry batch in sendUnsentPurchases ends, or right away when nothing is
     * pending.
     */
    public interface FinishListener {
        void onRequestsFinish();
    }

    /**
     * Handles the server reply to a fact pack save started by pushPurchaseToServer.
     */
    private static class UpdateSuccess implements IServerSuccess {
        private final Context mContext;

        UpdateSuccess(Context context) {
            mContext = context;
        }

        @Override
        public void invoke(GenericServerResponse resp) {
            // Clears the loader and the in-progress flag before checking the result, so a failed
            // save does not block later purchases.
            CatLoader.dismiss();
            purchaseInProgress = false;
            UpdateUserRequest.UpdateUserResponse response = (UpdateUserRequest.UpdateUserResponse) resp;

            // A newAmount of -1 counts as failure, and the SKU stays in the unsent list so
            // sendUnsentPurchases can retry it. Any other value becomes the user's new total.
            if(response.newAmount == -1) {
                Analytics.event(Analytics.Event.error_fact_server_purchase);
                showError(mContext, "newAmount was -1 in UpdateSuccess", resp.getResponseString(), "Your purchase could not be completed. Please try restarting the app. If that does not work, please submit feedback through the app settings.");
            } else {
                Analytics.event(Analytics.Event.event_fact_server_purchase_success);

                // The purchase is recorded only after the server confirms it, so it is removed
                // from the retry list here.
                CatStorePrefs.removeSku(response.sku);
                CFLogger.purchaseDebug("Purchase consumed");

                CFLogger.i("Add Facts Purchase Successful");
                ContactsArray.setUserTotalMsgs(response.newAmount);

                logPurchaseComplete(getStoreItemBySku(response.sku), true);
                Utils.toast("Congratulations on your purchase!");
            }
        }
    }

    /**
     * Handles the server reply to a fact type save. An empty typeList counts as failure and leaves
     * the SKU queued for retry.
     */
    private static class AddFactTypeSuccess implements IServerSuccess {
        private final Context mContext;

        AddFactTypeSuccess(Context context) {
            mContext = context;
        }

        @Override
        public void invoke(GenericServerResponse resp) {
            CatLoader.dismiss();
            purchaseInProgress = false;
            AddFactTypeRequest.AddFactTypeResponse response = (AddFactTypeRequest.AddFactTypeResponse) resp;
            if (response.typeList.isEmpty()) {
                Analytics.event(Analytics.Event.error_type_server_purchase);
                showError(mContext, "Empty typeList in AddFacTypeSuccess", resp.getResponseString(), "Your purchase could not be completed. Please try restarting the app. If that does not work, please submit feedback through the app settings.");
            } else {
                Analytics.event(Analytics.Event.event_type_server_purchase_success);
                CatStorePrefs.removeSku(response.sku);
                CFLogger.i("Type Purchase Successful");
                // Here -1 only means no new total came back; the type purchase still succeeds and
                // the total is left as it is.
                if (response.newAmount != -1) {
                    ContactsArray.setUserTotalMsgs(response.newAmount);
                }
                logPurchaseComplete(getStoreItemBySku(response.sku), true);
                Utils.toast("Congratulations on your purchase!");
            }
        }
    }

    /**
     * Reply handler for the server status check started in onResume.
     */
    private static class CheckServerSuccess implements IServerSuccess {
        private final Activity mStaticActivity;

        CheckServerSuccess(Activity activity) {
            mStaticActivity = activity;
        }

        @Override
        public void invoke(GenericServerResponse response) {
            // The network is checked again when the reply arrives, because the connection may have
            // dropped while the request was out.
            if (!Utils.isNetworkAvailable()) {
                showNetworkError(mStaticActivity);
                return;
            }

            CheckServerRequest.CheckServerResponse checkResponse = (CheckServerRequest.CheckServerResponse) response;
            // A status equal to Constants.API.NOT_FOUND or "0" counts as the server being down,
            // and the dialog button finishes the activity. A null response shows nothing.
            if (checkResponse != null && (checkResponse.serverStatus.equals(Constants.API.NOT_FOUND) || checkResponse.serverStatus.equals("0"))) {
                showError(mStaticActivity,
                        "CheckServer check was a failure",
                        null,
                        "Cat Servers Are Down :(",
                        "It looks like our server is having some difficulties. Please try again in a bit!",
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mStaticActivity != null) {
                            mStaticActivity.finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Resends every queued SKU that is still in the store list, one request per SKU, and shows a
     * loader until the batch ends. For example, two queued SKUs push the count to 2; the first
     * reply lowers it to 1 and the second to 0, which calls finishListener and dismisses the
     * loader. A reply that reports failure still lowers the count but keeps its SKU queued.
     * Nothing happens while pushPurchaseToServer has a save in flight.
     */
    public static void sendUnsentPurchases(final Context context, final FinishListener finishListener) {
        if (purchaseInProgress) {
            return;
        }

        // Starts the batch count from zero.
        sentRequests = 0;

        CFLogger.purchaseDebug("Sending unsent purchases");
        if (context != null) {
            CatLoader.show(context);
        }

        // loop through purchases that have not been confirmed by the server yet
        if (!CatStorePrefs.getUnsentSkus().isEmpty()) {
            // Iterates a fresh copy of the list, so removeSku calls made by replies rewrite
            // storage without changing this loop.
            for (String sku : CatStorePrefs.getUnsentSkus()) {
                StoreItem item = getStoreItemBySku(sku);
                if (item == null) {
                    continue;
                }

                Utils.toast("Retrying unsaved purchase...");

                if (item.getItemType() == StoreItem.StoreItemType.FACT_PACK) {
                    // Counted before the request is sent, so the reply's decrement has a matching
                    // increment.
                    sentRequests++;
                    CFLogger.purchaseDebug("Fact pack request. Count: "+ sentRequests);
                    new UpdateUserRequest(new IServerSuccess() {
                        @Override
                        public void invoke(GenericServerResponse resp) {
                            UpdateUserRequest.UpdateUserResponse response = (UpdateUserRequest.UpdateUserResponse)resp;
                            int newAmount = response.newAmount;
                            // On failure the SKU is kept for the next retry, but the counter below
                            // still drops so the batch can end.
                            if(newAmount != -1) {
                                CatStorePrefs.removeSku(response.sku);

                                CFLogger.i("Add Facts Purchase Successful");
                                ContactsArray.setUserTotalMsgs(newAmount);
                                logPurchaseComplete(getStoreItemBySku(response.sku), true);
                            }
                            sentRequests--;
                            if (sentRequests < 1) {
                                if (finishListener != null) {
                                    finishListener.onRequestsFinish();
                                }
                                Utils.toast("Purchase successful!");
                                CatLoader.dismiss();
                            }
                            CFLogger.purchaseDebug("Fact pack request finish. Count: "+ sentRequests);
                        }
                    }, Pref.getUID(), item.getNumFacts(), item.getSku(), null).doRequest();
                } else if (item.getItemType() == StoreItem.StoreItemType.FACT_TYPE) {
                    sentRequests++;
                    CFLogger.purchaseDebug("Fact type request. Count: "+ sentRequests);
                    new AddFactTypeRequest(new IServerSuccess() {
                        @Override
                        public void invoke(GenericServerResponse resp) {
                            AddFactTypeRequest.AddFactTypeResponse response = (AddFactTypeRequest.AddFactTypeResponse)resp;
                            // A non-empty typeList is treated as success, the same rule
                            // AddFactTypeSuccess uses.
                            if (!response.typeList.isEmpty()) {
                                CatStorePrefs.removeSku(response.sku);

                                CFLogger.i("Type Purchase Successful");
                                if (response.newAmount != -1) {
                                    ContactsArray.setUserTotalMsgs(response.newAmount);
                                }
                                logPurchaseComplete(getStoreItemBySku(response.sku), true);
                            }
                            sentRequests--;
                            if (sentRequests < 1) {
                                if (finishListener != null) {
                                    finishListener.onRequestsFinish();
                                }
                                Utils.toast("Purchase successful!");
                                CatLoader.dismiss();
                            }
                            CFLogger.purchaseDebug("Fact type request finish. Count: "+ sentRequests);
                        }
                    }, item.getSku()).doRequest();
                }
            }
        } else if (finishListener != null) {
            // Nothing is queued, so the listener is told at once and the loader opened above is
            // closed.
            finishListener.onRequestsFinish();
            CatLoader.dismiss();
        } else {
            CatLoader.dismiss();
        }
    }

    /**
     * Shows a loading indicator that onBillingInitialized or an error dialog later dismisses.
     * Building the BillingProcessor with this object as handler is what leads to
     * onBillingInitialized being called.
     */
    public PurchaseManager(Activity activity, NotifyListener listener) {
        mActivity = activity;
        mNotifyListener = listener;

        CatLoader.showWithText(mActivity, "Loading Cat Store...", false);

        mBillingProcessor = new BillingProcessor(mActivity, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
    }

    /**
     * Does nothing after onDestroy. Without a network it shows the closing dialog and stops there;
     * otherwise it starts an asynchronous server check. If in-app billing is unavailable, it shows
     * a dialog whose button finishes the activity.
     */
    public void onResume() {
        if (mActivity == null) {
            return;
        }

        if (!Utils.isNetworkAvailable()) {
            showNetworkError(mActivity);
            return;
        }

        new CheckServerRequest(new CheckServerSuccess(mActivity)).doRequest();

        if (!BillingProcessor.isIabServiceAvailable(mActivity)) {
            showError("No IAB Service", null, "Play Services Error", "Oh noes! It looks like you don't have the ability to make in-app purchases :(\nTry checking your internet and updating Google Play Services in the Play Store and try again.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                }
            });
        }
    }

    /**
     * The activity must forward its onActivityResult here. The return value tells whether the
     * billing library handled the result, and that is how a purchase reaches onProductPurchased or
     * onBillingError.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mBillingProcessor.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Releases the billing connection and drops the activity and listener, so callbacks that
     * arrive later skip their dialogs and notifications.
     */
    public void onDestroy() {
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }
        mActivity = null;
        mNotifyListener = null;
    }

    /**
     * A null item shows an error and starts no purchase; otherwise it logs the attempt and either
     * starts the Play purchase flow or handles an already owned SKU.
     */
    public void makePurchase(StoreItem item) {
        if (item == null) {
            showError("Null storeItem in makePurchase()", null, "Something weird happened. Please try your purchase again.");
            return;
        }

        logAttempt(item);

        // an owned item has not been consumed yet, so report it as already owned
        if (mBillingProcessor.listOwnedProducts().contains(item.getSku())) {
            // Takes the "Item already owned" branch of onBillingError. That branch reloads owned
            // purchases, saves and consumes them, and then asks the user to try again.
            onBillingError(7, null);
        } else {
            mBillingProcessor.purchase(mActivity, item.getSku());
        }
    }

    public static Vector<StoreItem> getStoreItems() {
        return sStoreItems;
    }

    /**
     * Reloads owned purchases from Google. Each SKU whose state is PurchasedSuccessfully is saved
     * and consumed through storeSkuAndConsume, so it can be sent to the server on the next retry.
     * Entries without transaction data are skipped.
     */
    private void checkForUnconsumedPurchases() {
        mBillingProcessor.loadOwnedPurchasesFromGoogle();
        for (String sku : mBillingProcessor.listOwnedProducts()) {
            TransactionDetails details = mBillingProcessor.getPurchaseTransactionDetails(sku);
            if (details == null
                    || details.purchaseInfo == null
                    || details.purchaseInfo.purchaseData == null) {
                continue;
            }

            CFLogger.purchaseDebug("Purchase State for "+sku+" is:" + details.purchaseInfo.purchaseData.purchaseState);

            if (details.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
                CFLogger.purchaseError("Unconsumed purchase", sku);

                StoreItem item = getStoreItemBySku(sku);
                if (item == null) {
                    // An owned SKU that is not in the store list cannot be saved, so the user is
                    // warned that they may have been charged.
                    showError("Null StoreItem in checkForUnconsumedPurchases()", sku, "Sorry, we weren't able to save your purchase. You may have been charged so please send feedback in the app settings.");
                    return;
                }

                storeSkuAndConsume(item);
            }
        }
    }

    /**
     * First settles any purchases that have not been consumed, then asks Play for listings of all
     * non-empty SKUs. An item's price is replaced when it is null or differs from the listing's
     * priceValue. For example, a tier with a null price and a listing of 0.99 is set to 0.99 and
     * the listener is notified. A null listing changes nothing.
     */
    private void updateStoreItemsIfNecessary() {
        checkForUnconsumedPurchases();
        List<SkuDetails> listing = mBillingProcessor.getPurchaseListingDetails(getSkus());
        if (listing == null) {
            return;
        }

        boolean isDirty = false;
        for (SkuDetails details : listing) {
            if (details == null) {
                continue;
            }
            String sku = details.productId;
            if (!TextUtils.isEmpty(sku)) {
                StoreItem item = getStoreItemBySku(sku);
                if (item == null) {
                    continue;
                }

                if (item.getPrice() == null || !item.getPrice().equals(details.priceValue)) {
                    isDirty = true;
                    CFLogger.purchaseDebug("Updating price for "+sku);
                    item.setPrice(details.priceValue);
                }
            }

            // Once any price has changed, the listener is told so the displayed prices can
            // refresh.
            if (isDirty && mNotifyListener != null) {
                mNotifyListener.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onProductPurchased(String sku, TransactionDetails details) {
        CFLogger.purchaseDebug("Product purchased");
        // The order id is logged with the user id only when the whole chain is present; otherwise
        // only the user id is logged.
        if (details == null || details.purchaseInfo == null || details.purchaseInfo.purchaseData == null || details.purchaseInfo.purchaseData.orderId == null) {
            CFLogger.d("onProductPurchased", Pref.getUID());
        } else {
            CFLogger.d("onProductPurchased", details.purchaseInfo.purchaseData.orderId + " " + Pref.getUID());
        }

        // An unknown SKU is reported because the purchase cannot be mapped to a server request.
        StoreItem item = getStoreItemBySku(sku);
        if (item == null) {
            showError("Null StoreItem in productPurchased()", sku, "Sorry, we weren't able to save your purchase. You may have been charged so please send feedback in the app settings.");
            return;
        }
        // Saves and sends the purchase first, then logs the checkout event.
        pushPurchaseToServer(mActivity, item);
        logPlayStoreSuccess(item);
        CFLogger.purchaseDebug("Play Services purchase success!");
    }

    @Override
    public void onPurchaseHistoryRestored() {
        CFLogger.purchaseDebug("Purchase history restored");
        updateStoreItemsIfNecessary();
    }

    /**
     * Builds a reason string from the code plus any exception message; for example, code 7 with a
     * null error gives "7". A cancelled purchase only shows a toast. Other codes either show a
     * dialog through showError or log the reason and show a generic toast.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        String reason = String.valueOf(errorCode);
        if (error != null) {
            reason += " "+error.getMessage();
        }
        CFLogger.purchaseDebug("Billing error: "+reason);
        switch (errorCode) {
            case 1:
                Utils.toast("Purchase cancelled :(");
                break;
            case 2:
                showError("Service unavailable", reason, "Please check your network and try again.");
                break;
            case 3:
                showError("Billing unavailable", reason, "Please restart the app and try your purchase again. If it simply refuses to work, send some feedback from the app settings.");
                break;
            case 4:
                showError("Result item unavailable", reason, "Please restart the app and try your purchase again. If it simply refuses to work, send some feedback from the app settings.");
                break;
            case 5:
                CFLogger.purchaseError("Developer error", reason);
                Utils.toast("Something strange occurred.");
                break;
            case 6:
                showError("Generic error", reason, "Please restart the app and try your purchase again. If it simply refuses to work, send some feedback from the app settings.");
                break;
            case 7:
                // Owned purchases are settled first, so that a retry after this dialog does not
                // hit the same owned SKU again.
                updateStoreItemsIfNecessary();
                showError("Item already owned", reason, "Uh oh, something weird happened. Please try your purchase just one more time. If that doesn't work, please send feedback in the app settings.");
                break;
            case 8:
                CFLogger.purchaseError("Tried consuming an unowned item", reason);
                break;
            case 100:
                CFLogger.purchaseError("Failed to load purchases", reason);
                Utils.toast("Something strange occurred.");
                break;
            case 101:
                showError("Failed to init purchase", reason, "Please restart the app and try your purchase again. If it simply refuses to work, send some feedback from the app settings.");
                break;
            case 102:
                showError("Invalid signature", reason, "Please restart the app and try your purchase again. If it simply refuses to work, send some feedback from the app settings.");
                break;
            case 103:
                showError("Lost context", reason, "Please restart the app and try your purchase again. If it simply refuses to work, send some feedback from the app settings.");
                break;
            case 104:
                showError("Invalid merchant id", reason, "Please restart the app and try your purchase again. If it simply refuses to work, send some feedback from the app settings.");
                break;
            case 110:
                CFLogger.purchaseError("Other error", reason);
                Utils.toast("Something strange occurred.");
                break;
            case 111:
                CFLogger.purchaseError("Consume failed", reason);
                Utils.toast("Something strange occurred.");
                break;
            case 112:
                CFLogger.purchaseError("Sku details failed", reason);
                Utils.toast("Something strange occurred.");
                break;
            case 113:
                CFLogger.purchaseError("Bind play store failed", reason);
                Utils.toast("Something strange occurred.");
                break;
            default:
                CFLogger.purchaseError("Unknown error", reason);
                Utils.toast("Something strange occurred.");
                break;
        }
    }

    /**
     * Closes the constructor's loader, refreshes prices, and settles owned purchases. It then
     * retries queued SKUs against this activity with no finish listener.
     */
    @Override
    public void onBillingInitialized() {
        CatLoader.dismiss();
        CFLogger.purchaseDebug("Billing initialized");
        updateStoreItemsIfNecessary();

        sendUnsentPurchases(mActivity, null);
    }

    /**
     * Instance shortcuts that use the current activity. After onDestroy that is null, so these
     * show nothing.
     */
    private void showError(String tag, String error, String title, String msg, DialogInterface.OnClickListener listener) {
        showError(mActivity, tag, error, title, msg, listener);
    }

    private void showError(String tag, String error, String msg) {
        showError(mActivity, tag, error, "Purchase Issue", msg, null);
    }

    /**
     * The SKU is written to the unsent list before Play consumes it, so a consumed purchase stays
     * recorded for retry even if the server call that follows never completes.
     */
    private void storeSkuAndConsume(StoreItem storeItem) {
        CatStorePrefs.addSku(storeItem.getSku());
        mBillingProcessor.consumePurchase(storeItem.getSku());
        CFLogger.purchaseDebug("Purchase consumed");
    }

    private void pushPurchaseToServer(final Context context, StoreItem item) {
        // Save the sku in prefs; it is removed once the server confirms the purchase
        storeSkuAndConsume(item);

        // if a purchase is currently in progress, don't start another one
        if (purchaseInProgress) {
            // Only the server call is skipped here. The SKU is already queued, so a later
            // sendUnsentPurchases run can send it.
            return;
        }

        if (item.getItemType() == StoreItem.StoreItemType.FACT_PACK) {
            if (context != null) {
                CatLoader.showWithText(context, "Saving new facts...");
            }
            // Set before the request so other purchases in the meantime only queue their SKUs. It
            // is cleared in UpdateSuccess or AddFactTypeSuccess.
            purchaseInProgress = true;
            new UpdateUserRequest(new UpdateSuccess(context), Pref.getUID(), item.getNumFacts(), item.getSku(), null).doRequest();
        } else if (item.getItemType() == StoreItem.StoreItemType.FACT_TYPE) {
            // Send up to server
            if (context != null) {
                CatLoader.showWithText(context, "Saving new facts...");
            }
            purchaseInProgress = true;
            new AddFactTypeRequest(new AddFactTypeSuccess(context), item.getSku()).doRequest();
        } else {
            // Any other item type has already been recorded and consumed but is not sent, so the
            // user is warned that they may have been charged.
            showError(context, "Invalid StoreItemType", item.getSku(), "Sorry, we weren't able to save your purchase. You may have been charged so please send feedback in the app settings.");
        }
    }
}
