/*
 * Robolectric tests for the CloudXNativeAdView component, which is created, updated, given
 * commands and dropped through the host's view manager calls as React Native would. Every test
 * starts with an initialized SDK, so load failures here come from props, not from a missing
 * initialize. View events are filtered by view tag because several views share one host, while
 * module events such as OnNativeAdClickedEvent are read through rn.eventNames. The private fields
 * attachedLoader and loadedCycleAd are read by reflection to check what the props reached.
 */
package com.melberex

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ViewGroupManager
import com.renvedor.host.ReactNativePart
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXNativeAdLoader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15 to 18: the component CloudXNativeAdView as React Native drives it, through CloudXPackage. */
@RunWith(RobolectricTestRunner::class)
class CloudXNativeAdViewTest {
  private lateinit var rn: ReactNativePart
  private lateinit var cloudX: CloudXModule
  private val name = CloudXNativeAdViewManagerImpl.NAME

  @Before
  fun setUp() {
    CloudX.initialized = false
    rn = ReactNativePart(listOf(CloudXPackage()))
    cloudX = rn.module()
    // Initialize runs for every test, and its promise is not checked.
    cloudX.initialize("app-key", "user-1", rn.promise("initialize"))
    rn.idle()
  }

  /**
   * The tests read view events straight after createView, with no idle step in between.
   */
  private fun adView(tag: Int, props: Map<String, Any?>): CloudXNativeAdView = rn.createView(name, tag, props)

  private fun viewEvents(tag: Int) = rn.events.filter { it.viewTag == tag }

  private fun viewEventNames(tag: Int) = viewEvents(tag).map { it.name }

  /**
   * Takes the last event of that name, so the newest payload is the one checked.
   */
  private fun viewPayload(tag: Int, event: String) = viewEvents(tag).last { it.name == event }.payload as ReadableMap

  /**
   * Reads the private attachedLoader by reflection, and the cast fails the test when the view has
   * no loader.
   */
  private fun loaderOf(view: CloudXNativeAdView) =
    CloudXNativeAdView::class.java.getDeclaredField("attachedLoader").apply { isAccessible = true }.get(view) as CloudXNativeAdLoader

  /**
   * Builds the entry list that CloudXExtraParameters.entryArrayToMap reads: maps with key and
   * value.
   */
  private fun entries(vararg pairs: Pair<String, Any?>) =
    JavaOnlyArray.from(pairs.map { JavaOnlyMap.of("key", it.first, "value", it.second) })

  /**
   * Returns null when no template or asset title is bound, which the clearing checks rely on.
   */
  private fun titleOf(view: View) = view.findViewById<TextView>(R.id.cloudx_rn_native_title)

  /**
   * Finds the single view manager registered under the component name, cast so its child methods
   * can be called.
   */
  @Suppress("UNCHECKED_CAST")
  private val manager get() = rn.viewManagers.single { it.name == name } as ViewGroupManager<CloudXNativeAdView>

  @Test
  fun templateRenderLoadsAndDisplaysWithTheProps() {
    val view = adView(
      3,
      mapOf(
        "adUnitId" to "native-1", "templateName" to "small_template", "placement" to "feed", "customData" to "cd",
        "disableVideoFullScreen" to true, "startVideoUnmuted" to true, "hideVideoMediaControls" to true,
        "extraParameters" to entries("floor" to "0.2"), "localExtraParameters" to entries("slot" to 2.0),
      ),
    )

    // Template rendering loads and displays without any render command, and the events come in
    // this order.
    assertEquals(listOf("onAdLoadedEvent", "onAdDisplayedEvent", "onAdRevenuePaidEvent"), viewEventNames(3))
    val loaded = viewPayload(3, "onAdLoadedEvent")
    assertEquals("native-1", loaded.getString("adUnitId"))
    assertEquals("feed", loaded.getString("placement"))
    // adValues arrive as a JSON string holding the extra parameters plus customData.
    assertEquals(JSONObject(mapOf("floor" to "0.2", "customData" to "cd")).toString(), loaded.getString("adValuesJson"))
    assertEquals("Test ad for native-1", JSONObject(loaded.getString("nativeAdJson")!!).getString("title"))

    assertEquals("Test ad for native-1", titleOf(view)!!.text)
    // The small template puts a 48 dp media square in its row.
    val media = view.findViewById<View>(R.id.cloudx_rn_native_media)!!
    assertEquals((48 * view.resources.displayMetrics.density).toInt(), media.layoutParams.width)
    val ad = CloudXNativeAdView::class.java.getDeclaredField("loadedCycleAd").apply { isAccessible = true }.get(view) as CloudXAd
    // The media slot holds the ad's own media view, the same object.
    assertSame(ad.nativeAd!!.mediaView, (media as ViewGroup).getChildAt(0))
    val loader = loaderOf(view)
    // disableVideoFullScreen maps to videoFullScreenDisabled, and hideVideoMediaControls maps to
    // videoMediaControlsHidden.
    assertTrue(loader.videoFullScreenDisabled && loader.startVideoUnmuted && loader.videoMediaControlsHidden)
    // Local extra parameters stay on the loader with the Double 2.0 and are absent from
    // adValuesJson.
    assertEquals(mapOf("slot" to 2.0), loader.localExtraParameters)

    // Clicking a bound asset view sends onAdClickedEvent.
    titleOf(view)!!.performClick()
    assertEquals("onAdClickedEvent", viewEventNames(3).last())
  }

