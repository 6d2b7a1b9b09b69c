package MainMenu;

/**
 * Applies the standard test's default parameters to one =DB record: a movement count below the
 * default limit is insignificant and is set to 0.
 */
public class CountLimiter {

	// Field 8 of an S, I or E record is its movement count
	public static final int MOVEMENT_COUNT_FIELD = 8;
	public static final int DEFAULT_MOVEMENT_LIMIT = 3;

	public static String[] main(String[] record) {
		if (record.length <= MOVEMENT_COUNT_FIELD || !record[2].trim().matches("[SIE]"))
			return record;
		
		String count = record[MOVEMENT_COUNT_FIELD].trim();
		if (count.matches("\\d{1,9}") && Integer.parseInt(count) < DEFAULT_MOVEMENT_LIMIT)
			record[MOVEMENT_COUNT_FIELD] = "0";
		return record;
	}
}
