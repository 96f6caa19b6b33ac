/*
 * Reads a binary Excel workbook (HSSF) from a file path and renders it as an indented XML document
 * whose root is Spreadsheet. The workbook is written back to a byte array so MsOfficeExtractor can
 * pull selected summary and document-summary properties from it, which become property elements.
 * Each sheet then yields a worksheet element holding its rows and the cells each row contains. For
 * each cell, the style's alignment, fill colour, merge spans and column width become attributes or
 * children, and formula cells are evaluated so the computed value appears beside the formula text.
 * An exception caught during the build yields the string "ERROR" instead of XML.
 */
package com.quasanix.util;

import com.jamesmurty.utils.XMLBuilder;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.hssf.util.EnhancedCellRangeAddress;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelXmlBuilder {

	/**
	 * Builds the whole document in memory with XMLBuilder chaining, where e() opens a child, t()
	 * sets its text and up() returns to the parent. Each property or cell subtree must end back at
	 * its starting element so the next sibling is added at the right level.
	 */
	public String generateXml(String xlsPath) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(xlsPath);
		} catch (FileNotFoundException e1) {
			System.out
					.println("File not found in the specified path.");
			e1.printStackTrace();
		}

		POIFSFileSystem fileSystem = null;
		try {
			fileSystem = new POIFSFileSystem(inputStream);
			HSSFWorkbook workBook = new HSSFWorkbook(fileSystem);

			// MsOfficeExtractor turns each name into a getter by prefixing "get", so every entry
			// must match a SummaryInformation getter exactly; "Title" resolves to getTitle.
			String[] xlsSummaryProperties = { "ApplicationName", "Author",
					"Comments", "CreateDateTime", "Keywords", "LastAuthor",
					"LastPrinted", "LastSaveDateTime", "Subject", "Title" };

			// Resolved the same way on DocumentSummaryInformation, so "Company" becomes
			// getCompany.
			String[] xlsDocSummaryProperties = { "Category", "Company",
					"Manager" };

			MsOfficeExtractor msOfficeExtractor = new MsOfficeExtractor(
					xlsSummaryProperties, xlsDocSummaryProperties);

			// The extractor parses raw file bytes with its own POIFSReader rather than taking the
			// workbook object, so the workbook is serialised here first.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				workBook.write(bos);
			} finally {
				bos.close();
			}

			byte[] data = bos.toByteArray();

			Map<String, Object> xlsSummaryPropertiesMap = msOfficeExtractor
					.parseSummaryProperties(data);
			Map<String, Object> xlsDocSummaryPropertiesMap = msOfficeExtractor
					.parseDocSummaryProperties(data);

			// One evaluator serves every formula cell in all sheets.
			HSSFFormulaEvaluator evaluator = workBook.getCreationHelper()
					.createFormulaEvaluator();

			XMLBuilder spreadsheet = XMLBuilder.create("Spreadsheet");
			// The filename is the text after the last '/', so "/data/in/report.xls" gives
			// "report.xls"; a path with no '/' gives lastIndexOf -1 and so keeps the whole path.
			spreadsheet.e("version").t("TODO").up().e("url").t("TODO").up()
					.e("filename")
					.t(xlsPath.substring(xlsPath.lastIndexOf("/") + 1, xlsPath.length())).up();

			XMLBuilder properties = spreadsheet.element("properties");
			Iterator<Map.Entry<String, Object>> iterator;
			Map.Entry<String, Object> entry;

			// Properties whose getter returned null are skipped, and entries come out in HashMap
			// order rather than the order of the name arrays.
			for (iterator = xlsSummaryPropertiesMap.entrySet().iterator(); iterator
					.hasNext();) {
				entry = iterator.next();
				if (entry.getValue() != null) {
					properties.e("property").e("name").t(entry.getKey()).up()
							.e("value").t(entry.getValue().toString()).up().up();
				}
			}

			for (iterator = xlsDocSummaryPropertiesMap.entrySet().iterator(); iterator
					.hasNext();) {
				entry = iterator.next();
				if (entry.getValue() != null) {
					properties.e("property").e("name").t(entry.getKey()).up()
							.e("value").t(entry.getValue().toString()).up().up();
				}
			}

			XMLBuilder worksheets = spreadsheet.element("worksheets");
			for (int i = 0; i < workBook.getNumberOfSheets(); i++) {
				HSSFSheet sheet = workBook.getSheetAt(i);
				Boolean hasMergedRegions = false;
				// Merged regions are keyed by getFirstCellRef, and each cell's cellRefId is looked
				// up in this map. Only a cell whose id matches a key gets non-zero spans; the
				// other cells inside a region keep 0.
				Map<String, EnhancedCellRangeAddress> regionsMap = new HashMap<String, EnhancedCellRangeAddress>();
				if (sheet.getNumMergedRegions() > 0) {
					hasMergedRegions = true;
					for (int j = 0; j < sheet.getNumMergedRegions(); j++) {
						CellRangeAddress cra = sheet.getMergedRegion(j);
						EnhancedCellRangeAddress ecra = new EnhancedCellRangeAddress(
								cra.getFirstRow(), cra.getLastRow(),
								cra.getFirstColumn(), cra.getLastColumn());
						regionsMap.put(ecra.getFirstCellRef(), ecra);
					}
				}

				XMLBuilder worksheet = worksheets.e("worksheet")
						.e("name").t(sheet.getSheetName()).up();
				XMLBuilder rows = worksheet.element("rows");
				// The row iterator visits only rows that exist in the file, so the index attribute
				// can skip numbers where rows are empty; the cell iterator below behaves the same
				// within a row.
				Iterator rowIterator = sheet.rowIterator();

				while (rowIterator.hasNext()) {
					HSSFRow row = (HSSFRow) rowIterator.next();
					// Row index is zero-based, and height is the float text in points, such as
					// "15.0".
					XMLBuilder rowBuilder = rows.e("row")
							.a("index", row.getRowNum() + "")
							.a("frozenRow", "false")
							.a("height", row.getHeightInPoints() + "");
					XMLBuilder cells = rowBuilder.element("cells");

					Iterator cellIterator = row.cellIterator();

					while (cellIterator.hasNext()) {
						HSSFCell cell = (HSSFCell) cellIterator.next();
						CellStyle cellStyle = cell.getCellStyle();

						short cellHorizontalAlignmentShort = cellStyle
								.getAlignment();
						short cellVerticalAlignmentShort = cellStyle
								.getVerticalAlignment();
						// When set, each type case below appends its own default: booleans are
						// centred, numbers go right, and text, errors and blanks go left. Every
						// appended part begins with a space, so a style with no recognised
						// vertical value yields text like " left".
						boolean isGeneralAlignment = false;

						String cellAlignment = "";

						// A vertical "center" (justify included) suppresses a second "center", so
						// center with center gives "center", while top with center gives "top center".
						if (cellVerticalAlignmentShort == CellStyle.VERTICAL_TOP) {
							cellAlignment = "top";
						}
						if ((cellVerticalAlignmentShort == CellStyle.VERTICAL_CENTER)
								|| (cellVerticalAlignmentShort == CellStyle.VERTICAL_JUSTIFY)) {
							cellAlignment = "center";
						}
						if (cellVerticalAlignmentShort == CellStyle.VERTICAL_BOTTOM) {
							cellAlignment = "bottom";
						}
						if (cellHorizontalAlignmentShort == CellStyle.ALIGN_LEFT) {
							cellAlignment += " left";
						}
						if ((cellHorizontalAlignmentShort == CellStyle.ALIGN_CENTER)
								&& (!cellAlignment.equalsIgnoreCase("center"))) {
							cellAlignment += " center";
						}
						if (cellHorizontalAlignmentShort == CellStyle.ALIGN_RIGHT) {
							cellAlignment += " right";
						}

						if (cellHorizontalAlignmentShort == CellStyle.ALIGN_GENERAL) {
							isGeneralAlignment = true;
						}

						short colorIdx = cellStyle.getFillForegroundColor();

						HSSFPalette palette = workBook.getCustomPalette();

						// The style's fill index is resolved through the workbook palette into RGB
						// components of 0 to 255.
						HSSFColor color = palette.getColor(colorIdx);

						short[] triplet = color.getTriplet();
						Color c = new Color(triplet[0], triplet[1], triplet[2]);
						// Six lower-case hex digits, so RGB (0,0,255) gives "0000ff". Only pure
						// black, "000000", is replaced with "FFFFFF".
						String cellBackgroundColor = String.format("%06x", c
								.getRGB() & 0xFFFFFF);

						if (cellBackgroundColor.equalsIgnoreCase("000000")) {
							cellBackgroundColor = "FFFFFF";
						}

						CellReference cellRef = new CellReference(row
								.getRowNum(), cell.getCellNum());
						String[] cellRefPart = cellRef.getCellRefParts();
						// getCellRefParts returns sheet name, row number and column letters, so
						// parts 2 and 1 give an A1-style id with no sheet or '$'; row 0, column 2
						// gives "C1".
						String cellRefId = cellRefPart[2] + cellRefPart[1];

						// Zero means the cell does not anchor a merged region.
						int colspan = 0;
						int rowspan = 0;
						if ((hasMergedRegions)
								&& (regionsMap.containsKey(cellRefId))) {
							EnhancedCellRangeAddress mergeRegion = regionsMap
									.get(cellRefId);
							colspan = mergeRegion.getColspan();
							rowspan = mergeRegion.getRowspan();
						}
						// The width is the raw value from getColumnWidth, in units of 1/256 of a
						// character, not pixels.
						XMLBuilder cellBuilder = cells
								.e("cell")
								.a("index", cell.getCellNum() + "")
								.a("cellReference", cellRefId)
								.a("rowspan", rowspan + "")
								.a("colspan", colspan + "")
								.a("width", sheet.getColumnWidth(cell.getCellNum())+"")
								.a("backgroundColor", cellBackgroundColor);
						// Plain blank and error cells have no case, so their cell element carries
						// attributes only.
						switch (cell.getCellType()) {
						case Cell.CELL_TYPE_BOOLEAN:
							// The guard stops a second "center" when the vertical alignment
							// already produced "center".
							if ((isGeneralAlignment)
									&& (!cellAlignment
											.equalsIgnoreCase("center"))) {
								cellAlignment += " center";
							}
							cellBuilder
									.a("containsFormula", "false")
									.e("kind")
									.t("boolean")
									.up()
									.e("value")
									.t(new StringBuilder().append(cell
											.getBooleanCellValue()).toString())
									.up().e("alignment").t(cellAlignment).up()
									.e("formula").t("").up();
							break;
						case Cell.CELL_TYPE_NUMERIC:
							if (isGeneralAlignment) {
								cellAlignment += " right";
							}
							// Whether a number is a date is decided by the cell's number format.
							// The date text comes from Date.toString and therefore uses the JVM
							// default time zone.
							if (DateUtil.isCellDateFormatted(cell)) {
								cellBuilder
										.a("containsFormula", "false")
										.e("kind")
										.t("date")
										.up()
										.e("value")
										.t(cell.getDateCellValue()
												.toString()).up()
										.e("alignment").t(cellAlignment).up()
										.e("formula").t("").up();
							} else {
								// StringBuilder.append(double) always gives a decimal form, so 3
								// becomes "3.0" and very large values use exponent notation.
								cellBuilder
										.a("containsFormula", "false")
										.e("kind")
										.t("numeric")
										.up()
										.e("value")
										.t(new StringBuilder().append(cell
												.getNumericCellValue())
												.toString()).up()
										.e("alignment").t(cellAlignment).up()
										.e("formula").t("").up();
							}
							break;
						case Cell.CELL_TYPE_STRING:
							HSSFRichTextString richTextString = cell
									.getRichStringCellValue();
							if (isGeneralAlignment) {
								cellAlignment += " left";
							}
							cellBuilder.a("containsFormula", "false").e("kind")
									.t("string").up().e("value")
									.t(richTextString.getString()).up()
									.e("alignment").t(cellAlignment).up()
									.e("formula").t("").up();
							break;

						case Cell.CELL_TYPE_FORMULA:
							// The formula is computed without writing the result back to the cell.
							// The nested switch takes the kind from the result type, while the
							// formula element keeps the source text from getCellFormula, such as
							// "SUM(A1:A3)" with no leading '='.
							CellValue cellValue = evaluator
									.evaluate(cell);
							switch (cellValue.getCellType()) {
							case Cell.CELL_TYPE_BOOLEAN:
								if ((isGeneralAlignment)
										&& (!cellAlignment
												.equalsIgnoreCase("center"))) {
									cellAlignment += " center";
								}
								cellBuilder
										.a("containsFormula", "true")
										.e("kind")
										.t("boolean")
										.up()
										.e("value")
										.t(new StringBuilder().append(
												cellValue.getBooleanValue())
												.toString()).up().e("alignment")
										.t(cellAlignment).up().e("formula")
										.t(cell.getCellFormula()).up();
								break;
							case Cell.CELL_TYPE_NUMERIC:
								if (isGeneralAlignment) {
									cellAlignment += " right";
								}
								cellBuilder
										.a("containsFormula", "true")
										.e("kind")
										.t("numeric")
										.up()
										.e("value")
										.t(new StringBuilder().append(
												cellValue.getNumberValue())
												.toString()).up().e("alignment")
										.t(cellAlignment).up().e("formula")
										.t(cell.getCellFormula()).up();
								break;
							case Cell.CELL_TYPE_STRING:
								if (isGeneralAlignment) {
									cellAlignment += " left";
								}
								cellBuilder
										.a("containsFormula", "true")
										.e("kind")
										.t("string")
										.up()
										.e("value")
										.t(new StringBuilder().append(
												cellValue.getStringValue())
												.toString()).up().e("alignment")
										.t(cellAlignment).up().e("formula")
										.t(cell.getCellFormula()).up();
								break;
							// The value is the numeric error code returned by getErrorValue,
							// appended as a number.
							case Cell.CELL_TYPE_ERROR:
								if (isGeneralAlignment) {
									cellAlignment += " left";
								}
								cellBuilder
										.a("containsFormula", "true")
										.e("kind")
										.t("error")
										.up()
										.e("value")
										.t(new StringBuilder().append(
												cellValue.getErrorValue())
												.toString()).up().e("alignment")
										.t(cellAlignment).up().e("formula")
										.t(cell.getCellFormula()).up();
								break;
							case Cell.CELL_TYPE_BLANK:
								if (isGeneralAlignment) {
									cellAlignment += " left";
								}

								cellBuilder
										.a("containsFormula", "true")
										.e("kind")
										.t("blank")
										.up()
										.e("value")
										.t("")
										.up()
										.e("alignment")
										.t(cellAlignment)
										.up()
										.e("formula")
										.t(cell.getCellFormula()).up();
								break;
							}
						}

					}
				}

			}

			// "indent-amount" is the Xalan-style key the JDK transformer honours, giving two
			// spaces per nesting level, and the XML declaration is kept in the output.
			Properties outputProperties = new Properties();

			outputProperties.put(javax.xml.transform.OutputKeys.METHOD, "xml");
			outputProperties.put(javax.xml.transform.OutputKeys.INDENT, "yes");
			outputProperties.put(
					"{http://xml.apache.org/xslt}indent-amount", "2");
			outputProperties
					.put(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "no");

			return spreadsheet.asString(outputProperties);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when an exception was caught above.
		return "ERROR";
	}

	/**
	 * Expects the .xls path as the first argument and prints either the XML or "ERROR".
	 */
	public static void main(String[] args) {
		ExcelXmlBuilder excelXmlBuilder = new ExcelXmlBuilder();
		System.out.println(excelXmlBuilder.generateXml(args[0]));
	}

}
