/*
 * Queues resource requests in parallel vectors, satisfies cached ones from jar resources or an RMS
 * record store, and lets a background ContentDownloader fill in the rest while a progress canvas
 * is shown. A caller adds requests with addResource and then blocks in waitForResource, which
 * starts the downloader, polls for the result, and restarts it or escalates to an alert on errors
 * and timeouts. commandAction resumes or cancels that wait through the shared state field. Cache
 * records carry a length-prefixed "name version" header followed by the data, and the static
 * recordIndex, kept in step by loadResource and storeResource, maps names to a record id plus
 * version.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import tv.quarevo.JocaMIDlet;

/**
 * LoadingScreen: queues resource requests (images, binary data) for a background downloader, caches them in the RMS
 * record store "Joca-Cache", and drives the progress UI while waiting.
 *
 * addResource(...) queues a request, waitForResource(index) blocks until it is delivered, restarting the downloader
 * after an error or a timeout; after repeated failures it shows the connection-issue alert and waits for the user
 * (commandAction).
 */
public final class LoadingScreen extends MenuCanvas implements CommandListener
{
    /**
     * Installed into style slot 0 by every constructor call; it is static and mutable, so a change
     * affects all later screens.
     */
    public static TextStyle DEFAULT_STYLE = new TextStyle( 0, 0, null, new int[] {
        0x20, 0xcccccc }, 0xa90306,
                          8, null, null, 0 );
    /**
     * Shared spinner strip, loaded at most once across instances and only when the "animation"
     * setting is non-blank; the two offsets place it relative to the logo.
     */
    public static Image animationImage;
    private static int animOffsetX;
    private static int animOffsetY;
    /**
     * Defaults to 1 so the modulo in paintBackground never divides by zero when no animation is
     * configured.
     */
    private static int animFrames = 1;
    /**
     * Server URL picked once by getServerUrl and shared by all instances; cleared on cancel so the
     * next call picks again.
     */
    public static String cachedUrl;
    /**
     * Maps a resource name to a String whose first char is the RMS record id and whose remainder
     * is the cached version; filled lazily by loadResource scans and by storeResource, so record
     * ids must fit in a char.
     */
    public static Hashtable recordIndex = new Hashtable();
    /**
     * Opened lazily on the first cached lookup in addResource; closeCache sets it back to null.
     */
    public static RecordStore cacheStore;
    public JocaMIDlet midlet;
    /** 0 = active, 1 = waiting for the user after a connection issue, 2 = cancelled. */
    public int state = 0;
    /**
     * Default status line, copied into statusText at the start of every waitForResource call.
     */
    public String progressText;
    /**
     * Current downloader; set to null to discard it after an error, timeout or cancel, and
     * waitForResource then creates a fresh one on its next pass.
     */
    public ContentDownloader loaderThread;
    /**
     * Counts requests satisfied locally in addResource.
     */
    public int loadedCount = 0;
    /**
     * Counts failures since the last alert; reset to 0 when the alert is shown.
     */
    public int errorCount = 0;
    /** Queued requests: parallel vectors of name / data / flag byte / cache timestamp / result (null until delivered). */
    public Vector pendingNames = new Vector();
    public Vector pendingData = new Vector();
    /**
     * One char per request holds its flag mask; addResource appends to all five collections
     * together, so index i names the same request in each.
     */
    public StringBuffer pendingFlags = new StringBuffer();
    public Vector pendingResults = new Vector();
    /**
     * Holds each request's version string, or null when no version was given.
     */
    public Vector pendingTypes = new Vector();
    /**
     * Starts true and is switched off for the rest of the process after the first failure, so
     * later waits use the longer 50s plus 25s per request limit.
     */
    public static boolean shortTimeouts = true;
    /**
     * Chooses between the connection.issue and connection.failed texts shown in the alert.
     */
    public static boolean issueShown = false;
    /**
     * Toggled by keys 2 and 0; when on, downloader detail is appended to statusText and shown in
     * the alert.
     */
    public boolean debugMode;
    /**
     * Text painted under the logo.
     */
    public String statusText;
    /**
     * Advanced on each paint during a transfer to choose the animation frame.
     */
    public int frameCounter;
    /**
     * Time of the last progress paint; -1 means a repaint was requested and not yet painted, which
     * stops waitForResource from requesting more.
     */
    public long lastRepaint;

