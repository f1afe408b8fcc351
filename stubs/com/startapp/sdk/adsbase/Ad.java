// Stand-in for the Start.io SDK's ad: an ad network with no ad to give.
package com.startapp.sdk.adsbase;

public class Ad {
    public String getErrorMessage() { return "No fill"; }
}
