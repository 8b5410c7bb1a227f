/*
 * Snackbar action listener that dismisses its own Snackbar; used for the name-length warning.
 */
package com.calrodex.zadruga.activities

import android.view.View

import com.google.android.material.snackbar.Snackbar

class NameWarningDismissListener(private val snackbar: Snackbar) : View.OnClickListener {

    override fun onClick(v: View) {
        snackbar.dismiss()
    }
}
