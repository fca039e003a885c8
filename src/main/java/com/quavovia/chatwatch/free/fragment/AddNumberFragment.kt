package com.quavovia.chatwatch.free.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.quavovia.chatwatch.free.R
import com.quavovia.chatwatch.free.activity.ContactListActivity
import com.quavovia.chatwatch.free.service.model.CountryModel
import com.quavovia.chatwatch.free.utils.getCountryList

/**
 * The body is empty, so calls through this file-private extension do nothing.
 */
private fun Fragment.setTargetFragment(addNumberFragment: AddNumberFragment, fragmentAddNumber: String) {}

/**
 * A number to add: its country code, picked in SelectCountryFragment, and the number, typed or
 * taken from ContactListActivity.
 */
class AddNumberFragment : Fragment() {
    private var buttonCountryCode: Button? = null
    private var editTextNumber: EditText? = null

    private val contactList = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK)
            editTextNumber?.setText(result.data?.getStringExtra(ContactListActivity.EXTRA_NUMBER))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_number, container, false)

        buttonCountryCode = view.findViewById(R.id.fragment_add_number_country_code)
        editTextNumber = view.findViewById(R.id.fragment_add_number_number)

        buttonCountryCode?.setOnClickListener {
            val fragment = SelectCountryFragment()
            fragment.numberFragment = this
            fragment.countryList = getCountryList()
            fragment.show(parentFragmentManager, "selectCountry")
        }
        view.findViewById<Button>(R.id.fragment_add_number_contacts).setOnClickListener {
            contactList.launch(Intent(requireContext(), ContactListActivity::class.java))
        }

        return view
    }

    fun countrySelected(country: CountryModel) {
        buttonCountryCode?.text = country.dialCode
    }
}
