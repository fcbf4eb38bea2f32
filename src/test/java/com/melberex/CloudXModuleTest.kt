/*
 * Robolectric tests that drive CloudXModule as JavaScript would, through a ReactNativePart host
 * built from CloudXPackage. They then check the SDK's shared state, the emitted events, promise
 * results and the views placed in the activity. Each test resets CloudX.initialized and builds a
 * fresh host, so no test depends on another test's initialize. Most calls are followed by
 * rn.idle() so that posted work has run before the assertions look. Helpers find the ad view in
 * the window and convert dp to pixels with the activity's density.
 */
package com.melberex

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.renvedor.host.ReactNativePart
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXLogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 1 to 14: the module "CloudX" as JavaScript calls it, through CloudXPackage. */
@RunWith(RobolectricTestRunner::class)
class CloudXModuleTest {
  private lateinit var rn: ReactNativePart
  private lateinit var cloudX: CloudXModule

  @Before
  fun setUp() {
    // CloudX.initialized is shared SDK state that outlives a test, so it is reset before the new
    // host is built.
    CloudX.initialized = false
    rn = ReactNativePart(listOf(CloudXPackage()))
    // The module is the instance the package created inside this host, so its impl is the one the
    // host's views use.
    cloudX = rn.module()
  }

  /**
   * Shared setup for tests that need a working SDK. Its promise is never checked here, because
   * initializeResolvesAndSetsTheUserFirst covers the result.
   */
  private fun initialize() {
    cloudX.initialize("app-key", "user-1", rn.promise("initialize"))
    rn.idle()
  }

  /**
   * Searches the decor view depth first and returns the first CloudXAdView, so tests with one ad
   * on screen need no id. The !! makes the test fail when no ad view is attached.
   */
  private fun adViewOnScreen(): CloudXAdView {
    fun find(view: View): CloudXAdView? = view as? CloudXAdView
      ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return find(rn.activity.window.decorView)!!
  }

  /**
   * A getter rather than a stored value, so it reads the current configuration each time.
   */
  private val density get() = rn.activity.resources.displayMetrics.density

  /**
   * Truncates toward zero. For example, 5 dp at density 1.5 gives 7.5, which becomes 7 px.
   */
  private fun dp(value: Int) = (value * density).toInt()

  @Test
  fun initializeResolvesAndSetsTheUserFirst() {
    // Checked before initialize, so the later true proves the call changed it.
    assertEquals(false, rn.resolved { cloudX.isInitialized(it) })
    val promise = rn.promise("initialize")
    cloudX.initialize("app-key", "user-1", promise)
    rn.idle()

    // initialize resolves a map, not a Boolean.
    val result = promise.value as ReadableMap
    assertTrue(result.getBoolean("success"))
    assertEquals("SDK initialized successfully", result.getString("message"))
    // The user id passed to initialize is what the SDK holds as its hashed user id.
    assertEquals("user-1", CloudX.hashedUserId)
    assertEquals(true, rn.resolved { cloudX.isInitialized(it) })
    // getVersion must resolve the value of SDK_VERSION.
    assertEquals("4.1.5", rn.resolved { cloudX.getVersion(it) })
  }

  @Test
  fun initializeWithABlankAppKeyRejectsWithTheErrorCodeName() {
    val promise = rn.promise("initialize")
    // A single space counts as a blank app key.
    cloudX.initialize(" ", "user-1", promise)
    rn.idle()

    // This rejection uses the error code's name, while loadNativeAd rejects with numeric codes
    // such as 100.
    assertEquals("NOT_INITIALIZED", promise.rejectionCode)
    assertEquals(false, rn.resolved { cloudX.isInitialized(it) })
  }

  @Test
  fun setMinLogLevelIgnoresCaseAndFallsBackToInfo() {
    cloudX.setMinLogLevel("DEBUG")
    assertEquals(CloudXLogLevel.DEBUG, CloudX.minLogLevel)
    cloudX.setMinLogLevel("verbose")
    assertEquals(CloudXLogLevel.VERBOSE, CloudX.minLogLevel)
    // An unknown name does not keep the previous VERBOSE level but resets the level to INFO.
    cloudX.setMinLogLevel("loud")
    assertEquals(CloudXLogLevel.INFO, CloudX.minLogLevel)
  }

