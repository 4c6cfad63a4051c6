/*
 * Intercepts multipart POST uploads, streams the raw request body to a configured docstore URL
 * and, from the same bytes, collects the form fields for the rest of the chain. The request thread
 * reads the body through a TeeInputStream that copies every byte into a pipe, while a pooled
 * thread reads that pipe and posts it to the docstore over HttpURLConnection. Once the parse ends,
 * the request thread closes the pipe and waits for the docstore outcome, answering 500 on any
 * failure. On success it hands downstream a wrapped request whose parameters merge the query
 * string with the parsed form fields. init must have filled the base URL and the URL mapping
 * before any upload arrives.
 */
package nl.evlavel.docstore.util;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import nl.knowledgeplaza.servlets.log4j.InitServlet;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.ExceptionUtil;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.IteratorToEnumerationAdapter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.TeeInputStream;
import org.apache.log4j.Logger;

/**
 * One instance serves all requests concurrently, so per-request state lives in locals and
 * anonymous classes; only the configuration fields and the thread pool are shared.
 */
public class DocstoreFilter implements Filter
{
    public final static String SOURCECODE_VERSION = "$Revision: 1.10 $";
    static Logger     log4j = Logger.getLogger(DocstoreFilter.class.getName());
                    
    /**
     * Reads the docstore base URL and the grouped "DocstoreFilter.urls" settings, where each group
     * id maps to a Properties with "app" and "docstore" keys that forwardFileToDocstore matches
     * against.
     */
    public void init(FilterConfig filterConfig) throws ServletException
    {
        InitServlet.setNDC(filterConfig.getServletContext());
        if (log4j.isDebugEnabled())
        {
            log4j.debug("initializing "+getClass().getName());
        }
        
        iBaseurl = ConfigurationProperties.get().get2(this, "baseurl");
        if (log4j.isDebugEnabled())
        {
            log4j.debug("Baseurl="+iBaseurl);
        }

        iUrls = new HashMap<String, Properties>();

        Properties lProperties = ConfigurationProperties.get().getGroupedCollection("DocstoreFilter.urls");
        for (Object lKey : lProperties.keySet())
        {
            // The group values are cast, so every entry of the grouped collection must itself be a
            // Properties.
            iUrls.put((String)lKey, (Properties)lProperties.get(lKey));
        }
    }

    /**
     * Written once in init on a container thread and read later by pool threads in
     * forwardFileToDocstore, hence volatile.
     */
    private volatile String            iBaseurl = null;
    private volatile Map<String, Properties> iUrls = null;
    
