package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.base.BaseBizActivity

/**
 * A plain stand-in for sign-in: tells a signed-out user that signing in is needed; the sign-in
 * services are not part of this app.
 */
class BindPhoneActivity : BaseBizActivity() {

    override fun getLayoutResId() = R.layout.activity_bind_phone

    override fun doOnCreated(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.titleView).setText(R.string.bind_phone_title)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
    }

    companion object {
        fun openBindPhone(activity: Activity) {
            activity.startActivity(Intent(activity, BindPhoneActivity::class.java))
        }
    }
}
