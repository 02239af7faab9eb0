package com.amazon.mp3.store.intents.purchase;

import android.content.Intent;

/**
 * Constants and helpers for the purchase broadcast. There is one intent action, and an int extra
 * under ACTION says whether the purchase started or finished.
 */
public class PurchaseIntentTypes
{
    /**
     * The Intent should be sent when a purchase is started.  This indicates that a purchase has started and
     * when the purchase finishes another Intent should've been sent out (see {@link #ACTION_PURCHASE_FINISHED})
     */
    public static final int ACTION_PURCHASE_STARTED = 1;

    /**
     * The intent should be sent when a purchase is finished.  This indicates that a purchase has finished and
     * was purchase was successful
     */
    public static final int ACTION_PURCHASE_FINISHED = 2;

    /** Extra for getting the action on the intent for the purchase */
    public static final String ACTION = "PURCHASE_ACTION";

    /** Intent action for purchasing */
    public static final String INTENT_PURCHASE = "com.amazon.mp3.store.intents.purchase.PURCHASE";

    /**
     * Create a new {@link Intent} with the {@link #INTENT_PURCHASE} intent action, along with
     * the given purchase intent type defined in {@link PurchaseIntentTypes}
     *
     * @param actionType the action type for the intent
     * @return the new Intent
     * @throws IllegalArgumentException - if an unknown actionType is passed in
     */
    public static Intent createNewIntent(int actionType)
    {
        // Both known types build the same intent and differ only in the extra. Any other value
        // throws instead of producing an intent.
        switch (actionType) {
            case PurchaseIntentTypes.ACTION_PURCHASE_STARTED:
            case PurchaseIntentTypes.ACTION_PURCHASE_FINISHED:
                Intent intent = new Intent(INTENT_PURCHASE);
                intent.putExtra(PurchaseIntentTypes.ACTION, actionType);
                return intent;
            default:
                throw new IllegalArgumentException("PurchaseIntentTypes - createNewIntent error: Unknown actionType.");
        }
    }

    /**
     * Get the string representation of the action constant.  Note that this is to be used only
     * for logging purposes
     *
     * @param actionType the action constant
     * @return the string representation of the action, "UNKNOWN" if the action is not known
     */
    public static String getActionString(int actionType)
    {
        // Unlike createNewIntent, an unknown value maps to "UNKNOWN" here instead of throwing.
        switch (actionType) {
            case ACTION_PURCHASE_STARTED:
                return "ACTION_PURCHASE_STARTED";
            case ACTION_PURCHASE_FINISHED:
                return "ACTION_PURCHASE_FINISHED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Validate that the given intent is a purchase intent and that the intent has a valid
     * action type defined in {@link PurchaseIntentTypes}
     *
     * @param intent the intent to check
     * @return true if the intent is a purchase intent with a known action type
     */
    public static boolean validateIntentAction(Intent intent)
    {
        if (intent == null) {
            return false;
        }

        // Comparing from the constant side means an intent with a null action returns false
        // instead of throwing.
        if (false == PurchaseIntentTypes.INTENT_PURCHASE.equals(intent.getAction())) {
            return false;
        }

        // Integer.MIN_VALUE is returned when the extra is missing. It matches neither known type,
        // so an intent without the extra is rejected.
        int actionType = intent.getIntExtra(PurchaseIntentTypes.ACTION, Integer.MIN_VALUE);
        switch (actionType) {
            case ACTION_PURCHASE_STARTED:
            case ACTION_PURCHASE_FINISHED:
                return true;
            default:
                return false;
        }
    }
}