    public void doFilter(
            final ServletRequest request, 
            final ServletResponse response, 
            final FilterChain chain) throws IOException, ServletException
    {
        try
        {
            // Only POST requests with a multipart content type take the upload path; all other
            // requests pass through unchanged.
            if (request instanceof HttpServletRequest && isMultipartContent((HttpServletRequest)request))
            {
                final HttpServletRequest lRequest = (HttpServletRequest)request;
                final HttpServletResponse lResponse = (HttpServletResponse)response;
                // Sorted by name; each list holds the query values first and then the form values
                // in body order, so ?id=7 plus a form field id=9 gives id -> [7, 9] and
                // getParameter("id") later returns 7.
                final Map<String, List<String>> lParameters = new TreeMap<String, List<String>>();
                
                // collect all query params
                {
                    // Under the servlet rules a multipart body is not parsed into parameters, so
                    // these are only the query-string values and reading them leaves the body
                    // unread.
                    Enumeration<String> lEnum = request.getParameterNames();
                    while (lEnum.hasMoreElements())
                    {
                        String lName = lEnum.nextElement();
                        String[] lValues = request.getParameterValues(lName);
                        if (log4j.isDebugEnabled())
                        {
                            log4j.debug("queryparam; name="+lName+", value="+Arrays.asList(lValues));
                        }
                        if (!lParameters.containsKey(lName)) lParameters.put(lName, new ArrayList<String>());
                        lParameters.get(lName).addAll(Arrays.asList(lValues));
                    }
                }

                // tee the request body into a pipe that is read by the docstore thread
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("creating a pipe inputstream that also writes each byte to a pipe");
                }
                // PipedInputStream has a small fixed buffer and the writer blocks while it is
                // full, so parse and docstore upload advance in step; running both on one thread
                // would hang once the buffer fills.
                final PipedOutputStream lPipedOutputStream = new PipedOutputStream();
                final PipedInputStream lPipedInputStream = new PipedInputStream(lPipedOutputStream);
                // The true flag makes closing the tee also close the pipe's writing end.
                final TeeInputStream lTeeInputStream = new TeeInputStream(request.getInputStream(), lPipedOutputStream, true);

                // Only getInputStream is overridden, so MultipartParser reads the body through the
                // tee and thereby feeds the pipe.
                final HttpServletRequestWrapper lTeedHttpServletRequestWrapper = new HttpServletRequestWrapper(lRequest)
                {
                    public ServletInputStream getInputStream()
                    {
                        return new ServletInputStream()
                        {
                            @Override
                            public int read()
                                    throws IOException
                            {
                                return lTeeInputStream.read();
                            }
                        };
                    }
                };

                // run the docstore callout in another thread
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("starting the pipe inputstream sink: write the bytes to the docstore");
                }
                // Because the docstore thread only sees this copy, only query-string values can
                // fill %name% tokens in the docstore URL; form fields from the body cannot.
                final Map<String, List<String>> lQueryParameters = new TreeMap<String, List<String>>(lParameters); // the parse below adds to lParameters while the docstore thread reads these
                Callable<String> lDocstoreCallable = new Callable<String>()
                {
                    // Returns null when the docstore accepted the body, otherwise its response
                    // message; an IOException is wrapped so get() reports it as an
                    // ExecutionException.
                    public String call() 
                    {
                        try
                        {
                            return forwardFileToDocstore(lRequest, lQueryParameters, lPipedInputStream);
                        }
                        catch (IOException e)
                        {
                            throw new RuntimeException(e);
                        }
                        finally
                        {
                            IOUtils.closeQuietly(lPipedInputStream); // so a parse that still feeds the pipe fails instead of waiting for ever
                        }
                    }
                };
                
                // The docstore thread starts reading the pipe before the parse begins writing to
                // it.
                Future<String> lFutureDocstoreReponseStatus = iExecutorService.submit(lDocstoreCallable);
                
                // parse the multipart body here; reading it also feeds the pipe
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("reading the inputstream (thus write byte to the byte to docstore)");
                }
                try
                {
                    // The parser's size limit is set to Integer.MAX_VALUE, so upload size is not
                    // capped here.
                    MultipartParser lMultipartParser = new MultipartParser(lTeedHttpServletRequestWrapper, Integer.MAX_VALUE, false, false);
                    Part lPart;
                    // File contents are not kept in memory here; only the client file path is
                    // recorded, while the bytes still pass through the tee to the docstore as the
                    // parser advances.
                    while ((lPart = lMultipartParser.readNextPart()) != null)
                    {
                        if (lPart.isParam())
                        {
                            ParamPart lParamPart = (ParamPart)lPart;
                            String lName = lPart.getName();
                            String lValue=lParamPart.getStringValue();
                            if (log4j.isDebugEnabled())
                            {
                                log4j.debug("param; name="+lName+", value="+lValue);
                            }
                            if (!lParameters.containsKey(lName)) lParameters.put(lName, new ArrayList<String>());
                            lParameters.get(lName).add(lValue);
                        }
                        if (lPart.isFile())
                        {
                            FilePart lFilePart = (FilePart)lPart;
                            String lName = lPart.getName();
                            String lValue=lFilePart.getFilePath();
                            if (log4j.isDebugEnabled())
                            {
                                log4j.debug("param; name="+lName+", value="+lValue);
                            }
                            // A null path means the file field carried no file, and then the field
                            // is left out of the parameters.
                            if (lValue!=null)
                            {
                                if (!lParameters.containsKey(lName)) lParameters.put(lName, new ArrayList<String>());
                                lParameters.get(lName).add(lValue);
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    // If the docstore thread is still running, closing the writer ends its copy
                    // before the error is rethrown; if it has already finished, for instance after
                    // closing the pipe early so writes fail, its result decides the response
                    // below.
                    if (!lFutureDocstoreReponseStatus.isDone())
                    {
                        lPipedOutputStream.close(); // so the docstore thread sees the end of the body and ends too
                        throw new ServletException(e);
                    }
                    // else the docstore thread has ended: report its outcome below
                }

                if (log4j.isDebugEnabled())
                {
                    log4j.debug("All input is processed, close the pipe so it is flushed");
                }
                // Closing the writing end is what gives the docstore thread end of stream; without
                // it the thread would keep waiting for more bytes and get() would block.
                lPipedOutputStream.flush();
                lPipedOutputStream.close();
                
                try
                {
                    if (log4j.isDebugEnabled())
                    {
                        log4j.debug("Waiting for thread docstore thread");
                    }
                    // Blocks until forwardFileToDocstore returns or throws.
                    String lDocstoreReponseStatus = lFutureDocstoreReponseStatus.get();
                    if (log4j.isDebugEnabled())
                    {
                        log4j.debug("Docstore thread returned: "+lDocstoreReponseStatus);
                    }
                    // A non-null result means the docstore answered something other than 200 or
                    // 302; for example a 404 answer yields its message here, the client gets 500
                    // and the chain is never called.
                    if (lDocstoreReponseStatus != null)
                    {
                        log4j.warn("Docstore thread returned an error, sending internal server error (500): "+lDocstoreReponseStatus);
                        lResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        return;
                    }
                }
                catch (InterruptedException e)
                {
                    log4j.error("Docstore thread was interrupted:\n"+ExceptionUtil.describe(e));
                    lResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                catch (ExecutionException e)
                {
                    log4j.error("Docstore thread was aborted by an exception:\n"+ExceptionUtil.describe(e));
                    lResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                } 
                finally
                {
                    lPipedInputStream.close();
                }
                
                
                // now hand over the rest of the request
                final Map<String, String[]> lParameterMap = new TreeMap<String, String[]>();
                {
                    for (String lName :lParameters.keySet())
                    {
                        lParameterMap.put(lName, lParameters.get(lName).toArray(new String[0]));
                    }
                }   
                
                // Parameter methods answer from the merged maps; content type and a content length
                // of 0 are reported because the body has already been consumed by the parse and
                // the docstore upload.
                HttpServletRequestWrapper lHttpServletRequestWrapper = new HttpServletRequestWrapper(lRequest)
                {
                    public String getParameter(String name)
                    {
                        List<String> lValues = lParameters.get(name);
                        // Every list receives a value right after it is created, so get(0) finds
                        // the first value, the query value when one exists.
                        return lValues == null ? null : lValues.get(0);
                    }

                    public Map getParameterMap()
                    {
                        return Collections.unmodifiableMap(lParameterMap);
                    }

                    public Enumeration getParameterNames()
                    {
                        // Names come in sorted order, as the map is a TreeMap.
                        return new IteratorToEnumerationAdapter(lParameters.keySet().iterator());
                    }

                    public String[] getParameterValues(String name)
                    {
                        return lParameterMap.get(name);
                    }     
                    
                    public String getContentType()
                    {
                        return "TEXT/PLAIN";
                    }
                    
                    public int getContentLength()
                    {
                        return 0;
                    }
                    
                    public ServletInputStream getInputStream()
                    {
                        return new ServletInputStream()
                        {
                            @Override
                            public int read() throws IOException
                            {
                                return 0;
                            }
                        };
                    }
                };
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("File upload handled, now pushing request up the chain");
                }
                // The original response is passed on; only the request is wrapped.
                chain.doFilter(lHttpServletRequestWrapper, response);
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("request is back from the chain");
                }
            }
            else
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("Not a file upload, pushing request up the chain");
                }
                chain.doFilter(request, response);
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("request is back from the chain");
                }
            }
        }
        catch (RuntimeException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            throw e;
        }
    }
    
    public void destroy()
    {
    }
    
    /**
     * A cached pool makes a new thread when none is idle and reuses idle ones, so each concurrent
     * upload gets its own docstore thread.
     */
    private final ExecutorService iExecutorService = Executors.newCachedThreadPool(new DocstoreThreadFactory());
    
    class DocstoreThreadFactory implements ThreadFactory
    {
        public Thread newThread(Runnable r)
        {
            Thread lThread = new Thread(r);
            // Prefixes the default name, giving names such as "DocstoreServlet Thread-3" in logs
            // and thread dumps.
            lThread.setName("DocstoreServlet "+lThread.getName());
            lThread.setDaemon(true); // does not keep the JVM alive on exit
            return lThread;
        }
    }
    
    /*
     * Send the inputstream to DOCSTORE.
     * All headers are copied from the original request.
     * The first value of each parameter, URL-encoded, replaces its %name% token in the docstore url.
     */
    private String forwardFileToDocstore(
            HttpServletRequest request, 
            Map<String, List<String>> parameters, 
            InputStream inputStream) throws IOException
    {        
        // determine URL
        String lAppUrl = request.getRequestURI().substring(request.getContextPath().length());
        // The app path is the request URI without the context path; with context "/app" and URI
        // "/app/upload" it is "/upload".
        if (log4j.isDebugEnabled()) 
        {
            log4j.debug("PIPE: Determining DOCSTORE url for: "+lAppUrl);
        }
        
        if (log4j.isDebugEnabled()) 
        {
            log4j.debug("PIPE: Determining DOCSTORE using: "+iUrls);
        }

        String lDocstoreUrl = null;
        // Every mapping is checked; when several share the same app path, the one seen last in
        // HashMap order wins.
        for (String lId : iUrls.keySet())
        {
            String lCandidateAppUrl = iUrls.get(lId).getProperty("app");
            String lCandidateDocstoreUrl = iUrls.get(lId).getProperty("docstore");

            if (lCandidateAppUrl.equals(lAppUrl))
            {
                lDocstoreUrl = lCandidateDocstoreUrl;
            }
        }

        // With baseurl "B" and docstore "/put?doc=%id%" this gives "B/put?doc=%id%"; with query id
        // "a b" the replace below yields "B/put?doc=a+b".
        String lUrl = iBaseurl+lDocstoreUrl; 
        if (log4j.isDebugEnabled()) 
        {
            log4j.debug("PIPE: Full docstore url: "+lUrl);
        }
        
        // replace tokens        
        for (String lName : parameters.keySet())
        {
            // Only the first value of each parameter is used, and tokens without a matching
            // parameter stay in the URL unchanged.
            String lValue = parameters.get(lName).get(0);
            if (log4j.isDebugEnabled())
            {
                log4j.debug("PIPE: replace %"+lName+"% with '"+lValue+"'");
            }
            lUrl = lUrl.replace("%"+lName+"%", URLEncoder.encode(lValue, "UTF-8"));
        }
        if (log4j.isDebugEnabled()) 
        {
            log4j.debug("PIPE: Full docstore url after replace: "+lUrl);
        }

        // build connection        
        URL lURL = new URL(lUrl);

        HttpURLConnection lHttpURLConnection = (HttpURLConnection) lURL.openConnection();
        // Chunked streaming sends the body in 4096-byte chunks without buffering it whole or
        // knowing its length in advance; redirects are not followed, so a 302 comes back as the
        // status itself.
        lHttpURLConnection.setRequestMethod("POST");
        lHttpURLConnection.setDoInput(true);
        lHttpURLConnection.setDoOutput(true);
        lHttpURLConnection.setChunkedStreamingMode(4096);
        lHttpURLConnection.setInstanceFollowRedirects(false);

        // copy headers
        {
            // Headers, including the multipart Content-Type with its boundary, are copied so the
            // docstore can parse the same body; getHeader gives only the first value of a repeated
            // header.
            Enumeration<String> lEnum = request.getHeaderNames();
            while (lEnum.hasMoreElements())
            {
                String lKey = lEnum.nextElement();
                String lValue = request.getHeader(lKey);
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("PIPE: Copying request header: "+lKey+" = "+lValue);
                }
                lHttpURLConnection.setRequestProperty(lKey, lValue);
            }
        }

        // send inputstream
        if (log4j.isDebugEnabled())
        {
            log4j.debug("PIPE: Writing request stream");
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("PIPE: >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }
        // getResponseCode sends the request and waits for the answer, so the status is only known
        // after the whole piped body has been streamed.
        IOUtil.copy(inputStream, lHttpURLConnection.getOutputStream());
        int lStatus = lHttpURLConnection.getResponseCode();
        if (log4j.isDebugEnabled())
        {
            log4j.debug("PIPE: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        }
        if (log4j.isDebugEnabled()) 
        {
            log4j.debug("PIPE: Checking status: "+lStatus);
        }
        // Both 200 and 302 count as success; any other status returns the response message, which
        // the request thread turns into a 500.
        if (lStatus != HttpURLConnection.HTTP_OK && lStatus != HttpURLConnection.HTTP_MOVED_TEMP)
        {
            if (log4j.isDebugEnabled()) 
            {
                log4j.debug("PIPE: Status is considered an error: "+lHttpURLConnection.getResponseMessage());
            }
            return lHttpURLConnection.getResponseMessage();
        }

        return null;

    }
    
    /**
     * Matches the method and the content-type prefix case-insensitively: POST with
     * "Multipart/Form-Data; boundary=x" is true, while a PUT or a POST without content type is
     * false.
     */
    public static final boolean isMultipartContent(HttpServletRequest request) 
    {         
        if(!"post".equals(request.getMethod().toLowerCase())) 
        {             
                return false;         
        }          

        String contentType = request.getContentType();          

        if(contentType == null) 
        {             
                return false;         
        }          

        if(contentType.toLowerCase().startsWith("multipart/")) 
        {             
                return true;         
        }          

        return false;     
    } 
}
