package com.quavovia.chatwatch.free.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.quavovia.chatwatch.free.R
import com.quavovia.chatwatch.free.activity.ContactListActivity
import com.quavovia.chatwatch.free.adapter.CountryItemListAdapter
import com.quavovia.chatwatch.free.service.model.CountryModel
import com.quavovia.chatwatch.free.service.model.PhoneBookModel
import java.util.Locale

/**
 * Country picker dialog. A picked row goes to numberFragment when it is set, otherwise to a
 * ContactListActivity host.
 */
class SelectCountryFragment : DialogFragment() {

    var numberFragment: AddNumberFragment? = null
    var countryList: ArrayList<CountryModel>? = null
    private var listView: ListView? = null
    private var editTextSearch: EditText? = null

    var filteredList: List<CountryModel>? = null

    var selectedNumber: PhoneBookModel? = null

    private var adapter: CountryItemListAdapter? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_select_country, container, false)

        listView = view.findViewById(R.id.fragment_select_country_list_view)
        editTextSearch = view.findViewById(R.id.fragment_select_country_search)

        // countryList must be set before the view is created, or this throws. The list starts
        // unfiltered.
        filteredList = countryList!!.toList()

        adapter = CountryItemListAdapter(activity!!, filteredList!!)
        listView?.adapter = adapter

        editTextSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Case-insensitive prefix match in the default locale, so empty text keeps every
                // country. A null name throws.
                filteredList = countryList!!.filter { country ->
                    country.name!!.lowercase(Locale.getDefault())
                        .startsWith(editTextSearch!!.text.toString().lowercase(Locale.getDefault()))
                }

                // A new adapter keeps row positions aligned with filteredList, which the click
                // handler indexes.
                adapter = CountryItemListAdapter(activity!!, filteredList!!)
                listView?.adapter = adapter
            }

        })

        listView?.setOnItemClickListener { parent, clickedView, position, id ->
            if (numberFragment != null) {
                numberFragment?.countrySelected(filteredList!![position])
                // Only this branch dismisses. The activity branch leaves the dialog open here.
                dismiss()
            } else {
                // Clicks are ignored under any other host. On this path selectedNumber must be
                // non-null.
                if (requireActivity() is ContactListActivity) {
                    (requireActivity() as ContactListActivity).countrySelected(
                        this,
                        filteredList!![position],
                        selectedNumber!!
                    )
                }
            }
        }

        return view
    }


}
