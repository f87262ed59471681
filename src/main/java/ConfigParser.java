/*
 * Parses text made of bracketed sections into key and value lookups with defaults. The constructor
 * scans once for section headers, recording each name and the position of its opening bracket.
 * Each getter then calls findValue, which slices out the text from one header to the next and
 * finds the field by plain substring search. The scan results are the only shared state, and no
 * method changes them after construction.
 */
import java.util.Vector;

public class ConfigParser
{



    private String text;
    private Vector keys;
    private Vector offsets;

    public ConfigParser(String content)
    {
        this.text = content;
        parse();
    }

    /**
     * Each ']' pairs with the most recent '['. A final entry holding the text length follows the
     * header offsets, so offsets always has one more element than keys, and the section at index i
     * ends at offsets[i + 1].
     */
    private void parse()
    {
        keys = new Vector();
        offsets = new Vector();
        int bracketEnd = 0;
        int bracketStart = 0;
        for(int i = 0; i < text.length(); i++)
        {
            if(text.charAt(i) == '[')
                bracketStart = i;
            if(text.charAt(i) == ']')
            {
                bracketEnd = i;
                String key = text.substring(bracketStart + 1, bracketEnd);
                keys.addElement(key);
                offsets.addElement(new Integer(bracketStart));
            }
        }

        offsets.addElement(new Integer(text.length()));
    }

    private String findValue(String section, String field)
    {
        String value = "";
        int found = -1;
        for(int i = 0; i < keys.size(); i++)
        {
            String key = (String)keys.elementAt(i);
            // With a repeated section name the loop keeps overwriting found, so the last such
            // section is used.
            if(key.compareTo(section) == 0)
                found = i;
        }

        if(found == -1)
            return null;
        // Skips the opening bracket, the name, the closing bracket and one more character; for
        // "[X]" at offset 0 the segment starts at 4.
        int start = ((Integer)offsets.elementAt(found)).intValue() + ((String)keys.elementAt(found)).length() + 3;
        int end = ((Integer)offsets.elementAt(found + 1)).intValue();
        String segment = text.substring(start, end);
        int fieldAt = segment.indexOf(field);
        if(fieldAt >= 0)
        {
            int eq = 0;
            for(int i = fieldAt; i < segment.length(); i++)
            {
                if(segment.charAt(i) != '=')
                    continue;
                eq = i + 1;
                break;
            }

            if(eq == 0)
                return null;
            int lineEnd = 0;
            for(int i = eq; i < segment.length(); i++)
            {
                // The value ends at the first carriage return, or at the segment's last index,
                // whose character is left out.
                if(segment.charAt(i) != '\r' && i != segment.length() - 1)
                    continue;
                lineEnd = i;
                break;
            }

            value = segment.substring(eq, lineEnd);
        } else
        {
            return null;
        }
        return value;
    }

    public int getInt(String section, String field, int defaultVal)
    {
        int result = 0;
        String val = findValue(section, field);
        if(val == null || val.trim().compareTo("") == 0)
            result = defaultVal;
        else
            result = Tool.parseIntSafe(val);
        return result;
    }

    public String getString(String section, String field, String defaultVal)
    {
        String result = null;
        String val = findValue(section, field);
        if(val == null)
            result = defaultVal;
        else
            result = val;
        return result.trim();
    }

    /**
     * A present value becomes false only when it reads FALSE after trimming, in any letter case;
     * any other text, even empty, gives true.
     */
    public boolean getBoolean(String section, String field, boolean defaultVal)
    {
        boolean result = true;
        String val = findValue(section, field);
        if(val == null)
            result = defaultVal;
        else if(val.trim().toUpperCase().compareTo("FALSE") == 0)
            result = false;
        return result;
    }


}
