// Stand-in for Google's Mobile Ads SDK LoadAdError: the type MainActivity's load callback names.
package com.google.android.gms.ads;

public class LoadAdError {
}