  @Test
  fun isTabletFollowsTheSmallestWidth() {
    // The default test screen is not a tablet. setQualifiers then switches the smallest width to
    // 600 dp.
    assertEquals(false, rn.resolved { cloudX.isTablet(it) })
    RuntimeEnvironment.setQualifiers("sw600dp")
    assertEquals(true, rn.resolved { cloudX.isTablet(it) })
  }

  @Test
  fun privacyAndUserReachTheSdk() {
    cloudX.setHasUserConsent(true)
    cloudX.setDoNotSell(false)
    cloudX.setHashedUserID("hashed")
    assertEquals(true, CloudX.hasUserConsent)
    assertEquals(false, CloudX.doNotSell)
    assertEquals("hashed", CloudX.hashedUserId)

    // A null is passed through as null, clearing each flag rather than setting it to false.
    cloudX.setDoNotSell(null)
    cloudX.setHasUserConsent(null)
    assertNull(CloudX.doNotSell)
    assertNull(CloudX.hasUserConsent)
  }

  @Test
  fun keyValuesAreSetAndCleared() {
    // The two setters fill separate maps, and clearAllKeyValues below empties both of them.
    cloudX.setUserKeyValue("age", "30")
    cloudX.setAppKeyValue("build", "beta")
    assertEquals(mapOf("age" to "30"), CloudX.userKeyValues)
    assertEquals(mapOf("build" to "beta"), CloudX.appKeyValues)

    cloudX.clearAllKeyValues()
    assertTrue(CloudX.userKeyValues.isEmpty() && CloudX.appKeyValues.isEmpty())
  }

  @Test
  fun arbiterDropsMalformedBidsAndResolvesTheWinner() {
    // The string and the bids claiming 9, 8 and 7 are the malformed entries here. The expected
    // winner is the CLOUDX bid at 0.6, so none of those may be counted.
    val bids = JavaOnlyArray.of(
      "not a map",
      JavaOnlyMap.of("platform", "ADMOB", "revenue", 9.0),
      JavaOnlyMap.of("platform", "LEVELPLAY", "networkName", "ironsource", "revenue", 8.0),
      JavaOnlyMap.of("platform", "PUBMATIC", "partnerName", "pm"),
      JavaOnlyMap.of("platform", "cloudx", "ad", JavaOnlyMap.of("adUnitId", "u", "adFormat", "mrec", "revenue", 7.0)),
      JavaOnlyMap.of("platform", "PUBMATIC", "price", 0.4, "extras", JavaOnlyMap.of("deal", "d1")),
      JavaOnlyMap.of(
        "platform", "CLOUDX",
        "ad", JavaOnlyMap.of(
          "adUnitId", "unit", "adFormat", "banner", "networkName", "net", "revenue", 0.6,
          "adValues", JavaOnlyMap.of("creative", "c1", "count", 2.0, " ", "blank"),
        ),
      ),
      JavaOnlyMap.of("platform", "LevelPlay", "networkName", "lp", "revenue", 0.5, "precision", "BID"),
    )
    val result = rn.resolved { cloudX.arbiter(JavaOnlyMap.of("bids", bids), it) } as ReadableMap

    assertEquals("CLOUDX", result.getString("platform"))
    assertNotNull(result.getString("id"))
    assertNotNull(result.getString("bidId"))
    // Extras come from the winner's adValues, but only creative survives. The number 2.0 and the
    // value under the blank key are left out.
    assertEquals(mapOf("creative" to "c1"), result.getMap("extras")!!.toHashMap())

    // A request without bids still resolves instead of rejecting, with CLOUDX as platform, no
    // bidId and empty extras.
    val none = rn.resolved { cloudX.arbiter(JavaOnlyMap(), it) } as ReadableMap
    assertEquals("CLOUDX", none.getString("platform"))
    assertNull(none.getString("bidId"))
    assertTrue(none.getMap("extras")!!.toHashMap().isEmpty())
  }

