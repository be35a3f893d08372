/*
 * Shows a vertical list of idea images for one category. The list is filled first from the local
 * store and then page by page from the server as the user nears its end. LoadLocalImagesTask reads
 * stored items; if it finds none it calls loadMoreImages, which posts a request.
 * ImageResponseHandler keeps the reply in responseBody, and FetchIdeasTask then parses it, stores
 * and appends the new items, and decides whether another page may follow. Row buttons download,
 * delete or share an image: a missing file is fetched by the image loader and saved by
 * DownloadWallpaperTask before the chosen share action runs.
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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.IdeasDataList;
import com.android.objects.ImageData;
import com.android.objects.ImageDataQueue;
import com.hd.fashion.IdeasActivity;
import com.hd.fashion.MyApplication;
import com.hd.fashion.adapter.IdeasListAdapter;
import com.hd.fashion.db.CacheCleaner;
import com.hd.fashion.ui.DialogHelper;
import com.hd.fashion.util.AppUtils;
import com.hd.fashion.util.Logger;
import com.hd.fashion.util.ScreenUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hd.fashion.api.ApiConfig;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class IdeasListFragment extends Fragment {

	public static String getFragmentTag() {
		return "IdeasListFragment";
	}
	
	private String logTag = IdeasListFragment.class.getSimpleName();
	
	/**
	 * Backing list for the adapter. The background tasks fill it off the main thread, and it is
	 * rebuilt from the application object after each load. Positions in it match adapter
	 * positions, which updateImageAt relies on.
	 */
	private ArrayList<ImageData> imageDataList = new ArrayList<>();
	private DialogHelper alertHelper = new DialogHelper();
	/**
	 * Created lazily by showProgress on its first show and then reused for every later show and
	 * hide. It is never set back to null.
	 */
	private Dialog progressDialog;
	/**
	 * Set once in onCreate. It is passed both to the local store and to the server request, so
	 * stored items and fetched pages stay grouped by the same category.
	 */
	private String categoryId;
	
	private ImageLoader imageLoader;
	private RecyclerView recyclerView;
	private IdeasListAdapter imageAdapter;
	private TextView noMediaText;
	
	/**
	 * Parse state for the latest server reply. responseBody is written by ImageResponseHandler and
	 * read by FetchIdeasTask; all three are cleared in onDestroyView.
	 */
	private IdeasDataList ideasData;
	private Type responseType;
	private String responseBody;
	/**
	 * Holds only the latest client. loadMoreImages cancels the previous client's requests before
	 * it replaces it.
	 */
	private AsyncHttpClient httpClient;
	/**
	 * Starts false. It is turned off right before each request and turned on again only after
	 * local items are found or a full page arrives, so scrolling starts no new request while one
	 * is pending or after the last page.
	 */
	private boolean loadMoreEnabled;
	
	/**
	 * Local per-category image store. It is read by LoadLocalImagesTask through getImages, and
	 * each fetched item is written to it through insertImage.
	 */
	private CacheCleaner imageStore;
	/**
	 * The current delete confirmation dialog, if any. deleteImage closes the old one first, so at
	 * most one is kept.
	 */
	private androidx.appcompat.app.AlertDialog confirmDialog;

	/**
	 * Requests the next page once the visible rows reach to within five items of the adapter's
	 * end.
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			int visibleItems = recyclerView.getChildCount();
			int totalItemCount = layoutManager.getItemCount();

			// For example, with 40 items, the first visible position 30 and 6 children, 30 + 6 =
			// 36 >= 35, so a load is attempted. With the first visible position 20, 26 < 35 and
			// nothing happens.
			boolean isNearEnd = (visibleItems + layoutManager.findFirstVisibleItemPosition()) >= totalItemCount - 5;

			// If we are near the end of the list
			if (isNearEnd) {
				if (isLoadMoreEnabled()) {
					loadMoreImages();
				}
			}
		}
	};
	
	/**
	 * Dismisses the dialog if it is shown, cancels it and drops the reference. Any exception is
	 * logged, so a dialog whose window is already gone does not crash the caller.
	 */
	private void dismissConfirmDialog() {
		try {
			if (confirmDialog != null) {
				if (confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}
				confirmDialog.cancel();
				confirmDialog = null;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * Shows the empty-state text only when the list is null or empty. The visibility is changed
	 * only when it differs from the current one.
	 */
	private void updateEmptyView() {
		if (imageDataList == null || imageDataList.size() == 0) {
			if (noMediaText.getVisibility() == View.GONE) {
				noMediaText.setVisibility(View.VISIBLE);
			}
		} else {
			if (noMediaText.getVisibility() == View.VISIBLE) {
				noMediaText.setVisibility(View.GONE);
			}
		}
		
		// Runs in both branches, so the adapter also receives an empty list.
		imageAdapter.setImageList(imageDataList);
	}

	/**
	 * Fetches the next page. It does nothing but show an alert when there is no network, and any
	 * exception, such as a detached activity, is only logged.
	 */
	private void loadMoreImages() {
		try {
			if (AppUtils.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
				// The third value is the adapter's current item count as text, for example "20"
				// after one full page, so each request follows on from the items already shown.
				RequestParams params = ApiConfig.getIdeasParams(
						Objects.requireNonNull(getActivity()),
						categoryId,
						String.valueOf(imageAdapter.getImageCount()));
	
				Logger.debug(logTag, "params:" + params);
				
				// Turned off before posting so the scroll listener, which fires on every scroll
				// step, does not start a second request. ImageResponseHandler.onFinish also relies
				// on this to know the reply must be parsed.
				disableLoadMore();
	
				if (httpClient != null) {
					// The true argument lets a still running earlier request be interrupted, so
					// only one reply is handled at a time.
					httpClient.cancelRequests(Objects.requireNonNull(getActivity()), true);
				}
	
				httpClient = new AsyncHttpClient(false, 80, 443);
				AppUtils.configureClient(Objects.requireNonNull(getActivity()), httpClient, true);
	
				httpClient.post(
						Objects.requireNonNull(getActivity()),
						ApiConfig.getIdeasUrl(),
						params,
						new ImageResponseHandler());
			} else {
				// Shown as an alert rather than a toast. The flag is left as it was, so a later
				// scroll can try again.
				alertHelper.showAlert(
						Objects.requireNonNull(getActivity()),
						getString(R.string.title_connection),
						getString(R.string.msg_connection_not_available), false);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Takes the loader's shared instance. If that fails, imageLoader stays null and the adapter is
	 * built with null.
	 */
	private void initImageLoader() {
		try {
			imageLoader = ImageLoader.getInstance();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * These three accessors are the only places that read or write loadMoreEnabled.
	 */
	private boolean isLoadMoreEnabled() {
		return loadMoreEnabled;
	}
	
	private void enableLoadMore() {
		loadMoreEnabled = true;
	}

	private void disableLoadMore() {
		loadMoreEnabled = false;
	}

	/**
	 * Cancels the page request, closes the dialogs, drops the held reply, the parsed data and the
	 * list, and detaches the adapter. Errors are only printed, so super.onDestroyView() always runs.
	 */
	@Override
	public void onDestroyView() {
		try {
			if (httpClient != null) {
				httpClient.cancelRequests(Objects.requireNonNull(getActivity()), true);
			}
			// Hides a progress dialog that may still be showing from a request, task or download
			// that was cut short.
			showProgress(false, getString(R.string.loading));
			dismissConfirmDialog();
			responseBody = null;
			responseType = null;
			ideasData = null;

			// The list is emptied here as well as in onCreateView, so a recreated view reloads
			// from the store instead of showing stale rows twice.
			imageDataList.clear();
			
			imageAdapter.clearItems();
			recyclerView.removeAllViewsInLayout();
			recyclerView.setAdapter(null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}

	/**
	 * Runs after a fetched bitmap has been saved to storage. It refreshes the gallery, runs the
	 * share action picked by share_type, then refreshes the row so it can reflect the new file.
	 */
	private void handleDownloadedImage(ImageDataQueue imageQueue) {
		// Nothing happens when no path can be resolved, not even the row refresh.
		String sdcardPath = AppUtils.getImagePath(imageQueue.photo);
		if (sdcardPath != null && sdcardPath.length() > 0) {

			Logger.debug("sdcardPath", sdcardPath);
			File imageFile = new File(sdcardPath);

			AppUtils.refreshGallery(Objects.requireNonNull(getActivity()), imageFile);

			if (getActivity() instanceof IdeasActivity) {
				IdeasActivity ideasActivity = (IdeasActivity) getActivity();
				if (ideasActivity != null) {
					// Type 1 uses the special "set_wallpaper" target, 2 opens a general share, 3
					// to 5 pass a specific app's package, and 0 or any other value only shows the
					// downloaded toast.
					if (imageQueue.share_type == 1) {
						ideasActivity.shareImageWithApp(ideasActivity, sdcardPath, "set_wallpaper");
					} else if (imageQueue.share_type == 2) {
						ideasActivity.shareImage(ideasActivity, sdcardPath);
					} else if (imageQueue.share_type == 3) {
						ideasActivity.shareImageWithApp(ideasActivity, sdcardPath, "com.whatsapp");
					} else if(imageQueue.share_type == 4) {
						ideasActivity.shareImageWithApp(ideasActivity,sdcardPath, "com.instagram.android");
					}else if(imageQueue.share_type == 5) {
						ideasActivity.shareImageWithApp(Objects.requireNonNull(getActivity()), sdcardPath, "com.facebook.katana");
					} else {
						alertHelper.showToast(
								getActivity(),
								getString(R.string.msg_downloaded_successfully));
					}
				}
			}

			updateImageAt(imageQueue.position, imageQueue.photo);
		}
	}

	/**
	 * Only reads arguments here. The view and all loading are set up later, in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falls back to the default category when no "category_id" argument is given, so
		// categoryId is set either way.
		if (getArguments() != null && getArguments().containsKey("category_id")) {
			categoryId = getArguments().getString("category_id");
		} else {
			categoryId = ScreenUtils.getDefaultCategoryId(getActivity());
		}
	}

	/**
	 * Builds the list, wires the scroll and click listeners, and then starts the local load. The
	 * adapter must exist before LoadLocalImagesTask, because its onPostExecute and loadMoreImages
	 * both use it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ideas_list, container, false);

		initImageLoader();

		// Must be created before LoadLocalImagesTask runs, because that task reads from this
		// store.
		imageStore = new CacheCleaner(getActivity());

		recyclerView = view.findViewById(R.id.list_my_ideas);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
		recyclerView.addOnScrollListener(scrollListener);

		imageAdapter = new IdeasListAdapter(getActivity(), imageLoader);
		recyclerView.setAdapter(imageAdapter);
		recyclerView.setHasFixedSize(true);

		// The clicked view's tag holds the row's ImageData; clicks on views with no tag are
		// ignored.
		imageAdapter.setOnItemClickListener((position, clickedView) -> {
			ImageData data = (ImageData) clickedView.getTag();
			if (data != null) {
				switch (clickedView.getId()) {
					case R.id.lay_my_ideas:
						if (getActivity() instanceof IdeasActivity) {
							IdeasActivity ideasActivity = (IdeasActivity) getActivity();
							if (ideasActivity != null) {
								ideasActivity.openIdeaDetail(position);
							}
						}
						break;
					case R.id.img_download: {
						// The download button toggles: if the file already exists it asks to
						// delete it, otherwise it downloads with share type 0, which only shows a
						// toast afterwards.
						if (AppUtils.isImageDownloaded(getActivity(), data)) {
							deleteImage(data, position);
						} else {
							shareImage(position, data, 0);
						}
					}
					break;
					case R.id.img_set_image_as: {
						shareImage(position, data, 1);
					}
					break;
					case R.id.img_share: {
						shareImage(position, data, 2);
					}
					break;
					case R.id.img_share_what_app:
						{

							// The share is attempted only when the target app is installed;
							// otherwise the user is told to install it first.
							if(AppUtils.isAppInstalled(Objects.requireNonNull(getActivity()), "com.whatsapp")){
								shareImage(position, data, 3);
							}else{
								alertHelper.showToast(
										getActivity(),getString(R.string.msg_install_application_first));
							}
						}
						break;
						case R.id.img_share_instagram: {

							    if(AppUtils.isAppInstalled(Objects.requireNonNull(getActivity()), "com.instagram.android")){
									shareImage(position, data, 4);
								}else{
									alertHelper.showToast(
										getActivity(),getString(R.string.msg_install_application_first));
								}
							}
						break;
					}

			}
		});

		noMediaText = view.findViewById(R.id.imgNoMedia);
		// Hidden until a load finishes and updateEmptyView decides.
		noMediaText.setVisibility(View.GONE);

		try {
			imageDataList.clear();
			// Cleared first so items added by the task are not appended to any left from an
			// earlier view.
			new LoadLocalImagesTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * Replaces the list's contents with the application's stored list. On any failure it logs the
	 * error and leaves the list as it is after clear.
	 */
	private void loadImagesFromApp(Context ctx) {
		try {
			MyApplication app = (MyApplication) ctx.getApplicationContext();
			imageDataList.clear();
			imageDataList.addAll(app.getIdeasImages());
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Loads the stored items for the category on a worker thread. If any are found they are shown;
	 * otherwise the first server page is requested.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadLocalImagesTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgress(true, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// Appends stored rows, then passes the list to the application, then reads the
				// application's list back into imageDataList.
				imageDataList.addAll(imageStore.getImages(categoryId));
				cacheImages(Objects.requireNonNull(getActivity()), imageDataList);
				loadImagesFromApp(Objects.requireNonNull(getActivity()));

				Logger.debug(logTag, "ideasImageDatas size:" + imageDataList.size());

			} catch (Exception e) {
				Logger.logException(e);
			}

			// Always true, even after an exception, so onPostExecute's choice depends only on
			// whether the list has items.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			showProgress(false, getString(R.string.loading));

			Logger.debug(logTag, "result:" + result);
			// With stored items, paging is allowed to continue from the end of them.
			if(imageDataList.size() >0){
				updateEmptyView();
				recyclerView.post(() -> {
					if (!result) {
						disableLoadMore();
					} else {
						enableLoadMore();
					}
				});
			}else {
				// With no stored items, the server's first page is requested, with the adapter
				// count giving "0".
				loadMoreImages();
			}
		}
	}

	/**
	 * The position must be inside imageDataList, or set throws. Nothing changes while the adapter
	 * is null.
	 */
	private void updateImageAt(int position, ImageData imageData) {
		if (imageAdapter != null) {
			imageDataList.set(position, imageData);
			imageAdapter.updateItem(position, imageData);
		}
	}

	/**
	 * Carries out the action picked by type (0 to 5, mapped as in handleDownloadedImage). An image
	 * already on storage is acted on at once; otherwise it is downloaded first and the action runs
	 * when the save completes.
	 */
	private void shareImage(int position, ImageData imageData, int type) {
		// The network check comes first, so even an image already on storage cannot be shared
		// while offline.
		if (AppUtils.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
			if (AppUtils.isImageDownloaded(Objects.requireNonNull(getActivity()), imageData)) {
				String sdcardPath = AppUtils.getImagePath(imageData);
				if (sdcardPath != null && sdcardPath.length() > 0) {
					if (getActivity() instanceof IdeasActivity) {
						IdeasActivity ideasActivity = (IdeasActivity) getActivity();
						if (ideasActivity != null) {
							if (type == 1) {
								ideasActivity.shareImageWithApp(ideasActivity, sdcardPath, "set_wallpaper");
							} else if (type == 2) {
								ideasActivity.shareImage(ideasActivity, sdcardPath);
							} else if( type == 3) {
								ideasActivity.shareImageWithApp(ideasActivity,sdcardPath, "com.whatsapp");
							} else if(type == 4) {
								ideasActivity.shareImageWithApp(ideasActivity,sdcardPath, "com.instagram.android");
							} else if(type == 5) {
								ideasActivity.shareImageWithApp(Objects.requireNonNull(getActivity()), sdcardPath, "com.facebook.katana");
							} else {
								alertHelper.showToast(
										getActivity(),
										getString(R.string.msg_downloaded_successfully));
							}
						}
					}
				}
			} else {
				// Carries position and type through the download, so the share action and the row
				// update can run once the bitmap is saved.
				ImageDataQueue imageQueue = new ImageDataQueue();
				imageQueue.photo = imageData;
				imageQueue.position = position;
				imageQueue.share_type = type;
				try {

					String downloadPath = AppUtils.getStoragePath(Objects.requireNonNull(getActivity()), true);
					// Without a storage path the download is skipped silently.
					if (downloadPath == null || downloadPath.length() == 0) {
						return;
					}
					downloadImage(imageQueue);

				} catch (Exception e) {
					Logger.logException(e);
				}

			}
		} else {
			alertHelper.showAlert(
					Objects.requireNonNull(getActivity()),
					getString(R.string.title_connection),
					getString(R.string.msg_connection_not_available), false);
		}
	}

	/**
	 * Asks for confirmation and then deletes the stored copy of the image. The row stays in the
	 * list and is only refreshed.
	 */
	private void deleteImage(ImageData imageData, int position) {
		try {

			dismissConfirmDialog();

			Context context = Objects.requireNonNull(getActivity());
			androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
			dialogBuilder.setTitle(R.string.title_image_delete);
			dialogBuilder.setMessage(R.string.msg_image_delete);
			dialogBuilder.setCancelable(true);
			dialogBuilder.setPositiveButton(R.string.btn_del, (dialogInterface, i) -> {
				try {
					if (dialogInterface != null) {
						dialogInterface.dismiss();
					}

					// Checked again at confirm time, because the file may have changed while the
					// dialog was open.
					if (AppUtils.isImageDownloaded(Objects.requireNonNull(getActivity()), imageData)) {
						String sdcardPath = AppUtils.getImagePath(imageData);
						if (sdcardPath != null && sdcardPath.length() > 0) {
							File imageFile = new File(sdcardPath);
							AppUtils.deleteFile(Objects.requireNonNull(getActivity()), imageFile);
							try {
								// The local file path is also a cache key in the image loader.
								// These entries are removed so the deleted file's picture is not
								// served from cache.
								MemoryCacheUtils.removeFromCache(imageFile.getAbsolutePath(), imageLoader.getMemoryCache());
								DiskCacheUtils.removeFromCache(imageFile.getAbsolutePath(), imageLoader.getDiskCache());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Hands the same item back to the adapter after the file is gone.
						updateImageAt(position, imageData);
					}

				} catch (Exception e) {
					Logger.logException(e);
				}
			});

			dialogBuilder.setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
				if (dialogInterface != null) {
					try {
						dialogInterface.dismiss();
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			});

			// Kept in a field so dismissConfirmDialog and onDestroyView can close it.
			confirmDialog = dialogBuilder.create();
			confirmDialog.show();
			// The buttons are looked up after show(), because the dialog's buttons are created
			// when it is shown.
			Button btnDel = confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			btnDel.setTextColor(androidx.core.content.ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.bg_theme_system));

			Button btnCancel = confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			btnCancel.setTextColor(androidx.core.content.ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.txt_light_gray));
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Fetches the full image through the image loader, then passes the bitmap to
	 * DownloadWallpaperTask to save. The progress dialog stays up from the start of loading until
	 * the save finishes or fails.
	 */
	private void downloadImage(ImageDataQueue imageQueue) {

		final String url_path = ApiConfig.getImageUrl(imageQueue.photo);
		Logger.debug(logTag, "url_path:" + url_path);

		// Removing both cache entries first makes the loader fetch the image again instead of
		// returning a cached copy.
		MemoryCacheUtils.removeFromCache(url_path, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache(url_path, imageLoader.getDiskCache());

		imageLoader.loadImage(url_path, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// Type 0 is a plain download and gets the download label; any other type gets the
				// preparing-to-share label.
				String labelMessage = imageQueue.share_type == 0 ? getString(R.string.download_pic): getString(R.string.preparing_to_share);
				showProgress(true, labelMessage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				showProgress(false, getString(R.string.loading));
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				showProgress(false, getString(R.string.loading));

				alertHelper.showToast(
						Objects.requireNonNull(getActivity()),
						getString(R.string.msg_no_images_found));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				if (loadedImage != null) {

					// On success the progress dialog stays up; DownloadWallpaperTask hides it when
					// saving ends.
					new DownloadWallpaperTask(imageQueue, loadedImage).execute();

				} else {
					showProgress(false, getString(R.string.loading));

					alertHelper.showToast(
							Objects.requireNonNull(getActivity()),
							getString(R.string.msg_no_images_found));
				}
			}
		});
	}

	/**
	 * Saves the loaded bitmap to storage on a worker thread, then on the main thread either runs
	 * handleDownloadedImage or shows a failure toast.
	 */
	@SuppressLint("StaticFieldLeak")
	private class DownloadWallpaperTask extends AsyncTask<String, Void, String> {

		private ImageDataQueue imageQueue;
		private Bitmap bitmap;

		DownloadWallpaperTask(ImageDataQueue imageQueue, Bitmap bitmap) {
			this.imageQueue = imageQueue;
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String path = null;

			try {

				// The file name joins a fixed prefix with the photo's id and name, so each image
				// gets its own stable name.
				String displayName = "Tattoo Maker App_" + imageQueue.photo.id + "_" +
						imageQueue.photo.name;

				if (bitmap != null) {
					try {
						// Saved at quality 100 in jpg format; the resulting path, or null, is what
						// onPostExecute receives.
						path = AppUtils.saveBitmap(Objects.requireNonNull(getActivity()), bitmap, displayName, 100, "jpg");

					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}

			return path;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				showProgress(false, getString(R.string.loading));

				if (result != null && result.length() != 0) {
					Logger.debug(logTag, "Wallpaper has been download successfully.");

					File imageFile = new File(result);
					// A path was returned but no file exists there, so the leftover entry is
					// removed and the user sees the not-found message.
					if (imageFile.exists()) {
						handleDownloadedImage(imageQueue);

					} else {
						AppUtils.deleteFile(Objects.requireNonNull(getActivity()), imageFile);

						alertHelper.showToast(
								Objects.requireNonNull(getActivity()),
								getString(R.string.msg_no_images_found));
					}
				} else {
					alertHelper.showToast(
							Objects.requireNonNull(getActivity()),
							getString(R.string.msg_failed_to_save_image));
				}
			} catch (Exception e) {
				// Once the screen is left there is no activity left to show the message on.
				if (getActivity() != null) {
					alertHelper.showToast(
							Objects.requireNonNull(getActivity()),
							getString(R.string.msg_failed_to_save_image));
				}
				Logger.logException(e);
			}
		}
	}

	/**
	 * Parses the reply kept in responseBody on a worker thread. New items go to the local store
	 * and the list, and the task decides whether another page may be requested.
	 */
	@SuppressLint("StaticFieldLeak")
	private class FetchIdeasTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgress(true, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Stays false for an empty or failed reply, for status 0, for an unknown status, and
			// for an empty page, so paging stops in each of those cases.
			boolean isMoreItemsAvailable = false;

			try {
				if (responseBody != null && responseBody.length() > 0) {

					Logger.debug(logTag, "response:" + responseBody);

					responseType = new TypeToken<IdeasDataList>() {
					}.getType();
					ideasData = new Gson().fromJson(responseBody, responseType);

					if (ideasData != null && ideasData.statuscode == 0) {
						isMoreItemsAvailable = false;
					} else if (ideasData != null && ideasData.statuscode == 1) {
						if (ideasData.imageData != null && !ideasData.imageData.isEmpty()) {
							for (int index = 0; index < ideasData.imageData.size(); index++) {
								// Each item is stored under the current category and appended in
								// reply order.
								imageStore.insertImage(ideasData.imageData.get(index), categoryId);
								imageDataList.add(ideasData.imageData.get(index));
							}

							// The grown list is pushed to the application object and read back,
							// matching what LoadLocalImagesTask does.
							cacheImages(Objects.requireNonNull(getActivity()), imageDataList);
							loadImagesFromApp(Objects.requireNonNull(getActivity()));
							// A full page of 20 items means more may follow
							isMoreItemsAvailable = ideasData.imageData.size() >= 20;
						}
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}

			return isMoreItemsAvailable;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			showProgress(false, getString(R.string.loading));

			Logger.debug(logTag, "result:" + result);
			updateEmptyView();
			// Posted so the flag changes only after the list has handled the new items. The layout
			// pass after setImageList would otherwise trigger onScrolled and start the next
			// request at once.
			recyclerView.post(() -> {
				if (!result) {
					disableLoadMore();
				} else {
					enableLoadMore();
				}
			});
		}
	}

	/**
	 * Keeps the raw reply and hands it to FetchIdeasTask once the request ends, whether it
	 * succeeded or failed.
	 */
	private class ImageResponseHandler extends AsyncHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();

			showProgress(true, getString(R.string.loading));
		}

		@Override
		public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBytes) {
			try {

				// The charset name comes from a string resource. If decoding fails, responseBody
				// keeps its previous value.
				responseBody = new String(responseBytes, getString(R.string.lbl_utf8));

				if (responseBody.length() > 0) {
					Logger.debug(logTag, "getImages response:" + responseBody);
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headerArray, byte[] errorResponse,
							  Throwable e) {
			try {
				Logger.debug(logTag, "error:" + e.getMessage());
				// A failed page has no reply, so FetchIdeasTask must not parse the previous one.
				responseBody = null;

				showProgress(false, getString(R.string.loading));
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();

			// The flag is still off after loadMoreImages, so the reply is parsed. If it has been
			// turned back on meanwhile, only the progress dialog is hidden.
			if (!isLoadMoreEnabled()) {
				new FetchIdeasTask().execute();
			} else {
				showProgress(false, getString(R.string.loading));
			}
		}
	}

	/**
	 * Shows or hides the single shared progress dialog and sets its message text. The dialog
	 * cannot be cancelled by the user, so each show needs a matching hide from code.
	 */
	private void showProgress(boolean show, String labelMessage) {
		if (show) {
			try {
				// Built once with a themed context, no title, a transparent background and the
				// custom progress layout.
				if (progressDialog == null) {
					ContextThemeWrapper ctx = AppUtils.getThemedContext(Objects.requireNonNull(getActivity()));
					progressDialog = new Dialog(ctx);
					progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					progressDialog.setContentView(R.layout.custom_dialog_progress);
					progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color
							.TRANSPARENT));
					progressDialog.setCancelable(false);
				}

				Window progressWindow = progressDialog.getWindow();
				if (progressWindow != null) {
					TextView txtMessage = progressWindow.findViewById(
							R.id.txt_message);
					txtMessage.setText(labelMessage);
				}

				// Calling show on a dialog that is already showing is skipped, so nested shows
				// only change the message.
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}

			} catch (Exception e) {
				Logger.logException(e);
			}
		} else {
			try {
				if (progressDialog != null) {
					// The dialog is cancelled and hidden but kept, so the next show reuses it. The
					// message is still updated while it is hidden.
					progressDialog.cancel();
					progressDialog.hide();

					Window progressWindow = progressDialog.getWindow();
					if (progressWindow != null) {
						TextView txtMessage = progressWindow.findViewById(
								R.id.txt_message);
						txtMessage.setText(labelMessage);
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Passes the current list to the application object, from where loadImagesFromApp reads it
	 * back. A cast or call failure is only logged.
	 */
	private void cacheImages(Context ctx, ArrayList<ImageData> imageDataArrayList) {
		try {
			MyApplication app = (MyApplication) ctx.getApplicationContext();
			app.setIdeasImages(imageDataArrayList);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
