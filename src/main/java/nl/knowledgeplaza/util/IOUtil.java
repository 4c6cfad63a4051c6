package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil
{
    /*
     * Copy the input up to its end into the output
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException
    {
        byte[] lBuffer = new byte[4096];
        int lCount;
        // Loops until read gives -1. Neither stream is closed here; the caller owns both.
        while ((lCount = inputStream.read(lBuffer)) != -1)
        {
            outputStream.write(lBuffer, 0, lCount);
        }
    }
}
