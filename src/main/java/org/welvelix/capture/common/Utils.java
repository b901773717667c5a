/*
 * Holds the lead-capture settings as static fields shared by the whole process, with helpers that
 * use them. The helpers check whether pingServerURL answers, store a key per product in an XML
 * properties file under the user's home, give MD5 hex digests of bytes or of a file, and resolve
 * relativeFilePath against a class's code location. The tests show LeadCaptureInitializer filling
 * these fields from its init params, so they must be set before any helper is called.
 */
package org.welvelix.capture.common;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Properties;

public class Utils {

  public static String productNameAndVersion;

  public static String leadCaptureServerURL;

  public static String pingServerURL;

  public static String relativeFilePath;

  public static final String KEY_CONTENT = "LeadCaptureUnlockKeyContent";

  public static boolean isConnectedToInternet() {
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(pingServerURL).openConnection();
      conn.setConnectTimeout(2000);
      conn.setReadTimeout(2000);
      // Any response code, even 404 or 500, counts as connected. Only an exception gives false,
      // such as a refused connection, a 2-second timeout or a bad URL.
      conn.getResponseCode();
      conn.disconnect();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // Stores the key under productNameAndVersion in the file that LeadCaptureInitializer reads
  public static void writeHashCode(String hashCode) throws Exception {
    Path file = Paths.get(System.getProperty("user.home"), "exoPropertiesFile.xml");
    Properties properties = new Properties();
    // Existing entries are loaded first so that keys stored for other products survive the
    // rewrite. Storing again for the same product replaces its key.
    if (Files.exists(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        properties.loadFromXML(in);
      }
    }
    // Properties rejects a null key, so productNameAndVersion must be set before this is called.
    properties.setProperty(productNameAndVersion, hashCode);
    try (OutputStream out = Files.newOutputStream(file)) {
      properties.storeToXML(out, null);
    }
  }

  public static String getModifiedMD5Code(byte[] bytes) throws Exception {
    byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
    // A signum of 1 keeps the number non-negative, and %032x restores leading zeros: a digest
    // whose first byte is 0x0f would otherwise print as 31 hex digits.
    return String.format("%032x", new BigInteger(1, digest));
  }

  public static String getMD5OfFile(String path) throws Exception {
    return getModifiedMD5Code(Files.readAllBytes(Paths.get(path)));
  }

  public static String getPortalFilePath(Class<?> clazz) throws Exception {
    File location = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
    return new File(location, relativeFilePath).getPath();
  }
}
