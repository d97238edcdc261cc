/*
 * Reports its level as OFF and discards each formatted record, so a CXF component given this
 * logger writes nothing.
 */
package prisato.logging.cxf;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.cxf.common.logging.AbstractDelegatingLogger;

/**
 * CXF logger that logs nothing.
 */
public class NoOpLogger extends AbstractDelegatingLogger
{
	public NoOpLogger(String name, String resourceBundleName)
	{
		super(name, resourceBundleName);
	}

	@Override
	public Level getLevel() {
		return Level.OFF;
	}

	@Override
	protected void internalLogFormatted(String msg, LogRecord record) {
	}
}
