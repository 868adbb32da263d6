// Stand-in for VolleyPlus's AuthFailureError: thrown while building a request's headers or params.
package com.android.volley.error;

public class AuthFailureError extends VolleyError {

    public AuthFailureError(String message) {
        super(message);
    }
}
