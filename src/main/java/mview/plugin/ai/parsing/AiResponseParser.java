package mview.plugin.ai.parsing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mview.plugin.ai.exception.AiParsingException;
import mview.plugin.ai.validation.AiResponseValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 응답 파서
 * 
 * <p>AI 서버에서 반환된 JSON 응답을 파싱하여 구조화된 데이터로 변환합니다.
 * 
 * <p>지원하는 응답 형식:
 * <ul>
 *   <li>Legacy 형식: { "rsts": [ ... ] }</li>
 *   <li>V1 Classification: { "classifications": [ ... ] }</li>
 *   <li>V1 Segmentation: { "segmentations": [ ... ] }</li>
 * </ul>
 * 
 */
public class AiResponseParser {

	private static final Logger log = LoggerFactory.getLogger(AiResponseParser.class);

	private final AiResponseValidator validator;

	/**
	 * 새 파서 인스턴스 생성
	 */
	public AiResponseParser() {
		this.validator = new AiResponseValidator();
	}

	/**
	 * 커스텀 검증기와 함께 파서 생성
	 * 
	 * @param validator 사용할 검증기
	 */
	public AiResponseParser(AiResponseValidator validator) {
		// A null validator falls back to a default one, so validator is never null.
		this.validator = validator != null ? validator : new AiResponseValidator();
	}

	/**
	 * Legacy 형식 응답 파싱
	 * 
	 * <p>응답 예시:
	 * <pre>
	 * {
	 *   "rsts": [
	 *     {
	 *       "sopinstuid": "1.2.3.4",
	 *       "malig_score": 75,
	 *       "class": "악성 (Malignant)",
	 *       "birads": "5"
	 *     }
	 *   ]
	 * }
	 * </pre>
	 * 
	 * @param response AI 서버 응답 JSON
	 * @return 파싱된 결과 목록
	 * @throws AiParsingException 파싱 실패 시
	 */
	public List<ParsedResult> parseLegacyResponse(JsonObject response) throws AiParsingException {
		// 검증
		AiResponseValidator.ValidationResult validation = validator.validateLegacyResponse(response);
		// Stops here on an invalid response, before any item is read.
		validation.throwIfInvalid();

		// Legacy reads the array from the validator's returned data. The V1 methods read from
		// response itself.
		JsonObject result = validation.getData();
		// Relies on validation having passed. Gson returns null for a missing member and throws on
		// a non-array one.
		JsonArray rsts = result.getAsJsonArray("rsts");
		List<ParsedResult> parsedResults = new ArrayList<>();

		for (int i = 0; i < rsts.size(); i++) {
			JsonObject item = validator.safeGetJsonObject(rsts, i);
			// A null entry is skipped, not fatal. Result positions then no longer match array
			// indexes.
			if (item == null) {
				log.warn("[AiResponseParser] Legacy 결과 항목 null: index={}", i);
				continue;
			}

			// A null here means the item lacked a UID or threw. The response still yields a
			// partial, possibly empty, list.
			ParsedResult parsed = parseLegacyResultItem(item, i);
			if (parsed != null) {
				parsedResults.add(parsed);
			}
		}

		// Counts only the items kept, not the array size.
		log.debug("[AiResponseParser] Legacy 응답 파싱 완료: {} 건", parsedResults.size());
		return parsedResults;
	}

	/**
	 * V1 Classification 응답 파싱
	 * 
	 * <p>응답 예시:
	 * <pre>
	 * {
	 *   "classifications": [
	 *     {
	 *       "sop_instance_uid": "1.2.3.4",
	 *       "malignancy_score": 75,
	 *       "classification": "악성 (Malignant)",
	 *       "birads_category": "5",
	 *       "confidence": 0.92
	 *     }
	 *   ]
	 * }
	 * </pre>
	 * 
	 * @param response AI 서버 응답 JSON
	 * @return 파싱된 결과 목록
	 * @throws AiParsingException 파싱 실패 시
	 */
	public List<ParsedResult> parseV1ClassificationResponse(JsonObject response) throws AiParsingException {
		// 검증
		AiResponseValidator.ValidationResult validation = validator.validateV1ClassificationResponse(response);
		validation.throwIfInvalid();

		// Relies on validation having confirmed this member is an array.
		JsonArray classifications = response.getAsJsonArray("classifications");
		List<ParsedResult> parsedResults = new ArrayList<>();

		for (int i = 0; i < classifications.size(); i++) {
			JsonObject item = validator.safeGetJsonObject(classifications, i);
			if (item == null) {
				log.warn("[AiResponseParser] V1 Classification 결과 항목 null: index={}", i);
				continue;
			}

			ParsedResult parsed = parseV1ClassificationItem(item, i);
			if (parsed != null) {
				parsedResults.add(parsed);
			}
		}

		log.debug("[AiResponseParser] V1 Classification 응답 파싱 완료: {} 건", parsedResults.size());
		return parsedResults;
	}

