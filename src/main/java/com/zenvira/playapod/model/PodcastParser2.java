/*
 * Parses an RSS 1, RSS 2 or Atom podcast feed from an input stream into one PodcastShow and a list
 * of PodcastEpisode objects, using an XmlPullParser that is not namespace aware, so prefixes such
 * as "itunes:" stay part of tag names. parse drives the event loop: each start tag goes to
 * processStartTag with its attributes, text and CDATA collect in a buffer, and each end tag hands
 * the trimmed text to processEndTag. The first recognised start tag picks the tag vocabulary
 * through configureParser. After that, a channel start (or the Atom root) creates the show, an
 * item start opens an episode and the item end finishes it in processEpisode. The handlers share
 * the open-tag set, the image score and the iTunes-image flag. After the loop, parse picks the
 * category, sorts the episodes if needed and trims them to the limit.
 */
package com.zenvira.playapod.model;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PodcastParser2 {
    public static final String TAG = "PodcastParser2";

    final static String SUMMARY = "summary";
    final static String SUBTITLE = "subtitle";
    final static String DESCRIPTION = "description";
    final static String TITLE = "title";
    final static String LINK = "link";
    final static String IMAGE_LOGO = "logo";
    final static String IMAGE_ITUNES = "itunes:image"; // Generic Image URL
    final static String IMAGE_ITUNES_HREF = "href";
    final static String IMAGE_THUMB = "thumb_large"; // ATOM Icon
    final static String IMAGE_THUMB2 = "thumb"; // ATOM Icon
    final static String IMAGE_GROUP = "image"; // RSS Image Entry
    final static String IMAGE_GROUP_URL = "url"; // RSS Image Entry URL
    final static String IMAGE_MEDIA_GROUP = "media:group"; // Image links
    final static String IMAGE_MEDIA_CONTENT = "media:content";
    /**
     * isImage tests this pipe-joined string with String.contains, so any substring matches, not
     * only whole tag names; "content", for example, also passes, and getImage then returns "" for
     * it.
     */
    final static String IMAGE_OTHER = IMAGE_GROUP_URL+"|" + IMAGE_MEDIA_CONTENT+ "|" + IMAGE_THUMB+"|"+IMAGE_THUMB2+"|"+IMAGE_LOGO;
    final static String ENCLOSURE = "enclosure";
    final static String ENCLOSURE_URL = "url";
    final static String ENCLOSURE_LENGTH = "length";
    final static String ENCLOSURE_TYPE = "type";
    final static String RSS1_DATE = "dc:date";
    final static String RSS2_DATE = "pubdate";
    final static String ATOM_DATE = "updated";
    final static String CONTENT_ENCODED = "content:encoded";
    final static String CONTENT = "content";
    final static String DURATION = "itunes:duration";
    final static String ATOMLINK = "atom:link";
    final static String OWNER = "itunes:owner";
    final static String OWNER_NAME = "itunes:name";
    final static String OWNER_EMAIL = "itunes:email";
    final static String CATEGORY = "itunes:category";
    final static String CATEGORY_TEXT = "text";
    final static String WEBSITE = "website";

    /**
     * Root, channel and item names are lowercase because parse lowercases every tag name before
     * dispatch.
     */
    public final String RSS1 = "rdf:rdf";
    public final String RSS2 = "rss";
    public final String ATOM = "feed";

    public final String RSS1_CHANNEL = "channel";
    public final String RSS2_CHANNEL = "channel";

    public final String RSS1_ITEM = "item";
    public final String RSS2_ITEM = "item";
    public final String ATOM_ITEM = "entry";

     /**
      * validCategory needs an exact, case-sensitive match against this list, and remapCategory's
      * fuzzy search walks it in this order, so earlier entries win ties.
      */
     private static String[] CATEGORIES = {
        "Arts",
        "Business",
        "Comedy",
        "Education",
        "Games & Hobbies",
        "Government & Organizations",
        "Health",
        "Kids & Family",
        "Music",
        "Religion & Spirituality",
        "Science & Medicine",
        "Society & Culture",
        "Sports & Recreation",
        "Technology",
        "TV & Film",
        "True Crime",
        "Fiction",
        "History",
        "Leisure",
        "News & Politics",
    };

    /**
     * Names of the elements open right now: added on each start tag and removed on each end tag.
     * getImage uses it to tell whether a tag sits inside <image> or <media:group>.
     */
    private HashSet<String> _tags;
    private XmlPullParserFactory _factory;
    private PodcastShow _show;
    private String _url;
    private PodcastEpisode _episode;
    private List<PodcastEpisode> _episodes;
    private ArrayList<SimpleDateFormat> _formats;
    /**
     * Zero or less means no episode limit.
     */
    private int _limit = 0;
    /**
     * Set by processEpisode to stop the parse loop before the rest of the stream is read.
     */
    private boolean _done = false;
    /**
     * Set once an itunes:image href is found, after which every other image tag is ignored until
     * resetImage runs at the next show or episode start.
     */
    private boolean _itunes = false;
    /**
     * Score of the image chosen so far for the current show or episode. Text tags score 1 to 4,
     * and media:content scores by its size, so a new candidate replaces the current one only with
     * a higher score.
     */
    private long _best = 0L;
    /**
     * Stays true while each added episode's published string is not greater than the one before
     * it. A single later date clears it for the rest of the parse.
     */
    boolean _descendingPubDate = true;

    /**
     * Set by configureParser from the root tag. While _root is null, every start tag is tried as a
     * root.
     */
    String _root = null;
    String _item = null;
    String _channel = null;
    String _date = null;
    ArrayList<String> _categories = new ArrayList<>();

    /**
     * The factory call throws XmlPullParserException when no parser implementation can be created.
     */
    PodcastParser2(String url, int limit) throws XmlPullParserException {

        _show = null;
        _episode = null;
        _episodes = new ArrayList<>();
        _factory = XmlPullParserFactory.newInstance();
        _factory.setNamespaceAware(false);
        _url = url;
        if (url == null) {
            _url = "";
        }
        _limit  = limit;

        // parseDate tries these formats in order and keeps the first that parses. DateFormat.parse
        // may stop before the end of the input, so the zoned patterns must come before their
        // zone-less variants, or the offset would be silently dropped. The EEE patterns use
        // Locale.US and so need English day and month names.
        _formats = new ArrayList<>();
        _formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss Z", Locale.US));
        _formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss z", Locale.US));
        _formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss", Locale.US));
        _formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm Z", Locale.US));
        _formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm z", Locale.US));
        _formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm", Locale.US));
        // A trailing Z is UTC; numeric offsets are read by Z, which takes no colon (see parseDate).
        SimpleDateFormat isoUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        isoUtc.setTimeZone(TimeZone.getTimeZone("GMT"));
        _formats.add(isoUtc);
        // Zone-less patterns, including this list's last one, use the device's default time zone,
        // unlike isoUtc, which is pinned to GMT.
        _formats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US));
        _formats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US));

        _tags = new HashSet<>();
    }


    /**
     * Renders the list as "[a, b]" for logging. The separator is added once the builder holds more
     * than the opening bracket, which means before every item but the first.
     */
    private String categoryListAsString(List<String> cats) {
        StringBuilder builder = new StringBuilder();
        if(cats == null || cats.size() == 0)return "[]";
        builder.append("[");
        for(int i=0;i<cats.size();i++) {
            if(builder.length()>1) {
                builder.append(", ");
            }
            builder.append(cats.get(i));
        }
        builder.append("]");
        return builder.toString();
    }



    /**
     * Runs at the channel start for RSS or at the root for Atom. It clears categories collected
     * earlier and resets the image score so the show starts with no image.
     */
    private void createShow() {
        _show = new PodcastShow();
        _show.sourceUrl = _url;
        _show.uid = Utils.generateUidFromUrl(_url);
        _show.updated = Utils.getSQLGMTDate();
        _categories.clear();
        resetImage();
    }

    /**
     * A missing or empty attribute reaches Utils.strToLong as an empty string.
     */
    private long getAttributeNumber(HashMap<String,String> map, String title) {
        String val = getAttributeString(map, title);
        return Utils.strToLong(val);
    }

    private String getAttributeString(HashMap<String,String> map, String title) {
        String val = map.get(title);
        return val == null ? "" : val;
    }

    /**
     * Names and values are trimmed, and empty ones are dropped, so callers treat a blank attribute
     * like a missing one. A repeated name keeps its last value.
     */
    private HashMap<String,String> getAttributes(XmlPullParser xpp) {
        HashMap<String,String> map = new HashMap<>();
        if(xpp == null)return map;
        for(int i = 0; i < xpp.getAttributeCount(); i++) {
            String name = xpp.getAttributeName(i).trim();
            String val = xpp.getAttributeValue(i).trim();
            if(name.length() > 0 && val.length() > 0) {
                map.put(name, val);
            }
        }
        return map;
    }

    /**
     * Works in two modes. With end-tag text, it ranks text tags: <url> inside an open <image>
     * scores 4, thumb_large 3, thumb 2 and logo 1. With start-tag attributes, it scores a
     * media:content image inside <media:group> by min(width, height), plus 100 when isDefault is
     * present. For example, width 600 and height 400 with isDefault gives 500. The two scales mix,
     * so a 300 by 300 media image replaces an <image><url> score of 4.
     */
    private String getImage(String entryName, String value, HashMap<String,String> map) {
        if(value != null && value.length() > 0) {
            if(entryName.equals(IMAGE_GROUP_URL) && _tags.contains(IMAGE_GROUP)) {
                if(_best < 4) {
                    _best = 4; // <image><url> trumps all
                    return value;
                }
            }
            if(entryName.equals(IMAGE_THUMB) && _best < 3) {
                _best = 3; // 2nd highest ATOM Thumb
                return value;
            }
            if(entryName.equals(IMAGE_THUMB2) && _best < 2) {
                _best = 2; // 3rd highest ATOM Thumb
                return value;
            }
            if(entryName.equals(IMAGE_LOGO) && _best < 1) {
                _best = 1; // lowest of image
                return value;
            }


        }
        if(map != null && map.size() > 0){
            if(entryName.equals(IMAGE_MEDIA_CONTENT) && _tags.contains(IMAGE_MEDIA_GROUP)) {
                String medium = getAttributeString(map, "medium");
                if(medium.equals("image")) {
                    String url = getAttributeString(map, "url");
                    if(url.length() > 0) {
                        boolean def = map.containsKey("isDefault");
                        long val = Math.min(getAttributeNumber(map, "width"), getAttributeNumber(map, "height"));
                        if(def) val += 100;
                        // The _best == 0 test lets the first qualifying media image win even when
                        // its score is not above zero.
                        if(_best == 0 || val > _best) {
                            _best = val;
                            return url;
                        }
                    }
                }
            }
        }
        return "";
    }

    private boolean isImage(String entryName) {
        return IMAGE_OTHER.contains(entryName);
    }



    /**
     * Returns "" for empty input or when no format parses; otherwise it returns the date converted
     * by Utils.getSQLGMTDate.
     */
    private String parseDate(String in) {
        if(in == null || in.length() == 0)return "";
        in = in.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        Date parsed = null;
        for(int i=0;i<_formats.size();i++) {
            try {
                SimpleDateFormat fmt = _formats.get(i);

                // Reduce time Zone of last format to 19 for weird feeds.
                if(i == (_formats.size() -1) && in.length() > 19) {
                    in = in.substring(0, 19);
                }

                parsed = fmt.parse(in);
                if (parsed != null) {
                    break;
                }
            }
            catch(Exception ignore) {}
        }
        return parsed == null ? "" : Utils.getSQLGMTDate(parsed);
    }


    /**
     * Runs at each item end tag. The order matters: a link ending in .mp3 becomes the media first,
     * image media then moves to imageUrl, and the flags are set only from what remains.
     */
    private void processEpisode() {
        if(_show == null || _episode == null)return;

        _episode.showUid = _show.uid;

        if(_episode.title.length() == 0) {
            _episode.title = _episode.published;
        }

        if(_episode.mediaUrl.length() == 0 && _episode.website.contains(".mp3")) {
            // Link points directly at the audio file
            _episode.mediaUrl = _episode.website;
            _episode.mediaType = "audio/mpeg";
        }

        if(_episode.mediaType.contains("image/") && _episode.mediaUrl.length() > 0) {
            if(_episode.imageUrl.length() == 0) {
                _episode.imageUrl = _episode.mediaUrl;
            }
            _episode.mediaUrl = "";
            _episode.mediaType = "";
            _episode.mediaSize = 0;
        }

        // Flags: text, audio or video episode
        if(_episode.mediaUrl.length() == 0 && _episode.description.length() > 0) {
            // A media URL whose type is neither audio nor video, or which has no type, leaves
            // flags untouched.
            _episode.flags = 262144L;
        }
        else if(_episode.mediaUrl.length() > 0 && _episode.mediaType.length() > 0) {
            if(_episode.mediaType.startsWith("audio/")) {
                _episode.flags = 65536L;
            }
            else if(_episode.mediaType.startsWith("video/")) {
                _episode.flags = 131072L;
            }
        }

        if(_episode.website.equals(_episode.mediaUrl) || _episode.website.contains(".mp3")) {
            _episode.website = "";
        }

        // Takes the first <img> src in single or double quotes from the description as the image,
        // only for episodes that isText accepts and that still lack one.
        if(_episode.isText() && _episode.imageUrl.length() == 0 && _episode.description.length() > 0) {
            Pattern p = Pattern.compile("<img\\s.*?src=(?:'|\")([^'\">]+)(?:'|\")");
            Matcher m = p.matcher(_episode.description);
            while (m.find()) {
                String url = m.group(1);
                if (url != null && url.length() > 0) {
                    _episode.imageUrl = url;
                    break;
                }
            }
        }

        // The uid comes from the media URL, else the website. With neither, it stays at whatever
        // PodcastEpisode sets.
        if(_episode.mediaUrl.length() > 0) {
            _episode.uid = Utils.generateUidFromUrl(_episode.mediaUrl);
        }
        else if(_episode.website.length() > 0) {
            _episode.uid = Utils.generateUidFromUrl(_episode.website);
        }

        if(_episode.valid()) {

            if(_descendingPubDate && _episodes.size() > 0) {
                PodcastEpisode lastEpisode = _episodes.get(_episodes.size()-1);
                if(_episode.published.compareTo(lastEpisode.published) > 0) {
                    _descendingPubDate = false;
                }
            }

            _episodes.add(_episode);

            // The early stop applies only while the feed still looks newest-first. Otherwise every
            // episode is needed so that parse can sort them before trimming.
            if(_descendingPubDate && _limit > 0 && _episodes.size() >= _limit) {
                _done = true;
            }
        }
        // Cleared even for an invalid episode, so later tags go to the show again.
        _episode = null;
    }

    /**
     * Exact names win over fuzzy ones. Within each pass, the feed's category order decides.
     */
    private String remapCategories(List<String> cats) {
        if(cats == null || cats.size() == 0)return "";

        // Try to find exact match first
        for(String cat:cats) {
            if(validCategory(cat)) {
                return cat;
            }
        }

        for(String cat:cats) {
           String best = remapCategory(cat);
            if(best.length() > 0) {
                return best;
            }
        }
        return "";
    }

    private String remapCategory(String cat) {

        if(cat == null || cat.length() == 0)return "";

        // Normalises "&amp;" and " and " to "&" so names like "Kids and Family" can match exactly.
        cat = Utils.capitalizeWords(cat.replaceAll("&amp;","&").replaceAll(" and ", " & "));;

        if(validCategory(cat)) {
            return cat;
        }

        // The outer loop walks CATEGORIES, so list order beats word order. "News Technology", if
        // capitalisation leaves it unchanged, gives "Tech", which matches Technology before News &
        // Politics is reached. Single-letter words such as "&" are skipped, and longer words are
        // cut to four letters.
        String[] words = cat.split(" ");

        for(String item:CATEGORIES) {
            for(String word:words) {
                if(word.length() == 1)continue;
                if(word.length() > 4) {
                    word = word.substring(0,4);
                }
                if(item.indexOf(word) >= 0) {
                    return item;
                }
            }
        }
        return "";
    }

    private void resetImage() {
        _itunes = false;
        _best = 0;
    }

    private boolean validCategory(String cat) {
        int i=0;
        while(i<CATEGORIES.length) {
            if(CATEGORIES[i].equals(cat))return true;
            i++;
        }
        return false;
    }

    /**
     * An unrecognised root tag leaves _root null, so the next start tag is tried instead. Atom has
     * no channel element, so the show is created at the root.
     */
    void configureParser(String rootTag) {
        if(rootTag.equals(RSS2)) {
            _root = RSS2;
            _channel = RSS2_CHANNEL;
            _item = RSS2_ITEM;
            _date= RSS2_DATE;
        }
        else if(rootTag.equals(RSS1)) {
            _root = RSS1;
            _channel = RSS1_CHANNEL;
            _item = RSS1_ITEM;
            _date = RSS1_DATE;
        }
        else if(rootTag.equals(ATOM)) {
            _root = ATOM;
            _channel = null;
            _item = ATOM_ITEM;
            _date = ATOM_DATE;
            createShow(); // create show on startup
        }
    }

    public String describe() {
        if(_show == null)return "Parser found no data";
        return "Parser show: " + _show.title + " episodes: " + _episodes.size();
    }

    public List<PodcastEpisode> episodes() {
        return _episodes;
    }

    /**
     * A null encoding lets the parser detect it from the stream.
     */
    boolean parse(InputStream in) throws IOException, XmlPullParserException {

        XmlPullParser xpp = _factory.newPullParser();
        xpp.setInput(in, null);

        int eventType = xpp.getEventType();

        StringBuilder sb = new StringBuilder();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // The buffer is reset at every start tag, so an end tag receives only the text
                    // since the last start or end tag. For <a>x<b>y</b>z</a>, </a> receives "z".
                    processStartTag(xpp.getName().toLowerCase(), getAttributes(xpp));
                    sb.setLength(0);
                    break;
                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT: {
                    String val = xpp.getText();
                    if(val != null) {
                        sb.append(val);
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                    processEndTag(xpp.getName().toLowerCase(), sb.toString().trim());
                    sb.setLength(0);
                    break;
            }
            // Checked after each event so that processEpisode can end the parse as soon as the
            // limit is reached on a newest-first feed.
            if(_done)break;
            eventType = xpp.next();
        }

        // Episodes gathered so far stay in the list even when false is returned.
        if(_show == null || !_show.valid()) {
            return false;
        }

        // Picks the best category
        _show.category = remapCategories(_categories);
        Log.d(TAG, "Picked best category: " + _show.category + " from: " + categoryListAsString(_categories));
        _categories.clear();

        // Sort episodes in date desc order if needed
        if(!_descendingPubDate) {
            // If the feed wasnt in desc date order, sort it here...
            Collections.sort(_episodes, new Comparator<PodcastEpisode>() {
                @Override
                public int compare(PodcastEpisode o1, PodcastEpisode o2) {
                    // Newest first by string comparison of the published values.
                    return o2.published.compareTo(o1.published);
                }
            });
        }

        // Needed when the early stop was skipped, or when the last item pushed the count past the
        // limit.
        if(_limit > 0 && _episodes.size() > _limit) {
            _episodes.subList(_limit, _episodes.size()).clear();
        }

        if(_episodes.size() > 0) {
            PodcastEpisode recent = _episodes.get(0);
            _show.recentTitle = recent.title;
            _show.recentDate = recent.published;
            _show.recentMediaType = recent.mediaType;
        }
        return true;
    }

    /**
     * An item end finishes the episode. Any other end tag is used only when its text is not empty.
     * While an episode is open, shared tags such as title and link go to it, not to the show.
     */
    void processEndTag(String entryName, String value) {
        if(_item != null && entryName.equals(_item)) {
            processEpisode();
        }
        else {
            if(value.length() > 0) {
                if(_episode != null) {
                    if(entryName.equals(TITLE)) {
                        _episode.title = value;
                    }
                    else if(entryName.equals(LINK)) {
                        _episode.website = value;
                    }
                    else if(entryName.equals(_date)) {
                        _episode.published = parseDate(value);
                    }
                    else if(entryName.equals(CONTENT_ENCODED)) {
                        // content:encoded always overwrites the description, while description,
                        // content and summary only fill an empty one, so the full HTML body wins
                        // whatever the tag order.
                        _episode.description = value;
                    }
                    else if(entryName.equals(DESCRIPTION) || entryName.equals(CONTENT) || entryName.equals(SUMMARY)) {
                        if(_episode.description.length() == 0) _episode.description = value;
                    }
                    else if(entryName.equals(DURATION)) {
                        // convertStringToSeconds gives seconds, so the result is stored in
                        // milliseconds.
                        _episode.mediaLength = (Utils.convertStringToSeconds(value) * 1000L);
                    }
                    else if(!_itunes && isImage(entryName)) {
                        String val = getImage(entryName, value, null);
                        if(val.length() > 0){
                            _episode.imageUrl = val;
                        }
                    }
                }
                else if(_show != null) {
                    if(entryName.equals(TITLE)) {
                        _show.title = value;
                    }
                    else if(entryName.equals(LINK)) {
                        _show.website = value;
                    }
                    else if(entryName.equals(DESCRIPTION)) {
                        _show.description = value;
                    }
                    else if(entryName.equals(SUBTITLE)) {
                        if(_show.description.length() == 0) _show.description = value;
                    }
                    else if(entryName.equals(OWNER_EMAIL)) {
                       _show.email = value;
                    }
                    else if(entryName.equals(OWNER_NAME)) {
                       _show.owner = value;
                    }
                    else if(!_itunes && isImage(entryName)) {
                        String val = getImage(entryName, value, null);
                        if(val.length() > 0) {
                            _show.imageUrl = val;
                        }
                    }
                }
            }
        }
        // Removed even for ignored tags, so _tags keeps matching the set of open elements.
        _tags.remove(entryName);
    }

    /**
     * The root check comes first, so the root tag is never treated as a channel or item.
     * Self-closing tags such as enclosure still work, because the parser reports a start tag
     * before their end tag.
     */
    void processStartTag(String entryName, HashMap<String,String> map) {
        if(_root == null) {
            configureParser(entryName);
        }
        else if(_channel != null && entryName.equals(_channel)) {
            createShow();
        }
        else if(_item != null && entryName.equals(_item)) {
            _episode = new PodcastEpisode();
            resetImage();
        }
        else if(_episode != null) {
            if(entryName.equals(ENCLOSURE)) {
                _episode.mediaUrl = getAttributeString(map, ENCLOSURE_URL);
                _episode.mediaType = getAttributeString(map, ENCLOSURE_TYPE);
                _episode.mediaSize = getAttributeNumber(map, ENCLOSURE_LENGTH);
            }
            else if(entryName.equals(IMAGE_ITUNES)) {
                // An itunes:image href overrides any image found earlier and then blocks the text
                // and media image paths for this episode.
                _episode.imageUrl = getAttributeString(map, IMAGE_ITUNES_HREF);
                if(_episode.imageUrl.length() > 0) _itunes = true;
            }
            else if(!_itunes && isImage(entryName)) {
                String val = getImage(entryName, null, map);
                if(val.length() > 0) {
                    _episode.imageUrl = val;
                }
            }
            else if(entryName.equals(LINK) && _episode.website.length() == 0) {
                // Atom links carry their URL in href, and only the first one with an href sets the
                // website.
                _episode.website = getAttributeString(map, "href");
            }
        }
        else if(_show!=null) {
            if(entryName.equals(CATEGORY) && _show.category.length()==0) {
                String text = getAttributeString(map, CATEGORY_TEXT);
                if(text.length() > 0) {
                    // Categories, including nested itunes:category subcategories, are collected in
                    // feed order for remapCategories at the end of parse.
                    _categories.add(text);
                }
            }
            else if(entryName.equals(ATOMLINK) && _show.feedUrl.length()==0) {
                String rel = getAttributeString(map, "rel");
                if(rel.equals("self")) {
                    // Only the first atom:link with rel="self" sets feedUrl.
                    _show.feedUrl = getAttributeString(map, "href");
                }
            }
            else if(entryName.equals(IMAGE_ITUNES)) {
                _show.imageUrl = getAttributeString(map, IMAGE_ITUNES_HREF);
                if(_show.imageUrl.length() > 0) _itunes = true;
            }
            else if(!_itunes && isImage(entryName)) {
                String val = getImage(entryName, null, map);
                if(val.length() > 0) {
                    _show.imageUrl = val;
                }
            }
        }
        _tags.add(entryName);
    }

    public PodcastShow show() {
        return _show;
    }

}
