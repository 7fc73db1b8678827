/*
 * Stand-in for org.jetbrains.anko's alert DSL (anko-commons is not served here): only what the
 * app calls. It builds real android.app.AlertDialog dialogs, each button calling its handler.
 */
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder<D>(context: Context) {
    val builder = AlertDialog.Builder(context)

    fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

/**
 * Title and init have no default values in this stub, unlike Anko, where both default to null, so
 * every call must pass all three arguments.
 */
fun Context.alert(message: CharSequence, title: CharSequence?,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)?): AlertBuilder<DialogInterface> {
    val alert = AlertBuilder<DialogInterface>(this)
    alert.builder.setMessage(message).setTitle(title)
    init?.invoke(alert)
    return alert
}

fun Context.alert(message: Int, title: Int?, init: (AlertBuilder<DialogInterface>.() -> Unit)?) =
        alert(getText(message), title?.let { getText(it) }, init)

fun AlertBuilder<*>.noButton(handler: (dialog: DialogInterface) -> Unit) = negativeButton(android.R.string.no, handler)

fun AlertBuilder<*>.okButton(handler: (dialog: DialogInterface) -> Unit) = positiveButton(android.R.string.ok, handler)

fun AlertBuilder<*>.yesButton(handler: (dialog: DialogInterface) -> Unit) = positiveButton(android.R.string.yes, handler)
