<jsp:include page="/Capture/registration.jsp"/>
