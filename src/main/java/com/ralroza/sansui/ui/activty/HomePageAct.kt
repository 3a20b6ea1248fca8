package com.ralroza.sansui.ui.activty

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.ralroza.sansui.BaseActivity
import com.ralroza.sansui.R
import com.ralroza.sansui.app.App
import com.ralroza.sansui.utils.SharedPreferencesHelper

/**
 * 首页activity
 */
class HomePageAct : BaseActivity() {

    lateinit var sp: SharedPreferencesHelper
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_page)
        sp = App.getSP()!!
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume after a one-second delay: an empty stored token routes to login,
        // anything else to the main screen. Leaving the screen first drops it (onPause).
        handler.postDelayed(Runnable {
            if (sp.getSharedPreference("token", "").toString().isEmpty()) {
                goTo(LoginAct::class.java)
            } else {
                goTo(MainActivity::class.java)
            }
        }, 1000)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }

}
