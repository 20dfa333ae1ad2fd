/*
 * Keeps the decoration categories, each given as a type code, and the tabs each one shows, and
 * fetches extra decoration items over the network. init() must run first: it stores the parallel
 * type and folder arrays, clears stored config when the app version changes, reads the global
 * decor config, creates one empty folder list and one empty name list per type, then fills them.
 * Tabs come from a stored or default config string, or from a scan of the type's base folder when
 * that config is invalid. Server callbacks replace the stored config strings and reload them. A
 * background thread downloads online items into a per-type data folder.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Context;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.LibNet;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class DecorMgr {

	private static DecorMgr instance = null;
	private static Context context;
	private static String[] dcFolders;
	/**
	 * Holds one inner list per type index, parallel to tabNames. Entries are full paths, the
	 * type's base dir plus the tab folder, and the two inner lists must stay the same length and
	 * order.
	 */
	private static List tabFolders = new ArrayList();
	private static List tabNames = new ArrayList();
	private static String[] defaultTabCfgs;
	/**
	 * init fills this with -1. The optional fourth field of a tab config sets an entry.
	 */
	private static int[] defaultTabIdx;
	public static int[] dcTypes;

	private static String KEY_VERSION_CFG = "DcMgr-Version-Config";
	private static String KEY_TAB_CFG = "DcMgr-TabCfg";
	private static int DEFAULT_VALUE = 0;
	private static String KEY_DECOR_CFG = "DcMgr-DecorCfg";

	/**
	 * A value of 0 disables online items, any value above 0 allows downloads, and any value above
	 * 1 also lets loadOnlineDldDecorItems list them.
	 */
	private static int onlineLevel = DEFAULT_VALUE;
	private static boolean poolEnabled = false;
	private static int extraOnTab = -1;
	/**
	 * loadDecoTabCfg tests this against 0. When it is 0, the first tab may have no local files.
	 */
	private static int onlineOnTab = DEFAULT_VALUE;
	
	/**
	 * Maps a deco name to Boolean true once its online download loop has finished. loadDecorCfg
	 * clears it, so a new config allows fresh downloads.
	 */
	private static Hashtable gotOnline = new Hashtable();

	/**
	 * Returns the folders or display names of the tabs whose folder path ends with endwith. The
	 * name is taken from the same position, which relies on the parallel lists. For example,
	 * folders ".../basic" and ".../cute" with endwith "cute" give one entry. Returns null on any
	 * exception.
	 */
	public static String[] getTabs(int dcType, String endwith, boolean isFolder) {
		if(endwith == null) {
			return getTabs(dcType, isFolder);
		}
		try {
			int i = getDcIdx(dcType);
			List tabF = (List) tabFolders.get(i);
			List tabN = (List) tabNames.get(i);
			
			List list = new ArrayList();
			
			for(i = 0; i < tabF.size(); i++) {
				String tabf = (String) tabF.get(i);
				String tabn = (String) tabN.get(i);
				if(tabf.endsWith(endwith)) {
					list.add(isFolder ? tabf : tabn);
				}
			}
			// Gives an empty array when nothing matches.
			return (String[]) list.toArray(new String[]{});
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
		return null;
	}
	
	/**
	 * Copies the chosen inner list. The result stays null if the lists were never built, because
	 * the failing get is caught.
	 */
	public static String[] getTabs(int dcType, boolean isFolder) {
		String[] ss = null;
		try {
			int i = getDcIdx(dcType);
			List tab = isFolder ? (List) tabFolders.get(i) : (List) tabNames.get(i);
			int n = tab.size();
			ss = new String[n];
			for(i = 0; i < n; i++) {
				ss[i] = (String) tab.get(i);
			}
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
		return ss;
	}

	/**
	 * Reads isDcGotOnline, which returns true only when online items are enabled and this name is
	 * not yet marked done. The thread asks LibNet for the item URLs and saves each one under its
	 * URL file name. Only after the whole loop does it mark the name done. An exception leaves the
	 * name unmarked, so a later call tries again. Calls made before the mark is set each start a
	 * thread.
	 */
	public static void checkGetDecorOnline(final int dcType) {
		final String decoName = getDecoName(dcType);
		Log.d("DecorMgr", "# checkGetDecorOnline... " + decoName);
		if(!isDcGotOnline(decoName)) {
			Log.d("DecorMgr", " Online not available or already got... " + decoName);
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Get remote items.
					List items = LibNet.doGetDecorItems(decoName);
					Log.d("DecorMgr", " Got online items = " + items.size());
					// Download to local.
					String folder = MediaHelper.dataPath + "decor/" + decoName;
					MediaHelper.createFolder(folder);
					for(int i = 0; i < items.size(); i++) {
						String url = (String) items.get(i);
						String fname = folder + "/" + AppUtil.getFileName(url);
						AppHelper.checkDownloadFile(url, fname);
					}
					updateDcGotOnline(decoName);
				}
				catch(Exception e) {
					AppUtil.handleException(e);
				}
			}
		});
		t.start();
	}

	/**
	 * A missing stored version (-1) or any other value different from AppUtil.versionCode triggers
	 * reset. Storing the current version afterwards limits the reset to once per version.
	 */
	private static void checkResetCfg() {
		Log.d("DecorMgr", "# checkResetCfg if diff version...");
		try {
			int oldver = PrefSave.getInt(KEY_VERSION_CFG, -1);
			if(oldver < 0 || oldver != AppUtil.versionCode) {
				// RESET.
				reset();
				PrefSave.setInt(KEY_VERSION_CFG, AppUtil.versionCode);
				if(Log.enabled) Log.addMsg(String.format("DecorMgr reset: Oldver %d - Newver %d", oldver, AppUtil.versionCode));
			}
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
	}

	public static void cleanUp() {
		try {
			tabFolders.clear();
			tabNames.clear();
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
	}

	/**
	 * Searches linearly and returns index 0 for an unknown type. An unknown type therefore reads
	 * and writes the first type's tabs.
	 */
	public static int getDcIdx(int type) {
		for(int i = 0; i < dcTypes.length; i++) {
			if(dcTypes[i] == type) return i;
		}
		return 0;
	}

	/**
	 * An index out of range gives type 2.
	 */
	public static int getDcType(int idx) {
		if(idx < 0 || idx >= dcTypes.length) return 2;
		return dcTypes[idx];
	}

	/**
	 * Returns "None" when the index has no folder. Before init, the null dcFolders throws, the
	 * exception is caught and "None" is returned.
	 */
	public static String getDecoBaseDir(int dcType) {
		String str = "None";
		try {
			int idx = getDcIdx(dcType);
			if(idx >= 0 && idx < dcFolders.length) str = dcFolders[idx];
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
		return str;
	}

	/**
	 * Uses a fixed table that does not depend on dcTypes. The result names the online folder and
	 * is the name passed to LibNet.
	 */
	public static String getDecoName(int dcType) {
		String str;
		if(dcType == 0) {
			str = "Bgrd";
		}
		else if(dcType == 1) {
			str = "Frame";
		}
		else if(dcType == 2) {
			str = "Stick";
		}
		else if(dcType == 3) {
			str = "Facy";
		}
		else if(dcType == 4) {
			str = "Jewel";
		}
		else if(dcType == 5) {
			str = "Shape";
		}
		else if(dcType == 6) {
			str = "Pip";
		}
		else if(dcType == 7) {
			str = "Mask";
		}
		else if(dcType == 8) {
			str = "Scene";
		}
		else {
			str = "Unknown";
		}
		return str;
	}

	public static int getDefTabIdx(int dcTyp) {
		try {
			int idx = getDcIdx(dcTyp);
			if(defaultTabIdx != null && idx < defaultTabIdx.length) {
				return defaultTabIdx[idx];
			}
			return -1;
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
		return -1;
	}

	/**
	 * Maps a config keyword to a localized tab label by prefix, and the first matching branch
	 * wins. For example, "cute2" becomes the tabCute string. A keyword such as "pets" matches no
	 * prefix and goes to capitalization. If context is null, the exception is caught and the
	 * keyword is returned unchanged.
	 */
	private static String getDefaultTabName(String str) {
		try {
			if(str.startsWith("basic")) {
				str = context.getString(ResourceIdTable.tabBasic);
			}
			else if(str.startsWith("popu")) {
				str = context.getString(ResourceIdTable.tabPopular);
			}
			else if(str.startsWith("comm")) {
				str = context.getString(ResourceIdTable.tabComm);
			}
			else if(str.startsWith("style")) {
				str = context.getString(ResourceIdTable.tabStyle);
			}
			else if(str.startsWith("family")) {
				str = context.getString(ResourceIdTable.tabFamily);
			}
			else if(str.startsWith("prom")) {
				str = context.getString(ResourceIdTable.tabProm);
			}
			else if(str.startsWith("pretty")) {
				str = context.getString(ResourceIdTable.tabPretty);
			}
			else if(str.startsWith("beauty")) {
				str = context.getString(ResourceIdTable.tabBeauty);
			}
			else if(str.startsWith("delic")) {
				str = context.getString(ResourceIdTable.tabDelic);
			}
			else if(str.startsWith("cute")) {
				str = context.getString(ResourceIdTable.tabCute);
			}
			else if(str.startsWith("love")) {
				str = context.getString(ResourceIdTable.tabLove);
			}
			else if(str.startsWith("glit")) {
				str = context.getString(ResourceIdTable.tabGlitter);
			}
			else if(str.startsWith("roman")) {
				str = context.getString(ResourceIdTable.tabRoman);
			}
			else if(str.startsWith("natural")) {
				str = context.getString(ResourceIdTable.tabNatural);
			}
			else if(str.startsWith("novel")) {
				str = context.getString(ResourceIdTable.tabNovel);
			}
			else if(str.startsWith("sketch")) {
				str = context.getString(ResourceIdTable.tabSketch);
			}
			else if(str.startsWith("special")) {
				str = context.getString(ResourceIdTable.tabSpecial);
			}
			else if(str.startsWith("magaz")) {
				str = context.getString(ResourceIdTable.tabMagazine);
			}
			else if(str.startsWith("cine")) {
				str = context.getString(ResourceIdTable.tabCinema);
			}
			else if(str.startsWith("crystal")) {
				str = context.getString(ResourceIdTable.tabCrystal);
			}
			else if(str.startsWith("haloween")) {
				str = context.getString(ResourceIdTable.tabHaloween);
			}
			else if(str.startsWith("days")) {
				str = context.getString(ResourceIdTable.tabDays);
			}
			else if(str.startsWith("dress")) {
				str = context.getString(ResourceIdTable.tabDress);
			}
			else if(str.startsWith("flower")) {
				str = context.getString(ResourceIdTable.tabFlower);
			}
			else if(str.startsWith("garden")) {
				str = context.getString(ResourceIdTable.tabGarden);
			}
			else if(str.startsWith("note")) {
				str = context.getString(ResourceIdTable.tabNote);
			}
			else if(str.startsWith("funny")) {
				str = context.getString(ResourceIdTable.tabFunny);
			}
			else if(str.startsWith("vinta")) {
				str = context.getString(ResourceIdTable.tabVintage);
			}
			else if(str.startsWith("xmas")) {
				str = context.getString(ResourceIdTable.tabXmas);
			}
			else if(str.startsWith("wonder")) {
				str = context.getString(ResourceIdTable.tabWonder);
			}
			else if(str.startsWith("facy")) {
				str = context.getString(ResourceIdTable.tabFacy);
			}
			else if(str.startsWith("catfun")) {
				str = context.getString(ResourceIdTable.tabCatfun);
			}
			else if(str.startsWith("glass")) {
				str = context.getString(ResourceIdTable.tabGlass);
			}
			else if(str.startsWith("tato")) {
				str = context.getString(ResourceIdTable.tabTato);
			}
			else if(str.startsWith("acces")) {
				str = context.getString(ResourceIdTable.tabAccess);
			}
			else if(str.startsWith("festival")) {
				str = context.getString(ResourceIdTable.tabFestival);
			}
			else if(str.startsWith("trend")) {
				str = context.getString(ResourceIdTable.tabTrend);
			}
			else if(str.startsWith("souve")) {
				str = context.getString(ResourceIdTable.tabSouvenir);
			}
			else if(str.startsWith("eglass")) {
				str = context.getString(ResourceIdTable.tabEglass);
			}
			else if(str.startsWith("fmask")) {
				str = context.getString(ResourceIdTable.tabFmask);
			}
			else if(str.startsWith("hatbow")) {
				str = context.getString(ResourceIdTable.tabHatbow);
			}
			else if(str.startsWith("build")) {
				str = context.getString(ResourceIdTable.tabBuild);
			}
			else if(str.startsWith("nature")) {
				str = context.getString(ResourceIdTable.tabNature);
			}
			else if(str.startsWith("place")) {
				str = context.getString(ResourceIdTable.tabPlace);
			}
			else {
				str = AppUtil.getCapitalizeText(str, false);
			}
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
		return str;
	}
	
	/**
	 * The synchronized getters read the static lock that loadDecorCfg holds while it writes these
	 * values.
	 */
	public synchronized static int getExtraOnTab() {
		return extraOnTab;
	}
	
	/**
	 * Creates the instance lazily without synchronization.
	 */
	public static DecorMgr getInstance() {
		if(instance == null) instance = new DecorMgr();
		return instance;
	}

	public synchronized static int getOnlineOnTab() {
		return onlineOnTab;
	}

	/**
	 * For example, type 3 gives "DcMgr-TabCfg-3".
	 */
	public static String getTabCfgKey(int dcType) {
		return String.format("%s-%d", KEY_TAB_CFG, dcType);
	}

	/**
	 * Prefers the stored pref. When that is null or empty, it falls back to the default config at
	 * the type's index, so the result may still be null or empty.
	 */
	public static String getTabCfgValue(int dcType) {
		String str = null;
		Log.d("DecorMgr", "# getTabCfgValue dc = " + getDecoName(dcType));
		try {
			str = PrefSave.getStr(getTabCfgKey(dcType));
			Log.d("DecorMgr", " Cfg pref = " + str);
			if(str == null || str.isEmpty()) {
				int idx = getDcIdx(dcType);
				if(defaultTabCfgs != null && idx < defaultTabCfgs.length) str = defaultTabCfgs[idx];
			}
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
		return str;
	}

	/**
	 * activity is kept as the context for resource strings. If the two arrays differ in length, it
	 * shows a toast and returns before the tab lists exist, and the tab getters then fail and
	 * return null.
	 */
	public static void init(Activity gameMain, int[] typeArr, String[] folderArr, String[] defTabCfgs) {
		Log.d("DecorMgr", "# DecorMgr::init ...");

		context = gameMain;
		
		try {
			dcTypes = typeArr;
			dcFolders = folderArr;
			defaultTabCfgs = defTabCfgs;
			if(dcTypes.length != dcFolders.length) {
				Log.addTst(gameMain, "Waring! Wrong defines in DecoMgr. Review: DcTypes-DcFolders!");
				return;
			}
			defaultTabIdx = new int[dcTypes.length];
			Arrays.fill(defaultTabIdx, -1);
			// Init.
			checkResetCfg();
			loadDecorCfg();
			
			// The lists must exist before the next loop, because loadDecoTabCfg looks them up by
			// index.
			for(int i = 0; i < dcTypes.length; i++) {
				List lsFolder = new ArrayList();
				List lsName = new ArrayList();
				tabFolders.add(lsFolder);
				tabNames.add(lsName);
			}
			
			for(int i = 0; i < dcTypes.length; i++) {
				int dcType = getDcType(i);
				// An invalid config is blanked so that later reads fall back to the default, and
				// the tabs are rebuilt from the folders on disk.
				if(!loadDecoTabCfg(dcType)) {
					Log.d("DecorMgr", " Wrong cfg value reset... " + getDecoName(dcType));
					// Reset cfg value.
					PrefSave.setStr(getTabCfgKey(dcType), "");
					// Load tabs in data.
					loadDecoTabsInData(dcType);
				}
			}
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * A true result means a fetch is still due. An exception also returns true.
	 */
	public synchronized static boolean isDcGotOnline(String dcName) {
		boolean ok = false;
		try {
			Boolean done = (Boolean) gotOnline.get(dcName);
			if(isDcOnlineEnabled()) {
				ok = done == null || !done;
			}
		}
		catch(Exception e) {
			AppUtil.handleException(e);
			return true;
		}
		return ok;
	}
	
	public synchronized static boolean isDcOnlineEnabled() {
		return onlineLevel > 0;
	}
	
	public synchronized static boolean isDcOnlineShowEnabled() {
		return onlineLevel > 1;
	}
	
	public synchronized static boolean isDcPoolEnabled() {
		return poolEnabled;
	}
	
	/**
	 * Parses "count|folders|names[|defaultIdx]". For example, "2|basic-cute|basic-cute|1" gives
	 * folders baseDir+"basic" and baseDir+"cute", localized names and default tab 1. Returns false
	 * if there are fewer than 3 fields, if the folder and name counts differ, or if any tab folder
	 * has no files, except the first tab when onlineOnTab is 0. A failure partway through leaves
	 * the lists partly filled.
	 */
	private static boolean loadDecoTabCfg(int dcType) {
		Log.d("DecorMgr", "# loadDecoTabCfg dc = " + getDecoName(dcType));
		boolean ok = false;
		try {
			String cfgV = getTabCfgValue(dcType);
			Log.d("DecorMgr", " Getting tabCfg = " + cfgV);
			if(cfgV != null && !cfgV.isEmpty()) {
				// Format: count|folders|names[|defaultTabIdx], lists separated by '-'.
				String[] ss = cfgV.split("[|]");
				if(ss != null && ss.length >= 3) {
					int n = AppUtil.parseInt(ss[0].trim());
					String[] folderArr = ss[1].split("-");
					String[] nameArr = ss[2].split("-");
					if(folderArr != null && nameArr != null && folderArr.length == nameArr.length) {
						// The real folder count overrides the count field. "5|a-b|x-y" yields 2
						// tabs.
						if(n != folderArr.length) n = folderArr.length;
						int idx = getDcIdx(dcType);
						if(ss.length > 3) {
							// This is written before the folders are checked, so it stays set even
							// if the load then fails.
							defaultTabIdx[idx] = AppUtil.parseInt(ss[3].trim());
						}
						List lsFolder = (List) tabFolders.get(idx);
						List lsName = (List) tabNames.get(idx);
						// Start config...
						lsFolder.clear(); lsName.clear();
						String baseDir = DecorMgr.getDecoBaseDir(dcType);
						
						for(int i = 0; i < n; i++) {
							String folder = baseDir + folderArr[i].trim();
							String name = getDefaultTabName(nameArr[i].trim());
							int nFiles = ResMgr.getNumFiles(folder);
							// A tab with no files fails when it is not the first tab. It also
							// fails when it is the first tab and onlineOnTab is not 0.
							if(nFiles <= 0 && (i > 0 || (i == 0 && getOnlineOnTab() != 0))) {
								Log.d("DecorMgr", " Wrong config tab! No res-deco items...");
								return false;
							}
							lsFolder.add(folder);
							lsName.add(name);
						}
						if(Log.enabled) Log.d("DecorMgr", String.format(" TabCfg set (%d, %s): %d: %s, %s", dcType, baseDir, lsName.size(), lsToStr(lsName), lsToStr(lsFolder)));
						return true;
					}
				}
			}
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
		return ok;
	}

	/**
	 * Fills the folder list from the folder names ResMgr returns under the base dir. Each display
	 * name is the path with baseDir removed, mapped through getDefaultTabName. If nothing remains
	 * after removal, the raw entry is used as the name.
	 */
	private static void loadDecoTabsInData(int dcType) {
		Log.d("DecorMgr", "# loadDecoTabsInData dc = " + getDecoName(dcType));
		try {
			String baseDir = DecorMgr.getDecoBaseDir(dcType);
			int idx = getDcIdx(dcType);
			List tabF = (List) tabFolders.get(idx);
			List tabN = (List) tabNames.get(idx);
			tabF.clear(); tabN.clear();
			
			ResMgr.getFolderNames(baseDir, tabF);
			for(int i = 0; i < tabF.size(); i++) {
				String tf = (String) tabF.get(i);
				String f = tf.replace(baseDir, "");
				if(f != null && !f.isEmpty()) tf = getDefaultTabName(f);
				tabN.add(tf);
			}
			if(Log.enabled) Log.d("DecorMgr", String.format(" Cfg data (%d, %s): %d: %s, %s", dcType, baseDir, tabN.size(), lsToStr(tabN), lsToStr(tabF)));
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
	}

	/**
	 * Reads "online|pool|extraOnTab|onlineOnTab". The default "0|0|-1|0" turns online and pool
	 * off. A stored value with fewer than 4 fields leaves the previous settings in place.
	 */
	public static synchronized void loadDecorCfg() {
		try {
			String cfgV = PrefSave.getStr(KEY_DECOR_CFG);
			Log.d("DecorMgr", " Decor cfg = " + cfgV);
			if(cfgV == null || cfgV.isEmpty()) {
				cfgV = "0|0|-1|0";
			}
			String[] ss = cfgV.split("[|]");
			if(ss != null && ss.length >= 4) {
				onlineLevel = AppUtil.parseInt(ss[0].trim());
				int n = AppUtil.parseInt(ss[1].trim());
				poolEnabled = n > 0;
				extraOnTab = AppUtil.parseInt(ss[2].trim());
				onlineOnTab = AppUtil.parseInt(ss[3].trim());
				gotOnline.clear();
			}
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
	}

	/**
	 * Returns the absolute paths of downloaded files for the type, newest first. The list is empty
	 * when the online level is below 2, when the folder is missing or empty, or on error.
	 */
	public static List<String> loadOnlineDldDecorItems(final int decoType) {
		Log.d("DecorMgr", "# loadOnlineDldDecorItems...");
		List<String> lsItems = new ArrayList<String>();
		if(!isDcOnlineShowEnabled()) {
			Log.d("DecorMgr", " DecorOnline-Show is NOT enabled!");
			return lsItems;
		}
		try {
			String decoName = DecorMgr.getDecoName(decoType);
			String folder = MediaHelper.dataPath + "decor/" + decoName;
			File fold = new File(folder);
			if(fold.isDirectory()) {
				File[] fs = fold.listFiles();
				if(fs != null && fs.length > 0) {
					// Sort most recently modified first.
					List<File> listf = Arrays.asList(fs);
					Collections.sort(listf, new Comparator<File>() {
						@Override
						public int compare(File f1, File f2) {
							// Long.signum keeps the sign of the long difference of modification
							// times without narrowing it to int.
							return Long.signum(f2.lastModified() - f1.lastModified());
						}
					});
					for(File f : listf) {
						lsItems.add(f.getAbsolutePath());
					}
				}
			}
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
		return lsItems;
	}

	/**
	 * Builds a debug string. Every item, the last included, is followed by ", ".
	 */
	private static String lsToStr(List<String> list) {
		StringBuilder sb = new StringBuilder("[");
		try {
			for(String s : list) sb.append(s + ", ");
			sb.append("]");
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
		return sb.toString();
	}
	
	/**
	 * Stores the server string first because loadDecoTabCfg reads the config back through
	 * getTabCfgValue. An invalid string is blanked and the tabs are rebuilt from the folders. A
	 * null or empty cfg changes nothing.
	 */
	public static void onServerDecoTabCfg(int dcType, String cfg) {
		Log.d("DecorMgr", "# onServerDecoTabCfg ... " + cfg);
		if(cfg != null && !cfg.isEmpty()) {
			try {
				// Set cfg value.
				PrefSave.setStr(getTabCfgKey(dcType), cfg);
				if(!loadDecoTabCfg(dcType)) {
					Log.d("DecorMgr", " Wrong cfg value reset... " + getDecoName(dcType));
					// Reset cfg value.
					PrefSave.setStr(getTabCfgKey(dcType), "");
					// Load tabs in data.
					loadDecoTabsInData(dcType);
				}
			}
			catch(Exception e) {
				AppUtil.handleException(e);
			}
		}
	}
	
	/**
	 * Saves and applies the new decor config, then starts the online check for type 3 only. An
	 * empty cfg is ignored.
	 */
	public synchronized static void onServerDecorCfg(String cfg) {
		try {
			if(cfg == null || cfg.isEmpty()) return;
			PrefSave.setStr(KEY_DECOR_CFG, cfg);
			loadDecorCfg();
			checkGetDecorOnline(3);
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
	}

	/**
	 * Removes the decor config and each type's tab config, so the defaults apply on the next load.
	 * If dcTypes is null, the exception is caught after the decor config is already removed.
	 */
	public static void reset() {
		try {
			PrefSave.remove(KEY_DECOR_CFG);
			for(int i = 0; i < dcTypes.length; i++) {
				PrefSave.remove(getTabCfgKey(getDcType(i)));
			}
		}
		catch(Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	public synchronized static void updateDcGotOnline(String dcName) {
		gotOnline.put(dcName, true);
	}
}
