/*
 * Holds one field's OCR text and an optional user-entered text, and keeps an output string derived
 * from them. The output is recomputed on every setString call. A non-blank input is parsed in
 * preference to the raw text. The typename, compared ignoring case, chooses size parsing, position
 * parsing or no parsing.
 */
package mview.plugin.dat;

import java.util.StringJoiner;

import mdcpk.cmn.Enums;
import mdcpk.etc.Pair;
import mdcpk.ocr.OCRParsingUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * OCRItem 은 typename(LengthTextArea / PositionTextArea) 에 따라 raw / input 문자열을 파싱한 결과를 가진다.
 */

public class OCRItemModel {
	protected static Logger log = LoggerFactory.getLogger(OCRItemModel.class);
	/**
	 * Fixed at construction; a name other than the two recognised ones makes the output equal the
	 * chosen source text.
	 */
	private final String typename; // 타입은 setter 안뚫고 호출자가 처리
	private String strRaw = ""; // raw
	private String strInput = ""; // input
	private String strModified = ""; // output

	public OCRItemModel(String type) {
		this.typename = type; // length, position
	};

	/**
	 * Because parsing reads both stored strings, the output after any call depends only on the
	 * latest raw and input values, not on which was set first.
	 */
	public void setString(String _str, boolean bInput) {
		if (bInput) {
			strInput = _str;
		} else {
			if (_str.startsWith("{\"result\":\"") && _str.endsWith("\"}\n")) {
				// Unwraps a response body: {"result":"12mm"} followed by a newline has an
				// 11-character prefix and a 3-character suffix, leaving 12mm.
				_str = _str.substring(11, _str.length() - 3);
			}
			strRaw = _str;
		}

		parsing();
	}

	public String getOCRString() {
		return strRaw;
	}

	public String getString() {
		return strModified;
	}

	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(",");
		sj.add(String.format("type=%s", typename));
		sj.add(String.format("raw=%s", strRaw));
		sj.add(String.format("input=%s", strInput));
		sj.add(String.format("result=%s", this.getString()));
		return sj.toString();
	};

	private void parsing() {
		// 사용자 입력이 없으면 OCR 원문을 파싱
		if (strInput.isBlank()) {
			strModified = parsing(strRaw, true);
		} else {
			strModified = parsing(strInput, false);
		}
	}

	private String parsing(String source, boolean bOCR) {
		String result = source;

		if (typename.compareToIgnoreCase("LengthTextArea") == 0) {
			result = OCRParsingUtil.Size(source, bOCR);
		} else if (typename.compareToIgnoreCase("PositionTextArea") == 0) {
			Pair<String, Enums.Category> posResult = OCRParsingUtil.Position(source);
			// A null position result leaves the source text unchanged as the output.
			if(posResult != null) {
				if(posResult.getSecond() == Enums.Category.C0) {
					result = posResult.getFirst();
				}else {
					// Any category other than C0 is appended after a hyphen using its toString
					// form.
					result =  posResult.getFirst() + "-" + posResult.getSecond().toString();
				}
				
			}
		}
		return result;
	}

	public String debugString() {
		return String.format("OCRItemModel type : %s, raw : %s, input : %s, output : %s", typename, strRaw, strInput,
				strModified);
	}
}
