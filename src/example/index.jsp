<%@ taglib uri="http://cj.com/rightclick" prefix="rc" %>
<html>
<head><title>rightclick example</title></head>
<body>
<rc:noRightClick>Right click is turned off on this page.</rc:noRightClick>
<rc:noCopy cond="${param.copy != 'yes'}">Copying is turned off on this page.</rc:noCopy>
<p>Try to right click or copy this line. Open <a href="?copy=yes">?copy=yes</a> to allow copying.</p>
</body>
</html>
