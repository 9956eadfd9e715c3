package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Request to drop and add automatically calculated chemical term columns of an index. Each list
 * is null when there is nothing to do; the "Wcn" lists name the column too.
 */
public class AlterIndexInfo extends IndexingInfo {

    public String[] delAutoCalcCts;
    public String[] addAutoCalcCts;
    public String[] delAutoCalcCtsWcn;
    public String[] addAutoCalcCtsWcn;

    public AlterIndexInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount,
            String haltOnBadFormat, String subtype, int insertSessionCount,
            String[] delAutoCalcCts, String[] addAutoCalcCts,
            String[] delAutoCalcCtsWcn, String[] addAutoCalcCtsWcn) {
        super(idesc, userInfo, threadCount, haltOnBadFormat, subtype, insertSessionCount);
        this.delAutoCalcCts = delAutoCalcCts;
        this.addAutoCalcCts = addAutoCalcCts;
        this.delAutoCalcCtsWcn = delAutoCalcCtsWcn;
        this.addAutoCalcCtsWcn = addAutoCalcCtsWcn;
    }

}
