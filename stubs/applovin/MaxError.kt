// Stand-in for the AppLovin SDK (not served here): why a load or a show failed, as code and message.
package com.applovin.mediation

class MaxError(val code: Int, val message: String) {

    override fun toString(): String = "MaxError(code=$code, message=$message)"

    companion object {
        const val UNSPECIFIED = -1
        const val INVALID_AD_UNIT_ID = -2
        const val AD_NOT_READY = -3

        internal fun blankAdUnitId() = MaxError(INVALID_AD_UNIT_ID, "Ad unit id is blank")
    }
}
