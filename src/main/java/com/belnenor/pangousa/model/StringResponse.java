/*
 * Accepts either a JSON reply or plain text from the service. JSON objects and arrays go through
 * the shared Gson instance and a lone object is wrapped so a list comes back; anything else
 * becomes one response with status 0 and the text as its message.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply whose value is a single string: a JSON object with status and message, or a bare
 * (optionally quoted) string, which becomes the message.
 */
public class StringResponse implements Parseable<StringResponse> {

    private int status;
    private String message;

    public StringResponse() {
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "StringResponse{" +
                "status=" + status +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * Any failure, including a null source, returns null.
     */
    @Override
    public List<StringResponse> parse(String source) {
        synchronized (PangoApplication.gson) {
            try {
                // Trimming first keeps leading spaces or a trailing newline from hiding the
                // opening brace, bracket or quote.
                String trimmed = source.trim();
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    if (!trimmed.startsWith("["))
                        trimmed = "[" + trimmed + "]";
                    Type collectionType = new TypeToken<ArrayList<StringResponse>>(){}.getType();
                    return PangoApplication.gson.fromJson(trimmed, collectionType);
                }
                StringResponse response = new StringResponse();
                // A quoted value is decoded as a JSON string, so "\"done\"" gives done with its
                // escapes resolved; unquoted text such as OK is kept verbatim, and an empty source
                // gives an empty message.
                response.message = trimmed.startsWith("\"") ? PangoApplication.gson.fromJson(trimmed, String.class) : trimmed;
                List<StringResponse> list = new ArrayList<>();
                list.add(response);
                return list;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
