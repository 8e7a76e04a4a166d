/*
 * Shows the user's id, phone number, status message and round profile photo, and sends changes to
 * the server. When the user leaves, the status message is compared with
 * ConfigurationManager.STATUS and uploaded only if it changed. The photo button opens a context
 * menu: one choice starts a gallery pick that falls through into a crop request, and another
 * deletes the photo. The cropped image is written to a cache file named after USERJID under
 * cacheDir, shown, and uploaded; onResume reads that same file and downloads the server copy when
 * it yields no bitmap. Network calls run on plain threads and post UI work back through
 * runOnUiThread, and each accepted change is passed to SspService as an intent.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.IOUtil;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setting section, my profile
 * display and set user's status message and photo
 * 
 */
public class SettingProfileActivity extends Activity implements View.OnClickListener
{
    // request codes
    private final static int TAKE_PICTURE = 300;
    private final static int GET_PICTURE  = 301;
    /**
     * CROP_PICTURE is requested from inside onActivityResult after a pick, so its result comes
     * back as a second callback.
     */
    private final static int CROP_PICTURE = 302;

    private EditText               mEtStatusbox;
    private TextView               mTvUserId;
    private TextView               mTvMaxLength;
    private Context                mContext;
    /**
     * Folder that holds the cached profile image, a single file named by USERJID; it is on
     * external storage when mounted, otherwise in the app's internal cache.
     */
    private File                   cacheDir;
    private ConfigurationManager   mConfigurationManager;
    private ImageView              mIvProfileImage;
    private NoWheelProgressDialog  mProgressDialog;
    /**
     * Source image for the crop. Being static, it is held at class level rather than per instance;
     * the gallery branch overwrites it from the result intent before cropping.
     */
    private static Uri             mUri;
    /**
     * File URI the crop activity is told to write to; the CROP_PICTURE case reads the bitmap back
     * from here.
     */
    private Uri                    mCaptureURi;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_act_profile);
        mContext = this;
        // Created through the dialog's show factory; later code calls show() only when isShowing()
        // is false, and dismisses the dialog when a status or delete request ends.
        mProgressDialog = NoWheelProgressDialog.show(mContext, "", "", true, true, null);

        setHeaderView();
        
        // status message edit text
        mEtStatusbox = (EditText) findViewById(R.id.et_settings_statusbox);
        // set up the status message length
        mEtStatusbox.addTextChangedListener(textWatcher);
        // load the status using the configuration manger
        mEtStatusbox.setText(ConfigurationManager.STATUS);

        // profile-picture button
        findViewById(R.id.btn_settings_photobtn).setOnClickListener(this);
        // user id text views
        mTvUserId = (TextView) findViewById(R.id.tv_settings_id);
        mTvUserId.setText(ConfigurationManager.USERJID);
        // display current status message length
        mTvMaxLength = (TextView) findViewById(R.id.tv_settings_maxLength);
        // Counter text is the length followed by the profile_maxLength string, e.g. a 5-character
        // status gives "5" plus that string.
        mTvMaxLength.setText(ConfigurationManager.STATUS.length()+getResources().getString(R.string.profile_maxLength));

        mIvProfileImage = (ImageView)findViewById(R.id.iv_settings_profilepic);
		// get the working directory
		File sdDir;
		// The cache location is chosen once per creation; if storage is later unmounted, reads and
		// writes on this path simply fail.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdDir = Environment.getExternalStorageDirectory();
		} else {
			sdDir = mContext.getCacheDir();
		}
        cacheDir = new File(sdDir, "SOspeCIAL/cache/img/vcard/");
        // if not exist, create the folder
		if (!cacheDir.exists()) {
			// mkdirs also creates any missing parent folders of the vcard path.
			cacheDir.mkdirs();
		}

		// Instance used to persist changed values with setValue; current values are read from
		// ConfigurationManager's static fields.
		mConfigurationManager = ConfigurationManager.getSettingsManager(mContext);
    }

    //dismiss progrss dialog
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A dialog still showing when the activity is destroyed would outlive its window, so it is
        // dismissed here.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.profile_addphoto);
        // Both items carry the button's id, so onContextItemSelected tells them apart only by
        // title text.
        menu.add(0, v.getId(), 0, getString(R.string.profile_album));
        menu.add(0, v.getId(), 0, getString(R.string.profile_delphoto));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast holds because every item was added with a String title.
        String title = (String) item.getTitle();
        if (title.equals(getString(R.string.profile_photo))) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String fileName = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            mUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
            intent.putExtra("data", mUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, TAKE_PICTURE);//capture the photo
        } else if (title.equals(getString(R.string.profile_album))) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("vnd.android.cursor.dir/image");
            startActivityForResult(intent, GET_PICTURE);//get the photo from album
        } else if (title.equals(getString(R.string.profile_delphoto))) {
            // Deleting resets the view to the default drawable and removes the local cache file,
            // with a toast only if a file existed; the server request is sent either way.
            mIvProfileImage.setImageResource(R.drawable.myinfo_profilepic);
            // delete cache file
            File file = new File(cacheDir, ConfigurationManager.USERJID);
    		if (file.exists()) {
    			file.delete();
    			Toast.makeText(mContext, getString(R.string.profile_deleted), Toast.LENGTH_SHORT).show();
    		}
    		// The user id doubles as the file name sent to the server.
    		deleteProfileImage(ConfigurationManager.USERJID);
        } else {
            return false;
        }
        return true;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // phone number
        TextView tvPhoneNumber = (TextView)findViewById(R.id.tv_settings_phone);
        tvPhoneNumber.setText(ConfigurationManager.INTERNATIONAL_USERPHONE);

        File file = new File(cacheDir, ConfigurationManager.USERJID);
        // Decodes the cached file scaled for 110 dp converted to pixels; when this yields null the
        // image is fetched from the server instead.
        Bitmap thumb = IOUtil.decodeFile(file, ResolutionUtils.convertDipToPx(mContext, 110.0F));
		if (thumb != null) {
			mIvProfileImage.setImageBitmap(SspTools.roundGivenBitmapImage(mContext, thumb));
		} else {
			getProfileImage();
		}
    }

    // show profile image
    private void getProfileImage() {
    	// Empty means no photo is stored, so nothing is downloaded and the view keeps what it
    	// shows.
    	String profileUrl = ConfigurationManager.USERPROFILE;
		if (!TextUtils.isEmpty(profileUrl)) {
	        File file = new File(cacheDir, ConfigurationManager.USERJID);
	        // The download runs on its own thread and also saves a JPEG into the cache file, so
	        // the next onResume finds it locally.
	        writeBitmapToFile(mIvProfileImage, file, SspTools.getSspProfileImageUrl(profileUrl, false));
		}
	}
    
    @Override
	public void onBackPressed() {
		// super finishes the activity first; any status upload started below still runs on its own
		// thread afterwards.
		super.onBackPressed();
		String configStatus = ConfigurationManager.STATUS;
		String writtenStats = mEtStatusbox.getText().toString();
		// case to upload the status
		if (!configStatus.equals(writtenStats)) {
			uploadProfileMessageToServer(writtenStats);
		}
	}

	private void setHeaderView() {
		RelativeLayout header = (RelativeLayout)findViewById(R.id.layout_header);
		Button backBtn = (Button)findViewById(R.id.btn_back);
		Button doneBtn = (Button)findViewById(R.id.btn_done);
		
		header.setBackgroundResource(R.drawable.settings_navigationbar_profile);
		backBtn.setBackgroundResource(R.drawable.setting_backbtn_selector);
		// The done button is hidden; the back button goes through onBackPressed, so it triggers
		// the same status upload as the system back key.
		doneBtn.setVisibility(View.GONE);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

    // handle picked, captured and cropped pictures
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Canceled results are ignored, leaving the image and cache file unchanged.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case GET_PICTURE:
                    // The gallery result's content URI becomes the crop source; there is no break,
                    // so control falls into the crop case.
                    mUri = data.getData();
                    // fall through to crop the picture
                case TAKE_PICTURE:
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    // The crop always writes the fixed tmp.jpg in the external storage root, so
                    // each crop replaces the previous one.
                    File photo = new File(Environment.getExternalStorageDirectory(), "tmp.jpg");
                    intent.setDataAndType(mUri, "image/*");
                    intent.putExtra("output", Uri.fromFile(photo));
                    intent.putExtra("noFaceDetection", true);
                    mCaptureURi = Uri.fromFile(photo);
                    startActivityForResult(intent, CROP_PICTURE);
                    break;
                case CROP_PICTURE:
                {
                    Uri selectedImg = mCaptureURi;
                    // Notifies observers of the output URI before the bitmap is read back from it.
                    getContentResolver().notifyChange(selectedImg, null);
                    ContentResolver cr = this.getContentResolver();
                    try
                    {
                        // If the crop output file is missing this throws FileNotFoundException,
                        // which is caught below and leaves the image unchanged.
                        Bitmap croppedPhoto = MediaStore.Images.Media.getBitmap(cr, selectedImg);
                		File output = new File(cacheDir, ConfigurationManager.USERJID);
                        // The view is updated and the upload started only after the cache write
                        // reports success, so the shown image, cache file and uploaded file match.
                        if (IOUtil.writeBitmapToFile(croppedPhoto, output))
                        {
                        	mIvProfileImage.setImageBitmap(croppedPhoto);
                        	uploadProfileImage(output);
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    } 
                    catch (IOException e)
                    {                        
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    private void uploadProfileMessageToServer(final String message)
    {
        // Form fields for the status command; message is sent as typed, including an empty string.
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "status_message"));
        params.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
        params.add(new BasicNameValuePair("message", message));
        
        // Reuses the dialog from onCreate if it is still up.
        if (!mProgressDialog.isShowing()) {
        	mProgressDialog.show();
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpPostRequest httpPostRequest = new HttpPostRequest(SettingProfileActivity.this.mContext);

                try
                {
                	JSONObject object = httpPostRequest
                            .httpPostServerWithNameValuePair(SspConsts.LOVE_DO, params);

                    // A null response and "result_fail" are both treated as failure and only
                    // logged; the saved status and service stay unchanged.
                    if (object == null || object.getString("result").equals("result_fail"))
                    {
                        Log.e("SOspeCIAL", "CMD : STATUS_MESSAGE; SettingProfileActivity : result failed.");
                    }
                    else
                    {
                    	// The status is stored locally only after the server accepted it, then the
                    	// service is told so it can publish the change.
                    	mConfigurationManager.setValue("status", message);
                        Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.STATUS_CHANGED", null, mContext, SspService.class);
                        intent.putExtra("message", message);
                        SspTools.sendToServiceHandler(intent);
                    }
                    
                }
                catch (ConnectTimeoutException e)
                {
                	// A connect timeout shows the no-network toast through SspService; JSON errors
                	// are only printed.
                	SspService.displayToast(mContext.getString(R.string.no_network), null, false);
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                
                // Reached after success, failure and both caught exceptions; dismissal is posted
                // to the UI thread because dialogs must be touched there.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mProgressDialog.isShowing())
                        {
                            mProgressDialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    // send bitmap to server
    private void uploadProfileImage(final File output)
    {

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            	// The multipart body carries the image file plus the cmd and userIdx fields; no
            	// progress dialog is shown for this upload.
            	FileBody bin = new FileBody(output);
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                entity.addPart("file", bin);

                try
                {
                	//add cmd tag
                	entity.addPart("cmd", new StringBody("save_profile"));
                    entity.addPart("userIdx", new StringBody(ConfigurationManager.USERJID));

                    JSONObject object = new HttpPostRequest(mContext).httpPostServerWithMultipartEntity(
                            SspConsts.LOVE_DO, entity);

                    // Any non-null response is taken as success; its "response" string is the new
                    // profile URL, stored as profile_url and sent to the service.
                    if (object != null)
                    {
                        final String url = object.getString("response");

						mConfigurationManager.setValue("profile_url", url);
                        Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.PROFILE_CHANGED", null, mContext, SspService.class);
                        intent.putExtra("profile", url);
                        SspTools.sendToServiceHandler(intent);
                    }
                    else
                    {
                    	// A null response shows an error alert, built on the UI thread because
                    	// this code runs on a worker thread.
                    	runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(
                                        R.string.unknown_error).setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                dialog.show();
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    // Any exception, including a response without a "response" key, is only
                    // printed, so the user sees no alert in that case.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // send profile image deletion request to the server
    private void deleteProfileImage(final String fileName)
    {
    	// Shown for the whole delete request and dismissed at the end of the worker thread.
    	if (!mProgressDialog.isShowing()) {
        	mProgressDialog.show();
        }
    	
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    entity.addPart("cmd", new StringBody("delete_profile"));
                    entity.addPart("userIdx", new StringBody(ConfigurationManager.USERJID));
                    // fileName is the value given by the caller, which passes the user id.
                    entity.addPart("fileName", new StringBody(fileName));
                    
                    JSONObject response = new HttpPostRequest(mContext).httpPostServerWithMultipartEntity(
                            SspConsts.LOVE_DO, entity);

                    if (response == null || response.getString("result").equals("result_fail"))
                    {
                        Log.e("SOspeCIAL", "[CMD : DELETE_PROFILE] SettingProfileActivity, result failed.");
                    }
                    else
                    {
                        Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.PROFILE_CHANGED", null, mContext, SspService.class);
                        // An empty profile value tells the service the photo was removed.
                        intent.putExtra("profile", "");
                        SspTools.sendToServiceHandler(intent);
                    }
                }
                catch (ConnectTimeoutException e)
                {
                	SspService.displayToast(mContext.getString(R.string.no_network), null, false);
                    e.printStackTrace();
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mProgressDialog.isShowing())
                        {
                            mProgressDialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_settings_photobtn:
                // Registering only around openContextMenu makes a tap open the menu while a long
                // press does not.
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
                break;
            default:
        }
    }

    //get profile image path
    public String getRealPathFromUri(Uri uri)
    {
        // Looks up the file path column for a media URI and returns the first row's value.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        // Throws IllegalArgumentException if the provider has no DATA column for this URI.
        int columnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(columnIdx);
    }

    // TextWatcher for status length management
    TextWatcher textWatcher = new TextWatcher()
    {

        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            TextView tv_profileMax = (TextView) findViewById(R.id.tv_settings_maxLength);
            // From 128 characters on, the counter view is set to save its text in instance state;
            // nothing sets this back to false.
            if (s.length() >= 128)
                tv_profileMax.setFreezesText(true);

            int length = s.length();
            // Same format as in onCreate: current length followed by the profile_maxLength string.
            tv_profileMax.setText(length+getResources().getString(R.string.profile_maxLength));
        }
    };

	/**
	 * Downloads the image at url on a worker thread, saves it to file and shows it rounded in
	 * view; nothing happens on the calling thread.
	 */
	private void writeBitmapToFile(final ImageView view, final File file, final String url) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					URL imgurl = new URL(url);
					URLConnection conn = imgurl.openConnection();
					conn.connect();
					// getContentLength returns -1 when the server sends no length, so the buffer
					// is sized from it only when positive.
					int nSize = conn.getContentLength();
					// content length is not positive when the server does not send it
					BufferedInputStream bis = nSize > 0
							? new BufferedInputStream(conn.getInputStream(), nSize)
							: new BufferedInputStream(conn.getInputStream());
					// decodeStream returns null for data that is not an image; then no file is
					// written and the view is left as is.
					final Bitmap imgBitmap = BitmapFactory.decodeStream(bis);
					bis.close();

					if (imgBitmap != null) {
						FileOutputStream fos = new FileOutputStream(file);
						// Saved as JPEG at quality 100, overwriting any earlier cache file for
						// this user.
						imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Rounding and setting the bitmap happen on the UI thread, after
								// the file is written.
								view.setImageBitmap(SspTools.roundGivenBitmapImage(mContext, imgBitmap));
							}
						});
					}
				} catch (Exception e1) {
					// Any network or file error is only printed; the view keeps its current image.
					e1.printStackTrace();
				}
			}
		}).start();
	}

}