  @Test
  fun bannerIsCreatedShownHiddenAndDestroyed() {
    initialize()
    // Extra parameters sent before the banner exists are buffered; a null removes a buffered key.
    cloudX.setBannerExtraParameters("banner", JavaOnlyMap.of("floor", "0.5", "dropped", "x"))
    cloudX.setBannerExtraParameters("banner", JavaOnlyMap.of("dropped", null))
    rn.idle()
    // A lowercase position name is accepted.
    cloudX.createBannerWithOffsets("banner", "top_left", 4.0, 6.0)
    rn.idle()

    // takeLast(2) checks only the last two events, loaded then revenue paid, so earlier events do
    // not matter.
    assertEquals(listOf("OnBannerAdLoadedEvent", "OnBannerAdRevenuePaid"), rn.eventNames().takeLast(2))
    val loaded = rn.payloadOf("OnBannerAdLoadedEvent")
    assertEquals("banner", loaded.getString("adUnitId"))
    assertEquals("BANNER", loaded.getString("adFormat"))
    // Only floor is left, because the null sent earlier removed dropped from the buffered
    // parameters.
    assertEquals(mapOf("floor" to "0.5"), loaded.getMap("adValues")!!.toHashMap())

    cloudX.showBanner("banner")
    rn.idle()
    val adView = adViewOnScreen()
    assertEquals(View.VISIBLE, adView.visibility)
    // Showing turns auto refresh on.
    assertTrue(adView.autoRefresh)
    val params = adView.layoutParams as RelativeLayout.LayoutParams
    // A phone banner is 320 by 50 dp.
    assertEquals(dp(320), params.width)
    assertEquals(dp(50), params.height)

    cloudX.setBannerBackgroundColor("banner", "#FF0000")
    // The unparsable color comes second and must not undo the red.
    cloudX.setBannerBackgroundColor("banner", "not a colour")
    rn.idle()
    assertEquals(Color.RED, (adView.background as ColorDrawable).color)

    cloudX.stopBannerAutoRefresh("banner")
    rn.idle()
    assertFalse(adView.autoRefresh)
    // Start and hide run in the same idle step, and hide wins, so auto refresh ends up off.
    cloudX.startBannerAutoRefresh("banner")
    cloudX.hideBanner("banner")
    rn.idle()
    assertEquals(View.GONE, adView.visibility)
    assertFalse(adView.autoRefresh)

    cloudX.destroyBanner("banner")
    rn.idle()
    // Destroy detaches the view from its wrapper.
    assertNull(adView.parent)
  }

  @Test
  fun bannerPlacementAndCustomDataGoWithTheRequest() {
    initialize()
    cloudX.setBannerPlacement("banner", "home")
    cloudX.setBannerCustomData("banner", "level-3")
    // Here the position is uppercase and there is only a horizontal offset of 4.
    cloudX.createBannerWithOffsets("banner", "TOP_LEFT", 4.0, 0.0)
    rn.idle()

    val loaded = rn.payloadOf("OnBannerAdLoadedEvent")
    assertEquals("home", loaded.getString("placement"))
    assertEquals("level-3", loaded.getMap("adValues")!!.getString("customData"))
    // The view the placement made takes the position and offsets of the create.
    cloudX.showBanner("banner")
    rn.idle()
    // TOP_LEFT becomes top and start gravity, and start follows the layout direction.
    assertEquals(Gravity.TOP or Gravity.START, (adViewOnScreen().parent as RelativeLayout).gravity)
    // On the left edge the 4 dp offset becomes a start margin.
    assertEquals(dp(4), (adViewOnScreen().layoutParams as RelativeLayout.LayoutParams).marginStart)
  }

  @Test
  fun aBannerBeforeInitializeFailsToLoad() {
    // This test never initializes, so the create cannot load.
    cloudX.createBanner("banner", "TOP_CENTER")
    rn.idle()

    val failed = rn.payloadOf("OnBannerAdLoadFailedEvent")
    assertEquals("banner", failed.getString("adUnitId"))
    // A banner load before initialize fails with code 100, the same number loadNativeAd rejects
    // with.
    assertEquals(100, failed.getInt("code"))
  }

