import java.util.Enumeration;
import java.util.Vector;

/**
 * Class: Znamena evaluate, ze vsechny hodnoty, ktere se obdrzi pomoci metody
 * getString (klice jsou ulozeny v atributu values, oddelene carkou), jsou
 * stejne. Pri mene nez dvou klicich nebo jinak vraci false.
 */
final class EqualsCondition extends Condition {
    /** Klice k ziskani hodnot z ws.getString(key) */
    private Vector values;

    /** Rozparsuje list klicu */
    final boolean acceptsArgument(String key) {
        // The list is replaced on every call, so only the last argument's keys are checked; keys
        // are taken exactly as split, without trimming.
        values = StringUtil.split(key, ',');
        return true;
    }

    /** Vysledek je true, pokud vsechny hodnoty jsou stejne */
    final boolean evaluate(MidletEngine ws) {
        // Musi byt alespon dve
        if (values.size() < 2)
            return false;
        String first, test;
        Enumeration en = values.elements();

        // existuje testovana hodnota?
        if ((first = ws.getString((String) en.nextElement())) == null)
            return false;

        // porovna vsechny stejne?
        while (en.hasMoreElements()) {
            // A missing value (null) never equals the non-null first one, so any absent key makes
            // the result false.
            test = ws.getString((String) en.nextElement());
            if (!first.equals(test))
                return false;
        }
        // Reached only when every key resolved to the same string as the first.
        return true;
    }
}
