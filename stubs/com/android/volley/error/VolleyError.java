// Stand-in for VolleyPlus's VolleyError: a failed request (non-2xx status or I/O failure).
package com.android.volley.error;

public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
