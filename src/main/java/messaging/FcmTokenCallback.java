/*
 * Declares the two outcomes a token fetch can report.
 */
package messaging;

/**
 * Receives the outcome of AppServices.fetchFcmToken: exactly one method is called per fetch.
 */
public interface FcmTokenCallback {
    void onTokenFailed();

    void onTokenReceived(String token);
}
