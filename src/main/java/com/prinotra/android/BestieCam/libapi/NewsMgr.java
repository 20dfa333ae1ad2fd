/*
 * Holds promotion entries in three static lists, split by the prefix of each entry's newsType
 * (NEWS, FEED, POPUP), and hands them out one at a time in round-robin order, each gated by a
 * random chance from its rate. init sets the data folder, creates the lists and loads the saved
 * "newspromo" file. doGetNewsConfig later fetches a new list on a background thread once enough
 * hours have passed, saves it to that file and reloads the lists. Most methods synchronize on the
 * class, and init must run before any other use because it creates the lists.
 */
package com.prinotra.android.BestieCam.libapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NewsMgr
{
	public static String TAG = "NewsMgr";
	/**
	 * Created lazily by getInstance. All data lives in static fields, so the instance holds no
	 * state of its own.
	 */
	public static NewsMgr instance;
	
	private static List newsList;
	private static List popupList;
	private static List feedList;
	
	/**
	 * Written as the first int of the save file; loadNewsFromFile reads it and discards it.
	 */
	private static int formatVersion = 102;
	private static String baseDir = "";
	
	/**
	 * Position of the last entry handed out in each list. A load resets it to -1, so the first
	 * call after a load returns index 0.
	 */
	private static int newsIndex;
	private static int popupIndex;
	private static int feedIndex;
	
	private static String reloadTimeKey = "Promo_ReloadTime";
	
	/**
	 * Get NewsMgr instance
	 */
	public static NewsMgr getInstance()
	{
		if (instance == null)
		{
			instance = new NewsMgr();
		}
		return instance;
	}
	
	/**
	 * init
	 * @param dataDir
	 */
	public static synchronized void init(String dataDir)
	{
		Log.d(TAG, "# NewsMgr::init ..." + dataDir);
		
		try
		{
			baseDir = dataDir;
			newsList = new ArrayList();
			feedList = new ArrayList();
			popupList = new ArrayList();
			
			//load data
			loadNewsConfig(null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * get News config
	 * 
	 * @param refreshHours
	 */
	public static synchronized void doGetNewsConfig(final int refreshHours)
	{
		Log.d(TAG, "## doGetNewsConfig... refreshHours = " + refreshHours);
		
		// The synchronized modifier covers only starting the thread. The fetch and the file write
		// run without the lock, while loadNewsConfig takes the lock itself.
		new Thread()
		{
		   public void run()
		   {
				// Elapsed time is truncated to whole hours; e.g. with refreshHours 24, a gap of
				// 23.9 hours skips the reload. With no stored time (0), the gap is counted from
				// the epoch, so the first call reloads.
				long lastTime = PrefSave.getLong(reloadTimeKey, 0);
				long currentTime = System.currentTimeMillis();
				long elapsedHours = (currentTime - lastTime) / (1000 * 60 * 60);
	
				//1. check reload time
				if (elapsedHours >= refreshHours)
				{
					//2. reload config file from API
					ArrayList<MoreAppInfo> infoList = new ArrayList<>();
					int retVal = LibNet.doGetNewsPromo(baseDir, infoList);
					
					// The reload time is stored only on a non-negative result, so a failed fetch
					// is retried on the next call.
					if (retVal >= 0)
					{
						PrefSave.setLong(reloadTimeKey, currentTime);
						
						//3. save news list to file
						saveNewsToFile(infoList, "newspromo");
						
						//4. load news and update news list
						loadNewsConfig(infoList);
					}
				}
		   }
		}.start();
	}
	
	/**
	 * Rebuilds the three lists from the given entries, or from the saved file when it is passed
	 * null. The parameter shadows the static newsList, so NewsMgr.newsList names the field. An
	 * entry whose newsType starts with none of the three prefixes is dropped. A null newsType
	 * throws, which stops the rebuild and leaves the lists partly filled.
	 */
	public static synchronized void loadNewsConfig(List<MoreAppInfo> newsList)
	{
		Log.d(TAG, "## loadNewsConfig... " + baseDir);
		
		try
		{
			//1. reset and clear
			NewsMgr.newsList.clear();
			feedList.clear();
			popupList.clear();
			
			popupIndex = -1;
			feedIndex = -1;
			newsIndex = -1;
			
			if (newsList == null)
			{
				newsList = new ArrayList<>();
				loadNewsFromFile("newspromo", newsList);
			}
			
			//2. load News, News/Feed, Popup lists
			for (int i = 0; i < newsList.size(); i++)
			{
				MoreAppInfo info = newsList.get(i);
				
				if (info.newsType.startsWith("NEWS"))
				{
					NewsMgr.newsList.add(info);
				}
				else if (info.newsType.startsWith("FEED"))
				{
					feedList.add(info);
				}
				else if (info.newsType.startsWith("POPUP"))
				{
					popupList.add(info);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	public static synchronized MoreAppInfo getNextNews()
	{
		try
		{
			if (newsList.size() > 0)
			{
				// The index advances and wraps; e.g. with size 3, index 2 goes to 0. A lone entry
				// is returned only on the first call after a load. Later calls wrap back to the
				// start index and get null.
				int startIndex = newsIndex;
				newsIndex++;
				if (newsIndex >= newsList.size()) newsIndex = 0;
				
				if (newsIndex == startIndex) return null;
				
				MoreAppInfo rItem = (MoreAppInfo) newsList.get(newsIndex);
				Random r = new Random();
				// nextInt(100) gives 0..99 and the test is <=. So rate 50 passes 51 of 100 draws,
				// rate 0 still passes 1 in 100, and 99 or more always passes. A failed draw still
				// advances the index.
				int promoVal = r.nextInt(100);
				if (promoVal <= rItem.rate)	//e.g. 50%
				{
					return rItem;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public static synchronized MoreAppInfo getNextPopups(boolean forceImmediate)
	{
		try
		{
			if (popupList.size() > 0)
			{
				int startIndex = popupIndex;
				popupIndex++;
				if (popupIndex >= popupList.size()) popupIndex = 0;
				
				if (popupIndex == startIndex) return null;
				
				MoreAppInfo rItem = (MoreAppInfo) popupList.get(popupIndex);
				
				// forceImmediate skips only the random rate check; the wrap-around rule still
				// applies.
				if (forceImmediate) return rItem;
				
				Random r = new Random();
				int promoVal = r.nextInt(100);
				if (promoVal <= rItem.rate)	//e.g. 50%
				{
					return rItem;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public static synchronized MoreAppInfo getNextFeeds()
	{
		try
		{
			if (feedList.size() > 0)
			{
				int startIndex = feedIndex;
				feedIndex++;
				if (feedIndex >= feedList.size()) feedIndex = 0;
				
				if (feedIndex == startIndex) return null;
				
				MoreAppInfo rItem = (MoreAppInfo) feedList.get(feedIndex);
				
				Random r = new Random();
				int promoVal = r.nextInt(100);
				if (promoVal <= rItem.rate)	//e.g. 50%
				{
					return rItem;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public static boolean loadNewsFromFile(String filename, List<MoreAppInfo> newsList)
	{
		Log.d(TAG, "## loadNewsFromFile..." + filename);
		
		try
		{
			String filePath = baseDir + "/" + filename;
			File f = new File(filePath);
			if (!f.exists())
			{
				// A missing file returns false and leaves the list unchanged.
				return false;
			}
			
			try (FileInputStream fs = new FileInputStream(filePath);
				DataInputStream readStream = new DataInputStream(fs))
			{
			
			// File layout: an int format version, an int entry count, then each entry's data, read
			// by readData.
			readStream.readInt();	// format version
			int logCount = readStream.readInt();
			for (int i = 0; i < logCount; i++)
			{
				MoreAppInfo info = new MoreAppInfo();
				info.readData(readStream);
				newsList.add(info);
			}
			
			readStream.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// A read error returns false but keeps the entries already added to the list.
			return false;
		}
		
		return true;
	}
	
	public static boolean saveNewsToFile(List<MoreAppInfo> newsList, String filename)
	{
		Log.d(TAG, "## saveNewsToFile..." + filename);
		
		//serialize
		try
		{
			// Overwrites the whole file each time, in the layout loadNewsFromFile reads.
			String filePath = baseDir + "/" + filename;
			
			try (FileOutputStream fs = new FileOutputStream(filePath);
				DataOutputStream writeStream = new DataOutputStream(fs))
			{
			
			writeStream.writeInt(formatVersion);
			writeStream.writeInt(newsList.size());
			for (int i = 0; i < newsList.size(); i++)
			{
				MoreAppInfo info = newsList.get(i);
				info.writeData(writeStream);
			}
			
			writeStream.flush();
			writeStream.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
}
