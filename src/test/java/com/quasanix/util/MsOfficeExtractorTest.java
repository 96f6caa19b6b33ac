/*
 * Writes a small workbook to bytes in memory and checks that MsOfficeExtractor, given one array of
 * summary property names and one of document summary names, returns a map of just those names for
 * each property set. The second test covers a null or empty name array and bytes that are not an
 * OLE2 file, where each parse method is expected to return an empty map instead of throwing.
 */
package com.quasanix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class MsOfficeExtractorTest {

	/**
	 * Author and keywords go into the summary set and manager into the document summary set;
	 * Category is never set.
	 */
	private static byte[] workbookBytes() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		wb.createSheet("One");
		wb.createInformationProperties();
		wb.getSummaryInformation().setAuthor("Ada Lovelace");
		wb.getSummaryInformation().setKeywords("ledger");
		wb.getDocumentSummaryInformation().setManager("Grace");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		wb.write(bos);
		return bos.toByteArray();
	}

	@Test
	public void readsTheNamedPropertiesFromWorkbookBytes() throws Exception {
		byte[] data = workbookBytes();
		MsOfficeExtractor extractor = new MsOfficeExtractor(new String[] { "Author", "Keywords" },
				new String[] { "Category", "Manager" });
		assertEquals("Ada Lovelace", extractor.parseSummaryProperties(data).get("Author"));
		assertEquals("ledger", extractor.parseSummaryProperties(data).get("Keywords"));
		assertEquals("Grace", extractor.parseDocSummaryProperties(data).get("Manager"));
		// Category and Manager are requested, and the map still holds 2 entries although Category
		// was never set, so a requested but unset name is kept as a key.
		assertEquals(2, extractor.parseDocSummaryProperties(data).size());
	}

	@Test
	public void noNamesOrNoOle2FileGiveEmptyMaps() throws Exception {
		byte[] data = workbookBytes();
		// A null document-summary array must give an empty map rather than an exception.
		MsOfficeExtractor summaryOnly = new MsOfficeExtractor(new String[] { "Author" }, null);
		assertEquals("Ada Lovelace", summaryOnly.parseSummaryProperties(data).get("Author"));
		assertTrue(summaryOnly.parseDocSummaryProperties(data).isEmpty());
		MsOfficeExtractor docOnly = new MsOfficeExtractor(new String[0], new String[] { "Manager" });
		assertTrue(docOnly.parseSummaryProperties(data).isEmpty());
		assertEquals("Grace", docOnly.parseDocSummaryProperties(data).get("Manager"));
		// These bytes are not an OLE2 container, so both parsers must return empty maps.
		byte[] text = "not a workbook".getBytes("UTF-8");
		assertTrue(summaryOnly.parseSummaryProperties(text).isEmpty());
		assertTrue(docOnly.parseDocSummaryProperties(text).isEmpty());
	}
}
