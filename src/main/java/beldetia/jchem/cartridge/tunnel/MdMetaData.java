/*
 * Serializable description of one Markush descriptor, giving its name, type, settings, table and
 * configs; toString leaves out configs.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

public class MdMetaData implements Serializable {

	public String	name;
	public String	type;
	public String	settings;
	public String	tableName;
	public String[][] configs;

	public String toString() {
		return getClass().getName()+"[name="+name+", type="+type+
		", settings="+settings+", tableName="+tableName+"]";
	}

}
