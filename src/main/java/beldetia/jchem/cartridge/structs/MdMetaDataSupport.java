/*
 * Looks up entries in an array of MdMetaData by their name field, returning a table name, settings
 * text or the value of a named screen config. Each method scans the array in order, uses the first
 * matching entry and throws IllegalArgumentException when nothing matches.
 */
package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.tunnel.MdMetaData;

public class MdMetaDataSupport {

    private MdMetaDataSupport() { /* prevent instantiation */ }

    public static String getMdTableNameByMdName(MdMetaData[] mdMetaDataArray,
                                                String mdName) {
        for (int i = 0; i < mdMetaDataArray.length; i++) {
            MdMetaData mdmd = mdMetaDataArray[i];
            if (mdmd.name.equals(mdName))
                return mdmd.tableName;
        }
        throw new IllegalArgumentException("No such MD name found: " + mdName);
    }

    public static String getMdSettingsNameByMdName(MdMetaData[] mdMetaDataArray,
                                                   String mdName) {
        for (int i = 0; i < mdMetaDataArray.length; i++) {
            MdMetaData mdmd = mdMetaDataArray[i];
            if (mdmd.name.equals(mdName))
                return mdmd.settings;
        }
        throw new IllegalArgumentException("No such MD name found: " + mdName);
    }

    /**
     * First finds the entry for mdName, then scans its configs, whose rows hold the config name at
     * index 0 and its value at index 1.
     */
    public static String getScreenConfig(MdMetaData[] mdMetaDataArray, String mdName,
                                         String screenConfigName) {
        MdMetaData mdmd = null;
        for (int i = 0; i < mdMetaDataArray.length; i++) {
            if (mdMetaDataArray[i].name.equals(mdName)) {
                mdmd = mdMetaDataArray[i];
                break;
            }
        }

        if (mdmd == null) {
            throw new IllegalArgumentException("No such MD name found: " + mdName);
        }
        // An entry with no config rows always ends in the exception below.
        for (int i = 0; i < mdmd.configs.length; i++) {
            String configName = mdmd.configs[i][0];
            if (configName.equals(screenConfigName))
                return mdmd.configs[i][1];
        }
        throw new IllegalArgumentException("No such config found for '" + mdName +
                                           "': " + screenConfigName);
    }


}
