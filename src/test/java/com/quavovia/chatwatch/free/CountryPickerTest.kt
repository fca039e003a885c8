/*
 * Drives the country picker from two places: the launcher's country-code field and the contact
 * list. A test ContentProvider supplies two phone rows. The helpers find the dialog by its
 * "selectCountry" tag, type into its search field and click its rows. The picker must list every
 * region sorted by name, filter without regard to case and restore the full list on an empty
 * search. A pick sets the dial code on the main screen, or, through ContactListActivity, returns
 * the dial code plus the contact's number.
 */
package com.quavovia.chatwatch.free

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.quavovia.chatwatch.free.activity.ContactListActivity
import com.quavovia.chatwatch.free.activity.MainActivity
import com.quavovia.chatwatch.free.fragment.SelectCountryFragment
import com.quavovia.chatwatch.free.service.model.CountryModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CountryPickerTest : AppTest() {

    /** The phone's contacts, as the contacts provider answers a query of phone numbers. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                addRow(arrayOf("Ada", "7700 900111"))
                addRow(arrayOf("Bob", "7700 900222"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private fun picker(activity: FragmentActivity): SelectCountryFragment {
        waitFor { activity.supportFragmentManager.findFragmentByTag("selectCountry") != null }
        return activity.supportFragmentManager.findFragmentByTag("selectCountry") as SelectCountryFragment
    }

    private fun SelectCountryFragment.list() = requireView().findViewById<ListView>(R.id.fragment_select_country_list_view)

    private fun SelectCountryFragment.type(text: String) =
        requireView().findViewById<EditText>(R.id.fragment_select_country_search).setText(text)

    /**
     * Reads the adapter's items, so this sees the filtered list and not only the rows on screen.
     */
    private fun ListView.names() = (0 until adapter.count).map { (adapter.getItem(it) as CountryModel).name!! }

    /**
     * Builds the row through getView, so the click works without the list being laid out.
     */
    private fun ListView.click(position: Int) = performItemClick(adapter.getView(position, null, this), position, 0)

    @Test
    fun pickedCountryShowsItsDialCode() {
        val main = mainScreen()
        main.findViewById<View>(R.id.fragment_add_number_country_code).performClick()
        val picker = picker(main)
        val all = picker.list().names()
        // More than 200 entries shows that the full libphonenumber region list is used.
        assertTrue(all.size > 200)
        assertEquals(all.sorted(), all)

        // Mixed case still matches only United Kingdom.
        picker.type("uNITED k")
        assertEquals(listOf("United Kingdom"), picker.list().names())
        picker.type("")
        assertEquals(all, picker.list().names())

        picker.type("United K")
        picker.list().click(0)
        settle()
        assertEquals("+44", main.findViewById<TextView>(R.id.fragment_add_number_country_code).text.toString())
        assertNull(main.supportFragmentManager.findFragmentByTag("selectCountry"))
    }

    @Test
    fun contactNumberWithPickedCountryFillsTheNumberField() {
        // Registered under the contacts authority, so Phone.CONTENT_URI queries reach Contacts.
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        val main = mainScreen()
        main.findViewById<View>(R.id.fragment_add_number_contacts).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val contacts = start<ContactListActivity>(request)
        val list = contacts.findViewById<ListView>(R.id.activity_contact_list_view)
        // The permission isn't held yet, so the activity must ask for it and show no list.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), shadowOf(contacts).lastRequestedPermission.requestedPermissions.toList())
        assertNull(list.adapter)

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Request code 1 matches ContactListActivity's own, so this result triggers the load.
        contacts.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, list.adapter.count)

        // Position 1 is the second contact, whose number is 7700 900222.
        list.click(1)
        val picker = picker(contacts)
        picker.type("United K")
        picker.list().click(0)
        assertTrue(contacts.isFinishing)
        val result = shadowOf(contacts).resultIntent
        // +44 is prefixed to the number as stored, with its space kept.
        assertEquals("+447700 900222", result.getStringExtra(ContactListActivity.EXTRA_NUMBER))

        // Hands the result to the main screen as the system would, which fills its number field.
        shadowOf(main).receiveResult(request, shadowOf(contacts).resultCode, result)
        assertEquals("+447700 900222", main.findViewById<TextView>(R.id.fragment_add_number_number).text.toString())
    }
}
