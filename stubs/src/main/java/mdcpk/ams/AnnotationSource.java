// Replacement for the absent mdcpk library: where an annotation came from (drawn by the user or read from a file).
package mdcpk.ams;

public enum AnnotationSource
{
	USER_DRAWN("user_drawn"),
	IVIEW_FILE("iview_file");

	private final String value;

	AnnotationSource(String value)
	{
		this.value = value;
	}

	/** The text stored in JSON. */
	public String getValue()
	{
		return value;
	}

	/** Reads the stored text (or constant name) back; anything unknown is USER_DRAWN. */
	public static AnnotationSource fromString(String s)
	{
		for(AnnotationSource a : values())
		{
			if(a.value.equalsIgnoreCase(s) || a.name().equalsIgnoreCase(s))
			{
				return a;
			}
		}
		return USER_DRAWN;
	}
}
