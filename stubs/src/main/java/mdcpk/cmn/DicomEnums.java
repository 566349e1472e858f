// Replacement for the absent mdcpk library: enums of imaging settings.
package mdcpk.cmn;

public final class DicomEnums
{
	private DicomEnums()
	{
	}

	/** OCR server kind, stored by name in setting {@code bus/ocr/type}. */
	public enum OCRType
	{
		paddle, easy;

		/** The type of that name (case ignored), or null when none matches. */
		public static OCRType getTypeFromName(String name)
		{
			if(name != null)
			{
				for(OCRType t : values())
				{
					if(t.name().equalsIgnoreCase(name.trim()))
					{
						return t;
					}
				}
			}
			return null;
		}
	}
}
