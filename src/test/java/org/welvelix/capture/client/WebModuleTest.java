/*
 * Runs the lead-capture stub server and an embedded Jetty serving src/main/webapp at /capture,
 * then drives the webapp over HTTP. Both run in the test's JVM, so the webapp shares the static
 * Utils settings and LeadCaptureFilter flags with the tests. @Before resets that state because
 * tests change it. The tests cover locked pages showing the registration form, a registration
 * saving the lead and the key, and a wrong unlock key leaving pages locked.
 */
package org.welvelix.capture.client;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welvelix.capture.common.Utils;
import org.welvelix.stubs.LeadCaptureServer;

import com.sun.net.httpserver.HttpServer;

public class WebModuleTest {

  @ClassRule
  public static TemporaryFolder home = new TemporaryFolder();

  private static HttpServer leadServer;
  private static Server jetty;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    // This must be set before Jetty starts the webapp so that the key file is written in the
    // temporary folder, where the registration test reads it.
    System.setProperty("user.home", home.getRoot().getPath());
    leadServer = LeadCaptureServer.start(0, home.getRoot().toPath().resolve("leads"));
    jetty = new Server(new InetSocketAddress("localhost", 0));
    // Adding annotation scanning before JettyWebXmlConfiguration lets annotated servlets and
    // filters in the webapp be deployed, not only those declared in web.xml.
    Configuration.ClassList.setServerDefault(jetty).addBefore(
        "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
    jetty.setHandler(new WebAppContext("src/main/webapp", "/capture"));
    jetty.start();
    // The connector was bound to port 0, so the real port is read back to build the base URL.
    base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/capture";
  }

  @AfterClass
  public static void stop() throws Exception {
    jetty.stop();
    leadServer.stop(0);
  }

  @Before
  public void reset() {
    // Points both URLs at the stub, overwriting what start-up and earlier tests set. The ping
    // therefore succeeds and pages stay locked unless a test changes pingServerURL.
    Utils.leadCaptureServerURL = "http://localhost:" + leadServer.getAddress().getPort() + "/";
    Utils.pingServerURL = Utils.leadCaptureServerURL + "ping";
    // The registration test unlocks, so the flag and the remembered URL are cleared to keep tests
    // independent.
    LeadCaptureFilter.unlocked = false;
    LeadCaptureFilter.calledUrl = null;
  }

  // Answers the status, the Location header and the body
  private String send(String path, String form) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
    // Redirects are not followed, so the 302 status and its Location header can be asserted. A
    // response without a Location header yields the text "null" in that place.
    conn.setInstanceFollowRedirects(false);
    if (form != null) {
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    // getInputStream throws on a status of 400 or above, so an error response fails the test
    // instead of being returned.
    try (InputStream in = conn.getInputStream()) {
      return conn.getResponseCode() + " " + conn.getHeaderField("Location") + " "
          + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void gateShowsRegistrationUntilOffline() throws Exception {
    assertTrue(send("/public/home", null).contains("action=\"/capture/LeadCaptureServlet\""));
    // While locked, this path still reaches the portal's page servlet rather than the form.
    assertTrue(send("/public/site.css", null).contains("Portal page /capture/public/site.css"));
    assertTrue(send("/Validation/unlock.jsp", null).contains("name=\"hashMD5\""));
    // Nothing listens on port 1, so the ping fails and the private page is served.
    Utils.pingServerURL = "http://localhost:1/";
    assertTrue(send("/private/home", null).contains("Portal page /capture/private/home"));
  }

  @Test
  public void registrationSavesLeadAndOpensFirstPage() throws Exception {
    // The page is visited first; the 302 below expects registration to send the browser back to
    // it.
    send("/public/home", null);
    // An empty email makes the stub answer with an error, which the servlet's answer must show.
    assertTrue(send("/LeadCaptureServlet", "name=Ann&email=").contains("Error"));
    assertTrue(send("/LeadCaptureServlet", "name=Ann&email=ann%40example.org")
        .startsWith("302 " + base + "/public/home "));
    // The saved lead carries the product name URL-encoded, with the space as "+".
    assertTrue(new String(Files.readAllBytes(home.getRoot().toPath().resolve("leads"))).contains("productNameAndVersion=Portal+1.0"));
    assertTrue(new String(Files.readAllBytes(home.getRoot().toPath().resolve("exoPropertiesFile.xml")))
        .contains("key=\"Portal 1.0\""));
    assertTrue(send("/public/home", null).contains("Portal page /capture/public/home"));
  }

  @Test
  public void wrongKeyKeepsPagesLocked() throws Exception {
    // An empty form and a wrong key both redirect back to the unlock page, and the public page
    // still shows the form.
    assertTrue(send("/UnlockServlet", "").startsWith("302 " + base + "/Validation/unlock.jsp "));
    assertTrue(send("/UnlockServlet", "hashMD5=wrong").startsWith("302 " + base + "/Validation/unlock.jsp "));
    assertTrue(send("/public/home", null).contains("LeadCaptureServlet"));
  }
}
