/*
 * Adds a TextView extension that paints its text with a three-colour horizontal gradient. The
 * shader is built on the first global layout, when the paint can measure the text, and the
 * listener then removes itself so this runs once.
 */
package com.solmedor.androidtv.Utils

import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.ViewTreeObserver
import android.widget.TextView

fun TextView.setGradientText(startColor: Int, centerColor: Int, endColor: Int) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val paint = this@setGradientText.paint
            // Spaces are stripped before measuring, so "Hi there" is measured as "Hithere" and the
            // gradient ends short; CLAMP extends the end colour past it.
            val textWidth = paint.measureText(text.toString().replace(" ", ""))

            val colors = intArrayOf(startColor, centerColor, endColor)
            val positions = floatArrayOf(0.0f, 0.5f, 1.0f)

            val shader = LinearGradient(
                0f, 0f,
                textWidth.toFloat(), 0f,
                colors,
                positions,
                Shader.TileMode.CLAMP
            )

            paint.shader = shader
            invalidate()

            // Text set later keeps the gradient width measured here.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    })
}
