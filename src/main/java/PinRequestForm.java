/*
 * Starts a fresh session. getText creates the variable table if it is missing, empties the history
 * and the data store values, then writes every extra attribute collected by setAttribute as a
 * variable, expanding each value at that moment. It then sets PINSET when a loader exists and PLID
 * to the device type, and returns the next target.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Screen that sets up session variables.
 */
final class PinRequestForm extends BoundedText {

    private Vector entries = new Vector();

    PinRequestForm() {
        super(101);
    }

    /**
     * Reset the session data and store the screen parameters.
     */
    public final String getText() {
        if (context.variables == null) {
            context.variables = new Hashtable();
        }
        context.history.removeAllElements();
        VariableScope scope = context.dataStore;
        if (scope.values != null) {
            scope.values.clear();
        }
        Enumeration params = entries.elements();
        while (params.hasMoreElements()) {
            NamePair param = (NamePair)params.nextElement();
            context.setValue(
                    param.name,
                    context.expand(param.value));
        }
        if (context.loader != null) {
            context.setValue("PINSET", "Y");
        }
        context.setValue("PLID", ResourceLoader.getDeviceType());

        return nextTarget;
    }

    /**
     * Construct a page block property from name and value pair.
     */
    final boolean setAttribute(String name, String value) {
        // Names the superclass rejects become session variables under upper-cased names;
        // duplicates are all kept and applied in order, so the last one wins.
        if (super.setAttribute(name, value)) {
            return true;
        }

        NamePair pair = new NamePair();
        pair.name = name.toUpperCase();
        pair.value = value;
        entries.addElement(pair);

        return true;
    }
}
