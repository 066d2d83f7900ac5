/*
 * Singleton that sets up the OSS client and keeps a map from "svcType/remoteName" to downloaded
 * files under the SD-card tmp directory. init must run first: it installs the OSS token generator,
 * sets tempRootPath and reloads the map from files already in tmp/<svcType>. The by-name download
 * checks that map, and on a miss fetches the bytes with the by-path download, writes them with a
 * timestamp prefix and records the path. The Gson instance only reshapes the token reply into
 * typed maps.
 */
package net.calvaren.manhealth.service;

import android.content.Context;
import android.util.Log;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.model.OSSException;
import com.aliyun.mbaas.oss.model.TokenGenerator;
import com.aliyun.mbaas.oss.storage.OSSBucket;
import com.aliyun.mbaas.oss.storage.OSSData;
import com.aliyun.mbaas.oss.util.OSSLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.model.common.OssTokenReq;
import net.calvaren.manhealth.utils.DateTimeUtils;
import net.calvaren.manhealth.utils.FileHelper;

/**
 * 本地文件读取服务
 */
public class FileService {
    // 日志 TAG
    public static final String TAG = FileService.class.getName();

    // OSS 存储桶名
    private static final String OSS_BUCKET = "your-oss-bucket";

    // OSS 服务节点
    private static final String OSS_ENDPOINT = "oss-cn-qingdao.aliyuncs.com";

    // 单例实例
    private static FileService instance = new FileService();

    // Json Tools
    protected static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    // --------------------------------------------------------------------------------
    // 临时文件
    // --------------------------------------------------------------------------------

    // 临时文件根地址
    private String tempRootPath;

    // 临时文件缓存, key: [servicetype/remote-file-name], value: full-path-local-file-name
    private HashMap<String, String> localFileCache = new HashMap<String, String>();

    /**
     * 获取单例对象
     * @return
     */
    public static FileService getInstance() {
        return instance;
    }

