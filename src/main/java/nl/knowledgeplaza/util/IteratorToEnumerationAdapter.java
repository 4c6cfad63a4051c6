/*
 * Wraps an Iterator so code that expects an Enumeration can walk it; each call forwards to the
 * iterator, sharing its position and its exceptions.
 */
package nl.knowledgeplaza.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorToEnumerationAdapter<T> implements Enumeration<T>
{
    private final Iterator<T> iIterator;

    public IteratorToEnumerationAdapter(Iterator<T> iterator)
    {
        iIterator = iterator;
    }

    public boolean hasMoreElements()
    {
        return iIterator.hasNext();
    }

    public T nextElement()
    {
        return iIterator.next();
    }
}
