// Stand-in for the portal: at start-up builds LeadCaptureInitializer from the context
// params and starts it, as the portal's container does; serves the portal's pages as one line.
package org.welvelix.stubs;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvelix.capture.client.LeadCaptureInitializer;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;

public class PortalStarter extends HttpServlet implements ServletContextListener {

  private static final long serialVersionUID = 1L;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext context = event.getServletContext();
    InitParams params = new InitParams();
    for (String name : Collections.list(context.getInitParameterNames())) {
      params.put(name, new ValueParam(context.getInitParameter(name)));
    }
    new LeadCaptureInitializer(params).start();
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setContentType("text/plain");
    response.getWriter().println("Portal page " + request.getRequestURI());
  }
}
