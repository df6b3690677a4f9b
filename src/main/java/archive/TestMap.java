/*
 * Builds a three-entry HashMap and prints which key and value lookups succeed, contrasting
 * containsKey with containsValue.
 */
package archive;

import java.util.HashMap;
import java.util.Map;

public class TestMap {
	public static void main(String[] args) {
		Map<String, String> tMap = new HashMap<String, String>();
		tMap.put("1", "a");
		tMap.put("2", "b");
		tMap.put("3", "b");
		
		// Prints nothing, because "a" is stored only as a value.
		if (tMap.containsKey("a")) {
			System.out.println("Contain key 'a'");
		}
		
		if (tMap.containsKey("1")) {
			System.out.println("Contain key '1'");
		}
		
		// Prints nothing, because "1" is stored only as a key.
		if (tMap.containsValue("1")) {
			System.out.println("Contain value '1'");
		}
		
		if (tMap.containsValue("b")) {
			System.out.println("Contain value 'b'");
		}
	}
}
