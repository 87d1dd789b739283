/*
 * Stand-in for the ad service's banner view, which can't be had here: the app only keeps a field
 * of this type and shows no ads.
 */
package com.google.android.gms.ads;

/**
 * Unlike the real AdView, this is not a View.
 */
public class AdView {
}
