package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import tv.quarevo.JocaMIDlet;

/** A "builder" or "creator" of a jcl page. This will interpret
 * the current XML event structure, provide a jcl view and
 * handle user inputs.
 * 
 */
public interface PageFactory extends CommandListener {
    /**
     * These commands are internal signals between pages and are compared by identity. Their labels
     * start with '_', and each uses a different type.
     */
    public static final Command backCommand = new Command("_BACK", Command.BACK, 100);
    public static final Command showCommand = new Command("_SHOW", Command.SCREEN, 100);
    public static final Command okCommand = new Command("_OK", Command.OK, 100);

    /** Create the view using the state of the given XML
     * parser - possibly reading additional data (for example
     * listed items) in the process. Also, the command listener
     * the view connects to has to be specified, so that
     * user inputs can be handled.
     */
    public void create(JocaMIDlet midlet, CommandListener listener, XmlParser parser, OptionList options);
}
