package kr.co.syviro.mobi.sospecial.manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import kr.co.syviro.mobi.sospecial.util.IOUtil;

/**
 * File Manager which can supports methods, methods can read SOspeCIAL's vCard
 * Informations.
 */
public class FileManager {
	private Context mContext;

	private String mFileName = "";
	private File mFile;

	/**
	 * fname picks the file inside the vCard cache directory; the file need not exist yet.
	 */
	public FileManager(Context context, String fname) {
		mContext = context;
		mFileName = fname;
		mFile = new File(IOUtil.getCacheDirForLoveProfile(mContext,
				"SOspeCIAL/cache/love/txt/vcard/"), mFileName);
	}

	/**
	 * Store File as [object] : HashMap<String,String > storeFileAsMap() aims to
	 * store vCard's all info as HashMap<String, String>
	 */
	public void storeFileAsMap(HashMap<String, String> map) {
		// Replaces the file's whole content; an IOException is only printed, so callers cannot
		// tell the write failed.
		try {
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(mFile));
			oos.writeObject(map);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read vCard's Info as HashMap<String, String>
	 */
	public HashMap<String, String> readFileAsMap() {
		// Returns null on any failure, including a missing or unreadable file.
		HashMap<String, String> map = null;

		try {
			ObjectInputStream objin = new ObjectInputStream(
					new FileInputStream(mFile));
			map = (HashMap<String, String>) objin.readObject();
			objin.close();

		} catch (Exception e) {
			e.printStackTrace();
			map = null;
		}

		return map;
	}
}
