/*
 * Holds, for each decoration type, a list of tab folders and a matching list of tab titles in
 * static state. init checks that the type and folder tables match, clears saved configs when the
 * app version changes, creates one empty folder/title list pair per type, and fills each pair.
 * Filling reads a config string of count, folders and titles from preferences or a built-in
 * default, keeping only folders that hold files. Without a config it falls back to listing the
 * folders under the type's base path. init must run first, since titles come from ctx and getTabs
 * indexes the lists it creates.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;

public class DecosMgr {
	/**
	 * Created lazily by getInstance; all data lives in the static fields.
	 */
	private static DecosMgr ins = null;

	/**
	 * Set by init and used only to look up localized tab titles.
	 */
	private static Context ctx = null;

	// Tab folders and titles per decoration type
	private static List<List<String>> tabFolders = new ArrayList<>();
	/**
	 * Same index as tabFolders: entry i of each list describes the same tab for the same type
	 * slot.
	 */
	private static List<List<String>> tabTitles = new ArrayList<>();

	private static final String PREF_CFG = "DcMgr-TabCfg";
	private static final String PREF_VERSION = "DcMgr-Version-Config";

	//*********************
	// START DEFINITIONS
	// * File decoration types
	// * Folders
	//*********************
	private static final int DC_0_BG_IDX = 0;
	private static final int DC_1_FRAME_IDX = 1;
	private static final int DC_2_DECO_IDX = 2;
	private static final int DC_3_FACE_IDX = 3;
	private static final int DC_4_SHAPE_IDX = 4;
	private static final int DC_5_PIP_IDX = 5;
	private static final int DC_6_BODY_IDX = 6;

	/**
	 * Maps slot index to type; each value equals its index, so getDcIdx and getDcType are the
	 * identity for 0 to 6.
	 */
	private static final int[] DC_TYPES = {
		DC_0_BG_IDX,
		DC_1_FRAME_IDX,
		DC_2_DECO_IDX,
		DC_3_FACE_IDX,
		DC_4_SHAPE_IDX,
		DC_5_PIP_IDX,
		DC_6_BODY_IDX
	};

	// Type folders
	private static final String[] DECO_FOLDERS = {
		"grounds",
		"frames_",
		"stickers_",
		"faces_",
		"shapes_",
		"pips_",
		"shapes_"
	};
	//*********************
	// END DEFINITIONS
	//*********************

	public static int getDcIdx(int dcType) {
		// Linear search; an unknown type returns slot 0, so it reads the first slot's lists and
		// folder prefix.
		for (int i = 0; i < DC_TYPES.length; i++) {
			if (DC_TYPES[i] == dcType) {
				return i;
			}
		}
		return 0;
	}

	public static int getDcType(int idx) {
		// An out-of-range index yields type 2 instead of failing.
		if (idx >= 0 && idx < DC_TYPES.length) {
			return DC_TYPES[idx];
		}
		return DC_2_DECO_IDX;
	}

	public static String getDecoBaseDir(int dcType) {
		String path = "None";

		try {
			int dcIdx = getDcIdx(dcType);
			// getDcIdx only returns indexes inside the table, so the result is a prefix from
			// DECO_FOLDERS; e.g. type 1 gives "frames_".
			if (dcIdx >= 0 && dcIdx < DECO_FOLDERS.length) {
				path = DECO_FOLDERS[dcIdx];
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}

		return path;
	}

	private static void checkResetCfg() {
		try {
			// A missing version reads as -1; any mismatch with the running version clears all
			// saved tab configs so the defaults apply again.
			int nOldVer = PrefSave.getInt(PREF_VERSION, -1);
			if (nOldVer < 0 || nOldVer != AppUtil.versionCode) {
				reset();
				PrefSave.setInt(PREF_VERSION, AppUtil.versionCode);

				if (Log.isDebug) {
					String sLog = String.format("DecosMgr reset: Oldver %d - Newver %d", nOldVer, AppUtil.versionCode);
					Log.addMsg(sLog);
				}
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * After this, getTabs hits an out-of-range get, handles the exception and returns null until
	 * init builds the lists again.
	 */
	public static void cleanUp() {
		try {
			tabFolders.clear();
			tabTitles.clear();
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	public static void init(Context _ctx) {
		Log.d("DecosMgr", "# DecosMgr::init ...");

		ctx = _ctx;
		try {
			int lenTypes = DC_TYPES.length;
			int lenFolders = DECO_FOLDERS.length;
			// A mismatch stops init before any lists exist, leaving every lookup to fail.
			if (lenTypes != lenFolders) {
				String msg = "Waring! Wrong defines in DecoMgr. Review: DcTypes-DcFolders!";
				Log.addMsg(msg);
				return;
			}

			checkResetCfg();

			// The lists must exist before loading, because loaders fetch them by slot index.
			for (int i = 0; i < lenTypes; i++) {
				List<String> fd = new ArrayList<>();
				List<String> tt = new ArrayList<>();

				tabFolders.add(fd);
				tabTitles.add(tt);
			}

			for (int i = 0; i < lenTypes; i++) {
				int dcType = getDcType(i);
				loadDecoTabConfig(dcType);
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	public static DecosMgr getInstance() {
		if (ins == null) {
			ins = new DecosMgr();
		}

		return ins;
	}

	/**
	 * Matches by prefix, checked in order, first match wins: "lovely" gives the tab_love string
	 * and "xmas" the tab_xmas string. Anything unmatched, e.g. "favor", is capitalized by AppUtil
	 * instead.
	 */
	private static String getDefaultTabName(String sName) {
		String tname = sName;
		try {
			if (tname.startsWith("basic")) {
				tname = ctx.getString(StringIds.tab_basic);
			}
			// *********
			// STYLES
			// *********
			else if (tname.startsWith("popu")) {
				tname = ctx.getString(StringIds.tab_popu);
			} else if (tname.startsWith("comm")) {
				tname = ctx.getString(StringIds.tab_comm);
			} else if (tname.startsWith("style")) {
				tname = ctx.getString(StringIds.tab_style);
			} else if (tname.startsWith("family")) {
				tname = ctx.getString(StringIds.tab_family);
			} else if (tname.startsWith("prom")) {
				tname = ctx.getString(StringIds.tab_prom);
			} else if (tname.startsWith("pretty")) {
				tname = ctx.getString(StringIds.tab_pretty);
			} else if (tname.startsWith("beauty")) {
				tname = ctx.getString(StringIds.tab_beauty);
			} else if (tname.startsWith("delic")) {
				tname = ctx.getString(StringIds.tab_delic);
			} else if (tname.startsWith("cute")) {
				tname = ctx.getString(StringIds.tab_cute);
			} else if (tname.startsWith("love")) {
				tname = ctx.getString(StringIds.tab_love);
			} else if (tname.startsWith("glit")) {
				tname = ctx.getString(StringIds.tab_glit);
			} else if (tname.startsWith("roma")) {
				tname = ctx.getString(StringIds.tab_roma);
			} else if (tname.startsWith("natu")) {
				tname = ctx.getString(StringIds.tab_natu);
			} else if (tname.startsWith("novel")) {
				tname = ctx.getString(StringIds.tab_novel);
			} else if (tname.startsWith("sketch")) {
				tname = ctx.getString(StringIds.tab_sketch);
			} else if (tname.startsWith("spec")) {
				tname = ctx.getString(StringIds.tab_spec);
			} else if (tname.startsWith("magaz")) {
				tname = ctx.getString(StringIds.tab_magaz);
			} else if (tname.startsWith("cine")) {
				tname = ctx.getString(StringIds.tab_cine);
			} else if (tname.startsWith("crys")) {
				tname = ctx.getString(StringIds.tab_crys);
			} else if (tname.startsWith("halo")) {
				tname = ctx.getString(StringIds.tab_halo);
			} else if (tname.startsWith("days")) {
				tname = ctx.getString(StringIds.tab_days);
			} else if (tname.startsWith("dress")) {
				tname = ctx.getString(StringIds.tab_dress);
			} else if (tname.startsWith("flower")) {
				tname = ctx.getString(StringIds.tab_flower);
			} else if (tname.startsWith("garden")) {
				tname = ctx.getString(StringIds.tab_garden);
			} else if (tname.startsWith("note")) {
				tname = ctx.getString(StringIds.tab_note);
			} else if (tname.startsWith("fun")) {
				tname = ctx.getString(StringIds.tab_fun);
			} else if (tname.startsWith("vinta")) {
				tname = ctx.getString(StringIds.tab_vinta);
			} else if (tname.startsWith("xmas")) {
				tname = ctx.getString(StringIds.tab_xmas);
			} else if (tname.startsWith("wder")) {
				tname = ctx.getString(StringIds.tab_wder);
			}

			// *********
			// ACCESSORY
			// *********
			else if (tname.startsWith("facy")) {
				tname = ctx.getString(StringIds.tab_facy);
			} else if (tname.startsWith("acce")) {
				tname = ctx.getString(StringIds.tab_acce);
			} else if (tname.startsWith("caty")) {
				tname = ctx.getString(StringIds.tab_caty);
			} else if (tname.startsWith("glass")) {
				tname = ctx.getString(StringIds.tab_glass);
			} else if (tname.startsWith("tato")) {
				tname = ctx.getString(StringIds.tab_tato);
			} else {
				// Unknown tab: use the capitalized folder name
				tname = AppUtil.getCapitalizeText(tname, false);
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}

		return tname;
	}

	public static String[] getTabs(int dcType, boolean folder) {
		String[] names = null;

		try {
			int idx = getDcIdx(dcType);
			// Returns a fresh array copied from the list; on any failure the result is null.
			List<String> set = folder ? tabFolders.get(idx) : tabTitles.get(idx);

			int size = set.size();
			names = new String[size];
			for (int i = 0; i < size; i++) {
				names[i] = set.get(i);
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}

		return names;
	}

	public static String getTabCfgKey(int dcType) {
		// E.g. type 1 gives "DcMgr-TabCfg-1".
		return String.format("%s-%d", PREF_CFG, dcType);
	}

	/**
	 * Save Decor Tab Config to preferences and reload the tabs
	 *
	 * @param dcType
	 * @param cfn
	 */
	public static void setDecoTabConfig(int dcType, String cfn) {
		try {
			// Null or empty input is ignored; clearing a config goes through reset instead.
			if (cfn == null || cfn.isEmpty()) return;

			String sKey = getTabCfgKey(dcType);
			PrefSave.setStr(sKey, cfn);

			loadDecoTabConfig(dcType);
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	// Config format: "<count>|<folder-folder-...>|<title-title-...>"
	public static String getTabCfgValue(int dcType) {
		// Types 3, 4 and 6 have no default, so with nothing saved the result stays as read and the
		// caller enumerates folders.
		String cfn = null;
		try {
			String sKey = getTabCfgKey(dcType);
			cfn = PrefSave.getStr(sKey);
			if (cfn == null || cfn.isEmpty()) {
				if (dcType == DC_0_BG_IDX) {
					cfn = "1|basic|basic";
				} else if (dcType == DC_1_FRAME_IDX) {
					cfn = "2|favor-xmas|pretty-days";
				} else if (dcType == DC_2_DECO_IDX) {
					cfn = "4|love-acce-xmas-tato|love-acce-xmas-tato";
				} else if (dcType == DC_5_PIP_IDX) {
					cfn = "2|basic-style|comm-style";
				}
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}

		return cfn;
	}

	private static void loadDecoTabConfig(int dcType) {
		Log.d("DecosMgr", "# loadDecoTabConfig dcType = " + dcType);
		try {
			String cfn = getTabCfgValue(dcType);
			if (cfn == null || cfn.isEmpty()) {
				loadDecoTabsInData(dcType);
				return;
			}

			// The character class makes the pipe literal instead of regex alternation.
			String[] args = cfn.split("[|]");
			if (args == null || args.length < 3) {
				loadDecoTabsInData(dcType);
				return;
			}

			// E.g. "2|favor-xmas|pretty-days" for frames gives nTab 2, folders "favor" and "xmas",
			// titles "pretty" and "days".
			int nTab = AppUtil.parseInt(args[0].trim());
			String[] folders = args[1].split("-");	// folderName
			String[] titles = args[2].split("-");

			// A folder count that differs from the title count abandons the config and falls back
			// to enumeration.
			if (folders == null || titles == null || folders.length != titles.length) {
				loadDecoTabsInData(dcType);
				return;
			}

			// A count larger than the list is clamped; a smaller one keeps only the first nTab
			// pairs.
			if (nTab > folders.length) {
				nTab = folders.length;
			}

			int idx = getDcIdx(dcType);
			List<String> fd = tabFolders.get(idx);
			List<String> tt = tabTitles.get(idx);
			fd.clear();
			tt.clear();

			String sDir = getDecoBaseDir(dcType);		// decosDir

			for (int i = 0; i < nTab; i++) {
				// Folder names are appended to the type prefix, e.g. "frames_" + "xmas" gives
				// "frames_xmas".
				String sfd = sDir + folders[i].trim();	//deco folder(dir)
				String stt = getDefaultTabName(titles[i].trim());

				int nFiles = ResMgr.getNumFiles(sfd);
				// Folders with no files are dropped, so a type can end up with fewer tabs than
				// nTab, or none.
				if (nFiles > 0) {
					fd.add(sfd);
					tt.add(stt);
				}
			}

			if (Log.isDebug) {
				String slog = String.format("Cfg set (%d, %s): %d: %s, %s",
					dcType, sDir, tt.size(), lsToStr(tt), lsToStr(fd));
				Log.d("DecosMgr", slog);
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	// Builds the tabs from the folders found in the deco base dir
	private static void loadDecoTabsInData(int dcType) {
		try {
			String sDir = getDecoBaseDir(dcType);		// decosDir
			int idx = getDcIdx(dcType);
			List<String> fd = tabFolders.get(idx);
			List<String> tt = tabTitles.get(idx);
			fd.clear();
			tt.clear();

			// enum folders
			ResMgr.getFolderNames(sDir, fd);		// full-path folders
			for (int i = 0; i < fd.size(); i++) {
				String path = fd.get(i);
				// Stripping the base prefix leaves the tab name; if nothing is left, the full path
				// itself becomes the title.
				String stt = path.replace(sDir, "");
				if (stt != null && !stt.isEmpty()) {
					path = getDefaultTabName(stt);
				}
				tt.add(path);
			}

			if (Log.isDebug) {
				String slog = String.format("Cfg data (%d, %s): %d: %s, %s",
					dcType, sDir, tt.size(), lsToStr(tt), lsToStr(fd));
				Log.d("DecosMgr", slog);
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	private static String lsToStr(List<String> _ls) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		try {
			for (String s : _ls) {
				// Every item, the last included, is followed by ", " before the closing bracket.
				sb.append(s + ", ");
			}

			sb.append("]");
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}

		return sb.toString();
	}

	/**
	 * Writes empty strings, which getTabCfgValue treats as unset, so types with a default fall
	 * back to it.
	 */
	public static void reset() {
		int count = DC_TYPES.length;

		for (int i = 0; i < count; i++) {
			String sKey = getTabCfgKey(getDcType(i));
			PrefSave.setStr(sKey, "");
		}
	}
}
