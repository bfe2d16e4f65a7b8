/*
 * Error response shape: an array of code and message pairs, which may be null.
 */
package ro.solsabex.virginradio.network.response;

public class BasicMessageResponse {
    public ErrorMessage[] errors;

    public static class ErrorMessage {
        public String code;
        public String message;
    }
}
