package net.brinenor.tracking.android;

import android.text.TextUtils;

/**
 * An item: its code, price and quantity.
 */
public final class Item {

    final String code;
    final double price;
    final int quantity;

    /**
     * Nothing is checked here; isValid does that when the item is tracked.
     */
    public Item(String code, double price, int quantity) {
        this.code = code;
        this.price = price;
        this.quantity = quantity;
    }

    /**
     * Code 2 (displayed items) needs a non-empty code; code 1 (cart, purchase) also needs a valid
     * price and a quantity of at least 1.
     */
    boolean isValid(int intent) {
        // A null code and an empty code both fail.
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        // Any intent other than 1 checks only the code. For example, Item("A2", 1, 0) fails for 1
        // and passes for 2.
        return intent != 1 || (PriceValidator.isValid(price) && quantity >= 1);
    }
}
