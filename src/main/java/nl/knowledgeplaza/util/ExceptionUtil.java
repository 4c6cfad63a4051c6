package nl.knowledgeplaza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil
{
    /*
     * The throwable with its stack trace and causes as text
     */
    public static String describe(Throwable throwable)
    {
        StringWriter lStringWriter = new StringWriter();
        // printStackTrace also writes the "Caused by" chain, so every cause ends up in the text.
        throwable.printStackTrace(new PrintWriter(lStringWriter, true));
        return lStringWriter.toString();
    }
}
