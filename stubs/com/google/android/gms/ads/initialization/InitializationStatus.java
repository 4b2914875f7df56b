// Stand-in for the Google Mobile Ads SDK: what MobileAds.initialize hands its listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
