/*
 * Renders one page of the profile image pager from its arguments: page index, user id and image
 * name. For the signed-in user, it looks in a vcard cache directory on external storage, or in the
 * app cache when external storage is not mounted. It then decodes the cached file at the page's
 * position among the files whose names contain the user id. For other users, or when that
 * directory lists no files, it loads the image by URL through ImageLoader in square mode.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;

public class LoveProfileImageFragment extends Fragment {
	private ImageLoader mDownloader;
	private File mLoveVcardCacheDir;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must have been set, because data is dereferenced without a null check.
		Bundle data = getArguments();
		
		View view = inflater.inflate(R.layout.love_view_profile_image, container, false);		
		ImageView imageView = (ImageView)view.findViewById(R.id.iv_profile);
		
		int index = data.getInt("page");
		String userid = data.getString("userid");
		String image = data.getString("image");
		
		File sdDir;
		boolean isExternalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			
		if(isExternalStorageMounted){
			sdDir = Environment.getExternalStorageDirectory();	
		}
		else {
			sdDir = getActivity().getCacheDir();
		}	
		// cache directory
		mLoveVcardCacheDir = new File(sdDir, "SOspeCIAL/cache/love/img/vcard/");	
		
		// listFiles returns null when the directory is missing or unreadable. Arrays.sort orders
		// File objects by path, so name_1 sorts before name_2 and page 0 maps to the first match.
		File[] files = mLoveVcardCacheDir.listFiles();
		if(files != null) {
			Arrays.sort(files);
		}
		
		// If cached files exist but none contains the user id, mFiles is empty and the page shows
		// no image instead of falling back to the download.
		if(ConfigurationManager.USERJID.equals(userid) && files != null && files.length > 0) {
			ArrayList<File> mFiles = new ArrayList<File>();
			
			for(int i=0; i<files.length; i++) {
				String fileName = files[i].getName();
				
				if(fileName.contains(ConfigurationManager.USERJID)) {
					mFiles.add(files[i]);
				}		
			}
			
			Bitmap bmp = null;
			
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			// ARGB_8888 decodes at 4 bytes per pixel.
			bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			try {	
				// A page past the cached files shows no image.
				if (index < mFiles.size())
					bmp = BitmapFactory.decodeFile(mFiles.get(index).getAbsolutePath(), bfo);
			} catch (OutOfMemoryError e) {
				// On out-of-memory, a collection is requested and the decode is retried once; a
				// second failure leaves bmp null and the view empty. The retry needs no bounds
				// check, because the first decode only ran with index in range.
				System.gc();
				
				try {
					bmp = BitmapFactory.decodeFile(mFiles.get(index).getAbsolutePath(), bfo);
				} catch (OutOfMemoryError ex) {
				}
			}
			
			imageView.setImageBitmap(bmp);
			return view;
		}
		
		mDownloader = new ImageLoader(getActivity(), -1, -1);
		mDownloader.setImageToSquare();
		mDownloader.displayImage(SspTools.getSspProfileImageUrl(image, false), imageView);

		return view;
	}
}
