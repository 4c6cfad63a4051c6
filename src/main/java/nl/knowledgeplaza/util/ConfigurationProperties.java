/*
 * Loads settings from a classpath resource into one shared Properties instance and offers two
 * lookups over it: a key built from the caller's class name, and a grouping of dotted keys under a
 * prefix. The load happens lazily on the first get call, under the class lock, so concurrent first
 * calls load only once.
 */
package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/*
 * The settings of the webapp, loaded once from configuration.properties on the classpath.
 */
public class ConfigurationProperties extends Properties
{
    private static ConfigurationProperties cInstance = null;

    public static synchronized ConfigurationProperties get()
    {
        if (cInstance == null)
        {
            ConfigurationProperties lConfigurationProperties = new ConfigurationProperties();
            InputStream lInputStream = ConfigurationProperties.class.getClassLoader().getResourceAsStream("configuration.properties");
            try
            {
                lConfigurationProperties.load(lInputStream);
                lInputStream.close();
            }
            catch (IOException e)
            {
                // A failed read throws unchecked and leaves cInstance null, so the next call tries
                // the load again.
                throw new RuntimeException(e);
            }
            cInstance = lConfigurationProperties;
        }
        return cInstance;
    }

    /*
     * The value of <simple class name of owner>.<name>
     */
    public String get2(Object owner, String name)
    {
        // An owner of class DocstoreFilter with name "baseurl" reads key "DocstoreFilter.baseurl".
        return getProperty(owner.getClass().getSimpleName() + "." + name);
    }

    /*
     * Keys <prefix>.<id>.<field> as id -> Properties of field -> value
     */
    public Properties getGroupedCollection(String prefix)
    {
        Properties lGroups = new Properties();
        for (String lKey : stringPropertyNames())
        {
            // With prefix "db", key "db.main.url" finds its dot at 7, giving id "main" and field
            // "url"; "db.main" has no second dot, gets -1 and is skipped.
            int lDot = lKey.indexOf('.', prefix.length() + 1);
            if (lKey.startsWith(prefix + ".") && lDot > 0)
            {
                String lId = lKey.substring(prefix.length() + 1, lDot);
                if (!lGroups.containsKey(lId)) lGroups.put(lId, new Properties());
                ((Properties)lGroups.get(lId)).setProperty(lKey.substring(lDot + 1), getProperty(lKey));
            }
        }
        return lGroups;
    }
}
