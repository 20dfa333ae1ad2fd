// Stand-in for the Google User Messaging Platform (consent) SDK (not served): consent needs no form and ads may be requested.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }
}
