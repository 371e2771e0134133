/*
 * Binds a list of contact card items to rows of a SwipeListView, each row showing counts plus a
 * set of settings views for amount, frequency and fact type. Clicks open NumberPicker dialogs;
 * confirming one edits the item in the shared list, redraws the list and, when the item reports a
 * change, tells the owning fragment through settingsChangeEvent. The state button saves, stops or
 * restarts sending through the fragment's updateContact, while an overlay view marks inactive
 * cards. The list passed in is stored, not copied, so items are edited in place.
 */
package co.rennozo.maintabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.rennozo.R;
import co.rennozo.customviews.CatDialog;
import co.rennozo.customviews.UpsellDialog;
import co.rennozo.enums.FactType;
import co.rennozo.models.Contact;
import co.rennozo.models.ContactCardItem;
import co.rennozo.models.ContactsArray;
import co.rennozo.swipelistview.SwipeListView;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class BaseContactCardAdapter extends BaseAdapter {

    private final Context context;
    private final BaseContactsFragment fragment;
    private final List<ContactCardItem> data;
    /**
     * Smallest allowed frequency in minutes; shorter choices in the rate dialog are raised to
     * this.
     */
    private final int MIN_INTERVAL = 15;

    public BaseContactCardAdapter(Context context, BaseContactsFragment fragment, List<ContactCardItem> data) {
        this.context = context;
        this.fragment = fragment;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ContactCardItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a slot, not a contact, and changes when
        // the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        final ContactCardItem item = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.contact_card, parent,
                    false);

            holder = new ViewHolder();
            holder.overlay = convertView.findViewById(R.id.inactive_label);
            holder.tvName = (TextView) convertView.findViewById(R.id.contact_name);
            holder.tvType = (TextView) convertView.findViewById(R.id.fact_type_front);
            holder.tvSent = (TextView) convertView.findViewById(R.id.sent);
            holder.tvRate = (TextView) convertView.findViewById(R.id.rate);
            holder.tvReplies = (TextView) convertView.findViewById(R.id.replies);
            holder.tvNewReplies = (TextView) convertView.findViewById(R.id.new_replies);

            holder.bConversation = convertView.findViewById(R.id.msg_icon);
            holder.bSent = (Button) convertView.findViewById(R.id.sent_button);
            holder.bRate = (Button) convertView.findViewById(R.id.rate_button);
            holder.bDelete = (ImageView) convertView.findViewById(R.id.delete_btn);
            holder.bState = (TextView) convertView.findViewById(R.id.state_btn);
            holder.bType = (Button) convertView.findViewById(R.id.type_button);

            holder.tvSettingsName = (TextView) convertView.findViewById(R.id.settings_contact_name);
            holder.tvSettingsSent = (TextView) convertView.findViewById(R.id.sent_text);
            holder.tvSettingsRate = (TextView) convertView.findViewById(R.id.rate_text);
            holder.tvSettingsType = (TextView) convertView.findViewById(R.id.type_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ((SwipeListView) parent).recycle(convertView, position);

        holder.tvName.setText(item.getName());
        holder.tvType.setText(item.getFactType().toString());
        holder.tvSent.setText(item.getSentAmount());
        holder.tvRate.setText(item.getInterval());
        holder.tvReplies.setText(item.getNumReplies());

        String newReplies = item.getNumNewReplies();
        // The count arrives as text, so only the exact string "0" hides the badge; the text is set
        // either way.
        if ("0".equals(newReplies)) {
            holder.tvNewReplies.setVisibility(View.GONE);
        } else {
            holder.tvNewReplies.setVisibility(View.VISIBLE);
        }
        holder.tvNewReplies.setText(newReplies);

        holder.tvSettingsName.setText(item.getName());
        // The settings texts are HTML and are parsed so their markup shows as styling.
        holder.tvSettingsSent.setText(Html.fromHtml(item.getSettingsMsgsTotal()));
        holder.tvSettingsRate.setText(Html.fromHtml(item.getSettingsInterval()));
        holder.tvSettingsType.setText(item.getFactType().toString());

        // An unsaved item (new or changed) shows Save and leaves the overlay untouched; otherwise
        // the label and the overlay follow the active flag.
        if (item.isNew() || item.hasChanged()) {
            holder.bState.setText(R.string.save);
        } else if (item.isActive()){
            holder.bState.setText(R.string.stop_sending);
            reactivateCard(holder.overlay);
        } else {
            holder.bState.setText(R.string.start_sending);
            deactivateCard(holder.overlay);
        }

        // The listeners below capture this id together with the position and item of this binding.
        final int contactId = item.getContactId();

        holder.bConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CFLogger.d("Clicked Msg with contact id", String.valueOf(contactId));

                // The target activity class comes from the fragment; the contact id travels in the
                // contactId extra.
                Intent intent = new Intent(context, getConversationClass());
                intent.putExtra("contactId", contactId);
                context.startActivity(intent);
            }
        });

        holder.bSent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the fragment asks for upsells and every allotted message has been sent, the
                // upsell shows instead of the amount dialog; e.g. 10 sent of 10 opens the upsell,
                // 3 of 10 opens the dialog.
                if (fragment.shouldShowUpsellOnClick() && item.getMsgsTotalNum() == item.getMsgsSentNum()) {
                    UpsellDialog.show(context, Analytics.Event.event_upsell_amount_contact_card);
                } else {
                    launchAmountDialog(contactId, position);
                }
            }
        });

        holder.bRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchRateDialog(position);
            }
        });

        holder.bType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With one fact type or none available there is nothing to choose between, so the
                // type upsell shows instead.
                if (ContactsArray.getFactTypes().size() <= 1) {
                    UpsellDialog.showFactType(context, Analytics.Event.event_upsell_type_contact_card);
                } else {
                    launchTypeDialog(contactId, position);
                }
            }
        });

        holder.bState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new item is saved active with its total and the last argument true, the only
                // case that passes true. An active, unchanged item is stopped: active 0 and the
                // total cut to the sent count. Every other case, inactive or active with edits, is
                // saved active with its total, so pressing Save on an edited active card keeps it
                // running.
                if (item.isNew()) {
                    fragment.updateContact(item.getContactId(), item.getIntervalNum(), item.getMsgsTotalNum(), 1, item.getFactType(), true);
                } else if (item.isActive() && !item.hasChanged()) {
                    deactivateCard(holder.overlay);
                    fragment.updateContact(item.getContactId(), item.getIntervalNum(), item.getMsgsSentNum(), 0, item.getFactType(), false);
                } else {
                    reactivateCard(holder.overlay);
                    fragment.updateContact(item.getContactId(), item.getIntervalNum(), item.getMsgsTotalNum(), 1, item.getFactType(), false);
                }
            }
        });

        holder.bDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding is left to the fragment; the adapter's list is not changed here.
                fragment.hideContact(contactId);
            }
        });

        return convertView;
    }

    /**
     * Callers pass the same object they read from that index, so the list holds that item after
     * the call.
     */
    private ContactCardItem setItem(int index, ContactCardItem item) {
        return data.set(index, item);
    }

    /**
     * Linear search by contact id; returns the first match, or null when none matches.
     */
    public ContactCardItem getItemByContactId(int contactId) {
        for (ContactCardItem c : data) {
            if (c.getContactId() == contactId) {
                return c;
            }
        }
        return null;
    }

    private Class<?> getConversationClass() {
        return this.fragment.getConversationClassOnClick();
    }

    /**
     * Passes the edited position to the fragment.
     */
    private void settingsChanged(int position) {
        fragment.settingsChangeEvent(position);
    }

    /**
     * Caches one row's views so a recycled row skips the findViewById lookups; overlay covers the
     * card while it is inactive.
     */
    static class ViewHolder {
        View overlay;
        TextView tvName;
        TextView tvType;
        TextView tvSent;
        TextView tvRate;
        TextView tvReplies;
        TextView tvNewReplies;
        View bConversation;
        Button bSent;
        Button bRate;
        Button bType;
        ImageView bDelete;
        TextView bState;

        TextView tvSettingsName;
        TextView tvSettingsSent;
        TextView tvSettingsRate;
        TextView tvSettingsType;
    }

    /**
     * A visible overlay marks the card inactive; reactivateCard uses INVISIBLE, which hides it but
     * keeps its layout space.
     */
    private static void deactivateCard(View overlay) {
        overlay.setVisibility(View.VISIBLE);
    }

    private static void reactivateCard(View overlay) {
        overlay.setVisibility(View.INVISIBLE);
    }


    /**
     * Opens the amount picker for one contact and applies the chosen total to the item at pos.
     * totalLeft adds the contact's own current total to the fragment's remaining count, so that
     * contact's allotment counts as available again.
     */
    private void launchAmountDialog(final int contactId, final int pos) {

        final Contact c = fragment.getContactById(contactId);
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
        View npView = inflater.inflate(R.layout.number_picker_amount_dialog, null);
        final NumberPicker msgsTotalPicker = (NumberPicker)npView.findViewById(R.id.amount_picker);

        final int msgsSent = c.getMsgsSent();
        final int totalLeft = (c.getMsgsTotal()) + fragment.getHowManyLeftTotal();

        // The picker allows at most 25 and at least 5 messages; with fewer than 5 left,
        // the minimum becomes whatever is left.
        final int maxLimit = Math.min(25, totalLeft);
        // The sent count also raises the floor, so the total is not offered below messages already
        // sent. Example: total 10, left 8, sent 12 gives 12 to 18; total 2, left 1, sent 0 gives 3
        // to 3.
        int minLimit = Math.max(msgsSent, 5);
        if (totalLeft < 5) {
            minLimit = totalLeft;
        }

        int setTo = data.get(pos).getMsgsTotalNum();

        msgsTotalPicker.setMinValue(minLimit);
        msgsTotalPicker.setMaxValue(maxLimit);
        msgsTotalPicker.setWrapSelectorWheel(true);
        // The current total is preselected only when it lies inside the range; otherwise the
        // picker keeps its own value.
        if (!(setTo < minLimit || setTo > maxLimit)) {
            msgsTotalPicker.setValue(setTo);
        }

        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int v) {

                dialog.dismiss();

                ContactCardItem item = data.get(pos);

                // Keeps the item's sent count and replaces only the total.
                item.setSentAndMsgsTotal(item.getMsgsSentNum(), msgsTotalPicker.getValue());

                setItem(pos, item);
                notifyDataSetChanged();
                // The fragment hears of the edit only when the item reports a change.
                if (item.hasChanged()) {
                    settingsChanged(pos);
                }
            }
        };

        CatDialog.showCustomView(context, "Total Amount to Send", npView, o);

    }

    /**
     * Opens the frequency dialog for the item at pos. An interval equal to one of the presets
     * shows a single wheel of labelled presets; any other value shows a 1 to 60 quantity wheel
     * plus a Minutes, Hours or Days unit wheel, filled from Utils.intervalToDialogVals.
     */
    private void launchRateDialog(final int pos) {

        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
        View npView = inflater.inflate(R.layout.number_picker_rate_dialog, null);
        final NumberPicker rateQualifierPicker = (NumberPicker)npView.findViewById(R.id.rate_qualifier);
        final NumberPicker rateQuantityPicker = (NumberPicker)npView.findViewById(R.id.rate_quantity);
        final int interval = data.get(pos).getIntervalNum();

        final String[] increments;
        final int qualifierMax;
        final int quantityMax = 60;

        // Preset intervals in minutes, aligned by index with the labels below: 60 is 1 Hour, 1440
        // is 1 Day, 10080 is 7 Days. The wheel works in indexes, so an interval of 720 preselects
        // index 6, shown as 12 Hours.
        final Integer[] intervals = {15, 30, 45, 60, 120, 300, 720, 1440, 2880, 4320, 10080};
        final boolean isSupportedInterval = Arrays.asList(intervals).contains(interval);

        if (isSupportedInterval) {
            final int setTo = Arrays.asList(intervals).indexOf(interval);
            rateQuantityPicker.setVisibility(View.GONE);
            increments = new String[]{
                    "15 Minutes", "30 Minutes", "45 Minutes",
                    "1 Hour", "2 Hours", "5 Hours",
                    "12 Hours", "1 Day", "2 Days", "3 Days", "7 Days"
            };
            // Highest index of the eleven presets.
            qualifierMax = 10;

            rateQualifierPicker.setMinValue(0);
            rateQualifierPicker.setMaxValue(qualifierMax);
            rateQualifierPicker.setValue(setTo);
            rateQualifierPicker.setDisplayedValues(increments);
            rateQualifierPicker.setWrapSelectorWheel(true);

        } else {
            final Pair<Integer, Integer> vals = Utils.intervalToDialogVals(data.get(pos).getIntervalNum());
            // When the converted quantity is 0, the wheels fall back to 5 Hours, unit index 1.
            final int setToQuantity = (vals.first != 0) ? vals.first : 5;
            final int setToQualifier = (vals.first == 0) ? 1 : vals.second;

            rateQuantityPicker.setMinValue(1);
            rateQuantityPicker.setMaxValue(quantityMax);
            rateQuantityPicker.setValue(setToQuantity);
            rateQuantityPicker.setWrapSelectorWheel(true);

            increments = new String[]{"Minutes", "Hours", "Days"};
            qualifierMax = 2;

            rateQualifierPicker.setMinValue(0);
            rateQualifierPicker.setMaxValue(qualifierMax);
            rateQualifierPicker.setValue(setToQualifier);
            rateQualifierPicker.setDisplayedValues(increments);
            rateQualifierPicker.setWrapSelectorWheel(true);
        }

        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int v) {
                // The unit label is read in both modes, but only the custom mode uses it.
                final int vIndex = rateQualifierPicker.getValue();
                final String increment = increments[vIndex];
                final int intervalMinutes;
                if (isSupportedInterval) {
                    intervalMinutes = intervals[rateQualifierPicker.getValue()];
                } else {
                    final String quantity = String.valueOf(rateQuantityPicker.getValue());
                    // The custom value is rebuilt from the quantity as text and the unit name,
                    // e.g. "2" with "Hours".
                    intervalMinutes = Utils.intervalStringToMinutes(quantity, increment);
                }
                // Every preset is at least 15 minutes, so only a custom value such as 5 Minutes
                // gets here; the wheels are moved back and a toast names the minimum, and the max
                // below stores 15.
                if (intervalMinutes < MIN_INTERVAL) {
                    // update dialog
                    rateQuantityPicker.setValue(MIN_INTERVAL);
                    rateQualifierPicker.setValue(0);
                    Utils.toast(context, context.getResources().getString(R.string.minimum_X_minutes, MIN_INTERVAL));
                }

                ContactCardItem item = data.get(pos);
                item.setInterval(Math.max(intervalMinutes, MIN_INTERVAL));

                setItem(pos, item);
                notifyDataSetChanged();
                if (item.hasChanged()) {
                    settingsChanged(pos);
                }

            }
        };

        CatDialog.showCustomView(context, "Set Frequency", npView, o);
    }

    /**
     * Opens the fact type picker, listing the names from ContactsArray.getFactTypeStrings and
     * mapping the chosen name back to its FactType. Wheel positions follow one array built from
     * that map's keys, and both the displayed values and the lookup on confirm use it, so the
     * order stays consistent.
     */
    private void launchTypeDialog(final int contactId, final int pos) {

        final Contact c = fragment.getContactById(contactId);
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
        View npView = inflater.inflate(R.layout.number_picker_amount_dialog, null);
        final NumberPicker typePicker = (NumberPicker)npView.findViewById(R.id.amount_picker);

        final HashMap<String,FactType> types = ContactsArray.getFactTypeStrings();

        String[] typeStrings = new String[types.size()];
        final String[] finalTypeStrings = types.keySet().toArray(typeStrings);

        typePicker.setMinValue(0);
        // The top index comes from getFactTypes rather than the name map, so both must have the
        // same size.
        typePicker.setMaxValue(ContactsArray.getFactTypes().size() - 1);
        typePicker.setWrapSelectorWheel(true);

        // Types are matched by name
        typePicker.setValue(Arrays.asList(finalTypeStrings).indexOf(c.getFactType().toString()));

        typePicker.setDisplayedValues(finalTypeStrings);

        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int v) {

                dialog.dismiss();

                ContactCardItem item = data.get(pos);

                // Looks up the FactType by the displayed name at the chosen index.
                item.setFactType(types.get(finalTypeStrings[typePicker.getValue()]));

                setItem(pos, item);
                notifyDataSetChanged();
                if (item.hasChanged()) {
                    settingsChanged(pos);
                }

            }
        };

        CatDialog.showCustomView(context, "Fact Type To Send", npView, o);

    }

}
