package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JCartLogger {

    private String name;
    private int level = WARNING;
    private static final Map loggers = new HashMap();

    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;


    public static JCartLogger getLogger(Class clazz) {
        String name = clazz.getName();
        return getLogger(name);
    }

    public static JCartLogger getLogger(String name) {
        JCartLogger logger = (JCartLogger) loggers.get(name);
        if (logger == null) {
            try {
                // próbálkozik az oracle loggerhez:
                JavaStoredProcSession.instance();

                // ez csak akkor fut le ha a létrehozás sikerült:
                logger = new JCartLogger(name);
            } catch (IllegalArgumentException e) {
                // ha nem sikerült a litrehozás, akkor dynamic classloadingdal behúzza azt az adaptert, ami az
                // standard eszközökkel (Logger.getLogger) dolgozik, és nem a
                // JavaStoredProcSession-t hasznalja
                return createJdkLogger(name);
            }

            // finding the longest matching parent logger name
            String parentName = "";
            for (Iterator iter = loggers.values().iterator(); iter.hasNext();) {
                JCartLogger parent = (JCartLogger) iter.next();
                if (name.startsWith(parent.name) && parent.name.length() > parentName.length()) {
                    parentName = parent.name;
                }
            }
            if (parentName.length() > 0) {
                // get the level of the matching parent logger and set the new logger's level accordingly.
                JCartLogger parent = (JCartLogger) loggers.get(parentName);
                logger.setLevel(parent.getLevel());
            }
            loggers.put(name, logger);
            return logger;
        } else {
            return logger;
        }
    }


    /**
     * Loads the JDK logging adapter dynamically and gets a logger from it.
     * @param name Name of the new logger.
     * @return the logger.
     */

    private static JCartLogger createJdkLogger(String name) {
        try {
            Class clazz = Class.forName("beldetia.jchem.cartridge.util.JCartLoggerJdkAdapter");

            Method method = clazz.getMethod("getLogger", String.class);
            return (JCartLogger) method.invoke(null, new Object[]{name});

        } catch (Throwable e) {
            System.err.println(stackTrace(e));
            throw new RuntimeException(e.getMessage());
        }

    }


    public static void setLevel(String loggerName, int level) {
        // when corresponding logger is not created yet, logger is created
        // so subsequently created loggers can inherit the propper level
        // int name matching.
        getLogger(loggerName).setLevel(level);
        for (Iterator iter = loggers.values().iterator(); iter.hasNext();) {
            JCartLogger logger = (JCartLogger) iter.next();
            if (logger.name.startsWith(loggerName)) {
                logger.setLevel(level);
            }
        }
    }


    protected JCartLogger(String name) {
        this.name = name;
    }


    public boolean isInfoEnabled() {
        return level >= INFO;
    }

    public void info(String msg) {
        log("INFO - " + name + ": " + msg);
    }

    public boolean isWarningEnabled() {
        return level >= WARNING;
    }

    public void warning(String msg) {
        log("WARNING - " + name + ": " + msg);
    }

    public boolean isErrorEnabled() {
        return level >= ERROR;
    }

    public void error(String msg) {
        log("ERROR - " + name + ": " + msg);
    }

    public void error(Throwable throwable) {
        log("ERROR - " + name + ": " + stackTrace(throwable));
    }

    public static String stackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    public boolean isDebugEnabled() {
        return level >= DEBUG;
    }

    public void debug(String msg) {
        log("DEBUG - " + name + ": " + msg);
    }


    public int getLevel() {
        return level;
    }

    /**
     * @param level the verbosity level
     * @see #ERROR constants ordered by verbosity
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public static void log(String message) {
        try {
            JFunctions.trace(message);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    public static void main(String[] args) {
        JCartLogger logger = JCartLogger.getLogger("zazika");
        logger.setLevel(JCartLogger.INFO);
        logger.debug("No output");
        logger.warning("Do output");
    }


}
