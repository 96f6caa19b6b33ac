/*
 * Pulls named properties from the summary and document-summary property streams of an OLE2 file
 * supplied as bytes. The constructor resolves each name to a no-argument getter ("get" plus the
 * name) on SummaryInformation or DocumentSummaryInformation and caches the Method objects. Each
 * parse call streams the bytes through a POIFSReader whose listener invokes those getters and
 * fills a map keyed by property name. Both inner listeners read the outer instance's name arrays
 * and method maps, so they exist only through an extractor.
 */
package com.quasanix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;

public class MsOfficeExtractor {
	private String[] summaryProperties;
	private String[] docSummaryProperties;
	private Map<String, Method> summaryMethodMap;
	private Map<String, Method> docSummaryMethodMap;

	/**
	 * Null arrays become empty, which makes the matching parse method return an empty map without
	 * reading. Both loops share one try, so the first name without a getter prints the exception
	 * and stops resolution of every later name.
	 */
	public MsOfficeExtractor(String[] argSummaryProperties,
			String[] argDocSummaryProperties) {
		summaryProperties = argSummaryProperties == null ? new String[0]
				: argSummaryProperties;
		docSummaryProperties = argDocSummaryProperties == null ? new String[0]
				: argDocSummaryProperties;
		summaryMethodMap = new HashMap<String, Method>();
		docSummaryMethodMap = new HashMap<String, Method>();

		try {

			for (int i = 0; i < summaryProperties.length; i++) {
				summaryMethodMap.put(summaryProperties[i],
						SummaryInformation.class.getMethod("get"+summaryProperties[i],
								null));
			}
			for (int i = 0; i < docSummaryProperties.length; i++) {
				docSummaryMethodMap.put(
						docSummaryProperties[i],
						DocumentSummaryInformation.class.getMethod("get"+docSummaryProperties[i],
								null));
			}
		} catch (SecurityException e) {
			System.out.println(e);
		} catch (NoSuchMethodException e) {
			System.out.println(e);
		}
	}

	/**
	 * Returns the listener's map, holding one entry per name (possibly null-valued) if the stream
	 * was found and parsed. If the stream is absent the map stays empty, and an I/O or runtime
	 * failure returns an empty map.
	 */
	public Map<String, Object> parseSummaryProperties(byte[] data) {
		if (summaryProperties.length == 0) {
			return Collections.EMPTY_MAP;
		}

		InputStream in = null;
		try {
			in = new ByteArrayInputStream(data);
			POIFSReader poifsReader = new POIFSReader();
			SummaryPropertiesListener metaDataListener = new SummaryPropertiesListener();
			// During read, the reader hands only the stream with this exact name to the listener.
			poifsReader.registerListener(metaDataListener,
					"\005SummaryInformation");
			poifsReader.read(in);
			return metaDataListener.metaData;
		} catch (IOException e) {
			return Collections.EMPTY_MAP;
		} catch (RuntimeException e) {
			return Collections.EMPTY_MAP;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public Map<String, Object> parseDocSummaryProperties(byte[] data) {
		if (docSummaryProperties.length == 0) {
			return Collections.EMPTY_MAP;
		}

		InputStream in = null;
		try {
			in = new ByteArrayInputStream(data);
			POIFSReader poifsReader = new POIFSReader();
			DocSummaryPropertiesListener metaDataListener = new DocSummaryPropertiesListener();
			poifsReader.registerListener(metaDataListener,
					"\005DocumentSummaryInformation");
			poifsReader.read(in);
			return metaDataListener.metaData;
		} catch (IOException e) {
			return Collections.EMPTY_MAP;
		} catch (RuntimeException e) {
			return Collections.EMPTY_MAP;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public class SummaryPropertiesListener implements POIFSReaderListener {
		public final Map<String, Object> metaData = new HashMap();

		public SummaryPropertiesListener() {
		}

		/**
		 * Called by POIFSReader during read; any failure, such as a name with no cached method, is
		 * swallowed and leaves the entries added before it.
		 */
		public void processPOIFSReaderEvent(POIFSReaderEvent event) {
			try {
				SummaryInformation summaryInformation = (SummaryInformation) PropertySetFactory
						.create(event.getStream());
				for (int i = 0; i < summaryProperties.length; i++) {
					Method method = summaryMethodMap
							.get(summaryProperties[i]);
					Object propertyValue = method.invoke(summaryInformation,
							null);
					metaData.put(summaryProperties[i], propertyValue);
				}
			} catch (Exception ignored) {
			}
		}
	}

	public class DocSummaryPropertiesListener implements POIFSReaderListener {
		public final Map<String, Object> metaData = new HashMap();

		public DocSummaryPropertiesListener() {
		}

		/**
		 * Mirrors the summary listener for the document-summary stream, using the cached
		 * DocumentSummaryInformation getters.
		 */
		public void processPOIFSReaderEvent(POIFSReaderEvent event) {
			try {
				DocumentSummaryInformation docSummaryInformation = (DocumentSummaryInformation) PropertySetFactory
						.create(event.getStream());
				for (int i = 0; i < docSummaryProperties.length; i++) {
					Method method = docSummaryMethodMap
							.get(docSummaryProperties[i]);
					Object propertyValue = method.invoke(
							docSummaryInformation, null);
					metaData.put(docSummaryProperties[i], propertyValue);
				}
			} catch (Exception ignored) {
			}
		}
	}
}
