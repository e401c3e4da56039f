/*
 * Draws the card number, holder name and expiry date as white, shadowed text over the view's
 * drawable. Each text's position and size are fractions of the view's measured width and height,
 * taken from one of two presets that setCardData chooses. The texts start as placeholders, but all
 * coordinates start at zero, so nothing is drawn until setCardData is called with a non-null
 * number.
 */
package ru.raltenor.cardscore.ui.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import java.util.Locale
import ru.raltenor.format.CardNumberMasker
import ru.raltenor.format.DateFormats

class CardImageView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var numberText: String? = "0000 0000 0000 0000"
    private var holderText: String? = "DEMO DEMO"
    private var expiryText: String? = "00/00"

    private val paint: Paint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
        textAlign = Paint.Align.LEFT
        setShadowLayer(2f, 2f, 2f, Color.BLACK)
    }

    private var numberY: Double = 0.0
    private var numberX: Double = 0.0
    private var numberSize: Double = 0.0

    private var expiryY: Double = 0.0
    private var expiryX: Double = 0.0
    private var expirySize: Double = 0.0

    private var holderY: Double = 0.0
    private var holderX: Double = 0.0
    private var holderSize: Double = 0.0


    // A null number clears all three texts and keeps the current layout fractions. Otherwise the
    // number is masked with 'X', the holder is uppercased in the default locale and the expiry is
    // reformatted. The view is invalidated in both cases.
    fun setCardData(number: String?, holder: String?, expiry: String?, isCompact: Boolean = false) {
        if (number == null) {
            numberText = null
            holderText = null
            expiryText = null
        } else {
            numberText = CardNumberMasker.maskCardNumber(number, 'X')
            holderText = holder?.uppercase(Locale.getDefault())
            expiryText = DateFormats.convertDate(expiry, DateFormats.shortMonthYearFormat)
            if (isCompact) {
                applyCompactLayout()
            } else {
                applyDefaultLayout()
            }
        }
        invalidate()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The text needs both a drawable to sit on and a preset that has been applied.
        if (drawable != null && isLayoutReady()) {
            if (holderText != null)
                drawCardText(canvas,
                        holderY,
                        holderX,
                        holderSize,
                        holderText)
            if (numberText != null)
                drawCardText(canvas,
                        numberY,
                        numberX,
                        numberSize,
                        numberText)
            if (expiryText != null)
                drawCardText(canvas,
                        expiryY,
                        expiryX,
                        expirySize,
                        expiryText)
        }

    }

    private fun isLayoutReady(): Boolean {
        // Only the number fractions are checked, since every preset sets them above zero together
        // with the others.
        return numberY > 0.001 && numberX > 0.001 && numberSize > 0.001
    }

    private fun drawCardText(canvas: Canvas, top: Double, left: Double, sizeFactor: Double, text: String?) {
        if (text != null) {
            // Size and position scale with the measured size, and the baseline is pushed down by
            // the text size so that top marks the text's upper edge. For example, on a 320×200
            // view with the default preset, the number is 25.9 px high, x = 320·0.085 = 27.2 and
            // baseline = 200·0.52 + 25.9 = 129.9.
            paint.textSize = (measuredHeight * sizeFactor).toFloat()
            canvas.drawText(text, (0 + measuredWidth * left).toFloat(), (measuredHeight * top + paint.textSize).toFloat(), paint)
        }
    }

    private fun applyDefaultLayout() {
        numberY = 0.52
        numberX = 0.085
        numberSize = 0.1295

        expiryY = 0.715
        expiryX = 0.46
        expirySize = 0.07

        holderY = 0.8
        holderX = 0.085
        holderSize = 0.07
    }

    // These are smaller, shifted fractions for a card drawn in a smaller area of the view.
    private fun applyCompactLayout() {
        numberY = 0.270
        numberX = 0.2717
        numberSize = 0.065

        expiryY = 0.4055
        expiryX = 0.2862
        expirySize = 0.04

        holderY = 0.5055
        holderX = 0.2717
        holderSize = 0.065
    }

}
