package video.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** File names that do not repeat within the process. */
public class FileNameUtils {
    private static final AtomicInteger counter = new AtomicInteger();

    /** prefix, the time to the millisecond and a counter, e.g. "AudioDealTmp_20240101_120000_123_1". */
    public static String uniqueName(String prefix) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return prefix + "_" + time + "_" + counter.incrementAndGet();
    }
}
