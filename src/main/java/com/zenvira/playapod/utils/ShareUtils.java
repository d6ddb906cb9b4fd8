/*
 * Builds and launches text shares for the whole app, a podcast show, or one episode, optionally at
 * a playback position. showShareSheet offers the share choices in a bottom sheet, or skips the
 * sheet when there is at most one choice, and every choice ends in shareShow. shareShow builds a
 * subject, a message and a link. Unless the show is restricted or shortening is turned off, it
 * posts the link and its metadata to a shortening endpoint set by remote config and shares the
 * returned short URL, falling back to a website URL when that fails. shareMessage is the single
 * exit that hands the final text to the system share chooser.
 */
package com.zenvira.playapod.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;
import com.zenvira.playapod.lib.webclient.WebClient;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.view.dialogs.ShareAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
	public static final String TAG = "ShareUtils";

	/**
	 * A null show sends shareShow down its app-only branch, with shortening on and the default
	 * link.
	 */
	public static void shareApp(final Activity parentActivity) {
		shareShow(parentActivity, null, null, 0, true);
	}
	
	/**
	 * Does nothing when the activity is null or the subject or text is empty. A non-empty url is
	 * appended after two spaces, so text "Listen" and url u give "Listen  u". An exception from
	 * starting the chooser is logged, not thrown.
	 */
	public static void shareMessage(final Activity parentActivity, final String subject, final String text, final String url) {
		if (parentActivity == null || subject == null || subject.length() == 0 || text == null || text.length() == 0) {
			return;
		}

		String finalText = text;
		if (url != null && url.length() > 0) {
			finalText = text + "  " + url;
		}

		try {
			Intent textIntent = new Intent();
			textIntent.setAction(Intent.ACTION_SEND);
			textIntent.putExtra(Intent.EXTRA_TEXT, finalText);
			textIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			textIntent.setType("text/plain");

			parentActivity.startActivity(Intent.createChooser(textIntent, parentActivity.getString(R.string.share_content_title)));
		} catch (Exception e) {
			Log.e(TAG, "Failed to share message: " + e.getMessage());
		}
	}

	/**
	 * Shares from position 0, so no time is added to the link or message, and shortening stays on.
	 */
	public static void shareShow(final Activity parentActivity, final PodcastShow podcast, final PodcastEpisode episode) {
		ShareUtils.shareShow(parentActivity, podcast, episode, 0, true);
	}

	/**
	 * Rows are added in a fixed order so that list positions map to actions: 0 shares the show
	 * alone, 1 the episode, 2 the episode at its saved position.
	 */
	public static void showShareSheet(final Activity parentActivity, final PodcastShow podcast, final PodcastEpisode episode) {
		if (parentActivity == null) {
			return;
		}

		final List<ShareAdapter.ShareItem> items = new ArrayList<>();

		// A missing episode counts as position 0, so the position row never appears without an
		// episode.
		final long mediaPos = episode != null ? episode.mediaPos : 0;
		if (podcast != null) {
			// For the "external" uid, shareShow links to the generic app page and drops episode
			// details, so no position row is offered.
			final boolean external = "external".equals(podcast.uid);
			items.add(new ShareAdapter.ShareItem(R.drawable.share_activity_white_icon, R.string.bsf_share_app));
			if (episode != null) {
				items.add(new ShareAdapter.ShareItem(R.drawable.share_activity_white_icon, R.string.bsf_share_episode));

				if (mediaPos > 0 && !external) {
					// mediaPos is divided by 1000 before formatting, so 90500 is formatted as 90.
					final String positionString = Utils.convertTimeToString(mediaPos / 1000);
					final String shareLabel = String.format(parentActivity.getString(R.string.bsf_share_episode_position), positionString);
					final Drawable posDrawable = ContextCompat.getDrawable(parentActivity, R.drawable.share_activity_white_icon);
					items.add(new ShareAdapter.ShareItem(posDrawable, shareLabel));
				}
			}
		}

		// With no show there are no rows, so the app is shared directly. A show without an episode
		// gives one row, so the show is shared without a sheet.
		if (items.size() == 0) {
			shareApp(parentActivity);
			return;
		} else if (items.size() == 1) {
			shareShow(parentActivity, podcast, null);
			return;
		}

		final BottomSheetDialog dialog = new BottomSheetDialog(parentActivity);
		final View mainView = LayoutInflater.from(parentActivity).inflate(R.layout.bottom_sheet_fragment, null);
		final int backgroundRes = ThemeUtils.isNightModeEnabled(parentActivity) ? R.drawable.bg_incoming_message_dark : R.drawable.bg_incoming_message;
		mainView.setBackgroundResource(backgroundRes);

		final ListView listView = mainView.findViewById(R.id.listview);
		listView.setAdapter(new ShareAdapter(parentActivity, items));
		// Position 2 can only be tapped when the position row was added. The dialog is dismissed
		// after any tap.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			if (position == 0) {
				shareShow(parentActivity, podcast, null);
			} else if (position == 1) {
				shareShow(parentActivity, podcast, episode);
			} else if (position == 2) {
				shareShow(parentActivity, podcast, episode, mediaPos);
			}

			dialog.dismiss();
		});


		// Show "Show" and episode "Ep 1" give "Show: Ep 1". The separator is added only when the
		// show title is non-empty.
		String subjectTitle = podcast != null ? podcast.getDisplayTitle() : "";
		if (episode != null) {
			if (subjectTitle.length() > 0) {
				subjectTitle += ": ";
			}

			subjectTitle += episode.getDisplayTitle("");
		}

		final TextView bottomSubject = mainView.findViewById(R.id.share_sheet_title);
		bottomSubject.setText(subjectTitle);

		dialog.setContentView(mainView);
		dialog.show();
	}

	/**
	 * Same as the full overload, with shortening on.
	 */
	public static void shareShow(final Activity parentActivity, final PodcastShow podcast, final PodcastEpisode episode, final long mediaPos) {
		ShareUtils.shareShow(parentActivity, podcast, episode, mediaPos, true);
	}

	/**
	 * Each path ends in exactly one shareMessage call, made either here or from the shortening
	 * callback. url is the link sent for shortening, and webUrl is what gets shared when
	 * shortening is skipped or fails.
	 */
	public static void shareShow(final Activity parentActivity, final PodcastShow podcast, final PodcastEpisode episode, final long mediaPos, boolean shortUrl) {
		if (parentActivity == null) {
			return;
		}

		final String shareName = Utils.getShareAppName(parentActivity);
		final String appName = Utils.getAppName(parentActivity);
		final String subject  = String.format(parentActivity.getString(R.string.share_podcast_content), appName);
		final StringBuilder message = new StringBuilder();

		String webUrl = "https://podcastapp.example/app";
		String url = "https://podcastapp.example/app";
		String shareTitle = "";
		String shareDescription = "";
		String shareImage = "";
		// A restricted show never goes through the shortening service and always shares webUrl.
		boolean restricted = false;

		if (podcast != null) {
			restricted = podcast.restrictedFlag() != 0;
			shareTitle = podcast.getDisplayTitle();
			final boolean external = "external".equals(podcast.uid);
			// A non-external show links to its feed page by uid, while an external one keeps the
			// generic app link.
			url = "https://podcastapp.example" + (!external ? ("/feed/" + podcast.uid) : "/app");

			// Description, image and website come from the show only when it is non-external. An
			// empty field keeps the default.
			if (episode == null) {
				if (!external) {
					shareDescription = podcast.description.length() > 0 ? podcast.getDisplayDescription() : "";
					shareImage = podcast.imageUrl.length() > 0 ? podcast.imageUrl : "";
					webUrl = podcast.website.length() > 0 ? podcast.website : webUrl;
				}
			} else {
				shareTitle += ": ";
				shareTitle += episode.getDisplayTitle(podcast.title);

				if (!external) {
					shareDescription = episode.description.length() > 0 ? episode.getDisplayDescription() : "";
					shareImage = episode.imageUrl.length() > 0 ? episode.imageUrl : "";
					webUrl = episode.website.length() > 0 ? episode.website : webUrl;
					// The query carries the episode uid, an MD5 of the episode title, and, when a
					// position is set, the formatted time. For example, mediaPos 90500 adds the
					// time for 90 seconds.
					url += "?play=" + episode.uid;
					url += "&nid=" + Utils.generateMD5(episode.title);
					if (mediaPos > 0) {
						url += "&time=" + Utils.convertTimeToString(mediaPos / 1000);
					}
				}
			}

			// A title longer than 100 characters is cut to 97 characters plus "...", so a
			// 150-character title becomes exactly 100.
			final int maxTitleLen = 100;
			if (shareTitle.length() > maxTitleLen) {
				shareTitle = shareTitle.substring(0, maxTitleLen-3) + "...";
			}

			message.append(String.format(parentActivity.getString(R.string.share_track_content), shareTitle, shareName));

			// A playback position takes priority over bookmarks, which are described only when
			// there is no position.
			if (episode != null) {
				if (mediaPos > 0) {
					message.append(" ");
					message.append(Utils.convertTimeToString(mediaPos / 1000));
				} else if (episode.bookmarks.length() > 0) {
					message.append(" ");
					message.append(episode.describeBookmarks());
				}
			}

			// Per-show share text from settings is appended last, after the time or bookmarks.
			final String postScript = PodcastSettings.sharedInstance(parentActivity).getString(podcast.uid, "share_text", "");
			if (postScript != null && postScript.length() > 0) {
				message.append(" ");
				message.append(postScript);
			}

		} else {
			message.append(String.format(parentActivity.getString(R.string.share_application_content), shareName));
		}

		// The endpoint comes from remote config, with a built-in default. The request body pairs
		// the link with title, description and image for the share page.
		if (shortUrl && !restricted) {
			JsonObject shortUrlPost = new JsonObject();
			shortUrlPost.addProperty("url", url);
			shortUrlPost.addProperty("title", shareTitle);
			shortUrlPost.addProperty("description", shareDescription);
			shortUrlPost.addProperty("image", shareImage);
			shortUrlPost.addProperty("verify", false);

			final String shareApi = RemoteConfigHelper.sharedInstance(parentActivity).stringForKey("shorten_url", "https://api.podcastapp.example/share/put");
			// Copied into a final variable so both callbacks can use it as the fallback.
			final String fallbackUrl = webUrl;
			WebClient.shared().createShortUrl(shareApi, shortUrlPost, new WebClient.PostListener() {
				@Override
				public void onPostJson(JsonObject json) {
					Log.d(TAG, "Create short url response: " + json);

					// The short URL is used only when result is true, error is empty, and the
					// first "results" element has a non-empty shortUrl. Anything else shares the
					// fallback.
					boolean result = JsonHelper.getBoolForKey(json, "result", false);
					String error = JsonHelper.getStringForKey(json, "error", "");

					JsonObject resultJson = JsonHelper.getJsonObjectFromArray(JsonHelper.getJsonArrayForKey(json, "results"), 0);
					String sharePageUrl = JsonHelper.getStringForKey(resultJson, "shortUrl", "");

					if (!result || error.length() > 0 || sharePageUrl.length() == 0) {
						Log.e(TAG, "Error creating url: " + error);
						sharePageUrl = fallbackUrl;
					} else {
						Log.d(TAG, "Created short url: " + sharePageUrl);
					}

					// The chooser opens only after the request completes, and the message is read
					// here, once all appends are done.
					ShareUtils.shareMessage(parentActivity, subject, message.toString(), sharePageUrl);
				}

				@Override
				public void onPostError(WebClient.Error error) {
					Log.e(TAG, "Error creating short url: " + error.message());
					ShareUtils.shareMessage(parentActivity, subject, message.toString(), fallbackUrl);
				}
			});
		} else {
			ShareUtils.shareMessage(parentActivity, subject, message.toString(), webUrl);
		}
	}
}
