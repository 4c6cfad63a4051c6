package nl.knowledgeplaza.servlets.log4j;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.NDC;

public class InitServlet extends HttpServlet
{
    /*
     * Put the webapp's name on log4j's NDC of this thread, so that its log lines show it
     */
    public static void setNDC(ServletContext servletContext)
    {
        // Clear first, so a pooled thread loses names pushed for an earlier request.
        NDC.clear();
        NDC.push(servletContext.getServletContextName());
    }
}
