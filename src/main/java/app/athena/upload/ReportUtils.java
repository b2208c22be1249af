/*
 * Moves locally queued event data to a server and manages the on-disk files that hold it. Event
 * files are read through EventFileQueue. uploadData gzips by a size threshold, AES-encrypts with a
 * key chosen from GlobalConfig.keyBytes by an index such as pickRandomIndex gives, and posts with
 * headers carrying tid, count, MD5 and key index. requestConfig sends an AES-encrypted body with
 * its fresh key RSA-encrypted after a comma, and decrypts the reply with that key. Both network
 * methods share one lazily built SSLSocketFactory and set the AthenaSettings blocked flag when an
 * exception escapes.
 */
package app.athena.upload;

import app.crypto.storage.AesCipher;
import app.crypto.storage.CryptoUtils;
import app.crypto.storage.EventFileQueue;
import app.athena.crypto.RsaEncryptor;
import app.athena.util.AthenaUtil;

import app.athena.key.KeyHolder;
import app.athena.net.SslHelper;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.transsion.athena.data.AthenaSettings;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.core.CoreUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * 工具类，包括数据上报、AES加密方法
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ReportUtils {
    /** 匹配文件名中的数字 */
    private static Pattern digitPattern = Pattern.compile( "\\d+" );

    /**
     * The index is the current time modulo the key count, so it lies in 0..size-1, and it is -1
     * when the key list is empty. For example, with 3 keys and a clock value of 1000 ms the index
     * is 1.
     */
    public static int pickRandomIndex() {
        int index = -1;
        if (GlobalConfig.getInstance().keyBytes.size() > 0) {
            index = (int) (System.currentTimeMillis() % GlobalConfig.getInstance().keyBytes.size());
        }
        return index;
    }

    /**
     * Yields null when the key list is empty or holds null at index, so callers treat null as the
     * sign that no key is usable.
     */
    private static AesCipher newCipherAt(int index) {
        byte[] key = null;
        if (GlobalConfig.getInstance().keyBytes.size() > 0) {
            key = GlobalConfig.getInstance().keyBytes.get(index);
        }
        if (key == null) {
            return null;
        }
        return new AesCipher(key);
    }

    /**
     * Returns the file's queued events as one string, or an empty string when the file is absent
     * or no key is usable at index; the cipher built here only gates the read.
     */
    public static String readEncryptedFile(File sourceFile, int index) {
        // 打开Log日志文件，并读取文件中的上报数据
        if (!sourceFile.exists()) {
            return "";
        }

        if (newCipherAt(index) == null) {
            return "";
        }

        EventFileQueue eventQueue = new EventFileQueue(sourceFile.getPath());
        return eventQueue.readEvents();
    }

    /**
     * Removes the regular files beneath path but keeps the directory itself and every
     * subdirectory, because deleteRecursively only deletes files.
     */
    public static void clearDirectory(final String path) {
        File file = new File(path);
        deleteRecursively(file);
    }

    /** 迭代删除某个文件夹下的文件 */
    private static void deleteRecursively(final File dir) {
        if (dir == null) {
            return;
        }
        // A missing path or a plain file is left untouched.
        if (dir.exists() && dir.isDirectory()) {
            // listFiles returns null on an I/O error or when access is denied, so the method stops
            // before iterating.
            if (dir.listFiles() == null) {
                return;
            }
            for (final File child : dir.listFiles()) {
                if (child.isFile()) {
                    deleteFile(child);
                } else if (child.isDirectory()) {
                    deleteRecursively(child);
                }
            }
        }
    }

    /**
     * Total bytes of all regular files under path at any depth; a null path counts as 0.
     */
    static long getDirSize(final String path) {
        if (path == null) {
            return 0;
        }
        return computeDirSize(new File(path));
    }

    /**
     * Sums child file lengths recursively, so a missing path or a plain file gives 0. For example,
     * a directory with a 100-byte file and a subdirectory holding a 50-byte file gives 150.
     */
    private static long computeDirSize(final File dir) {
        if (dir == null) {
            return 0;
        }
        long dirSize = 0;
        if (dir.exists() && dir.isDirectory()) {
            if (dir.listFiles() == null) {
                return 0;
            }
            for (final File child : dir.listFiles()) {
                if (child.isFile()) {
                    dirSize += child.length();
                } else if (child.isDirectory()) {
                    dirSize += computeDirSize(child);
                }
            }
        }
        return dirSize;
    }

    /** 按修改时间从旧到新，删除文件名中序号大于10的文件，直到累计删除的大小达到size */
    static void trimFiles(final String path, long size) {
        // Files arrive oldest first, so older files are deleted before newer ones.
        List<File> list = listFilesSorted(path);
        for (File file : list) {
            if (file.isFile()) {
                // Only the first run of digits in the name is the sequence number; a name without
                // digits keeps -1 and is never deleted. For example, "event_12_3.log" yields 12
                // and qualifies, while "log5" yields 5 and is kept.
                Matcher matcher = digitPattern.matcher(file.getName());
                int seq = -1;
                if (matcher.find()) {
                    // A digit run beyond int range makes Integer.valueOf throw
                    // NumberFormatException out of this method.
                    seq = Integer.valueOf(matcher.group());
                }
                // size is the amount still to free, reduced by each deleted file's length; once it
                // reaches 0 or below, later files are kept. With size 300 and qualifying files of
                // 200 and 150 bytes, both go (300, 100, -50).
                if (size > 0 && seq > 10) {
                    size -= file.length();
                    deleteFile(file);
                }
            }
        }
    }

    /** 传入一个文件对象，先重命名再对这个文件进行删除 */
    static boolean deleteFile(final File file) {

        // A null file counts as already deleted.
        if (file == null) {
            return true;
        }

        // 首先判断是否位于应用私有目录下，如果是则直接重命名后删除
        if (file.getParent().contains(CoreUtil.getContext().getFilesDir().getPath())) {
            String path = file.getParent()+File.separator + System.currentTimeMillis();
            // The rename result is not checked; the return value only reflects deleting the new
            // path, so a failed rename yields false.
            file.renameTo(new File(path));
            return new File(path).delete();
        }

        RandomAccessFile out = null;
        FileChannel outC = null;
        FileLock fl = null;

        try {
            // Other files are opened read-write and locked exclusively through their channel, and
            // the same rename and delete happen while the lock is held.
            out = new RandomAccessFile(file.getPath(), "rw");
            outC = out.getChannel();
            // FileChannel.lock blocks until the exclusive lock is granted.
            fl = outC.lock();
            String newPath = file.getParent()+File.separator + System.currentTimeMillis();
            file.renameTo(new File(newPath));
            return new File(newPath).delete();
        } catch (Exception e) {
            AthenaUtil.logger.i("复制单个文件操作出错");
            e.printStackTrace();
        } finally {
            // Lock, channel and file are released in that order, each close failure only logged.
            if (fl != null) {
                try {
                    fl.release();
                } catch (IOException e) {
                    AthenaUtil.logger.i("File to release file lock");
                }
            }
            if (outC != null){
                try {
                    outC.close();
                } catch (IOException e) {
                    AthenaUtil.logger.i("File to release file channel");
                }
            }
            if (out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    AthenaUtil.logger.i("File to release file RandomAccessFile");
                }
            }
        }
        // Reached only after an exception in the locked branch.
        return false;
    }

    /** 按文件最后修改时间进行排序 */
    public static List<File> listFilesSorted(final String path) {
        // The result is null only for a null path; a missing or non-directory path gives an empty
        // list.
        List<File> list = collectFiles(path, new ArrayList<File>());
        if (list == null) {
            return null;
        }

        if (list.size() > 0) {
            try {
                // Ascending lastModified order puts the oldest files first; equal times compare as
                // 0.
                Collections.sort(list, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        if (file1.lastModified() < file2.lastModified()) {
                            return -1;
                        } else if (file1.lastModified() == file2.lastModified()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });
            } catch (Exception e) {
                // A sort failure is only logged, and the list is returned in whatever order it
                // then has.
                AthenaUtil.logger.e(Log.getStackTraceString(e));
            }
        }
        return list;
    }

    /** 递归获取path下面的所有文件 */
    public static List<File> collectFiles(final String path, final List<File> parent) {
        if (path == null) {
            return null;
        }

        File dir = new File(path);
        if (dir.isDirectory()) {
            // Subdirectory contents are flattened into the same parent list, so the returned
            // object is the one passed in, holding every non-directory file at any depth.
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    collectFiles(file.getAbsolutePath(), parent);
                } else {
                    parent.add(file);
                }
            }
        }
        return parent;
    }

    /**
     * Built from SslHelper on the first HTTPS request of either network method and reused
     * afterwards; if no context can be created, the connection keeps its default factory and
     * verifier and creation is tried again on the next request.
     */
    private static SSLSocketFactory sslSocketFactory = null;

    /**
     * 发送Post请求到服务器，返回解密后的服务器请求结果
     */
    static String requestConfig(String urlString, String str) {
        // The step callback is told when the request starts, when the response code arrives and
        // when a reply has been decrypted.
        AthenaSettings.getStepCallback().step(0, 160, "url:" + urlString);
        String config = "";
        HttpURLConnection conn = null;
        StringBuilder responseResult = new StringBuilder();
        try {
            // A new key is made per call; its text bytes serve as the AES key for the body, and
            // the same text is RSA-encrypted with KeyHolder.publicKey.
            String passwordKey = CryptoUtils.generateKeyHex();
            AesCipher aesCipher = new AesCipher(passwordKey.getBytes());
            byte[] sendDataBytes = aesCipher.encryptString(str);
            RsaEncryptor rsaEncryptor = new RsaEncryptor(KeyHolder.publicKey);
            byte[] encryptPasswordByteKey = rsaEncryptor.encrypt(passwordKey);
            String key = Base64.encodeToString(encryptPasswordByteKey, Base64.NO_WRAP);
            // Body layout is the Base64 ciphertext, a comma, then the Base64 encrypted key, both
            // without line wraps.
            String sendKeyData = Base64.encodeToString(sendDataBytes, Base64.NO_WRAP) + "," + key;

            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                if (sslSocketFactory == null) {
                    SSLContext sslContext = SslHelper.createSslContext();
                    if (sslContext != null) {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }

                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) conn).setHostnameVerifier(SslHelper.hostnameVerifier);
                }
            }
            conn.setRequestProperty("accept", "*/*");
            // Content-Length uses the character count, which equals the byte count because Base64
            // output and the comma are ASCII.
            conn.setRequestProperty("Content-Length", String.valueOf(sendKeyData.length()));
            conn.setRequestProperty("encrypt-level", "2");
            // http method
            conn.setRequestMethod("POST");
            conn.setReadTimeout(20 * 1000);
            conn.setConnectTimeout(30 * 1000);
            // 允许从连接读取响应并向连接写入请求数据
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 写入请求数据
            PrintWriter printWriter = new PrintWriter(conn.getOutputStream());
            printWriter.write(sendKeyData);
            // flush输出流的缓冲
            printWriter.flush();
            printWriter.close();

            // 获取响应码
            int responseCode = conn.getResponseCode();
            AthenaUtil.logger.i("url:" + urlString + " code:" + responseCode + " Post Data:" + str);
            AthenaSettings.getStepCallback().step(0, 161, "url:" + urlString + " code:" + responseCode);
            // Any other status returns an empty string, and the blocked flag is still cleared
            // below.
            if (responseCode == 200) {
                InputStream inputStream = conn.getInputStream();
                // 读取返回的结果
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String readLine = "";
                while ((readLine = bufferedReader.readLine()) != null) {
                    responseResult.append(readLine);
                }

               // The reply lines are joined without breaks, Base64-decoded and decrypted with the
               // same AES key sent in the request; plaintext bytes use the platform default
               // charset.
               byte[] responseBytes = aesCipher.decryptBytes(Base64.decode(responseResult.toString(), Base64.NO_WRAP));
               config = new String(responseBytes);
                AthenaUtil.logger.i("config:" + config);
                AthenaSettings.getStepCallback().step(0, 164, "url:config:" + responseResult);
                bufferedReader.close();
                // 响应结束，关闭网络输入流
                inputStream.close();
            }
            // Reached whenever nothing was thrown, whatever the status code.
            AthenaSettings.setBlocked(false);
        } catch (Throwable e) {
            // Throwable is caught, so failures in encryption, decoding or the network all return
            // an empty string and mark the client blocked.
            AthenaUtil.logger.i("url:" + urlString + " exception:" + e.getMessage());
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            AthenaSettings.setBlocked(true);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return config;
    }

    public static byte[] gzipCompress(String sendData)

    {
        // Null or empty input, and any compression error, give null; text uses the platform
        // default charset.
        if (sendData == null || sendData.length() == 0)
            return null;

        ByteArrayOutputStream gout = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(gout);
            gzip.write(sendData.getBytes());
            // The gzip stream must be closed before toByteArray so its trailer is written into
            // gout.
            gzip.close();
            byte[] encode = gout.toByteArray();
            gout.close();
            gout.reset();
            return encode;
        } catch (Exception e) {
            return null;
        }
    }

    static boolean uploadData(boolean isSession, long tid, String sendData, int count, int index) {
        HttpURLConnection conn = null;
        try {
            // The endpoint is chosen per tid by AthenaSettings.
            URL url = new URL(AthenaSettings.getUploadUrl(tid));
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                if (sslSocketFactory == null) {
                    SSLContext sslContext = SslHelper.createSslContext();
                    if (sslContext != null) {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }

                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) conn).setHostnameVerifier(SslHelper.hostnameVerifier);
                }
            }
            // http method
            conn.setReadTimeout(20 * 1000);
            conn.setConnectTimeout(30 * 1000);
            // 指示应用程序要将数据设置写入URL链接，如果想要使用Post方法传递参数则需要将这个参数设置为true
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // 表示与服务器的连接应该被自动重定向
            conn.setInstanceFollowRedirects(true);

            // Compression starts when the string length reaches the threshold times 1024
            // characters; with a threshold of 2, a 2048-char body is gzipped and a 2047-char one
            // goes plain.
            boolean compress = (GlobalConfig.getInstance().getThreshold() * 1024L) <= sendData.length();
            byte[] payload = sendData.getBytes();
            if (compress) {
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                AthenaUtil.logger.i("Upload zip data");
                payload = gzipCompress(sendData);
            } else {
                conn.setRequestProperty("Accept-Encoding", "text/example");
                AthenaUtil.logger.i("Upload normal data");
            }

            if (isSession) {
                // fixed is 1 for session uploads and 0 otherwise.
                conn.setRequestProperty("fixed", "1");
            } else {
                conn.setRequestProperty("fixed", "0");
            }
            conn.setRequestProperty("record-id", String.valueOf(tid));
            conn.setRequestProperty("count", count + "");
            conn.setRequestProperty("ver", "1.2.19.09");
            // The digest covers the original string, before compression and encryption; an empty
            // digest is sent as "error".
            if (TextUtils.isEmpty(md5(sendData))) {
                conn.setRequestProperty("md5", "error");
            } else {
                conn.setRequestProperty("md5", md5(sendData));
            }
            AthenaSettings.onUpload();

            AthenaUtil.logger.i(String.format(Locale.ENGLISH, "post tid: %d", tid));

            // Any exception from this config lookup lands in the catch below, which marks the
            // client blocked and returns false.
            int encryptLevel = AppConfig.getInstance().findConfigByTid(tid).getTidConfig().getEncryptLevel();
            // For level 1 the payload, after any gzip, is AES-encrypted with the local key at
            // index and Base64-encoded, and the header then reports level 3; other levels send the
            // payload as is with their own number.
            if (encryptLevel == 1) {
                // 本地随机密钥加密
                AesCipher aesCipher = newCipherAt(index);
                if (aesCipher == null) {
                    // With no usable key the upload fails before connecting and the blocked flag
                    // is left alone.
                    return false;
                }
                if (AppConfig.getInstance().findConfigByTid(tid).getTidConfig().getEncryptLevel() != 0) {
                    payload = Base64.encodeToString(aesCipher.encryptBytes(payload), Base64.NO_WRAP).getBytes();
                }
                encryptLevel = 3;
            }

            conn.setRequestProperty("encrypt-level", encryptLevel + "");
            // The index goes out 1-based, so key 0 is reported as 1.
            conn.setRequestProperty("encrypt-index", "" + (index + 1));

            AthenaUtil.logger.i(String.format(Locale.ENGLISH, "post tid: %d data: %s", tid, new String(payload)));

            // 打印URL
            AthenaUtil.logger.i(AthenaSettings.getUploadUrl(tid));

            // Every header is set before connect, since the body is written right after.
            conn.connect();
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(payload);
            os.flush();
            os.close();

            int response = conn.getResponseCode();
            // Success needs status 200 and a non-empty JSON body whose code is 0; optInt returns 0
            // when code is missing, so such a body also counts as success, while a non-JSON body
            // throws into the catch.
            if (response == 200) {
                String responseStr = readStream(conn.getInputStream());
                if (responseStr != null && !TextUtils.isEmpty(responseStr)) {
                    AthenaUtil.logger.i(tid + " response is:" + responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        //success
                        AthenaUtil.logger.i(String.format(Locale.ENGLISH, "post tid: %s success!", tid));
                        AthenaSettings.getStepCallback().step(tid, 108, "success");
                    } else {
                        AthenaUtil.logger.i(responseStr);
                        return false;
                    }

                } else {
                    return false;
                }

            } else {
                // Non-200 replies and non-zero codes return false without marking the client
                // blocked.
                AthenaUtil.logger.i(String.format(Locale.ENGLISH, "tid: %s response code: %d", tid, conn.getResponseCode()));
                return false;
            }

        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            // Network, I/O and JSON errors mark the client blocked.
            AthenaSettings.setBlocked(true);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Only the code 0 path falls through to here.
        return true;
    }

    /**
     * Joins lines without their breaks using the platform default charset and closes both reader
     * and stream; an I/O error gives an empty string, which uploadData treats as failure.
     */
    private static String readStream(InputStream inputStream) {
        try {
            StringBuilder responseResult = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                responseResult.append(readLine);
            }
            bufferedReader.close();
            inputStream.close();
            return responseResult.toString();
        } catch (IOException exp) {
            return "";
        }
    }

    /**
     * 读取文件中保存的计数值
     *
     * @param file 文件路径
     * @return 计数值，文件不存在或出错时返回0
     */
    static int readFileCount(File file) {
        try {
            if (!file.exists()) {
                return 0;
            }
            // Any exception while reading is logged and the count is taken as 0.
            EventFileQueue eventQueue = new EventFileQueue(file.getPath());
            return eventQueue.readCount();
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
        }
        return 0;
    }

    /**
     * Returns the 32-char lowercase hex MD5 of the UTF-8 bytes, or an empty string if MD5 or UTF-8
     * is unavailable; a null argument throws.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Bytes below 0x10 give one hex digit and get a leading zero, so 0x0A becomes "0a"
                // and every byte takes two characters.
                if (Integer.toHexString(0xFF & messageDigest[i]).length() == 1) {
                    hexString.append("0").append(Integer.toHexString(0xFF & messageDigest[i]));
                } else {
                    hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
                }
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Appends the source's events to the target through EventFileQueue rather than copying raw
     * bytes, so an existing target keeps its content; a missing source does nothing and errors are
     * only logged.
     */
    public static void copyFile(String oldPath, String newPath) {
        try {
            File oldFile = new File(oldPath);
            if (!oldFile.exists()) {
                return;
            }
            File newFile = new File(newPath);
            if (!newFile.exists()) {
                newFile.createNewFile();
                // A newly created target is made readable and writable by its owner.
                newFile.setReadable(true, true);
                newFile.setWritable(true, true);
            }
            // The source is read whole into one string before the target is opened.
            EventFileQueue source = new EventFileQueue(oldPath);
            String events = source.readEvents();

            EventFileQueue target = new EventFileQueue(newPath);
            target.append(events);
        } catch (Exception e) {
            AthenaUtil.logger.i("复制单个文件操作出错");
            e.printStackTrace();
        }
    }
}
