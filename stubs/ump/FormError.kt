// Stand-in for Google's User Messaging Platform SDK (not served here): a form or update error.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)
