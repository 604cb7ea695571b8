// Stand-in of the engine (the host): reads the join key of a joining component.
package org.jetel.util.joinKey;

import java.util.List;

import org.jetel.data.Defaults;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;

public class JoinKeyUtils {

	/**
	 * A key of the form {@code $a;$b#$c;$d}: one group of fields per input port, in port order, separated by
	 * {@code #}; fields separated as in record keys, each with an optional {@code $}. Returns the field names of
	 * each group; a field that the port's metadata lacks fails.
	 */
	public static String[][] parseMergeJoinKey(String joinKey, List<DataRecordMetadata> inMetadata) throws ComponentNotReadyException {
		String[] groups = joinKey.trim().split("\\s*#\\s*", -1);
		String[][] result = new String[groups.length][];
		for (int port = 0; port < groups.length; port++) {
			String[] fields = groups[port].isEmpty() ? new String[0] : groups[port].split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX);
			for (int i = 0; i < fields.length; i++) {
				fields[i] = fields[i].startsWith("$") ? fields[i].substring(1) : fields[i];
				DataRecordMetadata metadata = port < inMetadata.size() ? inMetadata.get(port) : null;
				if (metadata != null && metadata.getFieldPosition(fields[i]) < 0) {
					throw new ComponentNotReadyException("Join key field " + fields[i] + " does not exist in the metadata of input port " + port);
				}
			}
			result[port] = fields;
		}
		return result;
	}
}
