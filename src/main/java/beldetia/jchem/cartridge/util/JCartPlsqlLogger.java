/*
 * Static helpers that put the fixed prefix "beldetia/JCartPlsqlLogger/" in front of a short logger
 * name and fetch that JCartLogger. Each message is written at its severity only when that logger's
 * level allows it.
 */
package beldetia.jchem.cartridge.util;

public class JCartPlsqlLogger {
    private JCartPlsqlLogger() {
    }

    public static void setLogLevel(String loggerName, int level) {
        // JCartLogger.setLevel also applies the level to every existing logger whose name starts
        // with the prefixed name, so setting "a" changes "ab" too.
        JCartLogger.setLevel("beldetia/JCartPlsqlLogger/"+loggerName, level);
    }


    public static JCartLogger getLogger(String loggerName) {
        return JCartLogger.getLogger("beldetia/JCartPlsqlLogger/"+loggerName);

    }


    public static void error(String loggerName, String message) {
        JCartLogger logger = getLogger(loggerName);
        if (logger.isErrorEnabled()) {
            logger.error(message);
        }
    }

    public static void warning(String loggerName, String message) {
        JCartLogger logger = getLogger(loggerName);
        if (logger.isWarningEnabled()) {
            logger.warning(message);
        }
    }

    public static void info(String loggerName, String message) {
        JCartLogger logger = getLogger(loggerName);
        if (logger.isInfoEnabled()) {
            logger.info(message);
        }
    }

    public static void debug(String loggerName, String message) {
        JCartLogger logger = getLogger(loggerName);
        if (logger.isDebugEnabled()) {
            logger.debug(message);
        }
    }






}
