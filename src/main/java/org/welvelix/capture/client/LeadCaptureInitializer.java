/*
 * Copies container init parameters into static fields of Utils when constructed, then on start
 * decides whether LeadCaptureFilter is unlocked. start reads an XML properties file in the user's
 * home directory and picks a stored hash. It unlocks only if that hash equals the MD5 of the file
 * returned by getPortalFilePath for this class. The constructor must run first, because start
 * reads productNameAndVersion.
 */
package org.welvelix.capture.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.welvelix.capture.common.Utils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.picocontainer.Startable;

public class LeadCaptureInitializer implements Startable {

  public LeadCaptureInitializer(InitParams params)
  {
    // Each cast assumes the parameter is a ValueParam.
    Utils.productNameAndVersion = ((ValueParam)params.get("productNameAndVersion")).getValue();
    Utils.leadCaptureServerURL = ((ValueParam)params.get("leadCaptureServerURL")).getValue();
    if (Utils.leadCaptureServerURL != null && !Utils.leadCaptureServerURL.endsWith("/"))
    {
      Utils.leadCaptureServerURL += "/";
    }
    Utils.pingServerURL = ((ValueParam)params.get("pingServerURL")).getValue();
    Utils.relativeFilePath = ((ValueParam)params.get("relativeFilePath")).getValue();
  }

  @Override
  public void start()
  {
    try
    {
      // Offline start unlocks immediately, matching the filter's own offline check.
      if (!Utils.isConnectedToInternet())
      {
        LeadCaptureFilter.unlocked = true;
        return;
      }
      String userHome = System.getProperty("user.home");
      String filePath = userHome + "/exoPropertiesFile.xml";
      // Without the file, start returns and unlocked keeps its current value.
      if (!new File(filePath).exists()) return;
      Properties properties = new Properties();
      InputStream propertiesInputStream = new FileInputStream(filePath);
      properties.loadFromXML(propertiesInputStream);
      propertiesInputStream.close();
      String hashMD5Added = "";
      // Lookup order is "LeadCaptureKey", then the productNameAndVersion key, then the first key
      // the enumeration yields, which follows hash order rather than file order.
      if (!properties.containsKey("LeadCaptureKey"))
      {
        if (!properties.containsKey(Utils.productNameAndVersion))
        {
          Enumeration<Object> keys = properties.keys();
          if (keys.hasMoreElements())
          {
            hashMD5Added = properties.getProperty((String)keys.nextElement());
          }
        }
        else
        {
          hashMD5Added = properties.getProperty(Utils.productNameAndVersion);
        }
      }
      else
      {
        hashMD5Added = properties.getProperty("LeadCaptureKey");
      }
      // A missing or empty hash returns without changing unlocked.
      if (hashMD5Added == null || hashMD5Added.equals(""))
      {
        return;
      }
      // Plain assignment, so a mismatch sets the flag to false.
      LeadCaptureFilter.unlocked = hashMD5Added.equals(Utils
          .getMD5OfFile(Utils.getPortalFilePath(this.getClass())));
    }
    catch (Exception e)
    {
      // Any exception is only printed, and unlocked keeps whatever value it already had.
      e.printStackTrace();
    }
  }

  @Override
  public void stop()
  {
  }

}
