package com.zenvira.playapod.model;

import com.zenvira.playapod.lib.media.MediaArtworkHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tracks the current podcast audio playback state and the episodes related to that playback.
 */
public class PodcastPlay {

	public MediaArtworkHolder artwork;

	public PodcastShow show;
	public PodcastEpisode episode;

	// Recent progress history of the current playback
	public ProgressHistory recent;

	// Playlist and Queue hold items used by the next and previous playback options
	public List<PodcastEpisode> playlist;
	public List<PodcastEpisode> queue;

	/**
	 * Selects the list used for next/previous: 0 picks queue, any other value picks playlist.
	 */
	public int active = 0;

	public boolean removeFromPlaylist = false;
	public boolean busy = false;
	public boolean artworkLoading = false;

	public PodcastPlay() {
		artwork = new MediaArtworkHolder();
		show = new PodcastShow();
		episode = new PodcastEpisode();
		recent = new ProgressHistory();
		playlist = new ArrayList<PodcastEpisode>();
		queue = new ArrayList<PodcastEpisode>();
	}

	/**
	 * queue and artwork stay null here, so every queue path checks for null, and setQueue does
	 * nothing until resetQueue creates the list.
	 */
	public PodcastPlay(PodcastShow show, PodcastEpisode episode) {
		playlist = new ArrayList<PodcastEpisode>();
		recent = new ProgressHistory();
		set(show, episode);
	}

	public void addToPlaylist(PodcastEpisode episode) {
		if (playlist == null) {
			return;
		}

		// Invalid or null episodes are never added, and an episode already present by equals is
		// not added twice.
		if (episode == null || !episode.valid()) {
			return;
		}

		if (!playlist.contains(episode)) {
			playlist.add(episode);
		}
	}

	public void applyAll(PodcastEpisode episode) {
		// Apply shared updates that are important to pass around all episodes so they are in sync
		// if they are the same episode ID

		if (episode == null) {
			return;
		}

		// Copy main episode
		if (this.episode != null) {
			// Skips the case where the caller passed this very instance. A match by equals is
			// replaced with a new PodcastEpisode built from the argument, so the slot does not
			// hold the caller's object.
			if (episode != this.episode) {
				if (episode.equals(this.episode)) {
					this.episode = new PodcastEpisode(episode);
				}
			}
		}

		applyAll(episode, playlist);
		applyAll(episode, queue);
	}

	/**
	 * episode must not be null here; only the one-argument overload checks it. List items may be
	 * null only if the argument never equals null.
	 */
	public void applyAll(PodcastEpisode episode, List<PodcastEpisode> list) {
		if (list == null) {
			return;
		}

		for (int i = 0 ; i < list.size() ; i++) {
			PodcastEpisode item = list.get(i);
			if (episode != item) {
				if (episode.equals(item)) {
					list.set(i, new PodcastEpisode(episode));
				}
			}
		}
	}

	public void applyClearProgress(PodcastEpisode episode) {
		// Apply shared updates that are important to pass around all episodes so they are in sync
		// if they are the same episode ID

		if (episode == null) {
			return;
		}

		// Clear main episode progress
		if (this.episode != null) {
			if (episode != this.episode) {
				if (episode.equals(this.episode)) {
					// The shared recent history is cleared only when the main episode matches, not
					// for playlist or queue matches.
					this.episode.getProgressHistory().clear();
					this.episode.progress = "";
					if (this.recent != null) {
						recent.clear();
					}
				}
			}
		}

		applyClearProgress(episode, playlist);
		applyClearProgress(episode, queue);
	}

	public void applyFlags(PodcastEpisode episode) {
		// Apply shared updates that are important to pass around all episodes so they are in sync
		// if they are the same episode ID
		if (episode == null) {
			return;
		}

		// Copy flags to main episode
		if (this.episode != null) {
			if (episode != this.episode) {
				if (episode.equals(this.episode)) {
					this.episode.flags = episode.flags;
					this.episode.updated = episode.updated;
				}
			}
		}

		applyFlags(episode, playlist);
		applyFlags(episode, queue);
	}

	/**
	 * Items in list must be non-null. Matches are merged into the existing objects rather than
	 * replaced, so references held elsewhere see the change. The queue is not touched.
	 */
	public void applyMerge(List<PodcastEpisode> list) {
		if (list == null || list.size() == 0) {
			return;
		}

		for (int i = 0 ; i < list.size() ; i++) {
			PodcastEpisode episode = list.get(i);

			// Special single episode merge
			if (this.episode != null) {
				if (episode != this.episode) {
					if (episode.equals(this.episode)) {
						this.episode.merge(episode);
					}
				}
			}

			// Lists need typical sync
			if (playlist != null) {
				for (int j = 0 ; j < playlist.size() ; j++) {
					PodcastEpisode item = playlist.get(j);
					if (episode != item) {
						if (episode.equals(item)) {
							item.merge(episode);
						}
					}
				}
			}
		}
	}

	/**
	 * Like applyAll(episode, list), episode must be non-null.
	 */
	public void applyClearProgress(PodcastEpisode episode, List<PodcastEpisode> list) {
		if (list == null) {
			return;
		}

		for (int i = 0 ; i < list.size() ; i++) {
			PodcastEpisode item = list.get(i);
			if (episode != item) {
				if (episode.equals(item)) {
					item.getProgressHistory().clear();
					item.progress = "";
				}
			}
		}
	}

