/*
 * Runs PIN entry as a small state machine driven by commandAction. PageFactory.showCommand
 * restarts it from the stored pinTries; state 0 checks the entered PIN against the stored "pin",
 * state 1 handles the wrong-PIN alert, state 2 accepts a new PIN typed twice, and state 3 handles
 * the mismatch alert. On success the PIN goes into options, validateAndApply runs and listener
 * gets okCommand. create must run before any command arrives.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import tv.quarevo.JocaMIDlet;

public final class PinController implements CommandListener, PageFactory {
	public MenuCanvas pinScreen, newPinScreen;
	public JocaMIDlet midlet;
	public CommandListener listener;
	public OptionList options;
	public InputItem pinField, newPinField, confirmField;
	/**
	 * Remaining attempts, kept in step with the "pinTries" setting and reset to 3 after each
	 * success.
	 */
	public int tries;
	public int state;

	//	Builds the PIN entry screens
	public final void create(JocaMIDlet midlet, CommandListener listener, XmlParser parser,
			OptionList options) {
		this.midlet = midlet;
		this.listener = listener;
		this.options = options;

		pinField = new InputItem(JocaMIDlet.localize("pin.label"), "", 4, TextField.PASSWORD
				| TextField.NUMERIC);
		newPinField = new InputItem(JocaMIDlet.localize("pin.new.label"), "", 4, TextField.PASSWORD
				| TextField.NUMERIC);
		confirmField = new InputItem(JocaMIDlet.localize("pin.confirmation.label"), "", 4,
				TextField.PASSWORD | TextField.NUMERIC);

		pinScreen = UiHelper.createAlert(JocaMIDlet.localize("pin.title"), null, JocaMIDlet
				.localize("pin.text"), this, UiHelper.backCommand, UiHelper.continueCommand);
		pinScreen.addItem(pinField);
		newPinScreen = UiHelper.createAlert(JocaMIDlet.localize("pin.new.title"), null, JocaMIDlet
				.localize("pin.new.text"), this, UiHelper.continueCommand, UiHelper.backCommand);
		newPinScreen.addItem(newPinField);
		newPinScreen.addItem(confirmField);
	}

	private void resetState() {
		tries = JocaMIDlet.settings.getInt("pinTries", 0);

		// With pinTries missing or zero there is no usable PIN, so the user goes straight to
		// choosing a new one.
		state = tries > 0 ? 0 : 2;
		midlet.display.setCurrent(state == 0 ? pinScreen : newPinScreen);
	}

	public final void commandAction(Command command, Displayable screen) {
		if (command == PageFactory.showCommand) {
			resetState();
			return;
		}
		// Back from any screen leaves the flow, whatever the state.
		if (command == UiHelper.backCommand || command == PageFactory.backCommand) {
			listener.commandAction(PageFactory.backCommand, screen);
			return;
		}
		switch (state) {
		case 0:
			if (pinField.text.equals(JocaMIDlet.settings.get("pin"))) {
				JocaMIDlet.settings.putInt("pinTries", 3);
				options.setValue("pin", pinField.text);

				options.validateAndApply();
				listener.commandAction(okCommand, pinScreen);
				return;
			}
			else {
				state = 1;
				// The decremented count is saved before the alert shows, so it persists; e.g. 3
				// tries and a wrong PIN store 2.
				JocaMIDlet.settings.putInt("pinTries", --tries);
				pinField.text = "";
				pinField.x = 0;
				MenuCanvas alert;
				if (tries > 0) {
					String text = JocaMIDlet.localize("pin.wrong.text");
					// The localized text must contain "{0}", which is replaced by the remaining
					// count.
					int w = text.indexOf("{0}");
					alert = UiHelper.createAlert(
							JocaMIDlet.localize("pin.error.title"), null,
							text.substring(0, w) + tries + text.substring(w + 3),
							this, UiHelper.newCommand, UiHelper.continueCommand);
				}
				else {
					// With no tries left every setting, the PIN included, is cleared and only
					// continue is offered.
					JocaMIDlet.settings.clear();
					alert = UiHelper.createAlert(
							JocaMIDlet.localize("pin.error.title"), null,
							JocaMIDlet.localize("pin.fatal.text"),
							this, UiHelper.continueCommand, null);
				}
				midlet.display.setCurrent(alert);
				return;
			}

		case 1:
			// From the error alert, newCommand or exhausted tries clear the settings and lead to
			// the new-PIN screen; any other command allows another attempt.
			if (command == UiHelper.newCommand || tries <= 0) {
				JocaMIDlet.settings.clear();

				state = 2;
				midlet.display.setCurrent(newPinScreen);
			}
			else {
				state = 0;
				midlet.display.setCurrent(pinScreen);
			}
			break;

		case 2:
			String password = newPinField.text;
			// Accepted only when exactly four characters long and equal to the confirmation.
			if (password.length() == 4 && password.equals(confirmField.text)) {
				JocaMIDlet.settings.put("pin", password);

				tries = 3;
				JocaMIDlet.settings.putInt("pinTries", tries);

				options.setValue("pin", password);
				options.validateAndApply();

				listener.commandAction(okCommand, screen);

				return;
			}
			else {
				// Continue on the mismatch alert reaches state 3, which returns to the new-PIN
				// screen.
				state = 3;
				midlet.display.setCurrent(UiHelper.createAlert(JocaMIDlet
						.localize("pin.error.title"), null, JocaMIDlet
						.localize("pin.mismatch.text"), this, UiHelper.continueCommand, null));
				break;

			}
		case 3:
			state = 2;
			midlet.display.setCurrent(newPinScreen);
		}
	}
}
