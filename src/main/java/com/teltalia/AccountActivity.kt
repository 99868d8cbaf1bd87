package com.teltalia

import android.content.Context
import android.content.Intent

/**
 * Launches AccountActivity through an explicit intent with no extras.
 */
fun openAccount(context: Context) {
    context.startActivity(Intent(context, AccountActivity::class.java))
}
