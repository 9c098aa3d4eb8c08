/*
 * Loads key=value pairs from the /registry.ini resource once, when the class is initialized, into
 * a static table that getValue reads. Lines are trimmed, those starting with ';' are skipped, keys
 * and values are split at the first '=' and trimmed, and values pass through UiHelper.unescape.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Registry
{
    private static Hashtable registry = new Hashtable();

    static
    {
        try
        {
            InputStream stream = null;
            if( ( stream = new Registry().getClass().getResourceAsStream( "/registry.ini" ) ) != null )
            {
                final InputStreamReader reader = new InputStreamReader( stream );
                for( String line; ( line = UiHelper.readLine( reader ) ) != null; )
                {
                    line = line.trim();
                    if( !line.startsWith( ";" ) )
                    {
                        int pos = line.indexOf( '=' );
                        if( pos != -1 )
                        {
                            registry.put( line.substring( 0, pos ).trim(), UiHelper.unescape( line.substring( pos + 1 ).trim() ) );
                        }
                    }
                }
            }
            else
            {
                // A missing resource leaves the table empty, so every getValue returns null.
                System.out.println( "Cannot access resource!?!" );
            }
        }
        catch( final Exception e )
        {
            // Any read failure becomes a RuntimeException, so class initialization fails and later
            // uses of Registry raise errors.
            throw new RuntimeException( e.toString() );
        }
    }

    public static String getValue( final String name )
    {
        return (String) registry.get( name );
    }
}
