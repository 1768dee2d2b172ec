/*
 * Maps rows of a SQLite "packages" table to PapyrusPackage objects and back. A static factory
 * opens the database file and wraps it. Readers count rows or fetch one row by zero-based offset
 * (LIMIT ?, 1). They can filter by category or channel, and can put pinned rows first under a
 * chosen order. Writers insert, delete or update single columns keyed by id. All methods share one
 * SQLiteDatabase handle, and the attr column carries JSON text written with BKJsonWriter and read
 * back through BKJsonParser.
 */
package net.jalsavo.papyrus.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKJsonWriter;

public class PackageDAO {

	/**
	 * The open database every query runs against; it is assigned once by the private constructor
	 * and never replaced.
	 */
	protected SQLiteDatabase mDatabase;

	/**
	 * Returns null instead of throwing when the file cannot be opened, so callers must check the
	 * result. The flags open read-write without localized collators and without
	 * CREATE_IF_NECESSARY, so the file must already exist.
	 */
	public static PackageDAO initWithResourcePath(String resourcePath) {
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(resourcePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			return new PackageDAO(db);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Private, so initWithResourcePath is the only way to get an instance.
	 */
	private PackageDAO(SQLiteDatabase database) {
		mDatabase = database;
	}

	/**
	 * Counts the rows shown in the main list, those with no channel and no password. An empty
	 * result or any exception yields Integer.MAX_VALUE - 1, not zero.
	 */
	public int getNumberOfPackages() {
		int count;

		try {
			String sql = "SELECT COUNT(*) FROM packages" +
					" WHERE channel is NULL AND password is NULL";
			ArrayList<String> args = new ArrayList<String>();

			// The argument list is empty because this statement has no placeholders.
			Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return Integer.MAX_VALUE - 1;

			} else {
				c.moveToFirst();
				count = c.getInt(0);
				c.close();
				return count;
			}

		} catch (Exception e) {
			return Integer.MAX_VALUE - 1;
		}
	}

	/**
	 * Pairs with getNumberOfPackages, using the same filter, so offsets 0 to count-1 address its
	 * rows. With no ORDER BY, the row order is whatever SQLite returns. For example, index 3 binds
	 * "3" to LIMIT 3, 1, which skips three rows and reads the fourth.
	 */
	public PapyrusPackage getPackageAtIndex(int index) {
		Cursor c = null;
		try {
			String sql = "SELECT id, created_at, opened_at, pinning, size, attr" +
					" FROM packages" +
					" WHERE channel is NULL AND password is NULL" +
					" LIMIT ?, 1";
			ArrayList<String> args = new ArrayList<String>();
			args.add(String.valueOf(index));

			c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return null;

			} else {
				c.moveToFirst();

				String identifier = c.getString(0);
				long installUnixTime = c.getLong(1);
				long runningUnixTime = c.getLong(2);
				int pinningValue = c.getInt(3);
				int size = c.getInt(4);
				String attrsValue = c.getString(5);

				// created_at and opened_at hold milliseconds since the epoch, as addPackage writes
				// them from Date.getTime(), so they go straight into Date.
				Date installDate = new Date(installUnixTime);
				Date runningDate = new Date(runningUnixTime);
				// pinning is written as 1 or 0 by setPinningForPackage, and any other stored value
				// reads as false.
				boolean pinning = (pinningValue == 1);
				// A NULL attr column becomes an empty map rather than null.
				HashMap<String,Object> attrs = this.getDictionaryWithUTF8String(attrsValue);

				PapyrusPackage onePackage = new PapyrusPackage(identifier, attrs);
				onePackage.setCreatedDate(installDate);
				onePackage.setOpenedDate(runningDate);
				onePackage.setPinning(pinning);
				onePackage.setSize(size);

				c.close();
				return onePackage;
			}

		} catch (Exception e) {
			// Any failure, including a JSON parse or cast error in getDictionaryWithUTF8String,
			// closes the cursor and returns null.
			if (c != null) {
				c.close();
			}
			return null;
		}
	}

