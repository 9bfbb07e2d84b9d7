package com.calrelor.audvelapp.PodcastLib;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static readers of an RSS 2.0 feed parsed by Jsoup's HTML parser (as PodcastParser does): the
 * channel's and an item's own child elements, read by their lower-cased tag names such as
 * "itunes:author". Missing text gives "", missing numbers 0.
 *
 * The HTML parser reshapes some RSS tags: link is a void element whose URL follows it as a text
 * node, the channel's image becomes an img with its url, title and link after it as siblings, and
 * CDATA inside a title stays as literal text. The readers below undo that.
 */
public class PodcastObjectGetter {

    public static String getPodcastTitle(Element channel) {
        return text(channel, "title");
    }

    /**
     * The itunes:image href, else the url of the channel's image element.
     */
    public static String getPodcastImage(Element channel) {
        String image = attr(channel, "itunes:image", "href");
        // After HTML parsing, the image's url element sits directly under the channel, so child()
        // finds it there.
        return image.length() > 0 ? image : text(channel, "url");
    }

    public static String getPodcastDescription(Element channel) {
        return description(channel);
    }

    public static String getPodcastAuthor(Element channel) {
        return author(channel);
    }

    public static String getPodcastCopyright(Element channel) {
        return text(channel, "copyright");
    }

    public static String getPodcastLanguage(Element channel) {
        return text(channel, "language");
    }

    public static long getPodcastPubDate(Element channel) {
        return date(channel);
    }

    public static String getPodcastCategory(Element channel) {
        return category(channel);
    }

    /**
     * The channel's link: the text that follows the emptied link element.
     */
    public static String getPodcastWebsite(Element channel) {
        Element link = child(channel, "link");
        if (link == null) {
            return "";
        }
        // When the link element kept its text, that text is used as it is.
        if (link.text().length() > 0) {
            return link.text().trim();
        }
        // Otherwise the URL is the text node right after the emptied link. Any other sibling, such
        // as an element, gives "".
        Node next = link.nextSibling();
        return next instanceof TextNode ? ((TextNode) next).text().trim() : "";
    }

    public static boolean isPodcastExplicit(Element channel) {
        return explicit(channel);
    }

    public static String getEpisodeAuthor(Element item) {
        return author(item);
    }

    public static String getEpisodeTitle(Element item) {
        return text(item, "title");
    }

    /**
     * The item's itunes:image href, or "" (never null) when it has none.
     */
    public static String getEpisodeImage(Element item) {
        return attr(item, "itunes:image", "href");
    }

    public static String getEpisodeDescription(Element item) {
        return description(item);
    }

    public static String getEpisodeCategory(Element item) {
        return category(item);
    }

    public static long getEpisodePubDate(Element item) {
        return date(item);
    }

    public static long getEpisodeEnclosureLength(Element item) {
        try {
            // An absent attribute gives "", and "" or a non-numeric value throws. Both are read as
            // 0, and so is a value beyond Long.MAX_VALUE.
            return Long.parseLong(attr(item, "enclosure", "length").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getEpisodeEnclosureType(Element item) {
        return attr(item, "enclosure", "type");
    }

    public static String getEpisodeEnclosureUrl(Element item) {
        return attr(item, "enclosure", "url");
    }

    /**
     * The itunes:duration text as given, or null when the item has none (the episode list hides
     * the duration then).
     */
    public static String getEpisodeDuration(Element item) {
        // The child check keeps an absent tag (null) apart from an empty one (""), so only a
        // missing duration is hidden.
        return child(item, "itunes:duration") == null ? null : text(item, "itunes:duration");
    }

    public static boolean isEpisodeExplicit(Element item) {
        return explicit(item);
    }

    /**
     * The description's text, which keeps the HTML markup the feed escaped or wrapped in CDATA;
     * itunes:summary when there is no description.
     */
    private static String description(Element parent) {
        String description = text(parent, "description");
        return description.length() > 0 ? description : text(parent, "itunes:summary");
    }

    private static String author(Element parent) {
        String author = text(parent, "itunes:author");
        return author.length() > 0 ? author : text(parent, "author");
    }

    private static String category(Element parent) {
        String category = attr(parent, "itunes:category", "text");
        return category.length() > 0 ? category : text(parent, "category");
    }

    private static boolean explicit(Element parent) {
        // Locale.US keeps case folding independent of the device language. Under a Turkish locale,
        // "EXPLICIT" would lower-case to a dotless ı and no longer match.
        String explicit = text(parent, "itunes:explicit").toLowerCase(Locale.US);
        // Any other value, such as "no", "clean" or an empty one, gives false.
        return explicit.equals("yes") || explicit.equals("true") || explicit.equals("explicit");
    }

    /**
     * RFC 822 pubDate, e.g. "Tue, 03 Jun 2008 11:05:30 GMT", as epoch milliseconds; 0 when absent
     * or unreadable.
     */
    private static long date(Element parent) {
        try {
            // The tag is "pubdate" because the HTML parser lower-cases tag names. Locale.US lets
            // English day and month names parse on any device. A new format is built per call, as
            // SimpleDateFormat is not thread-safe. An empty or malformed date throws, which gives
            // 0.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(text(parent, "pubdate")).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The first child element with this tag name; children only, so that a channel does not read
     * its items' values.
     */
    private static Element child(Element parent, String tag) {
        // Only direct children are read. Parsing is case-sensitive here, and names must already be
        // lower case.
        for (Element element : parent.children()) {
            if (element.tagName().equals(tag)) {
                return element;
            }
        }
        return null;
    }

    private static String text(Element parent, String tag) {
        Element element = child(parent, tag);
        if (element == null) {
            return "";
        }
        String text = element.text().trim();
        // 9 and 3 are the lengths of "<![CDATA[" and "]]>", so "<![CDATA[My Show]]>" becomes "My
        // Show".
        if (text.startsWith("<![CDATA[") && text.endsWith("]]>")) {
            text = text.substring(9, text.length() - 3).trim();
        }
        return text;
    }

    private static String attr(Element parent, String tag, String attribute) {
        Element element = child(parent, tag);
        // Jsoup gives "" for a missing attribute, so this never returns null.
        return element == null ? "" : element.attr(attribute).trim();
    }
}
