package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.util.CxOptions;

/**
 * Factory for nonindex scan operations
 */
public class NonIdxScanOperationFactory {
    
    /**
     * Returns an operation on row level
     *
     * @param sqlOperator  this determines the operation to return
     * @param options      options for the operation
     * @return             operation on row level
     * @throws Exception   if an error occures, for example a syntax error in options
     */
    public NonIdxScanOperation get(
                final String sqlOperator, final String options) throws Exception {
        NisOperationBase operation = null;
        CxOptions cxOptions = null;
        // Only "evaluate" skips option parsing, because its options string is the chemical term
        // itself; for it cxOptions stays null.
        if (!sqlOperator.equals("evaluate")) {
            try {
                // Parse and validation errors are rethrown as IllegalOptionException with the same
                // message; errors thrown later in this method are not wrapped.
                cxOptions = getParseDoSearchOptions(options);
            } catch (IllegalArgumentException iae) {
                throw new IllegalOptionException(iae.getMessage());
            }
        } 
        if (sqlOperator.equals("contains")) {
            operation = new NisStructureSearch();
            // "contains" and "matchcount" share search type 2; "matchcount" differs only in
            // reporting the match count.
            setSearchType(operation, 2);
        } else if (sqlOperator.equals("equals")) {
            operation = new NisStructureSearch();
            setSearchType(operation, 5);
        } else if (sqlOperator.equals("matchcount")) {
            operation = new NisStructureSearch();
            setSearchType(operation, 2);
            ((NisStructureSearch) operation).setReportMatchCount(true);
        } else if (sqlOperator.equals("compare")) {
            // cxOptions is non-null here, because every operator except "evaluate" went through
            // parsing above.
            operation = getGeneric(cxOptions);
        } else if (sqlOperator.equals("similarity")) {
            operation = getDissimilarity(cxOptions, false);
        } else if (sqlOperator.equals("dissimilarity")) {
            operation = getDissimilarity(cxOptions, true);
        } else if (sqlOperator.equals("evaluate")) {
            // The raw options string is passed on unparsed as the chemical term.
            operation = new NisEvaluate();
            ((NisEvaluate) operation).setChemTerm(options); 
        } else if (sqlOperator.equals("evaluate_x")) {
            // "evaluate_x" and "t_evaluate" set no chemical term here, only result types 1 and 2.
            operation = new NisEvaluate();
            setResultType(operation, NisEvaluate.RESULT_TYPE_STRING);
        } else if (sqlOperator.equals("t_evaluate")) {
            operation = new NisEvaluate();
            setResultType(operation, NisEvaluate.RESULT_TYPE_ARRAY);
        } else {
            // Options were already parsed for this operator, so an options error is reported
            // before an unknown operator.
            throw new IllegalArgumentException("Unexpected operation type: " 
                                                + sqlOperator);
        }

        // For "evaluate" this stores null.
        operation.setCxOptions(cxOptions);
        return operation;
    } // get()

    
    
    /**
     * Sets the result type of an evaluate operation
     * @param operation operation on row level
     * @param resultType result type code
     */
    private void setResultType(final NisOperationBase operation, final int resultType) {
        ((NisEvaluate) operation).setResultType(resultType);        
    }

    
    
    /**
     * Sets the search type
     * @param operation operation on row level
     * @param searchType search type code to be set
     */
    private void setSearchType(NisOperationBase operation, int searchType) {
        ((NisStructureSearch) operation).setSearchType(searchType);
    }

    /**
     * Parses the descriptorName option and gives dissimilarity operation basing the division
     * @param cxOptions  the options
     * @param diss  true if dissimilarity, false if similarity
     * @return dissimilarity operation on row level
     */
    private NisDissimilarity getDissimilarity(CxOptions cxOptions, boolean diss) {
        NisDissimilarity nisSimilarity = null;
        
        // The presence of a descriptorName option selects the descriptor-based variant. Its value
        // is not checked here.
        if (cxOptions != null && cxOptions.getStringValue("descriptorName") != null) {
            nisSimilarity = new NisMdDissimilarity();
        } else {
            nisSimilarity = new NisDissimilarity();
        } 
        nisSimilarity.setDiss(diss);
        return nisSimilarity;
    }
    
