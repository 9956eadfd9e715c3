/*
 * Turns errors raised inside database-resident Java calls into numbered messages for the database
 * session. handleTopLevelError searches the cause chain of the thrown error once for each type in
 * handledExceptions, in array order, using getFirstCauseOfType. The first type found sets the
 * number, and the message is stored with setLastError through the current DbSessionBase and then
 * returned. An error whose chain holds none of those types is rethrown. Causes are followed
 * through getCause by reflection, or, where Throwable lacks getCause, rebuilt from the outer
 * message; that choice is made once and cached in priorJdk14.
 */
package beldetia.jchem.cartridge.oresident;

import beldetia.jchem.cartridge.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.rmi.JccSecurityException;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JavaStoredProcExceptionHandler
{
    private static final JCartLogger logger = 
	JCartLogger.getLogger(JavaStoredProcExceptionHandler.class);
    
    /**
     * Read once when the class loads, so changing the log level later does not switch the stack
     * trace dump on or off.
     */
    private static final boolean doSessionTrace = logger.isDebugEnabled();
    private static final boolean backwardCompatible = false;
    /**
     * Null until isJdkOlderThan14 first runs; after that it caches whether Throwable lacks
     * getCause.
     */
    private static Boolean priorJdk14;
    
    /**
     * Array order sets both the error numbers and the priority: the earliest type found anywhere
     * in the chain wins, even when a later type sits nearer the top.
     */
    public static final Class[] handledExceptions = {
	StructureFormatException.class,
	IllegalOptionException.class,
	DuplicateStructureException.class,
	JccSecurityException.class,
	IllegalArgumentException.class
    };
    
    /**
     * Looks for the first handled exception type in the cause chain, stores
     * "errorNumber~message" as the last error and returns it. Errors of
     * other types are rethrown.
     */
    public static String handleTopLevelError(Throwable errorThrowable)
	throws Exception
    {
        int errNo = 0;
	
	if(doSessionTrace)
        {
            logger.error(JCartLogger.stackTrace(errorThrowable));
        }
	
	Throwable exToHandle = null;
	
	// errNo is incremented on the matching pass as well, so after the loop it is the 1-based
	// position of the matched type.
	for(int i = 0; i < handledExceptions.length && exToHandle == null; i++) {
	    Class eClass = handledExceptions[i];
	    exToHandle = getFirstCauseOfType(errorThrowable, eClass);
	    errNo++;
	}
	
	if(exToHandle == null) {
	    throwException(errorThrowable);
	    // Never reached, because throwException always throws; the compiler still requires a
	    // return here.
	    return errorThrowable.getMessage();
	}
	
        String message = exToHandle.getMessage();
	// The int addition runs before the concatenation, so a match on IllegalArgumentException
	// (position 5) with message "bad" yields "105~bad".
	String errorMessage = errNo + 100 + "~" + message;
        setLastError(errorMessage);
	
	if(logger.isDebugEnabled())
	{
	    logger.debug("Returning error message: " + errorMessage);
	}
        return errorMessage;
    }
    
    private static void throwException(Throwable error) throws Exception
    {
	if(error instanceof Exception) throw (Exception)error;
	else throw new RuntimeException(error.getMessage());
    }

    public static Throwable getFirstCauseOfType(Throwable exception, Class cause)
	throws Exception
    {
	if(logger.isDebugEnabled())
	{
	    logger.debug("exception=" + exception.getClass().getName() + 
			 "[\"" + exception.getMessage() + "\"], cause=" + 
			 cause.getName());
	}
	
	if(isJdkOlderThan14())
	{
	    return getFirstCauseOfTypePriorJdk14(exception, cause);
	}
	
	Throwable next = exception;
	while(next != null) {
	    
	    if(logger.isDebugEnabled())
	    {
		logger.debug("Checking " + next.getClass().getName() + 
			    "[\"" + next.getMessage() + "\"]...");
	    }
	    
	    // Classes are compared exactly, so a subclass of the wanted type is not matched.
	    if(next.getClass().equals(cause))
	    {
		return next;
	    }
	    // The loop ends when getCause returns null.
	    next = getNextCause(next);
	}
	return null;
    }
    
    /**
     * Without getCause() the cause can only be rebuilt from the class name
     * and message embedded in the message of the outer exception.
     */
    private static Throwable getFirstCauseOfTypePriorJdk14(Throwable exception, Class cause)
	throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
	if(exception.getClass().equals(cause)) return exception;
	
	String message = exception.getMessage();
	String causeName = cause.getName();
	int causeNameStartPos = message.indexOf(causeName);

	if(logger.isDebugEnabled())
	{
	    logger.debug("causeNameStartPos=" + causeNameStartPos);
	}

	if(causeNameStartPos == -1) return null;

	// Skips the class name and the two characters after it: for a message ending in
	// "StructureFormatException: bad input", the rebuilt cause gets the message "bad input".
	int causeMessageStartPos = causeNameStartPos + causeName.length() + 2;
	String causeMessage = message.substring(causeMessageStartPos);
	
	try {
	    Constructor constructor = cause.getConstructor(String.class);
	    return (Throwable)constructor.newInstance(new Object[]{causeMessage});
	}
	catch(NoSuchMethodException nsme)
	{
	    // A type without a String constructor is built with its no-arg constructor, and the
	    // message is lost.
	    return (Throwable)cause.newInstance();
	}
    }
    
    private static Throwable getNextCause(Throwable throwable)
	throws Exception 
    {
	try {
	    // getCause is looked up by reflection so that the class still loads where Throwable lacks
	    // that method.
	    Method getCauseMethod = Throwable.class.getMethod("getCause", (Class[])null);
	    return (Throwable)getCauseMethod.invoke(throwable, (Object[])null);
	}
	catch(Exception e)
	{
	    // When reflection fails, the original throwable is rethrown, not the reflection error.
	    if(throwable instanceof Exception)
	    {
		throw (Exception)throwable;
	    }
	    throw new Exception(throwable.getMessage());
	}
    }
    
    private static boolean isJdkOlderThan14()
    {
	if(priorJdk14 == null)
	{
	    try
	    {
		// Only the presence of the method is probed; the returned Method is discarded.
		Throwable.class.getMethod("getCause", (Class[])null);
		priorJdk14 = Boolean.FALSE;
	    }
	    catch(NoSuchMethodException nsme)
	    {
		priorJdk14 = Boolean.TRUE;
	    }
	}
	return priorJdk14.booleanValue();
    }
    
    public static void setLastError(String errorMessage) throws SQLException
    {
        // Assigns the PL/SQL package variable jchem_core_pkg.lastError in the current session.
        String errorMsgSql =
            "declare begin jchem_core_pkg.lastError := ?; end;";
        PreparedStatement pstmt = DbSessionBase.getCurrent().prepareStatement(errorMsgSql);
	try
	{
	    pstmt.setString(1, errorMessage);
	    pstmt.execute();
	}
	finally
	{
	    // Closing in finally releases the statement even if binding or execution throws.
	    DbSessionBase.getCurrent().close(null, pstmt);
	}
    }
}
