/*
 * A JSP body tag that, at its end tag, writes a script block setting document.oncopy to a handler
 * that returns false, so copy is cancelled in the page. doAfterBody captures the body text once
 * and clears it, and doEndTag then decides from cond and that text what to emit. dropData resets
 * both fields after each use, and in release, so a reused instance starts from the defaults.
 */
package com.cj.rightclick;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Writes a script that cancels the copy event. If the trimmed body is non-empty, that text is
 * also shown in an alert.
 */
public class NoCopyTag extends BodyTagSupport
{
    /**
     * Raw body text from doAfterBody; it stays null when the tag has no body, which doEndTag
     * treats as no message.
     */
    private String sBody = null;
    /**
     * When false, doEndTag writes nothing at all.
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
           // Clearing keeps the body text from also being printed into the page where the tag
           // sits.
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
        sb.append("document.oncopy=function (e) { ");
        
        // A whitespace-only body such as "  " trims to empty, so the handler only cancels the
        // copy, with no alert.
        if (sBody.length() == 0)
        {
            sb.append("return false;");
        }
        else
        {
            // Escaping keeps the text inside the string literal; for example, say "hi" becomes say
            // \"hi\".
            sb.append("alert(\"" + escapeJs(sBody) + "\");return false;");
        }
        
        sb.append("};");
        sb.append("</script>\n");
        
        try
        {
            pageContext.getOut().write(sb.toString());
        }
        catch (Exception e)
        {
            // The state reset below is skipped on this path, so sBody stays set until release.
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
                // Escaping '<' stops a "</script>" inside the message from ending the script block
                // early.
                case '<': out.append("\\u003c"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
}
