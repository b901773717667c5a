/*
 * Checks a posted hash against a modified MD5 of Utils.KEY_CONTENT and stores the result in the
 * static LeadCaptureFilter.unlocked flag. On a match it saves the hash, sets a cookie and
 * redirects to LeadCaptureFilter.calledUrl; otherwise it redirects to the unlock page.
 */
package org.welvelix.capture.client;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvelix.capture.common.Utils;

/**
 * Servlet to handle grant or not grant actions from UI
 */
public class UnlockServlet extends HttpServlet {

  private static final long serialVersionUID = -4806814673109318163L;

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      String hashMD5Added = request.getParameter("hashMD5");
      // The static flag is shared by every request, so a missing or wrong hash relocks everyone.
      LeadCaptureFilter.unlocked = hashMD5Added != null
          && hashMD5Added.equals(Utils.getModifiedMD5Code(Utils.KEY_CONTENT.getBytes()));
      if (LeadCaptureFilter.unlocked) {
        Utils.writeHashCode(hashMD5Added);
        Cookie cookie = new Cookie("exo-lcf", "true");
        // Path "/" sends the cookie with requests to every path on the host.
        cookie.setPath("/");
        response.addCookie(cookie);
        response.sendRedirect(LeadCaptureFilter.calledUrl);
        // Without this return, a second redirect would be attempted on an already committed
        // response.
        return;
      } 
      response.sendRedirect("/capture/Validation/unlock.jsp");
    } catch (Exception e) {
      // Failures are only printed, and no redirect is sent.
      e.printStackTrace();
    } 
  }
}