	/**
	 * V1 Segmentation 응답 파싱
	 * 
	 * <p>응답 예시:
	 * <pre>
	 * {
	 *   "segmentations": [
	 *     {
	 *       "sop_instance_uid": "1.2.3.4",
	 *       "mask": "base64_encoded_mask",
	 *       "bbox": {"x": 100, "y": 150, "width": 80, "height": 60},
	 *       "contour": [[x1,y1], [x2,y2], ...],
	 *       "confidence": 0.88
	 *     }
	 *   ]
	 * }
	 * </pre>
	 * 
	 * @param response AI 서버 응답 JSON
	 * @return 파싱된 결과 목록
	 * @throws AiParsingException 파싱 실패 시
	 */
	public List<ParsedResult> parseV1SegmentationResponse(JsonObject response) throws AiParsingException {
		// 검증
		AiResponseValidator.ValidationResult validation = validator.validateV1SegmentationResponse(response);
		validation.throwIfInvalid();

		JsonArray segmentations = response.getAsJsonArray("segmentations");
		List<ParsedResult> parsedResults = new ArrayList<>();

		for (int i = 0; i < segmentations.size(); i++) {
			JsonObject item = validator.safeGetJsonObject(segmentations, i);
			if (item == null) {
				log.warn("[AiResponseParser] V1 Segmentation 결과 항목 null: index={}", i);
				continue;
			}

			ParsedResult parsed = parseV1SegmentationItem(item, i);
			if (parsed != null) {
				parsedResults.add(parsed);
			}
		}

		log.debug("[AiResponseParser] V1 Segmentation 응답 파싱 완료: {} 건", parsedResults.size());
		return parsedResults;
	}

	/**
	 * Legacy 결과 항목 파싱
	 * 
	 * @param item 결과 항목 JSON
	 * @param index 항목 인덱스 (로깅용)
	 * @return 파싱된 결과 또는 null
	 */
	private ParsedResult parseLegacyResultItem(JsonObject item, int index) {
		try {
			String sopInstanceUid = validator.safeGetString(item, "sopinstuid", null);
			// An empty UID counts as missing, so every kept result has a non-empty UID.
			if (sopInstanceUid == null || sopInstanceUid.isEmpty()) {
				log.warn("[AiResponseParser] Legacy 결과 sopinstuid 누락: index={}", index);
				return null;
			}

			// Absent fields fall back to 0.0 or null. A missing score is indistinguishable from a
			// real score of 0.
			ParsedResult.Builder builder = ParsedResult.builder()
				.sopInstanceUid(sopInstanceUid)
				.malignancyScore(validator.safeGetDouble(item, "malig_score", 0.0))
				.classification(validator.safeGetString(item, "class", null))
				.biRadsCategory(validator.safeGetString(item, "birads", null))
				.rawJson(item);

			// ROI 정보 (있으면)
			if (item.has("roi") && item.get("roi").isJsonObject()) {
				// Legacy uses the keys w and h. Missing keys give 0, which makes hasRoi false.
				JsonObject roi = item.getAsJsonObject("roi");
				builder.roiX(validator.safeGetInt(roi, "x", 0))
					.roiY(validator.safeGetInt(roi, "y", 0))
					.roiWidth(validator.safeGetInt(roi, "w", 0))
					.roiHeight(validator.safeGetInt(roi, "h", 0));
			}

			// Contour 정보 (있으면)
			if (item.has("contour") && item.get("contour").isJsonArray()) {
				// Stored as JSON text, for example [[1,2],[3,4]], not as parsed points.
				builder.contourPoints(item.getAsJsonArray("contour").toString());
			}

			return builder.build();

		} catch (Exception e) {
			log.error("[AiResponseParser] Legacy 결과 항목 파싱 실패: index={}", index, e);
			return null;
		}
	}

