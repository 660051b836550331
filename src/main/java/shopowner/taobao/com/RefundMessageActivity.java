/*
 * Lets the user post a text message to a refund, with at most one photo, through the TOP API
 * method "taobao.refund.message.add". With no app key set, onCreate sends the user to
 * ShopManagerActivity and finishes without building views. Otherwise it wires the views and reads
 * the refund details from the launching intent. A photo comes from the camera or a content picker
 * through onActivityResult, and the bitmap on screen is also kept in imgPhoto's tag so
 * recyclePhoto can free it when it is replaced, deleted or the screen is destroyed. Submitting
 * swaps the button for a progress bar until the request ends.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.FileItem;
import com.taobao.top.android.api.TopApiListener;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

import shopowner.taobao.com.util.FileUtils;
import shopowner.taobao.com.util.ImageUtil;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;

public class RefundMessageActivity extends Activity implements View.OnClickListener {

	/**
	 * When MyApp.CurrentAppKey is null, setContentView and initView never run, so every view field
	 * stays null; onDestroy relies on that null check.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			this.finish();
		} else {
			setContentView(R.layout.refund_message);
			initView();
			bindData();
		}
	}

	/**
	 * Stays false until the memo field is first tapped. Until then, sample text is appended at the
	 * end instead of inserted at the cursor.
	 */
	private boolean clickedMemo = false;

	private EditText txtMemo;
	private TextView labBuyer;
	private TextView labCreaded;
	private Button btnBack;
	private Button btnClear;
	private Button btnSubmit;
	private Button btnSample;

	/**
	 * The photo panel starts hidden and is shown only once a processed bitmap is ready; deleting
	 * the photo hides it again.
	 */
	private Button btnPhoto;
	private RelativeLayout pnlPhotos;
	private ImageView imgPhoto;
	private Button btnDelete;

	private ProgressBar progHeader;

	private void initView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);
		btnSample = (Button) findViewById(R.id.btnSample);
		btnSample.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		labBuyer = (TextView) findViewById(R.id.labBuyer);
		labCreaded = (TextView) findViewById(R.id.labCreaded);
		txtMemo = (EditText) findViewById(R.id.txtMemo);
		txtMemo.setOnClickListener(this);

		btnPhoto = (Button) findViewById(R.id.btnPhoto);
		btnPhoto.setOnClickListener(this);
		pnlPhotos = (RelativeLayout) findViewById(R.id.pnlPhotos);
		pnlPhotos.setVisibility(View.GONE);
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);

		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
	}

	/**
	 * Each value defaults to 0 when the intent lacks that extra. Only refundId is sent in
	 * submitMessage, as refund_id and as the attachment file name.
	 */
	private Long refundId;
	private Long tid;
	private Long oid;

	private void bindData() {
		Intent intent = getIntent();
		refundId = intent.getLongExtra("RefundId", 0L);
		tid = intent.getLongExtra("Tid", 0L);
		oid = intent.getLongExtra("Oid", 0L);
		labBuyer.setText(intent.getStringExtra("Buyer"));
		labCreaded.setText(intent.getStringExtra("Created"));
	}

	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
	 */
	private static final int RESULT_REQUEST_CAMERA = 101;
	private static final int RESULT_SELECT_PHOTO = 102;

	private void showGetPhotoMenu() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.menu_get_photo_method);
		dlgBuilder.setItems(R.array.GetPhotoMenu, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Menu index 0 starts the camera and index 1 the content picker; any other index
				// does nothing.
				switch (which) {
				case 0:
					boolean ok = true;
					// The photo directory is created on demand; if that fails, a storage error
					// toast is shown and no camera is started.
					if (!FileUtils.isFileExist(MyApp.APP_PHOTO_DIR)) {
						ok = FileUtils.createDir(MyApp.APP_PHOTO_DIR);
					}
					if (ok) {
						// The file name is the current time in yyyyMMddHHmmss form plus ".jpg", so
						// each capture gets its own file unless two start within the same second.
						String photoOutFile = MyApp.APP_PHOTO_DIR
								+ StringUtils.formatDateTime(new Date(),
										"yyyyMMddHHmmss")
								+ ".jpg";
						// The path is stored in MyApp, and onActivityResult reads it back from
						// there rather than from a field of this activity.
						MyApp.setPhotoOutFile(photoOutFile);
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						Uri uri = Uri.fromFile(new File(photoOutFile));
						// EXTRA_OUTPUT asks the camera to write the full image to that file
						// instead of returning only a small bitmap.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent, RESULT_REQUEST_CAMERA);
					} else {
						Utility.showToast(RefundMessageActivity.this,
								R.string.error_SDCardInvalid,
								Toast.LENGTH_LONG);
					}
					break;
				case 1:
					Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
					innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
					innerIntent.setType("image/*");
					Intent wrapperIntent = Intent.createChooser(innerIntent,
							null);
					startActivityForResult(wrapperIntent, RESULT_SELECT_PHOTO);
					break;
				default:
				}
			}
		});
		Dialog dlg = dlgBuilder.create();
		dlg.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("onActivityResult requestCode:" + requestCode);
		switch (requestCode) {
		case RESULT_REQUEST_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				String photoPath = MyApp.getPhotoOutFile();
				// If the camera reported success but no file exists at the stored path, only an
				// error toast is shown.
				if (FileUtils.isFileExist(photoPath)) {
					Utility.println("created photo at " + photoPath);
					Bitmap bitmap = null;
					try {
						// If decoding runs out of memory, bitmap stays null and the user is
						// told with a toast.
						bitmap = BitmapFactory.decodeFile(photoPath);
					} catch (OutOfMemoryError ex) {
						ex.printStackTrace();
						Utility.showToast(this, R.string.error_access_media_error,
								Toast.LENGTH_LONG);
					}
					if (bitmap != null) {
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						Utility.println("width=" + width + ",height=" + height);
						// A small result usually means the camera returned a thumbnail; try the newest media photo instead
						if ((width * height) < (600 * 600)) {
							String latestPhotoPath = ImageUtil
									.getLastNewPhoto(this);
							if (latestPhotoPath != null) {
								bitmap.recycle();
								bitmap = BitmapFactory
										.decodeFile(latestPhotoPath);
							} else {
								latestPhotoPath = MyApp.getPhotoOutFile();
							}
							// Example: a 480x360 result has 172800 pixels, below 600*600 = 360000,
							// so the newest media photo is decoded instead. If that decode returns
							// null, break leaves the switch with nothing shown.
							if (bitmap == null) {
								Utility.showToast(this,
										R.string.error_access_media_error,
										Toast.LENGTH_LONG);
								break;
							}
						}
						// If zoomBitmap returns a new object, the source is recycled here; if it
						// returns the same object, it is kept because it is about to be displayed.
						Bitmap imgFinal = ImageUtil.zoomBitmap(bitmap, 800,
								800, true);
						if ((imgFinal != bitmap) && (!bitmap.isRecycled())) {
							bitmap.recycle();
						}
						if (imgFinal != null) {
							pnlPhotos.setVisibility(View.VISIBLE);
							imgPhoto.setImageBitmap(imgFinal);
							// The view already shows the new bitmap, so recyclePhoto frees only
							// the previous one held in the tag before the tag is pointed at the
							// new bitmap.
							recyclePhoto();
							imgPhoto.setTag(imgFinal);
						} else {
							Utility.showToast(this, R.string.error_zoom_bitmap,
									Toast.LENGTH_LONG);
						}
					}
				} else {
					Utility.showToast(this, R.string.error_access_media_error,
							Toast.LENGTH_LONG);
				}
			}
			break;
		case RESULT_SELECT_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				Utility.println("data.getData:" + data.getData());
				// The returned content Uri is resolved to a file path by ImageUtil.getImagePath; a
				// null path gives an error toast instead of a photo.
				String imgPath = ImageUtil.getImagePath(this, data.getData());
				if (imgPath != null) {
					Bitmap imgFinal = ImageUtil.zoomBitmap(imgPath, 800, 800);
					if (imgFinal != null) {
						pnlPhotos.setVisibility(View.VISIBLE);
						imgPhoto.setImageBitmap(imgFinal);
						recyclePhoto();
						imgPhoto.setTag(imgFinal);
					} else {
						Utility.showToast(this, R.string.error_zoom_bitmap,
								Toast.LENGTH_LONG);
					}
				} else {
					Utility.showToast(this, R.string.error_access_media_error,
							Toast.LENGTH_LONG);
				}
			}
			break;
		default:
		}
	}

	/**
	 * The tag is the only field that holds the displayed bitmap. Recycling it and then clearing
	 * the tag makes a second call do nothing.
	 */
	public void recyclePhoto() {
		if (imgPhoto.getTag() != null) {
			Bitmap oldImg = (Bitmap) imgPhoto.getTag();
			if (!oldImg.isRecycled()) {
				oldImg.recycle();
			}
			imgPhoto.setTag(null);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// imgPhoto is null when onCreate redirected before initView, so recyclePhoto is skipped
		// then.
		if (imgPhoto != null) {
			recyclePhoto();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;

		case R.id.btnSubmit:
			// Users who are not VIP are sent to the subscription screen and nothing is submitted.
			if (!MyApp.isVipUser()) {
				Intent intent = new Intent(this, MemberSubscActivity.class);
				startActivity(intent);
			} else {
				// The memo needs at least 2 characters; a 1-character memo shows an error on the
				// field and keeps focus there.
				if (txtMemo.getText().length() < 2) {
					txtMemo.setError(getString(R.string.refund_miss_refuse_message));
					txtMemo.requestFocus();
				} else {
					txtMemo.setError(null);
					// Hiding the submit button blocks a second submission while the request runs.
					// showErrorText restores it on failure, and success finishes the activity.
					btnSubmit.setVisibility(View.GONE);
					progHeader.setVisibility(View.VISIBLE);
					byte[] image = null;
					if (imgPhoto.getTag() != null) {
						image = ImageUtil.bitmap2Bytes((Bitmap) imgPhoto
								.getTag());
					}
					submitMessage(txtMemo.getText().toString(), image);
				}
			}
			break;
		case R.id.txtMemo:
			if (!clickedMemo) {
				txtMemo.setSelection(txtMemo.getText().length());
			}
			clickedMemo = true;
			break;
		case R.id.btnClear:
			txtMemo.setText(null);
			break;

		case R.id.btnSample:
			// The samples string is split on semicolons, and the custom entry is always added
			// last. Example: "A;B" becomes "A;B;<custom>", giving 3 items, and tapping index 2
			// opens CustomRefundSampleActivity.
			String samples = MyApp.getRefundMessageSample();
			if ((samples == null) || (samples.length() <= 0)) {
				samples = getString(R.string.refund_msg_sample);
			}
			samples += ";" + getString(R.string.refund_msg_sample_custom);
			final String[] items = samples.split(";");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(btnSample.getText());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The last item opens the custom sample editor
					if (item == (items.length - 1)) {
						Intent intent = new Intent(
								RefundMessageActivity.this,
								CustomRefundSampleActivity.class);
						startActivity(intent);
					} else {
						int index = txtMemo.getSelectionStart();
						Editable edit = txtMemo.getEditableText();
						// Inserting at the cursor requires that the field was tapped and that the
						// cursor is strictly before the end; otherwise the sample is appended.
						if (clickedMemo && (index >= 0)
								&& (index < edit.length())) {
							edit.insert(index, items[item]);
						} else {
							edit.append(items[item]);
						}
					}
				}
			});
			builder.show();
			break;

		case R.id.btnDelete:
			// The view is cleared before the bitmap is recycled, so the ImageView never draws a
			// recycled bitmap.
			imgPhoto.setImageBitmap(null);
			recyclePhoto();
			pnlPhotos.setVisibility(View.GONE);
			break;

		case R.id.btnPhoto:
			closeKeyboard();
			showGetPhotoMenu();
			break;
		}
	}

	private void closeKeyboard() {
		// 隐藏软键盘
		try {
			// Any exception, such as a null getCurrentFocus() when nothing has focus, is caught
			// and logged so the photo menu still opens.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void submitMessage(String memo, byte[] image) {
		TopParameters params = new TopParameters();
		params.setMethod("taobao.refund.message.add");
		params.addParam("refund_id", refundId.toString());
		params.addParam("content", memo);
		if (image != null) {
			// Example: refund 123 uploads its photo as "123.jpg" under the "image" parameter.
			FileItem fileItem = new FileItem(refundId + ".jpg", image);
			params.addAttachment("image", fileItem);
		}

		TopAndroidClient client = TopAndroidClient
				.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		// onComplete and showErrorText move their view work onto the UI thread with runOnUiThread
		// before touching views.
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject jsonObject, final String responseText) {
				// If the user already left the screen, the success result and toast are skipped.
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent();
							RefundMessageActivity.this.setResult(RESULT_OK,
									intent);
							RefundMessageActivity.this.finish();
							Utility.showToast(
									RefundMessageActivity.this,
									R.string.alert_refund_message_success,
									Toast.LENGTH_SHORT);
						}
					});
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				// Only errors whose sub code starts with "isv." are reported, together with the
				// request parameters; every error is still shown to the user.
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(),
							params.toString(), error);
				}
			}

			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	/**
	 * Restores the submit button and hides the progress bar before showing the message, unless the
	 * activity is finishing, in which case it only logs.
	 */
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (RefundMessageActivity.this.isFinishing()) {
					Log.d("APP",
							"RefundRefuseActivity isFinishing auth canceled");
				} else {
					progHeader.setVisibility(View.GONE);
					btnSubmit.setVisibility(View.VISIBLE);
					Utility.showToast(RefundMessageActivity.this, ret,
							Toast.LENGTH_LONG);
				}
			}
		});
	}
}
