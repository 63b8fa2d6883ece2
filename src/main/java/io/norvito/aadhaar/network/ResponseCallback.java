/*
 * Callback through which request helpers return a response body or an error message.
 */
package io.norvito.aadhaar.network;

public interface ResponseCallback {
    void onSuccess(String response);

    void onError(String errorMessage);
}
