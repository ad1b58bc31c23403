<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html lang="pl">
<head>
    <meta charset="UTF-8">
    <title>Zalogowano</title>
</head>
<body>
<p>Zalogowano jako <%= request.getRemoteUser() %>.</p>
<p><a href="<%= request.getContextPath() %>/logout.do">Wyloguj</a></p>
</body>
</html>
