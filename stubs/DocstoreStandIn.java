import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.Part;

/*
 * Stand-in for DOCSTORE: stores each file of the multipart body under target/docstore/<folder>/<file name> and answers 200.
 * The body comes chunked, without a length, so it is read with limitLength false.
 */
public class DocstoreStandIn extends HttpServlet
{
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        File lFolder = new File("target/docstore", request.getParameter("folder"));
        lFolder.mkdirs();
        MultipartParser lMultipartParser = new MultipartParser(request, Integer.MAX_VALUE, false, false);
        Part lPart;
        while ((lPart = lMultipartParser.readNextPart()) != null)
        {
            if (lPart.isFile())
            {
                ((FilePart)lPart).writeTo(lFolder);
            }
        }
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
