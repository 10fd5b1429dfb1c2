/*
 * Stand-in for Google Mobile Ads' InitializationStatus (type only; nothing reads it).
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
