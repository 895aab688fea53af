/*
 * Builds the JSON pieces of a general table: header-column objects, per-column descriptors and row
 * cells. A column key links the last two. updateTableDataPerRowColumnNames records the suffixed
 * key names in a descriptor, and insertCellValueWithKey writes cells under those same names into
 * each row object. Both must therefore be called with the same columnKey for a descriptor to find
 * its row values.
 */
package com.zoho.logs.common.generaltable;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

public class GeneralTableUtil {
	
	/**
	 * Returns a new header object holding the seven arguments under fixed keys. rowSpan and
	 * colSpan are stored as given, with no range check.
	 */
	public static JSONObject doTableHeaderColumnFormat(String headerColumnName, String headerColumnKey,  String info, String parentColumnKey, int rowSpan, int colSpan, String sortColumnKey){

        JSONObject headerColumn = new JSONObject();

        headerColumn.put(GeneralTableConstants.COLUMN_NAME,headerColumnName);
        headerColumn.put(GeneralTableConstants.COLUMN_KEY,headerColumnKey);
        headerColumn.put(GeneralTableConstants.INFO,info);
        headerColumn.put(GeneralTableConstants.PARENT_COLUMN_KEY,parentColumnKey);
        headerColumn.put(GeneralTableConstants.ROW_SPAN,rowSpan);
        headerColumn.put(GeneralTableConstants.COLUMN_SPAN,colSpan);
        headerColumn.put(GeneralTableConstants.SORT_COLUMN_KEY,sortColumnKey);
        
        return headerColumn;

    }
	
	/**
	 * Appends one descriptor to rowObjects, mutating the caller's array. Calling it twice for one
	 * column adds two entries rather than replacing the first.
	 */
	public static void updateTableDataPerRowColumnNames(JSONArray rowObjects, String columnKey,String format,
			String tooltip,String mouseOverFlag,String mouseLeaveFlag){
		JSONObject tableColumnObj = new JSONObject();
		tableColumnObj.put(GeneralTableConstants.FORMAT, format);
        tableColumnObj.put(GeneralTableConstants.DISPLAY_NAME, columnKey + GeneralTableConstants.UNDERSCORE_READABLE);
        tableColumnObj.put(GeneralTableConstants.RAW, columnKey + GeneralTableConstants.UNDERSCORE_RAW);
        tableColumnObj.put(GeneralTableConstants.INFO, columnKey + GeneralTableConstants.UNDERSCORE_INFO);
		tableColumnObj.put(GeneralTableConstants.TOOLTIP, tooltip);
		tableColumnObj.put(GeneralTableConstants.MOUSE_OVER, mouseOverFlag);
		tableColumnObj.put(GeneralTableConstants.MOUSE_LEAVE, mouseLeaveFlag);
		rowObjects.put(tableColumnObj);
	}
	
	

	/**
	 * Writes the readable value, raw value and info into rowsJSON. Calling it again with the same
	 * columnKey overwrites the earlier three cells.
	 */
	public static void insertCellValueWithKey(JSONObject rowsJSON,
			String columnKey, String value, Object rawValue, String info) {
		rowsJSON.put(columnKey + GeneralTableConstants.UNDERSCORE_READABLE, value);
        rowsJSON.put(columnKey + GeneralTableConstants.UNDERSCORE_RAW, rawValue);
        rowsJSON.put(columnKey + GeneralTableConstants.UNDERSCORE_INFO, info);
	}

}