    /**
     * 服务初始化
     * @return
     */
    public boolean init(Context ctx) {
        Log.d(TAG, "init");
        boolean result = true;

        // OSS 初始化
        initOSS(ctx);

        // On FileHelper failure this returns false, but the OSS setup above has already taken
        // effect, tempRootPath stays unset and the cache stays empty.
        if (!FileHelper.getInstance().init(ctx)) {
            result = false;

        } else {
            // The only place tempRootPath is assigned, and the download path below builds its
            // local directories from it.
            tempRootPath = FileHelper.getInstance().getSdcardMABRootPath() + "/tmp";

            // 将已有的临时文件载入缓存
            for (String svcType : MainService.ALL_SVC_TYPE) {
                String tempPath = tempRootPath + "/" + svcType;
                File fileTemp = new File(tempPath);
                if (fileTemp.exists()) {
                    File[] tempFiles = fileTemp.listFiles();
                    for (File f : tempFiles) {
                        if (f.isFile()) {
                            String fname = f.getName();
                            if (fname != null && fname.length() > 0) {
                                // Strips the timestamp prefix that the download adds, keeping
                                // everything after the first '.'. For example, "stamp.photo.jpg"
                                // becomes "photo.jpg"; a name with no '.' gives indexOf -1, so the
                                // whole name is kept.
                                String srcFileName = fname.substring(fname.indexOf('.') + 1);
                                // The key has the same svcType/name shape that
                                // syncDownloadFromOSS(bucket, svcType, name) looks up, so files
                                // from earlier runs are found again.
                                localFileCache.put(svcType + "/" + srcFileName, f.getAbsolutePath());
                            }
                        }
                    }
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * 获取远程地址
     * @param svcType 服务类型
     * @param remoteFileName 远程文件地址
     * @return
     */
    public String getRemoteUrl(String svcType, String remoteFileName) {
        StringBuilder sbufRemoteUrl = new StringBuilder();
        // Joined with no escaping, so svcType and remoteFileName must already be valid URL path
        // parts; the bucket is always OSS_BUCKET, not a caller's bucket.
        sbufRemoteUrl.append("http://")
                .append(OSS_BUCKET)
                .append(".")
                .append(OSS_ENDPOINT)
                .append("/")
                .append(svcType)
                .append("/")
                .append(remoteFileName);

        return sbufRemoteUrl.toString();
    }

    /**
     * 同步方式上传文件
     * @param bucketName
     * @param data
     * @param filename
     * @param type
     * @return
     */
    public int syncUploadToOSS(String bucketName, byte[] data, String filename, String type) {
        // RET代码
        int result = 0;

        // Each call makes a new bucket handle for the given name, pointed at OSS_ENDPOINT.
        OSSBucket bucketMab = new OSSBucket(bucketName);
        bucketMab.setBucketHostId(OSS_ENDPOINT);

        OSSData ossData = new OSSData(bucketMab, filename);
        try {
            ossData.setData(data, type);
            // The MD5 check is switched on before upload; the method returns 0 when upload returns
            // and -1 on any OSSException.
            ossData.enableUploadCheckMd5sum();
            ossData.upload();

        } catch (OSSException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    /**
     * 同步方式下载文件
     * @param bucketName
     * @param filePath
     * @return
     */
    public byte[] syncDownloadFromOSS(String bucketName, String filePath) {
        byte[] result = null;

        OSSBucket bucketMab = new OSSBucket(bucketName);
        bucketMab.setBucketHostId(OSS_ENDPOINT);

        OSSData ossData = new OSSData(bucketMab, filePath);
        try {
            // Returns null when an OSSException is thrown; the by-name overload treats null as a
            // failed download.
            result = ossData.get();

        } catch (OSSException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 同步方式下载文件
     * @param bucketName 桶名
     * @param svcType 服务类型
     * @param fileName 远程文件名
     * @return 返回远程文件的本地地址
     */
    public String syncDownloadFromOSS(String bucketName, String svcType, String fileName) {
        // 下载的本地文件地址
        String localPath;

        // 首先检查本地缓存中是否存在这个文件
        String remoteFilePath = svcType + "/" + fileName;
        // A hit returns the stored path without checking that the file is still on disk.
        localPath = localFileCache.get(remoteFilePath);
        if (localPath == null || localPath.length() <= 0) {
            // 本地缓存中无此文件
            byte[] data = syncDownloadFromOSS(bucketName, remoteFilePath);
            if (data == null) {
                localPath = null;

            } else {
                // 将下载的文件存入临时路径中
                String localTempDir = tempRootPath + "/" + svcType;
                // The timestamp prefix keeps repeated downloads of one name apart on disk, and
                // init strips it again up to the first '.'.
                String localTempFileName = DateTimeUtils.getFmtYmdhms2OfCurr() + "." + fileName;
                if (!FileHelper.writeFile(data, localTempDir, localTempFileName)) {
                    localPath = null;

                } else {
                    // The cache is updated only after the write succeeds, so a failed write leaves
                    // no entry and the next call downloads again.
                    localFileCache.put(remoteFilePath, localTempDir + "/" + localTempFileName);
                    localPath = localTempDir + "/" + localTempFileName;
                }
            }
        }

        return localPath;
    }

    /**
     * 初始化 OSS 云存储
     */
    private void initOSS(Context ctx) {
        OSSClient.setApplicationContext(ctx);
        // The OSS client asks this generator for a signature; each call makes one blocking request
        // through MHealthApi with MainService's shared apiBaseParam and returns the token string,
        // or null when none is found.
        OSSClient.setGlobalDefaultTokenGenerator(new TokenGenerator() {
            @Override
            public String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders,
                                        String resource) {
                OssTokenReq tokenReq = new OssTokenReq();
                // The request carries id 1, and the token is read back under key 1 of the first
                // reply map.
                tokenReq.setId(1);
                tokenReq.setDate(date);
                tokenReq.setHeaders(ossHeaders);
                tokenReq.setMd5(md5);
                tokenReq.setMethod(httpMethod);
                tokenReq.setResource(resource);
                tokenReq.setType(type);

                List<OssTokenReq> ossData = new ArrayList<OssTokenReq>();
                ossData.add(tokenReq);

                Map<String, Object> data = new HashMap<String, Object>();
                data.put("data", ossData);

                ApiResponseResult responseResult = MHealthApi.generateOSSToken(MainService.getInstance()
                                .apiBaseParam, data);
                if (responseResult != null && responseResult.getResult() == 0 && responseResult.getData() != null
                        && responseResult.getData().containsKey("tokens")) {
                    // Serializing the untyped "tokens" value and parsing it again turns it into a
                    // list of maps with Integer keys.
                    List<Map<Integer, String>> tokenResp = gson.fromJson(gson.toJson(responseResult.getData().get
                            ("tokens")), new TypeToken<List<Map<Integer, String>>>() {}.getType());
                    if (tokenResp != null && tokenResp.size() > 0) {
                        Map<Integer, String> tokenResult = tokenResp.get(0);
                        if (tokenResult != null && tokenResult.containsKey(1)) {
                            return tokenResult.get(1);
                        }
                    }
                }

                // Reached when the result is not 0, data or "tokens" is missing, the list is empty
                // or key 1 is absent.
                return null;
            }
        });
        // Sets the default host for requests that do not set their own; the bucket methods above
        // set the same host on each bucket.
        OSSClient.setGlobalDefaultHostId(OSS_ENDPOINT);
        OSSLog.enableLog(true);
    }
}
