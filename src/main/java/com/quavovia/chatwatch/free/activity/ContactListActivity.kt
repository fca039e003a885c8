/*
 * Contacts are queried only once READ_CONTACTS is held, either at start or when the permission
 * answer arrives, and until then the list has no adapter. The click listener is set before any
 * loading. Each tap hands SelectCountryFragment the whole country list and the contact at that
 * position. countrySelected then dismisses the fragment, sets RESULT_OK with the joined number and
 * finishes.
 */
package com.quavovia.chatwatch.free.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.quavovia.chatwatch.free.R
import com.quavovia.chatwatch.free.fragment.SelectCountryFragment
import com.quavovia.chatwatch.free.service.model.CountryModel
import com.quavovia.chatwatch.free.service.model.PhoneBookModel
import com.quavovia.chatwatch.free.utils.getCountryList

/**
 * Lists the phone's contacts. A tapped contact gets a country from SelectCountryFragment, and the
 * full number goes back to the caller in EXTRA_NUMBER.
 */
class ContactListActivity : AppCompatActivity() {
    private val contacts = ArrayList<PhoneBookModel>()
    private var listView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_list)

        listView = findViewById(R.id.activity_contact_list_view)
        listView?.setOnItemClickListener { _, _, position, _ ->
            val fragment = SelectCountryFragment()
            fragment.countryList = getCountryList()
            // The position can index contacts directly because the adapter is built from this list
            // in the same order.
            fragment.selectedNumber = contacts[position]
            fragment.show(supportFragmentManager, "selectCountry")
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            loadContacts()
        else
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_READ_CONTACTS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull covers an empty grantResults, which Android gives when the request is
        // cancelled; a denial leaves the list without an adapter.
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            loadContacts()
    }

    private fun loadContacts() {
        // The query runs over phone rows sorted by display name, so a contact with two numbers
        // gives two rows; a null cursor leaves contacts empty, though an empty adapter is still
        // set.
        contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, Phone.DISPLAY_NAME)?.use {
            while (it.moveToNext())
                // A null name or number becomes an empty string.
                contacts.add(PhoneBookModel().apply { name = it.getString(0) ?: ""; number = it.getString(1) ?: "" })
        }
        listView?.adapter = SimpleAdapter(this, contacts.map { mapOf("name" to it.name, "number" to it.number) },
            android.R.layout.simple_list_item_2, arrayOf("name", "number"), intArrayOf(android.R.id.text1, android.R.id.text2))
    }

    fun countrySelected(fragment: SelectCountryFragment, country: CountryModel, number: PhoneBookModel) {
        fragment.dismiss()
        // The dial code and number join with no separator or cleanup: "+44" and "7700 900222" give
        // "+447700 900222".
        setResult(RESULT_OK, Intent().putExtra(EXTRA_NUMBER, country.dialCode + number.number))
        finish()
    }

    companion object {
        const val EXTRA_NUMBER = "number"
        /**
         * Must equal the code passed in onCreate, since onRequestPermissionsResult ignores any
         * other.
         */
        private const val REQUEST_READ_CONTACTS = 1
    }
}
