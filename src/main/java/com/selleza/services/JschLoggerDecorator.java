/*
 * Adapts JSch's logging to an slf4j logger. JSch, given it through JSch.setLogger, asks isEnabled
 * before building a message and then calls log with its level.
 */
package com.selleza.services;

/**
 * Hands JSch's log to slf4j.
 */
public class JschLoggerDecorator implements com.jcraft.jsch.Logger {
    private final org.slf4j.Logger logger;

    public JschLoggerDecorator(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    @Override
    public boolean isEnabled(int level) {
        // DEBUG, INFO and WARN map one to one; ERROR, FATAL and any other level fall to error.
        switch (level) {
            case DEBUG:
                return logger.isDebugEnabled();
            case INFO:
                return logger.isInfoEnabled();
            case WARN:
                return logger.isWarnEnabled();
            default:
                return logger.isErrorEnabled();
        }
    }

    @Override
    public void log(int level, String message) {
        switch (level) {
            case DEBUG:
                logger.debug(message);
                break;
            case INFO:
                logger.info(message);
                break;
            case WARN:
                logger.warn(message);
                break;
            default:
                logger.error(message);
        }
    }
}
