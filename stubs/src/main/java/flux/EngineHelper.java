// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux;

import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineHelper {
    private static final Pattern RELATIVE = Pattern.compile("\\+(\\d+)([smhd])");

    /**
     * Applies a relative time expression such as "+5s", "+1m", "+2h" or "+1d" to the given date,
     * or to now when the date is null.
     */
    public Date applyTimeExpression(String expression, Date date, TimeZone timeZone) throws EngineException {
        Matcher m = expression == null ? null : RELATIVE.matcher(expression.trim());
        if (m == null || !m.matches()) {
            throw new EngineException("Unsupported time expression: " + expression);
        }
        long unit = switch (m.group(2)) {
            case "s" -> 1000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            default -> 86_400_000L;
        };
        long start = date == null ? System.currentTimeMillis() : date.getTime();
        return new Date(start + Long.parseLong(m.group(1)) * unit);
    }
}
