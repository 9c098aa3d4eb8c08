package unnamed;

/**
 * A named value, which is either a String or an item (InputItem, ChoiceItem, TextItem),
 * together with its group and flags.
 */
public final class Option
{
    public String name;
    public Object value;
    public String[] options;
    /** Group the option was added to. */
    public int group;
    /** Mask: 1 = not required, 2 = hide from summary screen, 8 = store in the settings. */
    public int flags;
    public String href;
    /** Name of an option whose value must be "true" for this option's value to be stored. */
    public String condition;
    /** Whether the option's value was accepted, so it is included in the summary and the collected values. */
    public boolean enabled;

    public Option( final String name, final Object value, final String[] options )
    {
        this.name = name;
        this.value = value;
        this.options = options;
    }

    public final String getValueText()
    {
        if( this.value instanceof String )
        {
            return (String) this.value;
        }

        if( this.value instanceof InputItem )
        {
            final InputItem text = (InputItem) this.value;
            final String data = text.text;
            // With constraints 256 and non-empty text, the text is reformatted through getDate and
            // formatDate; otherwise it is returned unchanged.
            return ( text.constraints == 256 &&
                            ( !"".equals( data ) ) ) ? UiHelper.formatDate( text.getDate() )
                                                             : data;
        }
        else if( this.value instanceof ChoiceItem )
        {
            final ChoiceItem choice = (ChoiceItem) this.value;
            // When set, options supplies the returned texts in place of the item labels, matched
            // by index, so it needs at least as many entries.
            final String[] choices = ( options == null ) ? choice.options : options;
            // Type 2 allows several selections, joined with ',' as in "red,blue". None selected
            // gives an empty string.
            if( choice.mode != 2 )
            {
                return choices[choice.selected];
            }

            // multiple selection: join the selected entries
            final StringBuffer buffer = new StringBuffer();
            for( int i = 0; i < choice.checked.length; ++i )
            {
                if( choice.checked[i] )
                {
                    if( buffer.length() > 0 )
                    {
                        buffer.append( ',' );
                    }
                    buffer.append( choices[i] );
                }
            }
            return buffer.toString();
        }
        else if( this.value instanceof TextItem )
        {
            return ( (TextItem) this.value ).text;
        }
        else if( this.value == null )
        {
            // A missing value reads as an empty string, so callers never get null from here.
            return "";
        }
        else
        {
            return this.value.toString();
        }
    }
}
