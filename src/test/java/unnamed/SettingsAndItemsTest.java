/*
 * Tests preferences, option lists, calculated fields, text input and menu selection one piece at a
 * time on the device that Emulator starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import tv.quarevo.JocaMIDlet;

/** Preferences, OptionList, CalcItem, InputItem and MenuCanvas on MicroEmulator's headless device. */
public class SettingsAndItemsTest {
    /**
     * The device is started once for the class, because the items and the MIDlet need it before
     * any test runs.
     */
    @BeforeClass
    public static void device() throws Exception {
        Emulator.start(false);
    }

    @Test
    public void preferencesFallBackToRegistryAndKeepPutValues() {
        // With nothing stored, the value comes from the registry, and a key that is unknown there
        // gives the fallback.
        assertEquals("PIN", new Preferences().get("pin.title"));
        assertEquals("d", new Preferences().getValueOr("unset.key", "d"));
        // A value put through one instance is read back by a new one, so the stored values are
        // shared.
        new Preferences().put("pin.title", "Code");
        assertEquals("Code", new Preferences().get("pin.title"));
    }

    @Test
    public void validateAndApplyRefusesEmptyRequiredInputThenStoresFlag8Values() {
        OptionList list = new OptionList(Emulator.midlet);
        InputItem name = new InputItem("Name", "", 20, 0);
        list.addOption(new Option("name", name, null));
        Option colour = new Option("colour", "red", null);
        colour.flags = 8;
        list.addOption(colour);

        // When validation is refused, nothing is applied, and the colour stays unset.
        assertEquals("Please fill in: Name", list.validateAndApply());
        assertNull(JocaMIDlet.settings.get("colour"));

        name.text = "Ann";
        assertNull(list.validateAndApply());
        assertEquals("red", JocaMIDlet.settings.get("colour"));
        // Only the option with flag 8 is written to the settings, so the name is validated but
        // never stored.
        assertNull(JocaMIDlet.settings.get("name"));
    }

    @Test
    public void calcItemComputesOverOptionValues() {
        OptionList list = new OptionList(Emulator.midlet);
        list.addOption(new Option("a", "3", null));
        InputItem b = new InputItem("B", "4", 5, TextField.NUMERIC);
        list.addOption(new Option("b", b, null));
        CalcItem total = new CalcItem("Total", "(a + b) * 2 - b / 2", list);
        // With a = 3 and b = 4, (3 + 4) * 2 - 4 / 2 gives 14 - 2 = 12.
        assertEquals("12", total.toString());
        b.text = "10";
        // The value is read anew on each call, so b = 10 gives (13) * 2 - 10 / 2 = 26 - 5 = 21.
        assertEquals("21", total.toString());
    }

    @Test
    public void inputItemTypesMultiTapsAndDeletes() {
        MenuCanvas menu = new MenuCanvas(null, null, null);
        InputItem text = new InputItem("T", "", 5, 0);
        InputItem number = new InputItem("N", "", 2, TextField.NUMERIC);
        menu.addItem(text);
        menu.addItem(number);

        text.handleKey('2', 1);
        text.handleKey('2', 1);
        text.handleKey('3', 1);
        // Pressing 2 twice turns a into b, and pressing 3, a different key, starts a new letter d.
        assertEquals("bd", text.text);
        text.handleKey(-8, 1);
        assertEquals("b", text.text);
        text.handleKey(-6, 1);
        assertEquals("", text.text);

        number.handleKey('2', 1);
        number.handleKey('2', 1);
        number.handleKey('7', 1);
        // A numeric field does not cycle, so the second 2 is a new digit, and the 7 is dropped at
        // the length limit of 2.
        assertEquals("22", number.text);
    }

    @Test
    public void menuKeepsItsSelectionWhenAnItemIsInsertedBeforeIt() {
        MenuCanvas menu = new MenuCanvas(null, null, null);
        InputItem second = new InputItem("B", "", 5, 0);
        menu.addItem(new InputItem("A", "", 5, 0));
        menu.addItem(second);
        menu.selectItem(1);
        menu.insertItem(0, new InputItem("C", "", 5, 0));
        // The insertion shifts the selection from index 1 to 2, so it stays on the same item.
        assertSame(second, menu.getCurrentItem());
    }

    @Test
    public void aRequestedFullScreenIsSetOnTheCanvas() throws Exception {
        // The static flag is read when a canvas is built and is reset in finally, so later
        // canvases are not full screen.
        MenuCanvas.fullScreenRequested = true;
        try {
            Field mode = Displayable.class.getDeclaredField("fullScreenMode");
            mode.setAccessible(true);
            assertTrue(mode.getBoolean(new MenuCanvas(null, null, null)));
        } finally {
            MenuCanvas.fullScreenRequested = false;
        }
    }
}
