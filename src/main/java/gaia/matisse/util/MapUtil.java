package gaia.matisse.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities on maps.
 */
public class MapUtil {

	/**
	 * Sort a map on its values.
	 * @param map (Map) the map to sort
	 * @return (Map) a new LinkedHashMap with the same keys and values, iterated in ascending order
	 * of the values. Equal values keep their original order.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V extends Comparable> Map<K, V> sortByValue(Map<K, V> map) {
		List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
		entries.sort((a, b) -> a.getValue().compareTo(b.getValue()));
		Map<K, V> result = new LinkedHashMap<>();
		for (Map.Entry<K, V> entry : entries) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
