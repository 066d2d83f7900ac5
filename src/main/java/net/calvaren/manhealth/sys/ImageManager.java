/*
 * Caches local avatar file paths by user id in a static map and fills the cache in the background.
 * getAvatarPath returns a cached path, or returns null and asks MainService to download the remote
 * image, tagging the request with TAG and the uid as extra. When the download completes, refresh
 * stores the local path through addAvatar and broadcasts UPD_AVATAR with the user id so screens
 * can ask again. init registers this object with MainService under the same TAG, and destroy
 * removes it. Static helpers start the gallery, the picker and the camera with request codes for
 * the caller's onActivityResult.
 */
package net.calvaren.manhealth.sys;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.calvaren.manhealth.service.EventType;
import net.calvaren.manhealth.service.ITaskCallback;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;

public class ImageManager implements ITaskCallback {
    /**
     * Also the key for the MainService registration and the caller tag on download requests.
     */
    public static final String TAG = ImageManager.class.getName();

    // 图片打开相关定义
    public static final int REQ_CODE_IMAGE = 0; // 选择本地图片
    public static final int REQ_CODE_CAMERA = 1; // 打开相机
    public static final int REQ_CODE_CROP = 2; // 剪切图片

    // 本地文件缓存
    public static Map<Integer, String> avatarFilePathCache = new HashMap<Integer, String>();

    // 单件实现
    private static ImageManager instance = new ImageManager();

    private Context context;

    public static ImageManager getInstance() {
        return instance;
    }

    public boolean init(Context context) {
        this.context = context;
        MainService.getInstance().regServiceCallbackComponent(TAG, this);
        return true;
    }

    public void destroy() {
        MainService.getInstance().unregServiceCallbackComponent(TAG);
    }

    // 获取图片本地缓存地址，有该用户头像缓存的情况
    public static String getAvatarPath(int uid, String remoteAvatarPath) {
        // A uid of zero or less returns null and starts no download. Each call that finds no entry
        // starts another download, so two calls for uid 7 before the first finishes request the
        // image twice.
        String avatarFilePath;

        // 验证用户ID的有效性
        if (uid <= 0) {
            return null;
        }

        avatarFilePath = avatarFilePathCache.get(uid);

        // 缓存中存在未必文件就存在啊，怎么办啊这里？？？
        if (avatarFilePath == null || avatarFilePath.length() == 0) {

            // 无缓存，头像下载，此过程异步执行
            if (remoteAvatarPath != null && remoteAvatarPath.length() > 0) {
                // The uid goes out as a decimal string, e.g. "7", which refresh turns back into an
                // int.
                MainService.getInstance().asyncDownImage(TAG, "a",
                        remoteAvatarPath, String.valueOf(uid));
            }
            // An empty cached string is reported as null, like a missing one.
            avatarFilePath = null;
        }

        return avatarFilePath;
    }

    // 增加用户ID与图片本地地址的缓存
    public static boolean addAvatar(int uid, String localPath) {
        if (uid <= 0 || localPath == null || localPath.length() == 0) {
            Log.i(TAG, "addAvatar - invalid param, has null param!");
            return false;
        }

        avatarFilePathCache.put(uid, localPath);
        return true;
    }

    // 从相册中打开图片
    public static void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQ_CODE_IMAGE);
    }

    // 打开图片选择界面
    public static void openImage(Activity activity) {
        // Narrows the pick to external media-store images; results share REQ_CODE_IMAGE with
        // openGallery.
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQ_CODE_IMAGE);
    }

    // 从相机中打开图片
    public static void openCamera(Activity activity, File fileName) {
        // The camera writes the picture to the given file through EXTRA_OUTPUT; if no app handles
        // the action, only a warning is logged and no result arrives.
        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
        try {
            Uri imageUri = Uri.fromFile(fileName);
            i.putExtra("orientation", 0);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            activity.startActivityForResult(i, REQ_CODE_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "can not open camera - " + e.getMessage());
        }

    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {

        boolean res = false;

        // Only ASYNC_DOWNLOAD_IMAGE is handled; true means the event was sent, and false covers
        // any other task or incomplete params.
        switch (taskTypeId) {
            // 下载图片完成
            case TaskType.ASYNC_DOWNLOAD_IMAGE: {

                if (params == null) {
                    Log.w(TAG, "can not get params");
                    break;
                }

                // Only the presence of ret is checked, not its value.
                if (params.containsKey("ret") == false) {
                    Log.w(TAG, "can not receive response!!!");
                    break;
                }

                if (params.containsKey("local_path") == false
                        || params.containsKey("extra") == false) {
                    Log.w(TAG, "response lack local_path or extra!!!");
                    break;
                }

                // 添加图片地址的本地缓存
                String localPath = (String) params
                        .get("local_path");
                // A non-numeric extra throws NumberFormatException here; a uid of 0 or less is
                // refused by addAvatar, but the event is still broadcast.
                int uid = Integer.valueOf((String) params
                        .get("extra"));
                addAvatar(uid, localPath);

                // 组织参数，通知相关的UI进行刷新
                Map<String, Object> eventParams = new HashMap<String, Object>();
                eventParams.put("user_id", uid);
                MainService.getInstance().broadEvent(
                        EventType.UPD_AVATAR, eventParams);

                res = true;

                break;
            }

            default:
                break;
        }

        return res;
    }

}
