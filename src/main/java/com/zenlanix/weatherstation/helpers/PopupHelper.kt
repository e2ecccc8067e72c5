/*
 * Shows a view centered over the parent in a focusable popup with the theme's popup background
 * color, sized either to wrap its content or to fill the screen.
 */
package com.zenlanix.weatherstation.helpers

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.zenlanix.weatherstation.R

object PopupHelper {
    fun showPopup(
        parent: View,
        popupView: View,
        listener: PopupWindow.OnDismissListener?,
        fullScreen : Boolean = false
    ) {
        // Width and height share this constant, so fullScreen fills both dimensions.
        val size = if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT

        val popupWindow = PopupWindow(
            popupView,
            size,
            size,
            true
        )
        popupWindow.setBackgroundDrawable(
            ColorDrawable(
                ColorHelper.getColorFromAttr(
                    R.attr.colorPopupBackground,
                    parent.context
                )
            )
        )
        if (listener != null) {
            popupWindow.setOnDismissListener(listener)
        }
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0)

        // Any touch on the popup view dismisses it, which fires the listener if one was given;
        // returning true consumes the event.
        popupView.setOnTouchListener { v, event ->
            v?.performClick()
            popupWindow.dismiss()
            true
        }
    }
}
