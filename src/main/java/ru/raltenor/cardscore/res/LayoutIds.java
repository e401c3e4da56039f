package ru.raltenor.cardscore.res;

import ru.raltenor.cardscore.R;

/**
 * The transaction list's layouts, used as its adapter's view types.
 */
public final class LayoutIds {
    public static final int item_transaction = R.layout.item_transaction;
    public static final int item_transaction_state = R.layout.item_transaction_state;
}
