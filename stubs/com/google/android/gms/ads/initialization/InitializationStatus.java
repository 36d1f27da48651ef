// Stand-in for the Google Mobile Ads SDK's InitializationStatus: carries nothing.
package com.google.android.gms.ads.initialization;

/**
 * Unlike the SDK's, this has no getAdapterStatusMap.
 */
public interface InitializationStatus {
}
