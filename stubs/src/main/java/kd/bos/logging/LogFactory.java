// Stand-in for the platform class kd.bos.logging.LogFactory: loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write(logger, Level.INFO, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write(logger, Level.SEVERE, message, args);
            }

            @Override
            public void error(Throwable e) {
                logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(e), e);
            }
        };
    }

    private static void write(Logger logger, Level level, String format, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        String message = String.valueOf(format);
        StringBuilder text = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        while ((at = message.indexOf("{}", from)) >= 0 && used < args.length) {
            text.append(message, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        Object last = args.length > used ? args[args.length - 1] : null;
        logger.logp(level, logger.getName(), null, text.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