    /**
     * Key 2 turns debug detail on and key 0 turns it off, consuming the key; all other keys fall
     * through to the MenuCanvas handling.
     */
    public final boolean handleInput( final int key, final int flags )
    {
        if( key == KEY_NUM2 )
        {
            debugMode = true;
            return true;
        }
        if( key == KEY_NUM0 )
        {
            debugMode = false;
            return true;
        }
        return super.handleInput( key, flags );
    }

    /**
     * Writes the value as %XY from its high and low nibbles; callers pass byte values 0 to 255 so
     * both nibbles index the 16-digit table.
     */
    private static final void appendPercentByte( final StringBuffer result, final int codepoint )
    {
        final String hexFormat = "0123456789ABCDEF";

        result.append( '%' );
        result.append( hexFormat.charAt( codepoint >> 4 ) );
        result.append( hexFormat.charAt( codepoint & 15 ) );
    }

    /**
     * Form-encodes a string: the listed characters pass through, space becomes '+', and anything
     * else is written as percent-escaped UTF-8 bytes. For example 'é' (0xE9) is below 0x7ff, so it
     * becomes 0xC0|3 = C3 and 0x80|0x29 = A9, giving "%C3%A9".
     */
    public static String urlEncode( String input )
    {
        final StringBuffer result = new StringBuffer();
        for( int i = 0, length = input.length(); i < length; ++i )
        {
            final char codepoint = input.charAt( i );
            // '/' is kept unescaped alongside the unreserved marks, so path separators survive
            // encoding.
            if( ( 'A' <= codepoint ) && ( codepoint <= 'Z' ) || ( 'a' <= codepoint ) && ( codepoint <= 'z' ) ||
                    ( '0' <= codepoint ) && ( codepoint <= '9' ) || ( codepoint == '-' ) || ( codepoint == '_' ) ||
                    ( codepoint == '.' ) || ( codepoint == '!' ) || ( codepoint == '~' ) || ( codepoint == '*' ) ||
                    ( codepoint == '\'' ) || ( codepoint == '(' ) || ( codepoint == '/' ) || ( codepoint == ')' ) )
            {
                result.append( codepoint );
            }
            else if( codepoint == ' ' )
            {
                result.append( '+' );
            }
            else
            {
                // ASCII outside the kept set, e.g. '&' (0x26), becomes "%26".
                if( codepoint <= 0x7f )
                {
                    appendPercentByte( result, codepoint );
                }
                else if( codepoint <= 0x7ff )
                {
                    appendPercentByte( result, 0xc0 | ( codepoint >> 6 ) );
                    appendPercentByte( result, 0x80 | ( codepoint & 0x3f ) );
                }
                else
                {
                    // Three-byte form for chars from 0x800 up; e.g. '€' (0x20AC) gives E2, then
                    // 0x80|2 = 82, then 0x80|0x2C = AC.
                    appendPercentByte( result, 0xe0 | ( codepoint >> 12 ) );
                    appendPercentByte( result, 0x80 | ( ( codepoint >> 6 ) & 0x3f ) );
                    appendPercentByte( result, 0x80 | ( codepoint & 0x3f ) );
                }
            }
        }
        return result.toString();
    }

    /**
     * Builds the screen, loads the shared animation once, then makes itself the current display
     * and its own command listener; a non-null title replaces the configured progress text.
     */
    public LoadingScreen( final JocaMIDlet midlet, final String title )
    {
        super( JocaMIDlet.settings.getValueOr( "title", "JOCA " + JocaMIDlet.version ), UiHelper.cancelCommand, null );
        super.overlayImage = JocaMIDlet.backgroundImage;

        // load the spinner animation overlay once, if configured
        String animation;
        // The setting is split on commas into x offset, y offset and frame count; fewer than three
        // parts or a non-numeric part makes the constructor throw.
        if( ( animationImage == null ) && ( ( animation = JocaMIDlet.settings.get( "animation" ) ) != null ) &&
                ( animation.trim().length() > 0 ) )
        {
            final String[] parts = UiHelper.split( animation, ',' );
            animationImage = MenuCanvas.loadImage( "animation.png" );
            animOffsetX = Integer.parseInt( parts[0] );
            animOffsetY = Integer.parseInt( parts[1] );
            animFrames = Integer.parseInt( parts[2] );
        }
        if( JocaMIDlet.platform.startsWith( "sonyericssonk700" ) )
        {
            shortTimeouts = true;
        }
        super.styles[0] = DEFAULT_STYLE;
        this.midlet = midlet;
        this.progressText = ( title == null ) ? JocaMIDlet.settings.getValueOr( "progress.text", "Data Transfer" ) : title;
        this.statusText = progressText;
        // Showing the screen right away lets progress appear before any request is queued.
        midlet.display.setCurrent( this );

        System.gc();
        setCommandListener( this );
    }

