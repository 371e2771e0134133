/*
 * Shows the in-app store as a list of the items from PurchaseManager.getStoreItems, one row per
 * item with image, name, price and a buy button. onCreate creates a PurchaseManager with this
 * activity as both its context and its NotifyListener. The activity forwards onResume,
 * onActivityResult and onDestroy to the manager, and the manager calls notifyDataSetChanged back
 * to redraw the rows. Shirt rows open ShirtDetailsActivity. Every other row logs analytics and,
 * when Pref reports the connection working, asks the manager to make the purchase.
 */
package co.rennozo.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.rennozo.R;
import co.rennozo.models.StoreItem;
import co.rennozo.stripe.activity.ShirtDetailsActivity;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;
import co.rennozo.utils.Pref;
import co.rennozo.utils.PurchaseManager;
import co.rennozo.utils.Utils;

import java.util.List;

public class CatStoreActivity extends ListActivity implements PurchaseManager.NotifyListener {
    private CatStoreAdapter mAdapter;
    private PurchaseManager mPurchaseManager;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_app_purchase);

        // Must exist before onResume, onActivityResult or any buy click, since all of them
        // dereference it.
        mPurchaseManager = new PurchaseManager(this, this);

        initAdapter();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mPurchaseManager.onResume();
        CFLogger.screenResume(this);
        // getStringExtra returns null when the caller supplied no click source, and that null is
        // passed to the event unchanged.
        CFLogger.event("Purchase Page", getIntent().getStringExtra(Constants.IntentKey.purchaseClickSource));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The manager returns true when it consumed the result; only results it did not consume
        // reach the default handling.
        if (!mPurchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // The manager is shut down before the field is cleared and before the superclass teardown
        // runs.
        mPurchaseManager.onDestroy();
        mPurchaseManager = null;
        super.onDestroy();
    }

    @Override
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    private void initAdapter() {
        mAdapter = new CatStoreAdapter(this, R.layout.in_app_purchase_item, R.id.body_text,
                PurchaseManager.getStoreItems());

        setListAdapter(mAdapter);
        getListView().setTextFilterEnabled(true);
    }

    // sorts out item rows into image, name, price, and buy button.
    private class CatStoreAdapter extends ArrayAdapter<StoreItem> {
        CatStoreAdapter(Context context, int rsrc, int resource, List<StoreItem> items) {
            super(context, rsrc, resource, items);
        }

        /**
         * Rows never respond to list taps; only the buy button inside each row reacts.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StoreItem storeItem = getItem(position);
            View row = convertView;
            StoreItemViewHolder holder;
            ImageView image;
            TextView name;
            TextView price;
            Button buyButton;
            TextView comingSoon;
            StoreItem.StoreItemType type = null;

            // A recycled row keeps the holder stored in its tag, so the view lookups happen at
            // most once per row view.
            if (row == null) {

                LayoutInflater layoutInflater = (LayoutInflater)CatStoreActivity.this.getSystemService(Context.
                        LAYOUT_INFLATER_SERVICE);

                row = layoutInflater.inflate(R.layout.in_app_purchase_item, null);
                holder = new StoreItemViewHolder(row);

                row.setTag(holder);
            }
            else {
                holder = (StoreItemViewHolder)row.getTag();
            }

            image = holder.getImage();
            name = holder.getName();
            price = holder.getPrice();
            buyButton = holder.getBuyButton();
            comingSoon = holder.getComingSoon();

            // With a null item nothing is bound and type stays null. The row then takes the
            // non-shirt branch with a null sku.
            if (storeItem != null) {
                image.setImageResource(storeItem.getImage());
                name.setText(storeItem.getName());
                price.setText(storeItem.getPriceString());

                type = storeItem.getItemType();
            }

            // The coming-soon label is made visible for shirts and for every type except
            // FACT_PACK. FACT_PACK rows leave its visibility as the layout or a recycled row left
            // it.
            if (type != StoreItem.StoreItemType.SHIRT) {
                if (type != StoreItem.StoreItemType.FACT_PACK) {
                    comingSoon.setVisibility(View.VISIBLE);
                }

                // The sku is captured once per bind. The click listener is replaced on every bind,
                // so a recycled button always acts on the item now shown.
                final String sku = (storeItem != null) ? storeItem.getSku() : null;

                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.event(Analytics.Event.click_buy_item);

                        if (sku != null) {
                            // Only the six listed SKUs add a tier event on top of click_buy_item;
                            // any other SKU logs just the generic click.
                            switch(sku) {
                                case Constants.PurchaseTier.SKU_TIER1:
                                    Analytics.event(Analytics.Event.click_buy_tier1);
                                    break;

                                case Constants.PurchaseTier.SKU_TIER2:
                                    Analytics.event(Analytics.Event.click_buy_tier2);
                                    break;

                                case Constants.PurchaseTier.SKU_TIER3:
                                    Analytics.event(Analytics.Event.click_buy_tier3);
                                    break;

                                case Constants.PurchaseTier.SKU_SLOTH:
                                    Analytics.event(Analytics.Event.click_buy_sloth);
                                    break;

                                case Constants.PurchaseTier.SKU_DOG:
                                    Analytics.event(Analytics.Event.click_buy_dog);
                                    break;

                                case Constants.PurchaseTier.SKU_XMAS:
                                    Analytics.event(Analytics.Event.click_buy_xmas);
                                    break;
                            }
                        }

                        CFLogger.click("Buy Button");

                        // When Pref says the connection is not working, no purchase is attempted;
                        // only a toast and a warning are produced.
                        if (!Pref.getSMSStillWorking()) {
                            Utils.toast(CatStoreActivity.this, "There is a problem with your connection." +
                                    " Please try again soon.");

                            CFLogger.w("Server Down", "Server toast - inapp purchase");
                        } else {
                            mPurchaseManager.makePurchase(storeItem);
                        }
                    }
                });
            } else {
                comingSoon.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.event(Analytics.Event.click_buy_shirt);
                        // Shirts are not bought here: the attempt is recorded and the details
                        // screen takes over.
                        PurchaseManager.logAttempt(storeItem);
                        final Intent shirtIntent = new Intent(CatStoreActivity.this, ShirtDetailsActivity.class);
                        startActivity(shirtIntent);
                    }
                });
            }

            return row;
        }

        /**
         * Caches each child view after its first findViewById, so repeated binds of the same row
         * skip the lookup.
         */
        private class StoreItemViewHolder {
            private TextView name;
            private TextView price;
            private ImageView image;
            private Button buyButton;
            private TextView comingSoon;

            private final View mRow;

            StoreItemViewHolder(View row) {
                mRow = row;
            }

            ImageView getImage() {
                if (image == null) {
                    image = (ImageView)mRow.findViewById(R.id.item_image);
                }

                return image;
            }

            TextView getName() {
                if (name == null) {
                    name = (TextView)mRow.findViewById(R.id.item_name);
                }

                return name;
            }

            TextView getPrice() {
                if (price == null) {
                    price = (TextView)mRow.findViewById(R.id.item_price);
                }

                return price;
            }

            Button getBuyButton() {
                if (buyButton == null) {
                    buyButton = (Button)mRow.findViewById(R.id.get_more_button);
                }

                return buyButton;
            }

            TextView getComingSoon() {
                if (comingSoon == null) {
                    comingSoon = (TextView)mRow.findViewById(R.id.coming_soon);
                }

                return comingSoon;
            }
        }
    }
}
