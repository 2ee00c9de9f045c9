/*
 * Stores short text files in a keyed XOR form with a two-byte check trailer, and can gzip a file
 * beside or over itself. writeEncodedFile and readDecodedFile are a matched pair: the first
 * encodes the string's bytes with ENCODE_KEY through encodeBytes, and the second decodes them with
 * the same key through decodeBytes, rejecting data whose trailer does not match. compressAndSwap
 * does not use the codec and returns the path the caller should use afterwards.
 */
package com.uc.crashsdk.io;

import app.brabetix.StringFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

public final class FileCodec {
    /**
     * A key must have exactly eight entries; encodeBytes and decodeBytes return null for any other
     * length.
     */
    private static final int[] ALT_KEY_B = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] ENCODE_KEY = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] ALT_KEY_C = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    
    /**
     * Returns null when the file is missing, shorter than two bytes, fails the trailer check,
     * decodes to nothing, or cannot be read. One trailing newline byte (10) is dropped. Bytes
     * become a String in the platform default charset, matching getBytes in writeEncodedFile.
     */
    public static String readDecodedFile(String path) {
        byte[] data;
        
        File file = new File(path);
        if (!file.exists()) 
            return null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            data = new byte[(int) file.length()];
            fis.read(data);
            IoUtil.close(fis);
            fis = null;
            data = decodeBytes(data, ENCODE_KEY);
            if (data != null && data.length > 0) {
                if (data[data.length - 1] == 10) {
                    return new String(data, 0, data.length - 1);
                } else {
                    return new String(data);
                }
            }
        } catch (Exception e) {
            IoUtil.logException(e);
        } finally {
            IoUtil.close(fis);
        }

        return null;
    }
    
    /**
     * The output has data.length + 2 bytes. Each byte is XORed with key[i % 8], and two check
     * bytes key[0] ^ x and key[1] ^ x follow, where x is the XOR of all plain bytes. Example:
     * plain bytes {1, 2} give x = 3. Empty input yields only the two check bytes.
     */
    private static byte[] encodeBytes(byte[] data, int[] key) {
        if (data == null || key == null || key.length != 8) {
            return null;
        }
        
        try {
            int xor = 0;
            byte[] encodedData = new byte[data.length + 2];

            for (int i = 0; i < data.length; i++) {
                encodedData[i] = (byte) (data[i] ^ key[i % 8]);
                xor ^= data[i]; 
            }
            
            encodedData[data.length] = (byte) (key[0] ^ xor);
            encodedData[data.length + 1] = (byte) (key[1] ^ xor);

            return encodedData;
        } catch (Exception e) {
            IoUtil.logException(e);
        }
        return null;
    }
    
    private static byte[] decodeBytes(byte[] data, int[] key) {
        if (data.length < 2 || key == null || key.length != 8) {
            return null;
        }
        try {
            byte xor = 0;
            byte[] decodedData = new byte[data.length - 2];
            // The check value is rebuilt from the decoded bytes. Casting to byte keeps the low
            // eight bits, so it equals the low byte of the int used when encoding.
            for (int i = 0; i < decodedData.length; i++) {
                decodedData[i] = (byte) (data[i] ^ key[i % 8]);
                xor ^= decodedData[i];
            }
            // Both trailer bytes must match, so a truncated or altered file returns null.
            if (data[data.length - 2] != (byte) ((key[0] ^ xor) & 0xff) 
                    || data[data.length - 1] != (byte) ((key[1] ^ xor) & 0xff)) {
                return null;
            }
            return decodedData;
        } catch (Exception e) {
            IoUtil.logException(e);
        }
        return null;
    }

    /**
     * Deletes and replaces any existing file. Returns false if the file cannot be opened, encoding
     * fails or the write throws; the stream is closed on each of these paths.
     */
    public static boolean writeEncodedFile(String path, String content) {
        File file;
        FileOutputStream fos = null;
        try {
            file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);
        } catch (Throwable e) {
            IoUtil.logException(e);
            fos = null;
        }

        if (fos == null) {
            return false;
        }

        byte encodedData[] = FileCodec.encodeBytes(
                content.getBytes(),
                FileCodec.ENCODE_KEY);

        if (encodedData == null) {
            IoUtil.close(fos);
            return false;
        }

        try {
            fos.write(encodedData);
        } catch (Throwable e) {
            IoUtil.logException(e);
            return false;
        } finally {
            IoUtil.close(fos);
        }

        return true;
    }

    /**
     * Gzips the file and writes the result to the path built by StringFormatter.concat(path,
     * prefix), then returns that path. It returns the original path unchanged when compress is
     * false, the path is blank, or the file is missing, empty or over 3,145,728 bytes (3 MiB). It
     * does the same if the gzip or the write fails.
     */
    @SuppressWarnings("resource")
    public static String compressAndSwap(String path, String prefix, boolean compress) {
        if (!compress || IoUtil.isBlank(path)) {
            return path;
        }

        File file = new File(path);
        if (!file.exists()) {
            return path;
        }

        if (file.length() > 3 * 1024 * 1024L) {
            return path;
        }

        byte[] fileBytes = IoUtil.readBytes(file);
        if (fileBytes == null || fileBytes.length <= 0) {
            return path;
        }
        boolean needSwap = false;
        String result = path;
        if (compress) {
            GZIPOutputStream gzipOS;
            ByteArrayOutputStream baos = null;
            gzipOS = null;
            try {
                baos = new ByteArrayOutputStream();
                gzipOS = new GZIPOutputStream(baos);
                gzipOS.write(fileBytes);
                baos.flush();
            } catch (Throwable e) {
                IoUtil.logException(e);
            } finally {
                // Closing gzipOS writes the gzip trailer into baos, and
                // ByteArrayOutputStream.close has no effect, so toByteArray below still sees the
                // whole stream.
                IoUtil.close(baos);
                IoUtil.close(gzipOS); 
            }
            
            try {
                if (baos != null) {
                    fileBytes = baos.toByteArray();
                    needSwap = true;
                }
            } catch (Throwable e) {
                IoUtil.logException(e);
                needSwap = false;
            }
            
            if (!needSwap || fileBytes == null || fileBytes.length <= 0) {
                return path;
            }
            result = StringFormatter.concat(path, prefix);
            needSwap = true;
        }
        if (needSwap) {
            boolean doRename = false;
            String targetPath = result;
            // When the new path equals the file's bare name, the data goes to a .tmp file first;
            // then the original is deleted and the .tmp file is renamed over it.
            if (result.equals(file.getName())) {
                targetPath = result + ".tmp";
                doRename = true;
            }
            File targetFile = new File(targetPath);
            if (IoUtil.writeBytes(targetFile, fileBytes)) {
                if (doRename) {
                    file.delete();
                    targetFile.renameTo(file);
                }
            } else {
                return path;
            }
        }
        return result;
    }
}
