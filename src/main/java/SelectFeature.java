import java.util.Enumeration;
import java.util.Vector;

/**
 * Class: Featura s vyberem polozky. Vybrana polozka se uklada do promennych
 * urcenych atributy FIELD, VALUE a KEEP.
 */
public class SelectFeature extends ListMenu {
    /* name of variable to set to the item's value */
    String fieldName;

    /* name of variable to set to the item's label */
    private String subFieldName;

    /* name of variable holding the selected value */
    private String valueName;

    /* Store also selected value */
    private boolean keepValue = false;

    /* Forced selection */
    private int selectedIndex = -1;

    /* Last selected value */
    private Object selectedValue = null;

    SelectFeature() {
        super();
        // Marks this feature as the selection kind; other code may branch on this type number.
        this.type = 6;
    }

    public final boolean hasNext() {
        // Never offers a plain next step; moving on happens only by selecting an item in
        // selectItem.
        return false;
    }

    /*
     * Nastavuj selectedIndex podle selectedValue
     */
    public final Vector getItems() {
        Vector v = super.getItems();
        // With KEEP set, the index follows the remembered value, so the earlier choice stays
        // selected after the list is rebuilt; with duplicates the last match wins, and with none
        // the position is found again.
        if (keepValue && selectedValue != null) {
            int sz = v.size();
            selectedIndex = -1;
            for (int i = 0; i < sz; i++)
                // Hledej posledni vyskyt selectedValue
                if (selectedValue.equals(((MenuItem) v.elementAt(i)).value))
                    selectedIndex = i;
        } else
            selectedIndex = -1;
        return v;
    }


    /**
     * Vybere polozku a prejde na dalsi krok.
     */
    public final Screen selectItem(MenuItem item) {
        loadFrom(item);
        return gotoNext();
    }


    public void loadFrom(MenuItem item) {
        // The displayed label becomes the forced value before any variables are set.
        forcedValue = item.getLabel();
        // data may be seen locally too
        if (fieldName != null)
            context.setValue(fieldName, item.value);
        // also as a field of entry
        if (subFieldName != null)
            context.setValue(subFieldName, item.getLabel());
        if (keepValue)
            selectedValue = item.value;
        // Special interpretation of ".set"
        Object obj;
        VariableScope vars = item.vars;
        // The ".set" entry is applied only when it is a TlvMap; each of its keys is copied
        // into the context, so it can overwrite the FIELD values set above.
        if (vars != null && (obj = vars.lookup(".set")) != null &&
            obj instanceof TlvMap) {
            TlvMap v = (TlvMap) obj;
            Enumeration e = v.table.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                context.setValue(key, v.getObject(key));
            }
        }
    }

    /**
     * Vrati pozici polozky podle pozice nebo hodnoty ulozene v dane promenne.
     */
    public final int getPosition() {
        // Pokud je selectedIndex nastaven, vrat ho
        if (keepValue && selectedIndex != -1) return selectedIndex;
        if (position != null) {
            // get literal value of specified property
            String pos;
            // An unresolved or non-numeric position selects the first item.
            if ((pos = context.expand(position)) == null) return 0;
            else
				return StringUtil.parseInt(pos, 0, 0);
        } else {
            if (items == null || items.isEmpty()) return 0;
            int sz = items.size();
            // value stored for VALUE
            String val;
            // With no match, or no stored value, the first item is selected.
            if ((val = context.expand(valueName)) == null) return 0;
            for (int i = 0; i < sz; i++)
                // find item where selector == VALUE
                if (val.equals(((MenuItem) items.elementAt(i)).value)) return i;
            return 0;
        }
    }


    boolean setAttribute(String key, String value) {
        String upperKey = key.toUpperCase();
        if (upperKey.equals("FIELD")) {
            int i;
            // "FIELD=a,b" sets a to the item's value and b to its label; without a comma only the
            // value variable is set.
            if ((i = value.indexOf(',')) < 0) fieldName = value;
            else {
                fieldName = value.substring(0, i);
                this.subFieldName = value.substring(i + 1);
            }
        } else if (upperKey.equals("VALUE")) valueName = value;
        else if (upperKey.equals("KEEP")) keepValue = StringUtil.parseBoolean(value);
        else
			return super.setAttribute(key, value);
        return true;
    }
}
