/*
 * Starts one embedded Tomcat for the whole class and serves a temporary web directory at the root
 * context. Each test writes a JSP page that uses the rc taglib, fetches it over HTTP and checks
 * the script text in the response. The server and docBase are shared static state, so start must
 * run before any page call and stop only after every test. A page name can be reused with a new
 * query, as in the cond test, because page writes the file again before each fetch.
 */
package com.cj.rightclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serves small JSP pages with an embedded Tomcat, which finds the tags through the descriptor in
 * target/classes/META-INF, and checks the scripts the pages get.
 */
public class TagsInContainerTest
{
    private static Tomcat tomcat;
    private static File docBase;

    @BeforeClass
    public static void start() throws Exception
    {
        File base = Files.createTempDirectory("rightclick").toFile();
        docBase = new File(base, "web");
        docBase.mkdir();
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        // Port 0 lets the system pick a free port, and page reads the real one back with
        // getLocalPort.
        tomcat.setPort(0);
        // Calling getConnector makes Tomcat create its default HTTP connector, so the server
        // accepts requests.
        tomcat.getConnector();
        // The empty context path mounts the webapp at the root, so pages are reached as /name.jsp.
        tomcat.addWebapp("", docBase.getPath());
        tomcat.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
    }

    // Writes name.jsp with the taglib directive and the given tags, then fetches it with the query.
    private static String page(String name, String tags, String query) throws Exception
    {
        String jsp = "<%@ taglib uri=\"http://cj.com/rightclick\" prefix=\"rc\" %>" + tags;
        Files.write(new File(docBase, name + ".jsp").toPath(), jsp.getBytes(StandardCharsets.UTF_8));
        URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/" + name
            + ".jsp" + query);
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8"))
        {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // response body; an empty body yields "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    private static int count(String text, String part)
    {
        // Quoting makes part a literal, and limit -1 keeps trailing empty pieces. For example,
        // "aXbX" split on "X" gives a, b and an empty piece, so the count is 3 - 1 = 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void noRightClickBlocksMenuAndMouseDownWithItsMessage() throws Exception
    {
        String out = page("rightClick", "<rc:noRightClick>No right click</rc:noRightClick>", "");
        assertTrue(out.contains("var message=\"No right click\";"));
        assertTrue(out.contains("if (e.which==2||e.which==3){alert(message);return false; } } }"));
        assertTrue(out.contains("document.oncontextmenu=new Function(\"alert(message);return false;\")"));
        // The text appears only in the var declaration, because both handlers alert through the
        // message variable.
        assertEquals(1, count(out, "No right click"));
    }

    @Test
    public void noCopyCancelsCopyWithItsMessage() throws Exception
    {
        String out = page("copy", "<rc:noCopy>No copying</rc:noCopy>", "");
        assertTrue(out.contains("document.oncopy=function (e) { alert(\"No copying\");return false;};"));
        assertEquals(1, count(out, "No copying"));
    }

    @Test
    public void bodyIsTrimmedAndEscaped() throws Exception
    {
        String body = "\n  Say \"no\" </script><b>x</b>  \n";
        String out = page("escaped", "<rc:noRightClick>" + body + "</rc:noRightClick><rc:noCopy>"
            + body + "</rc:noCopy>", "");
        String escaped = "Say \\\"no\\\" \\u003c/script>\\u003cb>x\\u003c/b>";
        assertTrue(out.contains("var message=\"" + escaped + "\";"));
        assertTrue(out.contains("alert(\"" + escaped + "\");"));
        // Each of the two tags writes one closing script tag, and the escaped bodies add none.
        assertEquals(2, count(out, "</script>"));
    }

    @Test
    public void emptyOrBlankBodyWritesNoMessage() throws Exception
    {
        String out = page("empty", "<rc:noCopy/><rc:noCopy> \n </rc:noCopy>"
            + "<rc:noRightClick/><rc:noRightClick>  </rc:noRightClick>", "");
        assertEquals(2, count(out, "document.oncopy=function (e) { return false;};"));
        assertEquals(2, count(out, "document.oncontextmenu=new Function(\"return false;\")"));
        // A blank body is handled like a missing one, so no message variable or alert is written.
        assertFalse(out.contains("message"));
        assertFalse(out.contains("alert"));
    }

    @Test
    public void condFalseWritesNothing() throws Exception
    {
        String tags = "<rc:noCopy cond=\"false\">A</rc:noCopy>"
            + "<rc:noRightClick cond=\"${param.block == 'yes'}\">B</rc:noRightClick>";
        // With block=no, the EL condition is false, so neither tag writes anything.
        String out = page("cond", tags, "?block=no");
        assertFalse(out.contains("<script"));
        assertFalse(out.contains("A") || out.contains("B"));
        out = page("cond", tags, "?block=yes");
        assertTrue(out.contains("var message=\"B\";"));
        assertFalse(out.contains("oncopy"));
    }

    @Test
    public void tagUsedAgainStartsClean() throws Exception
    {
        String out = page("again", "<rc:noCopy>Once</rc:noCopy><rc:noCopy/>"
            + "<rc:noRightClick>Twice</rc:noRightClick><rc:noRightClick/>", "");
        assertEquals(1, count(out, "Once"));
        // Only the second, empty noCopy writes the plain handler, so the first body does not carry
        // over to it.
        assertEquals(1, count(out, "document.oncopy=function (e) { return false;};"));
        assertEquals(1, count(out, "Twice"));
        // The empty second noRightClick adds no alert(message), so the earlier message is not
        // reused.
        assertEquals(3, count(out, "alert(message)"));
    }
}
