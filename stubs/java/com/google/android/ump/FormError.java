// Stand-in for the Google User Messaging Platform (consent) SDK (not served): consent needs no form and ads may be requested.
package com.google.android.ump;

public class FormError {
    private final int code;
    private final String message;

    public FormError(int code, String message) { this.code = code; this.message = message; }

    public int getErrorCode() { return code; }
    public String getMessage() { return message; }
}
