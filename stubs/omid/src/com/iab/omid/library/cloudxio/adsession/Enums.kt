// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.cloudxio), which no
// registry serves. It keeps only the members the SDK calls and records state in memory; it measures nothing.
package com.iab.omid.library.cloudxio.adsession

/**
 * toString gives these names, not the OM SDK's camel-case strings.
 */
enum class CreativeType { DEFINED_BY_JAVASCRIPT, HTML_DISPLAY, NATIVE_DISPLAY, VIDEO, AUDIO }

enum class ImpressionType {
    DEFINED_BY_JAVASCRIPT, UNSPECIFIED, LOADED, BEGIN_TO_RENDER, ONE_PIXEL, VIEWABLE, AUDIBLE, OTHER
}

enum class Owner { NATIVE, JAVASCRIPT, NONE }

enum class ErrorType { GENERIC, VIDEO }

enum class FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }
