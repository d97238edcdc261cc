// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux;

import java.util.HashMap;
import java.util.Map;

/** Variables stored and returned by name. */
public class VariableManager {
    private final Map<String, Object> variables = new HashMap<>();

    public boolean contains(String name) {
        return variables.containsKey(name);
    }

    public Object get(String name) {
        return variables.get(name);
    }

    public void put(String name, Object value) {
        variables.put(name, value);
    }
}
