/*
 * Result of processing one structure for insertion: structure text, SMILES or SMARTS, formula,
 * mass, hash, fingerprints and extra column values. reset() returns every field to its initial
 * value. setFpsEmpty sizes a zeroed fingerprint array from the matching InsertReqData.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.tunnel.codec.ValueObject;
import beldetia.jchem.interop.core.InteropUtil;

public class InsertRespData implements ValueObject {

	/**
	 * The default is a V2000 molfile block with zero atoms and bonds; reset() repeats this
	 * literal, so both must change together.
	 */
	public String structure = "\n" + 
			"  Empty structure\n" + 
			"\n" + 
			"  0  0  0  0  0  0            999 V2000\n" + 
			"M  END";
	public String smilesOrSmarts = " ";
	public String formula;
	public Double mass;
	public int hashCode;

	public String flags;
	public int[] fps;
	public String[][] xColNamesAndValues;
	public String[][] ctColNamesAndValues;
	public byte[] markushData;

	/**
	 * Markush descriptor fingerprints.
	 */
	public byte[][] mdFps;
	public String	genericTautomer;

	public void reset() {
		structure = "\n" + 
				"  Empty structure\n" + 
				"\n" + 
				"  0  0  0  0  0  0            999 V2000\n" + 
				"M  END";
		smilesOrSmarts = " ";
		formula = null;
		mass = null;
		hashCode = 0;
		flags = null;
		fps = null;
		xColNamesAndValues = null;
		ctColNamesAndValues = null;
		markushData = null;
		mdFps = null;
		genericTautomer = null;
	}

	/**
	 * Needs fingerPrintProps with at least one element, or it throws. The length is the int count
	 * for the fingerprint bits plus one slot per structural fingerprint column; for example, 16
	 * ints and 3 columns give 19 zeros.
	 */
	public void setFpsEmpty(InsertReqData insReqData) {
		final int numBits = insReqData.fingerPrintProps[0];
		int intCount = JFunctions.translateBitCountToIntCount(numBits);
		fps = new int[intCount +
				insReqData.structuralFpColCount];
		for (int ix = 0; ix < fps.length; ix++) {
			fps[ix] = 0;
		}
	}

	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("structure="+structure);
		b.append(", smilesOrSmarts="+smilesOrSmarts);
		b.append(", formula="+formula);
		b.append(", mass="+mass);
		b.append(", hashCode="+hashCode);
		b.append(", flags="+flags);
		// fps and mdFps print as type and identity hash, not their contents, while markushData
		// shows only its length.
		b.append(", fps="+fps);
		b.append(", xColNamesAndValues="+InteropUtil.flattenStringArrays(xColNamesAndValues));
		b.append(", ctColNamesAndValues="+InteropUtil.flattenStringArrays(ctColNamesAndValues));
		b.append(", markushData(.length)="+(this.markushData == null ? "null" : String.valueOf(this.markushData.length)));
		b.append(", mdFps="+mdFps);
		b.append(", genericTautomer="+genericTautomer);
		return b.toString();
	}

}
