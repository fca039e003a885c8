/*
 * A premium button opens BuyPremiumActivity at any time, while getUser runs behind a progress
 * indicator. On success the user is kept in Singleton for other screens, and the trial check
 * either opens the paywall and finishes or reveals the content. On failure only the indicator goes
 * away, so the content stays hidden.
 */
package com.quavovia.chatwatch.free.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.quavovia.chatwatch.free.R
import com.quavovia.chatwatch.free.fragment.AddNumberFragment
import com.quavovia.chatwatch.free.service.ServiceCall
import com.quavovia.chatwatch.free.service.ServiceCallBack
import com.quavovia.chatwatch.free.service.enum_.SubsctiptionStatus
import com.quavovia.chatwatch.free.service.model.UserModel
import com.quavovia.chatwatch.free.service.response.ErrorResponse
import com.quavovia.chatwatch.free.utils.Singleton
import com.quavovia.chatwatch.free.utils.fromISO8601Date
import com.quavovia.chatwatch.free.utils.hideProgress
import com.quavovia.chatwatch.free.utils.showProgress
import java.util.Date

/**
 * The launcher. Its content stays hidden until the user has loaded; a user with no subscription
 * whose trial is over only gets the subscription screen.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs only on a fresh start; after recreation the fragment manager restores the earlier
        // AddNumberFragment, and adding another would stack two.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                .add(R.id.activity_main_fragment_container, AddNumberFragment())
                .commit()

        findViewById<Button>(R.id.activity_main_buy_premium).setOnClickListener {
            startActivity(Intent(this, BuyPremiumActivity::class.java))
        }

        showProgress()
        ServiceCall.getUser(this, object : ServiceCallBack<UserModel> {
            override fun onSuccess(response: UserModel) {
                Singleton.getInstance().user = response
                hideProgress()

                val trialEndDate = response.trialEndDate?.let { fromISO8601Date(it) }
                // A missing or unparsable trial date counts as not expired, so such a user gets
                // the main screen.
                if (response.subscribeStatus == SubsctiptionStatus.None && trialEndDate != null && trialEndDate < Date()) {
                    startActivity(Intent(this@MainActivity, BuyPremiumActivity::class.java))
                    finish()
                } else
                    findViewById<View>(R.id.activity_main_content).visibility = View.VISIBLE
            }

            override fun onInternalFailure(error: ErrorResponse) {
                hideProgress()
            }
        })
    }
}
