/*
 * Stream and reader helpers that turn IOException into PRException. The central read copies bytes
 * from an input stream to an output stream, honouring a skip offset, a byte limit and an optional
 * stop check, and closes the input in all cases. The output stream, readers and writers are left
 * open for the caller.
 */
package shz;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * IO帮助类，IOException以PRException抛出
 */
public final class IOHelp {
    /**
     * 读取输入流的全部字节并关闭它
     */
    public static byte[] read(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Long.MAX_VALUE as the limit with no skip copies the whole stream.
        read(is, Long.MAX_VALUE, 0L, out, 8192, null, null);
        return out.toByteArray();
    }

    /**
     * 跳过skip个字节后，经bufferSize大小的缓冲将至多limit个字节写入out，结束后关闭is
     *
     * @param progress 每写入一次后接收已写入的字节数，可为null
     * @param stop 返回true时停止写入，可为null
     */
    public static void read(InputStream is, long limit, long skip, OutputStream out, int bufferSize,
        LongConsumer progress, BooleanSupplier stop) {
        try {
            // Skipping stops as soon as skip reports 0, so an offset past the end leaves the
            // remainder unskipped and copying starts wherever the stream stands.
            for (long n; skip > 0 && (n = is.skip(skip)) > 0; )
                skip -= n;
            byte[] buffer = new byte[bufferSize];
            long written = 0L;
            // stop is polled before each read, and each read is capped by the bytes left; for
            // example, limit 4 with a buffer of 8192 reads at most 4 bytes. The int cast cannot
            // overflow because the minimum never exceeds bufferSize.
            for (int n; written < limit && (stop == null || !stop.getAsBoolean())
                && (n = is.read(buffer, 0, (int)Math.min(bufferSize, limit - written))) != -1; ) {
                out.write(buffer, 0, n);
                written += n;
                if (progress != null)
                    progress.accept(written);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            // Runs on success and on failure alike, so the input is closed even when the copy
            // throws.
            close(is);
        }
    }

    public static BufferedReader getBr(InputStream is, Charset charset) {
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    /**
     * 将reader的全部内容写入writer
     */
    public static void read(Reader reader, Writer writer) {
        char[] buffer = new char[1024];
        try {
            for (int n; (n = reader.read(buffer)) != -1; )
                writer.write(buffer, 0, n);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 静默关闭，忽略null
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null)
                continue;
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static BufferedInputStream getBis(File file) {
        try {
            return new BufferedInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    private IOHelp() {
        throw new IllegalStateException();
    }
}
