package com.quavovia.chatwatch.free.fragment

import androidx.fragment.app.Fragment

/**
 * The body is empty, so calls through this file-private extension do nothing.
 */
private fun Fragment.setTargetFragment(addNumberFragment: AddNumberFragment, fragmentAddNumber: String) {}
