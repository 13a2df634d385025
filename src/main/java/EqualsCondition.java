import java.util.Enumeration;
import java.util.Vector;

/**
 * Class: Znamena evaluate, ze vsechny hodnoty, ktere se obdrzi pomoci metody
 * getString (klice jsou ulozeny v atributu keys, oddelene carkou), jsou
 * stejne. Pri mene nez dvou klicich nebo jinak vraci false.
 */
final class EqualsCondition extends Condition {
    /** Klice k ziskani hodnot z ws.getString(key) */
    private Vector keys;

    /** Rozparsuje list klicu */
    final boolean acceptsArgument(String list) {
        // The list is replaced on every call, so only the last argument's keys are checked; keys
        // are taken exactly as split, without trimming.
        keys = StringUtil.split(list, ',');
        return true;
    }

    /** Vysledek je true, pokud vsechny hodnoty jsou stejne */
    final boolean evaluate(MidletEngine ws) {
        // Musi byt alespon dve
        if (keys.size() < 2)
            return false;
        String first, test;
        Enumeration en = keys.elements();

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