  @Test
  fun anUnknownTemplateNameGivesTheMediumTemplate() {
    // large_template is not a known name, so the medium layout is used, with full-width media 160
    // dp high.
    val view = adView(5, mapOf("adUnitId" to "native-1", "templateName" to "large_template"))

    val media = view.findViewById<View>(R.id.cloudx_rn_native_media)!!
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, media.layoutParams.width)
    assertEquals((160 * view.resources.displayMetrics.density).toInt(), media.layoutParams.height)
  }

  @Test
  fun aFailedLoadIsReported() {
    // A blank ad unit fails the load with code 200, which the view event carries as a Double.
    adView(7, mapOf("adUnitId" to " "))

    assertEquals(listOf("onAdLoadFailedEvent"), viewEventNames(7))
    assertEquals(200.0, viewPayload(7, "onAdLoadFailedEvent").getDouble("code"), 0.0)
  }

  @Test
  fun manualRenderUsesTheAssetViews() {
    val view = adView(9, mapOf("adUnitId" to "native-2", "manualRender" to true))
    // With manual render the ad loads but is not displayed until renderNativeAd.
    assertEquals(listOf("onAdLoadedEvent"), viewEventNames(9))

    // These React children with ids 11 and 13 are given asset roles by id.
    val title = TextView(rn.activity).apply { id = 11 }
    val mediaContainer = FrameLayout(rn.activity).apply { id = 13 }
    manager.addView(view, title, 0)
    manager.addView(view, mediaContainer, 1)
    rn.command(name, view, "updateAssetView", 11, "TitleView")
    rn.command(name, view, "updateAssetView", 13, "MediaView")
    // Assigning the media role puts the ad's media view into the container at once.
    assertEquals(1, mediaContainer.childCount)

    rn.command(name, view, "renderNativeAd")
    // In manual render, revenue paid comes before displayed, the reverse of template rendering.
    assertEquals(listOf("onAdLoadedEvent", "onAdRevenuePaidEvent", "onAdDisplayedEvent"), viewEventNames(9))
    title.performClick()
    assertEquals("onAdClickedEvent", viewEventNames(9).last())
  }

  @Test
  fun renderBeforeALoadFails() {
    // The props have no adUnitId, so nothing is loaded.
    val view = adView(15, mapOf("manualRender" to true))
    rn.command(name, view, "renderNativeAd")

    assertEquals(listOf("onAdDisplayFailedEvent"), viewEventNames(15))
    // Rendering before any load fails with code 501.
    assertEquals(501.0, viewPayload(15, "onAdDisplayFailedEvent").getDouble("code"), 0.0)
  }

  @Test
  fun aPreloadedAdIsShownByIdAndRefusedInASecondView() {
    val loaded = rn.promise("loadNativeAd")
    // The ad is preloaded through the module and then shown by id in a view.
    cloudX.loadNativeAd("native-3", JavaOnlyMap(), loaded)
    rn.idle()
    val nativeAdId = (loaded.value as ReadableMap).getString("nativeAdId")!!

    val first = adView(17, mapOf("nativeAdId" to nativeAdId))
    // A preloaded ad shows without a load event on the view, while its revenue and clicks go out
    // as module events carrying nativeAdId.
    assertEquals(listOf("onAdDisplayedEvent"), viewEventNames(17))
    assertEquals("Test ad for native-3", titleOf(first)!!.text)
    assertTrue("OnNativeAdRevenuePaid" in rn.eventNames())
    titleOf(first)!!.performClick()
    assertEquals("OnNativeAdClickedEvent", rn.eventNames().last())
    assertEquals(nativeAdId, rn.payloadOf("OnNativeAdClickedEvent").getString("nativeAdId"))

    // A second view with the same id is refused with code 401.
    adView(19, mapOf("nativeAdId" to nativeAdId))
    assertEquals(listOf("onAdDisplayFailedEvent"), viewEventNames(19))
    assertEquals(401.0, viewPayload(19, "onAdDisplayFailedEvent").getDouble("code"), 0.0)

    // Destroying the ad clears the view that shows it.
    cloudX.destroyNativeAd(nativeAdId)
    rn.idle()
    // The first view gets binding cleared and then display failed, and its template is removed.
    assertEquals(listOf("onAdDisplayedEvent", "onAdBindingClearedEvent", "onAdDisplayFailedEvent"), viewEventNames(17))
    assertNull(titleOf(first))
  }

  @Test
  fun destroyAdAndLoadAdCommands() {
    val view = adView(21, mapOf("adUnitId" to "native-4"))
    // destroyAd removes the rendered template.
    rn.command(name, view, "destroyAd")
    assertNull(titleOf(view))

    // loadAd loads and displays again, so onAdDisplayedEvent now appears twice.
    rn.command(name, view, "loadAd")
    assertEquals("Test ad for native-4", titleOf(view)!!.text)
    assertEquals(2, viewEventNames(21).count { it == "onAdDisplayedEvent" })
  }

  @Test
  fun anAdUnitIdThatArrivesAfterTheAttachLoadsAnAd() {
    val view = adView(27, mapOf("templateName" to "small_template"))
    // adUnitId comes in a later props update, and the view loads as soon as it has one.
    rn.updateProps(name, view, mapOf("adUnitId" to "native-6"))

    assertEquals("Test ad for native-6", titleOf(view)!!.text)
  }

  @Test
  fun aPreloadedAdViewDestroysTheLoaderItsPropsMade() {
    // An unknown nativeAdId sits alongside an adUnitId, and the props still build a loader.
    val view = adView(29, mapOf("nativeAdId" to "unknown", "adUnitId" to "native-7"))
    rn.updateProps(name, view, mapOf("placement" to "feed"))
    val loader = loaderOf(view)
    // Dropping the view also destroys that loader.
    rn.dropView(name, view)

    assertTrue(loader.destroyed)
  }

  @Test
  fun removedExtraParameterKeysAreSetToNull() {
    val view = adView(23, mapOf("adUnitId" to "native-5", "extraParameters" to entries("a" to "1", "b" to "2")))
    // b becomes 3 and a is no longer in the loader's parameters. A null localExtraParameters is
    // accepted.
    rn.updateProps(name, view, mapOf("extraParameters" to entries("b" to "3"), "localExtraParameters" to null))

    assertEquals(mapOf("b" to "3"), loaderOf(view).extraParameters)
    // An entry without a string key is skipped.
    rn.updateProps(name, view, mapOf("extraParameters" to JavaOnlyArray.of(JavaOnlyMap.of("value", "x"), "not an entry")))
    // One entry has no key and the other is not a map, so both are skipped and the map is empty.
    assertTrue(loaderOf(view).extraParameters.isEmpty())
  }

  @Test
  fun reactChildrenAreAddedCountedAndRemoved() {
    val view = adView(25, mapOf("manualRender" to true))
    val first = View(rn.activity)
    val second = View(rn.activity)
    manager.addView(view, first, 0)
    // Index 5 is past the end, yet the child still lands second.
    manager.addView(view, second, 5)

    assertEquals(2, manager.getChildCount(view))
    assertSame(second, manager.getChildAt(view, 1))
    manager.removeViewAt(view, 0)
    assertSame(second, manager.getChildAt(view, 0))
    // The removed child is detached from the component view.
    assertNull(first.parent)
    manager.removeAllViews(view)
    assertEquals(0, manager.getChildCount(view))
    // removeAllViews detaches the remaining child from the component view.
    assertFalse(second.parent === view)
  }
}
