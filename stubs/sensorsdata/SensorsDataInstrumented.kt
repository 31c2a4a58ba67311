// Stand-in for the unserved SensorsData analytics SDK: the marker annotation its build plugin adds.
package com.sensorsdata.analytics.android.sdk

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SensorsDataInstrumented
