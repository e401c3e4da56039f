/*
 * Holds one selected CardTransaction as a public field of a BundleSerializable subclass with a
 * no-argument constructor.
 */
package ru.raltenor.cardscore.ui;

import ru.raltenor.cardscore.model.CardTransaction;
import ru.raltenor.core.bundle.BundleSerializable;

public class TransactionSelectionState extends BundleSerializable
{
    @SuppressWarnings("unused")
    public TransactionSelectionState() {
    }

    public CardTransaction transaction;
}
