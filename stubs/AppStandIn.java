import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Stand-in for the app behind DocstoreFilter: answers with the parameters it got, one name=values a line.
 */
public class AppStandIn extends HttpServlet
{
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain");
        PrintWriter lWriter = response.getWriter();
        for (Enumeration<String> lEnum = request.getParameterNames(); lEnum.hasMoreElements();)
        {
            String lName = lEnum.nextElement();
            lWriter.println(lName + "=" + String.join(",", request.getParameterValues(lName)));
        }
    }
}
