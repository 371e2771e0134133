/*
 * Stand-in for the card-payment service that turns a card into a token, which can't be had here.
 * It answers unpaid: every card is refused. Only a test's own call to acceptCardsForTest makes it
 * accept; a token is then made from the card input and carries the number's last four digits.
 */
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Stripe {

    private static boolean acceptCards;

    /** For tests only: whether cards are accepted. */
    public static void acceptCardsForTest(boolean accept) {
        acceptCards = accept;
    }

    public static class Card {
        final String number;
        final Integer expMonth;
        final Integer expYear;
        final String cvc;

        public Card(String number, Integer expMonth, Integer expYear, String cvc) {
            this.number = number;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.cvc = cvc;
        }
    }

    public static class Token {
        private final String id;
        private final String last4;

        Token(String id, String last4) {
            this.id = id;
            this.last4 = last4;
        }

        public String getId() {
            return id;
        }

        public String getLast4() {
            return last4;
        }
    }

    public interface TokenCallback {
        void onSuccess(Token token);

        void onError(Exception error);
    }

    /** Answers on the main thread, as the service's callbacks do. */
    public void createToken(final Card card, final TokenCallback callback) {
        final String digits = card.number == null ? "" : card.number.replaceAll("\\D", "");
        // Any number with four or more digits passes, unlike Stripe, which also checks the
        // number's checksum, the expiry date and the cvc before it makes a token.
        final boolean accepted = acceptCards && digits.length() >= 4;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!accepted) {
                    callback.onError(new Exception("Your card was declined."));
                    return;
                }
                String seed = digits + card.expMonth + card.expYear + card.cvc + UUID.randomUUID();
                String id = "tok_" + UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
                callback.onSuccess(new Token(id, digits.substring(digits.length() - 4)));
            }
        });
    }
}
