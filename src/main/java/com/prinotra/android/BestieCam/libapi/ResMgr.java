/*
 * Serves files packed into one raw resource whose header lists entries by folder, name, size and
 * offset. These come back as bitmaps, byte arrays, copied files or the extracted contents of a zip
 * entry. loadHeader must run first: it stores the context and resource id in static fields and
 * fills the static entry list that every lookup scans linearly. Each read then reopens the raw
 * resource and skips forward to the entry's offset. Listing methods append to a caller's list and
 * skip names it already holds.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResMgr
{
	/**
	 * One row of the pack's table of contents. offset is an absolute byte position from the start
	 * of the raw resource, since readers skip that many bytes from a freshly opened stream.
	 */
	static class ResourceEntry
	{
		public String folder;
		public String name;
		public int size;		// total bytes of entry.
		public int offset;		// begin position.

		/**
		 * Each row is 72 bytes: a 32-byte folder, a 32-byte name, then little-endian size and
		 * offset. The string fields are decoded as UTF-8 and stripped of NUL padding, so "frames"
		 * followed by 26 zero bytes becomes "frames".
		 */
		public void readHeader(InputStream is)
		{
			try
			{
				byte[] buf = new byte[128];

				is.read(buf, 0, 32);
				folder = new String(buf, 0, 32, "UTF-8").replace("\0", "");
				is.read(buf, 0, 32);
				name = new String(buf, 0, 32, "UTF-8").replace("\0", "");

				is.read(buf, 0, 4);
				size = bytes2Int(buf, 0);
				is.read(buf, 0, 4);
				offset = bytes2Int(buf, 0);
			}
			catch (IOException e)
			{
				AppUtil.handleException(e);
			}
		}
	};

	/**
	 * Raw list of ResourceEntry in table order. Lookups scan it front to back and stop at the
	 * first match, so a duplicate key resolves to the earlier row.
	 */
	private final static List entries = new ArrayList();
	private static Context context;
	private static int resourceId;

	/**
	 * Must run before any other method. It sets the context and resource id that later reads
	 * reopen, and it clears the list so a second call replaces the table rather than appending to
	 * it. The count is read as the first four bytes of the resource.
	 */
	public static void loadHeader(Context a_context, int a_resourceId)
	{
		Log.d("ResMgr", "# ResMgr loadHeader... ");
		context = a_context;
		resourceId = a_resourceId;
		entries.clear();

		try
		{
			InputStream is = context.getResources().openRawResource(resourceId);
			byte[] buf = new byte[12];

			/// Read total header count.
			is.read(buf, 0, 4);
			int entryCount = bytes2Int(buf, 0);

			/// Read entry table.
			for (int i=0; i<entryCount; i++)
			{
				ResourceEntry entry = new ResourceEntry();
				entry.readHeader(is);
				entries.add(entry);
			}

			is.close();
		}
		catch (IOException e)
		{
			AppUtil.handleException(e);
		}
	}

	/**
	 * Little-endian: bytes 0x2C 0x01 0x00 0x00 give 0x12C, which is 300. A set top bit in the
	 * fourth byte yields a negative int.
	 */
	public static int bytes2Int(byte[] b, int offset)	// bytes to integer, little endian.
	{
		int value;
		value = ((b[offset] & 0xFF)
			| ((b[offset+1] & 0xFF)<<8)
			| ((b[offset+2] & 0xFF)<<16)
			| ((b[offset+3] & 0xFF)<<24));

		return value;
	}

	public static boolean isExists(String path)
	{
		try
		{
			int i;
			for (i=0; i<entries.size(); i++)
			{
				ResourceEntry entry = (ResourceEntry)entries.get(i);
				// Paths are matched exactly and case-sensitively as folder + "/" + name, for
				// example "stickers/a.png".
				String key = entry.folder + "/" + entry.name;
				if (path.equals(key))
					return true;
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return false;
	}

	public static int getNumFiles(String folder)
	{
		int i, count = 0;
		try
		{
			for (i=0; i<entries.size(); i++)
			{
				ResourceEntry entry = (ResourceEntry)entries.get(i);
				if (entry.folder.equals(folder))
					count++;
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return count;
	}

	public static List<String> getListFiles(String folder)
	{
		List<String> list = new ArrayList<String>();

		try
		{
			int i;
			for (i=0; i<entries.size(); i++)
			{
				ResourceEntry entry = (ResourceEntry)entries.get(i);
				if (entry.folder.equals(folder))
					list.add(entry.name);
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return list;
	}

	/**
	 * Matches the name alone, so when the same file name appears in two folders, the first row in
	 * table order is decoded.
	 */
	public static Bitmap getBitmapFile(String fileName)
	{
		try
		{
			int i;
			ResourceEntry entry = null;
			// The loop leaves entry on the last row even when nothing matched, so the index test
			// after the loop is what marks a miss.
			for (i=0; i<entries.size(); i++)
			{
				entry = (ResourceEntry)entries.get(i);
				if (entry.name.equals(fileName))
					break;
			}
			// no matching entry
			if (i >= entries.size())
				entry = null;
			if (entry != null)
				return getBitmap(entry.offset, entry.size, null);
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return null;
	}

	public static Bitmap getBitmapPath(String folder, String fileName)
	{
		try
		{
			int i;
			ResourceEntry entry = null;
			for (i=0; i<entries.size(); i++)
			{
				entry = (ResourceEntry)entries.get(i);
				if (entry.folder.equals(folder) && entry.name.equals(fileName))
					break;
			}
			if (i >= entries.size())
				entry = null;
			if (entry != null)
				return getBitmap(entry.offset, entry.size, null);
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return null;
	}

	/**
	 * Uses the same full-path lookup but decodes with inSampleSize: a factor of 2 halves width and
	 * height, giving a quarter of the pixels. inMutable lets callers draw on the returned bitmap.
	 */
	public static Bitmap getBitmapPath(String folder_file, int decimationFactor)
	{
		try
		{
			int i;
			ResourceEntry entry = null;
			for (i=0; i<entries.size(); i++)
			{
				entry = (ResourceEntry)entries.get(i);
				String key = entry.folder + "/" + entry.name;
				if (folder_file.equals(key))
					break;
			}
			if (i >= entries.size())
				entry = null;
			if (entry != null)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = decimationFactor;
				options.inMutable = true;

				return getBitmap(entry.offset, entry.size, options);
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return null;
	}

	/**
	 * Splits at the last '/', so "a/b/c.png" gives folder "a/b" and name "c.png"; a path without
	 * '/' returns null. The folder is matched as a prefix, so "frames/x.png" also finds x.png
	 * under a folder named "frames_hd".
	 */
	public static Bitmap getBitmapPathEx(String folder_file, int decimationFactor)
	{
		try
		{
			int i;
			int pos = folder_file.lastIndexOf('/');
			if (pos < 0)
				return null;

			String folder = folder_file.substring(0, pos);
			String name = folder_file.substring(pos+1);

			ResourceEntry entry = null;
			for (i=0; i<entries.size(); i++)
			{
				entry = (ResourceEntry)entries.get(i);
				if (entry.folder.startsWith(folder) && name.equals(entry.name))
					break;
			}
			if (i >= entries.size())
				entry = null;

			if (entry != null)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = decimationFactor;
				options.inMutable = true;

				return getBitmap(entry.offset, entry.size, options);

			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}

		return null;
	}

	/**
	 * Reads the whole entry into memory before decoding, so memory use grows with entry size. A
	 * null options argument means default decoding.
	 */
	private static Bitmap getBitmap(int offset, int size, BitmapFactory.Options options)
	{
		try
		{
			InputStream is = context.getResources().openRawResource(resourceId);
			// The whole resource is reopened for each read and skipped forward to the entry's
			// absolute offset. DataInputStream repeats short skips and reads until all bytes are in.
			DataInputStream dis = new DataInputStream(is);
			dis.skipBytes(offset);

			byte[] buff = new byte[size];
			dis.readFully(buff);
			is.close();
			if (options == null)
				return BitmapFactory.decodeByteArray(buff, 0, size);
			else
				return BitmapFactory.decodeByteArray(buff, 0, size, options);
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}
		return null;
	}

	/**
	 * Performs the same positioned read as getBitmap without decoding; any IOException yields
	 * null.
	 */
	private static byte[] getBytes(int offset, int size)
	{
		try
		{
			InputStream is = context.getResources().openRawResource(resourceId);
			DataInputStream dis = new DataInputStream(is);
			dis.skipBytes(offset);

			byte[] buff = new byte[size];
			dis.readFully(buff);
			is.close();
			return buff;
		}
		catch (IOException e)
		{
			AppUtil.handleException(e);
		}
		return null;
	}

	private static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			AppUtil.handleException(e);
		}
	}

	/**
	 * Copies the entry to newFile in chunks of at most 4096 bytes, so a 10000-byte entry is
	 * written as 4096, 4096 and 1808. Each read asks only for the bytes still owed, so copying
	 * stops at the entry's end. Returns false if the path is unknown or an exception occurs.
	 */
	public static boolean writeToFile(String folder_file, String newFile)
	{
		FileOutputStream fos = null;
		InputStream is = null;
		try
		{
			int i;
			ResourceEntry entry = null;
			for (i=0; i<entries.size(); i++)
			{
				entry = (ResourceEntry)entries.get(i);
				String key = entry.folder + "/" + entry.name;
				if (folder_file.equals(key))
					break;
			}
			if (i >= entries.size())
				entry = null;
			if (entry != null)
			{
				byte[] buff = new byte[4096];
				fos = new FileOutputStream(new File(newFile));
				is = context.getResources().openRawResource(resourceId);
				new DataInputStream(is).skipBytes(entry.offset);

				int sum = 0;
				while (sum < entry.size)
				{
					int toRead = entry.size-sum;
					if (toRead > 4096)
						toRead = 4096;
					int bytesRead = is.read(buff, 0, toRead);
					fos.write(buff, 0, bytesRead);
					sum += bytesRead;
				}

				// Streams are closed here on success and again in finally; closing an already
				// closed Closeable has no further effect.
				fos.close();
				is.close();
				return true;
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		finally
		{
			closeQuietly(fos);
			closeQuietly(is);
		}
		return false;
	}

	/**
	 * Reads the whole entry through getBytes, then writes it in one call; returns false if the
	 * path is unknown.
	 */
	public static boolean writeToFileOne(String folder_file, String newFile)
	{
		try
		{
			int i;
			ResourceEntry entry = null;
			for (i=0; i<entries.size(); i++)
			{
				entry = (ResourceEntry)entries.get(i);
				String key = entry.folder + "/" + entry.name;
				if (folder_file.equals(key))
					break;
			}
			if (i >= entries.size())
				entry = null;
			if (entry != null)
			{
				byte[] buff = getBytes(entry.offset, entry.size);
				FileOutputStream fos = new FileOutputStream(new File(newFile));
				fos.write(buff, 0, entry.size);
				fos.close();
				return true;
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return false;
	}

	public static byte[] getDataPath(String folder, String fileName)
	{
		try
		{
			int i;
			ResourceEntry entry = null;
			for (i=0; i<entries.size(); i++)
			{
				entry = (ResourceEntry)entries.get(i);
				if (entry.folder.equals(folder) && entry.name.equals(fileName))
					break;
			}
			if (i >= entries.size())
				entry = null;
			if (entry != null)
				return getBytes(entry.offset, entry.size);
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return null;
	}

	public static byte[] getDataPath(String folder_file)
	{
		try
		{
			int i;
			ResourceEntry entry = null;
			for (i=0; i<entries.size(); i++)
			{
				entry = (ResourceEntry)entries.get(i);
				String key = entry.folder + "/" + entry.name;
				if (folder_file.equals(key))
					break;
			}
			if (i >= entries.size())
				entry = null;
			if (entry != null)
				return getBytes(entry.offset, entry.size);
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return null;
	}

	/**
	 * Appends to strings each name in folder that starts with prefix and is not already in the
	 * list. The return value counts only the names added by this call, and an empty prefix matches
	 * every name.
	 */
	public static int getFileNames(String folder, String prefix, List<String> strings)
	{
		int fileCount = 0;
		Set<String> nameSet = new HashSet<String>();
		try
		{
			nameSet.addAll(strings);
			int i;
			for (i=0; i<entries.size(); i++)
			{
				ResourceEntry entry = (ResourceEntry)entries.get(i);
				if (entry.folder.equals(folder) && entry.name.startsWith(prefix) && !nameSet.contains(entry.name))
				{
					nameSet.add(entry.name);
					strings.add(entry.name);
					fileCount++;
				}
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return fileCount;
	}


	public static int getFileNames(String folder, List<String> strings)
	{
		int fileCount = 0;
		Set<String> nameSet = new HashSet<String>();
		try
		{
			nameSet.addAll(strings);
			int i;
			for (i=0; i<entries.size(); i++)
			{
				ResourceEntry entry = (ResourceEntry)entries.get(i);
				if (entry.folder.equals(folder) && !nameSet.contains(entry.name))
				{
					nameSet.add(entry.name);
					strings.add(entry.name);
					fileCount++;
				}
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return fileCount;
	}

	/**
	 * Works like getFileNames but appends full "folder/name" paths and checks for duplicates
	 * against those paths.
	 */
	public static int getFilePaths(String folder, String prefix, List<String> strings)
	{
		int fileCount = 0;
		Set<String> nameSet = new HashSet<String>();
		try
		{
			nameSet.addAll(strings);
			int i;
			for (i=0; i<entries.size(); i++)
			{
				ResourceEntry entry = (ResourceEntry)entries.get(i);
				if (entry.folder.equals(folder) && entry.name.startsWith(prefix))
				{
					String key = entry.folder + "/" + entry.name;
					if (!nameSet.contains(key))
					{
						nameSet.add(key);
						strings.add(key);
						fileCount++;
					}
				}
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return fileCount;
	}


	/**
	 * A limit of 0 means no limit.
	 */
	public static int getFilePaths(String folder, List<String> strings)
	{
		return getFilePaths(folder, strings, 0);
	}

	public static int getFilePaths(String folder, List<String> strings, int count_limit)
	{
		int fileCount = 0;
		Set<String> nameSet = new HashSet<String>();
		try
		{
			nameSet.addAll(strings);
			int i;
			for (i=0; i<entries.size(); i++)
			{
				ResourceEntry entry = (ResourceEntry)entries.get(i);
				if (entry.folder.equals(folder))
				{
					String key = entry.folder + "/" + entry.name;
					if (!nameSet.contains(key))
					{
						nameSet.add(key);
						strings.add(key);
						fileCount++;
						// the limit only applies when it is positive
						if (count_limit > 0)
						{
							// The test comes after the add, so a limit of 3 stops after the third
							// path.
							if (fileCount >= count_limit)
								break;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return fileCount;
	}


	/**
	 * Returns the text before the first '_'. "heart_01.png" gives "heart", "_x.png" gives an empty
	 * string, and a name without '_' gives null, which callers skip.
	 */
	private static String getPrefix(String fileName)
	{
		String subName = null;
		try
		{
			int pos = fileName.indexOf('_');
			if (pos == -1)
				return subName;
			subName = fileName.substring(0, pos);
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return subName;
	}

	/**
	 * Collects the distinct prefixes of names in folder. The return value is the set size, which
	 * includes strings already in the list, so it is a total distinct count rather than the number
	 * added.
	 */
	public static int getAllFilePrefixes(String folder, List<String> strings)
	{
		Set<String> nameSet = new HashSet<String>();
		try
		{
			nameSet.addAll(strings);
			int i;
			for (i=0; i<entries.size(); i++)
			{
				ResourceEntry entry = (ResourceEntry)entries.get(i);
				if (entry.folder.equals(folder))
				{
					String subName = getPrefix(entry.name);
					if (subName != null)
					{
						if (!nameSet.contains(subName))
						{
							nameSet.add(subName);
							strings.add(subName);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return nameSet.size();
	}

	/**
	 * Matches folders by prefix and adds each distinct folder once; as with prefixes, the returned
	 * count includes strings passed in.
	 */
	public static int getFolderNames(String folderPrefix, List<String> strings)
	{
		Set<String> nameSet = new HashSet<String>();
		try
		{
			nameSet.addAll(strings);
			int i;
			for (i=0; i<entries.size(); i++)
			{
				ResourceEntry entry = (ResourceEntry)entries.get(i);
				if (entry.folder.startsWith(folderPrefix) && !nameSet.contains(entry.folder))
				{
					nameSet.add(entry.folder);
					strings.add(entry.folder);
				}
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return nameSet.size();
	}

	/**
	 * Decodes in two passes. The first pass, with inJustDecodeBounds, only fills outWidth and
	 * outHeight, which BitmapHelper.calcSampleSize turns into a sample size for the w by h target.
	 * The second pass decodes pixels as RGB_565, which uses two bytes per pixel instead of the
	 * four used by ARGB_8888.
	 */
	public static Bitmap getThumbnailPath(String folder_file, int w, int h)
	{
		try
		{
			ResourceEntry entry = null;
			int i;
			for (i=0; i<entries.size(); i++)
			{
				entry = (ResourceEntry)entries.get(i);
				String key = entry.folder + "/" + entry.name;
				if (folder_file.equals(key))
					break;
			}
			if (i >= entries.size())
				entry = null;

			if (entry != null)
			{
				InputStream is = context.getResources().openRawResource(resourceId);
				DataInputStream dis = new DataInputStream(is);
				dis.skipBytes(entry.offset);

				byte[] buff = new byte[entry.size];
				dis.readFully(buff);
				is.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				Bitmap bmp = BitmapFactory.decodeByteArray(buff, 0, entry.size, options);


				int width = options.outWidth;
				int height =  options.outHeight;

				options.inJustDecodeBounds = false;
				options.inSampleSize = BitmapHelper.calcSampleSize(width, height, w, h);
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				bmp = BitmapFactory.decodeByteArray(buff, 0, entry.size, options);
				return bmp;
			}
		}
		catch (Exception e)
		{
			AppUtil.handleException(e);
		}

		return null;
	}

	/**
	 * A folder counts only if one of its entries has a positive size; a folder holding only empty
	 * entries reports false.
	 */
	public static boolean hasFolder(String folder)
	{
		try
		{
			int i;
			for (i=0; i<entries.size(); i++)
			{
				ResourceEntry entry = (ResourceEntry)entries.get(i);
				if (entry.folder.equals(folder) && entry.size > 0)
					return true;
			}
		}
		catch (Exception ex)
		{
			AppUtil.handleException(ex);
		}
		return false;
	}

	/**
	 * Defaults to overwriting existing files and keeping the original entry names.
	 */
	public static int unZipFiles(String srcFolder, String dstFolder)
	{
		return unZipFiles(srcFolder, dstFolder, true, false);
	}

	/**
	 * The entry at srcFolder is itself a zip archive, and its files are extracted under dstFolder.
	 * Returns -1 when the entry is missing, otherwise the number of zip entries seen, including
	 * any skipped because the file exists and bOverWrite is false. On an exception, the count
	 * reached so far is returned and finally closes the streams.
	 */
	public static int unZipFiles(String srcFolder, String dstFolder, boolean bOverWrite, boolean bHashName)
	{
		Log.d("ResMgr", "# unZipFiles = "+srcFolder);
		int count=0;
		InputStream is = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		try
		{
			int i;
			ResourceEntry entry = null;
			for (i=0; i<entries.size(); i++)
			{
				entry = (ResourceEntry)entries.get(i);
				String key = entry.folder + "/" + entry.name;
				if (srcFolder.equals(key))
					break;
			}
			if (i >= entries.size())
				entry = null;

			if (entry == null)
				return -1;

			// read zip data in resource.
			is = context.getResources().openRawResource(resourceId);
			new DataInputStream(is).skipBytes(entry.offset);

			final int BUFFER = 1024;
			byte data[] = new byte[BUFFER];

			// The zip reader wraps the stream already positioned at the entry's offset and reads
			// until the archive's own end, not until entry.size bytes.
			zis = new ZipInputStream(is);
			ZipEntry ze = zis.getNextEntry();
			while (ze != null)
			{
				String fileName = ze.getName();
				// The name is replaced by the result of AppUtil.getMD5String before the
				// destination path is built.
				if (bHashName)
					fileName = AppUtil.getMD5String(fileName);
				count++;

				File file = new File(dstFolder, fileName);

				// prevent Path Traversal Vulnerability.
				if (!file.getCanonicalPath().startsWith(dstFolder))
				{
					// dstFolder is compared exactly as passed, so callers need to pass a canonical
					// path, or every entry fails this check and extraction stops with the count so
					// far.
					throw new SecurityException("Security issue! Path Traversal.");
				}

				// With bOverWrite false, an existing file is left alone, and closeEntry skips past
				// that entry's data.
				if (!file.exists() || bOverWrite)
				{
					fos = new FileOutputStream(file);

					while (true)
					{
						int len = zis.read(data, 0, BUFFER);
						if (len <=-1)
							break;
						fos.write(data, 0, len);
					}

					// fos keeps its reference after closing, so finally may close it again, which
					// has no effect.
					fos.close();
				}

				zis.closeEntry();
				ze = zis.getNextEntry();
			}

			zis.close();
			is.close();

			Log.d("ResMgr", "## unZipFiles Done! numFiles = "+count);

			return count;

		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeQuietly(fos);
			closeQuietly(zis);
			closeQuietly(is);
		}

		return count;
	}
}
