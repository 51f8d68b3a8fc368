package com.mivovio.sms

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

/** The app's one dialog: a tinted icon badge, a title, a message and up to three buttons. */
object Dialogs {

    /** Accent colour of the icon badge and the primary button. */
    enum class Tone(val color: Int) {
        BRAND(0xFF059669.toInt()),
        SUCCESS(0xFF10B981.toInt()),
        INFO(0xFF0284C7.toInt()),
        WARNING(0xFFD97706.toInt()),
        DANGER(0xFFDC2626.toInt()),
        UPDATE(0xFF4F46E5.toInt())
    }

    /** A shown dialog and the views a caller may change while it stays open. */
    class Handle(val dialog: Dialog, val primary: Button, val progress: ProgressBar, val message: TextView) {
        fun dismiss() = dialog.dismiss()
    }

    /**
     * [primary] (OK when null) runs [onPrimary] and closes; a non-null [secondary] only closes.
     * A null [message] hides the message line.
     */
    fun show(
        context: Context, icon: Int, tone: Tone, title: String, message: String?,
        primary: String? = null, onPrimary: () -> Unit = {}, secondary: String? = null,
        cancelable: Boolean = true
    ): Handle = build(
        context, icon, tone, title, message, primary ?: context.getString(R.string.ok),
        { onPrimary() }, true, secondary, null, {}, cancelable
    )

    /**
     * [positive] gets the handle and leaves the dialog open unless [dismissOnPositive];
     * [neutral] runs [onNeutral] and closes.
     */
    fun show(
        activity: Activity, icon: Int, tone: Tone, title: String, message: String?,
        positive: String, onPositive: (Handle) -> Unit, neutral: String?, onNeutral: () -> Unit,
        dismissOnPositive: Boolean = false, cancelable: Boolean = true
    ): Handle = build(
        activity, icon, tone, title, message, positive, onPositive, dismissOnPositive,
        null, neutral, onNeutral, cancelable
    )

    /** [confirmText] runs [onConfirm]; cancel only closes. */
    fun confirm(
        context: Context, icon: Int, tone: Tone, title: String, message: String?,
        confirmText: String, onConfirm: () -> Unit
    ): Handle = show(
        context, icon, tone, title, message, confirmText, onConfirm, context.getString(R.string.cancel)
    )

    private fun build(
        context: Context, icon: Int, tone: Tone, title: String, message: String?,
        primary: String, onPrimary: (Handle) -> Unit, dismissOnPrimary: Boolean,
        secondary: String?, extra: String?, onExtra: () -> Unit, cancelable: Boolean
    ): Handle {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_app, null)
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Not cancelable also ignores touches outside.
        dialog.setCancelable(cancelable)

        val c = tone.color
        view.findViewById<View>(R.id.dialog_icon_wrap).backgroundTintList =
            ColorStateList.valueOf(Color.argb(30, Color.red(c), Color.green(c), Color.blue(c)))
        view.findViewById<ImageView>(R.id.dialog_icon).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(c)
        }
        view.findViewById<TextView>(R.id.dialog_title).text = title
        val msg = view.findViewById<TextView>(R.id.dialog_message)
        msg.text = message
        msg.visibility = if (message == null) View.GONE else View.VISIBLE

        val handle = Handle(dialog, view.findViewById(R.id.dialog_primary), view.findViewById(R.id.dialog_progress), msg)
        handle.primary.text = primary
        handle.primary.backgroundTintList = ColorStateList.valueOf(c)
        handle.primary.setOnClickListener {
            if (dismissOnPrimary) dialog.dismiss()
            onPrimary(handle)
        }
        button(view, R.id.dialog_secondary, secondary) { dialog.dismiss() }
        button(view, R.id.dialog_extra, extra) { dialog.dismiss(); onExtra() }
        dialog.show()
        return handle
    }

    /** Shows the button with [text], or hides it when null. */
    private fun button(root: View, id: Int, text: String?, onClick: () -> Unit) {
        val b = root.findViewById<Button>(id)
        b.visibility = if (text == null) View.GONE else View.VISIBLE
        b.text = text
        b.setOnClickListener { onClick() }
    }
}
