/*
 * Stand-in for the Answers AddToCartEvent, which can't be had here.
 */
package com.crashlytics.android.answers;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {
}
