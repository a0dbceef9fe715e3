/*
 * Shows the whole app as Compose content, wrapping LostGuardApp in LostGuardTheme when the
 * activity is created.
 */
package sbs.bluetech.lostguard

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LostGuardTheme { LostGuardApp() } }
    }
}
