package prisato;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML form of a map of strings: the SOAP parameter and the REST request body of
 * expediteWithVariables, converted by {@link StringMapAdapter}.
 */
@XmlRootElement(name = "variables")
public class StringMap
{
	/**
	 * The list is never null and has no setter, so JAXB fills it through the getter. Each
	 * <variable> element adds one entry, in document order.
	 */
	private List<StringEntry> variables = new ArrayList<StringEntry>();

	@XmlElement(name = "variable")
	public List<StringEntry> getVariables() {
		return variables;
	}

	public static class StringEntry
	{
		private String key;
		private String value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
