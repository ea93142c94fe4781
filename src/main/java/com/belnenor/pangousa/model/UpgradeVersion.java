/*
 * Reads a single JSON object that carries a new authentication mode and value, and returns it
 * inside a one-element list to meet the Parseable list contract.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.util.ArrayList;
import java.util.List;

public class UpgradeVersion implements Parseable<UpgradeVersion>{
     //capturamos los datos para la nueva versión.
     public int newAuthenticationMode;
     public String newAuthenticationValue;

     @Override
     public List<UpgradeVersion> parse(String source) {
          List<UpgradeVersion> upgradeVersions = new ArrayList<>();
         synchronized (PangoApplication.gson)
         {
             try
             {
                 // Deserializes straight to this class with no array wrapping, so an array payload
                 // throws. The catch then returns null rather than the list created before the
                 // lock.
                 UpgradeVersion results = PangoApplication.gson.fromJson(source, UpgradeVersion.class);
                 upgradeVersions.add(results);
             }catch (Exception excp)
             {
                 excp.printStackTrace();
                 return null;
             }
             return upgradeVersions;
         }
     }
}
