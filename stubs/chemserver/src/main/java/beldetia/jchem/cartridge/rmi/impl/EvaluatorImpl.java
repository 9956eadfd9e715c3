// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.chemserver.ChemServer;
import beldetia.jchem.chemserver.Chemistry;
import beldetia.util.CxOptions;

import java.util.Collection;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Evaluates a chemical term on a structure ("EvaluatorServer"); the term is given as is or as
 * the "chemTerms" option. A molecule result is written in the "outFormat" option's format
 * (default MDL molfile).
 */
public class EvaluatorImpl implements Evaluator {

    public Object[] evaluateToArray(byte[] target, String stdrConfig, String options) {
        CxOptions cxOptions = new CxOptions(options);
        Object value = evaluateTerm(target, stdrConfig, cxOptions.getStringValue("chemTerms"));
        Object[] values;
        if (value instanceof Object[]) {
            values = (Object[]) value;
        } else if (value instanceof Collection) {
            values = ((Collection) value).toArray();
        } else {
            values = new Object[] {value};
        }
        String outFormat = cxOptions.getStringValue("outFormat", "mol");
        Object[] result = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = toText(values[i], outFormat);
        }
        return result;
    }

    public String evaluate(byte[] target, String stdrConfig, String options) {
        CxOptions cxOptions = new CxOptions(options);
        return toText(evaluateTerm(target, stdrConfig, cxOptions.getStringValue("chemTerms")),
                cxOptions.getStringValue("outFormat", "mol"));
    }

    public String evaluateToNumeric(byte[] target, String stdrConfig, String chemTerms) {
        return toText(evaluateTerm(target, stdrConfig, chemTerms), "mol");
    }

    private static Object evaluateTerm(byte[] target, String stdrConfig, String chemTerm) {
        if (chemTerm == null) {
            throw new IllegalArgumentException("No chemical term given");
        }
        return Chemistry.evaluate(chemTerm,
                ChemServer.read(JFunctions.decodeDbString(target), stdrConfig));
    }

    private static String toText(Object value, String outFormat) {
        if (value == null) {
            return null;
        }
        if (value instanceof IAtomContainer) {
            return Chemistry.write((IAtomContainer) value, outFormat);
        }
        return String.valueOf(value);
    }
}
