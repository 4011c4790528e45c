// Stand-in for the legacy AdMob SDK's ad type (banner or interstitial).
package com.google.ads;

public interface Ad
{
}
