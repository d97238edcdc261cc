/*
 * Converts between a string map and the StringMap list form used for the expediteWithVariables
 * parameter, with one StringEntry for each map entry.
 */
package prisato;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StringMapAdapter extends XmlAdapter<StringMap, Map<String,String>>
{
	public StringMap marshal(Map<String, String> v) throws Exception {
		StringMap map = new StringMap();
		for(Map.Entry<String, String> e : v.entrySet()) {
			StringMap.StringEntry entry = new StringMap.StringEntry();
			entry.setValue(e.getValue());
			entry.setKey(e.getKey());
			map.getVariables().add(entry);
		}
		return map;
	}

	public Map<String, String> unmarshal(StringMap v) throws Exception {

		// LinkedHashMap keeps the entries in arrival order; a repeated key keeps its last value.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for(StringMap.StringEntry entry : v.getVariables()) {
			map.put(entry.getKey(), entry.getValue());
		}
		return map;

	}
}
