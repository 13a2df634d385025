/*
 * Collects an amount and its currency for a page block that is configured by name and value
 * attributes. setAttribute records the variable names and page targets. getTitle, getValueText and
 * getCurrency read and expand context variables to present the current state. attach copies that
 * state into the shared amountData object that is handed to the menu item. selectCurrency updates
 * amountData and, where one is configured, a currency variable. getNextTarget branches on the
 * public wrongFlag and emptyFlag set by callers, and only on the normal path writes amountData
 * back into the amount variable before moving on as the superclass decides.
 */
import java.util.Vector;

/**
 * Numeric data entry handler.
 */
public final class AmountForm extends ImapAccount {

    /**
     * Shared with menu items through attach, so its label and currency target are the same object
     * the menu shows and the object getNextTarget stores in the amount variable.
     */
    public LabelledValue amountData = new LabelledValue();

    private String title = "";

    public String fieldName;

    /**
     * Variable that receives the selected currency label; it is set from the part after the comma
     * in FIELD, or defaulted to CURR by selectCurrency.
     */
    private String currencyField;
    private String valueField;
    /**
     * Optional currency reference from the second VALUE part, either text to expand or a braced
     * variable name such as {CUR2}.
     */
    private String valueSecondary;

    private String emptyTarget;
    private String wrongTarget;
    /**
     * Page looked up before every display; see getDisplayText.
     */
    private String prepTarget;
    private String currencyName;
    private String amountField;

    public boolean wrongFlag;
    public boolean emptyFlag;

    AmountForm() {
        super(9);
    }

    final String getNextTarget() {
        // Wrong input takes precedence over empty input; without a configured page, returning the
        // current page name keeps the user on the same page.
        if (wrongFlag) {
            return (wrongTarget != null)?
                    wrongTarget:
                    MidletEngine.getCurrentPageName();

        } else if (emptyFlag) {
            return (emptyTarget != null)?
                    emptyTarget:
                    MidletEngine.getCurrentPageName();

        } else {
            // Only the normal path stores the entered amount, so a wrong or empty entry leaves the
            // amount variable as it was.
            if (amountField != null) {
                context.setValue(
                        amountField,
                        amountData);
            }
            return super.getNextTarget();
        }
    }

    /**
     * Return user-friendly amount data entry subject.
     */
    public final String getTitle() {
        return context.expand(title);
    }

    /**
     * Return user-friendly amount definition.
     */
    public final String getValueText() {
        // Without a VALUE attribute the text is the label of the LabelledValue already stored in
        // the amount variable, or empty when there is none.
        if (valueField == null) {
            LabelledValue value;

            if ((amountField != null) &&
                    ((value = (LabelledValue)context.getValue(
                    amountField)) != null)) {
                return value.label;
            }
            return "";
        }
        return context.expand(valueField);
    }

    /**
     * Return amount-specific currency descriptor.
     */
    public final ValueItem getCurrency() {
        ValueItem ret = null;

        // The currency is found step by step: braced variable, expanded text, the target of the
        // stored amount, the currency variable (or CURR), and finally the first row of the content
        // table; each step runs only while nothing has been found.
        if (valueSecondary != null) {
            if (valueSecondary.startsWith("{")) {
                // Strips the first and last characters, e.g. {CUR2} of length 6 gives substring(1,
                // 5) = CUR2, whose value names the item to find.
                String field = valueSecondary.substring(
                        1, valueSecondary.length() - 1);
                ret = context.findItem(
                        (String)context.unwrapValue(field));
            }
            // Also reached when the braced lookup found nothing, so the raw text is tried after
            // expansion.
            if (ret == null) {
                ret = context.findItem(
                        context.expand(valueSecondary));
            }

        }

        if (ret == null) {

            if (amountField != null) {
                LabelledValue value;

                if ((value = (LabelledValue)context.getValue(
                    amountField)) != null) {
                    ret = value.target;
                }
            }

            if (ret == null) {
                String tableName;

                if (currencyField != null) {
                    tableName = (String)context.unwrapValue(currencyField);
                } else {
                    tableName = (String)context.unwrapValue("CURR");
                }

                ret = context.findItem(tableName);

                if ((ret == null) &&
                        (context.content != null)) {
                    // Last resort when no variable or table name leads to an item.
                    ret = (ValueItem)context.content.rows.elementAt(0);
                }
            }
        }

        return ret;
    }

