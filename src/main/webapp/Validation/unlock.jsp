<html><body>
<h1>Unlock</h1>
<form method="post" action="${pageContext.request.contextPath}/UnlockServlet">
  Key <input name="hashMD5"> <input type="submit" value="Unlock">
</form>
</body></html>
