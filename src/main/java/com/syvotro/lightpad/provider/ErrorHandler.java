/*
 * Translates cloud replies into the provider's integer result codes: 0 for success and a negative
 * code otherwise. mapResult handles a missing reply and logs the status and body. mapHttpStatus
 * switches on the status and reads the body only for 400 and 503, to pick a more specific code.
 */
package com.syvotro.lightpad.provider;

import android.util.Log;
import android.util.Pair;

import java.net.HttpURLConnection;

class ErrorHandler {
    static int mapHttpStatus(int status, String response) { // map an HTTP status and response body to a result code.
        int result;
        switch(status) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NO_CONTENT:
                result = 0;
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                result = -6;
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                // The body must equal this text exactly to give -16; any other 400 gives -7.
                if (response != null && response.equals("Failed to geocode location string")) {
                    result = -16;
                } else {
                    result = -7;
                }
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Log.e("ErrorHandler", "Error 401: " + response);
                // Both 401 and 404 map to -3; only 401 is also logged with its body at error
                // level.
                result = -3;
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                result = -4;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                result = -3;
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                result = -2;
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                // A 503 is decoded only when the body begins with this prefix; other 503 bodies
                // give -1.
                if (response != null && response.startsWith("{\"error\":\"Provisioning(")) {
                    int provisionDecodeResult;
                    try {
                        // The code follows the prefix and ends at the closing parenthesis.
                        String provisionCode = response.substring(23);
                        int codeEnd = provisionCode.indexOf(')');
                        if (codeEnd >= 0) {
                            provisionCode = provisionCode.substring(0, codeEnd);
                        }
                        provisionDecodeResult = Integer.parseInt(provisionCode);
                    } catch (NumberFormatException ex) {
                        PlumLog.error("ErrorHandler", "Unable to parse provision data: " + response, ex);
                        provisionDecodeResult = -1;
                    }
                    // Provisioning codes 1 to 4 map to -12 through -15 in order; anything else,
                    // including a parse failure, gives -1.
                    switch (provisionDecodeResult) {
                        case 1:
                            result = -12;
                            break;
                        case 2:
                            result = -13;
                            break;
                        case 3:
                            result = -14;
                            break;
                        case 4:
                            result = -15;
                            break;
                        default:
                            result = -1;
                            break;
                    }
                } else {
                    result = -1;
                }
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    static int mapResult(Pair<Integer, String> response) {
        int result;
        if (response != null) {
            Log.d("ErrorHandler", "Result Code: " + String.valueOf(response.first) + "  Content: " + response.second);
            result = mapHttpStatus(response.first, response.second);
        } else {
            // A null pair from sendCloud gives -5, and nothing is logged.
            result = -5;
        }
        return result;
    }
}
