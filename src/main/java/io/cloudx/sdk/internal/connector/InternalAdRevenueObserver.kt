package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdRevenueListener

/**
 * Marker subtype of the public [CloudXAdRevenueListener] for internal ad-revenue observers.
 * It carries no extra callbacks.
 */
interface InternalAdRevenueObserver : CloudXAdRevenueListener