	/**
	 * The inner queries select pinned rows (pinning = 1) and unpinned rows (pinning = 0), each
	 * ordered by the rule, and UNION ALL concatenates them before the offset is applied. With 2
	 * pinned rows, index 0 and 1 are pinned and index 2 is the first unpinned row.
	 */
	public PapyrusPackage getPackageAtIndexWithSortRule(int index, PackageSortRule sortRule) {
		Cursor c = null;
		try {
			// Pinned packages come first, each group sorted by the given rule
			String sql = "SELECT id, created_at, opened_at, pinning, size, attr FROM (" +
					" SELECT * FROM (" +
					" SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 1 AND channel is NULL AND password is NULL ORDER BY %s" +
					" ) UNION ALL SELECT * FROM (" +
					" SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 0 AND channel is NULL AND password is NULL ORDER BY %s" +
					" )) LIMIT ?, 1";
			// The same ORDER BY text fills both %s slots. It is built only from fixed column names
			// and keywords in getOrderClauseForSortRule, so it is formatted in rather than bound.
			String orderby = this.getOrderClauseForSortRule(sortRule);
			sql = String.format(sql, orderby, orderby);

			ArrayList<String> args = new ArrayList<String>();
			args.add(String.valueOf(index));

			c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return null;

			} else {
				c.moveToFirst();

				String identifier = c.getString(0);
				long installUnixTime = c.getLong(1);
				long runningUnixTime = c.getLong(2);
				int pinningValue = c.getInt(3);
				int size = c.getInt(4);
				String attrsValue = c.getString(5);

				Date installDate = new Date(installUnixTime);
				Date runningDate = new Date(runningUnixTime);
				boolean pinning = (pinningValue == 1);
				HashMap<String,Object> attrs = this.getDictionaryWithUTF8String(attrsValue);

				PapyrusPackage onePackage = new PapyrusPackage(identifier, attrs);
				onePackage.setCreatedDate(installDate);
				onePackage.setOpenedDate(runningDate);
				onePackage.setPinning(pinning);
				onePackage.setSize(size);

				c.close();
				return onePackage;
			}

		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			return null;
		}
	}

	/**
	 * Looks up by id with no channel or password filter, so it also finds rows hidden from the
	 * lists.
	 */
	public PapyrusPackage getPackageForIdentifier(String identifier) {
		Cursor c = null;
		try {
			String sql = "SELECT id, created_at, opened_at, pinning, size, attr" +
					" FROM packages" +
					" WHERE id = ?";
			ArrayList<String> args = new ArrayList<String>();
			args.add(identifier);

			c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return null;

			} else {
				c.moveToFirst();

				// Column 0 is not read because the id equals the identifier argument, which is
				// reused for the package.
				long installUnixTime = c.getLong(1);
				long runningUnixTime = c.getLong(2);
				int pinningValue = c.getInt(3);
				int size = c.getInt(4);
				String attrsValue = c.getString(5);

				Date installDate = new Date(installUnixTime);
				Date runningDate = new Date(runningUnixTime);
				boolean pinning = (pinningValue == 1);
				HashMap<String,Object> attrs = this.getDictionaryWithUTF8String(attrsValue);

				PapyrusPackage onePackage = new PapyrusPackage(identifier, attrs);
				onePackage.setCreatedDate(installDate);
				onePackage.setOpenedDate(runningDate);
				onePackage.setPinning(pinning);
				onePackage.setSize(size);

				c.close();
				return onePackage;
			}

		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			return null;
		}
	}

	/**
	 * True when at least one row has this id. Any exception also returns false, so a database
	 * error looks the same as absence.
	 */
	public boolean containsPackageForIdentifier(String identifier) {
		int count;

		try {
			String sql = "SELECT COUNT(*) FROM packages" +
					" WHERE id = ?";
			ArrayList<String> args = new ArrayList<String>();
			args.add(identifier);

			Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return false;

			} else {
				c.moveToFirst();
				count = c.getInt(0);
				c.close();
				return (count > 0);
			}

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same as getNumberOfPackages with an added category match, and the same Integer.MAX_VALUE - 1
	 * fallback.
	 */
	public int getNumberOfPackagesForCategory(String category) {
		int count;

		try {
			String sql = "SELECT COUNT(*) FROM packages" +
					" WHERE category = ? AND channel is NULL AND password is NULL";
			ArrayList<String> args = new ArrayList<String>();
			args.add(category);

			Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return Integer.MAX_VALUE - 1;

			} else {
				c.moveToFirst();
				count = c.getInt(0);
				c.close();
				return count;
			}

		} catch (Exception e) {
			return Integer.MAX_VALUE - 1;
		}
	}

	public PapyrusPackage getPackageAtIndexForCategory(int index, String category) {
		Cursor c = null;
		try {
			String sql = "SELECT id, created_at, opened_at, pinning, size, attr" +
					" FROM packages" +
					" WHERE category = ? AND channel is NULL AND password is NULL" +
					" LIMIT ?, 1";
			// Arguments are bound in placeholder order: category first, then the LIMIT offset.
			ArrayList<String> args = new ArrayList<String>();
			args.add(category);
			args.add(String.valueOf(index));

			c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return null;

			} else {
				c.moveToFirst();

				String identifier = c.getString(0);
				long installUnixTime = c.getLong(1);
				long runningUnixTime = c.getLong(2);
				int pinningValue = c.getInt(3);
				int size = c.getInt(4);
				String attrsValue = c.getString(5);

				Date installDate = new Date(installUnixTime);
				Date runningDate = new Date(runningUnixTime);
				boolean pinning = (pinningValue == 1);
				HashMap<String, Object> attrs = this.getDictionaryWithUTF8String(attrsValue);

				PapyrusPackage onePackage = new PapyrusPackage(identifier, attrs);
				onePackage.setCreatedDate(installDate);
				onePackage.setOpenedDate(runningDate);
				onePackage.setPinning(pinning);
				onePackage.setSize(size);

				c.close();
				return onePackage;
			}

		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			return null;
		}
	}

	/**
	 * Pinned-first ordering like getPackageAtIndexWithSortRule, limited to one category.
	 */
	public PapyrusPackage getPackageAtIndexForCategoryWithSortRule(int index, String category, PackageSortRule sortRule) {
		Cursor c = null;
		try {
			String sql = "SELECT id, created_at, opened_at, pinning, size, attr FROM (" +
					" SELECT * FROM (" +
					" SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 1 AND category = ? AND channel is NULL AND password is NULL ORDER BY %s" +
					" ) UNION ALL SELECT * FROM (" +
					" SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 0 AND category = ? AND channel is NULL AND password is NULL ORDER BY %s" +
					" )) LIMIT ?, 1";
			String orderby = this.getOrderClauseForSortRule(sortRule);
			sql = String.format(sql, orderby, orderby);

			ArrayList<String> args = new ArrayList<String>();
			// The category is added twice, once for each subquery's placeholder, and the offset
			// comes last. This order must match the order of the question marks.
			args.add(category);
			args.add(category);
			args.add(String.valueOf(index));

			c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return null;

			} else {
				c.moveToFirst();

				String identifier = c.getString(0);
				long installUnixTime = c.getLong(1);
				long runningUnixTime = c.getLong(2);
				int pinningValue = c.getInt(3);
				int size = c.getInt(4);
				String attrsValue = c.getString(5);

				Date installDate = new Date(installUnixTime);
				Date runningDate = new Date(runningUnixTime);
				boolean pinning = (pinningValue == 1);
				HashMap<String, Object> attrs = this.getDictionaryWithUTF8String(attrsValue);

				PapyrusPackage onePackage = new PapyrusPackage(identifier, attrs);
				onePackage.setCreatedDate(installDate);
				onePackage.setOpenedDate(runningDate);
				onePackage.setPinning(pinning);
				onePackage.setSize(size);

				c.close();
				return onePackage;
			}

		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			return null;
		}
	}

	/**
	 * Channel rows are counted with only the password filter, unlike the main list, which requires
	 * channel to be NULL.
	 */
	public int getNumberOfPackagesForChannel(String channel) {
		int count;

		try {
			String sql = "SELECT COUNT(*) FROM packages" +
					" WHERE channel = ? AND password is NULL";
			ArrayList<String> args = new ArrayList<String>();
			args.add(channel);

			Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return Integer.MAX_VALUE - 1;

			} else {
				c.moveToFirst();
				count = c.getInt(0);
				c.close();
				return count;
			}

		} catch (Exception e) {
			return Integer.MAX_VALUE - 1;
		}
	}

	/**
	 * Offset-based fetch over the same rows getNumberOfPackagesForChannel counts, with the channel
	 * bound before the offset.
	 */
	public PapyrusPackage getPackageAtIndexForChannel(int index, String channel) {
		Cursor c = null;
		try {
			String sql = "SELECT id, created_at, opened_at, pinning, size, attr" +
					" FROM packages" +
					" WHERE channel = ? AND password is NULL" +
					" LIMIT ?, 1";
			ArrayList<String> args = new ArrayList<String>();
			args.add(channel);
			args.add(String.valueOf(index));

			c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return null;

			} else {
				c.moveToFirst();

				String identifier = c.getString(0);
				long installUnixTime = c.getLong(1);
				long runningUnixTime = c.getLong(2);
				int pinningValue = c.getInt(3);
				int size = c.getInt(4);
				String attrsValue = c.getString(5);

				Date installDate = new Date(installUnixTime);
				Date runningDate = new Date(runningUnixTime);
				boolean pinning = (pinningValue == 1);
				HashMap<String, Object> attrs = this.getDictionaryWithUTF8String(attrsValue);

				PapyrusPackage onePackage = new PapyrusPackage(identifier, attrs);
				onePackage.setCreatedDate(installDate);
				onePackage.setOpenedDate(runningDate);
				onePackage.setPinning(pinning);
				onePackage.setSize(size);

				c.close();
				return onePackage;
			}

		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			return null;
		}
	}

	/**
	 * Pinned-first ordering within one channel; the channel is bound once per subquery, and the
	 * offset is bound last.
	 */
	public PapyrusPackage getPackageAtIndexForChannelWithSortRule(int index, String channel, PackageSortRule sortRule) {
		Cursor c = null;
		try {
			String sql = "SELECT id, created_at, opened_at, pinning, size, attr FROM (" +
					" SELECT * FROM (" +
					" SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 1 AND channel = ? AND password is NULL ORDER BY %s" +
					") UNION ALL SELECT * FROM (" +
					" SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 0 AND channel = ? AND password is NULL ORDER BY %s" +
					" )) LIMIT ?, 1";
			String orderby = this.getOrderClauseForSortRule(sortRule);
			sql = String.format(sql, orderby, orderby);

			ArrayList<String> args = new ArrayList<String>();
			args.add(channel);
			args.add(channel);
			args.add(String.valueOf(index));

			c = mDatabase.rawQuery(sql, args.toArray(new String[0]));

			if (c.getCount() == 0) {
				c.close();
				return null;

			} else {
				c.moveToFirst();

				String identifier = c.getString(0);
				long installUnixTime = c.getLong(1);
				long runningUnixTime = c.getLong(2);
				int pinningValue = c.getInt(3);
				int size = c.getInt(4);
				String attrsValue = c.getString(5);

				Date installDate = new Date(installUnixTime);
				Date runningDate = new Date(runningUnixTime);
				boolean pinning = (pinningValue == 1);
				HashMap<String, Object> attrs = this.getDictionaryWithUTF8String(attrsValue);

				PapyrusPackage onePackage = new PapyrusPackage(identifier, attrs);
				onePackage.setCreatedDate(installDate);
				onePackage.setOpenedDate(runningDate);
				onePackage.setPinning(pinning);
				onePackage.setSize(size);

				c.close();
				return onePackage;
			}

		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			return null;
		}
	}

	/**
	 * OR REPLACE overwrites a row that conflicts on a unique constraint. pinning and password are
	 * not in the column list, so a newly written row takes the table's defaults for them.
	 */
	public void addPackage(PapyrusPackage onePackage) {
		String sql = "INSERT OR REPLACE INTO packages (id, title, category, channel, created_at, opened_at, size, attr)" +
				"VALUES (?, ?, %s, %s, ?, ?, ?, ?)";
		// A null category or channel is written as a literal null instead of a placeholder, and no
		// argument is added for it, which keeps the argument count aligned. With a null category
		// and a channel set, the text becomes VALUES (?, ?, null, ?, ?, ?, ?, ?) with seven
		// arguments.
		sql = String.format(sql,
				(onePackage.getCategory() != null) ? "?" : "null",
				(onePackage.getChannel() != null) ? "?" : "null");

		// created_at and opened_at both start at the same current time in milliseconds.
		String timeNow = String.valueOf(new Date().getTime());
		ArrayList<String> args = new ArrayList<String>();
		args.add(onePackage.getIdentifier());
		args.add(onePackage.getTitle());

		if (onePackage.getCategory() != null) {
			args.add(onePackage.getCategory());
		}

		if (onePackage.getChannel() != null) {
			// Only the channel's identifier string is stored, and the channel filters compare
			// against it.
			args.add(onePackage.getChannel().getIdentifier());
		}

		args.add(timeNow);
		args.add(timeNow);
		args.add(String.valueOf(onePackage.getSize()));

		// The package's data dictionary is stored as JSON text in attr, which the readers parse
		// back into the attrs map.
		String attrsString = BKJsonWriter.stringWithDict(onePackage.getDataDict());
		args.add(attrsString);

		// rawQuery does not run the statement until the cursor is accessed. Moving the cursor
		// forces the write to execute before the cursor is closed; the same pattern serves every
		// write method below.
		Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));
		c.moveToLast();
		c.close();
	}

	public void removePackage(PapyrusPackage onePackage) {
		String sql = "DELETE FROM packages WHERE id = ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(onePackage.getIdentifier());

		Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));
		c.moveToLast();
		c.close();
	}

	public void removeAllPackages() {
		String sql = "DELETE FROM packages";
		ArrayList<String> args = new ArrayList<String>();

		Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));
		c.moveToLast();
		c.close();
	}

	/**
	 * A non-null password hides the package from every list query, since they all require password
	 * IS NULL. Passing null writes NULL and returns the package to those lists.
	 */
	public void setPasswordForPackage(PapyrusPackage onePackage, String password) {
		// A NULL password is written into the SQL text rather than bound, so the argument list
		// then holds only the id.
		String sql = (password != null) ? "UPDATE packages SET password = ? WHERE id = ?"
				: "UPDATE packages SET password = NULL WHERE id = ?";
		ArrayList<String> args = new ArrayList<String>();
		if (password != null) {
			args.add(password);
		}
		args.add(onePackage.getIdentifier());

		Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));
		c.moveToLast();
		c.close();
	}

	/**
	 * Same effect as setPasswordForPackage with a null password.
	 */
	public void resetPasswordForPackage(PapyrusPackage onePackage) {
		String sql = "UPDATE packages SET password = NULL WHERE id = ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(onePackage.getIdentifier());

		Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));
		c.moveToLast();
		c.close();
	}

	public void setPinningForPackage(PapyrusPackage onePackage, boolean pinning) {
		String sql = "UPDATE packages SET pinning = ? WHERE id = ?";
		ArrayList<String> args = new ArrayList<String>();
		// Stored as 1 or 0, the values the pinned-first queries and the readers test for.
		args.add(String.valueOf((pinning) ? 1 : 0));
		args.add(onePackage.getIdentifier());

		Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));
		c.moveToLast();
		c.close();
	}

	public void updateOpenedDataForPackage(PapyrusPackage onePackage, Date date) {
		String sql = "UPDATE packages SET opened_at = ? WHERE id = ?";
		ArrayList<String> args = new ArrayList<String>();
		// Milliseconds since the epoch, the same unit the readers pass to Date.
		args.add(String.valueOf(date.getTime()));
		args.add(onePackage.getIdentifier());

		Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));
		c.moveToLast();
		c.close();
	}

	public void updateSizeForPackage(PapyrusPackage onePackage, int size) {
		String sql = "UPDATE packages SET size = ? WHERE id = ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(size));
		args.add(onePackage.getIdentifier());

		Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));
		c.moveToLast();
		c.close();
	}

	/**
	 * RANDOM ignores sortType and shuffles within each pinned group. Any other order becomes the
	 * sort column followed by ASC only for ASCENDING, otherwise DESC, so INSTALL with DESCENDING
	 * gives "created_at DESC".
	 */
	private String getOrderClauseForSortRule(PackageSortRule sortRule) {
		String orderby;

		if (sortRule.sortOrder == PackageSortRule.PackageSortOrder.RANDOM) {
			orderby = "RANDOM()";

		} else {
			String sortKey = this.getSortKeyForSortType(sortRule.sortType);
			orderby = String.format("%s %s",
					sortKey,
					(sortRule.sortOrder == PackageSortRule.PackageSortOrder.ASCENDING) ? "ASC" : "DESC"
			);
		}

		return orderby;
	}

	/**
	 * INSTALL maps to created_at and RUNNING to opened_at. Every other type, including null, falls
	 * back to title.
	 */
	private String getSortKeyForSortType(PackageSortRule.PackageSortType sortType) {
		return (sortType == PackageSortRule.PackageSortType.INSTALL) ? "created_at" :
				((sortType == PackageSortRule.PackageSortType.RUNNING) ? "opened_at" : "title");
	}

	private HashMap<String,Object> getDictionaryWithUTF8String(String data) {
		// The unchecked cast requires the parser to return a HashMap. Otherwise a
		// ClassCastException reaches the caller's catch, which returns null.
		return (data != null) ? (HashMap<String,Object>) BKJsonParser.parseText(data) : new HashMap<>();
	}
}
