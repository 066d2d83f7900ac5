/*
 * Holds the external-storage paths of one shared instance and offers static helpers for file work.
 * getInstance creates that instance on first use. init fills its two root paths, and the getters
 * return null until init has run with mounted storage. The static helpers do not touch the
 * instance: they split paths, create directories, copy, move, delete and write files,
 * Base64-encode a file, name timestamped media files under the public Pictures folder, and look up
 * a picked image's path through the content resolver.
 */
package net.calvaren.manhealth.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHelper {
    private static String TAG = FileHelper.class.getName();

    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static FileHelper instance = null;
	
	private String sdcardRootDir = null;
	/**
	 * Root plus "/mab", so a root of /sdcard gives /sdcard/mab.
	 */
	private String sdcardMABRootPath = null;
	
	/**
	 * Type codes for getOutputMediaFile; any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	public static FileHelper getInstance() {
		if (instance == null) {
			instance = new FileHelper();
		}		
		return instance;
	}
	
	/**
	 * The paths are set only when storage reports MEDIA_MOUNTED. Otherwise the method returns true
	 * and both paths stay null. It returns false only when there is no root or the mab folder
	 * cannot be created.
	 */
	public boolean init(Context context) {
		boolean bRet = false;
		
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File sdcardRoot = Environment.getExternalStorageDirectory();
			if (sdcardRoot == null) {
				Log.e(TAG, "there is no sdcard!");
				return bRet;
			}
			
			sdcardRootDir = sdcardRoot.getAbsolutePath();
			sdcardMABRootPath = sdcardRootDir + "/mab";
			
			// create root path
			File mabDir = new File(sdcardMABRootPath);
			if (!mabDir.exists()) {
				// mkdir creates a single level, which is enough because the storage root already
				// exists.
				if (!mabDir.mkdir()) {
					Log.e(TAG, "create examplecorp root dir failed - " + sdcardMABRootPath);
					return bRet;
				}
			}
		} 
		
		bRet = true;
		
		return bRet;
	}
	
	/**
	 * Null or empty input gives false. An existing path gives true even if it is a plain file.
	 * mkdirs also creates any missing parents.
	 */
	public static boolean mkdir(String absPath) {
		boolean bRet = false;
		
		if (null == absPath || 0 == absPath.length()) {
			return bRet;
		}
		
		File dir = new File(absPath);
		if (!dir.exists()) {			
			if (!dir.mkdirs()) {
				Log.e(TAG, "can not create path " + absPath);
				return bRet;
			}
		}
		
		bRet = true;
		
		return bRet;
	}

	public String getSdcardRootDir() {
		return sdcardRootDir;
	}

	public String getSdcardMABRootPath() {
		return sdcardMABRootPath;
	}

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile(int type){
        // This is the public Pictures folder's own "mab" folder, not the root path that init
        // computes.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
               Environment.DIRECTORY_PICTURES), "mab");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("medical", "failed to create [mab] directory!");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }
    
    /**
     * The file path in the DATA column of a picked image's content Uri; null without a cursor, a
     * row or a path in that column.
     */
    public static String getPickedImagePath(Context context, Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        String picturePath = null;
        if (cursor != null) {
            // getColumnIndex gives -1 when the result has no DATA column, and the check below then
            // leaves the path null.
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            if (cursor.moveToFirst() && columnIndex >= 0) {
                picturePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return picturePath;
    }

    /**
     * The text after the last '/'. For example, "/a/b.jpg" gives "b.jpg". Input with no '/' or
     * ending in '/' (such as "/a/") gives null.
     */
    public static String getFileName(String absFilename) {
    	String fileName = null;
    	
    	if (null == absFilename) {
    		return fileName;
    	}
    	
    	int lastPos = absFilename.lastIndexOf('/');
    	if (lastPos > -1 && lastPos < absFilename.length() - 1) {
    		fileName = absFilename.substring(lastPos + 1);
    	}
    	
    	return fileName;
    }
    
    /**
     * Everything up to and including the last '/'. For example, "/a/b.jpg" gives "/a/". It returns
     * null in the same cases as getFileName.
     */
    public static String getFileDir(String absFilename) {
    	String filePath = null;
    	
    	if (null == absFilename) {
    		return filePath;
    	}
    	
    	int lastPos = absFilename.lastIndexOf('/');
    	if (lastPos > -1 && lastPos < absFilename.length() - 1) {
    		filePath = absFilename.substring(0, lastPos + 1);
    	}
    	
    	return filePath;
    }
    
    /**
     * The buffer is sized from the file length and filled by one read call. Flag 0 is
     * Base64.DEFAULT, which inserts line breaks into the output. A missing or unreadable file
     * gives null.
     */
    public static String getBase64StrOfFile(String absFileName) {
    	String strRet = null;
    	File fIn = new File(absFileName);
    	try (FileInputStream is = new FileInputStream(fIn)) {
			byte[] buf = new byte[(int) fIn.length()];
			is.read(buf);
			strRet = Base64.encodeToString(buf, 0);
		} catch (FileNotFoundException e) {
			Log.w(TAG, "not found file [" + absFileName + "] - " + e.getMessage());
		} catch (IOException e) {
			Log.w(TAG, "read from file [" + absFileName + "] exception - " + e.getMessage());
		}
    	
    	if (null == strRet) {
    		return strRet;
    	}
    	// Only the encoded length is logged, not the content.
    	Log.v(TAG, "getBase64StrOfFile - " + absFileName + " | b64: " + strRet.length());

    	return strRet;
    }
    
    /**
     * Takes the text after the last '.'. For example, "a.tar.gz" gives "gz", while "name." and
     * "name" give null.
     */
    public static String getExtensionName(String srcFileName) {
		String extName = null;
		
		if (null == srcFileName || 0 == srcFileName.length()) {
			return extName;
		}
		
		int iPos = srcFileName.lastIndexOf('.');
		if (iPos > -1 && iPos < (srcFileName.length() - 1)) {
			extName = srcFileName.substring(iPos + 1);
		}
		
		return extName;
	}
    
    /**
     * The destination must contain a '/' that is not its last character. Missing parent folders
     * are created and an existing destination is overwritten. Any stream failure gives false.
     */
    public static boolean copyFile(String absSourceFile, String absDestFile) {
    	boolean bRet = false;
    	
    	if (null == absSourceFile || null == absDestFile) {
    		return bRet;
    	}
    	
    	File fileSrc = new File(absSourceFile);
    	if (!fileSrc.exists()) {
    		Log.w(TAG, "not exists source file - " + absSourceFile);
    		return bRet;
    	}
    	
    	int iPos = absDestFile.lastIndexOf('/');
    	if (!(iPos > -1 && iPos < absDestFile.length() - 1)) {
    		Log.w(TAG, "invalid destFile - " + absDestFile);
    		return bRet;
    	}
    	// The folder part has no trailing slash, so "/a/b.txt" gives "/a".
    	String strPath = absDestFile.substring(0, iPos);
    	
    	File dirDest = new File(strPath);
    	if (!dirDest.exists() && !dirDest.mkdirs()) {
    		Log.w(TAG, "make dir failed - " + strPath);
    		return bRet;
    	}
    	
    	try (InputStream srcStream = new FileInputStream(fileSrc);
				FileOutputStream destStream = new FileOutputStream(absDestFile)) {
			
			// Copies in 1 KB chunks, writing only the bytes each read returned.
			byte[] buf = new byte[1024];
			int byteRead = 0;
			while ((byteRead = srcStream.read(buf)) != -1) {
				destStream.write(buf, 0, byteRead);
			}
		} catch (FileNotFoundException e) {
			Log.w(TAG, "not found - " + e.getMessage());
			return bRet;
		} catch (IOException e) {
			return bRet;
		}
    	
    	bRet = true;
    	
    	return bRet;
    }
    
    /**
     * Uses the same destination checks and folder creation as copyFile, then returns whatever
     * renameTo reports.
     */
    public static boolean moveFile(String absSourceFile, String absDestFile) {
    	boolean bRet = false;
    	
    	if (null == absSourceFile || null == absDestFile) {
    		return bRet;
    	}
    	
    	File fileSrc = new File(absSourceFile);
    	if (!fileSrc.exists()) {
    		Log.w(TAG, "not exists source file - " + absSourceFile);
    		return bRet;
    	}
    	
    	int iPos = absDestFile.lastIndexOf('/');
    	if (!(iPos > -1 && iPos < absDestFile.length() - 1)) {
    		Log.w(TAG, "invalid destFile - " + absDestFile);
    		return bRet;
    	}
    	String destDir = absDestFile.substring(0, iPos);
    	String destFile = absDestFile.substring(iPos + 1);
    	
    	File dirDest = new File(destDir);
    	if (!dirDest.exists() && !dirDest.mkdirs()) {
    		Log.w(TAG, "make dir failed - " + destDir);
    		return bRet;
    	}
    	
    	return fileSrc.renameTo(new File(dirDest, destFile));
    }
    
    /**
     * Returns true whenever the file existed, whatever delete itself reports.
     */
    public static boolean deleteFile(String absFileName) {
    	boolean bRet = false;
    	
    	File file = new File(absFileName);
    	if (file.exists()) {
    		file.delete();
    		bRet = true;
    	}
    	
		return bRet;
    }
    
    /**
     * fileNameSuffix is used as the whole file name, joined to filePath with "/", and an existing
     * file is overwritten. The folder is created first through mkdir.
     */
    public static boolean writeFile(byte[] bytes, String filePath, String fileNameSuffix) {
    	boolean bRet = false;
    	
    	if (null == bytes || null == filePath || null == fileNameSuffix) {
    		return bRet;
    	}
    	
    	if (!mkdir(filePath)) {
    		return bRet;
    	}
    	
    	FileOutputStream fileOutputStream = null;  
    	try {  
    		fileOutputStream = new FileOutputStream(filePath + "/" + fileNameSuffix);  
    		fileOutputStream.write(bytes);  
    	} catch (FileNotFoundException e) {  
    		e.printStackTrace();  
    		return bRet;
    	} catch (IOException e) {  
    		e.printStackTrace();  
    		return bRet;
    	} finally {  
    		if (fileOutputStream != null) {  
    			try {  
    				fileOutputStream.close();  
    			}catch (IOException e) {  
    				e.printStackTrace(); 
    				// A failed close also makes the method return false, even when the write
    				// succeeded.
    				return bRet;
    			}
    		}
    	}
    	
    	bRet = true;
    	
    	return bRet;
	}

}