    /**
     * Paints the base background, the logo centred horizontally, the status text below it and,
     * only while the downloader has a URL, a progress bar along the bottom plus the animation
     * frame.
     */
    public final void paintBackground( final Graphics graphics, final int x, final int y, final int width,
                                                final int height )
    {
        super.paintBackground( graphics, x, y, width, height );

        // branding logo
        final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        graphics.setFont( font );
        graphics.setColor( 0xa90306 );
        // The logo sits two font lines down on screens taller than 128 pixels and one line down
        // otherwise.
        final int logoY = y + ( ( MenuCanvas.screenHeight > 128 ) ? ( font.getHeight() * 2 ) : font.getHeight() );
        final int logoX = ( getWidth() - JocaMIDlet.logoImage.getWidth() ) / 2;
        graphics.drawImage( JocaMIDlet.logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT );

        // "progress" text
        final int progressY = logoY + JocaMIDlet.logoImage.getHeight() + MenuCanvas.gap;
        final TextBlock infoText = new TextBlock( graphics.getFont(), statusText, width - MenuCanvas.unit * 2, 0 );
        int w = 0;
        infoText.paint( graphics, x + MenuCanvas.unit, progressY, Graphics.HCENTER );

        // progress bar at the bottom
        final int progressY2 = y + height - 4; // 4 = margin
        final int progressHeight = font.getHeight();
        // Nothing below is drawn until a downloader exists and has set its URL, so lastRepaint is
        // only refreshed during an actual transfer.
        if( ( loaderThread != null ) && ( loaderThread.url != null ) )
        {
            // trim URL for display
            String url = loaderThread.url;
            int pos = url.lastIndexOf( '/' );
            if( pos != -1 )
            {
                url = url.substring( pos + 1 );
            }
            pos = url.indexOf( '?' );
            if( pos != -1 )
            {
                url = url.substring( 0, pos );
            }

            // draw partial progress
            w = ( width * loaderThread.progress ) / 100;
            // The downloader's progress is treated as a percentage: width 176 at 50 gives w = 88,
            // a dark bar 88 pixels wide and a light remainder of 88.
            graphics.setColor( 0x777777 );
            graphics.fillRect( x, progressY2 - progressHeight, w, progressHeight );
            graphics.setColor( 0xaaaaaa );
            graphics.fillRect( x + w, progressY2 - progressHeight, width - w, progressHeight );

            // advance and draw the animation frame
            graphics.setColor( 0xa90306 );
            // The counter rises on every paint; the image is drawn only when the counter mod
            // animFrames is 0 or 1, and that remainder is passed as the frame. With animFrames 8,
            // paints 8 and 9 draw frames 0 and 1 and paints 10 to 15 draw nothing.
            if( ( ( ++frameCounter % animFrames ) < 2 ) && ( animationImage != null ) )
            {
                MenuCanvas.drawTiledImage( graphics, animationImage, logoX + animOffsetX, logoY + animOffsetY,
                                       frameCounter % animFrames, animFrames - 1 );
            }
            // Recording the paint time lets waitForResource skip its own repaint for the next
            // 500ms.
            lastRepaint = System.currentTimeMillis();
        }
    }

