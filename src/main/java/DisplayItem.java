/**
 * Shows the SHOW property text when set, otherwise the value's string form.
 */
public class DisplayItem {

    Object value;
    TlvMap properties;

    public final String toString() {
        String text;

        if ((text = properties.getString("SHOW")) != null) {
            return text;
        }
        return value.toString();
    }
}
