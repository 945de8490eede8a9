<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<p>Code: <%= request.getAttribute("error_code") %></p>
<p>Message: <%= request.getAttribute("error_message") %></p>
</body>
</html>
