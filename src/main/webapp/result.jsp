<%@ page contentType="text/html; charset=UTF-8" import="com.oblelix.framework.util.JspHelper,com.oblelix.framework.conf.DataElementInfo,com.oblelix.framework.datacontext.DMSDataContext,java.util.Arrays" %>
<% JspHelper helper = new JspHelper(request); %>
<html>
<head><title>Result</title></head>
<body>
<h1>Result</h1>
<table>
<% for (DataElementInfo e : ((DMSDataContext) request.getAttribute("dms_context")).keys()) {
       if (!e.isOutput()) continue;
       Object val = helper.getValue(e.getName()); %>
<tr><td><%= e.getName() %></td><td><%= val instanceof Object[] ? Arrays.toString((Object[]) val) : val %></td></tr>
<% } %>
</table>
<form method="post" action="<%= helper.getFormAction() %>">
<input type="hidden" name="action" value="GREET"/>
Name <input name="name"/> Tags <input name="tags"/> <input name="tags"/> <input type="submit"/>
</form>
</body>
</html>
