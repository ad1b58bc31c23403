<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html lang="pl">
<head>
    <meta charset="UTF-8">
    <title>Logowanie</title>
</head>
<body>
<h1>Logowanie</h1>
<% if (request.getAttribute("error") != null) { %>
<p class="error"><%= request.getAttribute("error") %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
    <p><label>Użytkownik <input type="text" name="j_username" autofocus></label></p>
    <p><label>Hasło <input type="password" name="j_password"></label></p>
    <p><button type="submit">Zaloguj</button></p>
</form>
</body>
</html>