    /**
     * Parses options for non-indexed case, when the first argument is
     * an indexed mol column. 
     * @param cxOptions options for the operation
     * @return generic operation on row level
     */
    private NisOperationBase getGeneric(CxOptions cxOptions) throws NonIdxScanException {
        NisOperationBase operation = new NisStructureSearch();
        // The "t" value is matched case-insensitively. A missing or unrecognised value falls back
        // to a structure search whose search type is not set here.
        String searchTypeOptionValue = cxOptions.getStringValue("t");
        if (searchTypeOptionValue == null) {
            operation = new NisStructureSearch();
        } else {
            searchTypeOptionValue = searchTypeOptionValue.toLowerCase();
            if (searchTypeOptionValue.equals("r")) {
                operation = getSuperStructureSearchForGeneric(cxOptions);
            } else if (searchTypeOptionValue.equals("t")) {
                operation = getDissimilarityForGeneric(cxOptions);
            } else {
                operation = new NisStructureSearch();
            }
        }
        
        return operation;
    } // getGeneric()
    
    
    
    /**
     * Always throws, as superstructure search is not supported in non-scan access mode.
     * @param cxOptions options 
     * @return never returns any value
     * @throws NonIdxScanException every time
     */
    private NisOperationBase getSuperStructureSearchForGeneric(CxOptions cxOptions) throws NonIdxScanException {
        // Reached only for "t:r", so compare with "t:r" always fails in this access mode.
        throw new NonIdxScanException("The 't:r' option for superstructure search can be used only for search in indexed tables. "
                + "Use substructure search with inverted query and target arguments instead.");
    } // getSuperStructureSearchForGeneric()
    
    /**
     * Gives dissimilarity operation  on row level for the indexed case,
     * when the first argument is a mol column, and the command is cd_compare or an operator that evaluates to cd_compare.  
     * @param cxOptions options for the operation
     * @return dissimilarity operation on row level
     */
    private NisOperationBase getDissimilarityForGeneric(CxOptions cxOptions) {
        // The threshold is read before the operation is built, so a missing threshold fails before
        // any operation exists.
        double dissimThreshold = getDissimThreshold(cxOptions);
        // Generic "t:t" always yields a dissimilarity operation, even when simThreshold was given.
        NisDissimilarity operation = getDissimilarity(cxOptions, true);
        operation.setDissimThreshold(dissimThreshold);
        return operation;
    }
    

    /**
     * Parses dissimThreshold or simThreshold option
     * @param cxOptions the options
     * @return dissimilarity threshold
     */
    private double getDissimThreshold(CxOptions cxOptions) {
        // dissimilarityThreshold takes precedence when both options are present. A non-numeric
        // value throws NumberFormatException.
        String dissimThresholdValue = cxOptions.getStringValue("dissimilarityThreshold");
        if (dissimThresholdValue == null) {
            String simThresholdValue = cxOptions.getStringValue("simThreshold");
            if (simThresholdValue == null) {
                throw new IllegalArgumentException(
                        "'t:t' option requires either the 'simThreshold' or the 'dissimilarityThreshold' option");
            } else {
                // A similarity threshold is turned into a dissimilarity threshold, for example
                // simThreshold 0.75 gives 0.25.
                return 1 - Double.parseDouble(simThresholdValue);
            }
        } else {
            return Double.parseDouble(dissimThresholdValue);
        }
    }
    

    
    /**
     * This method is called in the release() method of the wrapper class that holds the nonidxscan operation.
     * 
     * @param nisOperation the released operation
     */
    public void release(NonIdxScanOperation nisOperation) {
        // does nothing yet
    }
    
    /**
     * Parses and validates options of po_do_search
     * @param options options of po_do_search
     * @return CxOptions
     */
    private CxOptions getParseDoSearchOptions(String options) {
        CxOptions jcOptions = new CxOptions(options);
        // Chemical terms filters and query filters are rejected here rather than ignored.
        if (jcOptions.getStringValue("CTFILTER") != null) {
            throw new IllegalArgumentException("To use chemical terms filter in "
                    + "non-scan access mode, use jc_evaluate");
        }
        if (jcOptions.getStringValue("QUERYFILTER") != null) {
            throw new IllegalArgumentException("query filter cannot be used in non-scan access mode");
        }
        return jcOptions;
    }
    
    /**
     * gets the single factory instance, creating it on first use
     * @return the factory
     */
    public static synchronized NonIdxScanOperationFactory instance() {
        if (instance == null) {
            instance = new NonIdxScanOperationFactory();
        }
        return instance;
    }
    
    private static NonIdxScanOperationFactory instance;
}
