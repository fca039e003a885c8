/*
 * Shows each CountryModel as two lines, its name above its dial code, keeping ArrayAdapter's row
 * inflation and recycling and only overwriting both texts.
 */
package com.quavovia.chatwatch.free.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.quavovia.chatwatch.free.service.model.CountryModel

class CountryItemListAdapter(activity: Activity, list: List<CountryModel>) :
    ArrayAdapter<CountryModel>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // super fills text1 with the item's toString, which the next line replaces with the name.
        val view = super.getView(position, convertView, parent)
        view.findViewById<TextView>(android.R.id.text1).text = getItem(position)!!.name
        view.findViewById<TextView>(android.R.id.text2).text = getItem(position)!!.dialCode
        return view
    }
}
