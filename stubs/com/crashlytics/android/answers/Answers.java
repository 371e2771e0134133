/*
 * Stand-in for the Answers analytics service, which can't be had here. It only records the events
 * logged to it.
 */
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final Answers instance = new Answers();
    public final List<AnswersEvent<?>> events = new ArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    public synchronized void logAddToCart(AddToCartEvent event) {
        events.add(event);
    }

    public synchronized void logStartCheckout(StartCheckoutEvent event) {
        events.add(event);
    }

    public synchronized void logPurchase(PurchaseEvent event) {
        events.add(event);
    }

    public synchronized void logShare(ShareEvent event) {
        events.add(event);
    }
}
