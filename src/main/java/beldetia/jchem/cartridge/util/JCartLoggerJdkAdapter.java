package beldetia.jchem.cartridge.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JCartLogger that logs through java.util.logging instead of the database. JCartLogger loads it
 * by name when no stored-procedure session can be had, that is outside the database. The levels
 * map to JDK levels: ERROR to SEVERE, WARNING to WARNING, INFO to INFO, DEBUG to FINE; the level
 * is kept by the JDK logger of the same name.
 */
public class JCartLoggerJdkAdapter extends JCartLogger {

    private final Logger logger;

    protected JCartLoggerJdkAdapter(String name) {
        super(name);
        this.logger = Logger.getLogger(name);
    }

    public static JCartLogger getLogger(String name) {
        return new JCartLoggerJdkAdapter(name);
    }

    /** Logs with the logger name as the source, rather than this adapter. */
    private void write(Level level, String msg, Throwable throwable) {
        logger.logp(level, logger.getName(), null, msg, throwable);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void info(String msg) {
        write(Level.INFO, msg, null);
    }

    public boolean isWarningEnabled() {
        return logger.isLoggable(Level.WARNING);
    }

    public void warning(String msg) {
        write(Level.WARNING, msg, null);
    }

    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }

    public void error(String msg) {
        write(Level.SEVERE, msg, null);
    }

    public void error(Throwable throwable) {
        write(Level.SEVERE, String.valueOf(throwable), throwable);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg) {
        write(Level.FINE, msg, null);
    }

    /**
     * The level in effect for the JDK logger, which may come from a parent logger.
     */
    public int getLevel() {
        Logger l = logger;
        while (l.getLevel() == null && l.getParent() != null) {
            l = l.getParent();
        }
        Level level = (l.getLevel() == null) ? Level.INFO : l.getLevel();
        if (level.intValue() <= Level.FINE.intValue()) {
            return DEBUG;
        } else if (level.intValue() <= Level.INFO.intValue()) {
            return INFO;
        } else if (level.intValue() <= Level.WARNING.intValue()) {
            return WARNING;
        }
        return ERROR;
    }

    public void setLevel(int level) {
        switch (level) {
        case ERROR: logger.setLevel(Level.SEVERE); break;
        case WARNING: logger.setLevel(Level.WARNING); break;
        case INFO: logger.setLevel(Level.INFO); break;
        default: logger.setLevel(Level.FINE); break;
        }
    }
}
