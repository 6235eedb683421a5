/*
 * Hosts the main screen, where a toolbar and a navigation drawer both share the NavHostFragment's
 * controller. onCreate wires that controller and then swaps in a drawer listener that reads the
 * cached config to rate, share, browse or email. Up and Back go to the controller. On the home
 * destination, Back first closes an open drawer, and leaving then takes a second press within four
 * seconds.
 */
package dev.google.ytvplayer.ui.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import dev.google.ytvclib.app.AppLog
import dev.google.ytvplayer.R
import dev.google.ytvplayer.core.ConfigStore
import dev.google.ytvplayer.databinding.ActivityMainBinding

class HomeActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding

    /**
     * Time in ms of the last Back press that showed the exit toast; it starts at 0, so the first
     * press on home always shows the toast.
     */
    private var lastBackPressed: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.i("HomeActivity.onCreate")

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // This must run before setupActionBarWithNavController below, which works on the action
        // bar set here.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController: NavController = navHostFragment.navController

        // homeFragment is the only top-level destination, so there the up button opens the drawer
        // and elsewhere it pops. The fallback returns false, so onSupportNavigateUp falls through
        // to super when navigateUp cannot act.
        appBarConfiguration = AppBarConfiguration.Builder(setOf(R.id.homeFragment))
            .setOpenableLayout(binding.drawerLayout)
            .setFallbackOnNavigateUpListener { false }
            .build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        binding.navView.setupWithNavController(navController)
        // Replaces the listener set by setupWithNavController, so drawer items are handled only by
        // onDrawerItemSelected; only Privacy policy without a URL navigates, to policyFragment.
        binding.navView.setNavigationItemSelectedListener(::onDrawerItemSelected)
    }

    private fun onDrawerItemSelected(item: MenuItem): Boolean {
        binding.drawerLayout.closeDrawers()
        // Config is read on each tap, so a refreshed config applies. Policy shows the bundled page
        // when its field is null; contact then does nothing but still returns true.
        val nav = ConfigStore.getConfig()?.nav
        when (item.itemId) {
            R.id.nav_rate -> openMarket()
            R.id.nav_share -> shareApp()
            // openBrowser returns Unit, not null, so the elvis navigates only when nav or
            // privacyPolicy is null, not when the browser launch fails.
            R.id.nav_policy -> nav?.privacyPolicy?.let { openBrowser(it) }
                ?: findNavController(R.id.nav_host_fragment).navigate(R.id.policyFragment)
            R.id.nav_contact -> nav?.email?.let { sendEmail(it) }
            else -> return false
        }
        return true
    }

    private fun openMarket() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (t: Throwable) { /* no market app */ }
    }

    private fun shareApp() {
        // Share the first non-blank link from config: player link, app download link,
        // nav share text, then the string resource fallback message.
        val c = ConfigStore.getConfig()
        // takeIf drops blank values, so a link made only of spaces moves on to the next source
        // instead of sharing empty text.
        val link = c?.player?.link?.takeIf { it.isNotBlank() }
            ?: c?.app?.downloadLink?.takeIf { it.isNotBlank() }
            ?: c?.nav?.share?.takeIf { it.isNotBlank() }
            ?: getString(R.string.share_msg)
        AppLog.i("HomeActivity share link=$link")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, link)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share_app)))
    }

    private fun openBrowser(url: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (t: Throwable) { /* no browser */ }
    }

    private fun sendEmail(email: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:$email")
        try { startActivity(intent) } catch (t: Throwable) { /* no client */ }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Exit only finishes this activity; every other id goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.exit) {
            finish(); true
        } else super.onOptionsItemSelected(item)

    override fun onSupportNavigateUp(): Boolean {
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        // navigateUp uses the same configuration as the action bar, so at homeFragment it opens
        // the drawer; super takes over when it returns false.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        val fragments = supportFragmentManager.fragments
        if (fragments.isNotEmpty()) {
            val navHostFragment = supportFragmentManager
                .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            val currentDestination = navHostFragment.navController.currentDestination
            // Only the home destination gets drawer and exit handling; on other destinations super
            // pops the navigation back stack.
            if (currentDestination != null && currentDestination.id == R.id.homeFragment) {
                if (binding.drawerLayout.isDrawerOpen(binding.navView)) {
                    binding.drawerLayout.closeDrawers()
                } else {
                    // Example: with lastBackPressed at 10000, a press at 12500 gives 2500, which
                    // is not over 4000, so super runs and the activity leaves; a press at 15000
                    // gives 5000 and shows the toast again.
                    if (System.currentTimeMillis() - lastBackPressed > 4000) {
                        Toast.makeText(this@HomeActivity, R.string.press_back, Toast.LENGTH_SHORT).show()
                        // This is reset only when the toast shows, so the four-second window is
                        // counted from the warning.
                        lastBackPressed = System.currentTimeMillis()
                    } else {
                        super.onBackPressed()
                    }
                }
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }
}
