/*
 * Carries the index and scan context for evaluating a chemical term, adding one evalOptions string
 * next to the general options kept by TableScanInfo.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

public class EvalChemTermInfo extends TableScanInfo {
    
    private String evalOptions; 
    
    public EvalChemTermInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, String predicateInfo, String evalOptions, String options) {
        super(idesc, userInfo, threadCount, predicateInfo, options);
        this.evalOptions = evalOptions;
    }

    public String getEvalOptions() {
        return evalOptions;
    }

    public void setEvalOptions(String evalOptions) {
        this.evalOptions = evalOptions;
    }
    
    /**
     * Nests the parent's text, so the output reads as the class name followed by
     * [TableScanInfo[super=...], evalOptions=...].
     */
    public String toString() {
        return getClass().getName()+"["+super.toString()+", evalOptions="+evalOptions+"]";
    }

}
