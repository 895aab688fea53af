package com.zoho.logs.common.json;

import com.zoho.logs.common.util.Validator;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <pre>
 * +PROCEDURE
 * 
 * 1. Trim String
 * 2. Keys shorter than 2 characters are invalid
 * 3. If String length >64 truncate it to first 64 characters
 * 4. First character must be one of
 * 	a. Alphabetical uppercase [A-Z] ASCII values 65 - 90
 * 	b. Alphabetical lowercase [a-z] ASCII values 97 - 122
 * 	c. Numeric [0-9] ASCII values 48 - 57
 * 	d. Underscore : ASCII 95
 * 5. Remaining characters may additionally be
 * 	a. Hyphen (dash) : ASCII 45
 * 	b. Colon : ASCII 58
 * 	c. Dot : ASCII 46
 * 6. Convert uppercase to lower case
 * 7. Invalid keys are discarded (null is returned)
 * </pre>
 */
public class JSONKeyValidator implements Validator<String, Object> {
    
    public static final JSONKeyValidator INSTANCE = new JSONKeyValidator();

    public static final int MIN_FIELD_NAME_LENGTH = 2;
    public static final int MAX_FIELD_NAME_LENGTH = 64;

    private static final Logger LOGGER = Logger.getLogger(JSONKeyValidator.class.getName());

    @Override
    public Object validate(String value) {
        // A null key is an error, unlike an invalid key, which returns null.
        if (value == null) {
            throw new NullPointerException("Null key.");
        }
        // Trimming comes before the length check, so " a " has length 1 and is rejected.
        value = value.trim();
        if (value.length() < MIN_FIELD_NAME_LENGTH) {
            //Treat field names with length less than 2 as invalid
            return null;
        }
        //Truncating the value to MAX_FIELD_NAME_LENGTH
        if (value.length() > MAX_FIELD_NAME_LENGTH) {
            // Truncation comes before the character check. A bad character past position 64 is cut
            // off, and the key's first 64 characters are accepted.
            value = value.substring(0, MAX_FIELD_NAME_LENGTH);
        }
        
        boolean containsUpperCase = false;
        int ch = value.charAt(0);
        // The assignment inside the condition records an uppercase first character. It runs only
        // when ch is not lowercase.
        boolean valid = ((ch >= 97 && ch <= 122) || (containsUpperCase = (ch >= 65 && ch <= 90)) || (ch >= 48 && ch <= 57) || ch == 95);
        
        // The loop stops at the first invalid character.
        for (int i = 1; valid && (i < value.length()); ++i) {
            ch = value.charAt(i);
            boolean upperCaseValidated = (ch >= 65 && ch <= 90);
            valid &= (upperCaseValidated || (ch >= 97 && ch <= 122) || (ch >= 48 && ch <= 57) || ch == 95 || ch == 45 || ch == 58 || ch == 46);
            containsUpperCase |= upperCaseValidated;
        }
        
        if (!valid) {
            LOGGER.log(Level.FINE, "Key not valid : {0}", value);
            return null;
        }
        
        // Lower-casing only when needed avoids a new string for keys that are already lowercase.
        if (containsUpperCase) {
            value = value.toLowerCase();
        }

        return value;
    }
}
