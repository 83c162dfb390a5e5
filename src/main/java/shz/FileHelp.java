/*
 * Identifies a content type by comparing a stream's first four bytes against a fixed signature
 * table, and looks up regular files by path.
 */
package shz;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件帮助类
 */
public final class FileHelp {
    // 文件类型及其内容的起始字节
    private static final String[] TYPES = {"jpg", "png", "gif", "bmp", "pdf"};
    private static final byte[][] SIGNATURES = {
        {(byte)0xFF, (byte)0xD8, (byte)0xFF}, {(byte)0x89, 'P', 'N', 'G'}, {'G', 'I', 'F', '8'}, {'B', 'M'}, {'%', 'P', 'D', 'F'}
    };

    /**
     * 由起始字节判断内容的类型，is需支持mark，读后复位
     *
     * @return 类型名，无法识别时为*
     */
    public static String getFileType(InputStream is) {
        byte[] head = new byte[4];
        int n;
        try {
            // Mark then reset rewinds the stream so a later reader still gets the whole content;
            // on a stream without mark support, reset throws and the error surfaces as
            // PRException.
            is.mark(head.length);
            n = is.read(head);
            is.reset();
        } catch (IOException e) {
            throw PRException.of(e);
        }
        for (int t = 0; t < TYPES.length; t++) {
            byte[] signature = SIGNATURES[t];
            int i = 0;
            // Stopping at n means a short stream cannot match a longer signature; on an empty
            // stream n is -1, so nothing matches and * is returned.
            while (i < signature.length && i < n && head[i] == signature[i])
                i++;
            if (i == signature.length)
                return TYPES[t];
        }
        return "*";
    }

    /**
     * @return 该路径的文件，不存在时为null
     */
    public static File findFile(String path) {
        File file = new File(path);
        return file.isFile() ? file : null;
    }

    private FileHelp() {
        throw new IllegalStateException();
    }
}
