/*
 * Shows an alert for an alert step with one or two commands, and sends the chosen command to the
 * next page. The constructor expands the step's title, maps the numeric alert type and adds a
 * second command only when the step has a target. commandAction then picks the step's next or exit
 * page and has the application singleton show it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ErrorAlert extends Alert implements CommandListener {
	private AlertStep step;
	private Command firstCommand, secondCommand;

	ErrorAlert(AlertStep step) {

		super(step.context.expand(step.title));

		this.step = step;
		// Codes 1 to 5 choose the alert type, and any other value leaves the type unset.
		switch (step.alertType) {
		case 1:
			setType(AlertType.INFO);
			break;
		case 3:
			setType(AlertType.ERROR);
			break;
		case 2:
			setType(AlertType.WARNING);
			break;
		case 5:
			setType(AlertType.CONFIRMATION);
			break;
		case 4:
			setType(AlertType.ALARM);
			break;
		}

		String label = WAY4Mobile.getButtonLabel(step, false);
		int type = WAY4Mobile.getButtonType(step, false);
		firstCommand = new Command(label, type, 1);
		addCommand(firstCommand);

		if (step.hasTarget()) {
			label = WAY4Mobile.getButtonLabel(step, true);
			type = WAY4Mobile.getButtonType(step, true);
			secondCommand = new Command(label, type, 1);
			addCommand(secondCommand);
		}

		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable disp) {

		Screen next = null;

		if (cmd == firstCommand && step.hasNext()) {
			next = step.gotoNext();
		}

		if (cmd == this.secondCommand && step.hasTarget()) {
			next = step.gotoExit();
		}
		WAY4Mobile.getInstance().showPage(next, true);
	}

}
