// Filter that shows a month number (1 to 12) as the month's name
final class MonthFilter extends StringFilter {

	// Look the number up in the engine's month names
	final String apply(MidletEngine engine, String number) {
		return MidletEngine.getMonthName(StringUtil.parseInt(number, 0, 0));
	}
}