	public void applyFlags(PodcastEpisode episode, List<PodcastEpisode> list) {
		if (list == null) {
			return;
		}

		for (int i = 0 ; i < list.size() ; i++) {
			PodcastEpisode item = list.get(i);
			// Only flags and updated are copied. The rest of each item, including progress, keeps
			// its own state.
			if (episode != item) {
				if (episode.equals(item)) {
					item.flags = episode.flags;
					item.updated = episode.updated;
				}
			}
		}
	}

	public boolean containsPlaylist(PodcastEpisode episode) {
		if (playlist == null) {
			return false;
		}

		if (episode == null || !episode.valid()) {
			return false;
		}

		return playlist.contains(episode);
	}

	public String describe() {
		return String.format(Locale.US, "Show: %s Episode: %s", describeShow(), describeEpisode());
	}

	public String describeEpisode() {
		if (episode != null) {
			return episode.describe();
		}
		return "(null)";
	}

	public String describeShow() {
		if (show != null) {
			return show.describe();
		}
		return "(null)";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		PodcastPlay podcastPlay = (PodcastPlay) o;

		if (show != null ? !show.equals(podcastPlay.show) : podcastPlay.show != null) {
			return false;
		}
		if (episode != null ? !episode.equals(podcastPlay.episode) : podcastPlay.episode != null) {
			return false;
		}

		return true;
	}

	// Finds the index of an episode in the active queue (may be playlist or queue)
	public int find(PodcastEpisode episode) {
		// The local name hides the queue field; this is whichever list active selects.
		List<PodcastEpisode> queue = getActiveQueue();
		if (queue == null) {
			return -1;
		}

		if (episode == null) {
			return -1;
		}

		for (int i = 0; i < queue.size(); i++) {
			PodcastEpisode item = queue.get(i);
			// Items must be non-null, since equals is called on each. Only the first match is
			// returned.
			if (item.equals(episode)) {
				return i;
			}
		}
		return -1;
	}

	// Gets active queue item by index, returns null if not found
	public PodcastEpisode get(int index) {
		List<PodcastEpisode> queue = getActiveQueue();
		if (queue == null) {
			return null;
		}

		if (index >= 0 && index < queue.size()) {
			return queue.get(index);
		}
		return null;
	}

	public List<PodcastEpisode> getActiveQueue() {
		// 0 is queue
		// 1 is playlist
		if (active == 0) {
			return queue;
		}
		return playlist;
	}

	public int getActiveQueueSize() {
		List<PodcastEpisode> queue = getActiveQueue();
		if (queue != null) {
			return queue.size();
		}
		return 0;
	}

	// Gets next item to play from selected queue
	public PodcastEpisode getNext() {
		List<PodcastEpisode> queue = getActiveQueue();
		// A list of fewer than two items can have no neighbour, so this returns early before
		// searching.
		if (queue == null || queue.size() < 2) {
			return null;
		}

		int index = find(this.episode);
		if (index < 0) {
			return null;
		}

		// On the last item, get returns null because the index is out of range. For example, with
		// 3 items and the current one at index 2, get(3) is null.
		return get(index + 1);
	}

	// Gets previous item to play from selected queue
	public PodcastEpisode getPrev() {
		List<PodcastEpisode> queue = getActiveQueue();
		if (queue == null || queue.size() < 2) {
			return null;
		}

		int index = find(this.episode);
		if (index < 0) {
			return null;
		}

		// On the first item, index - 1 is -1, which get rejects, so this returns null.
		return get(index - 1);
	}

	public boolean hasNext() {
		return getNext() != null;
	}

	public boolean hasPrev() {
		return getPrev() != null;
	}

	@Override
	public int hashCode() {
		int result = show != null ? show.hashCode() : 0;
		result = 31 * result + (episode != null ? episode.hashCode() : 0);
		return result;
	}

	public boolean removeFromPlaylist(PodcastEpisode episode) {
		if (playlist == null) {
			return false;
		}

		// containsPlaylist also rejects null and invalid episodes, so those always return false.
		if (containsPlaylist(episode)) {
			return playlist.remove(episode);
		}

		return false;
	}

	public void reset() {
		set(new PodcastShow(), new PodcastEpisode());
	}

	public void resetPlaylist() {
		if (playlist == null) {
			playlist = new ArrayList<PodcastEpisode>();
		}
		else {
			playlist.clear();
		}
	}

	public void resetQueue() {
		if (queue == null) {
			queue = new ArrayList<PodcastEpisode>();
		}
		else {
			queue.clear();
		}
	}

	public void resetRecent() {
		if (recent == null) {
			recent = new ProgressHistory();
		}
		else {
			recent.clear();
		}
	}

	/**
	 * Nulls become fresh empty objects, so show and episode are never null after this. Recent
	 * history is reset because it belonged to the previous episode.
	 */
	public void set(PodcastShow show, PodcastEpisode episode) {
		this.show = show != null ? show : new PodcastShow();
		this.episode = episode != null ? episode : new PodcastEpisode();
		resetRecent();
	}

	/**
	 * Elements are copied into the existing list; the passed list is not kept. Does nothing while
	 * playlist is null.
	 */
	public void setPlaylist(List<PodcastEpisode> list) {
		if (playlist != null) {
			playlist.clear();
			if (list != null && list.size() > 0) {
				playlist.addAll(list);
			}
		}
	}

	public void setQueue(List<PodcastEpisode> list) {
		if (queue != null) {
			queue.clear();
			if (list != null && list.size() > 0) {
				queue.addAll(list);
			}
		}
	}

	public boolean valid() {
		if (show == null || !show.valid()) {
			return false;
		}

		if (episode == null || !episode.valid()) {
			return false;
		}

		return true;
	}
}
