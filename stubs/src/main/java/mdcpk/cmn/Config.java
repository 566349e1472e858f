// Replacement for the absent mdcpk library: the two-layer settings store (shipped defaults + user file).
package mdcpk.cmn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keys are '/'-separated paths such as {@code bus/ocr/type}. Reads look at the user layer
 * ({@code <home>/config.properties}) first, then at the shipped defaults
 * ({@code /config/default.properties} on the classpath). Writes go to the user layer only.
 */
public class Config
{
	private static final Logger log = LoggerFactory.getLogger(Config.class);
	private static final String DEFAULTS_RESOURCE = "/config/default.properties";
	private static final String USER_FILE = "config.properties";

	private static Config instance;

	private final Properties defaults = new Properties();
	private final Properties user = new Properties();
	private final File userFile;
	private final Server server = new Server();
	private final ExecutorService saver = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "config-save");
		t.setDaemon(true);
		return t;
	});

	/** Login/report server settings. */
	public class Server
	{
		public String getLoginReportUrl()
		{
			return getString("common/server/Login_Report/connect");
		}
	}

	private Config()
	{
		try(InputStream in = Config.class.getResourceAsStream(DEFAULTS_RESOURCE))
		{
			if(in != null)
			{
				defaults.load(in);
			}
			else
			{
				log.warn("Shipped settings {} not found", DEFAULTS_RESOURCE);
			}
		}
		catch(IOException e)
		{
			log.error("Cannot read shipped settings", e);
		}
		userFile = new File(getHomeDir(), USER_FILE);
		if(userFile.isFile())
		{
			try(InputStream in = Files.newInputStream(userFile.toPath()))
			{
				user.load(in);
			}
			catch(IOException e)
			{
				log.error("Cannot read settings {}", userFile, e);
			}
		}
	}

	public static synchronized Config getInstance()
	{
		if(instance == null)
		{
			instance = new Config();
		}
		return instance;
	}

	/** Drops the loaded settings; the next {@link #getInstance()} reads both layers again. */
	public static synchronized void reload()
	{
		instance = null;
	}

	/** Folder of the user's files: system property {@code bus.home}, else {@code ~/.mview-bus}. */
	public static File getHomeDir()
	{
		String home = System.getProperty("bus.home");
		if(home == null || home.isBlank())
		{
			return new File(System.getProperty("user.home"), ".mview-bus");
		}
		return new File(home);
	}

	public Server server()
	{
		return server;
	}

	/** The user's value, else the shipped one; {@code ${home}} in a value stands for {@link #getHomeDir()}. */
	private synchronized String lookup(String key)
	{
		String v = user.getProperty(key);
		return expand(v != null ? v : defaults.getProperty(key));
	}

	private static String expand(String v)
	{
		return v == null || !v.contains("${home}") ? v : v.replace("${home}", getHomeDir().getPath());
	}

	/** The value, or "" when neither layer has the key. */
	public String getString(String key)
	{
		return getString(key, "");
	}

	public String getString(String key, String def)
	{
		String v = lookup(key);
		return v != null ? v : def;
	}

	/** The shipped default, ignoring the user's value; "" when there is none. */
	public synchronized String getStringDefault(String key)
	{
		return expand(defaults.getProperty(key, ""));
	}

	/** The direct children of {@code path} (key without the path) with their values. */
	public synchronized Map<String, String> getStringMap(String path)
	{
		String prefix = path.endsWith("/") ? path : path + "/";
		Map<String, String> map = new TreeMap<>();
		for(Properties layer : new Properties[] { defaults, user })
		{
			for(String k : layer.stringPropertyNames())
			{
				if(k.startsWith(prefix) && k.indexOf('/', prefix.length()) < 0 && k.length() > prefix.length())
				{
					map.put(k.substring(prefix.length()), layer.getProperty(k));
				}
			}
		}
		return map;
	}

	public boolean getBoolean(String key, boolean def)
	{
		String v = lookup(key);
		if(v == null || v.isBlank())
		{
			return def;
		}
		return Boolean.parseBoolean(v.trim());
	}

	public int getInt(String key, int def)
	{
		try
		{
			return Integer.parseInt(lookup(key).trim());
		}
		catch(RuntimeException e)
		{
			return def;
		}
	}

	public double getDouble(String key, double def)
	{
		try
		{
			return Double.parseDouble(lookup(key).trim());
		}
		catch(RuntimeException e)
		{
			return def;
		}
	}

	/** Sets the user's value; null removes it so the shipped default shows again. */
	public synchronized void setString(String key, String value)
	{
		if(value == null)
		{
			user.remove(key);
		}
		else
		{
			user.setProperty(key, value);
		}
	}

	public void setBoolean(String key, boolean value)
	{
		setString(key, Boolean.toString(value));
	}

	public void setInt(String key, int value)
	{
		setString(key, Integer.toString(value));
	}

	/** Sets the value and records {@code def} as the key's default when none is shipped. */
	public void setBoolean(String key, boolean value, boolean def)
	{
		registerDefault(key, Boolean.toString(def));
		setBoolean(key, value);
	}

	public void setInt(String key, int value, int def)
	{
		registerDefault(key, Integer.toString(def));
		setInt(key, value);
	}

	public void setDouble(String key, double value, double def)
	{
		registerDefault(key, Double.toString(def));
		setString(key, Double.toString(value));
	}

	private synchronized void registerDefault(String key, String def)
	{
		if(!defaults.containsKey(key))
		{
			defaults.setProperty(key, def);
		}
	}

	/** Writes the user layer now. The argument is not used. */
	public void Save(Object unused)
	{
		Properties snapshot;
		synchronized(this)
		{
			snapshot = new Properties();
			snapshot.putAll(user);
		}
		write(snapshot);
	}

	/** Writes the user layer in the background. */
	public void SaveAsync()
	{
		saver.submit(() -> Save(null));
	}

	private void write(Properties snapshot)
	{
		synchronized(userFile)
		{
			try
			{
				Files.createDirectories(userFile.getParentFile().toPath());
				File tmp = new File(userFile.getParentFile(), USER_FILE + ".tmp");
				try(OutputStream out = Files.newOutputStream(tmp.toPath()))
				{
					snapshot.store(out, "user settings");
				}
				Files.move(tmp.toPath(), userFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch(IOException e)
			{
				log.error("Cannot write settings {}", userFile, e);
			}
		}
	}

	public String getVersion()
	{
		return getStringDefault("app/version");
	}

	public String getVersionPatch()
	{
		return getStringDefault("app/versionpatch");
	}

	public String getBuildDateString()
	{
		return getStringDefault("app/builddate");
	}
}
