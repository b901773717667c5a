/*
 * Checks that LeadCaptureInitializer copies its init params into Utils, adding a trailing slash to
 * the server URL. It also checks that start() sets LeadCaptureFilter.unlocked only when the ping
 * fails. While the server answers, neither a missing key nor a wrong stored key unlocks.
 */
package org.welvelix.capture.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welvelix.capture.common.Utils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.stubs.LeadCaptureServer;

import com.sun.net.httpserver.HttpServer;

public class LeadCaptureInitializerTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  @Test
  public void startUnlocksOfflineAndKeepsLockedWithoutMatchingKey() throws Exception {
    // user.home is redirected so that writeHashCode and the initializer use an
    // exoPropertiesFile.xml in the temporary folder.
    System.setProperty("user.home", home.getRoot().getPath());
    // Port 0 lets the system pick a free port, which is read back from the server address.
    HttpServer server = LeadCaptureServer.start(0, home.newFile().toPath());
    String url = "http://localhost:" + server.getAddress().getPort();
    InitParams params = new InitParams();
    params.put("productNameAndVersion", new ValueParam("Portal 1.0"));
    params.put("leadCaptureServerURL", new ValueParam(url));
    params.put("pingServerURL", new ValueParam(url + "/ping"));
    params.put("relativeFilePath", new ValueParam("org/welvelix/capture/client/LeadCaptureInitializer.class"));
    LeadCaptureInitializer initializer = new LeadCaptureInitializer(params);
    assertEquals("Portal 1.0", Utils.productNameAndVersion);
    assertEquals(url + "/", Utils.leadCaptureServerURL);

    // unlocked is static and shared, so it is cleared before the first start() to make the
    // assertion depend on that call.
    LeadCaptureFilter.unlocked = false;
    initializer.start();
    assertFalse(LeadCaptureFilter.unlocked);
    Utils.writeHashCode("not the key");
    initializer.start();
    assertFalse(LeadCaptureFilter.unlocked);

    // Once the server is stopped the ping fails, and start() unlocks even though a wrong key is
    // still stored.
    server.stop(0);
    initializer.start();
    assertTrue(LeadCaptureFilter.unlocked);
  }
}