	/**
	 * V1 Classification 결과 항목 파싱
	 * 
	 * @param item 결과 항목 JSON
	 * @param index 항목 인덱스 (로깅용)
	 * @return 파싱된 결과 또는 null
	 */
	private ParsedResult parseV1ClassificationItem(JsonObject item, int index) {
		try {
			String sopInstanceUid = validator.safeGetString(item, "sop_instance_uid", null);
			if (sopInstanceUid == null || sopInstanceUid.isEmpty()) {
				log.warn("[AiResponseParser] V1 Classification 결과 sop_instance_uid 누락: index={}", index);
				return null;
			}

			// Only this format sets confidence; the other two leave it at 0.0.
			return ParsedResult.builder()
				.sopInstanceUid(sopInstanceUid)
				.malignancyScore(validator.safeGetDouble(item, "malignancy_score", 0.0))
				.classification(validator.safeGetString(item, "classification", null))
				.biRadsCategory(validator.safeGetString(item, "birads_category", null))
				.confidence(validator.safeGetDouble(item, "confidence", 0.0))
				.rawJson(item)
				.build();

		} catch (Exception e) {
			log.error("[AiResponseParser] V1 Classification 결과 항목 파싱 실패: index={}", index, e);
			return null;
		}
	}

	/**
	 * V1 Segmentation 결과 항목 파싱
	 * 
	 * @param item 결과 항목 JSON
	 * @param index 항목 인덱스 (로깅용)
	 * @return 파싱된 결과 또는 null
	 */
	private ParsedResult parseV1SegmentationItem(JsonObject item, int index) {
		try {
			String sopInstanceUid = validator.safeGetString(item, "sop_instance_uid", null);
			if (sopInstanceUid == null || sopInstanceUid.isEmpty()) {
				log.warn("[AiResponseParser] V1 Segmentation 결과 sop_instance_uid 누락: index={}", index);
				return null;
			}

			// Segmentation sets no score, class or BI-RADS. They stay 0.0 or null.
			ParsedResult.Builder builder = ParsedResult.builder()
				.sopInstanceUid(sopInstanceUid)
				.rawJson(item);

			// Mask 정보 (있으면)
			if (item.has("mask") && !item.get("mask").isJsonNull()) {
				// A string value is stored without its quotes. Other values are stored as the
				// element's JSON text. A JSON null leaves the mask unset.
				builder.segmentationMask(item.get("mask").isJsonPrimitive()
					? item.get("mask").getAsString() : item.get("mask").toString());
			}

			// BBox 정보 (있으면)
			if (item.has("bbox") && item.get("bbox").isJsonObject()) {
				JsonObject bbox = item.getAsJsonObject("bbox");
				builder.roiX(validator.safeGetInt(bbox, "x", 0))
					.roiY(validator.safeGetInt(bbox, "y", 0))
					.roiWidth(validator.safeGetInt(bbox, "width", 0))
					.roiHeight(validator.safeGetInt(bbox, "height", 0));
			}

			// Contour 정보 (있으면)
			if (item.has("contour")) {
				builder.contourPoints(item.get("contour").toString());
			}

			return builder.build();

		} catch (Exception e) {
			log.error("[AiResponseParser] V1 Segmentation 결과 항목 파싱 실패: index={}", index, e);
			return null;
		}
	}

	/**
	 * 파싱된 결과 데이터 클래스
	 */
	public static class ParsedResult {
		private final String sopInstanceUid;
		private final double malignancyScore;
		private final String classification;
		private final String biRadsCategory;
		private final double confidence;
		private final int roiX;
		private final int roiY;
		private final int roiWidth;
		private final int roiHeight;
		private final String contourPoints;
		private final String segmentationMask;
		private final JsonObject rawJson;

