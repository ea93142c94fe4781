package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.util.ArrayList;
import java.util.List;

/**
 * Server response carrying a message, a status, an isDefault flag and the updated PangoUser.
 */
public class DeleteCCResult implements Parseable<DeleteCCResult>
{
    public String message;
    public int status;
    public boolean isDefault;
    public PangoUser userInfo;

    /**
     * Here we declare the method that will parse the JSON returned from the
     * server
     *
     * @param json A JSON response from the server
     * @return A parsed list of <type>T<type> || null on failure
     */
    @Override
    public List<DeleteCCResult> parse(final String json)
    {
        // Shared Gson lock. Any failure below returns null.
        synchronized (PangoApplication.gson)
        {
            try
            {

                // A bare object is wrapped so that the array type still applies, for example
                // {"status":1} becomes [{"status":1}]. A null json throws and returns null.
                String newJson = json;

                // A single object is wrapped into an array
                if (!json.startsWith("["))
                    newJson = "[" + json + "]";

                return PangoApplication.gson.fromJson(newJson, new TypeToken<ArrayList<DeleteCCResult>>()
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
        return "DeleteCCResult{" +
                "message='" + message + '\'' +
                ", status=" + status +
                ", isDefault=" + isDefault +
                ", userInfo=" + userInfo +
                '}';
    }
}
