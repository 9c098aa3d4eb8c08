/*
 * Holds Option entries in insertion order and works on them through a current group: each added
 * option gets the group in effect at that time, and validation, value updates and clearing touch
 * only that group. validateAndApply checks required input fields first and commits nothing if any
 * is empty; when all pass it enables the group's named options and writes flagged or conditional
 * ones to the settings. buildSummary and collectValues then read only enabled options, so they
 * reflect groups that passed validation. Lookups are linear scans returning the first match.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;

import tv.quarevo.JocaMIDlet;

public final class OptionList
{
    public JocaMIDlet midlet;
    /**
     * Insertion order is kept, so lookups return the earliest match and the summary lists options
     * in the order added.
     */
    private Vector options = new Vector();
    /**
     * Group assigned to newly added options; validation, value updates and
     * clearing act on the options of this group.
     */
    public int currentGroup;
    public byte[] rawData;

    public OptionList( final JocaMIDlet midlet )
    {
        this.midlet = midlet;
    }

    /**
     * Returns the first option with that name, or null; name must be non-null because equals is
     * called on it.
     */
    public final Option findOption( final String name )
    {
        for( int i = 0; i < options.size(); ++i )
        {
            final Option option = (Option) options.elementAt( i );
            if( name.equals( option.name ) )
            {
                return option;
            }
        }
        return null;
    }

    /**
     * Clears the enabled flag of all options which belong to the current group.
     */
    public final void clearGroupSelection()
    {
        for( int i = 0; i < options.size(); ++i )
        {
            final Option option = (Option) options.elementAt( i );
            if( option.group == currentGroup )
            {
                option.enabled = false;
            }
        }
    }

    /**
     * Builds an alert with back and continue commands, then adds one text row per enabled, named
     * option whose flag 2 is clear and whose value is a ChoiceItem, InputItem or TextItem with
     * non-null text; plain String values are skipped.
     */
    public final MenuCanvas buildSummary( final CommandListener listener )
    {
        final MenuCanvas alert = UiHelper.createAlert( JocaMIDlet.localize( "summary.title" ), null,
                JocaMIDlet.localize( "summary.text" ), listener, UiHelper.backCommand, UiHelper.continueCommand );
        for( int i = 0; i < options.size(); ++i )
        {
            final Option option = (Option) options.elementAt( i );
            if( ( option.name == null ) || ( ( option.flags & 2 ) != 0 ) )
            {
                continue;
            }
            else if( !option.enabled )
            {
                continue;
            }

            // unlike getValueText, buildSummary only looks at UI items
            final Object uiWidget = option.value;
            if( uiWidget instanceof BaseItem )
            {
                final String name = ( (BaseItem) uiWidget ).label;
                String text = ( uiWidget instanceof ChoiceItem ) ? ( (ChoiceItem) uiWidget ).getValue() :
                              ( ( uiWidget instanceof InputItem ) ? ( (InputItem) uiWidget ).text :
                                ( ( ( uiWidget instanceof TextItem ) ? ( (TextItem) uiWidget ).text : null ) ) );
                if( text != null )
                {
                    alert.addItem( new TextItem( name, text, 4,
                                    1 ) );
                }
            }
        }
        return alert;
    }

    /**
     * Collects the values of the enabled options by name; options with flags
     * are also listed by name under "flags-" plus their flags.
     */
    public final Hashtable collectValues()
    {
        // E.g. enabled options a and b both with flags 8 give a and b mapped to their value texts
        // plus "flags-8" mapped to "a,b"; a later duplicate name overwrites the earlier value.
        final Hashtable result = new Hashtable();
        for( int i = 0; i < options.size(); ++i )
        {
            final Option option = (Option) options.elementAt( i );
            if( option.name == null )
            {
                continue;
            }
            else if( !option.enabled )
            {
                continue;
            }

            result.put( option.name, option.getValueText() );
            if( option.flags != 0 )
            {
                final String key = "flags-" + option.flags;
                String flag = (String) result.get( key );
                flag = ( flag == null ) ? option.name : ( flag + ',' + option.name );
                result.put( key, flag );
            }
        }

        return result;
    }

    /**
     * Matches with equals against each value, so a String matches any equal string; a null
     * argument always returns null.
     */
    public final Option findByValue( final Object value )
    {
        if( value != null )
        {
            for( int i = 0; i < options.size(); ++i )
            {
                final Option option = (Option) options.elementAt( i );
                if( value.equals( option.value ) )
                {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * Returns a message naming the required input fields of the current group that are empty;
     * otherwise enables the named options of the current group, stores those with flag 8 or a
     * condition in the settings, and returns null.
     */
    public final String validateAndApply()
    {
        // Stays null until the first empty field, then holds the localized prefix followed by the
        // labels joined by ", ".
        StringBuffer result = null;

        // validate options first - only when there's no error, all values are committed
        for( int i = 0; i < options.size(); ++i )
        {
            final Option option = (Option) options.elementAt( i );
            if( option.group == currentGroup )
            {
                final Object value = option.value;
                // Only required (flag 1 clear), named InputItem options are checked; a field that
                // is null or only whitespace counts as empty.
                if( ( ( option.flags & 1 ) == 0 ) && ( option.name != null ) )
                {
                    if( value instanceof InputItem )
                    {
                        final InputItem entryBox = (InputItem) value;
                        final String field = entryBox.text;
                        if( ( field == null ) || ( field.trim().length() == 0 ) )
                        {
                            if( result == null )
                            {
                                result = new StringBuffer( JocaMIDlet.localize( "missing.text" ) );
                                result.append( ' ' );
                            }
                            else
                            {
                                result.append( ", " );
                            }
                            result.append( entryBox.label );
                        }
                    }
                }
            }
        }

        // if there was an error, show it now
        if( result != null )
        {
            return result.toString();
        }

        // Reached only when every required field has text, so a single empty field leaves the
        // whole group uncommitted.
        for( int i = 0; i < options.size(); ++i )
        {
            final Option option = (Option) options.elementAt( i );
            if( ( option.group == currentGroup ) && ( option.name != null ) )
            {
                option.enabled = true;
                // With a condition set, the stored value is "" unless the named option's value
                // text is exactly "true"; findOption must find that option, or a
                // NullPointerException results.
                if( ( ( option.flags & 8 ) != 0 ) || ( option.condition != null ) )
                {
                    JocaMIDlet.settings.put( option.name, ( ( option.condition != null ) && !"true".equals(
                                    findOption( option.condition ).getValueText() ) ) ? "" : ( option.getValueText() ) );
                }
            }
        }

        return null;
    }

    /**
     * Replaces the value of the first same-named option in the current group, or appends a new
     * option there; same-named options in other groups are left alone.
     */
    public final void setValue( final String name, final String value )
    {
        for( int i = 0; i < options.size(); ++i )
        {
            final Option option = (Option) options.elementAt( i );
            if( option.group == currentGroup )
            {
                if( name.equals( option.name ) )
                {
                    option.value = value;
                    return;
                }
            }
        }
        addOption( new Option( name, value, null ) );
    }

    public final void addOption( final Option option )
    {
        // The option's group is overwritten with the current group, whatever it held before.
        options.addElement( option );
        option.group = currentGroup;
    }
}
