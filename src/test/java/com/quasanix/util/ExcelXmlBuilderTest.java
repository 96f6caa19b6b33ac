/*
 * Builds one small workbook in a temporary folder, runs ExcelXmlBuilder over it once and parses
 * the returned text into a DOM that every test then queries by XPath. The static fields book and
 * xml are filled only in writeWorkbook, which @BeforeClass runs before any test. Row 1 holds
 * string, number, boolean, formula and date cells, row 2 holds fill colours and alignments, and
 * row 3 starts a merged block, so each test reads its own cells from the same document. Two
 * further tests check the plain ERROR output for a missing file and for a file that is not a
 * workbook.
 */
package com.quasanix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.poi.hssf.model.InternalWorkbook;
import org.apache.poi.hssf.record.DateWindow1904Record;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ExcelXmlBuilderTest {
	/**
	 * As a class rule the folder lasts across all tests, so the file written once in writeWorkbook
	 * can still be read by the command-line test.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File book;
	private static Document xml;
	/**
	 * Used both to write the date cell and to build the expected text, which comes from
	 * Date.toString and so follows the JVM's default time zone.
	 */
	private static final Date DAY = new GregorianCalendar(2020, 0, 15).getTime();

	@BeforeClass
	public static void writeWorkbook() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// The ledger counts its dates from 1904, as workbooks made on a Mac may.
		Method internal = HSSFWorkbook.class.getDeclaredMethod("getWorkbook");
		// getWorkbook is not public, so reflection opens it to reach the internal record list and
		// turn on the 1904 windowing flag.
		internal.setAccessible(true);
		((DateWindow1904Record) ((InternalWorkbook) internal.invoke(wb))
				.findFirstRecordBySid(DateWindow1904Record.sid)).setWindowing((short) 1);
		// A new workbook needs its property sets created before the summary getters below have
		// anything to write into.
		wb.createInformationProperties();
		wb.getSummaryInformation().setAuthor("Ada Lovelace");
		wb.getSummaryInformation().setTitle("Ledger");
		wb.getDocumentSummaryInformation().setCompany("Quasanix");
		HSSFSheet sheet = wb.createSheet("Accounts");
		HSSFRow row = sheet.createRow(0);
		row.createCell(0).setCellValue("Name");
		row.createCell(1).setCellValue(42);
		row.createCell(2).setCellValue(true);
		// No cached results are written, yet the test expects D1 to read 84.0 (42 * 2) and E1 to
		// read Name!, so the builder has to evaluate formulas itself.
		row.createCell(3).setCellFormula("B1*2");
		row.createCell(4).setCellFormula("A1&\"!\"");
		HSSFCellStyle dateStyle = wb.createCellStyle();
		dateStyle.setDataFormat((short) 14);
		// Passing true gives the 1904-based serial number, matching the flag set above; a
		// 1900-based serial would be read back as a different day.
		row.createCell(5).setCellValue(DateUtil.getExcelDate(DAY, true));
		row.getCell(5).setCellStyle(dateStyle);

		row = sheet.createRow(1);
		// One solid-fill style per colour for A2, B2 and C2; the test expects each palette colour
		// as six hex digits.
		short[] fills = { HSSFColor.RED.index, HSSFColor.BRIGHT_GREEN.index, HSSFColor.BLUE.index };
		for (int i = 0; i < fills.length; i++) {
			HSSFCellStyle style = wb.createCellStyle();
			style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor(fills[i]);
			row.createCell(i).setCellStyle(style);
		}
		// D2 sets centre both ways and expects just center, while E2 with top vertical expects top
		// center, so a centred vertical adds no word of its own.
		HSSFCellStyle centered = wb.createCellStyle();
		centered.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		centered.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		row.createCell(3).setCellValue("mid");
		row.getCell(3).setCellStyle(centered);
		HSSFCellStyle topCentered = wb.createCellStyle();
		topCentered.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
		topCentered.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		row.createCell(4).setCellValue("top");
		row.getCell(4).setCellStyle(topCentered);

		row = sheet.createRow(2);
		row.createCell(0).setCellValue("merged");
		row.createCell(1).setCellValue("covered");
		// Covers rows 2 to 3 and columns 0 to 1 (A3:B4); B3 has a value so the test can show that
		// the covered cell gets spans of 0 while A3 gets 2.
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 0, 1));

		book = folder.newFile("ledger.xls");
		FileOutputStream out = new FileOutputStream(book);
		wb.write(out);
		out.close();
		// The XML comes back as a String and is encoded as UTF-8 before parsing, so non-ASCII text
		// survives into the DOM.
		String text = new ExcelXmlBuilder().generateXml(book.getPath());
		xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	/**
	 * Evaluating as a String yields the text of the first matching node, which lets tests compare
	 * results directly.
	 */
	private static String at(String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(path, xml);
	}

	private static String cell(String ref, String path) throws Exception {
		return at("//cell[@cellReference='" + ref + "']/" + path);
	}

	@Test
	public void commandLinePrintsTheXmlOrError() throws Exception {
		// main prints to System.out, so output is captured in a buffer and the real stream is
		// restored in finally even if main throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ExcelXmlBuilder.main(new String[] { book.getPath() });
			// This file does not exist, so this second call is expected to print ERROR after the
			// first call's XML.
			ExcelXmlBuilder.main(new String[] { new File(folder.getRoot(), "missing.xls").getPath() });
		} finally {
			System.setOut(stdout);
		}
		String text = printed.toString("UTF-8");
		// The filename element holds only the file name, not the temporary folder path.
		assertTrue(text, text.contains("<filename>ledger.xls</filename>"));
		assertTrue(text, text.contains("<name>Accounts</name>"));
		assertTrue(text, text.trim().endsWith("ERROR"));
	}

	@Test
	public void libraryCallDescribesPropertiesSheetsAndCells() throws Exception {
		assertEquals("Ada Lovelace", at("//property[name='Author']/value"));
		assertEquals("Ledger", at("//property[name='Title']/value"));
		assertEquals("Quasanix", at("//property[name='Company']/value"));
		// Row indexes are zero-based, so the first row element carries index 0.
		assertEquals("0", at("//worksheet[name='Accounts']/rows/row[1]/@index"));
		assertEquals("string|Name|false", cell("A1", "kind") + "|" + cell("A1", "value") + "|" + cell("A1", "@containsFormula"));
		assertEquals("numeric|42.0", cell("B1", "kind") + "|" + cell("B1", "value"));
		assertEquals("boolean|true", cell("C1", "kind") + "|" + cell("C1", "value"));
		assertEquals("numeric|84.0|B1*2|true", cell("D1", "kind") + "|" + cell("D1", "value") + "|"
				+ cell("D1", "formula") + "|" + cell("D1", "@containsFormula"));
		assertEquals("string|Name!", cell("E1", "kind") + "|" + cell("E1", "value"));
		assertEquals("date|" + DAY, cell("F1", "kind") + "|" + cell("F1", "value"));
	}

	@Test
	public void alignmentWordsFollowStyleThenValueKind() throws Exception {
		// With no horizontal alignment in the style, the word follows the value kind: strings
		// left, numbers and numeric formulas right, booleans center, with bottom as the vertical
		// default.
		assertEquals("bottom left", cell("A1", "alignment"));
		assertEquals("bottom right", cell("B1", "alignment"));
		assertEquals("bottom center", cell("C1", "alignment"));
		assertEquals("bottom right", cell("D1", "alignment"));
		assertEquals("bottom left", cell("E1", "alignment"));
		assertEquals("center", cell("D2", "alignment"));
		assertEquals("top center", cell("E2", "alignment"));
	}

	@Test
	public void backgroundColourIsSixHexDigitsAndNoFillIsWhite() throws Exception {
		// Palette colours come out as lowercase hex while a cell with no fill gives uppercase
		// FFFFFF, so these comparisons depend on case.
		assertEquals("ff0000", cell("A2", "@backgroundColor"));
		assertEquals("00ff00", cell("B2", "@backgroundColor"));
		assertEquals("0000ff", cell("C2", "@backgroundColor"));
		assertEquals("FFFFFF", cell("A1", "@backgroundColor"));
	}

	@Test
	public void onlyTheMergedAnchorCarriesSpans() throws Exception {
		assertEquals("2x2", cell("A3", "@rowspan") + "x" + cell("A3", "@colspan"));
		assertEquals("0x0", cell("B3", "@rowspan") + "x" + cell("B3", "@colspan"));
	}

	@Test
	public void fileThatIsNotAWorkbookGivesError() throws Exception {
		File notXls = folder.newFile("notes.xls");
		FileOutputStream out = new FileOutputStream(notXls);
		out.write("plain text".getBytes("UTF-8"));
		out.close();
		// Plain text is not an OLE2 file, so generateXml returns ERROR rather than throwing.
		assertEquals("ERROR", new ExcelXmlBuilder().generateXml(notXls.getPath()));
	}
}
