// Stand-in for Google's User Messaging Platform SDK (not served here): the request's parameters,
// of which the app sets none.
package com.google.android.ump

class ConsentRequestParameters private constructor() {

    class Builder {
        fun build() = ConsentRequestParameters()
    }
}
