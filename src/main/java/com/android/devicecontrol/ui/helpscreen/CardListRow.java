package com.android.devicecontrol.ui.helpscreen;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.android.devicecontrol.ui.models.HelpRow;

/**
 * ListRow that also keeps the HelpRow it was built from, so click handling gets the row's title
 * and card list without searching the adapter.
 */
public class CardListRow extends ListRow {
    private HelpRow mCardRow;

    /**
     * Constructor for a {@link CardListRow}.
     *
     * @param header  A {@link HeaderItem} that labels the content of the
     *                {@link CardListRow}.  May be null.
     * @param adapter An {@link ObjectAdapter} to provide the content for rows.
     * @param cardRow The {@link HelpRow} this row is built from.
     */
    public CardListRow(HeaderItem header, ObjectAdapter adapter, HelpRow  cardRow) {
        // The header may be null; the adapter holds the cards that are shown.
        super(header, adapter);
        this.setCardRow(cardRow);
    }

    public HelpRow getCardRow() {
        return mCardRow;
    }

    public void setCardRow(HelpRow cardRow) {
        this.mCardRow = cardRow;
    }
}
