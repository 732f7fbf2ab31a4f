/*
 * Stores one-time-password token records in a private SQLite database and reads them back for the
 * rest of the app. The constructor opens the database file, retrying up to three times and failing
 * with a report of directory ownership. It then makes sure an appversion table holding a '1.1' row
 * exists before issuing the accounts table statement. Lookups by login (secret, counter, type) and
 * by row id run a query, read the first matching row and close the cursor in a finally block,
 * while bulk reads pass every row through parseRecordsToTokens into OTPToken objects.
 * getSigningOracle turns a Base32 secret into an HMAC-SHA256 signer, and the open SQLiteDatabase
 * is the only state the methods share.
 */
package com.melrara.mobileauth.lib.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.melrara.mobileauth.lib.OTPToken;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wrapper for all access to the AccountDb database.
 *
 */
public class AccountDb {

    public static final Integer DEFAULT_HOTP_COUNTER = 0;

    /**
     * Opened once in the constructor and used by every instance method; after close() ends it,
     * operations on it throw IllegalStateException.
     */
    SQLiteDatabase mDatabase;

    private static final int PROVIDER_UNKNOWN = 0;

    /**
     * Each column name is used in the table setup statement, as ContentValues keys in save and the
     * update methods, and in cursor lookups. The table is only created when absent, so renaming or
     * adding a column here does not change a table that already exists on a device.
     */
    private static final String ID_COLUMN = "_id";
    private static final String NAME_COLUMN = "name";
    private static final String LOGIN_COLUMN = "login";
    private static final String ALGORITHM_COLUMN = "algorithm";
    private static final String SERIAL_COLUMN = "serial";
    private static final String DIGITS_COLUMN = "digits";
    private static final String SECRET_COLUMN = "secret";
    private static final String COUNTER_COLUMN = "counter";
    private static final String PERIOD_COLUMN = "period";
    private static final String ASSOCIATION_COLUMN = "association";
    private static final String ISSUER_COLUMN = "issuer";
    private static final String SYSTEM_NAME_COLUMN = "systemname";
    private static final String APP_VERSION_COLUMN = "appversion";

    private static final String TABLE_NAME = "accounts";
    /**
     * File name that openOrCreateDatabase resolves inside the app's own database directory; the
     * failure report stats this same path.
     */
    private static final String PATH = "database.db";
    private static final String LOCAL_TAG = "AccountDb";
    private static final String TYPE_COLUMN = "type";

    /** Column name used by "pragma table_info(<table_name>)" */
    private static final String TABLE_INFO_COLUMN_NAME_COLUMN = "name";

