/*
 * Named-group regex pattern whose captures methods do one find over the input wrapped in
 * TimeOutCharSequence, with a 2000 default timeOutMillis, and return a map from group name to
 * captured text. The constructor keeps the java.util.regex.Pattern that the base class's pattern()
 * returns, and matching runs on it, while names and indices come from the base class's groupNames
 * and groupInfo. Every overload funnels into the three-argument captures.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.regex.TimeOutCharSequence;
import com.zoho.logs.shaded.com.google.code.regexp.Pattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class LogsNamedRegexPattern extends Pattern {
    private static final int DEFAULT_REGEX_TIMEOUT = 2000;
    private java.util.regex.Pattern logsPattern;

    public static LogsNamedRegexPattern compile(String regex){
        return compile(regex,0);
    }

    public static LogsNamedRegexPattern compile(String regex,int flags){
        return new LogsNamedRegexPattern(regex,flags);
    }

    public LogsNamedRegexPattern(String regex,int flags){
        super(regex,flags);
        logsPattern = pattern();
    }

    public Map<String, Object> captures(String inputString){
        return captures(inputString, DEFAULT_REGEX_TIMEOUT,-1);
    }

    public Map<String, Object> captures(int mapSize,String inputString){
        return captures(inputString, DEFAULT_REGEX_TIMEOUT,mapSize);
    }

    public Map<String, Object> captures(String inputString,int timeOutMillis){
        return captures(inputString, timeOutMillis,-1);
    }

    public Map<String, Object> captures(String inputStr,int timeOutMillis,int mapSize){
        // Stays null when find fails, so callers get null for no match rather than an empty map.
        Map<String,Object> result = null;
        final CharSequence charSequence = new TimeOutCharSequence(inputStr,timeOutMillis,logsPattern);
        Matcher matcher = logsPattern.matcher(charSequence);
        if(matcher.find()){
            result = new HashMap<>();
            List<String> groupNames = groupNames();
            // -1 or a size beyond the group count means all named groups
            if(mapSize == -1 || groupNames.size() < mapSize){
                mapSize = groupNames.size();
            }
            // Takes the first mapSize names in groupNames order, e.g. groups a, b, c with mapSize
            // 2 give a and b; 0 or a negative other than -1 gives an empty map.
            for(int iterator = 0; iterator < mapSize; iterator++){
                String entry = groupNames.get(iterator);
                // Only the first occurrence of a repeated name is used; a group that took no part
                // in the match maps to null.
                int groupIndex = groupInfo().get(groupNames.get(iterator)).get(0).groupIndex() + 1;
                result.put(entry,matcher.group(groupIndex));
            }
        }
        return result;
    }

    public java.util.regex.Pattern getPattern(){
        return logsPattern;
    }
}
