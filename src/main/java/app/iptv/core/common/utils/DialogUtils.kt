/*
 * Builds the prompt shown before playing a file that has a stored position, and reports the user's
 * choice as a number through OnMenuItemClickListener.
 */
package app.iptv.core.common.utils

import android.app.Activity

import androidx.appcompat.app.AlertDialog

import com.company.nvtvtriploxplus.R

import app.iptv.core.common.callbacks.OnMenuItemClickListener

object DialogUtils {

    /**
     * Asks what to do with a file that has a stored position: 1 start over, 2 resume, 3 leave.
     */
    fun showResumeDialog(activity: Activity, title: String, listener: OnMenuItemClickListener) {
        val choices = arrayOf(
            activity.getString(R.string.start_over),
            activity.getString(R.string.resume),
            activity.getString(R.string.leave)
        )
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(choices) { _, which -> listener.onMenuItemClick(which + 1) }
            .setCancelable(false)
            .show()
    }
}
