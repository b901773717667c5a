/*
 * Sends a submitted lead form to a remote save service and then lets the user continue. doPost
 * copies the request parameters, adds productNameAndVersion, form-encodes them and POSTs them to a
 * URL built from Utils.leadCaptureServerURL. A 200 reply without "Error" is passed to
 * Utils.writeHashCode, while a reply containing "Error" is stored in the session and the capture
 * page is shown again. In every other case it sets LeadCaptureFilter.unlocked and redirects to
 * LeadCaptureFilter.calledUrl, which is state shared with that filter.
 */
package org.welvelix.capture.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvelix.capture.common.Utils;

public class LeadCaptureServlet extends HttpServlet {

  private static final long serialVersionUID = -4806814673109318163L;

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    // Clears any error from an earlier attempt; getSession(true) creates the session so the later
    // getSession() call finds one.
    request.getSession(true).setAttribute("leadCaptureError", null);
    // Copied because the servlet API's parameter map cannot be modified, and the put below writes
    // to the copy.
    Map<String, String[]> requestParameters = new HashMap<String, String[]>(request.getParameterMap());

    HttpURLConnection conn = null;

    try {

      requestParameters.put("productNameAndVersion", new String[] { Utils.productNameAndVersion });
      // Build an application/x-www-form-urlencoded body from the first value of each parameter
      final StringBuffer rawData = new StringBuffer("");
      // Empty for the first pair so the body has no leading "&".
      String separator = "";
      for (Map.Entry<?, ?> entry : requestParameters.entrySet()) {
        rawData.append(separator);
        rawData.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"));
        rawData.append("=");
        // Only the first value of a repeated parameter is sent, so a=1&a=2 becomes a=1.
        if (entry.getValue() instanceof String[])
          rawData.append(URLEncoder.encode(String.valueOf(((String[]) entry.getValue())[0]), "UTF-8"));
        else
          rawData.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        separator = "&";
      }

      conn = (HttpURLConnection) new URL(Utils.leadCaptureServerURL + "rest/LeadCaptionService/save/").openConnection();
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

      OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
      osw.write(rawData.toString());
      osw.flush();
      osw.close();

      // A code other than 200 skips reading the body and falls through to the redirect.
      int responseCode = conn.getResponseCode();

      if (responseCode == HttpURLConnection.HTTP_OK) {
        StringBuffer inbuf = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line = null;
        while ((line = reader.readLine()) != null) {
          inbuf.append(line);
        }

        String data = new String(inbuf);

        // Any reply containing "Error" anywhere is treated as a failure message.
        if (!data.contains("Error")) {
          System.out.println("data = " + "Validation key = " + data);

          Utils.writeHashCode(data);
        } else {
          request.getSession().setAttribute("leadCaptureError", data);
          RequestDispatcher dispatcher = request.getRequestDispatcher("/AboutYou/capture.jsp");
          dispatcher.forward(request, response);
          // Returning stops the redirect below from running on the response the forward has
          // already written.
          return;
        }
      }

    } catch (Exception e) {
      // Failures are only logged, and the user is still redirected.
      e.printStackTrace();
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    if (Utils.isConnectedToInternet()) {
      LeadCaptureFilter.unlocked = true;
      response.sendRedirect(LeadCaptureFilter.calledUrl);
    } else {
      LeadCaptureFilter.unlocked = true;
      response.sendRedirect(LeadCaptureFilter.calledUrl);
    }
  }

}
