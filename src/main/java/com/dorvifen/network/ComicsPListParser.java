/*
 * Turns a property-list XML feed into a list of Comics and records the feed's update time, using
 * android.sax element listeners. Each dict inside the top dict's array is collected by a
 * DictionaryListener as key/value pairs and, when it closes, mapped into a Comics; nested arrays
 * are gathered by an ArrayListener. An integer directly under the top dict becomes the update time
 * in milliseconds, readable through getUpdateTime after parse returns. Entries without a default
 * file are dropped.
 */
package com.dorvifen.network;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.dorvifen.data.Comics;
import com.dorvifen.data.Group;
import com.dorvifen.util.ArrayUtils;
import com.dorvifen.util.Function;
import com.dorvifen.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class ComicsPListParser {
	private static final String TAG = ComicsPListParser.class.getSimpleName();
		
	/**
	 * Stays 0 if the feed has no top-level integer, and otherwise holds the value from this
	 * instance's last parse.
	 */
	private Long updateTime = 0L;
	
	public ComicsPListParser() {
	}
	
	/**
	 * Listeners are built on each call, so the returned list holds only this input's entries, in
	 * document order.
	 */
	public List<Comics> parse(InputStream input) throws IOException {
		final ArrayList<Comics> parsedComixes = new ArrayList<Comics>();
		
		RootElement root = new RootElement("plist"); 
		Element comics = root.getChild("dict").getChild("array").getChild("dict"); 
		// The data map is the listener's own reused map, so every field is copied out here before
		// the next dict clears it.
		DictionaryListener comicsListener = new DictionaryListener(comics) {
			@Override
			public void finished(HashMap<String, Object> data) {
				// Each getter throws when its key is missing or malformed, so one incomplete entry
				// aborts the whole parse rather than being skipped.
				Comics info = new Comics();
				info.id = getLong(data, "id");
				info.thumbImage = getString(data, "thumbimage");
				info.largeImage = getString(data, "largeimage");
				info.imageThumbUrls[0] = getString(data, "addimage_thumb1file");
				info.imageThumbUrls[1] = getString(data, "addimage_thumb2file");
				info.imageThumbUrls[2] = getString(data, "addimage_thumb3file");
				info.imageThumbUrls[3] = getString(data, "addimage_thumb4file");
				info.imageLargeUrls[0] = getString(data, "addimage_large1file");
				info.imageLargeUrls[1] = getString(data, "addimage_large2file");
				info.imageLargeUrls[2] = getString(data, "addimage_large3file");
				info.imageLargeUrls[3] = getString(data, "addimage_large4file");
				info.title = getString(data, "title");
				info.description = getString(data, "description");
				info.iPadFile = getString(data, "iPad File");
				info.defaultFile = getString(data, "default File");
				info.iPadAutozoomFile = getString(data, "iPad Autozoom File");
				info.defaultAutozoomFile = getString(data, "Default Autozoom File");
				info.series = (int) getLong(data, "series");
				info.seriesTitle = getString(data, "series_title");
				info.supportedOrientation = parseOrientation(getString(data, "Supported Orientation"));
				info.rating = getDouble(data, "rating");
				info.price = getString(data, "price");
				info.publisher = getString(data, "publisher");
				info.author = getString(data, "author");
				info.genre = getString(data, "genre");
				info.url = getString(data, "url");
				info.language = getString(data, "language");
				info.pageCount = getString(data, "noofpage");				
				// getString followed by parseLong accepts the value whether it arrived as an
				// integer or a string element. Seconds are stored as milliseconds.
				info.dateCreated = secondsToMillis(Long.parseLong(getString(data, "date_created")));
				info.dateModified = secondsToMillis(Long.parseLong(getString(data, "date_modified")));
				info.isDeleted = getBoolean(data, "is_deleted");
				// groups comes from a nested array, so it is an Object[] whose items are turned
				// into text before Group.fromString.
				info.groups = ArrayUtils.convert((Object[]) data.get("groups"), new Function<Group, Object>() {
					@Override
					public Group get(Object arg) {
						return Group.fromString(arg.toString());
					}
				});
				assert info.groups != null;
				
				// Checked after all fields are read, so an entry with an empty default File must
				// still carry every other field to avoid aborting the parse.
				if (StringUtils.isNullOrEmpty(info.defaultFile)) {
					Log.v(TAG, "skipped " + info.id + " because it has no defaultFile filled");
				} else {				
					parsedComixes.add(info);
				}
			} 
		};
		comics.setStartElementListener(comicsListener);
		comics.setEndElementListener(comicsListener);
		
		// Only an integer directly under the top dict matches; integers inside comic entries go to
		// the nested dict's listener.
		Element lastUpdate = root.getChild("dict").getChild("integer");
		lastUpdate.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				Long updateTimeInSec = 0L;
				try {
				updateTimeInSec = Long.parseLong(body);
				} catch(NumberFormatException e) {
					// Rethrown unchecked so it can leave the SAX callback.
					throw new IllegalArgumentException("Invalid format of time");
				}
				setUpdateTime(secondsToMillis(updateTimeInSec));
			}
		});
		try {
			Log.v(TAG, "start parsing");
			Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler());
			Log.v(TAG, "end parsing");
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		
		return parsedComixes;
	}
	
	private void setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
	}
	
	public Long getUpdateTime() {
		return updateTime;
	}
	
	/**
	 * For example, 1500 seconds gives 1500000 milliseconds.
	 */
	private long secondsToMillis(long timeInSec) {
		return timeInSec * 1000;
	}
		
	/**
	 * Matching is exact and case-sensitive; any other value gives Both.
	 */
	private Comics.SupportedOrientation parseOrientation(String value) {
		return "portrait".equals(value) ? Comics.SupportedOrientation.Portrait : "landscape".equals(value) ? Comics.SupportedOrientation.Landscape : Comics.SupportedOrientation.Both;
	}
	
	/**
	 * Any non-null value is accepted, so a Long from an integer element comes back as its decimal
	 * text.
	 */
	private String getString(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value != null) {
			return value.toString();
		} else {
			throw new IllegalStateException("String field \"" + key + "\" not found");
		}
	}
	
	/**
	 * Integer elements arrive as Long, and string elements as text that must parse, so "42" gives
	 * 42. An array value reaches the unknown-type branch.
	 */
	private long getLong(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value != null) {
			if (value instanceof Long)
				return (Long) value;
			else if (value instanceof String)
				try {
					return Long.parseLong(value.toString());
				} catch(NumberFormatException e) {
					throw new IllegalArgumentException("Invalid format of long field \"" + key + "\"");
				}
			else
				throw new IllegalStateException("Unknown value type " + value.getClass());
		} else {
			throw new IllegalStateException("Long field \"" + key + "\" not found");
		}
	}
	
	/**
	 * Parses the text form of whatever is stored, so both "4.5" and an integer element's Long
	 * work.
	 */
	private double getDouble(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value != null) {
			try {
				return Double.parseDouble(value.toString());
			} catch(NumberFormatException e) {
				throw new IllegalArgumentException("Invalid format of double field \"" + key + "\"");
			}
		} else {
			throw new IllegalStateException("Double field \"" + key + "\" not found");
		}
	}
	
	/**
	 * Only a string element counts. After trimming and lowercasing, "Yes " is true, and anything
	 * other than yes, such as true or 1, is false.
	 */
	private boolean getBoolean(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value != null) {
			if (!(value instanceof String)) {
				throw new IllegalStateException("Can't convert " + value.getClass() + " to boolean");
			} else {			
				String boolString = value.toString().trim().toLowerCase();
				return boolString.equals("yes");
			}
		} else {
			throw new IllegalStateException("Boolean field \"" + key + "\" not found");
		}
	}
	
	/**
	 * A key element only records lastKey. The next string, integer or array element stores its
	 * value under that key and resets it, so a value with no key before it lands under the null
	 * key.
	 */
	private static abstract class DictionaryListener implements StartElementListener, EndElementListener {
		/**
		 * One map per listener, cleared when each dict starts and handed to finished when it ends.
		 */
		private HashMap<String, Object> values = new HashMap<String, Object>();
		private String lastKey;
						
		public DictionaryListener(Element dict) {
			Element key = dict.getChild("key");
			key.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					lastKey = body;
				}
			});
			
			Element string = dict.getChild("string");						
			string.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					values.put(lastKey, body);
					lastKey = null;
				}				
			});
			
			Element integer = dict.getChild("integer");
			integer.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					// Integer bodies must parse as long; a bad one throws NumberFormatException
					// out of the callback.
					values.put(lastKey, Long.parseLong(body));
					lastKey = null;
				}				
			});
			
			Element array = dict.getChild("array");
			ArrayListener arrayListener = new ArrayListener(array) {
				@Override
				public void finish(Object[] values) {
					// The outer map is named explicitly because the parameter of finish hides it.
					DictionaryListener.this.values.put(lastKey, values);
					lastKey = null;
				}				
			};
			array.setStartElementListener(arrayListener);
			array.setEndElementListener(arrayListener);
		}
		
		@Override
		public void start(Attributes attrs) {
			values.clear();
		}
		
		@Override
		public void end() {
			finished(values);			
		}
		
		public abstract void finished(HashMap<String, Object> values);
	}
	
	/**
	 * Collects only the string and integer children of an array, in order; other child kinds are
	 * ignored.
	 */
	private static abstract class ArrayListener implements StartElementListener, EndElementListener {
		private ArrayList<Object> values = new ArrayList<Object>();
	
		public ArrayListener(Element array) {
			Element string = array.getChild("string");						
			string.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					values.add(body);
				}				
			});
			
			Element integer = array.getChild("integer");
			integer.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					values.add(Long.parseLong(body));
				}				
			});
		}
		
		@Override
		public void start(Attributes attrs) {
			// Cleared on start so each array holds only its own items. finish receives a new array
			// from toArray, so the list can be reused.
			values.clear();
		}
		
		@Override
		public void end() {
			finish(values.toArray());
		}
		
		public abstract void finish(Object[] values);
	}
}
