package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the ACH deletion request.<br/>
 * The parameters that are needed to be revieved as server response are
 * declared as attributes in this class.
 */

public class DeleteACHResponse implements Parseable<DeleteACHResponse>
{

    // Returns the status, the message and the wallet info
    public String message;
    /**
     * The status code and message come back together with the updated wallet info.
     */
    public int status;
    public WalletInfo walletInfo;

    /**
     * Here we declare the method that will parse the JSON returned from the
     * server
     *
     * @param json A JSON response from the server
     * @return A parsed list of <type>T<type> || null on failure
     */
    @Override
    public List<DeleteACHResponse> parse(final String json)
    {
        // Shared Gson lock. Any failure below returns null.
        synchronized (PangoApplication.gson)
        {
            try
            {

                // A bare object is wrapped so that the array type token still applies, for example
                // {"status":1} becomes [{"status":1}]. A null json throws and returns null.
                String newJson = json;

                // A single object is wrapped into an array
                if (!json.startsWith("["))
                    newJson = "[" + json + "]";

                // The result is a list even for a single response, so callers read the first
                // element.
                return PangoApplication.gson.fromJson(newJson, new TypeToken<ArrayList<DeleteACHResponse>>()
                {
                }.getType());

            }
            catch (final Exception e)
            {
                e.printStackTrace();
                return null;
            }

        }
    }

     /*
             * (non-Javadoc)
             *
             * @see java.lang.Object#toString()
             */

    @Override
    public String toString()
    {
        return "DeleteACHResponse{" +
                "message='" + message + '\'' +
                ", status=" + status +
                ", walletInfo=" + walletInfo +
                '}';
    }
}
