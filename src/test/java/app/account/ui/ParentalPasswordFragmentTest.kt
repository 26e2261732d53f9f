/*
 * Drives ParentalControlActivity's change-password form under Robolectric. submit fills the three
 * fields, clears any earlier error and animation, presses Update and reports the single field left
 * with an error. The tests check the button's focus highlight and that the default password is
 * replaced and then refused. They also check that each kind of mistake marks, shakes and focuses
 * the right field without saving. What was stored is read back through ParentalPrefs.getPassword.
 */
package app.account.ui

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.company.nvtvtriploxplus.R
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity

import app.iptv.core.database.ParentalPrefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParentalPasswordFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance per method, so each test gets a fresh activity. The
     * getters below look the views up again on every use.
     */
    private val activity = Robolectric.buildActivity(ParentalControlActivity::class.java).setup().get()
    private val old get() = activity.findViewById<EditText>(R.id.etOldPassword)!!
    private val new get() = activity.findViewById<EditText>(R.id.etNewPassword)!!
    private val confirm get() = activity.findViewById<EditText>(R.id.etConfirmPassword)!!
    private val update get() = activity.findViewById<Button>(R.id.btn_positive)!!

    /** Fills the form, presses Update and returns the field that was marked, if any. */
    private fun submit(oldPassword: String, newPassword: String, confirmation: String): EditText? {
        listOf(old to oldPassword, new to newPassword, confirm to confirmation).forEach { (field, text) ->
            field.setText(text)
            // Clearing the error and animation first means a mark left by the previous submit
            // cannot be mistaken for this one's.
            field.error = null
            field.clearAnimation()
        }
        update.performClick()
        // singleOrNull gives null both when no field is marked and when several are. A test
        // expecting one field therefore fails if two are flagged.
        return listOf(old, new, confirm).singleOrNull { it.error != null }
    }

    @Test
    fun theFormHasOneHighlightedUpdateButton() {
        assertEquals("Update", update.text)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btn_negative)!!.visibility)
        val normal = update.background
        // Calls the listener directly instead of moving focus, so only its effect on the
        // background is checked.
        update.onFocusChangeListener.onFocusChange(update, true)
        assertEquals(ContextCompat.getColor(app, R.color.focus_highlight), (update.background as ColorDrawable).color)
        update.onFocusChangeListener.onFocusChange(update, false)
        // Drawable does not override equals, so losing focus must restore the very same background
        // object, not just an equal color.
        assertEquals(normal, update.background)
    }

    @Test
    fun theDefaultPasswordCanBeChangedAndThenNoLongerWorks() {
        assertNull(submit(ParentalPrefs.DEFAULT_PASSWORD, "4321", "4321"))
        assertEquals("Password updated", ShadowToast.getTextOfLatestToast())
        assertEquals("4321", ParentalPrefs(app).getPassword(""))
        // After the change the default is refused and the old-password field is marked. The next
        // change succeeds only with 4321.
        assertEquals(old, submit(ParentalPrefs.DEFAULT_PASSWORD, "1111", "1111"))
        assertNull(submit("4321", "1111", "1111"))
        assertEquals("1111", ParentalPrefs(app).getPassword(""))
    }

    @Test
    fun eachMistakeMarksShakesAndFocusesItsField() {
        // Each row is (old, new, confirmation) paired with (field, message). Every row holds
        // exactly one mistake, so exactly one field should be marked.
        val cases = listOf(
            listOf("", "1234", "1234") to (old to "Required"),
            listOf("0000", "", "1234") to (new to "Required"),
            listOf("0000", "1234", "") to (confirm to "Required"),
            listOf("0000", "1234", "1243") to (confirm to "Passwords do not match"),
            listOf("9999", "1234", "1234") to (old to "Invalid password")
        )
        for ((input, expected) in cases) {
            val marked = submit(input[0], input[1], input[2])
            // The input list is the failure message, so a failing row names itself.
            // error.toString() turns the CharSequence into a String the expected pair can equal.
            assertEquals(input.toString(), expected, marked to marked?.error.toString())
            assertNotNull(marked!!.animation)
            assertTrue(marked.isFocused)
        }
        // No row was valid, so none of them may have saved 1234.
        assertNotEquals("1234", ParentalPrefs(app).getPassword(""))
    }
}
