/*
 * Downloads one web page, parses it into an HtmlCleaner tag tree, then runs the Template's XPath
 * expressions over that tree to fill a ScrapeData with title, artist and lyric strings. Callers
 * set a URL and a template before calling Scrape, which runs the download step and then the
 * filtering step. Progress, debug text and errors go to the optional listener as Bundles.
 * mErrorCode is overwritten at each stage, so getErrorResult reports the last stage reached.
 */
package com.valtavo.lyricsearch;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class WebScrape {
	/**
	 * The class of objects for web-scrapping lyrics, titles and artist.
	 */

	// Error codes
	public static final int RESPONSE_EMPTY = -1; // Response from server is empty
	public static final int SUCCESS_DATA = 0; // Connected and got data
	public static final int SUCCESS_NODATA = 1; // Connected and didn't get data
	public static final int ERROR_NO_NETWORK = 10; // No network when
															// attempting to connect
	public static final int ERROR_INVALID_QUERY_MODE = 11;
	public static final int ERROR_INVALID_QUERY = 12;
	public static final int ERROR_URL_INVALID = 13;
	public static final int ERROR_HTTP_PROTOCOL = 14;
	public static final int ERROR_CONNECTION = 15;
	public static final int ERROR_UNKNOWN = 16; // An exception error somewhere

	/**
	 * Progress steps, sent as the "Status" int of DATA_UPDATE bundles in ascending order as a
	 * scrape advances.
	 */
	public static final int STATUS_START = 0;
	public static final int STATUS_URL_SET = 1;
	public static final int STATUS_TEMPLATE_SET = 2;
	public static final int STATUS_GOT_HTML = 3;
	public static final int STATUS_CLEANED_HTML = 4;
	public static final int STATUS_START_FILTER = 5;
	public static final int STATUS_FILTERED_TITLE = 6;
	public static final int STATUS_FILTERED_ARTIST = 7;
	public static final int STATUS_FILTERED_LYRICS = 8;
	public static final int STATUS_COMPLETE = 9;

	// private variables
	private WebScrapeListener mOnEventListener;
	/**
	 * An empty string here makes rawScrapeWorker stop with ERROR_URL_INVALID before any connection
	 * is opened.
	 */
	private String mURL = "";
	private Template mTemplate = null;
	private int mTempOptionTitle = 0;
	private int mTempOptionArtist = 0;
	private int mTempOptionLyric = 0;
	/**
	 * Starts as RESPONSE_EMPTY and is reset to it at the start of each download.
	 */
	private int mErrorCode = RESPONSE_EMPTY;
	private boolean mRenderAll = true;
	/**
	 * Holds the body of the last download; it is cleared before each new fetch and kept after the
	 * scrape ends.
	 */
	private String mRawHTML = "";
	private Context mContext = null;

	// Default constructor
	public WebScrape(Context context) {
		mContext = context;
	}

	public void setTemplate(Template _template) {
		setTemplate(_template, 0, 0, 0);
	}

	/**
	 * Select a template file to filter misc/html characters, along with the
	 * lyric, title and artist options.
	 * 
	 * @param _template
	 */
	public void setTemplate(Template _template, int lyricOpt, int titleOpt,
			int artistOpt) {
		mTempOptionTitle = titleOpt;
		mTempOptionArtist = artistOpt;
		mTempOptionLyric = lyricOpt;
		mTemplate = _template;
	}

	// This sets the base URL
	// Performs no checking for validity
	public void setURL(String query) {
		mURL = query;
	}

	// This attempts to scrape the data, based on the settings above
	// Note that it returns null if it is unsuccessful
	public ScrapeData Scrape() {
		// Both stages run on the calling thread and do network I/O. A failed download yields a
		// null node, which scrapeWorker turns into a null result.
		return scrapeWorker(rawScrapeWorker());
	}

	public int getErrorResult() {
		return mErrorCode;
	}

	/**
	 * Sends only while mRenderAll is true; the two-argument form sends whenever a listener is set.
	 */
	private void onDebugText(String msg) {
		if(mRenderAll){
			onDebugText(msg, true);
		}
	}
	
	private void onDebugText(String msg, boolean renderAll) {
		if (mOnEventListener != null) {
			Bundle bundle = new Bundle();
			bundle.putString("msg", msg);
			mOnEventListener.onEvent(WebScrapeListener.DATA_DEBUG, bundle);
		}
	}

	/**
	 * The message text comes from the Context's string resources. A status with no entry, such as
	 * STATUS_TEMPLATE_SET, is still sent with an empty message.
	 */
	private void onProgressUpdate(int status) {
		String msg = "";
		if (mOnEventListener != null) {

			switch (status) {
			case STATUS_START:
				msg = mContext.getResources().getString(
						R.string.filter_status_checking);
				break;
			case STATUS_URL_SET:
				msg = mContext.getResources().getString(
						R.string.filter_status_urlset);
				break;
			case STATUS_TEMPLATE_SET:
				break;
			case STATUS_GOT_HTML:
				msg = mContext.getResources().getString(
						R.string.filter_status_gothtml);
				break;
			case STATUS_CLEANED_HTML:
				msg = mContext.getResources().getString(
						R.string.filter_status_cleaned);
				break;
			case STATUS_START_FILTER:
				msg = mContext.getResources().getString(
						R.string.filter_status_start);
				break;
			case STATUS_FILTERED_TITLE:
				msg = mContext.getResources().getString(
						R.string.filter_status_donetitle);
				break;
			case STATUS_FILTERED_ARTIST:
				msg = mContext.getResources().getString(
						R.string.filter_status_doneartist);
				break;
			case STATUS_FILTERED_LYRICS:
				msg = mContext.getResources().getString(
						R.string.filter_status_donelyrics);
				break;
			case STATUS_COMPLETE:
				msg = mContext.getResources().getString(
						R.string.filter_status_complete);
				break;
			default:
				break;
			}
			// Send the message
			Bundle bundle = new Bundle();
			bundle.putString("msg", msg);
			bundle.putInt("Status", status);
			mOnEventListener.onEvent(WebScrapeListener.DATA_UPDATE, bundle);
		}
	}

	/**
	 * The bundle carries the current mErrorCode, so callers set the code before calling this.
	 */
	private void onErrorUpdate(Exception e) {
		String msg = "";
		if (mOnEventListener != null) {
			msg = e.getMessage();
			Bundle bundle = new Bundle();
			bundle.putString("msg", msg);
			bundle.putInt("error", mErrorCode);
			mOnEventListener.onEvent(WebScrapeListener.DATA_ERROR, bundle);
		}

	}

	public void setOnEventListener(WebScrapeListener _listener) {
		mOnEventListener = _listener;
	}

	/**
	 * Fetches mURL and parses the body into a tag tree. It returns null on an empty URL or any
	 * exception, and a node only when mErrorCode ends as SUCCESS_DATA.
	 */
	private TagNode rawScrapeWorker() {

		TagNode node = null;
		URL url;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		StringBuilder builder = null;

		try {
			onProgressUpdate(STATUS_START);
			if (mURL.contentEquals("")) {
				mErrorCode = ERROR_URL_INVALID;
				onDebugText("ERROR: No URL to Search \n\n");
				return null;
			} else {
				// Grab the raw HTML
				onProgressUpdate(STATUS_URL_SET);
				mErrorCode = RESPONSE_EMPTY;
				onDebugText("getRawHTML - Starting \n", true);
				mRawHTML = "";

				try {
					url = new URL(mURL);
					urlConnection = (HttpURLConnection) url.openConnection();
					// HttpURLConnection throws FileNotFoundException for a not-found response. The
					// request is then retried once on a fresh connection that sends a browser
					// User-Agent; a second failure reaches the generic catch as ERROR_UNKNOWN.
					try {
						in = new BufferedInputStream(
								urlConnection.getInputStream());
					} catch (FileNotFoundException e) {
						// Retry once with a browser user agent
						urlConnection.disconnect();
						urlConnection = (HttpURLConnection) url
								.openConnection();
						urlConnection
								.setRequestProperty("User-Agent",
										"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
						in = new BufferedInputStream(
								urlConnection.getInputStream());
					}

					// Setup conversion to string
					BufferedReader r = new BufferedReader(
							new InputStreamReader(in));
					builder = new StringBuilder();
					String line;
					// readLine strips line terminators, so each line gets "\n" back, which keeps
					// line breaks in text nodes.
					while ((line = r.readLine()) != null) {
						builder.append(line).append("\n");
					}
					mRawHTML = builder.toString();
					in.close();
				} finally {
					// Runs on success and on failure, so the connection is always released before
					// parsing or returning.
					if (urlConnection != null) urlConnection.disconnect();
				}

				onProgressUpdate(STATUS_GOT_HTML);

				// Convert html format to tag node
				HtmlCleaner cleaner = new HtmlCleaner();
				CleanerProperties props = cleaner.getProperties();
				// Comments are omitted so that they never show up among the child nodes that
				// getDivSplitHtml walks.
				props.setAdvancedXmlEscape(true);
				props.setRecognizeUnicodeChars(true);
				props.setAllowMultiWordAttributes(true);
				props.setOmitComments(true);
				node = cleaner.clean(mRawHTML);

				// Set even when the page is empty; an empty body still parses into a tree.
				mErrorCode = SUCCESS_DATA;
			}

			onProgressUpdate(STATUS_CLEANED_HTML);
			onDebugText("getRawHTML - Finished with ErrorCode " + mErrorCode
					+ " \n\n");
			return node;
		} catch (IllegalArgumentException | MalformedURLException iae) {
			mErrorCode = ERROR_URL_INVALID;
			onErrorUpdate(iae);
			return null;
		} catch (Exception e) {
			mErrorCode = ERROR_UNKNOWN;
			e.printStackTrace();
			onErrorUpdate(e);
			return null;
		}
	}

	/**
	 * Applies every title, then artist, then lyric template to the tree. Each list gets one entry
	 * per template in template order, so index i of a list matches template i of that kind.
	 */
	private ScrapeData scrapeWorker(TagNode node) {
		ScrapeData sData = null;
		int templateCount = 0;
		try {
			// Check that there is parsed HTML and a template
			onProgressUpdate(STATUS_START_FILTER);
			// A missing tree and a missing template both report ERROR_URL_INVALID and return null
			// without sending STATUS_COMPLETE.
			if (node == null) {
				mErrorCode = ERROR_URL_INVALID;
				onDebugText("ERROR: No TagNode data \n\n");
				return null;
			} else if (mTemplate == null) {
				mErrorCode = ERROR_URL_INVALID;
				onDebugText("ERROR: No Template \n\n");
				return null;
			} else {
				sData = new ScrapeData();
				// Get the title
				templateCount = mTemplate.getTitleTemplates().size();
				for (int i = 0; i < templateCount; i++) {
					// getFinalTitle catches its own exceptions, so a template that finds nothing
					// still adds an entry, usually an empty string.
					sData.title.add(getFinalTitle(node, i));
				}
				onProgressUpdate(STATUS_FILTERED_TITLE);
				// Get the artist
				templateCount = mTemplate.getArtistTemplates().size();
				for (int i = 0; i < templateCount; i++) {
					sData.artist.add(getFinalArtist(node, i));
				}
				onProgressUpdate(STATUS_FILTERED_ARTIST);
				// Get the lyrics
				templateCount = mTemplate.getLyricTemplates().size();
				for (int i = 0; i < templateCount; i++) {
					sData.content.add(getFinalLyrics(node, i));
				}
				onProgressUpdate(STATUS_FILTERED_LYRICS);
			}
			onProgressUpdate(STATUS_COMPLETE);
			return sData;
		} catch (IllegalArgumentException iae) {
			mErrorCode = ERROR_URL_INVALID;
			onErrorUpdate(iae);
			return null;
		} catch (Exception e) {
			mErrorCode = ERROR_UNKNOWN;
			e.printStackTrace();
			onErrorUpdate(e);
			return null;
		}
	}

	/**
	 * Takes the plain text at the title XPath and drops label words. Example: "ABBA Chords" gives
	 * "abba chords", then "abba", then "Abba".
	 */
	private String getFinalTitle(TagNode node, int index) {
		String finalTitle = "";
		String[] titleWordArray;
		StringBuilder tempBuilder = new StringBuilder();
		boolean skipOK = true;
		ArrayList<String> titleFilter = new ArrayList<String>();
		{
			titleFilter.add("chords");
			titleFilter.add("tab");
			titleFilter.add("lyrics");
			titleFilter.add("bass");
			titleFilter.add("span");
		}

		try {
			finalTitle = getDivSplitHtml(node, mTemplate.getTitleTemplates().get(index));
			// Splits on single spaces, and each word is lowercased before filtering, so title
			// casing later rebuilds the capitals.
			titleWordArray = finalTitle.split(" ");
			for (int i = 0; i < titleWordArray.length; i++) {
				String tempChunk = titleWordArray[i].toLowerCase();
				// Skip label words such as "chords" or "tab"
				skipOK = true;
				for (String unwant : titleFilter) {
					// Matches whole words only, so "tabs" or "lyrics:" are kept.
					if (tempChunk.contentEquals(unwant)) {
						skipOK = false;
						break;
					}
				}
				if (skipOK) {
					if (tempBuilder.length() > 0)
						tempBuilder.append(" ");
					tempBuilder.append(tempChunk);
				}
			}
			finalTitle = tempBuilder.toString();
			finalTitle = finalTitle.replaceAll("\"", "");
			finalTitle = WebScrape.toTitleCase(finalTitle);
			onDebugText("Filtered: " + finalTitle + "\n\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalTitle;
	}

	/**
	 * Keeps only the first line of the extracted text. Words equal to "lyrics" in any case are
	 * dropped. Example: "Queen Lyrics\nSongs" gives "Queen".
	 */
	private String getFinalArtist(TagNode node, int index) {
		String finalArtist = "";
		String[] artistWordArray;
		try {
			finalArtist = getDivSplitHtml(node, mTemplate.getArtistTemplates().get(index));
			
			if(finalArtist.contains("\n")){
				artistWordArray = finalArtist.split("\n");
				finalArtist = artistWordArray[0];
			}
			
			// This is a substring test, so "Lyricsmith" also enters the block; there the word is
			// kept and only quote marks are removed. Outside this block quotes stay.
			if (finalArtist.toLowerCase().contains("lyrics")) {
				artistWordArray = finalArtist.split(" ");
				finalArtist = "";
				StringBuilder tempBuilder = new StringBuilder();
				for (int i = 0; i < artistWordArray.length; i++) {
					if (!artistWordArray[i].toLowerCase()
							.contentEquals("lyrics")) {
						if (tempBuilder.length() > 0) {
							tempBuilder.append(" ");
						}
						tempBuilder.append(artistWordArray[i]);
					}
				}
				finalArtist = tempBuilder.toString();
				finalArtist = finalArtist.replaceAll("\"", "");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		onDebugText("Filtered: " + finalArtist + "\n\n");
		return finalArtist;
	}

	/**
	 * Passes every lyric setting of the template to the full getDivSplitHtml, so only lyrics get
	 * chord filtering, line-break handling, HTML decoding and stripping.
	 */
	private String getFinalLyrics(TagNode node, int index) {
		String finalLyrics = "";
		try {
			finalLyrics = getDivSplitHtml(node, mTemplate.getLyricTemplates().get(index), mTemplate.getChordFilter(),
					mTemplate.getAddLineBreaks(), mTemplate.getLineBreakFilter(), mTemplate.getHTMLDecode(),
					mTemplate.getStripFilter(), mTemplate.getRemoveDoubleSpaces());
			onDebugText(finalLyrics+ "\n\n");
		} catch (Exception e) {
			e.printStackTrace();
			finalLyrics = "";
		}
		return finalLyrics;
	}

	/**
	 * Uppercases the first non-whitespace character after whitespace and lowercases the rest,
	 * keeping the whitespace as is. Example: "hey  JUDE" gives "Hey  Jude". Null input returns
	 * null.
	 */
	private static String toTitleCase(String input) {
		if (input == null) {
			return null;
		}
		StringBuilder titleCase = new StringBuilder(input);
		boolean nextTitleCase = true;
		try {
			for (int i = 0; i < titleCase.length(); i++) {
				char c = titleCase.charAt(i);
				if (nextTitleCase) {
					if (!Character.isWhitespace(c)) {
						titleCase.setCharAt(i, Character.toTitleCase(c));
						nextTitleCase = false;
					}
				} else {
					if (Character.isWhitespace(c)) {
						nextTitleCase = true;
					} else {
						titleCase.setCharAt(i, Character.toLowerCase(c));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return input;
		}

		return titleCase.toString();
	}

	/**
	 * Plain-text extraction with every filter empty and every flag off, as used for titles and
	 * artists.
	 */
	private String getDivSplitHtml(TagNode node, String template) {
		return getDivSplitHtml(node, template, new ArrayList<String>(), false, new ArrayList<String>(), false, new ArrayList<String>(), false);
	}

	private String getDivSplitHtml(TagNode node, String template, ArrayList<String> chordFilter) {
		return getDivSplitHtml(node, template, chordFilter, false, new ArrayList<String>(), false, new ArrayList<String>(), false);
	}

	/**
	 * Evaluates the XPath on the tree and joins what it finds. Each tag-node result contributes
	 * its direct children, each turned into a string and filtered. Any other result, such as text
	 * from a text() step, is HTML-decoded and appended. On an exception the text built so far is
	 * returned without the entity mapping below.
	 */
	private String getDivSplitHtml(TagNode node, String template, ArrayList<String> chordFilter, boolean addLineBreaks, ArrayList<String> lineBreakFilter,	boolean htmlDecode, ArrayList<String> stripFilter, boolean removeDoubleSpaces) {
		Object[] obj;
		StringBuilder output = new StringBuilder();
		String tempString = "";
		boolean tempAddLineBreaks = false;
		try {
			obj = node.evaluateXPath(template);
			for (int i = 0; i < obj.length; i++) {
				if (obj[i].getClass().toString().contains("TagNode")) {
					TagNode tempNode = (TagNode) obj[i];
					StringBuilder tempSubBuilder = new StringBuilder();
					for (int j = 0; j < tempNode.getAllChildren().size(); j++) {
						// Child tags turn into their tag name as a string, which is why the checks
						// below compare against names such as "br", "b" and "i".
						tempString = tempNode.getAllChildren().get(j).toString();
						tempAddLineBreaks = addLineBreaks;
						if(htmlDecode){
							tempString = Html.fromHtml(tempString).toString();
						}
						// A br child becomes one CRLF and skips the extra break that addLineBreaks
						// would add, so a br never gives two breaks.
						if (tempString.contentEquals("br")) {
							tempString = "\r\n";
							tempAddLineBreaks = false;
						}
						// A child whose string equals a chord-filter entry is replaced by the
						// flattened text of its own children. Any whole word "br" in that text
						// becomes CRLF, as filterAllChildren emits childless tags as their names.
						for (int k = 0; k < chordFilter.size(); k++) {
							if (tempString.contentEquals(chordFilter.get(k))) {
								tempString = filterAllChildren(
										(TagNode) tempNode.getAllChildren().get(j))
										+ " ";
								tempString = tempString.replaceAll("\\bbr\\b", "\r\n");
							}
						}
						// Strip entries are removed before line-break entries are applied, so a
						// strip entry can stop a line-break entry from matching.
						for(String unwant: stripFilter){
							tempString = tempString.replace(unwant, "");
						}
						for (int k = 0; k < lineBreakFilter.size(); k++) {
							tempString = tempString.replace(lineBreakFilter.get(k), "\r\n");
						}
						// A child whose string is exactly "b" or "i" is dropped whole, including
						// the text inside it.
						if (!tempString.contentEquals("b")
								&& !tempString.contentEquals("i")) {
							if (tempAddLineBreaks) {
								tempString += "\r\n";
							}
							tempSubBuilder.append(tempString);
						}
					}
					output.append(tempSubBuilder.toString());
					// Consecutive tag-node results are separated by one CRLF, with none after the
					// last; non-tag results get no separator.
					if (i + 1 < obj.length) {
						output.append("\r\n");
					}
				} else {
					String tempNewString = Html.fromHtml(obj[i].toString()).toString();
					
					output.append(tempNewString);
				}
			}

			// Each replace is a single non-overlapping pass. Example: three CRLFs in a row become
			// two, not one.
			if(removeDoubleSpaces){
				tempString = output.toString();
				tempString = tempString.replace("\r\n\r\n", "\r\n");
				tempString = tempString.replace("\n\n", "\n");
				output = new StringBuilder();
				output.append(tempString);
			}
			tempString = output.toString();
			// Only zero-padded three-digit codes plus 8217 and &quot; are mapped. "&#33;" stays as
			// it is.
			tempString = tempString.replace("&#033;", "!");
			tempString = tempString.replace("&#034;", "\"");
			tempString = tempString.replace("&#035;", "#");
			tempString = tempString.replace("&#036;", "$");
			tempString = tempString.replace("&#037;", "%");
			tempString = tempString.replace("&#038;", "&");
			tempString = tempString.replace("&#039;", "'");
			tempString = tempString.replace("&#040;", "(");

			tempString = tempString.replace("&#041;", ")");
			tempString = tempString.replace("&#042;", "*");
			tempString = tempString.replace("&#043;", "+");
			tempString = tempString.replace("&#044;", ",");
			tempString = tempString.replace("&#045;", "-");
			tempString = tempString.replace("&#046;", ".");
			tempString = tempString.replace("&#047;", "/");

			tempString = tempString.replace("&#058;", ":");
			tempString = tempString.replace("&#059;", ";");
			tempString = tempString.replace("&#060;", "<");
			tempString = tempString.replace("&#061;", "=");
			tempString = tempString.replace("&#062;", ">");
			tempString = tempString.replace("&#063;", "?");
			tempString = tempString.replace("&#064;", "@");
			tempString = tempString.replace("&#8217;", "'");
			tempString = tempString.replace("&quot;", "\"");
			// Now setup our data to be returned

			output = new StringBuilder();
			output.append(tempString);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return output.toString();
	}

	/**
	 * Flattens a subtree into text, putting a space before each piece. Example: a span holding
	 * "Am" and a br gives " Am br".
	 */
	private String filterAllChildren(TagNode node) {
		String tempString = "";

		if (node.hasChildren()) {
			for (int i = 0; i < node.getAllChildren().size(); i++) {
				// Only child tags that have children are recursed into; a childless child tag adds
				// its string form, which is its name.
				if (node.getAllChildren().get(i).getClass().toString().contains("TagNode")) {
					TagNode tempNode = (TagNode) node.getAllChildren().get(i);
					if (tempNode.hasChildren()) {
						tempString += " " + filterAllChildren(tempNode);
					} else {
						tempString += " " + node.getAllChildren().get(i).toString();
					}
				} else {
					tempString += " " + node.getAllChildren().get(i).toString();
				}
			}
		} else {
			// A childless node has no token to give; its text is empty.
			tempString = " " + node.getText();
		}

		return tempString;
	}

	// This defines the object we use for sending the scraped data back to the
	// parent
	public class ScrapeData {
		/**
		 * Parallel lists filled by scrapeWorker, one entry per template of the matching kind. The
		 * class is an inner class, so it is created through a WebScrape instance.
		 */
		public ArrayList<String> title;
		public ArrayList<String> artist;
		public ArrayList<String> content;

		public ScrapeData() {
			title = new ArrayList<String>();
			artist = new ArrayList<String>();
			content = new ArrayList<String>();
		}
	}
}
