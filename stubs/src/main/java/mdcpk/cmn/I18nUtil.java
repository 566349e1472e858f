// Replacement for the absent mdcpk library: message lookup in the i18n.messages resource bundle.
package mdcpk.cmn;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class I18nUtil
{
	private static final String BASE_NAME = "i18n.messages";
	private static ResourceBundle bundle;

	private I18nUtil()
	{
	}

	public static synchronized ResourceBundle getBundle()
	{
		if(bundle == null)
		{
			bundle = ResourceBundle.getBundle(BASE_NAME);
		}
		return bundle;
	}

	/**
	 * The message of {@code key}, formatted with {@code args} ({0}, {1}, ...). When the key is
	 * missing, a String first argument is the fallback text; otherwise the key itself is returned.
	 */
	public static String get(String key, Object... args)
	{
		String value;
		try
		{
			value = getBundle().getString(key);
		}
		catch(MissingResourceException | NullPointerException e)
		{
			if(args != null && args.length > 0 && args[0] instanceof String fallback)
			{
				return fallback;
			}
			return key;
		}
		if(args == null || args.length == 0 || value.indexOf('{') < 0)
		{
			return value;
		}
		return MessageFormat.format(value, args);
	}
}
