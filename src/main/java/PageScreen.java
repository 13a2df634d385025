/*
 * Builds a one-input form for a single page definition and, when a command fires, checks the
 * input, stores it back into that definition and shows the next page. One constructor takes an
 * InputField and builds either a TextField or, for modes 102 to 104, a DateField; the other takes
 * an AmountForm and builds an amount field with a currency list. Exactly one of textDef, dateDef
 * and currencyDef ends up set, and commandAction branches on whichever is non-null. Dates leave
 * the form as yyyyMMdd, HHmmss or both joined, and parseDate turns min and max strings into
 * Calendars for the bound checks.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PageScreen
extends Form implements CommandListener
{
    /**
     * Text entry for plain text pages and the amount on currency pages; it stays null on date
     * pages.
     */
    TextField inputField;
    /**
     * Set only for modes 102 to 104, in place of inputField.
     */
    private DateField dateField;
    private ChoiceGroup currencyChoice;
    /**
     * Set only when the page is a text page, so commandAction can tell the page kinds apart by
     * which definition is non-null.
     */
    private InputField textDef;
    /**
     * The same InputField as textDef would be, but stored here when its mode is 102, 103 or 104.
     */
    private InputField dateDef;
    /**
     * Set only by the AmountForm constructor.
     */
    private AmountForm currencyDef;
    /**
     * Submits the input; commandAction validates it before moving on.
     */
    private Command okCommand;
    /**
     * Added only when the definition hasTarget; it leads to the definition's exit page without
     * checking the input.
     */
    private Command extraCommand;
    
    /**
     * Indexed by Calendar.MONTH, so 0 is January; February is 28 here and parseDate adds the leap
     * day itself when clamping.
     */
    private static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    
    /**
     * Returns the local time of millis as six digits HHmmss, each part padded to two, so 9:05:03
     * gives 090503.
     */
    private static String formatTime(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(millis));
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		StringBuffer sb = new StringBuffer();
		sb.append(hours < 10 ? "0" : "").append(hours);
		sb.append(minutes < 10 ? "0" : "").append(minutes);
		sb.append(seconds < 10 ? "0" : "").append(seconds);
		return sb.toString();
	}

	/**
	 * Returns the local date of millis as yyyyMMdd with month and day padded to two, so month 3,
	 * day 5 gives yyyy0305.
	 */
	private static String formatDate(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(millis));
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added to get 1 to 12.
		int month = 1 + calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		StringBuffer sb = new StringBuffer();
		sb.append(year < 10 ? "0" : "").append(year);
		sb.append(month < 10 ? "0" : "").append(month);
		sb.append(day < 10 ? "0" : "").append(day);
		return sb.toString();
	}

	/**
	 * Accepts a relative offset or an absolute stamp. The relative form is a sign, a count and a
	 * unit letter D, M or Y, so "-3M" means three months before now. The absolute form is
	 * yyyyMMdd, followed by HHmmss when containTime is set; without it the result is at midnight.
	 * Null input returns null, and malformed digits throw NumberFormatException.
	 */
	private static Calendar parseDate(String dateStr, boolean containTime) {
		
		Calendar newDate = Calendar.getInstance();
		if (dateStr == null) return null;
		// A leading sign selects the relative form; indexOf(...) == 0 is simply a starts-with
		// test.
		if (dateStr.indexOf("-") == 0 || dateStr.indexOf("+") == 0) {
			// The last character is the unit and everything between sign and unit is the count, so
			// "+12D" gives unit D and count 12.
			char dayMonthYear = dateStr.charAt(dateStr.length() - 1);
			char sign = dateStr.charAt(0);
			int count = Integer.parseInt(dateStr.substring(1, dateStr.length() - 1));
			Date tempDate = new Date();
			// One day in milliseconds, scaled by count; only the D unit uses it.
			long offsetMillis = 1000 * 60 * 60 * 24;
			offsetMillis *= count;
			long timeMillis = tempDate.getTime();
			if (sign == '+') {
			    // Days move by plain milliseconds from now, so the time of day is carried along
			    // until the end may zero it.
			    if (dayMonthYear == 'D') {
			        timeMillis += offsetMillis;
			        tempDate.setTime(timeMillis);
			        newDate.setTime(tempDate);
			    }
			    if (dayMonthYear == 'M') {
			        // Months are added within the year when they fit; otherwise the overflow
			        // carries into the year, so MONTH 10 plus 5 gives 15, which sets MONTH 15 % 12
			        // = 3 and the year plus 15 / 12 = 1.
			        if (newDate.get(Calendar.MONTH) + count < 12) {
			            newDate.set(Calendar.MONTH, newDate.get(Calendar.MONTH) + count);
			        } else {
			            int months = (newDate.get(Calendar.MONTH) + count) % 12;
			            int years = (newDate.get(Calendar.MONTH) + count) / 12;
			            newDate.set(Calendar.YEAR, newDate.get(Calendar.YEAR) + years);
                        newDate.set(Calendar.MONTH, months);
			        }
			    }
			    // Years shift directly; the day clamp below still runs afterwards.
			    if (dayMonthYear == 'Y') {
     			    newDate.set(Calendar.YEAR, newDate.get(Calendar.YEAR) + count);
			    }
			} else {
			    if (dayMonthYear == 'D') {
			        timeMillis -= offsetMillis;
			        tempDate.setTime(timeMillis);
			        newDate.setTime(tempDate);
			    }
			    // Whole years are taken off first, then the remaining months, borrowing one more
			    // year when they exceed the current month; MONTH 1 minus 14 gives years 1 and
			    // months 2, and since 1 < 2 another year goes and MONTH becomes 12 - 2 + 1 = 11.
			    if (dayMonthYear == 'M') {
			        int years = count / 12;
			        int months = count % 12;
			        newDate.set(Calendar.YEAR, newDate.get(Calendar.YEAR) - years);
			        if (newDate.get(Calendar.MONTH) >= months) {
                        newDate.set(Calendar.MONTH, newDate.get(Calendar.MONTH) - months);
			        } else {
			            newDate.set(Calendar.YEAR, newDate.get(Calendar.YEAR) - 1);
			            newDate.set(Calendar.MONTH, 12 - months + newDate.get(Calendar.MONTH));
			        }
			    }
			    // Years shift directly, as in the plus branch.
			    if (dayMonthYear == 'Y') {
			        newDate.set(Calendar.YEAR, newDate.get(Calendar.YEAR) - count);
			    }
			}
			// Fix the day of the month, ie. January 30 + one month = February 28 (or 29)
			if (newDate.get(Calendar.DAY_OF_MONTH) > daysInMonth[newDate.get(Calendar.MONTH)]) {
			    int year = newDate.get(Calendar.YEAR);
			    int leapDay = 0;
			    // The extra day is allowed only when the year divides by 4 and the clamp is taken
			    // at all.
			    if (year % 4 == 0) {
			        leapDay = 1;
			    }
			    newDate.set(Calendar.DAY_OF_MONTH, daysInMonth[newDate.get(Calendar.MONTH)] + leapDay);
			}
		} else {
			// Absolute form: characters 0 to 3 are the year, 4 to 5 the month (1-based, hence the
			// minus one), 6 to 7 the day; a string shorter than 8 throws
			// StringIndexOutOfBoundsException.
			newDate.set(Calendar.YEAR, Integer.parseInt(dateStr.substring(0, 4)));
			newDate.set(Calendar.MONTH, Integer.parseInt(dateStr.substring(4, 6)) - 1);
			newDate.set(Calendar.DATE, Integer.parseInt(dateStr.substring(6, 8)));
			// Characters 8 to 13 are HHmmss.
			if (containTime) {
			    newDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStr.substring(8, 10)));
			    newDate.set(Calendar.MINUTE, Integer.parseInt(dateStr.substring(10, 12)));
                newDate.set(Calendar.SECOND, Integer.parseInt(dateStr.substring(12, 14)));
			}
		}
		// Without a time, the bound is the start of its day
		if (!containTime) {
		    // Milliseconds are zeroed too, so after and before in commandAction compare whole
		    // days.
		    newDate.set(Calendar.HOUR_OF_DAY, 0);
		    newDate.set(Calendar.MINUTE, 0);
		    newDate.set(Calendar.SECOND, 0);
		    newDate.set(Calendar.MILLISECOND, 0);
		}
		return newDate;
	}

    /**
     * Modes 102 to 104 build a date field. The boolean mode 105 is a plain text field; any other
     * mode goes straight to TextField as its constraint.
     */
    PageScreen(InputField textDef) {
        // The form title comes from the definition.
        super(textDef.getTitle());
        int fieldMode = textDef.mode;
        // Any mode outside 102 to 104 gets a text field; those three get a date field instead.
        if (102 != fieldMode
            && 104 != fieldMode
            && 103 != fieldMode) {
            this.textDef = textDef;
            // Maximum length defaults to 100 characters; a max value that is missing or fails to
            // parse keeps that default.
            int size = 100;
            if (this.textDef.getMaxValue() != null) {
                try {
                    size = Integer.parseInt(this.textDef.getMaxValue());
                } catch (Exception ignore) {
                }
            }
            // For NUMERIC pages the style parameter numeric_mode may swap in PHONENUMBER or
            // DECIMAL; a missing or unknown value leaves NUMERIC.
            if (fieldMode == TextField.NUMERIC) {
                String parameter = WAY4Mobile.getInstance().getStyleParam("numeric_mode");
                int type = TextField.NUMERIC;
                if (parameter == null || "NUMERIC".equals(parameter)) type = TextField.NUMERIC;
                if ("PHONENUMBER".equals(parameter)) type = TextField.PHONENUMBER;
                if ("DECIMAL".equals(parameter)) type = TextField.DECIMAL;
                inputField = new TextField("", textDef.getValueText(), size, type);
            } else {
                inputField = new TextField("", textDef.getValueText(), size, fieldMode == 105 ? TextField.ANY : fieldMode);
            }
            // The field starts at the left on its own line and takes the full width.
            inputField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
            append(inputField);
        } else {
            // The definition is kept as dateDef so commandAction runs the date checks rather than
            // the text ones.
            dateDef = textDef;
            // modes 102, 103 and 104 map to DateField.DATE, TIME and DATE_TIME
            dateField = new DateField("", fieldMode - 101);
            String textValue = dateDef.getValueText();
            // An empty or missing value starts the picker at the current moment, whichever of the
            // three modes is in use.
            if (textValue == null || "".equals(textValue)) {
                switch (fieldMode) {
                case 102: {
                    dateField.setDate(new Date());
                    break;
                }
                case 103: {
                    dateField.setDate(new Date());
                    break;
                }
                case 104: {
                    dateField.setDate(new Date());
                    break;
                }
                }
            } else {
                // A stored value is parsed per mode: 102 strips '-' and reads yyyyMMdd, so
                // yyyy-MM-dd works too; 103 strips '-' and reads HHmmss; 104 reads yyyyMMddHHmmss
                // as is, the same shape commandAction writes back.
                switch (fieldMode) {
                case 102: {
                    Calendar date = Calendar.getInstance();
                    String parsedDate = WAY4Mobile.replace(textValue, "-", "");
                    date.set(Calendar.YEAR, Integer.parseInt(parsedDate.substring(0, 4)));
                    date.set(Calendar.MONTH, Integer.parseInt(parsedDate.substring(4, 6)) - 1);
                    date.set(Calendar.DATE, Integer.parseInt(parsedDate.substring(6, 8)));
                    dateField.setDate(date.getTime());
                    break;
                }
                case 103: {
                    Calendar date = Calendar.getInstance();
                    String parsedDate = WAY4Mobile.replace(textValue, "-", "");
                    // Only the time is set, so the date part stays today.
                    date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parsedDate.substring(0, 2)));
                    date.set(Calendar.MINUTE, Integer.parseInt(parsedDate.substring(2, 4)));
                    date.set(Calendar.SECOND, Integer.parseInt(parsedDate.substring(4, 6)));
                    dateField.setDate(date.getTime());
                    break;
                }
                case 104: {
                    Calendar date = Calendar.getInstance();
                    date.set(Calendar.YEAR, Integer.parseInt(textValue.substring(0, 4)));
                    date.set(Calendar.MONTH, Integer.parseInt(textValue.substring(4, 6)) - 1);
                    date.set(Calendar.DATE, Integer.parseInt(textValue.substring(6, 8)));
                    date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(textValue.substring(8, 10)));
                    date.set(Calendar.MINUTE, Integer.parseInt(textValue.substring(10, 12)));
                    date.set(Calendar.SECOND, Integer.parseInt(textValue.substring(12, 14)));
                    dateField.setDate(date.getTime());
                    break;
                }
                }
            }
            dateField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
            append(dateField);
        }
        setCommandListener(this);
        // Label and type come from WAY4Mobile for this definition; false picks the main command
        // and true the exit command.
        okCommand = new Command(WAY4Mobile.getButtonLabel(textDef, false), WAY4Mobile.getButtonType(textDef, false), 1);
        addCommand(okCommand);
        if (textDef.hasTarget()) {
            extraCommand = new Command(WAY4Mobile.getButtonLabel(textDef, true), WAY4Mobile.getButtonType(textDef, true), 1);
            addCommand(extraCommand);
        }
    }

    /**
     * Builds the amount field, a spacer, a label and the currency list. On MIDP 2 devices it uses
     * a DECIMAL field and a popup; otherwise it uses constraint 1 and an exclusive list.
     * WAY4Mobile.showPage makes this form current (once: a second setCurrent of a shown Form
     * hides its focus in MicroEmulator).
     */
    private void buildCurrencyItems() {
        int type = 1;
        if (WAY4Mobile.getInstance().midp2) {
            type = TextField.DECIMAL;
        }

        // The amount field starts from the definition's current value and holds at most 20
        // characters.
        inputField = new TextField("", currencyDef.getValueText(), 20, type);
        inputField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
        append(inputField);
        int choiceType = ChoiceGroup.EXCLUSIVE;
        if (WAY4Mobile.getInstance().midp2) {
            choiceType = ChoiceGroup.POPUP;
        }
		append(new Spacer(0, 20));
        // The label text comes from the variable currtext, falling back to "Currency".
        String text = currencyDef.getVars().resolve("currtext");
        if (text == null) text = "Currency";
        StringItem label = new StringItem(text, "", Item.PLAIN);
        label.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
        append(label);
        currencyChoice = new ChoiceGroup("", choiceType);
        Vector currencies = currencyDef.getCurrencies();
        // The entry that is the very same object as the current currency is preselected; with no
        // match, index 0 is.
        int selected = 0;
        for (int i = 0; i < currencies.size(); i++) {
            ValueItem activeItem = (ValueItem) currencies.elementAt(i);
            if (currencyDef.getCurrency() == activeItem) {
                selected = i;
            }
            currencyChoice.append(activeItem.text, null);
        }
        currencyChoice.setSelectedIndex(selected, true);
        currencyChoice.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND);
        append(currencyChoice);
	}

    PageScreen(AmountForm currencyDef) {
        super(currencyDef.getTitle());
        // Must be stored before buildCurrencyItems, which reads currencyDef.
        this.currencyDef = currencyDef;
        buildCurrencyItems();
        okCommand = new Command(WAY4Mobile.getButtonLabel(currencyDef, false), WAY4Mobile.getButtonType(currencyDef, false), 1);
        addCommand(okCommand);
        if (currencyDef.hasTarget()) {
            extraCommand = new Command(WAY4Mobile.getButtonLabel(currencyDef, true), WAY4Mobile.getButtonType(currencyDef, true), 1);
            addCommand(extraCommand);
        }
        setCommandListener(this);
     }

	/**
	 * Handles both commands for all three page kinds: extraCommand goes to the exit page, while
	 * okCommand validates, saves and shows the page gotoNext returns. A failed check shows an
	 * alert over this form and returns, so the user stays on it.
	 */
	public final void commandAction(Command command, Displayable d) {
        // Defaults to textDef, which is null on date and currency pages until a branch below sets
        // target.
        Screen target = textDef;
        // Picks whichever definition is set; the later checks override textDef.
        if (command == extraCommand) {
            Screen current = textDef;
            if (currencyDef != null) current = currencyDef;
            if (dateDef != null) current = dateDef;
            target = current.gotoExit();
            WAY4Mobile.getInstance().showPage(target, true);
        }
        if (command == okCommand) {
            if (currencyDef != null) {
                String amountStr = inputField.getString();
                // Flags start as empty and valid; the scan clears emptyFlag at the first digit
                // other than 0 and sets wrongFlag at the first character that is neither a digit
                // nor '.'. So "0.50" clears emptyFlag at '5', "0.00" stays empty, and "1,5" sets
                // wrongFlag at ','.
                currencyDef.emptyFlag = true;
	            currencyDef.wrongFlag = false;
	            if (amountStr != null && amountStr.length() > 0) {
                    char[] numbers = amountStr.toCharArray();
                    for (int i = 0; i < numbers.length; i++) {
                        if (!Character.isDigit(numbers[i]) && numbers[i] != '.') {
                            currencyDef.wrongFlag = true;
                            break;
                        } else {
                            if (currencyDef.emptyFlag && numbers[i] != '0' && numbers[i] != '.') {
                                currencyDef.emptyFlag = false;
                            }
                        }
                    }
                }
                // Actions depending on input:
                if (currencyDef.emptyFlag) { // Value is empty or zero
                    amountStr = "0";
                }
                // Invalid input is saved as 0 as well, rather than being rejected with an alert.
                if (currencyDef.wrongFlag) {
                    amountStr = "0";
                }
                // The text goes to amountData.label and, when a field name is set, into the
                // context under that name.
                currencyDef.amountData.label = amountStr;
       			if (currencyDef.fieldName != null) {
       			    currencyDef.context.setValue(currencyDef.fieldName, amountStr);
       			}
                // The list index maps back into getCurrencies, which buildCurrencyItems appended
                // in the same order.
                ValueItem choice = (ValueItem) currencyDef.getCurrencies().elementAt(currencyChoice.getSelectedIndex());
                currencyDef.selectCurrency(choice.start);
                target = currencyDef.gotoNext();
            }
            if (textDef != null) {
				// Min is a minimum length in characters, 0 by default; a value that does not parse
				// is ignored.
				if (inputField.getString() != null) {
	                int min = 0;
	                if (textDef.getMinValue() != null) {
	                    try {
	                        min = Integer.parseInt(textDef.getMinValue());
	                    } catch (Exception ignore) {
	                    }
	                }
	                if (inputField.getString().length() < min) {
	                    WAY4Mobile.showAlertOn(textDef.getVars().resolve("min_alert_title"), textDef.getVars().resolve("min_alert"), this, textDef.getVars().resolve("min_alert_ok"));
	                    return;
	                } else {
	                	// NUMERIC pages accept only the characters '0' to '9', whatever field type
	                	// numeric_mode chose.
	                	if (textDef.mode == TextField.NUMERIC) {
	                		String value = inputField.getString();
	                		for (int i = 0; i < value.length(); i++) {
	            				if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                                    WAY4Mobile.showAlertOn(textDef.getVars().resolve("num_alert_title"), textDef.getVars().resolve("num_alert"), this, textDef.getVars().resolve("num_alert_ok"));
                                    return;
	            				}
	                		}
	                	}
	                }
                } 
                // Saved only after every check has passed.
                textDef.setText(inputField.getString());
                target = textDef.gotoNext();
            }
            if (dateDef != null) {
                // A DateField with no date counts as below the minimum and shows the min alert.
                if (dateField.getDate() == null) {
                    WAY4Mobile.showAlertOn(dateDef.getVars().resolve("min_alert_title"), dateDef.getVars().resolve("min_alert"), this, dateDef.getVars().resolve("min_alert_ok"));
                    return;
                }
                Calendar date = Calendar.getInstance();
                date.setTime(dateField.getDate());
                // Bounds include the time of day only in mode 104; otherwise the day is compared.
                if (dateDef.mode != 104) {
                    // Round-trips through yyyyMMdd so the entered value sits at midnight, like the
                    // bounds parsed without a time.
                    date = parseDate(formatDate(date.getTime().getTime()), false);
                }
                // A null min or max means no bound on that side; bounds may also be relative, such
                // as "-3M".
                Calendar dateMin = parseDate(dateDef.getMinValue(), dateDef.mode == 104);
                if (dateMin != null && dateMin.after(date)) {
                    WAY4Mobile.showAlertOn(dateDef.getVars().resolve("min_alert_title"), dateDef.getVars().resolve("min_alert"), this, dateDef.getVars().resolve("min_alert_ok"));
                    return;
                }
                Calendar dateMax = parseDate(dateDef.getMaxValue(), dateDef.mode == 104);
                if (dateMax != null && dateMax.before(date)) {
                    WAY4Mobile.showAlertOn(dateDef.getVars().resolve("max_alert_title"), dateDef.getVars().resolve("max_alert"), this, dateDef.getVars().resolve("max_alert_ok"));
                    return;
                }
	            // The saved text uses the DateField value as entered, not the midnight copy used
	            // for the checks.
	            long time = dateField.getDate().getTime();
            	if (dateDef.mode == 102) {
                    dateDef.setText(formatDate(time));
                }
                if (dateDef.mode == 103) {
                    dateDef.setText(formatTime(time));
                }
                if (dateDef.mode == 104) {
                    // Mode 104 stores 14 digits, yyyyMMddHHmmss, which the constructor reads back.
                    dateDef.setText(formatDate(time) + formatTime(time));
                }
                target = dateDef.gotoNext();
            }
            // Reached after any okCommand branch that passed its checks; target is what gotoNext
            // returned.
            WAY4Mobile.getInstance().showPage(target, true);
        }
    }
}