    /**
     * Queues a resource request; cached requests are looked up in the jar resources and the cache store first,
     * everything else is left for the background downloader.
     * @param name resource name
     * @param data the request data
     * @param flags mask: 1 = return an image, 2 = look up the cache
     * @param dataType  cache version (base 36 timestamp), or null
     */
    public final synchronized void addResource( final String name, final byte[] data, final int flags,
                                                    final String dataType )
    {
        // With more than two requests already queued, the status shows the queue size, e.g.
        // "Request 3", instead of the progress text.
        if( pendingResults.size() > 2 )
        {
            statusText = "Request " + pendingResults.size();
        }

        // The append order keeps all parallel collections at the same index; the mask is stored as
        // a single char.
        pendingFlags.append( (char) flags );
        pendingNames.addElement( name );
        pendingTypes.addElement( dataType );
        pendingData.addElement( data );
        pendingResults.addElement( null );

        // only cached requests are looked up locally
        if( ( flags & 2 ) == 0 )
        {
            return;
        }
        Object resource = null;
        byte[] rawData;
        // If opening fails the error is only logged and cacheStore stays null; a later record
        // lookup in loadResource then throws inside its own catch and yields no local hit.
        if( cacheStore == null )
        {
            try
            {
                cacheStore = RecordStore.openRecordStore( "Joca-Cache", true );
            }
            catch( Exception e )
            {
                System.out.println( "Cannot open record store: " + e );
                e.printStackTrace();
            }
        }
        // Null means neither the jar nor the cache has a usable copy, so the slot stays null for
        // the downloader.
        rawData = loadResource( name, dataType );
        if( rawData == null )
        {
            return;
        }
        try
        {
            // Flag 1 turns the bytes into an Image; if decoding throws, the error is logged and
            // the slot remains null so the downloader fetches it.
            resource = ( ( flags & 1 ) != 0 ) ? Image.createImage( rawData, 0,
                            rawData.length ) : rawData;
            // The last slot is the one just appended; this method is synchronized, so no other
            // addResource can append in between.
            pendingResults.setElementAt( resource, pendingResults.size() - 1 );
            loadedCount++;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the queued request at the given index is delivered. While waiting it starts the background
     * downloader, repaints periodically (500ms), and restarts the downloader after an error or a timeout (15s per
     * request at first, then 50s + 25s per request). After 2 failures it shows the connection-issue alert.
     * @param index index of the queued request
     * @return the result (byte[] or Image) depending on its type
     * @throws IOException if the loading was cancelled
     */
    public final Object waitForResource( final int index ) throws IOException
    {
        // Each call resets the status line to the progress text before waiting.
        statusText = progressText;
        // Loops until the slot at index is filled or commandAction sets state 2, which ends in an
        // IOException.
        while( state != 2 )
        {
            Object result;
            if( ( result = pendingResults.elementAt( index ) ) != null )
            {
                return result;
            }
            // While state is 1 the alert is up, so no downloader is started or timed out; the loop
            // only sleeps until commandAction resets state.
            if( state != 1 )
            {
                // A null reference means no downloader yet or a discarded one; a new one is given
                // this screen and runs on its own thread.
                if( loaderThread == null )
                {
                    loaderThread = new ContentDownloader( this );
                    new Thread( loaderThread ).start();
                }
                else
                {
                    // timeout check
                    final long elapsed = System.currentTimeMillis() - loaderThread.startTime;
                    // The limit scales with the number of queued requests: with 3 queued it is
                    // 45000 ms in short mode or 50000 + 75000 = 125000 ms otherwise. An error set
                    // by the downloader counts as a failure at once.
                    if( ( loaderThread.error != null ) || ( elapsed > ( shortTimeouts ? ( 15000 *
                            pendingNames.size() ) : ( 50000 + 25000 * pendingNames.size() ) ) ) )
                    {
                        ++errorCount;
                        // The status text reports the failure only once short timeouts are already
                        // off, so the first failure under short timeouts is not shown.
                        if( !shortTimeouts )
                        {
                            statusText = ( ( loaderThread.error != null ) ? "Error " : "Timeout " ) + " #" +
                                               errorCount;
                        }
                        shortTimeouts = false;
                        if( debugMode )
                        {
                            statusText += " msg: " + loaderThread.status + " substate: " + loaderThread.step + " plf: " +
                                                   JocaMIDlet.platform + " exc: " + loaderThread.error;
                        }
                        // Dropping the reference makes the next pass start a fresh downloader.
                        loaderThread = null;
                        // On the second failure since the last reset the screen enters state 1 and
                        // shows an alert whose commands come back to commandAction; errorCount
                        // restarts from 0 for the next round.
                        if( errorCount > 1 )
                        {
                            state = 1;
                            errorCount = 0;
                            midlet.display.setCurrent( UiHelper.createAlert(
                                            JocaMIDlet.localize( "connection.issue.title" ), null,
                                            debugMode ? statusText : ( issueShown ?
                                                                       ( JocaMIDlet.localize( "connection.issue.text" ) ) :
                                                                       ( JocaMIDlet.localize( "connection.failed.text" ) ) ),
                                            this, UiHelper.cancelCommand, UiHelper.continueCommand ) );
                        }
                    }
                }
            }
            try
            {
                // wait(100) releases the monitor so commandAction's notify can wake this loop
                // early; otherwise it rechecks every 100 ms.
                synchronized( this )
                {
                    wait( 100 );
                }
                // repaint if nothing was painted for 500ms
                if( ( lastRepaint >= 0 ) && ( System.currentTimeMillis() - lastRepaint > 500 ) )
                {
                    // Setting -1 blocks further repaint calls until paintBackground, during a
                    // transfer, records a new time, so at most one repaint is pending.
                    lastRepaint = -1;
                    repaint();
                }
            }
            catch( final InterruptedException e )
            {
            }
        }
        // Reached only after a cancel set state 2.
        throw new IOException();
    }

    /**
     * Returns the requested resource data from jar resources or cache store;
     * null means does-not-exist so the caller will trigger a download.
     */
    private byte[] loadResource( final String resourceName, final String dataType )
    {
        try
        {
            // use the jar resource unless the requested version is newer than the jar
            InputStream stream = null;
            // The jar copy is used when no version is requested or the requested version, read in
            // base 36, is not newer than the jar-nav-timestamp setting (default "0"). E.g. version
            // "z" (35) against "10" (36) uses the jar. A non-numeric version throws and is caught
            // below, returning null.
            if( ( ( dataType == null ) || ( Long.parseLong( dataType, Character.MAX_RADIX ) <=
                                                    Long.parseLong( JocaMIDlet.settings.getValueOr( "jar-nav-timestamp", "0" ),
                            Character.MAX_RADIX ) ) ) &&
                    ( ( stream = getClass().getResourceAsStream( resourceName.startsWith( "/" ) ? resourceName :
                                                                         ( "/" + resourceName ) ) ) != null ) )
            {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final byte[] buffer = new byte[2048];
                try
                {
                    // The copy stops when read returns -1 at end of stream, or 0.
                    for( int n; ( n = stream.read( buffer ) ) > 0; )
                    {
                        baos.write( buffer, 0, n );
                    }
                }
                finally
                {
                    stream.close();
                }
                return baos.toByteArray();
            }

            // try the cache store
            String list = (String) recordIndex.get( resourceName );
            // On an index miss, records not yet indexed are scanned starting at recordIndex.size()
            // + 1, which relies on record ids 1 to n matching the indexed entries in order.
            if( list == null )
            {
                // index miss | scan all records
                for( int j = recordIndex.size() + 1, recordCount = cacheStore.getNumRecords(); j <= recordCount; ++j )
                {
                    final byte[] cachedRecord = cacheStore.getRecord( j );
                    // Byte 0 holds the header length L (1 plus the name bytes), bytes 1 to L-1
                    // hold "name version" in UTF-8, and data starts at byte L. E.g. "a.png 1k" is
                    // 8 bytes, so L = 9.
                    final int length = cachedRecord[0] & 0xff;
                    final String recordName = new String( cachedRecord, 1, length - 1, "UTF-8" );
                    final int spacePos = recordName.indexOf( ' ' );
                    // Every scanned record is indexed, even those before the match: the value is
                    // the record id as a char followed by the text after the first space.
                    list = (char) j + recordName.substring( spacePos + 1 );
                    recordIndex.put( recordName.substring( 0, spacePos ), list );
                    if( resourceName.equals( recordName.substring( 0, spacePos ) ) )
                    {
                        // A cached version that differs from the requested one counts as a miss,
                        // so the caller downloads a fresh copy.
                        if( ( dataType != null ) && !dataType.equals( list.substring( 1 ) ) )
                        {
                            return null;
                        }

                        // cache hit
                        final byte[] resourceData = new byte[cachedRecord.length - length];
                        System.arraycopy( cachedRecord, length, resourceData, 0, resourceData.length );
                        return resourceData;
                    }
                }
                // The name was not found in any remaining record.
                return null;
            }
            if( ( dataType != null ) && !dataType.equals( list.substring( 1 ) ) )
            {
                return null;
            }

            // cache hit
            final byte[] record = cacheStore.getRecord( list.charAt( 0 ) );
            final byte[] resourceData = new byte[record.length - ( record[0] & 0xff )];
            System.arraycopy( record, record[0] & 0xff, resourceData, 0, resourceData.length );
            return resourceData;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes data under resourceName with version dataType, replacing the existing record when the
     * name is indexed or appending a new one otherwise, then updates the index. It needs
     * cacheStore open; any failure is only logged.
     */
    public static void storeResource( final String resourceName, final byte[] data, final String dataType )
    {
        try
        {
            final String list = (String) recordIndex.get( resourceName );
            final boolean addNew = ( list == null );
            // The next record id is read before addRecord, so the index gets the id that addRecord
            // will assign.
            final int recordId = addNew ? cacheStore.getNextRecordID() : (int) list.charAt( 0 );
            final String recordName = resourceName + ' ' + dataType;
            final byte[] nameData = recordName.getBytes( "UTF-8" );
            final byte[] record = new byte[1 + nameData.length + data.length];
            // The length is read back with & 0xff, so the UTF-8 name plus version must stay within
            // 254 bytes.
            record[0] = (byte) ( nameData.length + 1 );
            System.arraycopy( nameData, 0, record, 1, nameData.length );
            System.arraycopy( data, 0, record, 1 + nameData.length, data.length );
            if( addNew )
            {
                cacheStore.addRecord( record, 0, record.length );
            }
            else
            {
                cacheStore.setRecord( recordId, record, 0, record.length );
            }
            // A null dataType is stored as the text "null" by string concatenation, both here and
            // in the record header.
            recordIndex.put( resourceName, (char) recordId + dataType );
        }
        catch( final Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Any soft-key-type command resumes waiting: state returns to 0, this screen is shown again
     * and the waiting thread is notified. Any other command cancels: state 2 makes waitForResource
     * throw, and the downloader and cached URL are dropped before exit is confirmed.
     */
    public final synchronized void commandAction( final Command command, final Displayable screen )
    {
        if( MenuCanvas.isSoftKeyType( command ) )
        {
            // resume waiting
            state = 0;
            midlet.display.setCurrent( this );
            // The method already holds this monitor, so the nested lock is re-entrant; notify
            // requires the monitor to be held.
            synchronized( this )
            {
                this.notify();
            }
        }
        else
        {
            // cancel everything
            state = 2;
            loaderThread = null;
            cachedUrl = null;
            midlet.confirmExit();
        }
    }

    /**
     * Picks the server URL once and caches it; a '?' in the configured URL is
     * replaced by a random server number below "jcl-server-count".
     */
    public final String getServerUrl()
    {
        // The URL is chosen only on the first call after startup or after a cancel.
        if( cachedUrl == null )
        {
            int pos;
            String result =
                    JocaMIDlet.settings.getValueOr( "jcl-server-url", "http://192.168.3.9/Joca-JCL-Handler" );
            if( ( pos = result.indexOf( '?' ) ) != -1 )
            {
                final int count = JocaMIDlet.settings.getInt( "jcl-server-count", 2 );
                // The unsigned shift makes the random value non-negative, so the remainder falls
                // in 0 to count-1; with count 2, "a?b" becomes "a0b" or "a1b". A count of 0 throws
                // ArithmeticException.
                result = result.substring( 0, pos ) + ( ( new Random().nextInt() >>> 1 ) % count ) +
                                 result.substring( pos + 1 );
            }
            cachedUrl = result;
        }
        return cachedUrl;
    }

    /**
     * Closes the cache record store.
     */
    public static void closeCache()
    {
        try
        {
            if( cacheStore != null )
            {
                // Setting the field to null makes the next cached addResource reopen the store;
                // recordIndex is kept.
                cacheStore.closeRecordStore();
                cacheStore = null;
            }
        }
        catch( final RecordStoreException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes and deletes the cache record store and clears the record index.
     */
    public static void clearCache()
    {
        try
        {
            // The store is closed first because RecordStore.deleteRecordStore refuses to delete an
            // open store.
            closeCache();
            RecordStore.deleteRecordStore( "Joca-Cache" );
            // A fresh index is needed because the record ids of the deleted store no longer apply.
            recordIndex = new Hashtable();
        }
        catch( RecordStoreException e )
        {
            e.printStackTrace();
        }
    }
}
