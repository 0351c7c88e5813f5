/*
 * Binds one chat message to a reused list row and handles every tap and long press on it, working
 * for an adapter that owns the shared MediaPlayer and ImageLoader and the chat settings. The
 * adapter calls bindMessage for each row it shows. It resets the row, picks a time label, and then
 * draws one of three things, switching on the message type: a notice line, the right layout for
 * messages whose isEnabled is true (with send state and read receipts), or the left layout for
 * other messages (with a sender lookup in group chats). The listeners are created once per holder
 * and read the message and position fields when they fire, so they act on whichever message was
 * bound last. Downloads started here report through mediaCallback and downloadCallback. These
 * write local paths and status codes onto the message, record them with RecordDao and ask the
 * adapter to redraw. imageLoadCallback sets a bitmap only while the view's tag still names the
 * loaded path.
 */
package com.ralnozo.sdkdemo.customserver;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.utils.FriendUtil;
import com.ralnozo.sdk.utils.FriendUtil.ResultCallback;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdk.utils.OtherUtil;
import com.ralnozo.sdk.utils.OtherUtil.DoneCallback;
import com.ralnozo.sdk.utils.OtherUtil.UserInfoCallback;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.AutoLinkTextView;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.chatutil.DateFormatUtil;
import com.ralnozo.sdkdemo.chatutil.EmojiSpanner;
import com.ralnozo.sdkdemo.chatutil.FileOpener;
import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkdemo.chatutil.MessageDialog;
import com.ralnozo.sdkdemo.customserver.forward.ForwardMessageActivity;
import com.ralnozo.sdkdemo.customserver.location.ShowLocation;
import com.ralnozo.sdkdemo.customserver.photo.GalleryActivity;
import com.ralnozo.sdkdemo.customserver.unreadcount.ChatUnreadMemberListActivity;
import com.ralnozo.sdkdemo.friend.FriendPersinalInformation;
import com.ralnozo.sdkdemo.personal.PersonalInformationSetting;
import com.ralnozo.sdkdemo.voice.VoicePlayer;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.ImageLoader.ImageCallback;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One instance lives with one row view, built from that row's convertView. Its mutable fields
 * describe the message it was last asked to draw, and every listener below is an instance field
 * bound to this holder, not to a particular message.
 */
public class CustomServiceMessageHolder
{
	/**
	 * The two halves of a row shown one at a time: left for messages whose isEnabled is false,
	 * right for the others. hideAllContent hides both before each bind, and the chosen branch
	 * shows one again.
	 */
	private RelativeLayout					leftLayout, rightLayout;
	/**
	 * leftRemindText carries notices for types 6, 9, 10 and 11 in place of either bubble.
	 * timeRemindText shows the label that formatTimeLabel returns when it isn't empty.
	 */
	private TextView						leftRemindText,
											timeRemindText;	
	/**
	 * Text bubbles. Types 1 and 100 to 103 fill them with emoji-parsed text, and type 12 fills
	 * them through setLinkText.
	 */
	private AutoLinkTextView				leftContent, rightContent;
	/**
	 * leftDownloadType and leftDownloadTypeVoice hold the same status icon in two places, and
	 * msg.isRead picks which one is visible. rightSendStatus shows the sending spinner or the
	 * failed icon.
	 */
	private ImageView						leftHeadPhoto, leftImage, leftDownloadType, leftDownloadTypeVoice,
											rightHeadPhoto, rightImage, rightSendStatus;
	/**
	 * rightUnreadCount and rightUnreadCountVoice are the same receipt text in two places, again
	 * chosen by isRead. The forward texts mark type 31 voices.
	 */
	private TextView						leftNickname, leftForwardText, rightForwardText, rightUnreadCount,
											rightUnreadCountVoice;

	private RelativeLayout					leftVoiceLayout, rightVoiceLayout;	
	/**
	 * The changed texts show a voice message's tag together with a done line, only while isRead is
	 * true.
	 */
	private TextView						leftVoiceTime, rightVoiceTime, leftChangedText, rightChangedText;
	private ImageView						leftVoiceAnim, rightVoiceAnim;
	/**
	 * Frame animations loaded once per holder in bindViews. startVoiceAnimation runs the one for
	 * the side in use. stopVoicePlayback stops both and puts the static drawables back.
	 */
	private AnimationDrawable				leftVoiceAnimation = null, rightVoiceAnimation = null;

	private RelativeLayout					leftFileLayout, rightFileLayout;
	private TextView						leftFileFormat, leftFileName, leftFileSize,
											rightFileFormat, rightFileName, rightFileSize;
	private ImageView						leftFileIcon, rightFileIcon;

	/**
	 * Video rows have no separate thumbnail view: the play button shows the thumbnail and also
	 * takes the clicks.
	 */
	private RelativeLayout					leftVideoLayout, rightVideoLayout;
	private ImageView						leftPlayButton, rightPlayButton;

	/**
	 * Location rows show a snapshot image plus either a name or an address, never both.
	 */
	private RelativeLayout					leftLocationLayout, rightLocationLayout;
	private ImageView						leftLocationImage, rightLocationImage;
	private TextView						leftLocationName, leftLocationAddress, rightLocationName, rightLocationAddress;

	private RelativeLayout					leftWebShareLayout, rightWebShareLayout;	
	private ImageView						leftWebShareImage, rightWebShareImage;
	private TextView						leftWebShareName, rightWebShareName;

	/**
	 * Shown under an outgoing message when msg.isOpen is false. Tapping it opens the verification
	 * dialog in addFriendClickListener.
	 */
	private TextView						rightNoFriendText;
	
	/**
	 * One rotate animation shared by rightSendStatus and both left download icons. Each bind
	 * clears it from those views before attaching it again, so it spins only on rows in a sending
	 * or downloading state.
	 */
	private Animation						sendAnimation;	
	
	/**
	 * Taken from the adapter, so it is the same player for every row. Stopping or resetting it
	 * here also ends playback that another row started.
	 */
	private MediaPlayer						mediaPlayer;
	private ImageLoader						imageLoader;
	private Context							context;
	private CustomServiceDetailAdapter		adapter;
	/**
	 * The message last passed to bindMessage. Listeners and callbacks read this field when they
	 * run, which may be after the row has been rebound to a different message.
	 */
	private MessageInfo						message;
	// the message whose file download this row started; its result goes to it
	private MessageInfo						downloading;
	/**
	 * Adapter position of the bound message. It is passed to the detail's voice-queue calls and to
	 * the long-press dialog.
	 */
	private int								position;
	/**
	 * Group data from the chat detail. Its member list supplies sender nicknames and head image
	 * urls in group chats.
	 */
	private GroupInfo						group;
	/**
	 * Id of the chat target. It is sent as a string extra to other screens, and it is the user id
	 * for the verification request in one-to-one chats.
	 */
	private int								friendId;
	private boolean							isGroupChat;
	
	/**
	 * Field initializers, including every listener field declared further down, run before this
	 * body, so the listeners already exist when bindViews attaches them to views.
	 */
	public CustomServiceMessageHolder(Context context, View convertView, CustomServiceDetailAdapter adapter)
	{
		this.adapter = adapter;
		// The player, loader and detail values are read once here. A holder therefore belongs to a
		// single chat screen; changes to the adapter's detail after construction don't reach it.
		mediaPlayer  = adapter.player;
		this.context = context;
		imageLoader  = adapter.imageLoader;
		friendId     = adapter.detail.targetId;
		isGroupChat  = adapter.detail.isGroupChat;
		group        = adapter.detail.groupInfo;
		bindViews(convertView);
	}
	
	/**
	 * Looks up each child view once and wires the listeners. All content blocks on both sides
	 * share contentLongClickListener, so the long-press menu is the same for every message type
	 * and depends only on the bound message.
	 */
	private void bindViews(View convertView)
	{		
		leftRemindText        = (TextView) convertView.findViewById(R.id.custom_service_item_message_remind);
		timeRemindText 	      = (TextView) convertView.findViewById(R.id.custom_service_item_time_remind);
		
		// Loaded once and reused. The same Animation instance is attached to whichever status icon
		// needs to spin during a bind.
		sendAnimation         = AnimationUtils.loadAnimation(context, R.anim.right_rotate);		
		leftVoiceAnimation    = (AnimationDrawable) context.getResources().getDrawable(R.drawable.left_voice_gif);
		
		leftLayout            = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_left_layout);
		leftContent           = (AutoLinkTextView) convertView.findViewById(R.id.custom_service_item_left_content);
		// Text bubbles take only a long press. Their short click is left free, and bindMessage
		// clears any listener on leftContent each time.
		leftContent.setOnLongClickListener(contentLongClickListener);
		leftHeadPhoto         = (ImageView) convertView.findViewById(R.id.custom_service_item_left_headphoto);
		// A tap on another user's photo opens their profile via headPhotoClickListener. A long
		// press inserts an @mention, but only in group chats.
		leftHeadPhoto.setOnClickListener(headPhotoClickListener);
		leftHeadPhoto.setOnLongClickListener(headPhotoLongClickListener);
		leftImage             = (ImageView) convertView.findViewById(R.id.custom_service_item_left_image);
		leftImage.setOnLongClickListener(contentLongClickListener);
		// An image tap opens the gallery, but only once the image's local path is known.
		leftImage.setOnClickListener(imageClickListener);
		leftNickname          = (TextView) convertView.findViewById(R.id.custom_service_item_left_nickname);
		leftDownloadType      = (ImageView) convertView.findViewById(R.id.custom_service_item_left_download_type);
		leftDownloadTypeVoice = (ImageView) convertView.findViewById(R.id.custom_service_item_left_download_type_voice);
		leftForwardText       = (TextView) convertView.findViewById(R.id.custom_service_item_left_forward_textview);
		
