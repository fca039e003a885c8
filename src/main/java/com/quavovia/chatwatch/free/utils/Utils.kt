package com.quavovia.chatwatch.free.utils

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.quavovia.chatwatch.free.service.model.CountryModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val PROGRESS_TAG = "progress"

/**
 * Parses the backend's ISO 8601 dates with a zone, with or without milliseconds, such as
 * "2026-12-20T10:00:00Z" or "2026-12-20T10:00:00.000+01:00". Anything else gives null.
 */
fun fromISO8601Date(date: String): Date? {
    for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
        try {
            return SimpleDateFormat(pattern, Locale.US).parse(date)
        } catch (e: ParseException) {
        }
    }
    return null
}

fun Activity.showProgress() {
    val content = findViewById<ViewGroup>(android.R.id.content)
    if (content.findViewWithTag<ProgressBar>(PROGRESS_TAG) == null)
        content.addView(ProgressBar(this).apply { tag = PROGRESS_TAG },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
}

fun Activity.hideProgress() {
    val content = findViewById<ViewGroup>(android.R.id.content)
    content.removeView(content.findViewWithTag(PROGRESS_TAG))
}

/**
 * Every region that libphonenumber knows, with its name in the default locale and its dial code,
 * sorted by name.
 */
fun getCountryList(): ArrayList<CountryModel> {
    val phoneNumberUtil = PhoneNumberUtil.getInstance()
    return phoneNumberUtil.supportedRegions.map { region ->
        CountryModel().apply {
            name = Locale("", region).displayName
            dialCode = "+" + phoneNumberUtil.getCountryCodeForRegion(region)
        }
    }.sortedBy { it.name }.toCollection(ArrayList())
}
