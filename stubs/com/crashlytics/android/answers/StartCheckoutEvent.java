/*
 * Stand-in for the Answers StartCheckoutEvent, which can't be had here.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;

public class StartCheckoutEvent extends AnswersEvent<StartCheckoutEvent> {

    public StartCheckoutEvent putTotalPrice(BigDecimal price) {
        return put("totalPrice", price);
    }
}
