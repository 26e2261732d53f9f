/*
 * DialogUtils.showResumeDialog calls onMenuItemClick with 1, 2 or 3.
 */
package app.iptv.core.common.callbacks

/**
 * Told which choice of a dialog the user made, by its id.
 */
interface OnMenuItemClickListener {
    fun onMenuItemClick(id: Int)
}
