package com.caldavel.boards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.portlet.PortletPreferences;
import javax.portlet.PreferencesValidator;
import javax.portlet.ValidatorException;

public class BoardsPortletPreferencesValidator implements PreferencesValidator {

	/**
	 * Checks every stored preference, not just the submitted ones, and collects all failures
	 * before throwing so each key can be flagged. Leading or trailing whitespace fails any key.
	 * pref.Mode must be non-empty, and pref.Board only when the mode is "board".
	 */
	public void validate(PortletPreferences prefs) throws ValidatorException {

    	// Create a list of the preference keys
        // to highlight as failing validation:
        Collection<String> failedKeys = new ArrayList<String>();

        // Iterate over the preference values
        for(Enumeration<String> e = prefs.getNames();
        	e.hasMoreElements();)
        {
        	String name = e.nextElement();
        	String value = prefs.getValue(name, "");
        	
        	// Check for leading and trailing spaces
        	if (!value.equals(value.trim())) {
        		failedKeys.add(name);
        		// A whitespace failure skips the required check, so each key is listed at most
        		// once.
        		continue;
        	}
        	
        	boolean	valRequired = false;
        	
        	// Ensure a value has been set for pref.Mode, and for pref.Board in board mode
        	valRequired |= name.equals("pref.Mode");
        	// "board" is RadioPrefMode.Board's value.
        	valRequired |= name.equals("pref.Board") &&
        			"board".equals(prefs.getValue("pref.Mode", ""));
        	if (valRequired && value.length() == 0) {
        		failedKeys.add(name);
        	}
        }

        // If any of the preferences fail validation...
        if (!failedKeys.isEmpty()) {
            //Prepare a ValidatorException to report the failed keys back
            throw new ValidatorException(
                    "One or more preferences do not comply with the validation criteria",
                    failedKeys);
        }
        
    }
}
