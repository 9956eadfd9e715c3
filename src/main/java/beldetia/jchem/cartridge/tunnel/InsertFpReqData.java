package beldetia.jchem.cartridge.tunnel;

/**
 * Insert request of a fingerprint-subtype index: the indexed column value is a fingerprint
 * written as a string of '0' and '1' characters.
 */
public class InsertFpReqData extends RequestData {

    public String fpAsBitString;

}
