/*
 * Adds a set of host, address, date and time helper functions to a JSR-223 script engine. Each
 * call to one of the listed names in the script text is rewritten into a call on
 * SAG_DISTMAN_object before evaluation. createJavaScriptEngine picks Rhino or else Nashorn, passes
 * the text through processScript and keeps the evaluated engine in a field, which
 * invokeJavaScriptFunction then uses to call named script functions. The public SAG_DISTMAN_
 * methods answer those helpers from the current clock and InetAddress lookups, with private
 * helpers mapping between Calendar fields and the month and day name tables.
 */
package com.zallador.plm.sum.client.launcher.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Methods added to the JavaScript Engine. Calls to the listed functions in a script are
 * rewritten to call the SAG_DISTMAN_ methods on a Java object.
 *
 */
public class JavaScriptUtils {
    /**
     * Null until a createJavaScriptEngine call finds an engine, and replaced by each later call,
     * so only the most recently loaded script can be invoked.
     */
    private ScriptEngine jsEngine;
    
    /**
     * Names whose calls processScript rewrites; each name is tried on each line in this array
     * order.
     */
    private static final String[] missingFunctions = new String[] { 
        "dateRange", 
        "dnsDomainIs", 
        "dnsDomainLevels", 
        "dnsResolve",
        "isInNet",
        "isPlainHostName",
        "isResolvable",
        "localHostOrDomainIs",
        "myIpAddress",
        "shExpMatch",
        "timeRange",
        "weekdayRange"
    };
    /**
     * Indexed by the 0-based Calendar.MONTH value, so index 0 is January's name and index 11
     * December's.
     */
    private static final String[] months = new String[] { "JAN", "FEB", "MAR",
        "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1.
     */
    private static final String[] days = new String[] { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

    public JavaScriptUtils (){
        
    }
    
    /**
     * The engine field is set before evaluation, so a script that fails to evaluate still leaves a
     * usable engine holding whatever was defined before the error.
     */
    public void createJavaScriptEngine(String script) {
        jsEngine = initJavaScript();
        if (jsEngine == null) {
            return;
        }
        try {
            jsEngine.eval(processScript(script));
        } catch (ScriptException e) {
            // evaluation errors are ignored
        }
    }
    
    /**
     * Line breaks are restored with '\n' because readLine strips them; without that the lines
     * would run together before processScript splits them again.
     */
    public void createJavaScriptEngine(Reader reader) {
        jsEngine = initJavaScript();
        if (jsEngine == null) {
            return;
        }
        StringBuilder script = new StringBuilder();
        BufferedReader br = new BufferedReader(reader);
        String line;
        try {
            while ((line = br.readLine()) != null) {
                script.append(line).append('\n');
            }
            jsEngine.eval(processScript(script.toString()));
        } catch (IOException ioe) {
            // read errors are ignored
        } catch (ScriptException e) {
            // evaluation errors are ignored
        }
    }

    /**
     * Call a JavaScript function with the given arguments.
     * Returns null if there is no engine or the call fails.
     */
    public Object invokeJavaScriptFunction(String function, Object[] args) {
        if ( jsEngine == null) {
            return null;
        }
        // The cast relies on the Rhino and Nashorn engines returned by initJavaScript implementing
        // Invocable.
        Invocable inv = (Invocable) jsEngine;
        try {
            return inv.invokeFunction(function, args);
        } catch (ScriptException|NoSuchMethodException se){
            // fall through and return null
        }
        return null;
    }

    
    /**
     * Returns null when neither engine name is registered, which makes both createJavaScriptEngine
     * overloads leave the field null.
     */
    private ScriptEngine initJavaScript() {
        ScriptEngineManager factory = new ScriptEngineManager();

        ScriptEngine engine = factory.getEngineByName("rhino");
        if (engine != null) {
            return engine;
        }
        // Fall back to Nashorn when Rhino is not available
        return factory.getEngineByName("nashorn");
    }


    private String processScript(String script) {
        StringBuilder sb = new StringBuilder();
        
        // The header defines importPackage through the compatibility script only when it is
        // missing, so the same text evaluates under Rhino, which already has it, and under
        // Nashorn.
        sb.append("if (typeof importPackage == \"undefined\") load(\"nashorn:mozilla_compat.js\");\n");
        sb.append("importPackage (Packages.com.wm.distman.install);\n\n");
        sb.append("var SAG_DISTMAN_object = new Packages.com.wm.distman.install.Java6Loader ();\n");
        int i;
        String line = null; 
        
        Pattern beginP[] = new Pattern[missingFunctions.length];
        Pattern middleP[] = new Pattern[missingFunctions.length];
        
        for (i = 0; i < missingFunctions.length; i++) {
            // The begin pattern catches a call at the very start of a line, which the middle
            // pattern cannot, because it needs at least one character before the name.
            beginP[i] = Pattern.compile("^(" + missingFunctions[i] + "\\s*\\()(.*)");
            // The character before the name must not be a letter or underscore, so a longer
            // identifier that merely ends with the name is left alone. This also keeps an already
            // rewritten SAG_DISTMAN_ name from matching again.
            middleP[i] = Pattern.compile("(.*[^_a-zA-Z])(" + missingFunctions[i] + "\\s*\\()(.*)");
        }
        
        BufferedReader br = new BufferedReader ( new StringReader (script) );
        
        try {
            while ((line = br.readLine()) != null) {
                
                // Example: "if (isPlainHostName(host)) return x;" becomes "if
                // (SAG_DISTMAN_object.SAG_DISTMAN_isPlainHostName (host)) return x;".
                for (i = 0; i < missingFunctions.length; i++) {
                    line = replaceFunctions(line, missingFunctions[i], beginP[i], true);
                    line = replaceFunctions(line, missingFunctions[i], middleP[i], false);
                }
                sb.append(line + "\n");
            }
        } catch (IOException ioe) {
            // reading from a string; ignored
        }
        
        return sb.toString();
    }
    
    /**
     * Rewrites one occurrence per pass and re-runs the match on the new line until nothing
     * matches. Because the middle pattern's first group is greedy, it takes the last occurrence on
     * the line first, and repeating the loop reaches earlier ones. The loop ends because the
     * inserted text is preceded by an underscore or starts the line with SAG_DISTMAN_object, so
     * neither pattern matches it again.
     */
    private String replaceFunctions (String line, String funct, Pattern p, boolean beginRegex) {
        Matcher m;
        
        boolean foundMatch = true;
        
        while (foundMatch) {
            m = p.matcher(line);
            foundMatch = false;
            if (m.matches()) { 
                foundMatch = true;
                if (beginRegex) {
                    line = "SAG_DISTMAN_object.SAG_DISTMAN_" + funct + " (" + m.group(2);
                } else {
                    line = m.group(1) + "SAG_DISTMAN_object.SAG_DISTMAN_" + funct + " (" + m.group(3);
                }
            }
        }
        
        return line;
    }
    
    /**
     * A value above 31 is taken as a year and compared with the current year, otherwise as a day
     * of the month; 15 is true only on the 15th, while a four-digit year is true throughout that
     * year.
     */
    public boolean SAG_DISTMAN_dateRange(int dayYear) { 
        Calendar cal = getCal(false);
        int calDayYear = cal.get(Calendar.DAY_OF_MONTH);
        if (dayYear > 31) {
            calDayYear = cal.get(Calendar.YEAR);
        }
        return (calDayYear == dayYear);
    }
    
    /**
     * Only the first argument decides whether both are years or days of the month, and both bounds
     * are inclusive.
     */
    public boolean SAG_DISTMAN_dateRange(int dayYear1, int dayYear2) {
        Calendar cal = getCal(false);
        int calDayYear = cal.get(Calendar.DAY_OF_MONTH);
        if (dayYear1 > 31) {
            calDayYear = cal.get(Calendar.YEAR);
        }
        return ((calDayYear >= dayYear1) && (calDayYear <= dayYear2));
    }
    
    public boolean SAG_DISTMAN_dateRange(String mon) {
        Calendar cal = getCal(false);
        int calMon = cal.get(Calendar.MONTH);
        String calMonString = calMonToString(calMon);
        return calMonString.equals(mon);
    }
    
    /**
     * Compares month indices inclusively, so JAN to MAR is true in January, February and March. An
     * unknown name maps to index 0, and a range whose start comes after its end is never true.
     */
    public boolean SAG_DISTMAN_dateRange(String mon1, String mon2) {
        Calendar cal = getCal(false);
        int calMon = cal.get(Calendar.MONTH);
        int calMon1 = stringToCalMon(mon1);
        int calMon2 = stringToCalMon(mon2);
        return ((calMon >= calMon1) && (calMon <= calMon2));
    }
    
    public boolean SAG_DISTMAN_dateRange(int dayYear, String mon) {
        return (SAG_DISTMAN_dateRange(dayYear) && SAG_DISTMAN_dateRange(mon));
    }
    
    /**
     * The year is ignored. With 10 MAR to 5 JUN, 8 March fails the start-month day check, 20 April
     * passes, and 6 June fails the end-month day check.
     */
    public boolean SAG_DISTMAN_dateRange(int day1, String mon1, int day2, String mon2) {
        Calendar cal = getCal(false);
        int calMon = cal.get(Calendar.MONTH);
        int calDay = cal.get(Calendar.DAY_OF_MONTH);
        int calMon1 = stringToCalMon(mon1);
        int calMon2 = stringToCalMon(mon2);
        
        if ((calMon < calMon1) || (calMon > calMon2)) {
            return false;
        }
        if ((calMon == calMon1) && (calDay < day1)) {
            return false;
        }
        if ((calMon == calMon2) && (calDay > day2)) {
            return false;
        }
        return true;
    }
    
    /**
     * The year window is checked first, then the month is checked only in the boundary years, so
     * months in years strictly between the bounds always pass.
     */
    public boolean SAG_DISTMAN_dateRange(String mon1, int year1, String mon2, int year2) {
        Calendar cal = getCal(false);
        int calYear = cal.get(Calendar.YEAR);
        int calMon = cal.get(Calendar.MONTH);
        int calMon1 = stringToCalMon(mon1);
        int calMon2 = stringToCalMon(mon2);
        
        if ((calYear < year1) || (calYear > year2)) {
            return false;
        }
        if ((calYear == year1) && (calMon < calMon1)) {
            return false;
        }
        if ((calYear == year2) && (calMon > calMon2)) {
            return false;
        }
        return true;
    }
    
    public boolean SAG_DISTMAN_dateRange(int day1, String mon1, int year1, int day2, String mon2, int year2) {
        return SAG_DISTMAN_dateRange(day1, mon1, year1, day2, mon2, year2, false);
    }
    
    /**
     * The month and year window is delegated to the four-argument overload, and the day is then
     * checked only when both the year and the month sit on a boundary.
     */
    public boolean SAG_DISTMAN_dateRange(int day1, String mon1, int year1, int day2, String mon2, int year2, boolean useGMT) {
        Calendar cal = getCal(useGMT);
        int calYear = cal.get(Calendar.YEAR);
        int calMon = cal.get(Calendar.MONTH);
        int calDay = cal.get(Calendar.DAY_OF_MONTH);
        int calMon1 = stringToCalMon(mon1);
        int calMon2 = stringToCalMon(mon2);
        if ((calYear < year1) || (calYear > year2)) {
            return false;
        }
        if (!SAG_DISTMAN_dateRange(mon1, year1, mon2, year2)) {
            return false;
        }
        if ((calYear == year1) && (calMon == calMon1) && (calDay < day1)) {
            return false;
        }
        if ((calYear == year2) && (calMon == calMon2) && (calDay > day2)) {
            return false;
        }
        return true;
    }

    public boolean SAG_DISTMAN_dnsDomainIs(String host, String domain) {
        if (host.endsWith(domain)) {
            return true;
        } else {
            return false;
        }
    }
    

    public int SAG_DISTMAN_dnsDomainLevels(String host) {
        String splitString[] = host.split("\\.");
        return splitString.length - 1;
    }

    public String SAG_DISTMAN_dnsResolve(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            // unresolvable host yields an empty string
        }
        return "";
    }

    public boolean SAG_DISTMAN_isInNet(String host, String pattern, String mask) {
        Pattern p = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
        Matcher m = p.matcher(host);
        if (!m.matches()) {
            try {
                host = InetAddress.getByName(host).getHostAddress();
            } catch (UnknownHostException uhe) {
                return false;
            }
        }
        try {
            String hostStrings[] = host.split("\\.");
            String patternStrings[] = pattern.split("\\.");
            String maskStrings[] = mask.split("\\.");

            // The loop runs over the host's parts, so a shorter pattern or mask raises an index
            // exception, and a non-numeric part raises a parse exception; both end in false
            // through the catch below.
            for (int i = 0; i < hostStrings.length; i++) {
                String maskedBits = maskBits(hostStrings[i], maskStrings[i]);
                if (!maskedBits.equals(patternStrings[i])) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false; // malformed addresses are no match
        }
        return true;
    }

    public boolean SAG_DISTMAN_isPlainHostName(String host) {
        if (host.indexOf(".") == -1) {
            return true;
        }
        return false;
    }

    public boolean SAG_DISTMAN_isResolvable(String host) {
        try {
            InetAddress.getByName(host).getHostAddress();
            return true;
        } catch (UnknownHostException e) {
        }
        return false;
    }

    public boolean SAG_DISTMAN_localHostOrDomainIs(String host, String domain) {
        if (host.equals(domain)) {
            return true;
        } else {
            String splitString[] = domain.split("\\.");
            if (splitString[0].equals(host)) {
                return true;
            }
            return false;
        }
    }

    public String SAG_DISTMAN_myIpAddress() {
        try {
            String ipAddress = InetAddress.getLocalHost().getHostAddress();
            return ipAddress;
        } catch (UnknownHostException e) {
            // unknown local host yields an empty string
        }
        return "";
    }

    public boolean SAG_DISTMAN_shExpMatch(String string, String expr) {
        expr = expr.replaceAll("\\.", "\\\\.");
        expr = expr.replaceAll("\\*", ".*");
        expr = expr.replaceAll("\\?", ".?");
        Pattern p = Pattern.compile(expr);
        Matcher m = p.matcher(string);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean SAG_DISTMAN_timeRange(int hour) {
        Calendar cal = getCal(false);
        int calHour = cal.get(Calendar.HOUR_OF_DAY);
        if (calHour == hour) {
            return true;
        } else {
            return false;
        }
    }

    public boolean SAG_DISTMAN_timeRange(int hour1, int hour2) {
        Calendar cal = getCal(false);
        int calHour = cal.get(Calendar.HOUR_OF_DAY);
        if ((calHour >= hour1) && (calHour <= hour2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example with 9, 30, 17, 0: 9:15 fails the start-hour minute check, 12:00 passes, and 17:05
     * fails the end-hour minute check.
     */
    public boolean SAG_DISTMAN_timeRange(int hour1, int min1, int hour2, int min2) {
        Calendar cal = getCal(false);
        int calHour = cal.get(Calendar.HOUR_OF_DAY);
        int calMin = cal.get(Calendar.MINUTE);
        if ((calHour >= hour1) && (calHour <= hour2)) {
            if ((calHour == hour1) && (calMin < min1)) {
                return false;
            }
            if ((calHour == hour2) && (calMin > min2)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The hour and minute window is delegated first, so the seconds only matter when the current
     * hour and minute equal one of the boundaries.
     */
    public boolean SAG_DISTMAN_timeRange(int hour1, int min1, int sec1, int hour2, int min2, int sec2) {
        Calendar cal = getCal(false);
        int calHour = cal.get(Calendar.HOUR_OF_DAY);
        int calMin = cal.get(Calendar.MINUTE);
        int calSec = cal.get(Calendar.SECOND);
        if (!SAG_DISTMAN_timeRange(hour1, min1, hour2, min2)) {
            return false;
        }
        if ((calHour == hour1) && (calMin == min1) && (calSec < sec1)) {
            return false;
        }
        if ((calHour == hour2) && (calMin == min2) && (calSec > sec2)) {
            return false;
        }
        return true;
    }

    public boolean SAG_DISTMAN_weekdayRange(String weekDay) {
        Calendar cal = getCal(false);
        int calWeek = cal.get(Calendar.DAY_OF_WEEK);
        String strCalWeek = calWeekToString(calWeek);
        if (weekDay.equals(strCalWeek)) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean SAG_DISTMAN_weekdayRange(String weekDay1, String weekDay2) {
        // "FALSE" is passed only as something other than "GMT", so the two-name form uses local
        // time.
        return SAG_DISTMAN_weekdayRange(weekDay1, weekDay2, "FALSE");
    }
    
    /**
     * Walks forward one day at a time from weekDay1 and answers true if today is reached before
     * weekDay2 is passed. Today is tested before the end day, so today being weekDay2 is true. For
     * MON to FRI, a Wednesday is reached after two steps, but from a Saturday the walk hits FRI
     * first and answers false.
     */
    public boolean SAG_DISTMAN_weekdayRange(String weekDay1, String weekDay2, String gmt) {
        Calendar cal = getCal(false);
        // Only the exact string "GMT" selects GMT; any other value keeps the local time zone.
        if (gmt.equals("GMT")) {
            cal = getCal(true);
        }
        int calWeekDay = cal.get(Calendar.DAY_OF_WEEK);
        String strCalWeekDay = calWeekToString(calWeekDay);
        int dayCount = stringToCalWeek(weekDay1);
        int daysCounted = 0;
        
        while (daysCounted < 8) {
            String strDayCount = calWeekToString(dayCount);
            if (strDayCount.equals(strCalWeekDay)) {
                break;
            }
            if (strDayCount.equals(weekDay2)) {
                return false;
            }
            daysCounted ++;
            dayCount = nextWeekDay(dayCount);
        }
        if (daysCounted == 8) {
            return false;
        }
        return true;
    }
    
    private Calendar getCal(boolean useGMT) {
        if (!useGMT) {
            return Calendar.getInstance();
        } else {
            return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        } 
    }
    
    /**
     * Values above 11 are clamped to the last entry so the array index cannot run past the table.
     */
    private String calMonToString(int mon) {
        if (mon > 11) {
            mon = 11;
        }
        return months[mon];
    }
    
    /**
     * An unknown or wrongly cased name gives 0, the same index as January.
     */
    private int stringToCalMon(String monString) {
        for (int i = 0; i < months.length; i ++) {
            if (months[i].equals(monString)) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Any value outside 1 to 6, including 7, maps to the last entry of the day table.
     */
    private String calWeekToString(int week) {
        switch (week) {
            case 1:
                return days[0];
            case 2:
                return days[1];
            case 3:
                return days[2];
            case 4:
                return days[3];
            case 5:
                return days[4];
            case 6:
                return days[5];
            case 7:
            default:
                return days[6];
        }
    }
    
    /**
     * Any name other than the first six in the table, including an unknown one, yields 7.
     */
    private int stringToCalWeek(String week) {
        if (week.equals(days[0])) {
            return 1;
        }
        if (week.equals(days[1])) {
            return 2;
        }
        if (week.equals(days[2])) {
            return 3;
        }
        if (week.equals(days[3])) {
            return 4;
        }
        if (week.equals(days[4])) {
            return 5;
        }
        if (week.equals(days[5])) {
            return 6;
        }
        return 7;
    }
    
    // assumes 1 to 7, sun is first day
    private int nextWeekDay(int dayWeek) {
        switch (dayWeek) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
            default:
                return 1;
        }
    }
    
    /**
     * Shifting both values left and then right by 8 leaves octet values from 0 to 255 unchanged,
     * so the result equals num AND mask; for example "192" with "255" gives "192" and "2" with "0"
     * gives "0".
     */
    private String maskBits(String numStr, String maskStr) {
        int num = Integer.parseInt(numStr);
        int mask = Integer.parseInt(maskStr);
        
        num = num << 8;
        mask = mask << 8;
        
        int result = num & mask;
        
        return Integer.toString(result >> 8);
    }
}
