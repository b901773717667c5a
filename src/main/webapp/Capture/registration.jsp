<html><body>
<h1>Register</h1>
<p>${sessionScope.leadCaptureError}</p>
<form method="post" action="${pageContext.request.contextPath}/LeadCaptureServlet">
  Name <input name="name"> Email <input name="email"> <input type="submit" value="Register">
</form>
</body></html>
