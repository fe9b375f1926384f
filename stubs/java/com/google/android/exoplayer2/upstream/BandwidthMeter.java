/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.upstream.BandwidthMeter.
 * Only named by the app; android.media.MediaPlayer does its own loading.
 */
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
