/**
 * Class: Navesti s cilovym mistem. toString vraci navesti (nebo "0")
 * spolu s textem cile.
 */
public final class GotoLabel implements Encodable {
    public String label = null;

    // Cilove misto
    ValueItem target = null;

    public final String toString() {
        // An empty label is treated like a missing one and shown as "0".
        if (label == null || label.length() <= 0) {
            if (target == null) return "";
            return "0 (" + target.text + ")";
        } else
            return target == null ? label : label + " (" + target.text + ")";
    }

    public final void encode(LtvStream out) {
        // Written as "0" when the label is null or empty, matching what toString shows.
        if (label == null || label.length() <= 0) out.writeObject("0");
        else
			out.writeObject(label);
    }
}
