/*
 * Runs a small HTTP server on the device that a player uses to fetch HLS playlists and keys, with
 * serve picking one of three paths from the query parameters. With origin, it downloads a remote
 * m3u8 through the shared OkHttp client and its disk cache. It then rewrites key URIs to point
 * back at this server with decode=, and turns relative segment paths into absolute ones. With
 * decode, it downloads the key body and passes it to decryptAES, which derives the AES key and IV
 * through GenerateKeyAndIV. Otherwise it serves files from the download folder, decrypting long
 * .ixk key files the same way.
 */
package cn.alnotia.player;

import android.util.Base64;
import android.util.Log;

import com.uzmap.pkg.uzkit.UZUtility;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class SimpleServer extends NanoHTTPD {
    //密钥
    private static final String secret = "YOUR_SECRET_HERE";
    private static final String TAG = "SimpleServer";
    //本地HTTP服务器的文件地址
    private final static String WEBROOT = UZUtility.getExternalCacheDir().replace("cache", "file") + File.separator + "m3u8DownloadFile";
    //okhttp请求对象
    OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)    //连接超时
            .cache(new Cache(new File(UZUtility.getExternalCacheDir(), "okhttpcache"), 10 * 1024 * 1024))  //支持文件缓存
            .build();

    /**
     * Binds only the loopback address on port 23977, so only processes on the device can connect;
     * nanoServerModule builds a fresh instance on each start.
     */
    public SimpleServer() {
        super("127.0.0.1", 23977);
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters,
                          Map<String, String> files) {
        String host = "127.0.0.1";
        if (!header.get("host").split(":")[0].equalsIgnoreCase(host)) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", "FORBIDDEN");
        }
        String serverUrl = "http://" + header.get("host") + "/";
        // Dropping the leading slash makes file_name empty for the root path, which the favicon
        // check below relies on.
        String file_name = uri.substring(1);
        String orginUrl = parameters.get("origin");
        Log.i(TAG, "orginUrl=" + orginUrl);
        // getHost gives an empty string when origin is absent, so domain is only meaningful inside
        // the origin branch.
        String domain = getHost(orginUrl);
        String decodeUrl = parameters.get("decode");
        //用本地服务器发送get请求，获取远程文件
        if (orginUrl != null) {
            try {
                String playlist = getRequest(orginUrl); // 普通的m3u8 文件
                playlist = playlist.replace("URI=\"", "URI=\"" + serverUrl + "?decode=");
                playlist = playlist.replaceAll("\n/", "\n" + domain + "/");
                // 相对路径的分片，以m3u8所在目录为基准
                playlist = playlist.replaceAll("\n(?![#/\r\n]|https?:|$)", "\n" + orginUrl.substring(0, orginUrl.lastIndexOf("/") + 1));
                return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", playlist);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //处理获取解密文件
        if (decodeUrl != null) {
            //修改Webview请求远程文件
            String responseText = null;
            try {
                responseText = getRequest(decodeUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
            //解密m3u8文件
            String key;
            try {
                // The body is Base64 text whose decoded form is again Base64, which decryptAES
                // decodes once more. Any failure, including a null body, is answered with status
                // 200 and the text "Request failed".
                String decodeResult = new String(Base64.decode(responseText.getBytes(), Base64.DEFAULT));
                key = decryptAES(decodeResult, secret);
            } catch (Exception e) {
                key = "Request failed";
            }
            return newFixedLengthResponse(Response.Status.OK, "text/plain", key);
        }
        // The root path and favicon requests get a fixed status text instead of a file lookup.
        if (file_name.equalsIgnoreCase("favicon.ico") || file_name.equalsIgnoreCase("")) {
            return newFixedLengthResponse(Response.Status.OK, "text/html", "The local server is runing");
        }
        // 规范缓存存放路径
        String fullpath = getLocalFile(WEBROOT) + uri;
        FileInputStream fis;
        File file = new File(fullpath);
        // Canonical paths resolve .. and symbolic links, so a uri such as /../x that leaves the
        // download folder gets 403 before its existence is checked.
        if (!isInsideDirectory(file, getLocalFile(WEBROOT))) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", "FORBIDDEN");
        }
        if (file.exists()) {
            // The type is chosen by suffix alone; anything not matched below is sent as generic
            // binary.
            String mimeType = "application/octet-stream";   //unknown binary files
            if (fullpath.endsWith("m3u8")) {
                mimeType = "application/vnd.apple.mpegurl";
            } else if (fullpath.endsWith("ts")) {
                mimeType = "video/mp2t";
            } else if (fullpath.endsWith("ixk")) {
                // Each line is prefixed with the platform line separator, so the text starts with
                // a separator and its length counts every separator.
                StringBuilder result = new StringBuilder();
                String s;
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    while ((s = br.readLine()) != null) {
                        result.append(System.lineSeparator() + s);
                    }
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "密钥的长度: " + result.toString().length());
                // A single 16-character line plus a one-character separator gives 17 and takes the
                // plain branch; longer text is treated as encrypted and decoded like the decode
                // branch.
                if (result.toString().length() > 17) {//如果长度大于17，证明获取的是加密的密钥
                    String key;
                    try {
                        String decodeResult = new String(Base64.decode(result.toString().getBytes(), Base64.DEFAULT));
                        key = decryptAES(decodeResult, secret);
                    } catch (Exception e) {
                        key = "Request failed";
                    }
                    return newFixedLengthResponse(Response.Status.OK, "text/plain", key);
                } else {
                    // trim removes the leading separator added while reading.
                    return newFixedLengthResponse(Response.Status.OK, "text/plain", result.toString().trim());  //去除空格，转换为字符串
                }
            }
            try {
                fis = new FileInputStream(fullpath);
                // available() on a freshly opened file stream serves as the Content-Length.
                return newFixedLengthResponse(Response.Status.OK, mimeType, fis, fis.available());
            } catch (FileNotFoundException e) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", "FORBIDDEN");
            } catch (IOException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", "FORBIDDEN");
            }
        } else {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "NOT_FOUND");
        }
    }

    /**
     * Compares canonical paths after giving the base a trailing separator, so a sibling such as
     * m3u8DownloadFileX is not counted as inside m3u8DownloadFile. Any IOException while resolving
     * paths counts as outside.
     */
    private static boolean isInsideDirectory(File file, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams the file named by the session URI as binary. If opening or sizing it fails, it falls
     * back to response404 with the same URI.
     */
    public Response responseFile(IHTTPSession session) {
        FileInputStream fis;
        try {
            String uri = session.getUri();
            fis = new FileInputStream(uri);
            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", fis, fis.available());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this.response404(session, session.getUri());

    }

    /**
     * Builds a 404 HTML page that names the requested url.
     */
    public Response response404(IHTTPSession session, String url) {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "<!DOCTYPE html><html><body>Sorry,Can't Found" + url + " !</body></html>\n");
    }

    public static String getHost(String url) {
        String host = "";
        if (url == null || url.trim().equals("")) {
            return host;
        }
        String host_regx = "(https?://|)(([\\w-])+\\.)+[\\w-]+(:\\d+)?";
        Pattern p = Pattern.compile(host_regx);
        Matcher matcher = p.matcher(url);
        if (matcher.find()) {
            host = matcher.group();
        }
        return host;
    }

    /**
     * 对远程文件进行解密
     *
     * @param base64EncryptedData
     * @param passphrase
     **/
    public static String decryptAES(String base64EncryptedData, String passphrase) {

        // The input is decoded from Base64 here. Bytes 0 to 7 of the result are not read, and
        // there must be at least 16 bytes for the salt slice below.
        byte[] encrypted = Base64.decode(base64EncryptedData.getBytes(), Base64.DEFAULT);
        // 8-15位字节是盐值
        byte[] salt = Arrays.copyOfRange(encrypted, 8, 16);

        // 设定哈希
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // 设定初始密钥矢量
            final byte[][] keyAndIV = GenerateKeyAndIV(32, 16, 1, salt, passphrase.getBytes(Charset.forName("Utf-8")), md5);
            SecretKeySpec key = new SecretKeySpec(keyAndIV[0], "AES");
            IvParameterSpec iv = new IvParameterSpec(keyAndIV[1]);
            // 16位以后是真实的内容
            encrypted = Arrays.copyOfRange(encrypted, 16, encrypted.length);
            // 指定加密算法
            Cipher aesCBC = null;
            try {
                aesCBC = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            // 设置解密模式为AES的CBC模式
            try {
                aesCBC.init(Cipher.DECRYPT_MODE, key, iv);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
            // Starting empty means a block-size or padding failure in doFinal, such as a wrong
            // passphrase, yields an empty string instead of an exception.
            byte[] decryptedData = new byte[0];
            try {
                decryptedData = aesCBC.doFinal(encrypted);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
            return new String(decryptedData, Charset.forName("Utf-8"));
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return "Decrypt Key failed";
        }
    }

    /**
     * Each round digests the previous block (from the second round on), the password and 8 salt
     * bytes, then appends one digest. With MD5 (16 bytes) and 32+16 requested, three rounds run:
     * D1=MD5(pw+salt), D2=MD5(D1+pw+salt), D3=MD5(D2+pw+salt). The key is D1+D2 and the IV is D3.
     */
    public static byte[][] GenerateKeyAndIV(int keyLength, int ivLength, int iterations, byte[] salt, byte[] password, MessageDigest md) {

        int digestLength = md.getDigestLength();
        // Rounds up to whole digests, e.g. ((48+15)/16)*16 = 48, so md.digest never writes past
        // the buffer.
        int requiredLength = ((keyLength + ivLength + digestLength - 1) / digestLength) * digestLength;
        byte[] generatedData = new byte[requiredLength];
        int generatedLength = 0;

        try {
            md.reset();

            // Repeat process until sufficient data has been generated
            while (generatedLength < keyLength + ivLength) {

                // Digest data (last digest if available, password data, salt if available)
                if (generatedLength > 0) {
                    // 生成的key
                    md.update(generatedData, generatedLength - digestLength, digestLength);
                }
                md.update(password);
                if (salt != null) {
                    // A non-null salt must hold at least 8 bytes, and only the first 8 are used.
                    md.update(salt, 0, 8);
                }
                // 完成生成
                md.digest(generatedData, generatedLength, digestLength);

                // Additional rounds 为 1，所以不会执行
                for (int i = 1; i < iterations; i++) {
                    // Each extra round replaces the current block with the digest of itself.
                    md.update(generatedData, generatedLength, digestLength);
                    md.digest(generatedData, generatedLength, digestLength);
                }

                generatedLength += digestLength;
            }

            // Copy key和IV出来，然后返回
            byte[][] result = new byte[2][];
            result[0] = Arrays.copyOfRange(generatedData, 0, keyLength);
            if (ivLength > 0) {
                // result[1] stays null when ivLength is 0.
                result[1] = Arrays.copyOfRange(generatedData, keyLength, keyLength + ivLength);
            }

            return result;
        } catch (DigestException e) {
            throw new RuntimeException(e);

        } finally {
            // Runs after the copies are made, so the returned arrays keep their bytes while the
            // working buffer is wiped.
            Arrays.fill(generatedData, (byte) 0);
        }
    }

    /**
     * okhttp同步请求
     *
     * @param origin
     * @return
     * @throws IOException
     */
    public String getRequest(String origin) throws IOException {
        // A request max-age of 86400 seconds lets the disk cache answer with a response up to a
        // day old, subject to the response's own caching headers.
        int cache_maxAge_inseconds = 24 * 60 * 60;
        CacheControl cacheControl = new CacheControl.Builder()
                .maxAge(cache_maxAge_inseconds, TimeUnit.SECONDS)  // 请求有效直接使用，否则进行下一步判断
                .build();
        Request request = new Request.Builder().cacheControl(cacheControl)    //okhttp请求控制，自动对request的head根据maxAge和maxStale进行组装
                .url(origin)
                .build(); //每次都带上okhttp的缓存策略，并替换掉header中的cacheControl依据需要采取合适的缓存策略。
        String callback;
        try {
            okhttp3.Response response = client.newCall(request).execute();
            // Only status 200 returns the body. Any other status, or any exception, gives the
            // literal "Request failed!", so callers receive a string rather than an exception.
            if (response.code() == 200) {
                callback = response.body().string();
            } else {
                callback = "Request failed!";
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());

            callback = "Request failed!";
        }
        return callback;
    }

    /**
     * 返回本地文件根路径
     *
     * @param WEBROOT
     * @return
     */
    public String getLocalFile(String WEBROOT) {
        // Returns the given path unchanged.
        return WEBROOT;
    }
}
