/*
 * Turns a failed Volley request, or an explicit type and message, into an error with an HTTP
 * status, a numeric server code and a message, and renders it as user-facing text. The Volley
 * constructor reads the status and the Error-Code and Error-Message response headers, and toString
 * chooses the text by the simple class name of the original error. Values the response lacks stay
 * at -1 or null.
 */
package com.belnenor.pangousa.model;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.net.URLDecoder;

/**
 * Error model class
 */
public class PangoServiceError {
    /**
     * -1 means no HTTP response was received or the value could not be read.
     */
    private int status = -1;
    private int errorCode = -1;
    private String errorMessage;
    private String errorType;

    public static final String VOLLEY_NETWORK_ERROR = "NetworkError";
    public static final String VOLLEY_TIMEOUT_ERROR = "TimeoutError";
    public static final String VOLLEY_CONNECTION_ERROR = "NoConnectionError";
    public static final String VOLLEY_SERVER_ERROR = "ServerError";
    public static final String VOLLEY_CUSTOM_ERROR = "CustomError";

    public PangoServiceError(VolleyError error) {
        if (error != null) {
            // The simple class name, such as TimeoutError, is what toString compares against the
            // constants below; VolleyError subclasses not listed there reach the default branch.
            errorType = error.getClass().getSimpleName();

            if (error.networkResponse != null) {
                try {
                    // Status is stored before the headers are read, so it survives a failure while
                    // reading or decoding them.
                    status = error.networkResponse.statusCode;
                    if (error.networkResponse.headers != null) {
                        String errorCodeValue = error.networkResponse.headers.get("Error-Code");
                        String errorMessageValue = error.networkResponse.headers.get("Error-Message");

                        if (errorCodeValue != null) {
                            try {
                                // A non-numeric header such as 12a is logged and leaves errorCode
                                // at -1.
                                errorCode = Integer.parseInt(errorCodeValue);
                            } catch (Exception e) {
                                BelnenorLogCat.v("Pango", e.toString());
                            }
                        }

                        if (errorMessageValue != null) {
                            // URL-decodes the header, so Card%20declined and Card+declined both
                            // become Card declined. A malformed escape throws, is caught below and
                            // leaves errorMessage null.
                            errorMessage = URLDecoder.decode(errorMessageValue, "UTF-8");
                        }
                    }
                } catch (Exception e) {
                    BelnenorLogCat.v("Pango", e.toString());
                }
            }
        }
    }

    /**
     * With this constructor, status and errorCode keep their -1 defaults.
     */
    public PangoServiceError(String errorType, String errorMessage) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        // An unknown (null) type falls through to the default description
        switch (errorType == null ? "" : errorType) {
        case VOLLEY_NETWORK_ERROR:
            return getMessage(R.string.network_error_msg);
        case VOLLEY_TIMEOUT_ERROR:
        // Volley's NoConnectionError extends NetworkError, but because the switch uses the simple
        // class name, it lands here rather than in the network case.
        case VOLLEY_CONNECTION_ERROR:
            return getMessage(R.string.connection_error);
        case VOLLEY_SERVER_ERROR:
            if (TextUtils.isEmpty(errorMessage)) {
                return getMessage(R.string.unknown_error);
            } else {
                return errorMessage;
            }
        case VOLLEY_CUSTOM_ERROR:
            // Returns null if no message was set.
            return errorMessage;
        default:
            // Any other type prints the raw fields for debugging.
            return "PangoServiceError{" +
                    "status=" + status +
                    ", errorCode=" + errorCode +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", errorType='" + errorType + '\'' +
                    '}';
        }
    }

    private String getMessage(int resId) {
        // Needs PangoApplication.application to be set before any message lookup.
        return PangoApplication.application.getString(resId);
    }
}