		private ParsedResult(Builder builder) {
			this.sopInstanceUid = builder.sopInstanceUid;
			this.malignancyScore = builder.malignancyScore;
			this.classification = builder.classification;
			this.biRadsCategory = builder.biRadsCategory;
			this.confidence = builder.confidence;
			this.roiX = builder.roiX;
			this.roiY = builder.roiY;
			this.roiWidth = builder.roiWidth;
			this.roiHeight = builder.roiHeight;
			this.contourPoints = builder.contourPoints;
			this.segmentationMask = builder.segmentationMask;
			// Stores the same JsonObject reference, so later changes to it show through
			// getRawJson.
			this.rawJson = builder.rawJson;
		}

		public static Builder builder() {
			return new Builder();
		}

		public String getSopInstanceUid() { return sopInstanceUid; }
		public double getMalignancyScore() { return malignancyScore; }
		public String getClassification() { return classification; }
		public String getBiRadsCategory() { return biRadsCategory; }
		public double getConfidence() { return confidence; }
		public int getRoiX() { return roiX; }
		public int getRoiY() { return roiY; }
		public int getRoiWidth() { return roiWidth; }
		public int getRoiHeight() { return roiHeight; }
		public String getContourPoints() { return contourPoints; }
		public String getSegmentationMask() { return segmentationMask; }
		public JsonObject getRawJson() { return rawJson; }

		public boolean hasRoi() {
			// Ignores x and y, so a box at 0,0 still counts. A zero or negative size counts as no
			// ROI.
			return roiWidth > 0 && roiHeight > 0;
		}

		public boolean hasContour() {
			return contourPoints != null && !contourPoints.isEmpty();
		}

		public boolean hasMask() {
			return segmentationMask != null && !segmentationMask.isEmpty();
		}

		/**
		 * Leaves out BI-RADS, confidence, mask and raw JSON.
		 */
		@Override
		public String toString() {
			return "ParsedResult{" +
				"sopInstanceUid='" + sopInstanceUid + '\'' +
				", malignancyScore=" + malignancyScore +
				", classification='" + classification + '\'' +
				", hasRoi=" + hasRoi() +
				", hasContour=" + hasContour() +
				'}';
		}

		/**
		 * Unset fields keep Java defaults: 0 for numbers, null for strings and rawJson.
		 */
		public static class Builder {
			private String sopInstanceUid;
			private double malignancyScore;
			private String classification;
			private String biRadsCategory;
			private double confidence;
			private int roiX;
			private int roiY;
			private int roiWidth;
			private int roiHeight;
			private String contourPoints;
			private String segmentationMask;
			private JsonObject rawJson;

			public Builder sopInstanceUid(String sopInstanceUid) {
				this.sopInstanceUid = sopInstanceUid;
				return this;
			}

			public Builder malignancyScore(double malignancyScore) {
				this.malignancyScore = malignancyScore;
				return this;
			}

			public Builder classification(String classification) {
				this.classification = classification;
				return this;
			}

			public Builder biRadsCategory(String biRadsCategory) {
				this.biRadsCategory = biRadsCategory;
				return this;
			}

			public Builder confidence(double confidence) {
				this.confidence = confidence;
				return this;
			}

			public Builder roiX(int roiX) {
				this.roiX = roiX;
				return this;
			}

			public Builder roiY(int roiY) {
				this.roiY = roiY;
				return this;
			}

			public Builder roiWidth(int roiWidth) {
				this.roiWidth = roiWidth;
				return this;
			}

			public Builder roiHeight(int roiHeight) {
				this.roiHeight = roiHeight;
				return this;
			}

			public Builder contourPoints(String contourPoints) {
				this.contourPoints = contourPoints;
				return this;
			}

			public Builder segmentationMask(String segmentationMask) {
				this.segmentationMask = segmentationMask;
				return this;
			}

			public Builder rawJson(JsonObject rawJson) {
				this.rawJson = rawJson;
				return this;
			}

			public ParsedResult build() {
				// Performs no checks. A result built directly may have a null UID, unlike those
				// from the parse methods.
				return new ParsedResult(this);
			}
		}
	}
}
