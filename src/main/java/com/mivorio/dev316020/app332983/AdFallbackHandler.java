package com.mivorio.dev316020.app332983;

/**
 * Stand-in for the ads (not rebuilt): only the type of BannerAdView's unused adView field.
 */
interface AdFallbackHandler {
}
