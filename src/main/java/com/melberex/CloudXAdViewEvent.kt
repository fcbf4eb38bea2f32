/*
 * Carries one native ad view event to React Native's dispatcher. The caller chooses the name and
 * the payload, and both are handed back unchanged when the dispatcher asks for them.
 */
package com.melberex

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * An event of CloudXNativeAdView: the payload, under the event's own name.
 */
class CloudXAdViewEvent(
  surfaceId: Int,
  viewTag: Int,
  private val eventName: String,
  private val payload: WritableMap
) : Event<CloudXAdViewEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = eventName

  override fun getEventData(): WritableMap = payload
}
