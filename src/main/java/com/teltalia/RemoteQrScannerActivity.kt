package com.teltalia

import android.net.Uri

// True when the encoded fragment carries no "remote" key among its '&'-separated pairs.
private fun Uri.getQueryParameterSafeRemoteAbsent(): Boolean =
    encodedFragment.orEmpty()
        .split('&')
        .none { it.substringBefore('=') == "remote" }
