/*
 * Holds a selected card position in a BundleSerializable subclass.
 */
package ru.raltenor.cardscore.ui;

import ru.raltenor.core.bundle.BundleSerializable;

public class CardSelectionState extends BundleSerializable
{
    @SuppressWarnings("unused")
    public CardSelectionState ()
    {
    }

    public int position;
}
