/*
 * Lists earlier purchases so a stored address can be reused. addToList keeps two parallel lists:
 * the purchases themselves and name/address maps that the SimpleAdapter binds to the item layout.
 * Because both lists grow in step, a clicked position indexes both. A click hands that purchase to
 * the hosting AddressActivity.
 */
package co.rennozo.stripe.fragment;

import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import co.rennozo.R;
import co.rennozo.models.ShirtPurchase;
import co.rennozo.stripe.AddressList;
import co.rennozo.stripe.activity.AddressActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressListFragment extends ListFragment implements AddressList {
    private SimpleAdapter adapter;
    private final List<Map<String, String>> listItems = new ArrayList<>();
    private final List<ShirtPurchase> addresses = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new SimpleAdapter(
                getActivity(),
                listItems,
                R.layout.stripe_address_list_item_layout,
                new String[] {"name", "address"},
                new int[] {R.id.name, R.id.address});

        setListAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is dropped with the view, but both lists survive, so a recreated view gets a
        // new adapter over the same items.
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final ShirtPurchase purchase = addresses.get(position);
        ((AddressActivity)getActivity()).usePreviousAddress(purchase);
    }

    @Override
    public void addToList(final ShirtPurchase purchase) {
        addresses.add(purchase);

        final Address address = purchase.getAddress();
        final Map<String, String> item = new HashMap<>();
        item.put("name", purchase.getName());
        item.put("address", address.getAddressLine(0) + " " +
                        address.getAddressLine(1) + " " +
                        address.getLocality()
        );

        listItems.add(item);
        adapter.notifyDataSetChanged();
    }
}
