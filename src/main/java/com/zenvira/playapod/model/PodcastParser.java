/*
 * Turns podcast XML into Gson objects: parseStream walks an RSS channel with a pull parser and
 * returns an object holding a "show" object and an "episodes" array, while parseOPMLFeed collects
 * the distinct feed URLs from an OPML list. Element and attribute names become flat dotted keys
 * from buildDictionaryKeyFromElements, and getParentKeyName drops the item prefix from episode
 * keys. Each new episode's pubDate is checked against the one before it. A newest-first feed can
 * stop early at the episode limit; any other feed is read to the end, sorted newest first and
 * trimmed.
 */
package com.zenvira.playapod.model;

import android.util.Xml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Profiler;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PodcastParser {

	private static final String TAG_FEED_RSS = "rss";
	private static final String TAG_FEED_CHANNEL = "channel";
	private static final String TAG_FEED_OPML = "opml";

	private static final String TAG_FEED_ITEM = "item";

	public static final String TAG = "PodcastParser";

	static final String TAG_DATA_EPISODES = "episodes";
	static final String TAG_DATA_SHOW = "show";

	/**
	 * parseStream's sort passes the arguments swapped (rhs, lhs), so episodes end up newest first.
	 */
	static int compareEpisodes(JsonObject lhs, JsonObject rhs) {
		return comparePubDates(lhs, rhs);
	}

	/**
	 * Colons in each part become dots, so parent "itunes:owner", element "itunes:email" and no
	 * attribute give "itunes.owner.itunes.email". A null or empty element yields "" and putValue
	 * ignores empty keys.
	 */
	private static String buildDictionaryKeyFromElements(String parent, String element, String attribute) {
		String result = "";
		if (element == null || element.length() == 0) {
			return result;
		}

		result = "";
		if (parent != null && parent.length() > 0) {
			result = parent.replace(":", ".") + ".";
		}

		result += element.replace(":", ".");

		if (attribute != null && attribute.length() > 0) {
			result += "." + attribute.replace(":", ".");
		}

		return result;
	}

	/**
	 * A missing or unparseable pubDate counts as the current time, so such episodes sort as the
	 * newest.
	 */
	private static int comparePubDates(JsonObject lhs, JsonObject rhs) {
		Date lDate = parsePubDate(JsonHelper.getStringForKey(lhs, "pubDate", ""));
		if (lDate == null) {
			lDate = new Date();
		}

		Date rDate = parsePubDate(JsonHelper.getStringForKey(rhs, "pubDate", ""));
		if (rDate == null) {
			rDate = new Date();
		}
		return lDate.compareTo(rDate);

	}

	/**
	 * Inside an item, a parent of "item" maps to "", so an episode's title is stored as "title"
	 * rather than "item.title".
	 */
	private static String getParentKeyName(String key, boolean isInItem) {
		if (key == null) {
			return "";
		}

		if (isInItem && key.equalsIgnoreCase(TAG_FEED_ITEM)) {
			return "";
		}

		return key;
	}

	/**
	 * True only when itemA is strictly older than itemB. Equal dates return false, so they count
	 * as out of order.
	 */
	private static boolean isPublishedDescending(JsonObject itemA, JsonObject itemB) {
		return comparePubDates(itemA, itemB) < 0;
	}

	/**
	 * Names and values are trimmed, and pairs left empty are skipped. For example, element
	 * "enclosure" with url="x" under no parent gives {"enclosure.url": "x"}.
	 */
	private static JsonObject parseAttributes(XmlPullParser parser, String parent, String element) {
		JsonObject result = new JsonObject();
		if (parser == null || element == null) {
			return result;
		}

		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			String attrName = parser.getAttributeName(i).trim();
			String attrValue = parser.getAttributeValue(i).trim();
			if (attrName.length() > 0 && attrValue.length() > 0) {
				JsonPrimitive primitive = new JsonPrimitive(attrValue);
				String key = buildDictionaryKeyFromElements(parent, element, attrName);
				result.add(key, primitive);
			}
		}

		return result;
	}

	/**
	 * Throws if the root is not an opml element. Namespace processing is off, so prefixed names
	 * keep their colons until they are turned into keys.
	 */
	static List<String> parseOPMLFeed(InputStream stream) {
		List<String> result = new ArrayList<String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, TAG_FEED_OPML);
			parser.nextTag();
			while (parser.nextToken() != XmlPullParser.END_DOCUMENT) {
				int eventType = parser.getEventType();
				String name = parser.getName();
				if (eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase("outline")) {
					JsonObject json = parseAttributes(parser, null, name);
					String val = JsonHelper.getStringForKey(json, "outline.xmlUrl", "");
					// The xmlUrl attribute wins, and url is only a fallback. Duplicate URLs are
					// dropped while first-seen order is kept.
					if (val.length() == 0) {
						val = JsonHelper.getStringForKey(json, "outline.url", "");
					}

					if (val.length() > 0) {
						if (!result.contains(val)) {
							result.add(val);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the URLs collected before it are still returned.
			Log.e(TAG, "Failed to parse OPXML feed: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Tries RFC 822 style patterns in turn: numeric zone, named zone, then no zone. The first one
	 * that parses wins, and null means none matched.
	 */
	public static Date parsePubDate(String date) {
		if (date == null || date.length() == 0) {
			return null;
		}

		// New formatter instances are built on each call, so no SimpleDateFormat is shared between
		// calls.
		List<SimpleDateFormat> formats = new ArrayList<SimpleDateFormat>();
		formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss Z", Locale.US));
		formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss z", Locale.US));
		formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss", Locale.US));
		for (int i = 0; i < formats.size(); ++i) {
			try {
				Date result = formats.get(i).parse(date);
				if (result != null) {
					return result;
				}
			} catch (Exception e) {
			}
		}

		Log.e(TAG, "Failed to parse date in format: " + date);

		return null;
	}

	/**
	 * A max_episodes of zero or less means no limit. A null stream yields an empty object without
	 * show or episodes keys.
	 */
	static JsonObject parseStream(String url, InputStream stream, int max_episodes) throws IOException, XmlPullParserException {
		if (stream == null) {
			return new JsonObject();
		}

		JsonObject result = new JsonObject();
		JsonObject showData = new JsonObject();
		List<JsonObject> episodes = new ArrayList<JsonObject>();

		Profiler profiler = new Profiler();
		profiler.start("PodcastParser: " + url);

		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(stream, null);

		Stack<String> elements = new Stack<String>();
		StringBuilder builder = new StringBuilder();

		JsonObject itemJson = null;
		boolean inItem = false;
		boolean inChannel = false;
		String element = "";
		String parent = "";

		boolean ordered = true;

		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			int eventType = parser.getEventType();
			String name = parser.getName();
			// Everything before the channel start tag is skipped, so the rss wrapper never becomes
			// part of any key.
			if (!inChannel) {
				if (eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase(TAG_FEED_CHANNEL)) {
					inChannel = true;
				}
				continue;
			}

			if (eventType == XmlPullParser.START_TAG) {
				// When element was cleared by a closed leaf, it reverts to the current parent and
				// nothing is pushed, so only real nesting grows the stack. Example: in item, title
				// closes, then enclosure starts with element "" and parent "item".
				if (element.length() > 0) {
					elements.push(parent);
				} else {
					element = parent;
				}

				if (name.equalsIgnoreCase(TAG_FEED_ITEM)) {
					itemJson = new JsonObject();
					inItem = true;
				}

				// Attributes are filed before parent and element advance, so the key uses the
				// enclosing element as parent.
				JsonObject attributes = parseAttributes(parser, getParentKeyName(element, inItem), name);
				if (attributes != null && attributes.entrySet().size() > 0) {
					if (inItem) {
						putAllValues(itemJson, attributes, false);
					} else {
						putAllValues(showData, attributes, false);
					}
				}
				parent = element;
				element = name;

			} else if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) {
				builder.append(parser.getText());
			} else if (eventType == XmlPullParser.END_TAG) {
				// A match with element means a leaf closed: its collected text is stored under
				// parent.element. Only the first value for a key is kept because aggregation is
				// off.
				if (element.equalsIgnoreCase(name)) {
					String s = builder.toString().trim();
					if (s.length() > 0) {
						String key = buildDictionaryKeyFromElements(getParentKeyName(parent, inItem), element, "");
						JsonPrimitive primitive = new JsonPrimitive(s);
						if (inItem) {
							putValue(itemJson, key, primitive, false);
						} else {
							putValue(showData, key, primitive, false);
						}
					}
					builder.setLength(0);
					element = "";
				} else if (parent.equalsIgnoreCase(name)) {
					if (parent.equalsIgnoreCase(TAG_FEED_ITEM)) {
						if (itemJson != null) {
							// Each episode is compared only with the previous one. One pair out of
							// order disables early stopping for the rest of the feed.
							if (ordered && (episodes.size() > 0)) {
								ordered = isPublishedDescending(itemJson, episodes.get(episodes.size() - 1).getAsJsonObject());
								if (!ordered) {
									Log.d(TAG, "Parser found that rss feed at " + url + " is not in descending order and will parse the entire feed.");
								}
							}

							episodes.add(itemJson);
						}
						inItem = false;
						itemJson = null;
					}

					parent = elements.pop();
				}

				// Checked on every end tag. This is safe to stop on only while the feed is still
				// newest first, because then the first max_episodes items are the newest ones.
				if (ordered && (max_episodes > 0) && (episodes.size() >= max_episodes)) {
					Log.d(TAG, "Parser hit episode limit of " + max_episodes);
					break;
				}

				// Channel-level elements that come after the last item are never read because
				// parsing stops here.
				if (name.equalsIgnoreCase(TAG_FEED_CHANNEL)) {
					// Done Parsing
					break;
				}
			}
		}

		if (!ordered) {
			Collections.sort(episodes, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject lhs, JsonObject rhs) {
					return PodcastParser.compareEpisodes(rhs, lhs);
				}
			});
		}

		// Needed after the full-feed path, where all items were kept before sorting.
		if (max_episodes > 0 && episodes.size() > max_episodes) {
			episodes.subList(max_episodes, episodes.size()).clear();
		}

		JsonArray episodeArray = new JsonArray();
		for (int i = 0; i < episodes.size(); ++i) {
			episodeArray.add(episodes.get(i));
		}

		result.add(TAG_DATA_SHOW, showData);
		result.add(TAG_DATA_EPISODES, episodeArray);

		profiler.stop();

		return result;
	}

	/**
	 * Copies every entry through putValue, so the same duplicate rules apply.
	 */
	private static void putAllValues(JsonObject destination, JsonObject source, boolean isListAggregate) {
		if (destination == null || source == null) {
			return;
		}

		for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
			JsonElement element = entry.getValue();
			putValue(destination, entry.getKey(), element, isListAggregate);
		}
	}

	/**
	 * Null input or an empty key stores nothing. An existing key is only changed when
	 * isListAggregate is true.
	 */
	private static void putValue(JsonObject destination, String key, JsonElement value, boolean isListAggregate) {
		if (destination == null || key == null || key.length() == 0 || value == null) {
			return;
		}

		if (!destination.has(key)) {
			destination.add(key, value);
		} else if (isListAggregate) {
			JsonElement existingValue = destination.get(key);
			if (!existingValue.equals(value)) {
				JsonArray list;
				if (existingValue.isJsonArray()) {
					list = existingValue.getAsJsonArray();
				} else {
					JsonElement existingElement = destination.get(key);
					list = new JsonArray();
					list.add(existingElement);
				}
				if (!list.contains(value)) {
					list.add(value);
				}

				destination.remove(key);
				destination.add(key, list);
			}
		}
	}
}
