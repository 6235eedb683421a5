/*
 * Shows the home screen: a play button that navigates to the playlist destination, and an optional
 * banner ad chosen from the ad settings in ConfigStore. The view binding exists only between
 * onCreateView and onDestroyView, so it must not be read outside that span. Once the view is
 * created, setupBanner reads the configured ad type and adds an AdMob banner, a StartApp banner or
 * nothing to bannerContainer.
 */
package dev.google.ytvplayer.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.startapp.sdk.ads.banner.Banner
import dev.google.ytvclib.app.AppLog
import dev.google.ytvplayer.R
import dev.google.ytvplayer.core.ConfigStore
import dev.google.ytvplayer.databinding.FragmentHomeBinding
import androidx.fragment.app.Fragment

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null at those
     * times.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnPlay.setOnClickListener {
            findNavController().navigate(R.id.action_home_to_playlist)
        }

        setupBanner()
    }

    private fun setupBanner() {
        if (binding.bannerContainer == null) return

        // If there is no config or no ad section, no banner is shown.
        val ad = ConfigStore.getConfig()?.ad ?: return

        // Example: adType 2 with a non-blank AdMob banner id shows an AdMob banner. adType 1 needs
        // a non-blank StartApp app id, although that id is not passed on to the banner.
        when (ad.adType) {
            0 -> return
            1 -> {
                val startId = ad.startApp?.appId?.takeIf { it.isNotBlank() }
                if (startId != null) showStartAppBanner()
            }
            2 -> {
                val admobId = ad.adMob?.banner?.takeIf { it.isNotBlank() }
                if (admobId != null) showAdMobBanner(admobId)
            }
            else -> {
                // Any other ad type falls back to the AdMob banner
                val admobId = ad.adMob?.banner?.takeIf { it.isNotBlank() }
                if (admobId != null) showAdMobBanner(admobId)
            }
        }
    }

    private fun showAdMobBanner(bannerId: String) {
        val adView = AdView(requireContext()).apply {
            // The banner stays hidden until the listener reports a loaded ad, so a pending or
            // failed load takes no space in the container.
            visibility = View.GONE
            adUnitId = bannerId
            setAdSize(AdSize.BANNER)
            adListener = object : AdListener() {
                override fun onAdLoaded() { visibility = View.VISIBLE }
                override fun onAdFailedToLoad(error: LoadAdError) { visibility = View.GONE }
            }
            loadAd(AdRequest.Builder().build())
        }
        binding.bannerContainer.addView(adView)
    }

    private fun showStartAppBanner() {
        // Any failure while building or adding the StartApp banner is logged rather than thrown.
        runCatching {
            binding.bannerContainer.addView(Banner(requireContext()))
        }.onFailure { e ->
            AppLog.e("HomeFragment StartApp banner failed", e)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared here so the fragment does not hold on to the destroyed view hierarchy.
        _binding = null
    }
}
