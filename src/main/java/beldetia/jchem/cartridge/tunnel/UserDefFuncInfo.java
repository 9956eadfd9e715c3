package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Table scan that runs a user-defined function on each structure of the index; the predicate
 * decides which function results are hits. The function is named and given its parameters as
 * for JFunctions.sendUserFunc.
 */
public class UserDefFuncInfo extends TableScanInfo {

    public String functionName;
    /**
     * Separates the parameters in params.
     */
    public String delimiter;
    public String params;

    public UserDefFuncInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount,
            String predicateInfo, String functionName, String delimiter, String params,
            String options) {
        super(idesc, userInfo, threadCount, predicateInfo, options);
        this.functionName = functionName;
        this.delimiter = delimiter;
        this.params = params;
    }

}
