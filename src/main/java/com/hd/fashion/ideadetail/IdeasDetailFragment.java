/*
 * A full-screen viewer for one idea image, with pinch zoom, that can step through the
 * application's image list and download, share, set as, or delete the local copy of the shown
 * image. onCreate reads the arguments, onCreateView wires the buttons and fills the list, and
 * refreshCurrentImage chooses currentImage from imagePosition before loading it through the shared
 * ImageLoader. A share or download goes through shareImage. If the file is already saved,
 * shareImage passes it to IdeasActivity at once. Otherwise downloadForShare fetches the bitmap,
 * SaveBitmapTask writes it off the main thread, and handleDownloadedImage finishes the same
 * share_type the click chose.
 */
package com.hd.fashion.ideadetail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.objects.ImageData;
import com.android.objects.ImageDataQueue;
import com.android.pinchzoom.PhotoViewAttacher;
import com.hd.fashion.IdeasActivity;
import com.hd.fashion.LocalBaseActivity;
import com.hd.fashion.MyApplication;
import com.hd.fashion.api.ApiConfig;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.widget.ProgressDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.hd.fashion.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;

public class IdeasDetailFragment extends Fragment {
	/**
	 * Wraps fullPhotoView for pinch zoom; its matrix is reset after each image finishes loading,
	 * so a new image does not inherit the previous zoom.
	 */
	private PhotoViewAttacher photoAttacher;
	private String logTag = IdeasDetailFragment.class.getSimpleName();
	private DialogHelper messageHelper = new DialogHelper();
	private ProgressBar progressBar;
	/**
	 * A copy of the application's list, taken in loadIdeasList; it stays empty when a single image
	 * came in through the arguments.
	 */
	private ArrayList<ImageData> ideasList = new ArrayList<>();
	/**
	 * Index into ideasList; it defaults to 0 and is only applied when it is below the list size.
	 */
	private int imagePosition;
	/**
	 * The image every button acts on; while it is null, clickListener ignores all clicks.
	 */
	private ImageData currentImage;
	private ImageView fullPhotoView;
	private ImageLoader imageLoader;
	private ImageView downloadButton;
	/**
	 * The open delete confirmation, kept so a new one can close the previous one first.
	 */
	private androidx.appcompat.app.AlertDialog alertDialog;