		leftVoiceLayout       = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_left_voice_relativeLayout);
		leftChangedText		  = (TextView) convertView.findViewById(R.id.tv_custom_service_item_left_content_changed);
		leftVoiceAnim         = (ImageView) convertView.findViewById(R.id.custom_service_item_left_voice_anim);
		leftVoiceTime         = (TextView) convertView.findViewById(R.id.custom_service_item_left_voice_time);
		leftVoiceLayout.setOnClickListener(voiceClickListener);
		leftVoiceLayout.setOnLongClickListener(contentLongClickListener);
		
		leftFileLayout        = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_left_file_relativeLayout);
		leftFileFormat 	      = (TextView) convertView.findViewById(R.id.custom_service_item_left_file_format);
		leftFileName          = (TextView) convertView.findViewById(R.id.custom_service_item_left_file_name);
		leftFileSize          = (TextView) convertView.findViewById(R.id.custom_service_item_left_file_size);
		leftFileLayout.setOnClickListener(fileClickListener);
		leftFileLayout.setOnLongClickListener(contentLongClickListener);
		leftFileIcon          = (ImageView) convertView.findViewById(R.id.iv_file_left);
		
		leftVideoLayout       = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_left_video_relativelayout);		
		leftPlayButton        = (ImageView) convertView.findViewById(R.id.left_play_btn);	
		// Clicks land on the play button, not on leftVideoLayout.
		leftPlayButton.setOnClickListener(videoClickListener);
		leftPlayButton.setOnLongClickListener(contentLongClickListener);
		
		leftLocationLayout    = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_left_location_relativelayout);	
		leftLocationLayout.setOnClickListener(locationClickListener);
		leftLocationLayout.setOnLongClickListener(contentLongClickListener);
		leftLocationImage     = (ImageView) convertView.findViewById(R.id.custom_service_item_left_location_image);	
		leftLocationName      = (TextView) convertView.findViewById(R.id.custom_service_item_left_location_name);	
		leftLocationAddress   = (TextView) convertView.findViewById(R.id.custom_service_item_left_location_address);	
		
		leftWebShareLayout    = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_left_web_share_relativeLayout);	
		leftWebShareLayout.setOnClickListener(webShareClickListener);
		leftWebShareLayout.setOnLongClickListener(contentLongClickListener);
		leftWebShareImage     = (ImageView) convertView.findViewById(R.id.custom_service_item_left_web_share_image);	
		leftWebShareName      = (TextView) convertView.findViewById(R.id.custom_service_item_left_web_share_name);
		
		// Loaded here, after the left views, for the right side. Both drawables must exist before
		// bindMessage calls startVoiceAnimation.
		rightVoiceAnimation   = (AnimationDrawable) context.getResources().getDrawable(R.drawable.right_voice_gif);
		
		rightLayout           = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_right_layout);
		rightContent          = (AutoLinkTextView) convertView.findViewById(R.id.custom_service_item_right_content);
		rightContent.setOnLongClickListener(contentLongClickListener);
		rightHeadPhoto        = (ImageView) convertView.findViewById(R.id.custom_service_item_right_headphoto);
		// Tapping the user's own photo opens personal settings rather than a friend profile, and
		// there is no long-press mention on this side.
		rightHeadPhoto.setOnClickListener(selfHeadPhotoClickListener);
		rightImage            = (ImageView) convertView.findViewById(R.id.custom_service_item_right_image);
		rightImage.setOnClickListener(imageClickListener);
		rightImage.setOnLongClickListener(contentLongClickListener);
		rightSendStatus       = (ImageView) convertView.findViewById(R.id.custom_service_item_right_send_type);
		rightUnreadCount      = (TextView) convertView.findViewById(R.id.custom_service_item_right_unread_count);
		rightForwardText      = (TextView) convertView.findViewById(R.id.custom_service_item_right_forward_textview);
		
		rightVoiceLayout      = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_right_voice_relativeLayout);
		rightChangedText	  = (TextView) convertView.findViewById(R.id.tv_custom_service_item_right_content_changed);
		rightUnreadCountVoice = (TextView) convertView.findViewById(R.id.custom_service_item_right_unread_count_voice);
		rightVoiceAnim        = (ImageView) convertView.findViewById(R.id.custom_service_item_right_voice_anim);
		rightVoiceTime        = (TextView) convertView.findViewById(R.id.custom_service_item_right_voice_time);
		rightVoiceLayout.setOnClickListener(voiceClickListener);
		rightVoiceLayout.setOnLongClickListener(contentLongClickListener);
		
		rightFileLayout       = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_right_file_relativeLayout);
		rightFileFormat       = (TextView) convertView.findViewById(R.id.custom_service_item_right_file_format);
		rightFileName         = (TextView) convertView.findViewById(R.id.custom_service_item_right_file_name);
		rightFileSize         = (TextView) convertView.findViewById(R.id.custom_service_item_right_file_size);
		rightFileLayout.setOnClickListener(fileClickListener);
		rightFileLayout.setOnLongClickListener(contentLongClickListener);
		rightFileIcon         = (ImageView) convertView.findViewById(R.id.iv_file);
		
		rightVideoLayout      = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_right_video_relativelayout);		
		rightPlayButton       = (ImageView) convertView.findViewById(R.id.right_play_btn);	
		rightPlayButton.setOnClickListener(videoClickListener);
		rightPlayButton.setOnLongClickListener(contentLongClickListener);
		rightNoFriendText     = (TextView) convertView.findViewById(R.id.custom_service_item_right_nofriend_content);
		// Only the right side has the no-friend note, because it appears under messages this user
		// sent.
		rightNoFriendText.setOnClickListener(addFriendClickListener);
		
		rightLocationLayout   = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_right_location_relativelayout);	
		rightLocationLayout.setOnClickListener(locationClickListener);
		rightLocationLayout.setOnLongClickListener(contentLongClickListener);
		rightLocationImage    = (ImageView) convertView.findViewById(R.id.custom_service_item_right_location_image);	
		rightLocationName     = (TextView) convertView.findViewById(R.id.custom_service_item_right_location_name);	
		rightLocationAddress  = (TextView) convertView.findViewById(R.id.custom_service_item_right_location_address);
		
		rightWebShareLayout   = (RelativeLayout) convertView.findViewById(R.id.custom_service_item_right_web_share_relativeLayout);	
		rightWebShareLayout.setOnClickListener(webShareClickListener);
		rightWebShareLayout.setOnLongClickListener(contentLongClickListener);		
		rightWebShareImage    = (ImageView) convertView.findViewById(R.id.custom_service_item_right_web_share_image);	
		rightWebShareName     = (TextView) convertView.findViewById(R.id.custom_service_item_right_web_share_name);		
	}
	
	/**
	 * Opens the message's sourceId as a URI with ACTION_VIEW. If no app can handle it,
	 * startActivity throws ActivityNotFoundException, which the catch prints and otherwise
	 * ignores.
	 */
	private OnClickListener webShareClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				Uri uri = Uri.parse(message.getSourceId());
				Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Opens ShowLocation with the coordinates, name and address of the bound message as extras
	 * named lat, lon, name and address.
	 */
	private OnClickListener locationClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				Intent intent = new Intent(context, ShowLocation.class);
				intent.putExtra("lat", message.getLatitude());
				intent.putExtra("lon", message.getLongitude());
				intent.putExtra("name", message.getLocation());
				intent.putExtra("address", message.getAddress());
				context.startActivity(intent);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Opens a file message's local copy if one exists. Otherwise it starts the download and marks
	 * the row as downloading; downloadFileFinished completes the process later.
	 */
	private OnClickListener fileClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// Taken together, the two checks pass only when city is non-empty and
				// FileUtil.isValidFile accepts it. An empty city, or a path to a file that isn't
				// valid, takes the download branch.
				if (!TextUtils.isEmpty(message.getCity())
						&& (TextUtils.isEmpty(message.getCity()) || FileUtil.isValidFile(message.getCity())))
				{
                    // A valid local file whose status isn't 3 is recorded as 3 before it opens, so
                    // the stored state matches the file that is now present.
                    if (message.getStatus() != 3)
                    {
                        new RecordDao(context).insert(message.getToken(), 3, message.getCity());
                    }				    
					FileOpener.openFile(new File(message.getCity()), context);
				}
				else
				{
					// Set before the download starts, so the callback can't fire before it knows
					// which message it belongs to.
					downloading = message;
					// province holds the remote source handed to the download. The result arrives
					// in downloadCallback.downloadFileFinished, not through this listener.
					FileUtil.downloadFileAsync(message.getProvince(), downloadCallback);
					// Status 1 makes the left file row show the spinning icon on the redraw that
					// notifyDataSetChanged triggers. downloadFileFinished later replaces it with 2
					// or 3.
					message.setStatus(1);
					adapter.notifyDataSetChanged();
					
			        // At this point city still holds the empty or invalid value that sent control
			        // here, so the record stores status 1 with it.
			        new RecordDao(context).insert(message.getToken(), 1, message.getCity());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Hands the message to GalleryActivity through the static currentMessage field, so the field
	 * must be set before startActivity. The position extra is the string "1", and the friend id is
	 * sent as a string.
	 */
	private OnClickListener imageClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// An empty content field means the image hasn't been stored locally yet, because
				// downloadCallback.show has not run. In that case the tap does nothing.
				if (!TextUtils.isEmpty(message.getContent()))
				{
					GalleryActivity.currentMessage = message;
					Intent intent = new Intent(context, GalleryActivity.class);
					intent.putExtra("position", "1");
					intent.putExtra("isGroupChat", isGroupChat);
					intent.putExtra("friendid", "" + friendId);
					context.startActivity(intent);					
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * A voice tap first stops anything the chat screen is playing and refreshes its list, then
	 * toggles playback through playVoiceMessage.
	 */
	private OnClickListener voiceClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				adapter.detail.stopPlaybackAndClear();
				adapter.detail.refreshMessages();
				// downloadCallback.play sets status 3 when a voice file arrives, and
				// playVoiceMessage replaces it with 4 once the voice plays. A status-3 tap is
				// therefore on a voice not yet played, and collectUnreadVoiceFrom gets this
				// position before playback starts.
				if (message.getStatus() == 3)
				{
					adapter.detail.collectUnreadVoiceFrom(position);
					playVoiceMessage();
				}
				else
				{
					playVoiceMessage();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Opens the gallery for a video the same way images do, through the static currentMessage.
	 * Unlike the image listener there is no position extra and no check on a local path.
	 */
	private OnClickListener videoClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				GalleryActivity.currentMessage = message;
				Intent intent = new Intent(context, GalleryActivity.class);
				intent.putExtra("isGroupChat", isGroupChat);
				intent.putExtra("friendid", "" + friendId);
				context.startActivity(intent);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Stops both frame animations and restores each static drawable. It runs before playback
	 * starts and on every bind, because a recycled row may still be running the animation of the
	 * message it showed before.
	 */
	private void stopVoicePlayback()
	{
		try
		{
			if (leftVoiceAnimation != null)
			{
				leftVoiceAnimation.stop();
				leftVoiceAnim.setBackgroundResource(R.drawable.left_voice3);
			}
			if (rightVoiceAnimation != null)
			{
				rightVoiceAnimation.stop();
				rightVoiceAnim.setBackgroundResource(R.drawable.right_voice3);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The side follows isEnabled, matching the layout bindMessage made visible, so the animation
	 * runs in the bubble the user sees.
	 */
	private void startVoiceAnimation()
	{
		try
		{
			// The animation is set as the view background before start, so it replaces the static
			// drawable that stopVoicePlayback left there.
			if (message.isEnabled())
			{
				rightVoiceAnim.setBackgroundDrawable(rightVoiceAnimation);
				rightVoiceAnimation.start();
			}
			else
			{
				leftVoiceAnim.setBackgroundDrawable(leftVoiceAnimation);
				leftVoiceAnimation.start();				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Toggles playback of the bound voice message and uses isPinned as the flag for the message
	 * that is playing now. When the file is local it plays at once; otherwise this call only
	 * starts the download.
	 */
	private void playVoiceMessage()
	{
		try
		{
			// Stops the shared player whatever row started it, so two voices never overlap.
			if(mediaPlayer != null && mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
			stopVoicePlayback();
			// A second tap on the message that is playing clears the flag and returns with the
			// player already stopped; this is the off half of the toggle.
			if(message.isPinned())
			{
				message.setPinned(false);
			}
			else
			{
				adapter.resetPlaying();
				// time holds the local voice file once downloadCallback.play has stored it. A
				// missing or invalid file falls to the download branch.
				if (!TextUtils.isEmpty(message.getTime())
						&& FileUtil.isValidFile(message.getTime()))
				{
					// reset brings the shared player back to its idle state, which setDataSource
					// requires after earlier playback. prepare is the synchronous MediaPlayer
					// call, so it returns only when the local file is ready to start.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(message.getTime());
					mediaPlayer.prepare();
					mediaPlayer.start();
					// The pinned flag is set before startVoiceAnimation and the redraw, so
					// bindMessage sees isPinned and keeps the animation running when it rebinds
					// this row.
					message.setPinned(true);
					startVoiceAnimation();
					// Status 4 marks the voice as played. The left-side status switch shows no
					// icon for 4, and voiceClickListener stops treating it as unread.
					message.setStatus(4);
					adapter.notifyDataSetChanged();
					
			        new RecordDao(context).insert(message.getToken(), 4, message.getTime());					
				}
				else
				{
					// Starts the download only; playback doesn't begin in this call.
					// downloadCallback.play then receives the local path, or an empty string, and
					// sets status 3 or 2.
					new VoicePlayer().play(message.getExtra(), downloadCallback);
					message.setStatus(1);
					adapter.notifyDataSetChanged();
					
			        // Recorded with an empty path because no local file exists yet.
			        new RecordDao(context).insert(message.getToken(), 1, "");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the full time of time1 when there is no previous time or when time1 is more than
	 * 60000 ms after time2; otherwise it returns "". Example: 10:00:00 after 09:58:30 is 90000 ms
	 * apart, so a label appears, while 10:00:00 after 09:59:30 is 30000 ms apart, so it returns
	 * "". A negative gap, or a parse failure caught below, also gives "".
	 */
	private String formatTimeLabel(String time1, String time2)
	{
		String timeLabel = "";
		try
		{
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// time1 is parsed even when time2 is empty, so an unparseable time1 suppresses the
			// label in both cases.
			Date date1 = sdf.parse(time1);
			if(TextUtils.isEmpty(time2))
			{
				timeLabel =DateFormatUtil.formatFullTime(time1);
			}
			else
			{
				Date date2 = sdf.parse(time2);
				if((date1.getTime() - date2.getTime()) > 60000)
				{
					timeLabel = DateFormatUtil.formatFullTime(time1);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return timeLabel;
	}
	
    /**
     * For type 6 notices that list users, makes each listed user's nickname in the notice text
     * clickable. A click asks whether to send that user a colleague verification, and confirming
     * calls FriendUtil.acceptRequest with the user's id.
     */
    private void showLinkedText(final MessageInfo msg)
    {
        try
        {
            // Notices of other types, or with no users, keep the plain text that bindMessage set
            // just before this call.
            if (msg.getType() == 6 && msg.getUsers() != null && msg.getUsers().size() > 0)
            {
                String tmp = msg.getSourceId();
                SpannableStringBuilder style = new SpannableStringBuilder(tmp);
                
                for(int j = 0; j < msg.getUsers().size(); j++)
                {
                    final UserInfo friend = (UserInfo) msg.getUsers().get(j);
                    // indexOf finds only the first occurrence of the nickname, so a name that
                    // appears twice is linked once, at its first position.
                    int start = tmp.indexOf(friend.getNickname());
                    // A name is linked only when its first occurrence starts past index 23. The
                    // start > 23 test already excludes -1, so a name absent from the text is
                    // skipped as well.
                    if (start != -1 && start > 23)
                    {
                        style.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void updateDrawState(TextPaint ds)
                            {
                                try
                                {
                                    // updateDrawState runs each time the span is drawn. It turns
                                    // the link blue and removes the default underline.
                                    ds.setColor(context.getResources().getColor(R.color.blue));
                                    ds.setUnderlineText(false);
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            
                            @Override
                            public void onClick(View widget)
                            {
                                try
                                {                                    
                                    // The prompt asks whether to send a colleague verification to
                                    // the quoted nickname, with Cancel on the left and Send on the
                                    // right.
                                    final MessageDialog dialog = new MessageDialog(context, "是否向\"" + friend.getNickname()
                                            + "\"发送同事验证", "取消", "发送");
                                    // Outside taps don't close the dialog. The only path shown
                                    // here that dismisses it is the success callback below.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setRightClickListener(new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // Success is handled through runOnUiThread, and
                                            // context is cast to Activity for it, so this holder
                                            // needs an Activity context.
                                            FriendUtil.getInstance(context).acceptRequest(friend.getUserId(), new ResultCallback()
                                            {
                                                @Override
                                                public void onSuccess()
                                                {
                                                    ((Activity) context).runOnUiThread(new Runnable()
                                                    {                        
                                                        @Override
                                                        public void run()
                                                        {
                                                            try
                                                            {                                                                
                                                                dialog.dismiss();                                                
                                                            }
                                                            catch(Exception e)
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });      
                                                }
                                                
                                                // On failure the dialog stays open and nothing is
                                                // reported.
                                                @Override
                                                public void onFailure()
                                                {
                                                }
                                            });
                                        }
                                    });
                                    dialog.show();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }, start, start + friend.getNickname().length(), 
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                                             
                    }
                }
                
                // LinkMovementMethod is what routes touches on the text to each ClickableSpan's
                // onClick; without it the names look like links but don't respond. setText runs
                // last so the spanned text replaces the plain text.
                leftRemindText.setLinksClickable(true);
                leftRemindText.setMovementMethod(LinkMovementMethod.getInstance());
                leftRemindText.setText(style);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }        
    }
	
	/**
	 * Draws one row for msg. previousMsg supplies the date for the time label, and pos is stored
	 * for the listeners. Views in a reused row keep what the previous message set, so each view a
	 * branch changes is reset either at the top or inside that branch. A null msg leaves the row
	 * as it was, and any Throwable is caught and printed, which can leave the row partly drawn.
	 */
	public void bindMessage(MessageInfo msg, MessageInfo previousMsg, int pos)
	{
		if (msg != null)
		{
			try
			{
                // Stored first, because the playVoiceMessage calls further down and every listener
                // read these fields.
                position = pos;
				message = msg;
				
				rightNoFriendText.setVisibility(View.GONE);
				timeRemindText.setVisibility(View.GONE);
				leftNickname.setVisibility(View.GONE);
				rightForwardText.setVisibility(View.GONE);
				leftForwardText.setVisibility(View.GONE);
				
				String timeLabel = "";
				// A row with no previous message passes "", so it always gets a label if its own
				// date parses.
				if (previousMsg != null)
				{
					timeLabel = formatTimeLabel(msg.getDate(), previousMsg.getDate());
				}
				else
				{
					timeLabel = formatTimeLabel(msg.getDate(), "");
				}
				
				if(!TextUtils.isEmpty(timeLabel))
				{
					timeRemindText.setVisibility(View.VISIBLE);
					timeRemindText.setText(timeLabel);
				}
				else
				{
					timeRemindText.setVisibility(View.GONE);
				}
				
				// All content blocks are hidden, and each case below turns on only its own block.
				// Nickname, forward, receipt and changed-text views are reset in their own places.
				hideAllContent();
				// Clears an animation left from the message this row showed before. If the new
				// message is the one marked playing, the animation starts again right away.
				stopVoicePlayback();
				if (msg.isPinned())
				{
					startVoiceAnimation();
				}
				
				leftRemindText.setVisibility(View.GONE);
				// Notice types draw only leftRemindText. Both layouts stay hidden from
				// hideAllContent, and the link spans are added over the plain text.
				if (msg.getType() == 6 || msg.getType() == 9 || msg.getType() == 10 || msg.getType() == 11)
				{
				    leftRemindText.setVisibility(View.VISIBLE);
				    leftRemindText.setText(msg.getSourceId());
				    showLinkedText(msg);
				}
		        else
		        {
    				// The right side: the current user's photo, the content block for the type,
    				// the no-friend note, then send state and receipts.
    				if (msg.isEnabled())
    				{
    					leftLayout.setVisibility(View.GONE);
    					rightLayout.setVisibility(View.VISIBLE);
    	                
    	                // The current user's head photo is taken from the cached headImagePath when
    	                // that cache is valid. Otherwise a placeholder is shown and a download
    	                // starts, and the result is handled in downloadHeadPhotoFinished.
    	                UserInfo owner = AccountManager.getCurrentUser();
        				if(!TextUtils.isEmpty(owner.getHeadImagePath()) && ImageUtil.isCached(owner.getHeadImg(), owner.getHeadImagePath()))   				    
        				{
        				    rightHeadPhoto.setTag(owner.getHeadImagePath());
        				    // The tag set just before is the key imageLoadCallback compares with
        				    // when the bitmap arrives. Without it the loaded image would be
        				    // discarded.
        				    imageLoader.displayWithFallbackAsync(rightHeadPhoto, "", owner.getHeadImagePath(), imageLoadCallback, true);
        				}
        				else
        				{
        				    rightHeadPhoto.setImageResource(R.drawable.touxiang);
        				    ImageUtil.loadImage(rightHeadPhoto, owner.getHeadImg(), downloadCallback);
        				}				
    					
    					// isOpen false shows the no-friend note under the message. In group chats
    					// the text says the user has been removed from the work group; otherwise
    					// it prompts for a colleague verification.
    					if(msg.isOpen())
    					{
    						rightNoFriendText.setVisibility(View.GONE);
    					}
    					else
    					{
    	                    rightNoFriendText.setVisibility(View.VISIBLE);
	                        if (isGroupChat)
	                        {
	                            rightNoFriendText.setText("您已被移出工作组");
	                        }
	                        else
	                        {
	                            // The blue span runs from length - 6 to length, covering the
	                            // six-character send-verification phrase at the end. Only its
	                            // color sets it apart; the whole TextView takes the click.
	                            SpannableStringBuilder style = new SpannableStringBuilder("你还不是他(她)同事。请先发送同事验证请求，对方验证通过后，才能交流。发送同事验证");
	                            style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue)), "你还不是他(她)同事。请先发送同事验证请求，对方验证通过后，才能交流。发送同事验证".length() - 6, "你还不是他(她)同事。请先发送同事验证请求，对方验证通过后，才能交流。发送同事验证".length(),
	                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);               
	                            rightNoFriendText.setText(style);
	                        }
    					}
    					
    					switch(msg.getType())
    					{
    						// Types 1 and 100 to 103 share one path: sourceId parsed by
    						// EmojiSpanner into the text bubble.
    						case 1:
    						case 100:
    		                case 101:
    		                case 102:
    		                case 103:
                            {
                                rightContent.setVisibility(View.VISIBLE);
                                rightContent.setText(EmojiSpanner.createEmojiText(context, msg.getSourceId(), true));
                                break;
                            }
                            case 2:
                            {
                                // A local path in content is displayed at once. Otherwise a
                                // placeholder shows while ImageUtil.loadImage fetches imageUrl,
                                // and downloadCallback.show later stores the path in content.
                                rightImage.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(msg.getContent()))
                                {
                                    rightImage.setTag(msg.getContent());
                                    imageLoader.displayWithFallbackAsync(rightImage, "", msg.getContent(), imageLoadCallback, true);
                                }
                                else if (!TextUtils.isEmpty(msg.getContent()) && ImageUtil.isCached(msg.getImageUrl(), msg.getContent()))
                                {
                                    rightImage.setTag(msg.getContent());
                                    imageLoader.displayWithFallbackAsync(rightImage, "", msg.getContent(), imageLoadCallback, true);
                                }
                                else
                                {
                                    rightImage.setImageResource(R.drawable.im_default_image);
                                    ImageUtil.loadImage(rightImage, msg.getImageUrl(), downloadCallback);
                                }
                                break;
                            }
    	                    // Type 31 is the same voice bubble with the forward label added.
    	                    case 3:
    	                    case 31:
    	                    {
    	                        if (msg.getType() == 31)
    	                        {
    	                            rightForwardText.setVisibility(View.VISIBLE);
    	                        }
    	                        rightVoiceLayout.setVisibility(View.VISIBLE);
    	                        // replyCount is shown with a '' suffix, for example 5 becomes 5''.
    	                        rightVoiceTime.setText(msg.getReplyCount() + "''");
    	                        // With no local file, the download starts during the bind itself.
    	                        // downloadCallback.play later stores the path and triggers a
    	                        // redraw.
    	                        if(TextUtils.isEmpty(msg.getTime()))
    	                        {
    	                            VoicePlayer player = new VoicePlayer();
    	                            player.play(msg.getExtra(), downloadCallback);
    	                        }
    	                        else if(!msg.isPinned())
    	                        {
    	                            // When the file is local and not yet playing, a message that
    	                            // adapter.detail.isPending accepts starts playing during the
    	                            // bind, and focusNextItem gets this position.
    	                            if (adapter.detail.isPending(msg))
    	                            {                                
    	                                playVoiceMessage();
    	                                adapter.detail.focusNextItem(position);
    	                            }
    	                        }
    	                        // isRead true shows the tag text in black above a gray done line.
    	                        // It also moves read receipts to the voice-position label in the
    	                        // send-state switch below.
    	                        if (msg.isRead())
    	                        {
    	                            rightChangedText.setVisibility(View.VISIBLE);
    	                            rightChangedText.setText(Html.fromHtml("<font color='#000000'>"+msg.getTag()+"</font>"+"<br/><br/>"+"<font color='#999999'><small>✓转换完成</small></font>"));
    	                        }
    	                        else
    	                        {
    	                            rightChangedText.setVisibility(View.GONE);
    	                        }    	                        
    	                        break;
    	                    }
    	                    case 4:
    	                    {
    	                        rightFileLayout.setVisibility(View.VISIBLE);     
    	                        // owner holds the file format. Its first letter, upper-cased,
    	                        // becomes the badge, so "pdf" gives "P"; an empty owner gives "?".
    	                        if (TextUtils.isEmpty(msg.getOwner()))
    	                        {
    	                            rightFileFormat.setText("?");
    	                        }
    	                        else
    	                        {
        	                        rightFileFormat.setText(msg.getOwner().substring(0, 1).toUpperCase());
    	                        }
    		                    // The tests run in order: word, excel, pdf, powerpoint. A format
    		                    // that matches none of them leaves the icon the view already had.
    		                    if (msg.getOwner().contains("doc") || msg.getOwner().contains("docx"))
    		                    {
    		                        rightFileIcon.setImageResource(R.drawable.icon_file_word);
    		                    }
    		                    else if (msg.getOwner().contains("xls") || msg.getOwner().contains("xlsx"))
    		                    {
    		                        rightFileIcon.setImageResource(R.drawable.icon_file_excel);
    		                    }
    		                    else if (msg.getOwner().contains("pdf"))
    		                    {
                                    rightFileIcon.setImageResource(R.drawable.icon_file_pdf);
    		                    }
    		                    else if (msg.getOwner().contains("ppt") || msg.getOwner().contains("pptx"))
    		                    {
    		                        rightFileIcon.setImageResource(R.drawable.icon_file_powerpoint);
    		                    }
    	                        // ownerId is shown as the file name and country as the size text.
    	                        rightFileName.setText(msg.getOwnerId());
    	                        rightFileSize.setText(msg.getCountry());    	                        
    	                        break;
    	                    }
    	                    case 5:
    	                    {                
    	                        rightVideoLayout.setVisibility(View.VISIBLE);
    	                        // label holds the local thumbnail path. When it is valid, it is
    	                        // shown on the play button without any fetch.
    	                        if (!TextUtils.isEmpty(msg.getLabel()) && FileUtil.isValidFile(msg.getLabel()))
    	                        {
    	                            rightPlayButton.setTag(msg.getLabel());
    	                            imageLoader.display(rightPlayButton, msg.getLabel(), imageLoadCallback);
    	                        }
    	                        else
    	                        {
    		                        // loadVideoAsync fetches from remark. downloadVideoFinished
    		                        // then stores the thumbnail in label, so the next bind takes
    		                        // the branch above.
    		                        FileUtil.loadVideoAsync(rightPlayButton, msg.getRemark(), downloadCallback);                            
    	                        }
    	                        break;
    	                    }
    	                    case 7:
    	                    {   
    	                        rightLocationLayout.setVisibility(View.VISIBLE);                    
    	                        // version holds the cached snapshot path and hint the remote one.
    	                        // An uncached snapshot reports through mediaCallback, whose show
    	                        // writes version rather than content.
    	                        if(!TextUtils.isEmpty(msg.getVersion()) && ImageUtil.isCached(msg.getHint(), msg.getVersion()))
    	                        {
    	                            rightLocationImage.setTag(msg.getVersion());
    	                            imageLoader.displayWithFallbackAsync(rightLocationImage, "", msg.getVersion(), imageLoadCallback, true);
    	                        }
    	                        else
    	                        {
    	                            ImageUtil.loadImage(rightLocationImage, msg.getHint(), mediaCallback);
    	                        }
    	                        
    	                        // 地理位置信息优先显示名称，如果名称为空，则显示地址
    	                        rightLocationName.setVisibility(View.GONE);
    	                        // Both views are cleared and hidden first, so a reused row shows
    	                        // neither when the message has no name and no address.
    	                        rightLocationName.setText("");
    	                        rightLocationAddress.setVisibility(View.GONE);
    	                        rightLocationAddress.setText("");
    	                        if (!TextUtils.isEmpty(msg.getLocation()))
    	                        {
    	                            rightLocationName.setVisibility(View.VISIBLE);
    	                            rightLocationName.setText(msg.getLocation());
    	                        }
    	                        else if (!TextUtils.isEmpty(msg.getAddress()))
    	                        {
    	                            rightLocationAddress.setVisibility(View.VISIBLE);
                                    rightLocationAddress.setText(msg.getAddress());
    	                        }
    	                        break;
    	                    }
    	                    case 8:
    	                    {
    	                        // reply is the title shown in the card. The link opened on tap is
    	                        // sourceId, read by webShareClickListener.
    	                        rightWebShareLayout.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(msg.getReply()))
                                {
                                    rightWebShareName.setText(msg.getReply());
                                }   
                                else
                                {
                                    rightWebShareName.setText("");
                                }
    	                        break;
    	                    }
    	                    case 12:
    	                    {
    	                        rightContent.setVisibility(View.VISIBLE);
    	                        // Type 12 passes the text and the message's payload to
    	                        // AutoLinkTextView.setLinkText.
    	                        rightContent.setLinkText(msg.getSourceId(), context, msg.getPayload());
    	                        break;
    	                    }
    					}

    					// Reset before the switch. clearAnimation stops any spin left from a row
    					// that was sending, so each state starts without one.
    					rightSendStatus.clearAnimation();
    					rightSendStatus.setVisibility(View.GONE);
    					rightUnreadCount.setVisibility(View.GONE);					
    					// The send state: 1 is sending, 2 is failed, and 3 is sent, which
    					// shows read receipts.
    					switch(msg.getSendState())
    					{
    						case 1:
    							// Sending: the shared sendAnimation spins the sending icon.
    							rightSendStatus.setVisibility(View.VISIBLE);
    							rightSendStatus.setImageResource(R.drawable.custom_service_item_right_sending);
    							rightSendStatus.setAnimation(sendAnimation);
    							break;
    							
    						// Failed: a static failure icon, with no animation.
    						case 2:
    							rightSendStatus.setVisibility(View.VISIBLE);
    							rightSendStatus.setImageResource(R.drawable.custom_service_item_right_sendfail);
    							break;
    							
    						// Sent: the status icon hides and the receipt shows. In group chats
    						// the text comes from getReadText, gray when unreadCount is 0 and blue
    						// when it is above 0. One-to-one chats use the fixed words 已读 (read)
    						// or 未读 (unread).
    						case 3:
    				            rightSendStatus.setVisibility(View.GONE);
    				            if(isGroupChat)
    				            {
                                    if(msg.getUnreadCount() == 0)
                                    {
                                        // isRead picks which of the two receipt labels is visible.
                                        // Both get the same text and color, so whichever shows
                                        // reads the same.
                                        if(msg.isRead())
                                        {
                                            rightUnreadCount.setVisibility(View.GONE);
                                            rightUnreadCountVoice.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            rightUnreadCount.setVisibility(View.VISIBLE);
                                            rightUnreadCountVoice.setVisibility(View.GONE);
                                        }
                                        rightUnreadCount.setText(msg.getReadText());
                                        rightUnreadCount.setTextColor(context.getResources().getColor(R.color.gray));
                                        rightUnreadCountVoice.setText(msg.getReadText());
                                        rightUnreadCountVoice.setTextColor(context.getResources().getColor(R.color.gray));
                                    }
                                    else if(msg.getUnreadCount() > 0)
                                    {
                                        if(msg.isRead())
                                        {
                                            rightUnreadCount.setVisibility(View.GONE);
                                            rightUnreadCountVoice.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            rightUnreadCount.setVisibility(View.VISIBLE);
                                            rightUnreadCountVoice.setVisibility(View.GONE);
                                        }
                                        rightUnreadCount.setText(msg.getReadText());
                                        rightUnreadCount.setTextColor(context.getResources().getColor(R.color.blue));
                                        rightUnreadCountVoice.setText(msg.getReadText());
                                        rightUnreadCountVoice.setTextColor(context.getResources().getColor(R.color.blue));
                                    }
                                    
                                    // Replaced on every bind, so it captures the current msg. It
                                    // opens the unread member list with request code 10 only while
                                    // unreadCount is above 0, and it needs a BaseActivity context.
                                    rightUnreadCount.setOnClickListener(new OnClickListener()
                                    {                                        
                                        @Override
                                        public void onClick(View v)
                                        {   
                                            if(msg.getUnreadCount() > 0)
                                            {
                                                Intent intent = new Intent(context, ChatUnreadMemberListActivity.class);
                                                intent.putExtra("token", msg.getToken());
                                                ((BaseActivity)context).startActivityForResult(intent, 10);
                                            }
                                        }
                                    });
                                    rightUnreadCountVoice.setOnClickListener(new OnClickListener()
                                    {                                        
                                        @Override
                                        public void onClick(View v)
                                        {
                                            if(msg.getUnreadCount() > 0)
                                            {
                                                Intent intent = new Intent(context, ChatUnreadMemberListActivity.class);
                                                intent.putExtra("token", msg.getToken());
                                                ((BaseActivity)context).startActivityForResult(intent, 10);
                                            }
                                        }                
                                    });
    				            }
    				            else
    				            {
    	                            if(msg.getUnreadCount() == 0)
    	                            {
    	                                if(msg.isRead())
    	                                {
    	                                    rightUnreadCount.setVisibility(View.GONE);
    	                                    rightUnreadCountVoice.setVisibility(View.VISIBLE);
    	                                }
    	                                else
    	                                {
    	                                    rightUnreadCount.setVisibility(View.VISIBLE);
    	                                    rightUnreadCountVoice.setVisibility(View.GONE);
    	                                }
    	                                rightUnreadCount.setText("已读");
    	                                rightUnreadCount.setTextColor(context.getResources().getColor(R.color.unread_gray));
    	                                rightUnreadCountVoice.setText("已读");
    	                                rightUnreadCountVoice.setTextColor(context.getResources().getColor(R.color.unread_gray));
    	                            }
    	                            else if(msg.getUnreadCount() > 0)
    	                            {
    	                                if(msg.isRead())
    	                                {
    	                                    rightUnreadCount.setVisibility(View.GONE);
    	                                    rightUnreadCountVoice.setVisibility(View.VISIBLE);
    	                                }
    	                                else
    	                                {
    	                                    rightUnreadCount.setVisibility(View.VISIBLE);
    	                                    rightUnreadCountVoice.setVisibility(View.GONE);
    	                                }
    	                                rightUnreadCount.setText("未读");
    	                                rightUnreadCount.setTextColor(context.getResources().getColor(R.color.blue));
    	                                rightUnreadCountVoice.setText("未读");
    	                                rightUnreadCountVoice.setTextColor(context.getResources().getColor(R.color.blue));
    	                            }
    	                            
    	                            // In one-to-one chats the receipt does nothing on tap. Setting
    	                            // an empty listener replaces the one a previous bind attached.
    	                            rightUnreadCount.setOnClickListener(new OnClickListener()
    	                            {			                            
    		                           @Override
    		                           public void onClick(View v)
    		                           {		                               
    		                           }
    	                            });
    				            }
    							break;
    							
    						// Any other send state shows no status icon.
    						default:
    							rightSendStatus.setVisibility(View.GONE);
    							break;
    					}
    				}
    				else
    				{
    					// The left side: the sender's nickname in group chats, their photo, the
    					// content block for the type, then the download status icon.
    					leftLayout.setVisibility(View.VISIBLE);
    					rightLayout.setVisibility(View.GONE);					
    					
    					if (isGroupChat)
    					{
                            try
                            {
                                // A sender id other than "1" is looked up among the group members;
                                // the id "1" is looked up through ChatHelper.findUser instead.
                                if(!TextUtils.equals(msg.getSenderId(), "1"))
                                {
                                    List<UserInfo> users = group.getMembers();
                                    // The loop stops at the first member whose id matches. With no
                                    // match the nickname stays hidden and fileName keeps its
                                    // earlier value.
                                    for(int i = 0; i < users.size(); i++)
                                    {
                                        if(users.get(i).getUserId().equals(msg.getSenderId()))
                                        {
                                            leftNickname.setVisibility(View.VISIBLE);
                                            leftNickname.setText(users.get(i).getNickname());
                                            // fileName is used below as the head image url for the
                                            // photo load, so the lookup has to come first.
                                            msg.setFileName(users.get(i).getHeadImg());
                                            break;
                                        }
                                    }
                                }
    					        else
                                {
                                    UserInfo tmp = ChatHelper.findUser(msg.getSenderId());
                                    leftNickname.setVisibility(View.VISIBLE);
                                    leftNickname.setText(tmp.getNickname());
                                    msg.setFileName(tmp.getHeadImg());
                                }

                            }
                            catch (Exception e)
                            {
                                // A missing group, member list or user lands here. The photo logic
                                // below then runs with whatever fileName already held.
                                e.printStackTrace();
                            }
    					}
    					else
    					{
                            // One-to-one chats show no nickname; the text is cleared too, which
                            // also clears the source that the @mention long press reads.
                            leftNickname.setVisibility(View.GONE);
                            leftNickname.setText("");					    
    					}
    					
    					// fileSuffix holds the sender's cached photo path, and fileName the remote
    					// one. Without a cached copy a placeholder shows and the loaded path
    					// arrives in downloadCallback.downloadHeadPhotoFinished.
    					if (!TextUtils.isEmpty(msg.getFileSuffix()) && ImageUtil.isCached(msg.getFileName(), msg.getFileSuffix()))
    					{
    					    leftHeadPhoto.setTag(msg.getFileSuffix());
    					    imageLoader.displayWithFallbackAsync(leftHeadPhoto, "", msg.getFileSuffix(), imageLoadCallback, true);
    					}
    					else
    					{
    					    leftHeadPhoto.setImageResource(R.drawable.touxiang);
    					    ImageUtil.loadImage(leftHeadPhoto, msg.getFileName(), downloadCallback);
    					}	
    	                 
    	                // The click listener and text color are reset, so a reused row doesn't
    	                // keep what an earlier bind or setLinkText put on leftContent.
    	                leftContent.setOnClickListener(null);
                        leftContent.setTextColor(context.getResources().getColor(R.color.black));    					
                        switch(msg.getType())
                        {
                            case 1:
                            case 100:
                            case 101:
                            case 102:
                            case 103:
                            {
                                leftContent.setVisibility(View.VISIBLE);
                                leftContent.setText(EmojiSpanner.createEmojiText(context, msg.getSourceId(), true));
                                break;
                            }
                            case 2:
                            {
                                leftImage.setVisibility(View.VISIBLE);
                                // Two cache checks against the same local content path, first
                                // keyed by thumbUrl and then by imageUrl. When neither passes, a
                                // placeholder shows while imageUrl downloads.
                                if (!TextUtils.isEmpty(msg.getContent()) && ImageUtil.isCached(msg.getThumbUrl(), msg.getContent()))
                                {
                                    leftImage.setTag(msg.getContent());
                                    imageLoader.displayWithFallbackAsync(leftImage, "", msg.getContent(), imageLoadCallback, true);
                                }
                                else if (!TextUtils.isEmpty(msg.getContent()) && ImageUtil.isCached(msg.getImageUrl(), msg.getContent()))
                                {
                                    leftImage.setTag(msg.getContent());
                                    imageLoader.displayWithFallbackAsync(leftImage, "", msg.getContent(), imageLoadCallback, true);
                                }
                                else
                                {
                                    leftImage.setImageResource(R.drawable.im_default_image);
                                    ImageUtil.loadImage(leftImage, msg.getImageUrl(), downloadCallback);
                                }
                                break;
                            }
                            // Type 31 adds the forward label and has no break, so it falls through
                            // to the type 3 voice code.
                            case 31:
                            {
                                leftForwardText.setVisibility(View.VISIBLE);
                            }
                            case 3:
                            {
                                leftVoiceLayout.setVisibility(View.VISIBLE);
                                leftVoiceTime.setText(msg.getReplyCount() + "''");
                                if (TextUtils.isEmpty(msg.getTime()))
                                {                                    
                                    VoicePlayer player = new VoicePlayer();
                                    player.play(msg.getExtra(), downloadCallback);
                                    msg.setStatus(1);                                    
                                }
                                else if (!msg.isPinned() && adapter.detail.isPlayingMessage(msg))
                                {
                                    playVoiceMessage();
                                }
                                else if (!msg.isPinned() && adapter.detail.isPending(msg))
                                {                                
                                    playVoiceMessage();
                                    adapter.detail.focusNextItem(position);
                                }
                                if (msg.isRead())
                                {
                                    leftChangedText.setVisibility(View.VISIBLE);
                                    leftChangedText.setText(Html.fromHtml("<font color='#000000'>"+ msg.getTag()+"</font>" + "<br/><br/>"+"<font color='#999999'><small>✓转换完成</small></font>"));
                                }
                                else
                                {
                                    leftChangedText.setVisibility(View.GONE);
                                }
                                break;
                            }
                            case 4:
                            {
                                leftFileLayout.setVisibility(View.VISIBLE);
                                if (TextUtils.isEmpty(msg.getOwner()))
                                {
                                    leftFileFormat.setText("?");
                                }
                                else
                                {
                                    // Same badge rule as on the right: the first letter of owner
                                    // upper-cased, for example "docx" gives "D".
                                    leftFileFormat.setText(msg.getOwner().substring(0, 1).toUpperCase());
                                }
                                if (msg.getOwner().contains("doc") || msg.getOwner().contains("docx"))
                                {
                                    leftFileIcon.setImageResource(R.drawable.icon_file_word);
                                }
                                else if (msg.getOwner().contains("xls") || msg.getOwner().contains("xlsx"))
                                {
                                    leftFileIcon.setImageResource(R.drawable.icon_file_excel);
                                }
                                else if (msg.getOwner().contains("pdf"))
                                {
                                    leftFileIcon.setImageResource(R.drawable.icon_file_pdf);
                                }
                                else if (msg.getOwner().contains("ppt") || msg.getOwner().contains("pptx"))
                                {
                                    leftFileIcon.setImageResource(R.drawable.icon_file_powerpoint);
                                }
                                leftFileName.setText(msg.getOwnerId());
                                leftFileSize.setText(msg.getCountry());
                                if (TextUtils.isEmpty(msg.getCity()))
                                {
                                }
                                break;
                            }
                            case 5:
                            {
                                leftVideoLayout.setVisibility(View.VISIBLE);
                                // Same thumbnail rule as on the right: a valid local label is
                                // shown directly, otherwise the video loads from remark.
                                if (!TextUtils.isEmpty(msg.getLabel()) && FileUtil.isValidFile(msg.getLabel()))
                                {
                                    leftPlayButton.setTag(msg.getLabel());
                                    imageLoader.display(leftPlayButton, msg.getLabel(), imageLoadCallback);
                                }
                                else
                                {                       
                                    FileUtil.loadVideoAsync(leftPlayButton, msg.getRemark(), downloadCallback);
                                }
                                break;
                            }
                            case 7:
                            {
                                leftLocationLayout.setVisibility(View.VISIBLE);
                                // Same snapshot rule as on the right: a cached version is shown,
                                // otherwise hint loads through mediaCallback.
                                if(!TextUtils.isEmpty(msg.getVersion()) && ImageUtil.isCached(msg.getHint(), msg.getVersion()))
                                {
                                    leftLocationImage.setTag(msg.getVersion());
                                    imageLoader.displayWithFallbackAsync(leftLocationImage, "", msg.getVersion(), imageLoadCallback, true);
                                }
                                else
                                {
                                    ImageUtil.loadImage(leftLocationImage, msg.getHint(), mediaCallback);
                                }

    	                        // 地理位置信息优先显示名称，如果名称为空，则显示地址
                                leftLocationName.setVisibility(View.GONE);
                                // Cleared first for the same reason as on the right, so neither
                                // stale name nor stale address stays.
                                leftLocationName.setText("");
                                leftLocationAddress.setVisibility(View.GONE);
                                leftLocationAddress.setText("");
                                if (!TextUtils.isEmpty(msg.getLocation()))
                                {
                                    leftLocationName.setVisibility(View.VISIBLE);
                                    leftLocationName.setText(msg.getLocation());
                                }
                                else if (!TextUtils.isEmpty(msg.getAddress()))
                                {
                                    leftLocationAddress.setVisibility(View.VISIBLE);
                                    leftLocationAddress.setText(msg.getAddress());
                                }
    	                        break;
    	                    }
                            case 8:
                            {
                                leftWebShareLayout.setVisibility(View.VISIBLE);
                                // reply is the card title. An empty one clears the text so a
                                // reused row doesn't show the old title.
                                if (!TextUtils.isEmpty(msg.getReply()))
                                {
                                    leftWebShareName.setText(msg.getReply());
                                }
                                else
                                {
                                    leftWebShareName.setText("");
                                }
                                break;
                            }
                            case 12:
                            {
                                leftContent.setVisibility(View.VISIBLE);
                                leftContent.setLinkText(msg.getSourceId(), context, msg.getPayload());
                                break;
                            }
                        }
                        
    					// Both status icons drop any leftover spin, and leftDownloadType is
    					// hidden, before the status decides what to show.
    					leftDownloadType.clearAnimation();
    					leftDownloadTypeVoice.clearAnimation();
    					leftDownloadType.setVisibility(View.GONE);
    					// Voice status: 1 spins while downloading, 2 shows the failed icon, 3
    					// (downloaded, not yet played) shows the read marker icon, and 4 (played)
    					// shows nothing. isRead moves the icon to the second position, in line
    					// with the changed text.
    					if(msg.getType() == 3 || msg.getType() == 31)
    					{
                            switch (msg.getStatus())
                            {
                                case 1:
                                    if (msg.isRead())
                                    {
                                        leftDownloadType.setVisibility(View.GONE);
                                        leftDownloadTypeVoice.setVisibility(View.VISIBLE);
                                        leftDownloadTypeVoice
                                                .setImageResource(R.drawable.custom_service_item_right_sending);
                                        leftDownloadTypeVoice.setAnimation(sendAnimation);
                                    }
                                    else
                                    {
                                        leftDownloadTypeVoice.setVisibility(View.GONE);
                                        leftDownloadType.setVisibility(View.VISIBLE);
                                        leftDownloadType.setImageResource(R.drawable.custom_service_item_right_sending);
                                        leftDownloadType.setAnimation(sendAnimation);
                                    }
                                    break;
                                case 2:
                                    if (msg.isRead())
                                    {
                                        leftDownloadType.setVisibility(View.GONE);
                                        leftDownloadTypeVoice.setVisibility(View.VISIBLE);
                                        leftDownloadTypeVoice
                                                .setImageResource(R.drawable.custom_service_item_right_sendfail);
                                    }
                                    else
                                    {
                                        leftDownloadTypeVoice.setVisibility(View.GONE);
                                        leftDownloadType.setVisibility(View.VISIBLE);
                                        leftDownloadType.setImageResource(R.drawable.custom_service_item_right_sendfail);
                                    }
                                    break;
                                case 3:
                                    if (msg.isRead())
                                    {
                                        leftDownloadType.setVisibility(View.GONE);
                                        leftDownloadTypeVoice.setVisibility(View.VISIBLE);
                                        leftDownloadTypeVoice
                                                .setImageResource(R.drawable.custom_service_item_left_download_read);
                                    }
                                    else
                                    {
                                        leftDownloadTypeVoice.setVisibility(View.GONE);
                                        leftDownloadType.setVisibility(View.VISIBLE);
                                        leftDownloadType
                                                .setImageResource(R.drawable.custom_service_item_left_download_read);
                                    }
                                    break;
                                case 4:
                                    leftDownloadType.setVisibility(View.GONE);
                                    leftDownloadTypeVoice.setVisibility(View.GONE);
                                    break;
                                default:
                                    leftDownloadType.setVisibility(View.GONE);
                                    leftDownloadTypeVoice.setVisibility(View.GONE);
                                    break;
                            }
    					}
    					else if(msg.getType() == 4)
    					{
    					    switch (msg.getStatus())
                            {
                                case 1:
                                    if (msg.isRead())
                                    {
                                        leftDownloadType.setVisibility(View.GONE);
                                        leftDownloadTypeVoice.setVisibility(View.VISIBLE);
                                        leftDownloadTypeVoice
                                                .setImageResource(R.drawable.custom_service_item_right_sending);
                                        leftDownloadTypeVoice.setAnimation(sendAnimation);
                                    }
                                    else
                                    {
                                        leftDownloadTypeVoice.setVisibility(View.GONE);
                                        leftDownloadType.setVisibility(View.VISIBLE);
                                        leftDownloadType.setImageResource(R.drawable.custom_service_item_right_sending);
                                        leftDownloadType.setAnimation(sendAnimation);
                                    }
                                    break;
                                case 2:
                                    if (msg.isRead())
                                    {
                                        leftDownloadType.setVisibility(View.GONE);
                                        leftDownloadTypeVoice.setVisibility(View.VISIBLE);
                                        leftDownloadTypeVoice
                                                .setImageResource(R.drawable.custom_service_item_right_sendfail);
                                    }
                                    else
                                    {
                                        leftDownloadTypeVoice.setVisibility(View.GONE);
                                        leftDownloadType.setVisibility(View.VISIBLE);
                                        leftDownloadType.setImageResource(R.drawable.custom_service_item_right_sendfail);
                                    }
                                    break;
                                default:
                                    leftDownloadType.setVisibility(View.GONE);
                                    leftDownloadTypeVoice.setVisibility(View.GONE);
                                    break;
                            }
    					}
    				}
		        }
			}
			catch(Throwable e)
			{
				// The Throwable catch covers errors such as a failed cast too, so one bad message
				// can't break the adapter's getView; the row is left as far as it was drawn.
				e.printStackTrace();
			}
		}		
	}	
	
	/**
	 * Hides both layouts and each content block, and nothing else. bindMessage calls it before
	 * choosing a branch, so only the block for the current type is visible.
	 */
	private void hideAllContent()
	{
		leftLayout.setVisibility(View.GONE);		
		leftContent.setVisibility(View.GONE);
		leftImage.setVisibility(View.GONE);
		leftVoiceLayout.setVisibility(View.GONE);
		leftFileLayout.setVisibility(View.GONE);
		leftVideoLayout.setVisibility(View.GONE);
		leftLocationLayout.setVisibility(View.GONE);
		leftWebShareLayout.setVisibility(View.GONE);
		
		rightLayout.setVisibility(View.GONE);
		rightContent.setVisibility(View.GONE);
		rightImage.setVisibility(View.GONE);
		rightVoiceLayout.setVisibility(View.GONE);
		rightFileLayout.setVisibility(View.GONE);
		rightVideoLayout.setVisibility(View.GONE);
		rightLocationLayout.setVisibility(View.GONE);
		rightWebShareLayout.setVisibility(View.GONE);
	}
	
	//多媒体消息异步下载回调
	public MediaListener mediaCallback = new MediaListener()
	{
		// Only show does anything here; the other methods are empty, so any other kind of result
		// delivered to this listener is dropped. bindMessage routes only location snapshots to it.
		@Override
		public void show(ImageView view, String url)
		{	
		    try
		    {
                // Used only for location snapshots. It writes the cached path into the version
                // field of the bound message, when the snapshot is that message's.
                if (!TextUtils.equals(url, ImageUtil.localPath(message.getHint())))
                {
                    // A path that doesn't match the local path of hint means the row now shows
                    // another message, so the snapshot isn't written onto it.
                    return;
                }
                // version is written before display, so the next bind finds the snapshot cached
                // and takes the direct branch.
                message.setVersion(url);
                view.setTag(url);                
                imageLoader.displayWithFallbackAsync(view, "", url, imageLoadCallback, true);		    	
		    }
		    catch(Exception e)
		    {
		        e.printStackTrace();
		    }
		}

		@Override
		public void play(String url)
        {                
        }

        @Override
        public void downloadFileFinished(String filePath)
        {           
        }

        @Override
        public void downloadVideoFinished(String videoPath,
                ImageView view)
        {          
        }

        @Override
        public void downloadHeadPhotoFinished(ImageView view, String url)
        {
        }
	};
	
    //下载回调
    public MediaListener downloadCallback = new MediaListener()
    {
        // Receives image, voice, file, video and head photo results for loads started in this row.
        // Each method writes its result onto message, or onto downloading for files, and most
        // check first that the result matches the bound message.
        @Override
        public void show(ImageView view, String url)
        {
            try
            {
                // The cached image path goes into the content field, which the image branches of
                // bindMessage and imageClickListener read; a picture for a message that this row
                // no longer shows is left alone.
                if (!TextUtils.equals(url, ImageUtil.localPath(message.getImageUrl())))
                {
                    return;
                }
                // With content set, the next bind finds the image cached, and imageClickListener
                // starts opening the gallery.
                message.setContent(url);
                view.setTag(url);
                imageLoader.displayWithFallbackAsync(view, "", url, imageLoadCallback, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Receives the local voice path, or an empty string when the download failed.
        @Override
        public void play(String url)
        {
            try
            {
                // A voice of a message that this row no longer shows is left alone.
                if (!TextUtils.isEmpty(url) && !url.equals(message.getExtra())
                        && !url.equals(new File(FileUtil.getCachePath(message.getExtra())).getAbsolutePath()))
                {
                    return;
                }
                if(TextUtils.isEmpty(url))
                {
                    // Failure: status 2 is stored on the message and recorded with the empty url.
                    message.setStatus(2);
                    new RecordDao(context).insert(message.getToken(), 2, url);
                }
                else
                {
                    // time becomes the local path that playVoiceMessage and bindMessage test.
                    // Status 3 marks the voice as downloaded but not yet played.
                    message.setTime(url);
                    message.setStatus(3);
                    adapter.notifyDataSetChanged();
                    
                    new RecordDao(context).insert(message.getToken(), 3, url);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Writes to downloading, the message captured when the file tap started, rather than to
        // message. On success city gets the path, so the next tap opens the file directly, and the
        // file also opens now.
        @Override
        public void downloadFileFinished(String path)
        {
            try
            {
                // An empty path, or one FileUtil.isValidFile rejects, counts as failure: status 2
                // shows the failed icon.
                if(TextUtils.isEmpty(path) || !FileUtil.isValidFile(path))
                {
                    downloading.setStatus(2);
                    adapter.notifyDataSetChanged();
                    
                    new RecordDao(context).insert(downloading.getToken(), 2, path);
                }
                else
                {
                    downloading.setCity(path);
                    downloading.setStatus(3);
                    adapter.notifyDataSetChanged();   
                    
                    new RecordDao(context).insert(downloading.getToken(), 3, path);
                    FileOpener.openFile(new File(path), context);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void downloadVideoFinished(String thumb, ImageView view)
        {            
            try
            {
                // FileUtil.isCached is called with the bound message's remark and the thumbnail.
                // Only when it passes does the thumbnail go into label and onto the view.
                if (FileUtil.isCached(message.getRemark(), thumb))
                {
                    message.setLabel(thumb);
                    view.setTag(thumb);
                    imageLoader.display(view, thumb, imageLoadCallback);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();                
            }
        }

        @Override
        public void downloadHeadPhotoFinished(ImageView view, String filePath)
        {
            try
            {
                // The downloaded path becomes the current user's headImagePath only when all three
                // conditions hold. Every other result is stored on the bound message as its
                // sender's head photo path.
                if (message.isEnabled() && TextUtils.isEmpty(AccountManager.getCurrentUser().getHeadImagePath())
                        && ImageUtil.isCached(AccountManager.getCurrentUser().getHeadImg(), AccountManager.getCurrentUser().getHeadImagePath()))
                {
                    AccountManager.getCurrentUser().setHeadImagePath(filePath);
                    // The tag is set before the display call, so imageLoadCallback accepts the
                    // bitmap.
                    rightHeadPhoto.setTag(filePath);
                    imageLoader.displayWithFallbackAsync(rightHeadPhoto, "", filePath, imageLoadCallback, true);
                }
                else
                {
                    // fileSuffix is where bindMessage looks for the sender's cached photo, so the
                    // next bind skips the download.
                    message.setFileSuffix(filePath);
                    view.setTag(filePath);
                    imageLoader.displayWithFallbackAsync(view, "", filePath, imageLoadCallback, true);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace(); 
            }
        }
    };
        
	/**
	 * Guards recycled rows. A bitmap is set only when obj[0], the path it was loaded for, still
	 * equals the view's tag, which the code here sets before each display call. Example: a row
	 * moves from message A to B, and A's late bitmap still carries A's path while the tag now
	 * holds B's, so the bitmap is dropped.
	 */
	private ImageCallback imageLoadCallback = new ImageCallback()
	{
		@Override
		public void onLoaded(ImageView view, Bitmap bitmap, Object... obj)
		{
			if (view != null)
			{
				try
				{
					String url = (String)obj[0];	
					if(url != null && url.equals(view.getTag()))
					{
					    view.setImageBitmap(bitmap);
			            // The adapter is asked to refresh after each accepted bitmap;
			            // refreshIfDebounced decides whether that happens now.
			            adapter.refreshIfDebounced();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}	
	};
	
	/**
	 * Opens a ForwardLongClickDialog for the bound message and position, with one handler per
	 * action. Returning true consumes the long press, so no click follows it; false is returned
	 * only when building or showing the dialog threw.
	 */
	private OnLongClickListener contentLongClickListener = new OnLongClickListener()
	{		
		@Override
		public boolean onLongClick(View view)
		{
            boolean result = false;
			try
			{
				ForwardLongClickDialog dialog = new ForwardLongClickDialog(context, position, new MessageActionListener()
				{
					@Override
					public void onForward()
					{
						try
						{
                            // Passed through a static field, the same way the gallery gets its
                            // message. The result returns to the Activity with request code 7.
                            ForwardMessageActivity.sharedMessage = message;
							Intent intent = new Intent(context, ForwardMessageActivity.class);
							intent.putExtra("toUserID", "" + friendId);
				            intent.putExtra("isGroupChat", isGroupChat);
	                        ((Activity) context).startActivityForResult(intent, 7);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onCopy()
					{
						try
						{						    
						    ClipboardManager clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
						    // Copies sourceId, the field that holds a text message's text, and
						    // confirms with a "copied" toast.
						    clip.setText(message.getSourceId());				
						    Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();						    
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public synchronized void onRecall()
					{
		                // Calls processFriendApply with the message token. Only when onDone fires
		                // are the local record purged and the row removed, and that happens on the
		                // UI thread. If onDone never fires, the row stays.
		                OtherUtil.getInstance(context).processFriendApply(message.getToken(), isGroupChat, "" + friendId, group, new DoneCallback()
	                    {                            
	                            @Override
	                            public void onDone()
	                            {
	                                ((Activity)context).runOnUiThread(new Runnable()
                                    {                                        
                                        @Override
                                        public void run()
                                        {
                                            new RecordDao(context).purge(message.getToken());
                                            adapter.removeItem(message);
                                        }
                                    });
	                            }
	                    });
					}

					@Override
					public synchronized void onDelete()
					{
						try
						{						    
				            // Deletes locally at once: first the stored record by token, then the
				            // list item, then a "deleted" toast.
				            new RecordDao(context).purge(message.getToken());
							adapter.removeItem(message);
							Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onSaveToCloudDisk()
					{
					}

					@Override
					public void onOrderPlay()
					{
						// Passes this row's position to collectVoiceFrom; what happens next is up
						// to the detail.
						adapter.detail.collectVoiceFrom(position);
					}

                    @Override
                    public void onCollect()
                    {
                        // Sends the bound message back out with the chat's group flag and target
                        // id.
                        OtherUtil.getInstance(context).sendMessage(message, isGroupChat, "" + friendId);
                    }

                    @Override
                    public void onSaveVideo()
                    {
                        try
                        {
                            // Copies the file at label into the app directory under a name made
                            // from the current time in milliseconds plus .mp4. A non-empty
                            // returned path counts as success.
                            String path = FileUtil.copyToAppDir(message.getLabel(), System.currentTimeMillis() + ".mp4");
                            if (!TextUtils.isEmpty(path))
                            {
                                Toast.makeText(context, "文件已保存至" + path, Toast.LENGTH_LONG).show();
                                // The media scan makes the saved file visible to other apps that
                                // read the media store.
                                MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
                            }
                            else
                            {
                                Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
				},
				message);
				dialog.show();
                result = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	        
			return result;
		}
	};
	
	/**
	 * One-to-one chats only: on confirm it sends a verification request for friendId. The dialog
	 * is dismissed on success and stays open on failure.
	 */
	private OnClickListener addFriendClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final MessageDialog dialog = new MessageDialog(context, "是否发送同事验证", "取消", "发送");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setRightClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// friendId is sent as a string. The group chat case never reaches here,
					// because rightNoFriendText shows a removal notice there and still uses this
					// listener only in one-to-one chats.
					FriendUtil.getInstance(context).acceptRequest("" + friendId, new ResultCallback()
	                {
	                    @Override
	                    public void onSuccess()
	                    {
	                        ((Activity)context).runOnUiThread(new Runnable()
	                        {                        
	                            @Override
	                            public void run()
	                            {
	                                try
	                                {
	                                    dialog.dismiss();                            
	                                }
	                                catch(Exception e)
	                                {
	                                    e.printStackTrace();
	                                }
	                            }
	                        });           
	                    }
	
	                    @Override
	                    public void onFailure()
	                    {
	                    }
	                });
				}
			});
			dialog.show();
		}
	};
    
    /**
     * Blocks repeat head photo taps while a fetchUserInfo call is in flight. It is set on the tap
     * and cleared in onDone.
     */
    private boolean friendRequestPending = false;
    private View.OnClickListener headPhotoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {       
            if(!friendRequestPending)
            {
                friendRequestPending = true;
                // In a group the tapped photo belongs to the message's sender, so its sender id is
                // used. Otherwise friendId is used.
                String userId = isGroupChat ? message.getSenderId() : "" + friendId;
                OtherUtil.getInstance(context).fetchUserInfo(userId, new UserInfoCallback()
                {                    
                    @Override
                    public void onUserInfo(UserInfo user)
                    {
                        ((BaseActivity)context).runOnUiThread(new Runnable()
                        {                            
                            @Override
                            public void run()
                            {
                                // The profile goes over through a static field, then
                                // FriendPersinalInformation opens with request code 5.
                                FriendPersinalInformation.currentFriend = user;
                                Intent intent = new Intent(context, FriendPersinalInformation.class);
                                intent.putExtra("isFromListDetail", true);
                                ((BaseActivity)context).startActivityForResult(intent, 5);
                            }
                        });                       
                    }
                }, new DoneCallback()
                {
                    @Override
                    public void onDone()
                    {
                        // Clearing the flag lets the next tap work. If onDone never runs, every
                        // later tap on this holder's photo is ignored.
                        friendRequestPending = false;                        
                    }
                });
            }
        }
    };

    /**
     * Opens personal settings. Any exception is caught and dropped without printing.
     */
    private View.OnClickListener selfHeadPhotoClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {

            try
            {
                Intent intent1 = new Intent(context, PersonalInformationSetting.class);
                context.startActivity(intent1);
            }
            catch (Exception e)
            {
            }

        }
    };

    private OnLongClickListener headPhotoLongClickListener = new OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            boolean result = false;
            if (isGroupChat)
            {
                String text = leftNickname.getText().toString().trim();
                adapter.detail.insertText("@" + text + " ", message.getSenderId());             
                result = true;
            }
            return result;
        }
    };
}
