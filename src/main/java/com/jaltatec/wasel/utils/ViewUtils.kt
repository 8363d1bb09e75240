/*
 * Activity and View extensions that show or hide the soft keyboard and convert between dp and
 * pixels using the system display density.
 */
package com.jaltatec.wasel.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import kotlin.math.roundToInt

object ViewUtils {

    fun Activity.showKeyboard(edit: EditText) {
        if (window == null) return
        edit.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
    }

    fun Activity.hideKeyboard(on: View? = null) {
        if (window == null) return
        // The window token comes from the given view, else the focused view, else the window's
        // root view.
        val view = on ?: currentFocus ?: window.decorView.rootView
        view?.let {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    fun View.requestAllFocus() {
        requestFocus()
        requestFocusFromTouch()
    }

    private fun convertDpToPixel(dp: Int): Int {
        // Example: at density 2.75, 10 dp becomes 27.5, which roundToInt turns into 28 px.
        val metrics = Resources.getSystem().displayMetrics
        return (dp * metrics.density).roundToInt()
    }

    fun convertPixelsToDp(px: Int): Float {
        val metrics = Resources.getSystem().displayMetrics
        // Not rounded: 28 px at density 2.75 gives about 10.18 dp.
        return px / metrics.density
    }

    fun Int.toPx(): Int = convertDpToPixel(this)

    fun Int.toDp(): Float = convertPixelsToDp(this)
}
