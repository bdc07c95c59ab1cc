/*
 * Does the HTTP and file work of a segmented downloader using HttpURLConnection and
 * RandomAccessFile. getHeaderInfo reads the total size, createNewRandomAcessFile preallocates a
 * file of that size under a free name, and getBlockCount splits the size into 512 KiB blocks.
 * downloadNetworkData fetches one byte range into its own place in that file, updates the shared
 * DownloadItem's progress, and then saves the item through SQLite. The name helpers derive a file
 * name and extension from a URL, and downloadHTMLFile and writeDataToFile handle page text.
 */
package com.zenbera.videodownloader.utils;

import com.zenbera.videodownloader.entity.DownloadInfo;
import com.zenbera.videodownloader.entity.DownloadItem;
import com.zenbera.videodownloader.sqlite.DownloadDBHelper;
import com.zenbera.videodownloader.sqlite.SQLliteUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class VolleyUtils {

    /**
     * Used for both the connect and the read timeout, in milliseconds, which is 15 seconds.
     */
    public static final int CONN_TIMEOUT = 15000;
    /**
     * 512 * 1024 = 524288 bytes per block.
     */
    public static final int BLOCK_SIZE = 512 * 1024;

    /**
     * start and end are inclusive byte offsets, as in an HTTP Range header. item is the piece
     * being fetched and inDownloadItem is the whole download it belongs to.
     */
    public static void downloadNetworkData(String inUrl, long start, long end, String location, String name, DownloadItem inDownloadItem, DownloadInfo item)
                        throws IOException {
        URL url = new URL(inUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // For example, start 0 and end 524287 ask for exactly the first block.
        conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
        conn.setConnectTimeout(CONN_TIMEOUT);
        conn.setReadTimeout(CONN_TIMEOUT);

        // Only a 206 reply is written. Any other code, such as a 200 that ignores the Range
        // header, puts the piece back at the end of the queue.
        if(conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
            // Mode "rw" does not truncate the file, so each piece writes its own range into the
            // preallocated file.
            RandomAccessFile f = new RandomAccessFile(location + "/" + name, "rw");
            f.seek(start);
            BufferedInputStream ipt = new BufferedInputStream(conn.getInputStream());
            int len = 0;
            final int chunk = 512;
            byte[] buf = new byte[chunk];
            // A retried piece had already added its bytes to the total. Those bytes are subtracted
            // and the piece restarts from zero so progress is not counted twice.
            if(item.mDownloadedSize>0){
                inDownloadItem.subtractProgess(item.mDownloadedSize);
                item.mDownloadedSize=0;
            }
            try {
                while (start <= end) {
                    // A deleted download stops at once. The finally block still closes both
                    // streams, but the piece is neither removed from the downloading set nor
                    // saved.
                    if (inDownloadItem.ismDeleted()) return;
                    len = ipt.read(buf, 0, chunk);
                    if (len == -1) {
                        break;
                    }
                    start = start + len;
                    f.write(buf, 0, len);
                    // Each read adds len to both the whole-download counter and the per-piece
                    // counter.
                    inDownloadItem.notifyProgess(len);
                    item.setProgress(len);
                }
            } finally {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    ipt.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A connection that ends before the range does is a failed read: the piece is fetched
            // again later, not saved as done.
            if (start <= end) {
                throw new EOFException("Connection ended at byte " + start + " of " + end);
            }

            // This point is reached only after the full range has arrived (start > end), so the
            // piece is finished and the item's state is stored.
            inDownloadItem.removeDownloading(item);
            storeObjectInDB(inDownloadItem);

        }else{
            inDownloadItem.removeDownloading(item);
            inDownloadItem.getmDownloadQueue().addLast(item);
        }
    }

    /**
     * Any failure while writing the row is ignored, so the caller cannot tell whether the state
     * was saved.
     */
    public static void storeObjectInDB(DownloadItem inDownloadItem) {
        try{
            SQLliteUtils.insertObjectToDB(inDownloadItem, DownloadDBHelper.getInstance().getWritableDatabase());
        } catch(Exception e){}
    }

    /**
     * Sends no Range header and returns the Content-Length, which is -1 when the server does not
     * send one.
     */
    public static long getHeaderInfo(String inUrl) throws IOException {
        URL url = new URL(inUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        int length = conn.getContentLength();
        conn.disconnect();
        return length;
    }

    /**
     * Rounds up: 1,200,000 bytes gives 2 full blocks (1,048,576 bytes) plus a remainder, so the
     * result is 3.
     */
    public static long getBlockCount(long length) {
        long blockCnt = length / BLOCK_SIZE;
        if (BLOCK_SIZE * blockCnt < length) {
            ++blockCnt;
        }
        return blockCnt;
    }

    /**
     * Creates the folder if needed and a file sized to length bytes. It returns the name actually
     * used, which differs from name when isCheckFileExits finds an existing file.
     */
    public static String createNewRandomAcessFile(String location, String name, long length, boolean isCheckFileExits, String url) throws IOException {
        new File(location).mkdirs();
        // A null or blank name becomes "NewFile" plus the extension taken from the URL.
        if(name == null || name.trim().isEmpty()) {
            name = generateNewFileName(url);
        }
        String tempName = name;
        File tempFile = new File(location + "/" + name);
        if(isCheckFileExits) {
            if(tempFile.exists()){
                // On a clash the name gets a numbered suffix, so "clip.mp4" becomes
                // "clip_(2).mp4".
                tempName = createUniqueFileName(tempFile, name, tempName, location);
                tempFile = new File(location + "/" + tempName);
                tempFile.createNewFile();
            } else {
                tempFile.createNewFile();
            }
        } else {
            tempFile.createNewFile();
        }

        RandomAccessFile af = new RandomAccessFile(location + "/" + tempName, "rw");
        af.setLength(length);
        af.close();
        return tempName;
    }

    private static String createUniqueFileName(File tempFile, String name, String tempName, String location) {
        int i = 2;
        String[] fileNameSplit = getFileNameAndExstions(name);
        // Tries suffixes 2 through 99. If every one exists, the loop ends and "_(99)" is returned
        // anyway.
        while (tempFile.exists() && i < 100) {
            String fileNameFromSplit = fileNameSplit[0];
            String filenameSplitExtension = fileNameSplit[1];
            StringBuilder builder = new StringBuilder(fileNameFromSplit).append("_(").append(i).append(")");
            if (filenameSplitExtension != null && !filenameSplitExtension.isEmpty()) {
                builder.append(".").append(filenameSplitExtension);
            }
            tempName = builder.toString();
            tempFile = new File(location + "/" + tempName);
            ++i;
        }
        return tempName;
    }

    /**
     * Only the extension comes from the URL: ".../movie.mp4?x=1" gives "NewFile.mp4", and a URL
     * with no extension gives "NewFile".
     */
    private static String generateNewFileName(String url) {
        String name = "NewFile";
        try {
            String[] fileNameSplit = getFileNameAndExstions(getFileName(url));
            String filenameSplitExtension = fileNameSplit[1];
            if (filenameSplitExtension != null && !filenameSplitExtension.isEmpty()) {
                name = name + "." + filenameSplitExtension;
            }
        } catch (Exception e) {
        }
        return name;
    }

    public static String[] getFileNameAndExstions(String fileName) {
        String[] split = null;
        try{
            // Splits at the last dot only, so "a.b.mp4" gives ["a.b", "mp4"]. A name with no dot,
            // or a null name, gives [name, ""].
            split  = fileName.split("\\.(?=[^\\.]+$)");
            if(split != null && split.length > 1) return split;
            else split = null;
        }catch(Exception e){}
        if(split == null){
            split = new String[]{fileName, ""};
        }
        return split;
    }

    /**
     * Writes the bytes of inData, in the platform default charset, from offset start. It writes
     * whole reads of up to 512 bytes until the position reaches end or the data runs out.
     */
    public static void writeDataToFile(String location, String name, long start, long end, String inData) throws IOException {
        RandomAccessFile f = new RandomAccessFile(location + "/" + name, "rw");
        f.seek(start);
        ByteArrayInputStream stream = new ByteArrayInputStream(inData.getBytes());
        int len = 0;
        final int chunk = 512;
        byte[] buf = new byte[chunk];
        while (start < end) {
            len = stream.read(buf, 0, chunk);
            if (len == -1) {
                break;
            }
            start = start + len;
            f.write(buf, 0, len);
        }
        f.close();
        stream.close();
    }

    /**
     * Returns the whole response body as a string, decoded once in the platform default charset,
     * or null on an IOException.
     */
    public static String downloadHTMLFile(String inUrl) {
        InputStream is = null;
        try {
            URL url = new URL(inUrl);
            is = url.openStream();
            DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
            final int chunk = 512;
            byte[] buf = new byte[chunk];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int bytes_read;
            while ((bytes_read = dis.read(buf, 0, chunk)) > 0) {
                buffer.write(buf, 0, bytes_read);
            }
            return buffer.toString();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
        }
        return null;
    }

    public static String getFileName(String url) {
        String strName = "";
        try {
            if (url.equals("")) {
                return "Video File";
            }
            int idx = url.lastIndexOf("/");
            if (idx <= 0) {
                return "Video File";
            }
            int end = url.lastIndexOf("?");
            // A "?" before the last slash belongs to an earlier part, so the name runs to the end
            // of the url: "a/b?x/c" gives "c".
            if (end < idx) {
                end = url.length();
            }
            strName = url.substring(idx + 1, end);

            try{
                // Decoding can turn %2F or %5C into "/" or "\", which is why a second cut follows
                // below.
                strName = URLDecoder.decode(strName, "UTF-8");
            } catch (Exception e){}

            int sep = Math.max(strName.lastIndexOf('/'), strName.lastIndexOf('\\'));
            if (sep >= 0) {
                strName = strName.substring(sep + 1);
            }
            // These names would point at the folder itself or at its parent.
            if (strName.equals(".") || strName.equals("..")) {
                return "Video File";
            }

        } catch (Exception e) {
            return "Video File";
        }
        return strName;
    }
}
