/*
 * Launches MainActivity under Robolectric through setup and prints every visible non-empty text of
 * its view tree, depth first from the decor view.
 */
package com.solvirix.chineseappdetector

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start where Robolectric stands for the phone, not a test: launches MainActivity as
 * the launcher does and prints the texts its screen shows. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        printTexts(Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden view's whole subtree is skipped, even children marked visible.
        if (view.visibility != View.VISIBLE) return
        // Buttons are TextViews, so their labels are printed too.
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
