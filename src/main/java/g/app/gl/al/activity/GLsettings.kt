/*
 * Hosts one PreferenceFragmentCompat whose root key comes from the launching intent. A request to
 * open a nested screen starts a new instance of this activity keyed to that screen, so each level
 * of the settings tree is its own activity and Back returns level by level. The fragment
 * intercepts only the badge_gmail entry, where it runs the account picker.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.gl.launcher.AccountPicker
import app.gl.launcher.R

/**
 * The launcher's settings (res/xml/settings.xml). The String extra "which" names the part shown
 * (app_drawer, folder); without it the whole list is shown. Entries open the settings screens.
 */
open class GLsettings : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the fragment itself and a second add would stack another copy.
        if (savedInstanceState == null) {
            val fragment = SettingsFragment()
            fragment.arguments = Bundle().apply {
                // A missing extra gives a null root key, which setPreferencesFromResource treats
                // as the whole resource.
                putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, intent.getStringExtra("which"))
            }
            // commitNow makes the fragment present before onCreate returns.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        }
    }

    /** A part of the list opens in its own screen. */
    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        // Returning true tells the fragment the navigation was handled, so it does not switch
        // screens by itself.
        startActivity(Intent(this, GLsettings::class.java).putExtra("which", pref.key))
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) =
            setPreferencesFromResource(R.xml.settings, rootKey)

        /** The Gmail badge entry lets the user choose the accounts whose unread mail is counted. */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            // Every other entry keeps the fragment's normal handling, including nested screens,
            // which reach onPreferenceStartScreen.
            if (preference.key != "badge_gmail") return super.onPreferenceTreeClick(preference)
            AccountPicker(requireContext(), object : AccountPicker.AccountListener {
                override fun onAccountsReady() {}
                /** The chooser's "add account" row opens the system's add-account screen. */
                override fun onAccountsResult(addAccount: Boolean) {
                    // The add-account screen is limited to the account type passed in
                    // EXTRA_ACCOUNT_TYPES.
                    if (addAccount) startActivity(Intent(Settings.ACTION_ADD_ACCOUNT).putExtra(Settings.EXTRA_ACCOUNT_TYPES, arrayOf("com.google")))
                }
            }).fetchAccounts()
            return true
        }
    }
}