    /**
     * Opens the database, then runs setup statements guarded by IF NOT EXISTS or a conditional
     * insert, so running this on every construction leaves stored rows in place. An open failure
     * after three attempts leaves as an unchecked AccountDbOpenException.
     */
    public AccountDb(Context context) {
        mDatabase = openDatabase(context);
        mDatabase
            .execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT NOT NULL)",
            APP_VERSION_COLUMN,APP_VERSION_COLUMN ));
            // Inserts '1.1' only when no row with that value is present, so repeated construction
            // does not add a second '1.1' row.
            mDatabase
            .execSQL(String.format("insert into %s (%s) select '1.1' where not exists (select 1 from %s where %s = '1.1')",
            		APP_VERSION_COLUMN,APP_VERSION_COLUMN,APP_VERSION_COLUMN,APP_VERSION_COLUMN ));
        mDatabase.execSQL(String.format("CREATE TABLE IF NOT EXISTS "
                + "%s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, "
                + "%s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, "
                + "%s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, "
                 + "%s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL )",
                TABLE_NAME, ID_COLUMN, NAME_COLUMN, LOGIN_COLUMN, ALGORITHM_COLUMN, SERIAL_COLUMN,
                DIGITS_COLUMN, SECRET_COLUMN, COUNTER_COLUMN, PERIOD_COLUMN, ASSOCIATION_COLUMN,TYPE_COLUMN,
				ISSUER_COLUMN,SYSTEM_NAME_COLUMN));

      }

    private SQLiteDatabase openDatabase(Context context) {
        // Retries the database-open operation up to three times.
        for (int tries = 0; ; ++tries) {
            try {
                return context.openOrCreateDatabase(PATH, Context.MODE_PRIVATE, null);
            } catch (SQLiteException e) {
                // tries takes the values 0, 1 and 2, so there are three attempts in all and the
                // third failure throws. Attempts run back to back with no delay, only
                // SQLiteException is retried, and the last one becomes the cause.
                if (tries >= 2) {
                    throw new AccountDbOpenException("Failed to open AccountDb database in three tries." + "\n"
                            + getAccountDbOpenFailedErrorString(context), e);
                }
            }
        }
    }

    /** Returns a verbose AccountDb open failure error string. */
    private String getAccountDbOpenFailedErrorString(Context context) {
        // Three paths are inspected in order: the app's data directory, the directory holding the
        // database file, and the file itself.
        String dataBaseDir = context.getApplicationInfo().dataDir;
        String databaseFullPath = context.getDatabasePath(PATH).getParent();
        String databaseFileFullPath = context.getDatabasePath(PATH).getAbsolutePath();

        String[] directories = new String[] { dataBaseDir, databaseFullPath, databaseFileFullPath };

        StringBuilder appendable = new StringBuilder();
        final int myUID = android.os.Process.myUid();
        for (String directory : directories) {
            try {
                // getStat may throw IOException; that is written as its own line, and the report
                // goes on to the remaining paths.
                FileUtilities.StatStruct stat = FileUtilities.getStat(directory);
                String uidName = null;
                try {
                    // UID 0 is named directly; any other owner is looked up through
                    // PackageManager, whose getNameForUid may return null, and then the owner part
                    // is left out of the line.
                    if (stat.uid == 0) {
                          // special case for 'root'
                          uidName = "root";
                      } else {
                          PackageManager packageManager = context.getPackageManager();
                          if (packageManager != null) {
                            uidName = packageManager.getNameForUid(stat.uid);
                          }
                      }
                } catch (Exception e) {
                    // A failed lookup does not abort the report; the exception text stands in for
                    // the owner name.
                    uidName = e.toString();
                }
                // Example line: "<dir> directory stat (my UID: 10123, dir owner UID name: root): "
                // followed by the stat text and a newline.
                appendable.append(directory + " directory stat (my UID: " + myUID);
                if (uidName == null) {
                    appendable.append("): ");
                } else {
                    appendable.append(", dir owner UID name: " + uidName + "): ");
                }
                appendable.append(stat.toString() + "\n");
            } catch (IOException e) {
                appendable.append(directory + " directory stat threw an exception: " + e + "\n");
            }
        }
        return appendable.toString();
    }

    /**
     * Exception thrown when the database cannot be opened due to an error.
     */
    private static class AccountDbOpenException extends RuntimeException {
        /**
         * Carries the last SQLiteException as its cause; being unchecked, it needs no throws
         * clause on the constructor.
         */
        public AccountDbOpenException(String s, Exception ex) {
            super(s, ex);
        }
    }

    /**
     * Closes the open database.
     */
    public void close() {
        mDatabase.close();
    }

    /**
     * Returns the names of the columns in a table inside the passed-in database.
     * In lower case.
     */
    static Collection<String> listTableColumnNamesLowerCase(
            SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery(String.format("PRAGMA table_info(%s)", tableName),
                new String[0]);
        Collection<String> columns = new ArrayList<String>();
        if (cursor != null) {
            try {
                int nameCol = cursor.getColumnIndexOrThrow(TABLE_INFO_COLUMN_NAME_COLUMN);
                while (cursor.moveToNext()) {
                    // Locale.US makes lowercasing independent of the device locale, so "ID"
                    // becomes "id" rather than a dotless-i form under a Turkish locale.
                    columns.add(cursor.getString(nameCol).toLowerCase(Locale.US));
                }
            } finally {
                tryCloseCursor(cursor);
            }
        }
        return columns;
    }

    private Collection<String> listTableColumnNamesLowerCase() {
        // Fixes the query to the accounts table of this instance's database.
        return listTableColumnNamesLowerCase(mDatabase, TABLE_NAME);
    }

    /**
     * Gets the secret key from the database.
     *
     * @param login The login name to retrieve the secret key
     * @return The secret key
     */
    public String getSecret(String login) {
        Cursor cursor = getAccount(login);
        // Returns null when no row has this login; with several rows for one login, the first row
        // the query returns wins. The finally block closes the cursor on every path, the early
        // return included.
        try {
            if (cursorIsEmpty(cursor)) {
                return null;
            }

            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(SECRET_COLUMN));
        }finally {
            tryCloseCursor(cursor);
        }

    }

    /**
     * Returns a PasscodeGenerator.Signer that uses the specific secret key.
     *
     * @param secret the secret key string
     */
    public static PasscodeGenerator.Signer getSigningOracle(String secret) {
        try {
            // The secret is Base32 text; a malformed string throws DecodingException, which is
            // caught below.
            byte[] keyBytes = decodeKey(secret);
            final Mac mac = Mac.getInstance("HMACSHA256");
            mac.init(new SecretKeySpec(keyBytes, ""));

            // Create a signer object out of the standard Java MAC implementation.
            return new PasscodeGenerator.Signer() {
                @Override public byte[] sign(byte[] data) {
                    return mac.doFinal(data);
                }
            };
        } catch (Base32String.DecodingException error) {
            // Each failure is only logged and falls through to the null return, so callers must
            // check for null.
            Log.e(LOCAL_TAG, error.getMessage());
        } catch (NoSuchAlgorithmException error) {
            Log.e(LOCAL_TAG, error.getMessage());
        } catch (InvalidKeyException e) {
            Log.e(LOCAL_TAG, e.getMessage());
        }
        return null;
    }


    private static byte[] decodeKey(String secret)  throws Base32String.DecodingException {
        return Base32String.decode(secret);
    }

    /**
     * Get the counter value from the database.
     *
     * @param login The login name to retrieve the counter value
     * @return The counter value
     */
    public Integer getCounter(String login) {
        Cursor cursor = getAccount(login);
        try {
            if (cursorIsEmpty(cursor)) {
                return null;
            }

            cursor.moveToFirst();
            // getInt converts the stored column value, so a stored "4" reads back as 4.
            return cursor.getInt(cursor.getColumnIndex(COUNTER_COLUMN));
        }finally {
            tryCloseCursor(cursor);
        }

    }

    /**
     * Increment the counter value in the database.
     *
     * @param login The login name to increment the counter value
     */
    public void incrementCounter(String login) {
        // Only the row of this login is updated; its login is written back unchanged.
        ContentValues values = new ContentValues();
        values.put(LOGIN_COLUMN, login);
        // getCounter runs its own query first, so read and write are two separate statements.
        // Example: a stored counter of 4 is read and 5 is written back.
        values.put(COUNTER_COLUMN, getCounter(login) + 1);
        mDatabase.update(TABLE_NAME, values, LOGIN_COLUMN + " = ?", new String[] { login });
    }

    /**
     * Get the type from the database.
     *
     * @param login The login name to retrieve the type value
     * @return The type value
     */
    public OTPEnums.OtpType getType(String login) {
    	Cursor cursor = getAccount(login);
        try {
            if (cursorIsEmpty(cursor)) {
                return null;
            }
            cursor.moveToFirst();
             // valueOf needs the stored text to match an OtpType constant name exactly, case
             // included, or it throws IllegalArgumentException; setType stores name(), which keeps
             // the two in step.
             return OTPEnums.OtpType.valueOf(cursor.getString(cursor.getColumnIndex(TYPE_COLUMN)));
        }finally {
            tryCloseCursor(cursor);
        }

    }

    /**
     * Set the type value in the database.
     *
     * @param login The login name to set the type value for
     */
    void setType(String login,OTPEnums.OtpType otpType) {
        ContentValues values = new ContentValues();
        values.put(LOGIN_COLUMN, login);
        values.put(TYPE_COLUMN, otpType.name());
        // Updates every row whose login matches; if none match, nothing changes and no row is
        // inserted.
        mDatabase.update(TABLE_NAME, values, LOGIN_COLUMN + " = ?", new String[] { login });
    }

    /** Builds a where clause matching the row id against the given value. */
    private static String whereClause(String id) {
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside, so "7"
        // gives _id = '7' and a value such as 7' OR '1 stays one literal string.
        return ID_COLUMN + " = " + DatabaseUtils.sqlEscapeString(id);
    }

    /**
     * Delete the row whose id matches the given value.
     *
     * @param id The value matched against the row id
     */
    public void delete(String id) {
        // A value matching no row deletes nothing and raises no error.
        mDatabase.delete(TABLE_NAME, whereClause(id), null);
    }

    /**
     * Saves the token to the database.
     *
     * @param tokenData the token to save
     */
    public void save(OTPToken tokenData) {
        // No id is put, so the database assigns it. Nothing checks for an existing row with the
        // same login, so saving one login twice adds two rows, and the login lookups then read
        // only the first.
        ContentValues values = new ContentValues();
        values.put(NAME_COLUMN, tokenData.getTokenName());
        values.put(LOGIN_COLUMN, tokenData.getTokenLogin());
        values.put(ALGORITHM_COLUMN, tokenData.getTokenAlgorithm());
        values.put(SERIAL_COLUMN, tokenData.getTokenSerial());
        values.put(DIGITS_COLUMN, tokenData.getTokenDigits());
        values.put(SECRET_COLUMN, tokenData.getTokenSecret());
        values.put(COUNTER_COLUMN, tokenData.getTokenCounter());
        values.put(PERIOD_COLUMN, tokenData.getTokenPeriod());
        values.put(ASSOCIATION_COLUMN, tokenData.getTokenAssociation());
        values.put(TYPE_COLUMN,tokenData.getTokenType());
        values.put(ISSUER_COLUMN,tokenData.getTokenIssuer());
        values.put(SYSTEM_NAME_COLUMN,tokenData.getTokenSystemName());
        
        mDatabase.insert(TABLE_NAME, null, values);
    }


    private Cursor getAccount(String login) {
        // Selects all columns of rows whose login equals the bound argument; the caller owns the
        // cursor and must close it, as each caller here does in a finally block.
        Cursor cursor = mDatabase.query(TABLE_NAME, null /* columns */, LOGIN_COLUMN + "= ?",
                new String[] { login }, null /* groupBy */, null /* having */, null /* orderBy */);
        return cursor;
    }

    /**
     * Returns whether the passed-in cursor does not have any rows. Returns true
     * for null passed-in cursor.
     */
    private static boolean cursorIsEmpty(Cursor cursor) {
        return cursor == null || cursor.getCount() == 0;
    }

    /**
     * Tries to close the cursor (unless it's null).
     *
     * @param cursor The cursor to try to close. May be null.
     */
    private static void tryCloseCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
    /**
     * Builds one "issuer - name" label per row, e.g. issuer Bank and name alice give "Bank -
     * alice"; with no rows it returns an empty array. Labels follow the order the query returns,
     * since no ordering is requested.
     */
    public String[] getTokenIssuers(){
    	
    	ArrayList<String> issuerList = new ArrayList<String>();
    	Cursor cursor = getAllRecords();
    	try {
        
        if (cursorIsEmpty(cursor)) {
            return new String[0];
        }
        
       
        int count = cursor.getCount(); 
        
       int issuerIndex = cursor.getColumnIndex(ISSUER_COLUMN);
       int labelIndex = cursor.getColumnIndex(NAME_COLUMN);
     
     
      for (int i = 0; i < count ; i++) {
    	  // Rows are visited by absolute position from 0 to count - 1, so the cursor's starting
    	  // position does not matter.
    	  cursor.moveToPosition(i);
    	  String issuerVal = cursor.getString(issuerIndex)+" - "+cursor.getString(labelIndex);
    	  issuerList.add(issuerVal);
      }
      
      
    }finally {
        tryCloseCursor(cursor);
    }
    	 // The labels are plain strings, so copying them into the array after the cursor is closed
    	 // needs nothing from the cursor.
    	 String[] array = new String[issuerList.size()];
    	 int counter = 0;
       
    	 for(String itemVal: issuerList){
    		 array[counter] = itemVal;
    		 counter++;
    	 }
   	return array;
   }
    
    private Cursor getAllRecords(){
    	
    	 // No selection, grouping, ordering or limit: every row with every column. The caller
    	 // closes the cursor.
    	 Cursor cursor = mDatabase.query(TABLE_NAME, null /* columns */, null,
                 null, null /* groupBy */, null /* having */, null /* orderBy */,null /* limit */);
         return cursor;
    }
    
    public ArrayList<OTPToken> getAllTokens(){
    	Cursor cursor = getAllRecords();
    	ArrayList<OTPToken> otpTokenList = new ArrayList<OTPToken>();
    	try{
    		// Returns an empty list, never null, when the cursor is null or has no rows.
    		if(cursorIsEmpty(cursor)){
    			return otpTokenList;
    		}
    		
    		otpTokenList = parseRecordsToTokens(cursor);
    		
    	}finally {
			tryCloseCursor(cursor);
		}
    	
    	return otpTokenList;
    }
    
    /**
     * Column indices are looked up once before the loop; each row becomes a fresh OTPToken with
     * every field copied as a string, the id included. The cursor is not closed here, because the
     * caller owns it.
     */
    private ArrayList<OTPToken> parseRecordsToTokens(Cursor cursor){
    	
    	ArrayList<OTPToken> otpTokenList = new ArrayList<OTPToken>();
    	 int count = cursor.getCount();
         int idIndex = cursor.getColumnIndex(ID_COLUMN);
         int nameIndex = cursor.getColumnIndex(NAME_COLUMN);
         int loginIndex = cursor.getColumnIndex(LOGIN_COLUMN);
         int algorithmIndex = cursor.getColumnIndex(ALGORITHM_COLUMN);
         int serialIndex = cursor.getColumnIndex(SERIAL_COLUMN);
         int digitsIndex = cursor.getColumnIndex(DIGITS_COLUMN);
         int secretIndex = cursor.getColumnIndex(SECRET_COLUMN);
         int counterIndex = cursor.getColumnIndex(COUNTER_COLUMN);
         int periodIndex = cursor.getColumnIndex(PERIOD_COLUMN);
         int associationIndex = cursor.getColumnIndex(ASSOCIATION_COLUMN);
         int typeIndex = cursor.getColumnIndex(TYPE_COLUMN);
         int issuerIndex = cursor.getColumnIndex(ISSUER_COLUMN);
         int systemNameIndex = cursor.getColumnIndex(SYSTEM_NAME_COLUMN);
         
         
       
         for (int i = 0; i < count ; i++) {
       	  cursor.moveToPosition(i);
       	  OTPToken tokenData = new OTPToken();
   	    tokenData.setTokenId(cursor.getString(idIndex));
   		tokenData.setTokenLogin(cursor.getString(loginIndex));
   		tokenData.setTokenName(cursor.getString(nameIndex));
   		tokenData.setTokenAlgorithm(cursor.getString(algorithmIndex));
   		tokenData.setTokenSerial(cursor.getString(serialIndex));
   		tokenData.setTokenDigits(cursor.getString(digitsIndex));
   		tokenData.setTokenSecret(cursor.getString(secretIndex));
   		tokenData.setTokenCounter(cursor.getString(counterIndex));
   		tokenData.setTokenPeriod(cursor.getString(periodIndex));
   		tokenData.setTokenAssociation(cursor.getString(associationIndex));
   		tokenData.setTokenType(cursor.getString(typeIndex));
   		tokenData.setTokenIssuer(cursor.getString(issuerIndex));
   		tokenData.setTokenSystemName(cursor.getString(systemNameIndex));
   		// True only for the exact text "TOTP"; any other value, such as "totp" or "HOTP", gives
   		// false.
   		boolean isTOTP = "TOTP".equals(tokenData.getTokenType());
   	    tokenData.setIsTOTP(isTOTP);
   		otpTokenList.add(tokenData);
         }
        
        return otpTokenList;
    	
    }
    
    public OTPToken getTokenById(int id){
    	OTPToken tokenData = null;
    	Cursor cursor = null;
    	try{
    		 // The int id is turned into text and quoted the same way as in whereClause, so id 12
    		 // produces the selection _id= '12'.
    		 cursor = mDatabase.query(TABLE_NAME, null /* columns */, ID_COLUMN +"= "+DatabaseUtils.sqlEscapeString(String.valueOf(id)),
                     null, null /* groupBy */, null /* having */, null /* orderBy */,null /* limit */);
    		
    		      if(cursorIsEmpty(cursor)){
    			  return null;
    		  }
    		// The first parsed token is the result; with no matching row the method has already
    		// returned null.
    		ArrayList<OTPToken> otpTokenList =  parseRecordsToTokens(cursor);
    		if(otpTokenList!=null && otpTokenList.size()>0){
    			tokenData = otpTokenList.get(0);
    		}
    		
    		
    	}finally{
    		tryCloseCursor(cursor);  
    	}
    	
    	return tokenData;
    }

	
}
