/*
 * Supplies the value converters that tail transforms register on fields. Parameter and header
 * lists become ampersand-joined text, timestamps become formatted dates, and double quotes are
 * doubled for CSV fields. Parameters may arrive as a JSONArray of objects or as a query string,
 * which getParamsAsJSONArray splits into the same object shape.
 */
package com.zoho.logs.common.format.v2.tail;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

public class TailTransformUtility {

    public static Object convertParams(Object paramsObj) {
        StringBuilder paramsStringBuilder = new StringBuilder();
        JSONArray params = getParamsAsJSONArray(paramsObj);
        for (int i = 0; i < params.length(); i++) {
            JSONObject param = (JSONObject)params.get(i);
            if (param.has("param_name")) {
                paramsStringBuilder.append(param.get("param_name")+ "=");
            }
            if (param.has("param_value")) {
                // Parameter values are always replaced with a mask rather than written out.
                paramsStringBuilder.append("*****&");
            }
        }
        String paramsInString;
        // Dropping the last character removes the trailing separator: entries a=1 and b=2 give
        // a=*****&b=***** once the final & is trimmed.
        if (paramsStringBuilder.length() > 0) {
            paramsInString = paramsStringBuilder.substring(0, paramsStringBuilder.length() - 1);
        } else {
            paramsInString = paramsStringBuilder.toString();
        }
        // Doubling double quotes matches the escaping applied to header columns.
        return paramsInString.replaceAll("\"", "\"\"");
    }

    public static Object convertHeaders(Object headersObj) {
        StringBuilder headersStringBuilder = new StringBuilder();
        JSONArray headers =null;
        if(headersObj instanceof JSONArray) {
            headers= (JSONArray) headersObj;
        }else {
            // Non-array input is handed to the JSONArray constructor, and each resulting element
            // must be a JSONObject for the cast below to succeed.
            headers =new JSONArray(headersObj);
        }
        for (int i = 0; i < headers.length(); i++) {
            JSONObject param = (JSONObject)headers.get(i);
            if (param.has("name")) {
                headersStringBuilder.append(param.get("name")+ "=");
            }
            if (param.has("value")) {
                headersStringBuilder.append(param.get("value")+ "&");
            }
        }
        String headersInString;
        if (headersStringBuilder.length() > 0) {
            headersInString = headersStringBuilder.substring(0, headersStringBuilder.length() - 1);
        } else {
            headersInString = headersStringBuilder.toString();
        }
        return headersInString.replaceAll("\"", "\"\"");
    }

    public static JSONArray getParamsAsJSONArray(Object paramsObj){
        if (paramsObj instanceof JSONArray) {
            return (JSONArray) paramsObj;
        } else {
            JSONArray params = new JSONArray();
            // A non-String argument makes this cast throw. For a=1&b, the split on = with limit 2
            // gives [a,1] and [b], so b gets an empty value. Input x=y=z keeps y=z as the value.
            String[] paramsList = ((String) paramsObj).split("&");
            for (int i = 0; i < paramsList.length; i++) {
                String[] paramsData = paramsList[i].split("=", 2);
                if (paramsData.length >= 1) {
                    JSONObject param = new JSONObject();
                    param.put("param_name", paramsData[0]);
                    String paramValue =paramsData.length == 1 ? "" : paramsData[1];
                    param.put("param_value", paramValue);
                    params.put(param);
                }

            }
            return params;

        }
    }

    public static Object formatTime(Object date){
       // The argument must be a Long at runtime; a null or an Integer throws on this cast.
       return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format((long)date);
    }

    public static Object escapeQuotes(Object oldValue) {
        // A null input becomes the text null, and each double quote becomes two.
        return String.valueOf(oldValue).replaceAll("\"", "\"\"");
    }
}
