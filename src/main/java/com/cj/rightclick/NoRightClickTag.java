/*
 * A JSP body tag that writes a script blocking the right mouse button and the context menu,
 * optionally alerting the trimmed body text. It uses the same flow as the copy tag: doAfterBody
 * captures and clears the body, doEndTag checks cond and emits the script, and dropData restores
 * the defaults afterwards. The script declares a message variable only when there is text. It
 * installs one of two mousedown handlers depending on which document objects the browser exposes,
 * and it also sets oncontextmenu.
 */
package com.cj.rightclick;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class NoRightClickTag extends BodyTagSupport
{
    /**
     * Captured body text, or null when the tag has no body.
     */
    private String sBody = null;
    /**
     * When false, doEndTag emits nothing; dropData sets it back to true.
     */
    private boolean cond = true;
    
    public void setCond(boolean value)
    {
        cond = value;
    }
    
    public boolean getCond()
    {
        return cond;
    }
    
    public int doAfterBody() throws JspException
    {
       BodyContent bc = getBodyContent();
       if (bc != null)
       {
           sBody = bc.getString();
           // Prevents the body text from being written into the page as well.
           bc.clearBody();
       }

       return (SKIP_BODY);
    }
    
    public int doEndTag() throws JspException
    {
        if (!cond)
        {
           dropData();
           return EVAL_PAGE;
        }
        
        StringBuffer sb = new StringBuffer("");
        
        if (sBody == null)
        {
            sBody = "";
        }
        else
        {
            sBody = sBody.trim();
        }
        
        sb.append("\n<script language=\"JavaScript\">\n");
        sb.append("<!--\n");
        // Each alert(message) below uses this same test, so the script never refers to an
        // undeclared message.
        if (sBody.length() > 0)
        {
            sb.append("var message=\"" + escapeJs(sBody) + "\";\n");
        }
        sb.append("///////////////////////////////////\n");
        sb.append("function clickIE4(){\n");
        // In this event model, button 2 is the right button.
        sb.append("if (event.button==2){\n");
        if (sBody.length() > 0)
        {
            sb.append("alert(message);\n");
        }
        sb.append("return false;\n");
        sb.append("} }\n");
        sb.append("function clickNS4(e){\n");
        sb.append("if (document.layers||document.getElementById&&!document.all){");
        // which of 2 or 3 is treated as a middle or right press.
        sb.append("if (e.which==2||e.which==3){");
        if (sBody.length() > 0)
        {
            sb.append("alert(message);");
        }
        sb.append("return false; } } }\n");
        // At most one mousedown handler is installed, based on document.layers or document.all
        // without getElementById; other browsers rely only on the oncontextmenu handler.
        sb.append("if (document.layers){\n");
        sb.append("document.captureEvents(Event.MOUSEDOWN);\n");
        sb.append("document.onmousedown=clickNS4;\n");
        sb.append("}\n");
        sb.append("else if (document.all&&!document.getElementById){\n");
        sb.append("document.onmousedown=clickIE4;\n");
        sb.append("}\n");
        // The handler body is a double-quoted string passed to Function, so it refers to message
        // by name rather than embedding the text in a second level of quotes.
        sb.append("document.oncontextmenu=new Function(\"");
        if (sBody.length() > 0)
        {
            sb.append("alert(message);");
        }
        sb.append("return false;\")\n");
        sb.append("// -->\n");
        sb.append("</script>\n");
        
        try
        {
            pageContext.getOut().write(sb.toString());
        }
        catch (Exception e)
        {
            // dropData below is skipped when the write fails, leaving the state set until release.
            throw new JspException("Could not write data " + e.toString());
        }
        
        dropData();
        
        return EVAL_PAGE;
    }
    
    /**
     * Release the resources used by the object.
     */
    public void release()
    {
        dropData();
        super.release();
    }
    
    private void dropData()
    {
        sBody = null;
        cond = true;
    }
    
    // Makes the text safe to place inside a double-quoted JavaScript string in a script block
    private static String escapeJs(String s)
    {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\': out.append("\\\\"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '<': out.append("\\u003c"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
}