  @Test
  fun mrecIsShownAt300x250WithTheMrecEvents() {
    initialize()
    cloudX.createMREC("mrec", "CENTERED")
    rn.idle()
    cloudX.showMREC("mrec")
    rn.idle()

    // The full list is compared here, so the load must emit exactly these two events, in this
    // order. MREC event names are spelled MRec.
    assertEquals(listOf("OnMRecAdLoadedEvent", "OnMRecAdRevenuePaid"), rn.eventNames())
    assertEquals("MREC", rn.payloadOf("OnMRecAdLoadedEvent").getString("adFormat"))
    val params = adViewOnScreen().layoutParams
    // An MREC is 300 by 250 dp.
    assertEquals(dp(300), params.width)
    assertEquals(dp(250), params.height)

    cloudX.hideMREC("mrec")
    rn.idle()
    assertEquals(View.GONE, adViewOnScreen().visibility)
    // destroyMREC is only expected not to throw.
    cloudX.destroyMREC("mrec")
    rn.idle()
  }

  @Test
  fun positionAdViewAppliesGravityMarginsAndTranslation() {
    initialize()
    // A show that comes before the view exists is replayed when it is created.
    cloudX.showMREC("mrec")
    // CENTERED centres both axes, so the offsets 10 and 20 become translations instead of margins.
    cloudX.createMRECWithOffsets("mrec", "CENTERED", 10.0, 20.0)
    rn.idle()
    val adView = adViewOnScreen()
    val wrapper = adView.parent as RelativeLayout
    val params = adView.layoutParams as RelativeLayout.LayoutParams
    assertEquals(Gravity.CENTER, wrapper.gravity)
    assertEquals(dp(10).toFloat(), adView.translationX)
    assertEquals(dp(20).toFloat(), adView.translationY)
    // The start and top margins stay zero while the view is translated.
    assertEquals(0, params.marginStart + params.topMargin)

    // The stored offsets stay; an edge takes them as margins and clears the translation.
    cloudX.updateMRECPosition("mrec", "bottom_right")
    rn.idle()
    assertEquals(Gravity.BOTTOM or Gravity.END, wrapper.gravity)
    // bottom_right keeps the stored 10 and 20 but turns them into end and bottom margins.
    assertEquals(dp(10), params.marginEnd)
    assertEquals(dp(20), params.bottomMargin)
    // The translation from the centred step is reset to zero.
    assertEquals(0f, adView.translationX)

    // A centred horizontal axis translates; the top edge takes a margin.
    cloudX.updateMRECPosition("mrec", "TOP_CENTER")
    rn.idle()
    // The new offsets 5 and 7 replace the stored 10 and 20.
    cloudX.updateMRECOffsets("mrec", 5.0, 7.0)
    rn.idle()
    assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, wrapper.gravity)
    // x stays a translation because the horizontal axis is centred, while y becomes a 7 dp top
    // margin.
    assertEquals(dp(5).toFloat(), adView.translationX)
    assertEquals(dp(7), params.topMargin)
    // The margins left from the bottom_right step are cleared.
    assertEquals(0, params.marginEnd + params.bottomMargin)
  }

  @Test
  fun aTabletBannerIs728x90() {
    // Set before initialize, so the banner is created on a tablet screen.
    RuntimeEnvironment.setQualifiers("sw600dp")
    initialize()
    cloudX.createBanner("banner", "TOP_LEFT")
    rn.idle()
    // Offsets updated after create but before show still apply, as a 3 dp start margin.
    cloudX.updateBannerOffsets("banner", 3.0, 0.0)
    cloudX.showBanner("banner")
    rn.idle()

    val params = adViewOnScreen().layoutParams as RelativeLayout.LayoutParams
    // On tablets the banner is 728 by 90 dp instead of 320 by 50.
    assertEquals(dp(728), params.width)
    assertEquals(dp(90), params.height)
    assertEquals(dp(3), params.marginStart)
  }

  @Test
  fun interstitialLoadsShowsOnceAndIsDestroyed() {
    initialize()
    // A Double floor is sent; it is later seen as the string "1.0".
    cloudX.setInterstitialExtraParameters("inter", JavaOnlyMap.of("floor", 1.0))
    cloudX.loadInterstitial("inter")
    rn.idle()
    assertEquals(true, rn.resolved { cloudX.isInterstitialReady("inter", it) })

    cloudX.showInterstitial("inter", "level_end", "cd")
    rn.idle()
    // One show emits displayed, revenue paid and hidden, after the earlier loaded event.
    assertEquals(
      listOf("OnInterstitialLoadedEvent", "OnInterstitialDisplayedEvent", "OnInterstitialAdRevenuePaid", "OnInterstitialHiddenEvent"),
      rn.eventNames(),
    )
    val displayed = rn.payloadOf("OnInterstitialDisplayedEvent")
    assertEquals("level_end", displayed.getString("placement"))
    // Extra parameters and custom data share adValues, both as strings.
    assertEquals(mapOf("floor" to "1.0", "customData" to "cd"), displayed.getMap("adValues")!!.toHashMap())
    // One show uses up the load.
    assertEquals(false, rn.resolved { cloudX.isInterstitialReady("inter", it) })

    cloudX.showInterstitial("inter", null, null)
    rn.idle()
    // Showing again without a new load fails with code 400.
    assertEquals(400, rn.payloadOf("OnInterstitialDisplayFailedEvent").getInt("code"))

    cloudX.loadInterstitial("inter")
    rn.idle()
    // Destroying after a fresh load leaves the ad not ready.
    cloudX.destroyInterstitial("inter")
    rn.idle()
    assertEquals(false, rn.resolved { cloudX.isInterstitialReady("inter", it) })
  }

  @Test
  fun aShowWithNoActivitySendsNothing() {
    // The host is destroyed first, so the later show has no activity to use.
    rn.context.onHostDestroy()
    initialize()
    cloudX.loadInterstitial("inter")
    rn.idle()
    cloudX.showInterstitial("inter", null, null)
    rn.idle()

    // Only the load event is emitted: the show sends neither a displayed nor a failure event.
    assertEquals(listOf("OnInterstitialLoadedEvent"), rn.eventNames())
  }

  @Test
  fun rewardedShowRewardsTheUser() {
    initialize()
    cloudX.setRewardedExtraParameters("rewarded", JavaOnlyMap.of("tier", "gold"))
    cloudX.loadRewarded("rewarded")
    rn.idle()
    assertEquals(true, rn.resolved { cloudX.isRewardedReady("rewarded", it) })
    cloudX.showRewarded("rewarded", "shop", null)
    rn.idle()

    // The reward comes after revenue paid and before hidden.
    assertEquals(
      listOf(
        "OnRewardedAdLoadedEvent", "OnRewardedAdDisplayedEvent", "OnRewardedAdRevenuePaid",
        "OnRewardedAdReceivedRewardEvent", "OnRewardedAdHiddenEvent",
      ),
      rn.eventNames(),
    )
    val reward = rn.payloadOf("OnRewardedAdReceivedRewardEvent")
    // The reward payload carries its label and amount along with the usual adFormat.
    assertEquals("coins", reward.getString("rewardLabel"))
    assertEquals(10, reward.getInt("rewardAmount"))
    assertEquals("REWARDED", reward.getString("adFormat"))
    cloudX.destroyRewarded("rewarded")
    rn.idle()
  }

  @Test
  fun appOpenLoadsShowsAndIsDestroyed() {
    initialize()
    // A Boolean extra parameter later appears as the string "true" in adValues.
    cloudX.setAppOpenExtraParameters("open", JavaOnlyMap.of("splash", true))
    cloudX.loadAppOpen("open")
    rn.idle()
    assertEquals(true, rn.resolved { cloudX.isAppOpenReady("open", it) })

    cloudX.showAppOpen("open", "launch", null)
    rn.idle()
    assertEquals(
      listOf("OnAppOpenLoadedEvent", "OnAppOpenDisplayedEvent", "OnAppOpenAdRevenuePaid", "OnAppOpenHiddenEvent"),
      rn.eventNames(),
    )
    assertEquals("true", rn.payloadOf("OnAppOpenDisplayedEvent").getMap("adValues")!!.getString("splash"))

    // Loading again and then destroying leaves nothing ready.
    cloudX.loadAppOpen("open")
    rn.idle()
    cloudX.destroyAppOpen("open")
    rn.idle()
    assertEquals(false, rn.resolved { cloudX.isAppOpenReady("open", it) })
  }

  @Test
  fun loadNativeAdResolvesTheAdAndDestroyNativeAdDropsIt() {
    initialize()
    val result = rn.resolved {
      // placement and customData go into adInfo, while startVideoUnmuted goes to the loader the
      // holder keeps.
      cloudX.loadNativeAd("native", JavaOnlyMap.of("placement", "feed", "customData", "c1", "startVideoUnmuted", true), it)
    } as ReadableMap

    val nativeAdId = result.getString("nativeAdId")!!
    val adInfo = result.getMap("adInfo")!!
    // The id is given twice, at the top level and inside adInfo.
    assertEquals(nativeAdId, adInfo.getString("nativeAdId"))
    assertEquals("feed", adInfo.getString("placement"))
    assertEquals("c1", adInfo.getMap("adValues")!!.getString("customData"))
    assertEquals("Test ad for native", adInfo.getMap("nativeAd")!!.getString("title"))
    // getHolder finds the ad by the resolved id, not by the ad unit.
    val holder = cloudX.getHolder(nativeAdId)!!
    assertTrue(holder.loader.startVideoUnmuted)
    // disableVideoFullScreen was not sent, so full-screen video stays allowed.
    assertFalse(holder.loader.videoFullScreenDisabled)

    // destroyNativeAd is passed the nativeAdId, not the ad unit id.
    cloudX.destroyNativeAd(nativeAdId)
    rn.idle()
    assertNull(cloudX.getHolder(nativeAdId))
    // The holder is both removed from the module and destroyed.
    assertTrue(holder.isDestroyed)
  }

  @Test
  fun loadNativeAdRejectsBeforeInitializeAndForABlankAdUnit() {
    val early = rn.promise("loadNativeAd")
    // Before initialize the rejection code is 100, sent as a string.
    cloudX.loadNativeAd("native", JavaOnlyMap(), early)
    rn.idle()
    assertEquals("100", early.rejectionCode)

    initialize()
    val blank = rn.promise("loadNativeAd")
    cloudX.loadNativeAd(" ", JavaOnlyMap(), blank)
    rn.idle()
    // A blank ad unit rejects with code 200.
    assertEquals("200", blank.rejectionCode)
  }

  @Test
  fun showMediationDebuggerResolvesFalseBeforeInitialize() {
    // Resolves false before initialize and true after it.
    assertEquals(false, rn.resolved { cloudX.showMediationDebugger(it) })
    initialize()
    assertEquals(true, rn.resolved { cloudX.showMediationDebugger(it) })
  }

  @Test
  fun constantsNameEveryEventTheSpecRequires() {
    // The spec requires the event names of CloudXAdEvents, less those of the ad view components.
    val expected = CloudXAdEvents::class.java.declaredFields
      .filter { it.type == String::class.java && !it.name.startsWith("ON_AD_VIEW") && !it.name.startsWith("ON_NATIVE_AD_VIEW") }
      .associate { it.name to it.get(null) }
    // With a fixed count, the test fails whenever a field is added or removed, even if the
    // constants change along with it.
    assertEquals(38, expected.size)
    // The constants must match exactly, field name to event name, with no extra keys.
    assertEquals(expected, cloudX.constants)
  }

  @Test
  fun reportRevenueDataIsAcceptedOnceInitialized() {
    val data = JavaOnlyMap.of("revenue", 0.02, "network", "net")
    // Revenue data is refused before initialize and accepted after it.
    assertEquals(false, rn.resolved { cloudX.reportRevenueData(data, it) })
    initialize()
    assertEquals(true, rn.resolved { cloudX.reportRevenueData(data, it) })

    // Neither reporting revenue nor these three calls may emit an event.
    cloudX.setVisualDebuggingEnabled(true)
    cloudX.addListener("OnBannerAdLoadedEvent")
    cloudX.removeListeners(1.0)
    assertTrue(rn.events.isEmpty())
  }
}
