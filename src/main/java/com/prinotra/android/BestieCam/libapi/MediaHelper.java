/*
 * Saves, finds, decodes and deletes gallery images, plus small file and folder utilities. init
 * must run first: it stores the Context and album folder name in static fields and picks
 * contentUri, which the display-name queries, saveImageGallery and deleteImageGallery all read. On
 * API 29 and above, images go through MediaStore under DCIM/folderName. Below API 29 they are
 * plain files in the public DCIM folder, and refreshGallery has the media scanner index them. Most
 * methods catch exceptions, pass them to AppUtil.handleException and return null, false, an empty
 * value or an error string.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaHelper 
{
	public static String TAG = "MediaHelper";
	/**
	 * Set by init and used by most gallery methods. Calling them before init throws inside their
	 * try blocks, and the exception goes to AppUtil.handleException.
	 */
	public static Context context;
	public static String dataPath = "";
	/**
	 * Album folder under DCIM, used by both the save path and the delete path.
	 */
	public static String folderName;
	/**
	 * Images collection chosen by init; it stays null until init runs.
	 */
	public static Uri contentUri;
	
	//////////////////////////////////////////////
	// helper methods
	
	public static void init(Context ctx, String appName, String dataDir)
	{
		context = ctx;
		dataPath = dataDir;
		folderName = appName;
		
		try
		{
			// API 29 and above use the primary external volume's collection; older versions use
			// the legacy EXTERNAL_CONTENT_URI.
			contentUri = isApi29Gallery()? 
				MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	public static void createFolder(String folderName)
	{
		File folder = new File(folderName);
		if (!folder.exists()) folder.mkdirs();
	}
	
	public static void createNoMedia(String folderName)
	{
		try
		{
			File folder = new File(folderName);
			if (!folder.exists()) folder.mkdirs();
	
			// The .nomedia marker makes the media scanner skip this folder. An existing marker is
			// left as it is.
			File nm = new File(folderName + "/.nomedia");
			if (!nm.exists())
			{
				nm.createNewFile();
			}
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	public static Bitmap getImageGallery(String filename)
	{
		Bitmap result = null;
		try
		{
			String[] projection = {MediaStore.Images.ImageColumns._ID  };
			Uri imgUri = null;
			ContentResolver cr = context.getContentResolver();
			
			// The image is matched by display name only, so when names are duplicated, the first
			// row the provider returns wins.
			Cursor cursor = cr.query(
				contentUri,
				projection,
				MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ?",
				new String[] { filename },
				null
			);
	
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				long imageID = cursor.getLong(0);
				imgUri = ContentUris.withAppendedId(contentUri, imageID);
			}
			if (cursor != null) cursor.close();
	
			if (imgUri != null)
			{
				// Decodes with ImageDecoder on API 28 and above, and with MediaStore getBitmap
				// otherwise. The result stays null when no row matched.
				result = (Build.VERSION.SDK_INT >= 28) ?
					ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, imgUri)) :
					MediaStore.Images.Media.getBitmap(cr, imgUri);
			}
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
			
		return result;
	}
	
	public static Bitmap getImageGallery(Uri imgUri)
	{
		Bitmap result = null;
		try
		{
			ContentResolver cr = context.getContentResolver();
			
			result = (Build.VERSION.SDK_INT >= 28) ?
				ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, imgUri)) :
				MediaStore.Images.Media.getBitmap(cr, imgUri);
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
			
		return result;
	}
	
	public static boolean copyFile(String fromFile, String toFile)
	{
		File localFrom = new File(fromFile);
		File localTo = new File(toFile);
		
		// Copies in 1 KB chunks until read returns -1 at end of stream. Any exception returns
		// false, and the destination may already hold part of the data.
		try (InputStream is = new FileInputStream(localFrom);
			OutputStream os = new FileOutputStream(localTo)) {

			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, length);
			}

			is.close();
			os.close();
		} 
		catch (Exception e)
		{
			AppUtil.handleException(e);
			return false;
		}
		return true;
	}
	
	public static List<String> getSortedListFiles(String filePath)
	{
		List<String> result = new ArrayList<String>();
		File dir = new File(filePath);
		File[] filelist = dir.listFiles();
		// listFiles returns null for a missing path or a non-directory, which gives an empty list.
		if (filelist == null) return result;
		for (int i = 0; i < filelist.length; i++)
		{
			String filename = filelist[i].getName();
			// Names starting with a dot, such as .nomedia, are left out.
			if (filename.startsWith(".")) continue;
			if (filename.startsWith("..")) continue;
			result.add(filename);
		}
		
		// Sorts by plain case-sensitive lexicographic order, so "B.jpg" comes before "a.jpg" and
		// "10" before "9".
		Collections.sort(result, new Comparator<String>() {
			public int compare(String s1, String s2)
			{
				return s1.compareTo(s2);
			}
		});
	
		return result;
	}
	
	public static String readFile(String file)
	{
		String result = "";
		try
		{
			File f = new File(file);
			// Reads into a buffer sized to the file length and decodes it with the platform
			// default charset. On any exception the result stays an empty string.
			byte[] buffer = new byte[(int) f.length()];
			FileInputStream fs = new FileInputStream(f); 
			fs.read(buffer);
			String s = new String(buffer);
			fs.close();
			result = s;
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
		return result;
	}
	
	public static void refreshGallery(String filePath)
	{
		try
		{
			// Does nothing on API 29 and above, where saves go through MediaStore inserts.
			if (isApi29Gallery()) return;
			
	        File file = new File(filePath);
	        // An existing file is scanned so it appears in the gallery. For a missing file, its
	        // row is removed by matching the _data path column.
	        if (file.exists())
	        {
	            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
	        }
	        else
	        {
	            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	            context.getContentResolver().delete(uri, "_data=?", new String[] { file.getPath() });
	        }
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
		
    }
	
	//////////////////////////////////////////////
	// helper methods
	
	public static void createFolders(String path, String[] listFolder)
	{
        Log.d(TAG, "## createFolders...");
        try
        {
        	if (listFolder != null && listFolder.length > 0)
        	{
				File folder;
        		for (int i = 0; i < listFolder.length; i++)
        		{
        			// path is concatenated directly, so it must end with a separator; e.g.
        			// "/sdcard/app/" and "thumbs" give "/sdcard/app/thumbs". The .nomedia marker
        			// below follows the same rule.
        			folder = new File(path + listFolder[i]);
					if (!folder.exists())
					{
						folder.mkdirs();
					}
        		}
        	}
			
			//create .nomedia file
			File nomediaFile = new File(path + ".nomedia");
			// createNewFile leaves an existing marker untouched. The marker is created even when
			// listFolder is null or empty.
			nomediaFile.createNewFile();
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }
    }
	
	public static boolean deleteFolder(String path)
	{
		try
		{
			File mainDir = new File(path);
			
			// Only direct children are deleted, and the results of the delete calls are not
			// checked. A child that is a non-empty folder stays, and then so does mainDir, but
			// true is returned whenever nothing throws.
			if (mainDir.isDirectory())
			{
				String[] children = mainDir.list();
				for (int i = 0; i < children.length; i++)
				{
					new File(mainDir, children[i]).delete();
				}
			}
			mainDir.delete();
			return true;
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
		return false;
	}
	
	//////////////////////////////////////////
	// MediaStore helper
	
	public static boolean isApi29Gallery()
	{
		// True on API 29 and above.
		boolean result = (Build.VERSION.SDK_INT >= 29);
		Log.d(TAG, "## isNewAPIGallery = " + result);
		return result;
	}
	
	public static String getFileNameGallery(Uri uri)
	{
		String result = null;
		try
		{
			String scheme = uri.getScheme();
			// A file URI takes its name from the last path segment, and a content URI queries
			// DISPLAY_NAME. Any other scheme returns null. A null scheme throws here, which also
			// ends in null.
			if (scheme.equals("file"))
			{
				result = uri.getLastPathSegment();
			}
			else if (scheme.equals("content"))
			{
				String[] projection = { MediaStore.Images.ImageColumns.DISPLAY_NAME };
				Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
				try
				{
					if (cursor != null && cursor.getCount() != 0)
					{
						int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
						cursor.moveToFirst();
						result = cursor.getString(columnIndex);
					}
				}
				finally
				{
					if (cursor != null) cursor.close();
				}
			}
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
		return result;
	}
	
	public static Uri getImageUriGallery(String filename)
	{
		Uri result = null;
		try
		{
			String[] projection = {MediaStore.Images.ImageColumns._ID  };
			ContentResolver cr = context.getContentResolver();
			
			// Runs the same display-name lookup as getImageGallery(String), but returns the
			// content URI instead of decoding the image.
			Cursor cursor = cr.query(contentUri, projection,
				MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ?",
				new String[] { filename },
				null);
	
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				long imageID = cursor.getLong(0);
				result = ContentUris.withAppendedId(contentUri, imageID);
			}
			if (cursor != null) cursor.close();
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
			
		return result;
	}
	
	@SuppressWarnings("deprecation")
	public static boolean isExistContentUri(Context context, File imgFile)
	{
		boolean result = false;
		try
		{
			String filePath = imgFile.getAbsolutePath();
			
			String[] projection = {MediaStore.Images.ImageColumns._ID};
			// Matches the absolute file path against the DATA column of the legacy collection.
			String selection = MediaStore.Images.ImageColumns.DATA +"=? ";
			String[] selectionArgs = {filePath};
	
			Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null
			);
	
			if (cursor != null && cursor.moveToFirst())
			{
				result = true;
			}
			if (cursor != null) cursor.close();
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	public static Uri getImageContentUri(File imgFile)
	{
		Uri result = null;
		try
		{
			String filePath = imgFile.getAbsolutePath();
			
			String[] projection = {MediaStore.Images.ImageColumns._ID};
			String selection = MediaStore.Images.ImageColumns.DATA +"=? ";
			String[] selectionArgs = {filePath};
	
			Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null
			);
	
			if (cursor != null && cursor.moveToFirst())
			{
				int id_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				if (id_index >= 0)
				{
					// Builds the URI from the legacy collection plus the row id.
					result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + cursor.getInt(id_index));
				}
			}
			else if (imgFile.exists())
			{
				// When no row exists but the file does, a new row is inserted holding only the
				// path, and the insert's URI is returned.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (cursor != null) cursor.close();
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
		return result;
	}
	
	public static boolean deleteImageGallery(String filename, Uri uri)
	{
		Log.d(TAG, "## deleteImageGallery... " + filename);
		
		int result = 0;
		try
		{
			// On API 29 and above, the row is deleted through the resolver: by uri when one is
			// given, otherwise by display name, which can remove several rows that share the name.
			// result is the number of rows removed.
			if (isApi29Gallery())
			{
	        	ContentResolver cr = context.getContentResolver();
	        	if (uri != null)
	        	{
	        		result = cr.delete(uri, null, null);
	        	}
	        	else
	        	{
	        		result = cr.delete(contentUri,
	        				MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
	        				new String[] { filename });
	        	}
			}
			else
			{
	            // Below API 29, the file is deleted from DCIM/folderName and the gallery
	            // refreshed. result is set to 1 even when the file was absent, so this branch
	            // returns true unless something throws.
	            String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + folderName;
	            String filePath = folderPath + "/" + filename;
	            
	            File f = new File(filePath);
				if (f.exists())
				{
	                f.delete();
				}
				MediaHelper.refreshGallery(filePath);
				result = 1;
			}
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
		
		return (result > 0);
	}
	
	public static String saveImageGallery(Bitmap bitmap, String filename, int quality)
	{
		Log.d(TAG, "## saveImageGallery... " + filename);
		
		String result;
        try
        {
        	// The format follows the extension, ignoring case: .png and .webp select those
        	// formats, and anything else gets JPEG. For PNG, a lossless format, compress ignores
        	// quality.
        	Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        	if (filename.toLowerCase().endsWith(".png"))
        	{
        		format = Bitmap.CompressFormat.PNG;
        	}
        	else if (filename.toLowerCase().endsWith(".webp"))
        	{
        		format = Bitmap.CompressFormat.WEBP;
        	}
        	
        	if (isApi29Gallery())
        	{
	            ContentResolver cr = context.getContentResolver();
	
	            ContentValues cv = new ContentValues();
	            cv.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
	            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + folderName);
	            // IS_PENDING hides the row from other apps while the bytes are written. The update
	            // after a successful write clears it.
	            cv.put(MediaStore.Images.Media.IS_PENDING, true);
	
	            Uri saveImageUri = cr.insert(contentUri, cv);
	
	            if (saveImageUri == null)
	            {
	            	result = "";
	            }
	            else
	            {
					try (OutputStream saveStream = cr.openOutputStream(saveImageUri))
					{
						bitmap.compress(format, quality, saveStream);
						saveStream.flush();
						saveStream.close();
					}
					catch (Exception e)
					{
						// A failed write deletes the half-created row and rethrows, so the outer
						// catch returns the "Error! " string.
						cr.delete(saveImageUri, null, null);
						throw e;
					}
	
					cv.put(MediaStore.Images.Media.IS_PENDING, false);
	
					cr.update(saveImageUri, cv, null, null);
					
					// The result is "Image added! ..." on success, an empty string when insert
					// returns null, or "Error! " plus the message. Callers can tell success only
					// from this text.
					result = "Image added! uri = " + saveImageUri.toString();
	            }
        	}
        	else
        	{
	            String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + folderName;
	            File dir = new File(folderPath);
				if (!dir.exists())
				{
	                // mkdir creates only the last level of the path.
	                dir.mkdir();
				}
	
				String filePath = folderPath + "/" + filename;
				try (FileOutputStream fout = new FileOutputStream(filePath))
				{
					bitmap.compress(format, quality, fout);
					fout.flush();
					fout.close();
				}
				
				MediaHelper.refreshGallery(filePath);
				
				result = "Image added! file = " + filePath;
        	}
        }
        catch (Exception e)
        {
        	AppUtil.handleException(e);
        	result = "Error! " + e.getMessage();
        }
        
        Log.d(TAG, "## Save status: " + result);
        return result;
    }

	public static void downloadFileMgr(String strUrl, String filename)
	{
		try
		{
			// download the file
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(strUrl));
			// The file goes to the public Downloads folder. The system DownloadManager does the
			// work after enqueue, so this method returns before the download finishes.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
			request.allowScanningByMediaScanner();
			
			// show a notification while downloading and after completion
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			
			// get download service and enqueue file
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
	}
	
	@SuppressWarnings("deprecation")
	public static List<String> getGalleryFiles()
	{
		List<String> imgList = new ArrayList<String>();
		
		try
		{
			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			final String orderBy = MediaStore.Images.Media._ID;
			// managedQuery needs context to be an Activity. Otherwise the cast throws, and an
			// empty list is returned.
			Cursor cursor = ((Activity) context).managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
			
			if (cursor != null && cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					if (path.endsWith(".")) continue;
					if (path.endsWith("..")) continue;
					
					imgList.add(path);
				}
			}
			
			// Rows arrive in ascending _ID order, so reversing the list puts the highest _ID
			// first.
			Collections.reverse(imgList);
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
		
		return imgList;
	}
	
	public static boolean isImageFile(String filename)
	{
		try
		{
			String[] filters = { ".jpg", ".png", ".gif" };
			
			// Ignores case and surrounding spaces, so " Photo.JPG " matches. .jpeg and .webp do
			// not match.
			filename = filename.toLowerCase().trim();
			for (int i = filters.length - 1; i >= 0; i--)
			{
				if (filename.endsWith(filters[i])) return true;
			}
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
		
		return false;
	}
}