    /**
     * Select the currency by its item id.
     */
    public final boolean selectCurrency(int id) {
        ValueItem currency;

        if ((currency = context.findItemById(id)) == null) {
            return false;
        }
        amountData.target = currency;

        // With no variable configured, CURR becomes the currency variable for the rest of this
        // form's life, so later getCurrency calls read the same name.
        if ((currencyField == null) &&
                (amountField == null)) {
            currencyField = "CURR";
        }
        if (currencyField != null) {
            context.setValue(
                    currencyField,
                    currency.label);
        }

        return true;
    }

    /**
     * Return currencies available for the amount.
     */
    public final Vector getCurrencies() {
        // A fixed CURR attribute limits the choice to that single item; if findItem returns null,
        // the one-element list holds that null.
        if (currencyName != null) {
            ValueItem item = context.findItem(
                    context.expand(currencyName));
            Vector ret = new Vector();
            ret.addElement(item);

            return ret;

        } else  if (context.content != null) {
            // Otherwise the content table's own row vector is returned, so any change to the
            // result changes the table.
            return context.content.rows;
        }
        return null;
    }

    /**
     * Construct a page block property from name and value pair.
     */
    final boolean setAttribute(
        String name, 
        String value) {

        int pos;
        String param = name.toUpperCase();

        if (param.equals("FIELD")) {
            // FIELD may name two variables, e.g. "amt, curr" gives AMT as the field and CURR as
            // the currency variable; both are upper-cased and trimmed.
            if ((pos = value.indexOf(",")) >= 0) {
                fieldName = value.substring(0, pos).toUpperCase().trim();
                currencyField = value.substring(pos + 1).toUpperCase().trim();

            } else {
                fieldName = value.toUpperCase().trim();
            }

        } else if (param.equals("TITLE")) {
            title = value;

        } else if (param.equals("AMOUNT")) {
            amountField = value;

        } else if (param.equals("EMPTY")) {
            emptyTarget = StringUtil.normalize(
                    value);

        } else if (param.equals("WRONG")) {
            wrongTarget = StringUtil.normalize(
                    value);

        } else if (param.equals("PREP")) {
            prepTarget = StringUtil.normalize(
                    value);

        } else if (param.equals("CURRTEXT")) {
            // Accepted but not used.

        } else if (param.equals("CURR")) {
            currencyName = StringUtil.normalize(
                    value);

        } else if (param.equals("VALUE")) {
            // VALUE is split on commas: the first part is the display text, an optional second
            // part is the currency reference, and any further parts are ignored.
            Vector items = StringUtil.split(value, ',');

            valueField = (String)items.elementAt(0);
            if (items.size() > 1) {
                valueSecondary = (String)items.elementAt(1);
            }

        } else {
            // Unknown names go to the superclass, whose answer tells the caller whether the
            // attribute was accepted.
            return super.setAttribute(name, value);
        }

        return true;
    }

    /**
     * Process the preparation page, if set, before display.
     */
    final String getDisplayText() {
        String prev;

        if (prepTarget != null) {
            prev = prepTarget;
            // Cleared during the lookup so that any re-entry into this method while the
            // preparation page is found does not start it again, then restored so it runs on every
            // display.
            prepTarget = null;

            context.addHistory(
                    MidletEngine.getCurrentPageName());

            context.findPage(prev);
            prepTarget = prev;
        }
        return super.getDisplayText();
    }

    /**
     * Construct updated menu item for selection menu.
     */
    final boolean attach(MenuItem it, boolean append) {
        it.label = getTitle();

        // Appending keeps the label and currency already in amountData; otherwise both are
        // refreshed from the context before the menu item receives the object.
        if (!append) {
            amountData.label = getValueText();
            amountData.target = getCurrency();
        }
        it.value = amountData;

        return super.attach(it, append);
    }
}
