/*
 * Lists the user's collected messages, loaded once through OtherUtil.loadMessages, and acts on
 * each by its type code. Taps open images, toggle voice playback on one shared MediaPlayer, open
 * or download files, play video, show locations, open links and open pages in WorkMainDetail; long
 * presses offer delete, copy and forward. Data for the search, gallery and forward screens is
 * handed over through their static fields just before startActivity. refreshList is the one place
 * that binds items to the adapter and toggles the empty view, and a file download's result returns
 * to its row through currentItem.
 */
package com.ralnozo.sdkdemo.personal.collection;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdk.utils.OtherUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.CommonUtil;
import com.ralnozo.sdkdemo.chatutil.FileOpener;
import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkdemo.customserver.forward.ForwardMessageActivity;
import com.ralnozo.sdkdemo.customserver.location.ShowLocation;
import com.ralnozo.sdkdemo.customserver.photo.GalleryActivity;
import com.ralnozo.sdkdemo.video.VideoPlayActivity;
import com.ralnozo.sdkdemo.work.WorkMainDetail;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends BaseActivity {

	private ListView listView;
	private CollectionAdapter adapter;
	private ImageLoader imageLoader;
	/**
	 * Backing list the adapter is built on; loadData replaces it with the loaded list and deletes
	 * remove from it.
	 */
	private List<MessageInfo> items = new ArrayList<MessageInfo>();
	/**
	 * One player shared by every voice row, released in onDestroy.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private RelativeLayout loadingLayout;
	private TextView emptyView;
	/**
	 * Row that the next downloadFileFinished result is applied to; set when a file download
	 * starts.
	 */
	private MessageInfo currentItem;
	/**
	 * Lets onResume skip the refresh right after onCreate, since loadData binds the list itself;
	 * later resumes refresh it.
	 */
	private boolean firstResume = true;

	public MediaListener fileCallback = new MediaListener() {

		@Override
		public void show(ImageView viewTag, String imagePath) {

		}

		@Override
		public void play(String url) {

		}

		@Override
		public void downloadVideoFinished(String videoPath, ImageView videoThumbView) {

		}

		@Override
		public void downloadHeadPhotoFinished(ImageView viewTag, String imagePath) {

		}

		@Override
		public void downloadFileFinished(String filePath) {

			try {
				// A valid downloaded path is stored on the row through setCity and status becomes
				// 3 before the file opens; an empty or invalid path sets status 2.
				if (!TextUtils.isEmpty(filePath) && FileUtil.isValidFile(filePath)) {
					currentItem.setCity(filePath);
					currentItem.setStatus(3);
					FileOpener.openFile(new File(filePath), CollectionActivity.this);
				} else {
					currentItem.setStatus(2);
				}
				refreshList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_activity);
		imageLoader = new ImageLoader(this);
		// When a voice finishes, the adapter is told to stop its playback state.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {

				try {
					adapter.stopPlayback();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		initViews();
		loadData();
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (!firstResume) {
			refreshList();
		}
		firstResume = false;
	}

	@Override
	protected void onPause() {

		super.onPause();
		try {
			if (adapter != null) {
				// Only the adapter's playback state is paused and stopped here; mediaPlayer is not
				// touched until onDestroy.
				adapter.pausePlayback();
				adapter.stopPlayback();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// a voice still playing stops with the screen
		mediaPlayer.release();
	}

	private void hideLoading() {

		// Posted to the UI thread so the load callbacks can call it from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				loadingLayout.setVisibility(View.GONE);
			}
		});
	}

	private void loadData() {

		// Stays visible until a callback or the catch below hides it, or until it is tapped.
		loadingLayout.setVisibility(View.VISIBLE);
		try {
			OtherUtil.getInstance(CollectionActivity.this).loadMessages(new OtherUtil.ListCallback() {

				@Override
				public void onList(List<MessageInfo> list) {

					// A non-empty result replaces items and binds it; an empty one only shows the
					// empty view, and no adapter is created.
					if (list.size() > 0) {
						items = list;
						refreshList();
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
					hideLoading();
				}
			}, new OtherUtil.ResultCallback() {

				@Override
				public void onSuccess() {

					hideLoading();
				}

				@Override
				public void onFailure() {

					hideLoading();
					emptyView.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {
			// A failure while starting the load is handled like onFailure.
			hideLoading();
			emptyView.setVisibility(View.VISIBLE);
			e.printStackTrace();
		}
	}

	private void initViews() {

		emptyView = (TextView) findViewById(R.id.textViewNo);
		loadingLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutJiazai);
		loadingLayout.setVisibility(View.GONE);
		loadingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				loadingLayout.setVisibility(View.GONE);
			}
		});
		ImageView backImageView = (ImageView) findViewById(R.id.left_bnt);
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView btnSearch = (ImageView) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					// Hands the current list to the search screen through a static field, not the
					// intent.
					CollectionSearchActivity.collectionList = items;
					Intent intent = new Intent(CollectionActivity.this, CollectionSearchActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		listView = (ListView) findViewById(R.id.collection_listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					final MessageInfo item = items.get(position);
					// Dispatch on the message type code; codes not listed are ignored.
					switch (item.getType()) {
					case 2:
						// image
						if (!TextUtils.isEmpty(item.getContent())) {
							GalleryActivity.currentMessage = item;
							Intent intent = new Intent(CollectionActivity.this, GalleryActivity.class);
							intent.putExtra("position", "1");
							startActivity(intent);
						}
						break;
					case 3:
						// voice: toggle playback
						if (item.isPinned()) {
							adapter.stopPlayback();
							item.setPinned(false);
						} else {
							adapter.stopPlayback();
							item.setPinned(true);
						}
						refreshList();
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						if (item.isPinned() && !TextUtils.isEmpty(item.getTime())) {
							// reset lets a player that has played before take a new source;
							// prepare runs synchronously, so the UI thread waits until the source
							// is ready.
							mediaPlayer.reset();
							mediaPlayer.setDataSource(item.getTime());
							mediaPlayer.prepare();
							mediaPlayer.start();
						}
						break;
					case 4:
						// file: open if present locally, otherwise download
						if (!TextUtils.isEmpty(item.getCity()) && FileUtil.isValidFile(item.getCity())) {
							FileOpener.openFile(new File(item.getCity()), CollectionActivity.this);
						} else {
							// the download's result goes to the item it was started for
							currentItem = item;
							FileUtil.downloadFileAsync(item.getProvince(), fileCallback);
							// Marks the row as downloading until downloadFileFinished sets 3 or 2.
							item.setStatus(1);
						}
						break;
					case 5:
						Intent videoIntent = new Intent(CollectionActivity.this, VideoPlayActivity.class);
						videoIntent.putExtra("videoUrl", item.getLabel());
						startActivity(videoIntent);
						break;
					case 7:
						Intent locationIntent = new Intent(CollectionActivity.this, ShowLocation.class);
						locationIntent.putExtra("lat", item.getLatitude());
						locationIntent.putExtra("lon", item.getLongitude());
						locationIntent.putExtra("name", item.getLocation());
						locationIntent.putExtra("address", item.getAddress());
						startActivity(locationIntent);
						break;
					case 8:
						// The source id is opened as a URI with ACTION_VIEW, letting the system
						// pick the handler.
						Uri uri = Uri.parse(item.getSourceId());
						Intent shareIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(shareIntent);
						break;
					case 12:
						String pay = item.getPayload();
						// Only payloads CommonUtil.isOwnServer accepts get the login parameters;
						// one already holding ? gets & before them, one without gets ?, so
						// path?a=1 becomes path?a=1&loginUserID=… and path becomes
						// path?loginUserID=….
						if (CommonUtil.isOwnServer(pay)) {
							if (pay.contains("?")) {
								pay += "&";
							} else {
								pay += "?";
							}
							// Each value goes through Uri.encode so an & or = inside it cannot
							// split the query.
							pay += "loginUserID=" + Uri.encode(AccountManager.getCurrentUser().getUserId());
							pay += "&loginUserName=" + Uri.encode(AccountManager.getCurrentUser().getLoginName());
							pay += "&enterprise=" + Uri.encode(CommonUtil.appSecret);
							pay += "&token=" + Uri.encode(AccountManager.getCurrentUser().getToken());
						}
						Intent goodIntent = new Intent(CollectionActivity.this, WorkMainDetail.class);
						goodIntent.putExtra("loadUrl", pay);
						goodIntent.putExtra("isUseBrowser", false);
						startActivity(goodIntent);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				try {
					final MessageInfo item = items.get(position);
					// Each dialog action works on the item and position captured when the row was
					// pressed.
					CollectionLongClickDialog dialog = new CollectionLongClickDialog(CollectionActivity.this, new CollectionLongClickDialog.LongClickListener() {

						@Override
						public void onDelete() {

							// The row is removed locally only after the server call succeeds, on
							// the UI thread; a failure leaves the list unchanged and shows
							// nothing.
							OtherUtil.getInstance(getApplicationContext()).requestFlag(item.getCover(), new OtherUtil.ResultCallback() {

								@Override
								public void onSuccess() {

									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											items.remove(position);
											refreshList();
										}
									});
								}

								@Override
								public void onFailure() {
								}
							});
						}

						@Override
						public void onCopy() {

							try {
								ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								// Copies the source id, not the displayed content.
								clipboardManager.setText(item.getSourceId());
								Toast.makeText(CollectionActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onForward() {

							try {
								ForwardMessageActivity.sharedMessage = item;
								Intent intent = new Intent(CollectionActivity.this, ForwardMessageActivity.class);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, item);
					dialog.show();
					// Returning true consumes the long press so a normal click is not also
					// delivered.
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
	}

	private void refreshList() {

		try {
			// The adapter is created on the first call over the current items list and reused
			// afterwards, where only a change notification is needed.
			if (adapter == null) {
				adapter = new CollectionAdapter(CollectionActivity.this, items, imageLoader);
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			// The empty view follows the list size on every refresh, so deleting the last row
			// shows it.
			if (items.size() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
