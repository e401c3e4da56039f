/*
 * Shows an array of cards in a RecyclerView, creating each row with CardViewHolder.create and
 * binding it to the card at the same position.
 */
package ru.raltenor.cardscore.ui

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import ru.raltenor.cardscore.model.Card

class CardAdapter : RecyclerView.Adapter<CardViewHolder>() {

    /**
     * Rows are read by indexing this array, and every assignment calls notifyDataSetChanged, so
     * the whole list is rebound rather than diffed.
     */
    var cards: Array<Card> = arrayOf()
        set(value) {
            notifyDataSetChanged()
            field = value
        }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        holder.bind(cards[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        return CardViewHolder.create(parent)
    }

    override fun getItemCount(): Int = cards.size
}
