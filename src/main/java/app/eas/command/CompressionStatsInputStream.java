/*
 * Wraps a decompressing stream so that closing it can log, at debug level, the decompressed and
 * compressed byte counts and the percentage saved, and then closes the wrapped stream.
 */
package app.eas.command;

import app.common.Logger2;
import app.compress.DecompressingInputStream;
import net.rim.compress.YKStatistics;

import java.io.InputStream;

public class CompressionStatsInputStream extends DecompressingInputStream
{
    private boolean closed;
    
    public CompressionStatsInputStream(final InputStream inputStream) {
        super(inputStream);
        this.closed = false;
    }
    
    @Override
    public void close() {
        // The outer finally makes super.close() run even if reading or logging the statistics
        // throws. The inner finally releases the statistics object after it has been read.
        if (!this.closed) {
            try {
                // Statistics are only fetched when EAS debug logging is on, so the common path
                // does no extra work.
                if (Logger2.isLoggable("EAS", 3)) {
                    final YKStatistics statistics = super.getStatistics();
                    if (statistics != null) {
                        try {
                            final float outputCount = statistics.getOutputCount();
                            final float inputCount = statistics.getInputCount();
                            // Savings are the share of the original size that compression removed.
                            // For example, an output count of 1000 and an input count of 250 give
                            // (1000 - 250) / 1000 * 100 = 75.00%.
                            Logger2.debug("EAS", "YK Stats: Orig: %.0f; Cmp: %.0f; savings: %.2f%%", outputCount, inputCount, (outputCount - inputCount) / outputCount * 100.0f);
                        }
                        finally {
                            statistics.release();
                        }
                    }
                }
            }
            finally {
                super.close();
            }
        }
        // Set after the first call, so any later close() skips both the logging and super.close().
        this.closed = true;
    }
}
