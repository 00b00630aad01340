// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.cloudxio), which no
// registry serves. It keeps only the members the SDK calls and records state in memory; it measures nothing.
package com.iab.omid.library.cloudxio.adsession.media

/**
 * toString gives names, unlike the OM SDK's strings.
 */
enum class Position { PREROLL, MIDROLL, POSTROLL, STANDALONE }

enum class InteractionType { CLICK, INVITATION_ACCEPTED }

enum class PlayerState { MINIMIZED, COLLAPSED, NORMAL, EXPANDED, FULLSCREEN }
