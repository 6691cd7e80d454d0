package com.valtavo.lyricsearch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ConfigFile {
	///////////////////////////////////////////
	// ERROR Messages
	///////////////////////////////////////////
	public static final int RESPONSE_EMPTY = -1;
	public static final int ERROR_NO_NETWORK = 10;
	public static final int ERROR_URL_INVALID = 13;
	public static final int ERROR_HTTP_PROTOCOL = 14;
	public static final int ERROR_CONNECTION = 15;
	public static final int ERROR_UNKNOWN = 16;
	
	public static final int SUCCESS_DATA = 0;
	public static final int SUCCESS_NODATA = 1;
	public static final int SUCCESS_UPDATEDAVAILABLE = 2;
	public static final int SUCCESS_ERROR = 4;
	
	private File datafile = null;
	private String datapath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricSearch/";
	private ArrayList<String> mIdentifier = new ArrayList<String>();
	private ArrayList<String> mValue = new ArrayList<String>();
	protected TemplateDataBase mDB = null;
	private int mError = RESPONSE_EMPTY;
	private String checkURL = "http://updates.example/search/currentsearch.php";
	private String mXmlUrl = "";
	private String mXMLData = "";
	
	Context mContext;
	
	ConfigFile(Context context) {
		this.mContext = context;
		File dir = new File(datapath);
		if (!dir.isDirectory())
			dir.mkdirs(); // create folders where write files
		datafile = new File(datapath + "config.xml");
	}
	
	public boolean loadData() {
		return readDataFile(datafile);
	}
	
	public boolean loadStrData(String data) {
		if (mDB != null)
			mDB.empty();
		return readData(data);
	}
	
	public void setData(String identifier, String value) {
		if (mIdentifier.contains(identifier)) {
			int index = mIdentifier.indexOf(identifier);
			mValue.set(index, value);
		} else {
			mIdentifier.add(identifier);
			mValue.add(value);
		}
	}
	
	public void setData(String identifier, int value) {
		setData(identifier, String.valueOf(value));
	}
	
	public void setData(String identifier, boolean value) {
		setData(identifier, String.valueOf(value));
	}
	
	public String getStringData(String identifier) {
		if (!mIdentifier.contains(identifier))
			return "";
		int index = mIdentifier.indexOf(identifier);
		return mValue.get(index);
	}
	
	public void setTemplateData(TemplateDataBase db) {
		mDB = db;
	}
	
	public void write() {
		saveDataFile();
	}
	
	private void saveDataFile() {
		FileOutputStream os = null;
		try {
			if (datafile.exists()) {
				datafile.delete();
			}
			os = new FileOutputStream(datafile);
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			// Write data
			for (int i=0;i<mIdentifier.size();i++) {
				String identifier = mIdentifier.get(i);
				String value = mValue.get(i);
				serializer.startTag(null, identifier);
				serializer.text(String.valueOf(value));
				serializer.endTag(null, identifier);
			}
			// Write Templates list
			serializer.startTag(null, "Templates");
			// write each template
			for (int i=0;i<mDB.mDataBase.size();i++) {
				Template template = mDB.mDataBase.get(i);
				serializer.startTag(null, "Template");
				// site domain
				serializer.startTag(null, "SiteDomain");
				serializer.text(template.getDomain());
				serializer.endTag(null, "SiteDomain");
				// content type
				serializer.startTag(null, "ContentType");
				serializer.text(String.valueOf(template.getContentType()));
				serializer.endTag(null, "ContentType");
				// title templates
				ArrayList<String> templates = template.getTitleTemplates();
				for (int j=0;j<templates.size();j++) {
					serializer.startTag(null, "Title");
					serializer.text(String.valueOf(templates.get(j)));
					serializer.endTag(null, "Title");
				}
				// artist templates
				templates = template.getArtistTemplates();
				for (int j=0;j<templates.size();j++) {
					serializer.startTag(null, "Artist");
					serializer.text(String.valueOf(templates.get(j)));
					serializer.endTag(null, "Artist");
				}
				// lyric templates
				templates = template.getLyricTemplates();
				for (int j=0;j<templates.size();j++) {
					serializer.startTag(null, "Lyric");
					serializer.text(String.valueOf(templates.get(j)));
					serializer.endTag(null, "Lyric");
				}
				// chord filters
				templates = template.getChordFilter();
				for (int j=0;j<templates.size();j++) {
					serializer.startTag(null, "ChordFilter");
					serializer.text(String.valueOf(templates.get(j)));
					serializer.endTag(null, "ChordFilter");
				}
				// line break filters
				templates = template.getLineBreakFilter();
				for (int j=0;j<templates.size();j++) {
					serializer.startTag(null, "LineBreakFilter");
					serializer.text(String.valueOf(templates.get(j)));
					serializer.endTag(null, "LineBreakFilter");
				}
				// strip filters
				templates = template.getStripFilter();
				for (int j=0;j<templates.size();j++) {
					serializer.startTag(null, "StripFilter");
					serializer.text(String.valueOf(templates.get(j)));
					serializer.endTag(null, "StripFilter");
				}
				// decode html
				if (template.getHTMLDecode()) {
					serializer.startTag(null, "HTMLDecode");
					serializer.text("1");
					serializer.endTag(null, "HTMLDecode");
				}
				// add line breaks
				if (template.getAddLineBreaks()) {
					serializer.startTag(null, "AddLineBreak");
					serializer.text("1");
					serializer.endTag(null, "AddLineBreak");
				}
				// remove double spaces
				if (template.getRemoveDoubleSpaces()) {
					serializer.startTag(null, "StripDoubleSpace");
					serializer.text("1");
					serializer.endTag(null, "StripDoubleSpace");
				}
				serializer.endTag(null, "Template");
			}
			
			serializer.endTag(null, "Templates");
			serializer.endDocument();
			serializer.flush();
			os.write(writer.toString().getBytes());
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// closing a closed stream does nothing
			try { if (os != null) os.close(); } catch (IOException e) { }
		}
	}
	
	private boolean readDataFile(File datafile) {
		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(datafile))) {
			return readData(is);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean readData(BufferedInputStream data) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput(data, null);
			int eventType = xpp.getEventType();
			boolean templateMode = false;
			Template template = null;
			// read through files until end of document
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT)
					; //start xml
				else if (eventType == XmlPullParser.START_TAG) {
					// determine which tag was found
					String node = xpp.getName();
					if (node == null) {
						eventType = xpp.next();
						continue;
					}
					if (node.contentEquals("Templates")) {
						// "Templates" node required for template reading
						templateMode = true;
					} else if (node.contentEquals("Template")) {
						// create a new template and read in the data
						template = new Template();
					} else if (node.contentEquals("SiteDomain")) {
						// get the domain for the template
						template.setDomain(xpp.nextText());
					} else if (node.contentEquals("ContentType")) {
						// read content type value
						template.setContentType(Integer.parseInt(xpp.nextText()));
					} else if (node.contentEquals("Title")) {
						// read all title templates
						template.addTitleTemplate(xpp.nextText());
					} else if (node.contentEquals("Artist")) {
						// read all artist templates
						template.addArtistTemplate(xpp.nextText());
					} else if (node.contentEquals("Lyric")) {
						// read all lyric templates
						template.addLyricTemplate(xpp.nextText());
					} else if (node.contentEquals("Updated")) {
						// read in current updated time
						String updated = xpp.nextText();
						mDB.setUpdatedTime(Integer.parseInt(updated));
						setData(node, updated);
					} else if (node.contentEquals("ChordFilter")) {
						// read chord filters
						template.addChordFilter(xpp.nextText());
					} else if (node.contentEquals("LineBreakFilter")) {
						// read line break filter
						template.addLineBreakFilter(xpp.nextText());
					} else if (node.contentEquals("StripFilter")) {
						// read all strip filters
						template.addStripFilter(xpp.nextText());
					} else if (node.contentEquals("HTMLDecode")) {
						// read if should strip out HTML
						template.setHTMLDecode(xpp.nextText().contentEquals("1"));
					} else if (node.contentEquals("AddLineBreak")) {
						// read if should add line breaks
						template.setAddLineBreaks(xpp.nextText().contentEquals("1"));
					} else if (node.contentEquals("StripDoubleSpace")) {
						// read if should remove double spaces
						template.setRemoveDoubleSpaces(xpp.nextText().contentEquals("1"));
					} else {
						if (!templateMode) {
							// if not in template mode, a data node was found
							setData(node, xpp.nextText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// check if ending a Templates node.
					String node = xpp.getName();
					if (node.contentEquals("Template")) {
						// if ending a Template node, store template in database
						mDB.addTemplate(template);
						template = null;
					} else if (node.contentEquals("Templates")) {
						// if ending templates node, turn template mode off
						templateMode = false;
					}
				}
				// move to next line
				eventType = xpp.next();
			}
		} catch(FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private boolean readData(String data) {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(data.getBytes());
			return readData(new BufferedInputStream(is));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean isConnected() {
		try {
			boolean connected = false;
			ConnectivityManager CManager =
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (CManager.getActiveNetworkInfo() != null)
				connected = CManager.getActiveNetworkInfo().isConnectedOrConnecting();
			return connected;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public int checkTemplate(int version) {
		// reset error
		mError = RESPONSE_EMPTY;
		// first check for network connection
		if (!isConnected()) {
			mError = ERROR_NO_NETWORK;
			return mError;
		}
		// download the file given string as the URL
		int success = RESPONSE_EMPTY;
		String response = "";
		// The system property lyricsearch.update.url points the check at another server.
		String url = System.getProperty("lyricsearch.update.url", checkURL) + "?refresh=" + System.currentTimeMillis();
		HttpURLConnection connection = null;
		try {
			URL website = new URL(url);
			// Create a new HTTP Connection and set properties.
			connection = (HttpURLConnection) website.openConnection();
			InputStream in = new BufferedInputStream(connection.getInputStream());
			// read response
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			response = builder.toString();
			in.close();
		} catch (IllegalArgumentException e) {
			// Bad string URL
			success = ERROR_URL_INVALID;
			mError = success;
			return mError;
		} catch (IOException e) {
			// error reading data
			success = ERROR_CONNECTION;
			mError = success;
			return mError;
		} catch (Exception e) {
			success = ERROR_UNKNOWN;
			mError = success;
			return mError;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// check if response was not empty
		if (response.length() <= 0) {
			success = SUCCESS_NODATA;
			mError = success;
		} else {
			// response was received
			success = SUCCESS_DATA;
			mError = success;
			// check if response was an error message
			if (response.contains("ERROR")) {
				mError = SUCCESS_ERROR;
				success = mError;
			} else {
				try {
					// split string by spaces
					String[] first = response.split(" ");
					// get version referenced on the file server
					int templateVersion = Integer.parseInt(first[0]);
					// get the file to be used for updating (if necessary)
					mXmlUrl = first[2];
					// compare versions and determine if update is required
					if (version != templateVersion) {
						// updated available
						success = SUCCESS_UPDATEDAVAILABLE;
						mError = success;
					}
				} catch (Exception e) {
					// response was not in the expected format
					e.printStackTrace();
					mError = SUCCESS_ERROR;
					success = mError;
				}
			}
		}
		return success;
	}
	
	public String getUpdateURL() {
		return mXmlUrl;
	}
	
	public void setUpdateURL(String url) {
		mXmlUrl = url;
	}
	
	public int downloadXML() {
		int success = RESPONSE_EMPTY;
		if ("".equals(mXmlUrl)) {
			// no update URL known; the error state stays reset
			mError = RESPONSE_EMPTY;
			return ERROR_URL_INVALID;
		} else
			mError = RESPONSE_EMPTY;
		// first check for network connection
		if (!isConnected()) {
			mError = ERROR_NO_NETWORK;
			return mError;
		}
		// download the file given string as the URL
		String response = "";
		String url = mXmlUrl.trim();
		HttpURLConnection connection = null;
		try {
			URL website = new URL(url);
			// Create a new HTTP Connection and set properties.
			connection = (HttpURLConnection) website.openConnection();
			InputStream in = new BufferedInputStream(connection.getInputStream());
			// read response
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			response = builder.toString();
			in.close();
		} catch (IllegalArgumentException e) {
			// Bad string URL
			success = ERROR_URL_INVALID;
			mError = success;
			return mError;
		} catch (IOException e) {
			// error reading data
			success = ERROR_CONNECTION;
			mError = success;
			return mError;
		} catch (Exception e) {
			success = ERROR_UNKNOWN;
			mError = success;
			return mError;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// check if response was not empty
		if (response.length() <= 0) {
			success = SUCCESS_NODATA;
			mError = success;
		} else {
			mXMLData = response;
			success = SUCCESS_DATA;
			mError = success;
		}
		return success;
	}
	
	public String getXMLData() {
		return mXMLData;
	}
}
