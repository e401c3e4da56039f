/*
 * Holds one card row. create inflates item_card, and bind loads the card's photo with Glide into a
 * CardImageView, showing the card drawable until it arrives, then passes the number, name and
 * expiry to that view.
 */
package ru.raltenor.cardscore.ui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.model.Card
import ru.raltenor.cardscore.ui.component.CardImageView
import ru.raltenor.core.CoreConfig

class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val imageView: CardImageView = view.findViewById(R.id.preview)

    companion object {
        fun create(parent: ViewGroup): CardViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
            return CardViewHolder(view)
        }
    }

    fun bind(card: Card?) {
        loadCardImage(card)
    }

    private fun loadCardImage(card: Card?) {
        // Loading into imageView ties the request to this holder's view, so rebinding a recycled
        // holder replaces the earlier image request.
        Glide.with(itemView)
            .load(CoreConfig.bankUrl("https://www.bank.example/ibMobile/images/card/big/${card?.photo}"))
            .apply(
                RequestOptions().placeholder(
                    R.drawable.card
                )
            )
            .into(imageView)
        imageView.setCardData(card?.cipherCode, card?.name, card?.validTo)
    }
}
