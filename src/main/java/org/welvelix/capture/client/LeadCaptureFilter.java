/*
 * Holds every non-exempt request on a registration page until the static unlocked flag is set.
 * While the flag is false, requests other than unlock pages and static assets are forwarded to the
 * registration JSP, and the first URL seen is kept in calledUrl. The flag is set to true here when
 * no internet connection is detected, and is also written by the initializer.
 */
package org.welvelix.capture.client;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.welvelix.capture.common.Utils;

public class LeadCaptureFilter implements Filter {

  /**
   * Static, so it is shared by every filter instance and request thread; once true, all requests
   * go straight down the chain.
   */
  public static boolean unlocked = false;

  /**
   * Kept across requests from the first locked request onward; replaced with "./" unless it
   * contains "private" or "public".
   */
  public static String calledUrl = null;

  public void init(FilterConfig config) throws ServletException
  {
  }

  public void doFilter(ServletRequest request,
                       ServletResponse response,
                       FilterChain chain) throws IOException, ServletException {
    if (!unlocked && !isLeadCaptureRequest(((HttpServletRequest) request).getRequestURI()))
    {
      // Being offline unlocks the filter for the rest of the process, not just this request.
      if (!Utils.isConnectedToInternet())
      {
        unlocked = true;
        chain.doFilter(request, response);
        return;
      }
      HttpServletRequest httpRequest = (HttpServletRequest) request;
      if (calledUrl == null || calledUrl.equals(""))
      {
        calledUrl = httpRequest.getRequestURL().toString();
      }
      if (!calledUrl.contains("private") && !calledUrl.contains("public"))
      {
        calledUrl = "./";
      }
      // A forward keeps the browser's address unchanged while the registration page is served.
      RequestDispatcher dispatcher = request.getRequestDispatcher("/Capture/registration.jsp");
      dispatcher.forward(request, response);
    }
    else
    {
      chain.doFilter(request, response);
    }
  }

  // Requests for the unlock page, the unlock servlet and static resources pass through unfiltered
  private boolean isLeadCaptureRequest(String url) {
    // Matching is by substring anywhere in the URI, so for example "/app/data.json" also matches
    // ".js" and passes through.
    return (url.contains("unlock.jsp") ||
            url.contains("UnlockServlet") ||
            url.contains(".gif")  ||
            url.contains(".jpg")  ||
            url.contains(".png")  ||
            url.contains(".js")   ||
            url.contains(".css"));
  }

  public void destroy() {
  }

}