	/**
	 * Returns a fixed string, independent of the class's runtime name.
	 */
	public static String getFragmentName() {
		return "IdeasDetailFragment";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An image passed as JSON under "image_data" becomes currentImage, and the list is then
		// left empty, so refreshCurrentImage keeps it.
		if ((getArguments() != null) && (getArguments().containsKey("image_data"))) {
			String ideasDataJson = getArguments().getString("image_data");
			currentImage = new Gson().fromJson(ideasDataJson, ImageData.class);

			// Tracking only happens when the host is IdeasActivity, which the cast shows is a
			// LocalBaseActivity.
			if (getActivity() instanceof IdeasActivity) {
				LocalBaseActivity ideasBaseActivity = (IdeasActivity) getActivity();
				if (ideasBaseActivity != null) {
					ideasBaseActivity.trackEvent("notify_open", "Image Details");
				}
			}
		}
		if ((getArguments() != null) && (getArguments().containsKey("image_position"))) {
			// A missing value reads as 0, the first image in the list.
			imagePosition = getArguments().getInt("image_position", 0);
			Logger.debug(logTag, "image_position::" + imagePosition);
		}

		// The flag is stored as true before the level is reported, so the report fires only the
		// first time the flag reads false. If the host is not IdeasActivity at that moment, the
		// flag is still set and no report is sent.
		if (!AppUtils.getBoolean(getActivity(), "mobile_level_achieved", false)) {
			AppUtils.putBoolean(getActivity(), "mobile_level_achieved", true);
			if (getActivity() instanceof IdeasActivity) {

				LocalBaseActivity ideaBaseActivity = (IdeasActivity) getActivity();
				if (ideaBaseActivity != null) {
					ideaBaseActivity.onLevelAchieved("Image Details");
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				  Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ideas_detail, container,
				false);
		// imageLoader must exist before refreshCurrentImage below, because loadCurrentImage calls
		// it with no null check.
		initImageLoader();

		fullPhotoView = view.findViewById(R.id.imgFullPhoto);

		photoAttacher = new PhotoViewAttacher(fullPhotoView);
		// CENTER_INSIDE keeps the whole image visible before the user zooms.
		photoAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		progressBar = view.findViewById(R.id.progressBarView);
		// Hidden until a display load reports that it has started.
		progressBar.setVisibility(View.GONE);

		downloadButton = view.findViewById(R.id.img_download);
		downloadButton.setOnClickListener(clickListener);

		view.findViewById(R.id.img_share)
				.setOnClickListener(clickListener);
		view.findViewById(R.id.img_share_what_app)
				.setOnClickListener(clickListener);
		view.findViewById(R.id.img_share_instagram)
				.setOnClickListener(clickListener);
		view.findViewById(R.id.img_set_image_as)
				.setOnClickListener(clickListener);

		ImageView right_arrow = view
				.findViewById(R.id.img_right_arrow);
		right_arrow.setOnClickListener(clickListener);
		ImageView left_arrow = view
				.findViewById(R.id.img_left_arrow);
		left_arrow.setOnClickListener(clickListener);

		// The arrows, their separators and their frames are hidden together, because there is no
		// list to step through when one image was passed in.
		if (currentImage != null) {
			right_arrow.setVisibility(View.GONE);
			view.findViewById(R.id.sep_right_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.frm_right_arrow).setVisibility(View.GONE);
			left_arrow.setVisibility(View.GONE);
			view.findViewById(R.id.sep_left_arrow).setVisibility(View.GONE);
			view.findViewById(R.id.frm_left_arrow).setVisibility(View.GONE);
		} else {
			right_arrow.setVisibility(View.VISIBLE);
			view.findViewById(R.id.sep_right_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.frm_right_arrow).setVisibility(View.VISIBLE);
			left_arrow.setVisibility(View.VISIBLE);
			view.findViewById(R.id.sep_left_arrow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.frm_left_arrow).setVisibility(View.VISIBLE);
		}

		// The list must be filled before refreshCurrentImage, which picks currentImage out of it.
		// A single image passed in is shown alone, as its hidden arrows say.
		if (getArguments() == null || !getArguments().containsKey("image_data")) {
			loadIdeasList(getActivity());
		}

		refreshCurrentImage();
		return view;
	}

	/**
	 * Replaces the list contents with the application's current list. Any failure, such as a host
	 * application that is not MyApplication, is logged and leaves the list empty, so currentImage
	 * stays null and clicks do nothing.
	 */
	private void loadIdeasList(Context context) {
		try {
			MyApplication application = (MyApplication) context.getApplicationContext();
			ideasList.clear();
			ideasList.addAll(application.getIdeasList());

		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * share_type picks the action: 1 sets wallpaper, 2 opens a generic share, 3 targets WhatsApp,
	 * 4 Instagram, 5 Facebook, and any other value only reports the download. The same mapping is
	 * repeated in handleDownloadedImage.
	 */
	private void shareImage(ImageData imageData, int share_type) {
		// The network check runs first, so even an image that is already saved cannot be shared
		// while offline.
		if (!AppUtils.isNetworkAvailable(getActivity())) {
			messageHelper.showAlert(getActivity(),
					getString(R.string.title_connection),
					getString(R.string.msg_connection_not_available), false);
			return;
		}
		if (AppUtils.isImageDownloaded(getActivity(), imageData)) {
			String sdcardPath = AppUtils.getImagePath(imageData);
			if ((sdcardPath != null) && (sdcardPath.length() > 0)) {
				// Only an IdeasActivity host can carry out the share; under any other host a saved
				// image produces no action.
				if (getActivity() instanceof IdeasActivity) {
					IdeasActivity ideasBaseActivity = (IdeasActivity) getActivity();
					if (ideasBaseActivity != null) {
						if (share_type == 1) {
							ideasBaseActivity.shareImageTo(ideasBaseActivity, sdcardPath, "set_wallpaper");
						} else if (share_type == 2) {
							ideasBaseActivity.shareImage(ideasBaseActivity, sdcardPath);
						} else if (share_type == 3) {
							ideasBaseActivity.shareImageTo(ideasBaseActivity, sdcardPath, "com.whatsapp");
						} else if (share_type == 4) {
							ideasBaseActivity.shareImageTo(ideasBaseActivity, sdcardPath, "com.instagram.android");
						} else if (share_type == 5) {
							ideasBaseActivity.shareImageTo(getActivity(), sdcardPath, "com.facebook.katana");
						} else {
							messageHelper.showMessage(getActivity(), getString(R.string.msg_downloaded_successfully));
						}
					}
				}
			}
		} else {
			// The queue entry carries the photo and share_type through the asynchronous download,
			// so handleDownloadedImage can finish the requested action.
			ImageDataQueue imageDataQueue = new ImageDataQueue();
			imageDataQueue.photo = imageData;
			imageDataQueue.share_type = share_type;
			try {
				String sdcardPath = AppUtils.getDownloadDirectory(getActivity(), true);
				// The download only starts when a download directory path comes back non-empty;
				// otherwise the click ends silently.
				if ((sdcardPath != null) && (sdcardPath.length() != 0)) {
					downloadForShare(imageDataQueue);
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	private void confirmDelete(final ImageData imageData) {
		try {
			// Closes any earlier confirmation so that only one is tracked in alertDialog.
			dismissAlertDialog();
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.title_image_delete);
			builder.setMessage(R.string.msg_image_delete);
			builder.setCancelable(true);

			builder.setPositiveButton(R.string.btn_del, (dialog, which) -> {
				try {
					if (dialog != null) {
						dialog.dismiss();
					}

					// The download state is checked again when Delete is pressed, since the file
					// may have changed while the dialog was open.
					if (AppUtils.isImageDownloaded(getActivity(), imageData)) {
						String sdcardPath = AppUtils.getImagePath(imageData);
						if ((sdcardPath != null) && (sdcardPath.length() > 0)) {
							File file = new File(sdcardPath);
							AppUtils.deleteFile(getActivity(), file);
							try {
								// Cached copies are keyed by the file's absolute path and evicted,
								// so a stale bitmap of the deleted file is not served again.
								MemoryCacheUtils.removeFromCache(file.getAbsolutePath(), imageLoader.getMemoryCache());
								DiskCacheUtils.removeFromCache(file.getAbsolutePath(), imageLoader.getDiskCache());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Switches the button back to the download icon now that the file is gone.
						updateDownloadIcon();
					}
				} catch (Exception e) {
					Logger.error(e);
				}
			});

			builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
				if (dialog != null) {
					try {
						dialog.dismiss();

					} catch (Exception e) {
						Logger.error(e);
					}
				}
			});

			alertDialog = builder.create();
			alertDialog.show();

			// The buttons are only available once the dialog has been shown, so they are recolored
			// after show().
			Button btnDel = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			btnDel.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.bg_theme_system));

			Button btnCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			btnCancel.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.txt_light_gray));

		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Fetches the full image at its download URL as a bitmap, then hands it to SaveBitmapTask.
	 */
	private void downloadForShare(final ImageDataQueue imageDataQueue) {
		final String url_path = ApiConfig.getDownloadUrl(imageDataQueue.photo);
		Logger.debug(logTag, "url_path:" + url_path);
		// Any cached entry for the URL is evicted first, so the loader fetches the image again
		// rather than reusing a cached copy.
		MemoryCacheUtils.removeFromCache(url_path, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache(url_path, imageLoader.getDiskCache());
		imageLoader.loadImage(url_path, new ImageLoadingListener() {

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				showProgressDialog(false);
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				showProgressDialog(true);

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				showProgressDialog(false);

				messageHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {

				if (loadedImage != null) {
					new SaveBitmapTask(imageDataQueue, loadedImage).execute();
				} else {
					showProgressDialog(false);
					messageHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
				}
			}
		});
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentImage == null) return;
			switch (v.getId()) {
				// The left arrow moves to the next index and the right arrow to the previous one.
				// For example, with 10 images, left at index 9 and right at index 0 do nothing.
				case R.id.img_left_arrow:
					if (ideasList.size() != 0) {
						if (imagePosition < ideasList.size() - 1) {
							imagePosition = imagePosition + 1;
							refreshCurrentImage();
						}
					}
					break;
				case R.id.img_right_arrow:
					if (imagePosition > 0) {
						imagePosition -= 1;
						refreshCurrentImage();
					}
					break;
				case R.id.img_share:
					shareImage(currentImage,
							2);
					break;
				case R.id.img_share_what_app:
					if (AppUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
						shareImage(currentImage,
								3);
					} else {
						messageHelper.showMessage(getActivity(),
								getString(R.string.msg_install_application_first));
					}
					break;
				case R.id.img_share_instagram:
					if (AppUtils.isAppInstalled(getActivity(), "com.instagram.android")) {
						shareImage(currentImage,
								4);
					} else {
						messageHelper.showMessage(getActivity(),
								getString(R.string.msg_install_application_first));
					}
					break;
				// The same button downloads a missing image or, once the image is saved, asks
				// whether to delete it; updateDownloadIcon keeps its icon in step.
				case R.id.img_download:
					if (AppUtils.isImageDownloaded(getActivity(), currentImage)) {
						confirmDelete(currentImage);
					} else {
						shareImage(currentImage,
								0);
					}
					break;
				case R.id.img_set_image_as:
					shareImage(currentImage,
							1);
					break;
			}
		}
	};

	/**
	 * Picks currentImage from the list only when imagePosition is in range. For example, with 3
	 * images and position 5, currentImage keeps its earlier value, which is the passed-in image or
	 * null.
	 */
	private void refreshCurrentImage() {
		Logger.debug(logTag, "ideasListData.size():" + ideasList.size());
		Logger.debug(logTag, "image_position:" + imagePosition);
		if (ideasList.size() > imagePosition) {
			currentImage = ideasList.get(imagePosition);
		}

		updateDownloadIcon();
		loadCurrentImage();
	}

	/**
	 * Shows the download icon while the image is not saved and the delete icon once it is; with no
	 * current image the icon is left as it is.
	 */
	private void updateDownloadIcon() {
		if (currentImage != null) {
			if (!AppUtils.isImageDownloaded(getActivity(), currentImage)) {
				downloadButton
						.setImageResource(R.drawable.icon_ideas_download);

			} else {
				downloadButton
						.setImageResource(R.drawable.icon_ideas_delete_image);
			}
		}
	}

	/**
	 * The pending display task is cancelled so a late load does not write into this view. It runs
	 * before super.onDestroyView().
	 */
	private void clearImageView() {
		try {
			fullPhotoView.invalidate();
			fullPhotoView.setImageResource(0);
			fullPhotoView.setImageBitmap(null);
			fullPhotoView.setTag(null);
			imageLoader.cancelDisplayTask(fullPhotoView);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Clears the previous picture first, so it does not stay on screen while the next one loads.
	 */
	private void loadCurrentImage() {
		fullPhotoView.setImageResource(0);
		fullPhotoView.setImageBitmap(null);
		if (currentImage != null) {
			// The display URL is built for the screen width, which is separate from the full
			// download URL that downloadForShare uses.
			imageLoader.displayImage(
					ApiConfig.getDisplayUrl(currentImage,
							ScreenUtils.getScreenWidth(getActivity())), fullPhotoView, new ImageLoadingListener() {
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							try {
								setLoadingVisible(false);
							} catch (Exception e) {
								Logger.error(e);
							}
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							setLoadingVisible(true);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							try {
								setLoadingVisible(false);
								messageHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
							} catch (Exception e) {
								Logger.error(e);
							}
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							try {
								setLoadingVisible(false);
								// resetMatrix and update let the zoom state fit the new bitmap's
								// size.
								photoAttacher.resetMatrix();
								photoAttacher.update();
							} catch (Exception e) {
								Logger.error(e);
							}
						}
					});
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class SaveBitmapTask extends AsyncTask<String, Void, String> {
		private Bitmap bitmap;
		private ImageDataQueue imageDataQueue;

		SaveBitmapTask(ImageDataQueue imageDataQueue, Bitmap bitmap) {
			this.imageDataQueue = imageDataQueue;
			this.bitmap = bitmap;
		}

		@Override
		protected String doInBackground(String... params) {
			String localpath = null;
			try {
				// The file title joins a fixed prefix with the photo's id and name, for example id
				// 12 and name "rose" give "Tattoo Maker App_12_rose".
				String title = "Tattoo Maker App" + "_"
						+ imageDataQueue.photo.id + "_"
						+ imageDataQueue.photo.name;
				if (bitmap != null) {
					try {
						// The bitmap is saved as JPEG at quality 100. localpath stays null if the
						// bitmap is null or the save throws, and onPostExecute reports that as a
						// failure.
						localpath = AppUtils.saveBitmap(getActivity(),
								bitmap, title, 100, "jpg");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				Logger.error(e);
			}
			return localpath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String localPath) {
			super.onPostExecute(localPath);
			try {
				showProgressDialog(false);
				// There are three outcomes: an empty path means the save failed, a path with no
				// file behind it is removed and reported as not found, and an existing file goes
				// on to the share step.
				if ((localPath != null) && (localPath.length() != 0)) {
					Logger.debug(logTag,
							"Wallpaper has been download successfully.");
					File download_file = new File(localPath);
					if (download_file.exists()) {
						handleDownloadedImage(imageDataQueue);
					} else {
						AppUtils.deleteFile(getActivity(), download_file);
						messageHelper.showMessage(getActivity(),
								getString(R.string.msg_no_images_found));
					}
				} else {
					messageHelper.showMessage(getActivity(),
							getString(R.string.msg_failed_to_save_image));
				}

			} catch (Exception e) {
				// Once the screen is left there is no activity left to show the message on.
				if (getActivity() != null) {
					messageHelper.showMessage(getActivity(),
							getString(R.string.msg_failed_to_save_image));
				}
				Logger.error(e);
			}
		}
	}

	private void handleDownloadedImage(ImageDataQueue imageDataQueue) {
		// The share path is recomputed from the photo rather than taken from the path saveBitmap
		// returned, so saveBitmap and getImagePath must resolve to the same file or the share
		// step finds nothing.
		String sdcardPath = AppUtils.getImagePath(imageDataQueue.photo);
		if ((sdcardPath != null) && (sdcardPath.length() > 0)) {
			Logger.debug("sdcardPath", sdcardPath);
			File file = new File(sdcardPath);
			// Asks the gallery to pick up the new file before it is shared.
			AppUtils.refreshGallery(getActivity(), file);

			if (getActivity() instanceof IdeasActivity) {
				IdeasActivity ideasBaseActivity = (IdeasActivity) getActivity();
				if (ideasBaseActivity != null) {
					if (imageDataQueue.share_type == 1) {
						ideasBaseActivity.shareImageTo(ideasBaseActivity, sdcardPath, "set_wallpaper");
					} else if (imageDataQueue.share_type == 2) {
						ideasBaseActivity.shareImage(ideasBaseActivity, sdcardPath);
					} else if (imageDataQueue.share_type == 3) {
						ideasBaseActivity.shareImageTo(ideasBaseActivity, sdcardPath, "com.whatsapp");
					} else if (imageDataQueue.share_type == 4) {
						ideasBaseActivity.shareImageTo(ideasBaseActivity, sdcardPath, "com.instagram.android");
					} else if (imageDataQueue.share_type == 5) {
						ideasBaseActivity.shareImageTo(getActivity(), sdcardPath, "com.facebook.katana");
					} else {
						messageHelper.showMessage(getActivity(),
								getString(R.string.msg_downloaded_successfully));
					}
				}
			}

			// Switches the button to the delete icon now that the file exists.
			updateDownloadIcon();

		}
	}

	/**
	 * Built once on first show and reused afterwards. It cannot be cancelled by the user, and
	 * its background is fully transparent.
	 */
	private void showProgressDialog(boolean show) {
		try {
			if (show) {
				if (progressDialog == null) {
					progressDialog = new Dialog(getActivity());
					progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					progressDialog.setContentView(R.layout.custom_dialog_progress);
					progressDialog.setCancelable(false);
					final Window window = progressDialog.getWindow();
					if (window != null) {
						window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						final TextView txtMessage = window.findViewById(R.id.txt_message);
						txtMessage.setText(getString(R.string.loading));

						final ProgressBar dialogProgressBar = window.findViewById(R.id.custom_progress);
						dialogProgressBar.setIndeterminateDrawable(new ProgressDrawable());
					}
				}

				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			} else {

				if (progressDialog != null) {
					// Cancel and hide close the dialog but keep the object, so the next show
					// reuses it.
					progressDialog.cancel();
					progressDialog.hide();
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Controls the inline spinner for display loads; downloads use the modal progress dialog
	 * instead.
	 */
	private void setLoadingVisible(boolean visible) {
		if (visible) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the tracked dialog and clears the field, so a later call does nothing.
	 */
	private void dismissAlertDialog() {
		try {
			if (alertDialog != null) {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				alertDialog.cancel();
				alertDialog = null;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Uses the library's shared singleton; if getInstance throws, the failure is logged and
	 * imageLoader stays null.
	 */
	private void initImageLoader() {
		try {
			imageLoader = ImageLoader.getInstance();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void onDestroyView() {
		try {
			// Runs before super.onDestroyView() so the view is still attached while its load is
			// cancelled.
			clearImageView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}

	/**
	 * Created on first use by showProgressDialog and reused for later downloads.
	 */
	private Dialog progressDialog = null;

}
