/*
 * Stand-in for the Answers analytics events, which can't be had here: an event is the map of
 * attributes put on it.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {

    public final Map<String, Object> attributes = new HashMap<>();

    /**
     * Keeps any key and value, without the library's checks on attribute count and length.
     */
    @SuppressWarnings("unchecked")
    T put(String key, Object value) {
        attributes.put(key, value);
        return (T) this;
    }

    public T putCurrency(Currency currency) {
        return put("currency", currency);
    }

    public T putItemName(String name) {
        return put("itemName", name);
    }

    public T putItemType(String type) {
        return put("itemType", type);
    }

    public T putItemId(String id) {
        return put("itemId", id);
    }

    public T putItemPrice(BigDecimal price) {
        return put("itemPrice", price);
    }
}
