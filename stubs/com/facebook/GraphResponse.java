// Stand-in for the Facebook SDK's GraphResponse: carries only the error, null on success.
package com.facebook;

/**
 * Only the error; the SDK's also carries the returned JSON.
 */
public class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
